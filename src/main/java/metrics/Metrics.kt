package metrics

/**
 * An int size packed in a long: width high, height low.
 */
@JvmInline
value class PackedSize(val packed: Long) {

    companion object {

        fun same(a: Long, b: Long): Boolean = a == b
    }
}

/**
 * Int positions packed in longs: x high, y low.
 */
object IntPosition {

    fun add(a: Long, b: Long): Long {
        // Each half adds with Int wrap-around, so an overflowing x never carries into y.
        val x = (a shr 32).toInt() + (b shr 32).toInt()
        val y = a.toInt() + b.toInt()
        // Masking y keeps its sign bits out of x; for example, (1, -1) + (3, 4) packs (4, 3).
        return (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)
    }
}
