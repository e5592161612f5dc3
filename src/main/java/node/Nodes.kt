package node

import layout.PlacementScope
import modifier.LocalConsumer
import platform.HostView
import semantics.SemanticsConfig
import ui.ModifierNode
import vector.NodeStack

/**
 * Measures and places one layout; [size] is an int size packed as width high, height low.
 */
class Coordinator(val size: Long, private val tail: ModifierNode, val lookahead: LookaheadDelegate? = null) {

    /** Added to a placement's position before the coordinator is placed. */
    var offsetCorrection = 0L
    var position = 0L
    var zIndex = 0f
    var layerBlock: Any? = null

    fun tail(): ModifierNode = tail

    /**
     * Overwrites all three values, so a null layerBlock replaces an earlier one.
     */
    fun placeAt(position: Long, zIndex: Float, layerBlock: Any?) {
        this.position = position
        this.zIndex = zIndex
        this.layerBlock = layerBlock
    }
}

class LookaheadDelegate(val placementScope: PlacementScope)

class LookaheadCoordinates(val delegate: LookaheadDelegate)

/**
 * The modifier nodes of a layout, linked head to tail through [ModifierNode.child]. Each node's
 * childKindSet is the union of its own kind set and those of the nodes before it, so the tail's covers
 * the whole chain.
 */
class NodeChain(vararg nodes: ModifierNode) {

    /**
     * A chain needs at least one node; first() throws on an empty vararg.
     */
    val head = nodes.first()
    val tail = nodes.last()

    init {
        var kinds = 0
        nodes.forEachIndexed { index, node ->
            kinds = kinds or node.kindSet
            node.childKindSet = kinds
            // getOrNull leaves the tail's child null, so the chain ends there.
            node.child = nodes.getOrNull(index + 1)
        }
    }
}

class TreeNode(val chain: NodeChain, val owner: HostView? = null) {

    var onPlaced: ((LookaheadCoordinates) -> Unit)? = null

    fun onPlacedCallback(): ((LookaheadCoordinates) -> Unit)? = onPlaced
}

class NodeHandle(val target: TreeNode)

class PlacementHelper(val layoutNode: TreeNode, private val coordinator: Coordinator) {

    fun coordinator(): Coordinator = coordinator
}

/**
 * A placement to make: [position] is an int pair, x high and y low.
 */
class PlacementRecord(val position: Long, val zIndex: Float, val layerBlock: Any?)

/**
 * A node that hands its work to [delegate]; further delegates hang off `delegate.next`.
 */
open class DelegatingNode(kindSet: Int, val delegate: ModifierNode?) : ModifierNode(kindSet)

/**
 * A semantics node (kind bit 8) that writes its [properties] into a config.
 */
class SemanticsModifier(
    private val merges: Boolean,
    private val clears: Boolean,
    private val properties: (SemanticsConfig) -> Unit,
) : ModifierNode(8) {

    fun mergesDescendants(): Boolean = merges

    fun clearsSemantics(): Boolean = clears

    fun applySemantics(config: SemanticsConfig) {
        properties(config)
    }
}

object Nodes {

    /** The value provided to [consumer] under [local], or null when none is. */
    fun localValue(consumer: LocalConsumer, local: Any): Any? = consumer.provided[local]

    /** Removes and returns the last node of [stack]; null when there is no stack or it is empty. */
    fun pop(stack: NodeStack?): ModifierNode? {
        if (stack == null || stack.size == 0) return null
        // Shrinks first, since the top element sits at index size - 1.
        stack.size--
        val node = stack.content[stack.size]
        // Clears the slot so the stack stops referencing the popped node.
        stack.content[stack.size] = null
        return node
    }

    /**
     * A node with no HostView owner makes this throw IllegalStateException.
     */
    fun requireOwner(node: TreeNode): HostView = checkNotNull(node.owner) { "TreeNode has no owner" }
}
