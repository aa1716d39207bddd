/*
 * Handles gestures inside a pointer-input coroutine, each starting from the first down: a single
 * tap with press tracking, or a horizontal or vertical drag that starts past touch slop. The tap
 * path passes every press-state change to launchAwaitingReset with the same reset job, so
 * pressScope updates run in scope while onTap is called directly. The drag paths record how far
 * the pointer went past slop, send that as the first delta, and then follow the same pointer id
 * until it lifts or is cancelled.
 */

// Library code the shrinker merged in (the tap and drag detectors); the members it uses are internal or private.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package androidx.compose.foundation.gestures

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Recognize a single tap. The press is reported to [onPress] and the position of the release to
 * [onTap].
 */
internal suspend fun SuspendingPointerInputModifierNodeImpl.PointerEventHandlerCoroutine<*>
    .detectTapAndPressWithResetJob(
    scope: CoroutineScope,
    onPress: suspend PressGestureScope.(Offset) -> Unit,
    onTap: (Offset) -> Unit,
    pressScope: PressGestureScopeImpl
) {
    // Resets the press scope; the press callbacks below wait for this job.
    val resetJob = scope.launch { pressScope.reset() }

    // Wait for the first down event and consume it
    val down = awaitFirstDown().apply { consume() }

    // This is an identity check, so only the NoPressGesture instance itself skips launching the
    // press callback.
    if (onPress !== NoPressGesture) { // Optimization
        launchAwaitingReset(scope, resetJob) { pressScope.onPress(down.position) }
    }

    // Check for an up event or cancellation
    val up = waitForUpOrCancellation(PointerEventPass.Main)
    // A null result takes the cancel path. A non-null up event takes the release-and-tap path.
    if (up == null) {
        // The gesture was cancelled.
        launchAwaitingReset(scope, resetJob) { pressScope.cancel() }
    } else {
        // Consume the up event, release the press and report the tap.
        up.consume()

        launchAwaitingReset(scope, resetJob) {
            pressScope.release()
        }

        // onTap runs right away in this coroutine and does not wait for the release launched
        // above.
        onTap(up.position)
    }
}

/**
 * Waits for a horizontal drag past touch slop and follows it. [onPress] runs when the drag ends
 * normally, [pressScope] when it is cancelled.
 */
internal suspend fun SuspendingPointerInputModifierNodeImpl.PointerEventHandlerCoroutine<*>
    .detectHorizontalDragAfterPress(
    onDrag: (PointerInputChange, Float) -> Unit,
    onTap: (Offset) -> Unit,
    onPress: () -> Unit,
    pressScope: () -> Unit
) {
    // This is written by the slop callback. It stays 0 if that callback never runs.
    var overSlop = 0f
    val down = awaitFirstDown(requireUnconsumed = false)
    val drag =
        awaitHorizontalPointerSlopOrCancellation(
            down.id,
            down.type,
        ) { change, over ->
            change.consume()
            overSlop = over
        }
    // A null drag means slop was never crossed, so no callback is called.
    if (drag != null) {
        onTap(drag.position)
        // The first delta is the slop overshoot: moving 11 px past an 8 px slop gives 3.
        onDrag(drag, overSlop)
        val success =
            horizontalDrag(drag.id) { change ->
                onDrag(change, change.positionChange().x)
                change.consume()
            }
        // horizontalDrag returns true when the pointer lifts and false when the drag is cancelled.
        if (success) onPress() else pressScope()
    }
}

/**
 * Waits for a vertical drag past touch slop and follows it. [onTap] runs when the drag ends
 * normally, [pressScope] when it is cancelled.
 */
internal suspend fun SuspendingPointerInputModifierNodeImpl.PointerEventHandlerCoroutine<*>
    .detectVerticalDragAfterPress(
    onDragStart: (Offset) -> Unit,
    onDrag: (PointerInputChange, Float) -> Unit,
    onTap: () -> Unit,
    pressScope: () -> Unit
) {
    var overSlop = 0f
    val down = awaitFirstDown(requireUnconsumed = false)
    val drag =
        awaitVerticalPointerSlopOrCancellation(
            down.id,
            down.type,
        ) { change, over ->
            change.consume()
            overSlop = over
        }
    // As in the horizontal case, a drag that never crossed slop calls nothing.
    if (drag != null) {
        onDragStart(drag.position)
        onDrag(drag, overSlop)
        val success =
            verticalDrag(drag.id) { change ->
                onDrag(change, change.positionChange().y)
                change.consume()
            }
        // verticalDrag returns true on lift and false on cancellation, which selects onTap or
        // pressScope.
        if (success) onTap() else pressScope()
    }
}

/** The "no press callback" marker; the library's own is private to TapGestureDetector.kt. */
private val NoPressGesture: suspend PressGestureScope.(Offset) -> Unit = {}

/** Runs [block] in [scope] once the press scope's [resetJob] is done, like the library's private helper. */
private fun launchAwaitingReset(scope: CoroutineScope, resetJob: Job, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch {
        resetJob.join()
        block()
    }
