/*
 * Drives DispatchLambda through its kinds 0 to 23, plus its two-argument form, and checks what
 * each kind returns or changes in the owner and input objects built from the other packages. Most
 * kinds act at once. The credential kinds only post tasks to an executor, so their test queues
 * those tasks and runs them afterwards to check order. Packed longs are built with pack, and
 * Robolectric supplies the Android context, views and node info.
 */
package app.core

import android.graphics.Rect
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import auth.CredentialSession
import collections.PackedSet
import credentials.ClearCallback
import credentials.CredentialCallback
import credentials.CredentialError
import credentials.CredentialResponse
import drawing.BuildScope
import drawing.CacheHolder
import editing.FieldValue
import editing.ImeAction
import editing.ImeOptions
import focus.FocusProperties
import focus.FocusTarget
import geometry.Bounds
import geometry.Position
import java.io.File
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import layout.LayoutLocals
import layout.PlacementScope
import metrics.PackedSize
import modifier.LocalConsumer
import node.Coordinator
import node.DelegatingNode
import node.LookaheadCoordinates
import node.LookaheadDelegate
import node.NodeChain
import node.NodeHandle
import node.PlacementHelper
import node.PlacementRecord
import node.SemanticsModifier
import node.TreeNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.AccessibilityHelper
import platform.FocusedInfo
import platform.HostView
import platform.ScrollAxisRange
import platform.ScrollSnapshot
import platform.SemanticsNodeEntry
import results.FailureResult
import results.PendingResult
import results.SuccessResult
import runtime.ElementConsumer
import runtime.MutableState
import selection.SelectionManager
import semantics.SemanticsConfig
import semantics.SemanticsNode
import shapes.Geometry
import signin.SignInClient
import textfield.FieldState
import textfield.Handle
import textfield.TextDelegate
import textfield.ValueHandler
import textlayout.LayoutProxy
import textlayout.Text
import textlayout.TextLayout
import ui.ModifierNode

@RunWith(RobolectricTestRunner::class)
class DispatchLambdaTest {

    /**
     * Kind 12 returns this packed value when it has no magnifier position to give; the tests
     * compare against it as is.
     */
    private val unspecified = 9205357640488583168L
    /**
     * The Robolectric application, used to build host views and to resolve the files directory.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The second value is masked so a negative one does not sign-extend over the high half:
     * pack(1, -1) is 0x00000001_FFFFFFFF.
     */
    private fun pack(first: Int, second: Int) = (first.toLong() shl 32) or (second.toLong() and 0xffffffffL)

    /**
     * Builds the dispatcher and invokes it at once, so each call's return value is what that kind
     * yields.
     */
    private fun run(kind: Int, owner: Any?, input: Any?) = DispatchLambda(kind, owner, input).invoke()

    /** Records what reaches a credential callback, in order. */
    private class Recorder : CredentialCallback {
        // Results and errors go into one list, so their order across both callbacks can be
        // checked.
        val seen = mutableListOf<Any?>()
        override fun onResult(result: Any?) { seen.add(result) }
        override fun onError(error: Throwable?) { seen.add(error) }
    }

    /**
     * Kind 0 returns an owner that is already a Bounds; otherwise it reads the coordinator input.
     */
    @Test
    fun boundsAreGivenOrTheAttachedCoordinatorsRect() {
        val given = Bounds(1f, 2f, 3f, 4f)
        assertSame(given, run(0, given, null))
        val tail = ModifierNode(1)
        val coordinator = Coordinator(pack(30, 40), tail)
        // The tail is not attached yet, so there is no rect even though the coordinator has a
        // size.
        assertEquals(null, run(0, null, coordinator))
        tail.attached = true
        // Once attached, the int size 30 by 40 comes back as a float rect from the origin.
        assertEquals(Bounds(0f, 0f, 30f, 40f), run(0, null, coordinator))
    }

    /**
     * Kind 1 compares the new value's packed ranges with the state's, not the objects.
     */
    @Test
    fun fieldValueIsWrittenOnlyWhenSelectionOrCompositionDiffers() {
        val old = FieldValue(pack(1, 2), pack(0, 2))
        val state = MutableState<Any?>(old)
        // An equal but distinct value leaves the old instance in place.
        run(1, FieldValue(pack(1, 2), pack(0, 2)), state)
        assertSame(old, state.value)
        val composed = FieldValue(pack(1, 2), null)
        // Only the composition differs here, pack(0, 2) against null, and that is enough to write.
        run(1, composed, state)
        assertSame(composed, state.value)
        val moved = FieldValue(pack(3, 3), null)
        // Only the selection differs here, (3, 3) against (1, 2), with both compositions null.
        run(1, moved, state)
        assertSame(moved, state.value)
    }

