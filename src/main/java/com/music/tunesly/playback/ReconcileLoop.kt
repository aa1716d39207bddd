// Branches 1 to 3 carry library code that uses types internal to Compose.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Runs one of several suspending tasks chosen by classId. Each task casts the untyped target to
 * the type it needs and reads wait as a delay, a packed value or a duration. The tasks are a
 * delayed party reconcile, a spring animation to an offset, a pointer-event timeout, a pre-fling
 * dispatch, a track-change action, a listening report and a per-frame motion loop.
 */
package com.music.tunesly.playback

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.text.selection.MagnifierSpringSpec
import androidx.compose.runtime.ExperimentalComposeApi
import androidx.compose.runtime.monotonicFrameClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.viewinterop.AndroidViewHolder
import com.music.tunesly.data.innertube.PlaybackTracker
import com.music.tunesly.data.innertube.TrackChangedAction
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import com.music.tunesly.privateField
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException

class ReconcileLoop(
    private var wait: Long,
    private val target: Any,
    private val classId: Int,
) {
    /**
     * Every branch casts target unchecked, so pairing a classId with a target of another type
     * fails with ClassCastException.
     */
    @OptIn(ExperimentalComposeApi::class)
    suspend fun run() {
        when (classId) {
            0 -> {
                delay(wait)
                (target as PartySync).reconcile()
            }
            1 -> {
                val animatable = target as Animatable<Offset, *>
                // wait holds the packed target offset
                animatable.animateTo(
                    targetValue = Offset(wait),
                    animationSpec = MagnifierSpringSpec
                )
            }
            2 -> {
                val timeMillis = wait
                // The two delays together wait timeMillis. If timeMillis is under 8, the first
                // delay is non-positive and returns at once, so the wait is just 8 ms. Afterwards
                // a pending pointer awaiter, if one exists, is resumed with a timeout exception.
                delay(timeMillis - 8L)
                delay(8L)
                (target as SuspendingPointerInputModifierNodeImpl.PointerEventHandlerCoroutine<*>)
                    .pointerAwaiter?.resumeWithException(
                        PointerEventTimeoutCancellationException(timeMillis)
                    )
            }
            3 -> {
                val androidViewHolder = target as AndroidViewHolder
                // wait holds the packed fling velocity
                androidViewHolder.dispatcher.dispatchPreFling(Velocity(wait))
            }
            4 -> {
                // NonCancellable lets the track-change action finish even if the calling coroutine
                // is cancelled in the meantime.
                withContext(NonCancellable) {
                    TrackChangedAction(target as PlaybackTracker.Session, wait, 1).run()
                }
            }
            5 -> {
                val song = target as Song
                val completedPlaybackMs = wait
                // The profile supplies only the language, genre label and vibe label for the
                // report, while wait is sent as the completed playback time.
                val profile = SongVibeAnalyzer.analyze(song, null)
                TuneslyCloudManager.reportListeningEvent(
                    eventType = "play",
                    song = song,
                    completedPlaybackMs = completedPlaybackMs,
                    detectedLanguage = profile.detectedLanguage,
                    genre = profile.genre.label,
                    vibe = profile.vibeLabel
                )
            }
            else -> {
                val motion = target as com.music.tunesly.ui.components.floatingtabbar.GlassPillMotion
                try {
                    var lastNanos = -1L
                    // Tick the motion once per frame until it reports that it has settled.
                    while (true) {
                        var withFrameNanos: Long =
                            coroutineContext.monotonicFrameClock
                                .withFrameNanos { it }
                        // The first frame has no earlier timestamp, so its delta is 0. For
                        // example, frames at 1,000,000,000 and 1,016,000,000 ns give deltas of 0.0
                        // and then 0.016 s.
                        val deltaSeconds =
                            if (lastNanos < 0L) 0.0 else (withFrameNanos - lastNanos) / 1_000_000_000.0
                        val frameSeconds = withFrameNanos / 1_000_000_000.0
                        if (!motion.tick(deltaSeconds, frameSeconds)) {
                            break
                        }
                        lastNanos = withFrameNanos
                        wait = lastNanos
                    }
                } finally {
                    // Whether the loop breaks or the coroutine is cancelled while it awaits a
                    // frame, running is cleared so the motion is marked as stopped.
                    motion.running = false
                }
            }
        }
    }
}

// Branches 2 and 3 read fields that Compose keeps private (through LibraryPrivates).
private val SuspendingPointerInputModifierNodeImpl.PointerEventHandlerCoroutine<*>.pointerAwaiter
    get() = privateField<CancellableContinuation<*>?>("pointerAwaiter")

private val AndroidViewHolder.dispatcher
    get() = privateField<NestedScrollDispatcher>("dispatcher", AndroidViewHolder::class.java)
