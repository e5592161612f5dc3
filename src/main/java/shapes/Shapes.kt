package shapes

import geometry.Bounds
import geometry.Position

/**
 * Float pairs packed in longs: the first value's raw bits high, the second's low.
 */
object Geometry {

    /** An int size (width high, height low) as a float size. */
    fun toSize(size: Long): Long = offset((size shr 32).toInt().toFloat(), size.toInt().toFloat())

    /**
     * Raw bits keep floats exact; the mask stops y's sign bit spilling into x.
     */
    fun offset(x: Float, y: Float): Long =
        (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
}

object Rects {

    /** The rect at [offset] with the float [size]. */
    fun rect(offset: Long, size: Long): Bounds {
        // With offset (10, 5) and size (30, 40) the rect spans 10..40 by 5..45.
        val left = Position.xOf(offset)
        val top = Float.fromBits(offset.toInt())
        return Bounds(left, top, left + Position.xOf(size), top + Float.fromBits(size.toInt()))
    }
}
