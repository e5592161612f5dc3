package editing

/**
 * A text field's value: [selection] and [composition] are packed ranges, start in the high 32 bits and
 * end in the low 32 bits.
 */
class FieldValue(val selection: Long, val composition: Long?)

/**
 * A value class, so two actions are equal when their codes match.
 */
@JvmInline
value class ImeAction(val value: Int)

class ImeOptions(val action: Int)
