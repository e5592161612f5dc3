package semantics

import node.TreeNode

/**
 * The semantics properties gathered for a node.
 */
class SemanticsConfig {

    /**
     * Keyed by property name; writing an existing key replaces its value.
     */
    val properties: MutableMap<String, Any?> = mutableMapOf()
    var merging = false
    var clearing = false
}

class SemanticsNode(val layoutNode: TreeNode?)
