/*
 * Runs one of many unrelated zero-argument actions, chosen by the integer kind: invoke casts owner
 * and input to whatever types that branch expects. Kinds 0 to 22 each have their own branch, and
 * every other value falls through to the scroll-tracking branch. Some branches return a computed
 * value (bounds, a position, a file, a boolean, a key-handling result). Others write into a Ref or
 * MutableState for the caller to read, or post a task onto an executor. Owner and input must match
 * the kind, or the casts throw ClassCastException when the action runs rather than when it is
 * built.
 */
package app.core

import android.content.Context
import android.util.Log
import android.view.KeyEvent

import auth.CredentialSession
import auth.ResultTask

import collections.PackedSet

import credentials.ClearCallback
import credentials.CredentialError
import credentials.CredentialResponse

import drawing.BuildScope
import drawing.CacheHolder

import editing.FieldValue
import editing.ImeAction
import editing.ImeOptions

import focus.FocusTarget

import geometry.Bounds
import geometry.Position

import java.io.File
import java.util.concurrent.Executor

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel

import layout.LayoutLocals
import layout.PlacementScope

import metrics.IntPosition
import metrics.PackedSize

import modifier.LocalConsumer

import node.Coordinator
import node.DelegatingNode
import node.LookaheadCoordinates
import node.LookaheadDelegate
import node.NodeHandle
import node.Nodes
import node.PlacementHelper
import node.PlacementRecord
import node.SemanticsModifier
import node.TreeNode

import platform.AccessibilityHelper
import platform.HostView
import platform.ScrollSnapshot

import results.FailureResult
import results.PendingResult
import results.SuccessResult

import runtime.ElementConsumer
import runtime.MutableState

import selection.SelectionManager

import semantics.SemanticsConfig

import shapes.Geometry
import shapes.Rects

import signin.ClientTask
import signin.SignInClient

import tasks.CallbackTask
import tasks.DeliveryTask

import textfield.FieldState
import textfield.Handle
import textfield.ValueHandler

import textlayout.TextRange

import ui.ModifierNode

import vector.NodeStack

/**
 * Zero-argument callback whose body is chosen by [kind]; [owner] and [input] are the values it works on.
 */
