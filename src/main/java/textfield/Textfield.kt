package textfield

import editing.ImeAction
import textlayout.LayoutProxy
import textlayout.Text

enum class Handle { Cursor, SelectionStart, SelectionEnd }

fun interface ValueHandler {

    fun invoke(value: Any?)
}

class TextDelegate(val text: Text?)

/**
 * The state of a text field: its text, its layout once laid out, and what runs on an IME action.
 */
class FieldState(
    val onImeAction: (ImeAction) -> Unit,
    val delegate: TextDelegate = TextDelegate(null),
    private val layoutResult: LayoutProxy? = null,
) {

    /**
     * Null until the field has been laid out.
     */
    fun layoutResult(): LayoutProxy? = layoutResult
}
