package layout

import node.Coordinator

object LayoutLocals {

    /** Key of the value a layout provides to its nodes. */
    val scopeLocal = Any()
}

/**
 * Keeps the coordinators that were placed in it, in order.
 */
class PlacementScope {

    val placed: MutableList<Coordinator> = mutableListOf()

    companion object {

        fun notePlacement(scope: PlacementScope, placeable: Coordinator) {
            // Appends in call order and keeps duplicates, so placed lists every placement made.
            scope.placed.add(placeable)
        }
    }
}
