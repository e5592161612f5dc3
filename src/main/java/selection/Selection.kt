package selection

import editing.FieldValue
import geometry.Position
import runtime.MutableState
import textfield.FieldState
import textfield.Handle

/**
 * Maps an offset in the original text to one in the transformed text.
 */
fun interface OffsetMapping {

    fun toTransformed(offset: Int): Int
}

/**
 * The selection of a text field and the handle being dragged, if any.
 */
class SelectionManager(
    var state: FieldState?,
    private val value: FieldValue,
    val mapping: OffsetMapping = OffsetMapping { it },
) {

    // Holds null while no handle is being dragged.
    val draggingHandle = MutableState<Handle?>(null)

    /** Where the drag is, in the field's box. */
    var dragPosition: Position? = null

    fun value(): FieldValue = value

    // The raw drag position, or null when none has been set.
    fun magnifierAnchor(): Position? = dragPosition
}