    @Test
    fun imeActionReachesTheFieldAndIsHandled() {
        var action: ImeAction? = null
        // Kind 2 hands options action 6 to the field's onImeAction as ImeAction(6) and reports
        // true.
        assertEquals(true, run(2, FieldState({ action = it }), ImeOptions(6)))
        assertEquals(ImeAction(6), action)
    }

    /**
     * Kinds 3 and 6 to 11 post their callbacks to the owner's executor instead of calling back
     * directly.
     */
    @Test
    fun credentialResultsWaitForTheirExecutor() {
        val queued = mutableListOf<Runnable>()
        // Queues without running, so nothing is delivered until the queue is drained below.
        val executor = Executor { queued.add(it) }
        val cleared = mutableListOf<Any?>()
        // Kind 3 takes the executor as owner and the clear callback as input; its task reports
        // null.
        run(3, executor, ClearCallback { cleared.add(it) })
        val session = CredentialSession(executor, Recorder())
        val response = CredentialResponse("token")
        val refError = IllegalStateException("ref")
        val failure = IllegalArgumentException("failure")
        // Kind 6 passes the response object itself, kind 7 the ref's element, kind 8 the success
        // value and kind 9 the failure's error.
        run(6, session, response)
        run(7, session, Ref.ObjectRef<Any?>().apply { element = refError })
        run(8, session, SuccessResult("success"))
        run(9, session, FailureResult(failure))
        val client = SignInClient(executor, Recorder())
        val error = CredentialError("client")
        // For a sign-in client, kind 10 passes the pending value and kind 11 the error itself.
        run(10, client, PendingResult("pending"))
        run(11, client, error)
        assertTrue(cleared.isEmpty() && (session.callback as Recorder).seen.isEmpty())
        assertTrue((client.callback as Recorder).seen.isEmpty())
        // Tasks run in posting order, which gives the order checked below.
        queued.forEach { it.run() }
        assertEquals(listOf<Any?>(null), cleared)
        assertEquals(listOf(response, refError, "success", failure), (session.callback as Recorder).seen)
        assertEquals(listOf("pending", error), (client.callback as Recorder).seen)
    }

    @Test
    fun refElementReachesFunctionAndHandler() {
        val ref = Ref.ObjectRef<Any?>().apply { element = "element" }
        val seen = mutableListOf<Any?>()
        // The two-argument form calls the function with the ref's element, as kind 5 does with a
        // handler.
        DispatchLambda({ seen.add(it) }, ref).invoke()
        run(5, ValueHandler { seen.add(it) }, ref)
        assertEquals(listOf("element", "element"), seen)
    }

    /** Kind 12 over "hello world", laid out as "hello " on 0..20 (0 to 60 wide) and "world" on 20..40 (0 to 50). */
    private fun magnifier(handle: Handle?, dragX: Float, content: String = "hello world"): Long {
        val layout = TextLayout(intArrayOf(6, 11), floatArrayOf(0f, 0f), floatArrayOf(60f, 50f),
            floatArrayOf(0f, 20f), floatArrayOf(20f, 40f))
        val state = FieldState({}, TextDelegate(Text(content)), LayoutProxy(layout, Geometry.offset(10f, 5f)))
        val manager = SelectionManager(state, FieldValue(pack(2, 8), null))
        manager.draggingHandle.value = handle
        // Adding 10 to x in the box puts the drag at dragX in the text's own x.
        manager.dragPosition = Position(Geometry.offset(dragX + 10f, 0f))
        return (run(12, manager, MutableState(PackedSize(pack(100, 40)))) as Position).packed
    }

    @Test
    fun magnifierCentresOnTheDraggedHandlesLine() {
        assertEquals(Geometry.offset(30f, 10f), magnifier(Handle.SelectionStart, 30f))
        assertEquals(Geometry.offset(50f, 30f), magnifier(Handle.SelectionEnd, 90f))
        assertEquals(unspecified, magnifier(null, 30f))
        assertEquals(unspecified, magnifier(Handle.SelectionStart, 30f, ""))
        assertEquals(unspecified, magnifier(Handle.SelectionStart, 111f))
    }

