package focus

class FocusTarget(var canFocus: Boolean = true) {

    /** A fresh snapshot of this target's properties. */
    fun properties(): FocusProperties = FocusProperties(canFocus)
}

/**
 * A data class, so snapshots compare by canFocus alone.
 */
data class FocusProperties(val canFocus: Boolean)
