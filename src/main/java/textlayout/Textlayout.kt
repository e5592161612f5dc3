package textlayout

import geometry.Position
import shapes.Geometry

/**
 * Packed ranges: start in the high 32 bits, end in the low 32 bits.
 */
object TextRange {

    /**
     * Both ends share one long, so a single compare checks start and end.
     */
    fun same(a: Long, b: Long): Boolean = a == b
}

class Text(val content: String)

/**
 * Laid-out text: line i holds the offsets below lineEnds[i] that earlier lines don't.
 */
class TextLayout(
    private val lineEnds: IntArray,
    private val lefts: FloatArray,
    private val rights: FloatArray,
    tops: FloatArray,
    bottoms: FloatArray,
) {

    val lines = Lines(tops, bottoms)

    /** The line that holds [offset]; the last line for an offset past the end. */
    fun lineForOffset(offset: Int): Int {
        val line = lineEnds.indexOfFirst { offset < it }
        // Offset 11 or more falls back to the last line; with no lines this returns -1.
        return if (line < 0) lineEnds.lastIndex else line
    }

    fun lineLeft(line: Int): Float = lefts[line]

    fun lineRight(line: Int): Float = rights[line]
}

/**
 * The vertical extent of each line.
 */
class Lines(private val tops: FloatArray, private val bottoms: FloatArray) {

    /**
     * Indexes the arrays directly, so a line outside them throws.
     */
    fun lineTop(line: Int): Float = tops[line]

    fun lineBottom(line: Int): Float = bottoms[line]
}

/**
 * A text [layout] that stands at [innerOffset] (a float pair) in its field's box.
 */
class LayoutProxy(val layout: TextLayout, private val innerOffset: Long) {

    /** A position in the field's box, taken to the text's own origin. */
    fun toInner(position: Long): Long = Geometry.offset(
        Position.xOf(position) - Position.xOf(innerOffset),
        Float.fromBits(position.toInt()) - Float.fromBits(innerOffset.toInt()),
    )
}