class DispatchLambda(val kind: Int, val owner: Any?, val input: Any?) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * Wraps a one-argument callback and the Ref it should read as kind 4, so the callback gets
     * whatever the Ref holds at invoke time, not at construction.
     */
    constructor(callback: (Any?) -> Any?, ref: Ref.ObjectRef<*>) : this(4, callback, ref)

    /**
     * The generic casts below are unchecked, so a wrongly typed MutableState or Ref only fails
     * later, when its value is read as a specific type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            // Prefers bounds already supplied in owner. Otherwise it builds a rect from the origin
            // sized to the coordinator. It returns null when the coordinator's tail is not
            // attached.
            0 -> {
                val bounds = owner as Bounds?
                if (bounds != null) return bounds
                val coordinator = (input as Coordinator).takeIf { it.tail().attached }
                return coordinator?.let { Rects.rect(0L, Geometry.toSize(it.size)) }
            }
            1 -> {
                val value = owner as FieldValue
                val state = input as MutableState<Any?>
                val selection = (state.value as FieldValue).selection
                // A new value counts as unchanged only when both the selection range and the
                // composition match the current one, so an identical value leaves the state
                // untouched.
                if (TextRange.same(value.selection, selection)) {
                    val composition = (state.value as FieldValue).composition
                    if (value.composition == composition) return Unit
                }
                state.value = value
                return Unit
            }
            2 -> {
                val fieldState = owner as FieldState
                // The IME action is read from the options at invoke time and forwarded to the
                // field state; the branch always reports the action as handled by returning true.
                val action = (input as ImeOptions).action
                fieldState.onImeAction(ImeAction(action))
                return true
            }
            3 -> {
                Log.i("PlayServicesImpl", "During clear credential, signed out successfully!")
                // The clear callback is not called directly; it is wrapped in a task and run on
                // the supplied executor, after the log line.
                val task = CallbackTask(0, input as ClearCallback)
                (owner as Executor).execute(task)
                return Unit
            }
            4 -> {
                // The Ref is dereferenced only when this runs, so changes to its element after
                // construction are seen by the callback.
                val element = (input as Ref.ObjectRef<*>).element
                (owner as (Any?) -> Any?).invoke(element)
                return Unit
            }
            5 -> {
                val element = (input as Ref.ObjectRef<*>).element
                (owner as ValueHandler).invoke(element)
                return Unit
            }
            6 -> {
                val session = owner as CredentialSession
                // Kinds 6 to 9 do no work on the calling thread: each wraps the session and its
                // payload in a task and posts it to the session's callback executor. The kind
                // numbers passed to those tasks pick how they deliver.
                session.callbackExecutor().execute(DeliveryTask(2, session, input as CredentialResponse))
                return Unit
            }
            7 -> {
                val session = owner as CredentialSession
                session.callbackExecutor().execute(DeliveryTask(3, session, input as Ref.ObjectRef<*>))
                return Unit
            }
            8 -> {
                val session = owner as CredentialSession
                session.callbackExecutor().execute(ResultTask(session, input as SuccessResult, 1))
                return Unit
            }
            9 -> {
                val session = owner as CredentialSession
                session.callbackExecutor().execute(DeliveryTask(4, session, input as FailureResult))
                return Unit
            }
            10 -> {
                val client = owner as SignInClient
                // Kinds 10 and 11 follow the same pattern as the session branches, but use the
                // sign-in client's executor.
                client.executor.execute(ClientTask(client, input as PendingResult, 1))
                return Unit
            }
            11 -> {
                val client = owner as SignInClient
                client.executor.execute(DeliveryTask(5, client, input as CredentialError))
                return Unit
            }
            12 -> {
                // Position for the handle being dragged; stays unspecified when none applies.
                val dragSize = ((input as MutableState<*>).value as PackedSize).packed
                val manager = owner as SelectionManager
                val anchor = manager.magnifierAnchor()
                // The center keeps this initial constant unless every lookup below succeeds and
                // the distance check passes.
                var center = 9205357640488583168L
                if (anchor != null) {
                    val text = manager.state?.delegate?.text
                    if (text != null && text.content.length != 0) {
                        val handle = manager.draggingHandle.value
                        if (handle != null) {
                            val offset = when (handle) {
                                // Selection is packed into one long, with start in the high 32
                                // bits and end in the low 32 bits. The cursor and start handles
                                // both use the start offset.
                                Handle.Cursor, Handle.SelectionStart -> (manager.value().selection shr 32).toInt()
                                Handle.SelectionEnd -> (manager.value().selection and 0xffffffffL).toInt()
                            }
                            val proxyState = manager.state
                            if (proxyState != null) {
                                val layoutResult = proxyState.layoutResult()
                                if (layoutResult != null) {
                                    val currentState = manager.state
                                    if (currentState != null) {
                                        val currentText = currentState.delegate.text
                                        if (currentText != null) {
                                            // The offset is mapped into transformed text and
                                            // clamped to 0..length, so the line lookup always gets
                                            // a valid index even if the mapping overshoots.
                                            val transformed = manager.mapping.toTransformed(offset).coerceIn(0, currentText.content.length)
                                            val x = Position.xOf(layoutResult.toInner(anchor.packed))
                                            val layout = layoutResult.layout
                                            val line = layout.lineForOffset(transformed)
                                            val left = layout.lineLeft(line)
                                            val right = layout.lineRight(line)
                                            // x is clamped to the line's horizontal extent; min
                                            // and max are taken because left can exceed right.
                                            val clampedX = x.coerceIn(Math.min(left, right), Math.max(left, right))
                                            // Width is the high 32 bits of dragSize. Worked case:
                                            // width 40 on a line spanning 0..100. With x at 120, x
                                            // clamps to 100 with distance 20, which is not over
                                            // 20, so the center is set. With x at 130 the distance
                                            // is 30, so the center stays unchanged. A zero
                                            // dragSize skips this check.
                                            if (PackedSize.same(dragSize, 0L) || !(Math.abs(x - clampedX) > (dragSize shr 32).toInt() / 2)) {
                                                val lines = layout.lines
                                                val top = lines.lineTop(line)
                                                // The vertical coordinate is the line's midpoint: a
                                                // line with top 50 and bottom 70 gives 60.
                                                center = Geometry.offset(clampedX, (lines.lineBottom(line) - top) / 2 + top)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return Position(center)
            }
            13 -> {
                // Visits every occupied slot, eight metadata bytes per group.
                val set = owner as PackedSet
                val elements = set.elements
                val metadata = set.metadata
                // Groups 0 through size-2 are scanned, so the final metadata word is never treated
                // as a group. An array of size 3 scans groups 0 and 1.
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var slot = metadata[i]
                        // Per byte, the test keeps bit 7 only when bit 7 is set and bit 0 is
                        // clear. A group equal to the full mask has every byte at 128 or more,
                        // meaning none is occupied, and is skipped whole.
                        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            // The count is 8 while i is below lastIndex, because the inverted
                            // negative difference has a clear sign bit. At i equal to lastIndex it
                            // becomes 7, since the inverse of 0 is -1 and its top bit gives 1.
                            val count = 8 - ((i - lastIndex).inv() ushr 31)
                            for (j in 0 until count) {
                                if ((slot and 0xffL) < 128L) {
                                    // A byte below 128 marks an occupied slot; its element sits at
                                    // group times eight plus the byte position.
                                    val element = elements[(i shl 3) + j]
                                    (input as ElementConsumer).consume(element)
                                }
                                slot = slot shr 8
                            }
                            // A short count only happens on the last group, so the scan ends
                            // there.
                            if (count != 8) return Unit
                        }
                        if (i == lastIndex) return Unit
                        i++
                    }
                }
                return Unit
            }
            14 -> {
                val context = owner as Context
                // Only builds the path under the application's files directory; the file itself is
                // neither created nor checked.
                val fileName = "dominoyar_preferences" + ".preferences_pb"
                return File(context.applicationContext.filesDir, "datastore/" + fileName)
            }
            15 -> {
                (owner as CacheHolder).onBuild(input as BuildScope)
                return Unit
            }
            16 -> {
                // The result is passed out through the Ref's element rather than returned.
                val properties = (input as FocusTarget).properties()
                (owner as Ref.ObjectRef<Any?>).element = properties
                return Unit
            }
            // trySend does not suspend; its result is ignored, so a full or closed channel drops
            // the value silently.
            17 -> {
                (owner as Channel<Any?>).trySend(input)
                return Unit
            }
            18 -> {
                val local = LayoutLocals.scopeLocal
                // The local is resolved from the given consumer node, and the value is handed back
                // through the Ref.
                val value = Nodes.localValue(input as LocalConsumer, local)
                (owner as Ref.ObjectRef<Any?>).element = value
                return Unit
            }
            19 -> {
                val chain = (owner as TreeNode).chain
                // Bit 8 in the tail's aggregate child kinds lets the whole chain be skipped when
                // no node of that kind exists.
                if ((chain.tail.childKindSet and 8) != 0) {
                    var entry: ModifierNode? = chain.head
                    while (entry != null) {
                        if ((entry.kindSet and 8) != 0) {
                            var current: ModifierNode? = entry
                            var stack: NodeStack? = null
                            while (current != null) {
                                if (current is SemanticsModifier) {
                                    // The merge flag is applied to the config the Ref holds at
                                    // that moment, before any clearing replacement below.
                                    val merges = current.mergesDescendants()
                                    val ref = input as Ref.ObjectRef<Any?>
                                    if (merges) {
                                        (ref.element as SemanticsConfig).merging = true
                                    }
                                    if (current.clearsSemantics()) {
                                        val config = SemanticsConfig()
                                        // A clearing modifier starts a fresh config in the ref,
                                        // keeping its own merge flag; later modifiers write into it.
                                        ref.element = config
                                        config.merging = merges
                                        config.clearing = true
                                    }
                                    // Each matching modifier writes into whichever config the Ref
                                    // currently holds, so modifiers after a clearing one write
                                    // into the new config.
                                    current.applySemantics(ref.element as SemanticsConfig)
                                } else if ((current.kindSet and 8) != 0 && current is DelegatingNode) {
                                    // Only delegates of the matching kind count; the others are
                                    // stepped over via next.
                                    var delegate = current.delegate
                                    var count = 0
                                    while (delegate != null) {
                                        if ((delegate.kindSet and 8) != 0) {
                                            // With a single match, the walk moves into it without
                                            // touching the stack. From the second match on, the
                                            // earlier pending node and each further delegate are
                                            // pushed.
                                            count++
                                            if (count == 1) {
                                                current = delegate
                                            } else {
                                                // The stack is created only when a node has more
                                                // than one matching delegate, starting with room for
                                                // 16.
                                                if (stack == null) {
                                                    stack = NodeStack(arrayOfNulls<ModifierNode>(16))
                                                }
                                                if (current != null) {
                                                    stack.add(current)
                                                    current = null
                                                }
                                                stack.add(delegate)
                                            }
                                        }
                                        delegate = delegate.next
                                    }
                                    // The one-match case loops again on the new current node,
                                    // skipping the pop that would otherwise end or redirect this
                                    // branch.
                                    if (count == 1) continue
                                }
                                // When the stack is null or empty, this pop ends the inner walk
                                // for this chain entry.
                                current = Nodes.pop(stack)
                            }
                        }
                        entry = entry.child
                    }
                }
                return Unit
            }
            20 -> {
                val helper = owner as PlacementHelper
                // The lookahead's placement scope wins when present; otherwise the scope comes
                // from the owner of the layout node.
                val scope = helper.coordinator().lookahead?.placementScope
                    ?: Nodes.requireOwner(helper.layoutNode).placementScope
                val record = input as PlacementRecord
                val layerBlock = record.layerBlock
                if (layerBlock == null) {
                    val placeable = helper.coordinator()
                    PlacementScope.notePlacement(scope, placeable)
                    // The recorded position is shifted by the placeable's offset correction. The
                    // two branches differ only in whether a layer block is passed.
                    placeable.placeAt(IntPosition.add(record.position, placeable.offsetCorrection), record.zIndex, null)
                } else {
                    val placeable = helper.coordinator()
                    PlacementScope.notePlacement(scope, placeable)
                    placeable.placeAt(IntPosition.add(record.position, placeable.offsetCorrection), record.zIndex, layerBlock)
                }
                return Unit
            }
            21 -> {
                // When the target has no placed callback, the lookahead coordinates are never
                // created.
                val callback = (owner as NodeHandle).target.onPlacedCallback()
                if (callback != null) {
                    val delegate = input as LookaheadDelegate
                    callback(LookaheadCoordinates(delegate))
                }
                return Unit
            }
            // Key handling is delegated entirely to the host view, and its return value is passed
            // back unchanged.
            22 -> return HostView.onKeyEvent(owner as HostView, input as KeyEvent)
            else -> {
                val snapshot = owner as ScrollSnapshot
                val horizontal = snapshot.horizontalRange
                val vertical = snapshot.verticalRange
                val lastHorizontal = snapshot.lastHorizontal
                val lastVertical = snapshot.lastVertical
                // A delta is computed only when both a current range and a previous value exist.
                // From last 10 to current 25 it gives 15; otherwise it is 0.
                val deltaX = if (horizontal != null && lastHorizontal != null) horizontal.value() - lastHorizontal else 0.0f
                val deltaY = if (vertical != null && lastVertical != null) vertical.value() - lastVertical else 0.0f
                if (deltaX != 0.0f || deltaY != 0.0f) {
                    val helper = input as AccessibilityHelper
                    val virtualId = helper.virtualId(snapshot.id)
                    val focused = helper.currentNodes()[helper.focusedId]
                    if (focused != null) {
                        // A failure to compute the focused node's screen bounds is swallowed, so
                        // the rest of the update still runs.
                        try {
                            val focusedInfo = helper.focusedInfo
                            if (focusedInfo != null) {
                                val rect = helper.screenBounds(focused)
                                focusedInfo.info.setBoundsInScreen(rect)
                            }
                        } catch (e: IllegalStateException) {
                            // the bounds update is best effort
                        }
                    }
                    // The view is invalidated on any scroll change, even when the scrolled node is
                    // not in the current node map.
                    helper.view.invalidate()
                    val scrolled = helper.currentNodes()[virtualId]
                    if (scrolled != null) {
                        val semanticsNode = scrolled.node
                        if (semanticsNode != null) {
                            val layoutNode = semanticsNode.layoutNode
                            if (layoutNode != null) {
                                // Ranges are recorded for the virtual id only when the node and
                                // its layout node exist, just before the subtree-change
                                // notification.
                                if (horizontal != null) {
                                    helper.horizontalRanges.set(virtualId, horizontal)
                                }
                                if (vertical != null) {
                                    helper.verticalRanges.set(virtualId, vertical)
                                }
                                helper.notifySubtreeChanged(layoutNode)
                            }
                        }
                    }
                }
                // The last values are stored whether or not anything changed, so the next call
                // measures its delta from this one.
                if (horizontal != null) {
                    snapshot.lastHorizontal = horizontal.value()
                }
                if (vertical != null) {
                    snapshot.lastVertical = vertical.value()
                }
                return Unit
            }
        }
    }
}
