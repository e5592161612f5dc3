package vector

import ui.ModifierNode

/**
 * A growable stack of nodes: the first [size] slots of [content] are in use.
 */
class NodeStack(var content: Array<ModifierNode?>) {

    var size = 0

    fun add(node: ModifierNode) {
        // Doubles capacity when full, so 4 slots grow to 8 and the old content is kept.
        if (size == content.size) content = content.copyOf(size * 2)
        content[size++] = node
    }
}
