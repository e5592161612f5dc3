package platform

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import layout.PlacementScope
import node.TreeNode
import semantics.SemanticsNode

/**
 * The Android view that hosts the layout tree.
 */
class HostView(context: Context) : View(context) {

    /**
     * Each host view has its own scope, created with the view.
     */
    val placementScope = PlacementScope()

    companion object {

        /** View's own key dispatch, so an OnKeyListener set on [view] answers. */
        fun onKeyEvent(view: HostView, event: KeyEvent): Boolean = view.dispatchKeyEvent(event)
    }
}

/**
 * A scroll axis; [value] reads its current scroll value.
 */
class ScrollAxisRange(val value: () -> Float)

/**
 * The scroll ranges of node [id], and the values they had when last seen.
 */
class ScrollSnapshot(val id: Int, val horizontalRange: ScrollAxisRange?, val verticalRange: ScrollAxisRange?) {

    var lastHorizontal: Float? = null
    var lastVertical: Float? = null
}

/**
 * A semantics node with its [bounds] in the host view.
 */
class SemanticsNodeEntry(val node: SemanticsNode?, val bounds: Rect)

class FocusedInfo(val info: AccessibilityNodeInfo)

/**
 * The accessibility state of [view]'s semantics nodes, by id; the node [rootId] is the view itself.
 */
class AccessibilityHelper(val view: View, private val rootId: Int) {

    /**
     * Keyed by semantics id; currentNodes returns this live map, not a copy.
     */
    private val nodes = mutableMapOf<Int, SemanticsNodeEntry>()
    val horizontalRanges = mutableMapOf<Int, ScrollAxisRange>()
    val verticalRanges = mutableMapOf<Int, ScrollAxisRange>()

    /** Layout nodes whose subtree was reported changed. */
    val changedNodes = mutableSetOf<TreeNode>()
    var focusedId = Int.MIN_VALUE
    var focusedInfo: FocusedInfo? = null

    fun currentNodes(): MutableMap<Int, SemanticsNodeEntry> = nodes

    /** The accessibility id of node [id]: -1, the host view, for the root. */
    fun virtualId(id: Int): Int = if (id == rootId) -1 else id

    /** The entry's bounds moved by the view's location on screen. */
    fun screenBounds(entry: SemanticsNodeEntry): Rect {
        // getLocationOnScreen fills index 0 with x and index 1 with y.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Copies the entry's bounds first, so the stored rect stays unmoved.
        return Rect(entry.bounds).apply { offset(location[0], location[1]) }
    }

    fun notifySubtreeChanged(layoutNode: TreeNode) {
        // A set, so reporting the same node twice records it once.
        changedNodes.add(layoutNode)
    }
}