    @Test
    fun setWalkVisitsFullSlotsButNotTheLastGroupsEighth() {
        val elements = Array<Any?>(16) { "e$it" }
        // Three groups of eight slot bytes; the third is the trailing group after the last one
        // read.
        val metadata = longArrayOf(
            0x8080_8080_8002_8001uL.toLong(), // slots 0 and 2
            0x0480_8080_8080_8003uL.toLong(), // slots 8 and 15
            0x8080_8080_8080_8080uL.toLong(),
        )
        val seen = mutableListOf<Any?>()
        run(13, PackedSet(elements, metadata), ElementConsumer { seen.add(it) })
        // Slot 15 is marked full, yet only e0, e2 and e8 are expected: the walk does not visit the
        // eighth slot of the last group it reads.
        assertEquals(listOf("e0", "e2", "e8"), seen)
    }

    @Test
    fun preferencesFileSitsUnderTheApplicationsDatastore() {
        val expected = File(context.filesDir, "datastore/dominoyar_preferences.preferences_pb")
        // Kind 14 resolves the preferences file under the datastore folder of the context's files
        // directory.
        assertEquals(expected, run(14, context, null))
    }

    @Test
    fun smallHandOffsReachTheirTargets() {
        val scope = BuildScope()
        var built: BuildScope? = null
        // Kind 15 runs the holder's build block with the given scope.
        run(15, CacheHolder { built = it }, scope)
        assertSame(scope, built)
        val ref = Ref.ObjectRef<Any?>()
        // Kind 16 stores a fresh properties snapshot of the target in the ref.
        run(16, ref, FocusTarget(canFocus = false))
        assertEquals(FocusProperties(false), ref.element)
        // A buffer of one lets the test read the sent value back without another coroutine.
        val channel = Channel<Any?>(1)
        run(17, channel, "sent")
        assertEquals("sent", channel.tryReceive().getOrNull())
        // Kind 18 stores in the ref the value provided under the layout's scope key.
        run(18, ref, LocalConsumer(mapOf(LayoutLocals.scopeLocal to "local")))
        assertEquals("local", ref.element)
    }

    /**
     * Each modifier marks its key in the config, so the config's keys show which modifiers were
     * applied.
     */
    private fun semantics(merges: Boolean = false, clears: Boolean = false, key: String) =
        SemanticsModifier(merges, clears) { it.properties[key] = true }

    @Test
    fun semanticsPropertiesLandInTheRefsConfig() {
        val start = SemanticsConfig()
        val ref = Ref.ObjectRef<Any?>().apply { element = start }
        // The chain is walked only when the tail's aggregate has the semantics bit.
        val skipped = semantics(key = "skipped")
        // NodeChain gives the tail the semantics bit, and clearing it here makes kind 19 skip the
        // chain.
        run(19, TreeNode(NodeChain(skipped).also { it.tail.childKindSet = 0 }), ref)
        assertTrue(start.properties.isEmpty())

        val second = semantics(key = "second")
        // Delegates hang off next; the plain kind-1 node between them is passed over and second is
        // still reached.
        val first = semantics(key = "first").also { it.next = ModifierNode(1).also { plain -> plain.next = second } }
        // The head has no semantics bit, so only the delegating node's delegates and the last
        // modifier contribute; the last one merges.
        run(19, TreeNode(NodeChain(ModifierNode(1), DelegatingNode(8, first), semantics(merges = true, key = "merged"))), ref)
        // With no clearing modifier, kind 19 writes into the config already in the ref.
        assertSame(start, ref.element)
        assertEquals(setOf("first", "second", "merged"), start.properties.keys)
        assertTrue(start.merging)

        // A clearing modifier drops what came before it for a fresh config.
        run(19, TreeNode(NodeChain(semantics(key = "before"), semantics(merges = true, clears = true, key = "own"))), ref)
        // A clearing modifier puts a new config in the ref holding only its own properties, so
        // "before" is dropped.
        val cleared = ref.element as SemanticsConfig
        assertNotSame(start, cleared)
        assertTrue(cleared.clearing && cleared.merging)
        assertEquals(setOf("own"), cleared.properties.keys)
    }

