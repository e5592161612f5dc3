package geometry

data class Bounds(val left: Float, val top: Float, val right: Float, val bottom: Float)

/**
 * A float pair packed in a long: x's raw bits high, y's low.
 */
@JvmInline
value class Position(val packed: Long) {

    companion object {

        /**
         * Reads the high 32 bits back as float bits, with no numeric conversion.
         */
        fun xOf(packed: Long): Float = Float.fromBits((packed shr 32).toInt())
    }
}
