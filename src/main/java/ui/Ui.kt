package ui

/**
 * A node of a modifier chain; [kindSet] holds its kind bits (8 marks semantics).
 */
open class ModifierNode(val kindSet: Int) {

    /** Union of the kind sets that the chain aggregates at this node. */
    var childKindSet = 0
    /**
     * The next node toward the tail; null at the tail.
     */
    var child: ModifierNode? = null

    /** The next delegate, when this node is one. */
    var next: ModifierNode? = null
    var attached = false
}