    @Test
    fun placementUsesLookaheadScopeElseTheOwners() {
        // Kind 20 places through the lookahead's scope when there is one, otherwise through the
        // owner's.
        val lookahead = LookaheadDelegate(PlacementScope())
        val coordinator = Coordinator(0L, ModifierNode(1), lookahead).apply { offsetCorrection = pack(1, -1) }
        // This node has no owner, so its first placement can only succeed through the lookahead.
        val orphan = TreeNode(NodeChain(ModifierNode(1)))
        run(20, PlacementHelper(orphan, coordinator), PlacementRecord(pack(3, 4), 2f, null))
        assertEquals(listOf(coordinator), lookahead.placementScope.placed)
        // The offset correction is added half by half: 3 + 1 and 4 - 1 give (4, 3).
        assertEquals(pack(4, 3), coordinator.position)
        assertEquals(2f, coordinator.zIndex)

        val host = HostView(context)
        val plain = Coordinator(0L, ModifierNode(1))
        // With no lookahead, the owner view's scope takes the placement, along with the layer
        // block.
        run(20, PlacementHelper(TreeNode(NodeChain(ModifierNode(1)), host), plain), PlacementRecord(pack(5, 6), 1f, "layer"))
        assertEquals(listOf(plain), host.placementScope.placed)
        assertEquals(pack(5, 6), plain.position)
        assertEquals("layer", plain.layerBlock)

        // With no lookahead and no owner, the placement fails.
        val failed = runCatching { run(20, PlacementHelper(orphan, plain), PlacementRecord(0L, 0f, null)) }
        assertTrue(failed.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun onPlacedGetsTheDelegatesCoordinates() {
        val target = TreeNode(NodeChain(ModifierNode(1)))
        var placed: LookaheadCoordinates? = null
        target.onPlaced = { placed = it }
        val delegate = LookaheadDelegate(PlacementScope())
        // Kind 21 hands the target's onPlaced callback coordinates that wrap the delegate.
        run(21, NodeHandle(target), delegate)
        assertSame(delegate, placed!!.delegate)
    }

    @Test
    fun keyEventIsAnsweredByTheViewsOwnListener() {
        val view = HostView(context)
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        // Kind 22 returns what the view's own key dispatch returns: false with no listener, true
        // once one consumes the event.
        assertEquals(false, run(22, view, event))
        view.setOnKeyListener { _, _, _ -> true }
        assertEquals(true, run(22, view, event))
    }

    @Test
    fun scrollChangeIsRecordedAndUpdatesTheFocusedBounds() {
        // Id 0 is the root here, so entry 0 stands for the host view itself.
        val helper = AccessibilityHelper(HostView(context), 0)
        val scrolled = TreeNode(NodeChain(ModifierNode(1)))
        helper.currentNodes()[5] = SemanticsNodeEntry(SemanticsNode(scrolled), Rect())
        helper.currentNodes()[0] = SemanticsNodeEntry(SemanticsNode(scrolled), Rect())
        helper.currentNodes()[7] = SemanticsNodeEntry(null, Rect(1, 2, 3, 4))
        // Node 7 is focused, so its bounds are written into the focused info when a scroll is
        // seen.
        helper.focusedId = 7
        helper.focusedInfo = FocusedInfo(AccessibilityNodeInfo())
        var value = 0f
        val range = ScrollAxisRange { value }
        val snapshot = ScrollSnapshot(5, range, null)

        // The first look only records 0 as the last value; nothing is reported.
        run(23, snapshot, helper)
        assertTrue(helper.changedNodes.isEmpty() && helper.horizontalRanges.isEmpty())
        assertEquals(0f, snapshot.lastHorizontal)

        value = 4f
        // Going from 0 to 4 counts as a scroll: the node's layout node is reported, its range
        // stored under id 5 and the focused bounds updated.
        run(23, snapshot, helper)
        assertEquals(setOf(scrolled), helper.changedNodes)
        assertSame(range, helper.horizontalRanges[5])
        // The view's screen location here is the origin, so the focused rect is unmoved.
        assertEquals(Rect(1, 2, 3, 4), Rect().also { helper.focusedInfo!!.info.getBoundsInScreen(it) })
        assertEquals(4f, snapshot.lastHorizontal)

        helper.changedNodes.clear()
        val root = ScrollSnapshot(0, null, range).apply { lastVertical = 0f }
        // The root's change from 0 to 4 reports nothing and stores no range, though the last value
        // is still updated.
        run(23, root, helper)
        assertTrue(helper.changedNodes.isEmpty() && helper.verticalRanges.isEmpty())
        assertEquals(4f, root.lastVertical)
    }
}
