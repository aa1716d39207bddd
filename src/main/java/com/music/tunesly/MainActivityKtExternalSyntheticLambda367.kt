/*
 * Bundles nine captured values and an integer selector into one function object whose invoke runs
 * one of five unrelated bodies. The bodies start shuffled playback of a detail page's songs, drive
 * one frame of a Compose Recomposer's recompose-and-apply loop, attach a canvas-artwork listener
 * to an ExoPlayer, build the TextureView and frame that show canvas video, and set shadow, shape
 * and clip on a player artwork graphics layer. Each typed constructor fixes the variant and
 * spreads its arguments across fixed slots, and the matching branch of invoke casts the same slots
 * back, so a constructor and its branch must change together. The input argument means something
 * different in each branch: a song list, a frame time, a Context or a graphics layer scope.
 */

// Variant 1 is the Recomposer frame loop that the shrinker merged in; its members are internal or private.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalComposeApi::class)

package com.music.tunesly

import android.content.Context
import android.os.Trace
import android.view.TextureView
import android.view.ViewGroup
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableFloatState as ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.MutableIntState as ParcelableSnapshotMutableIntState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import com.music.tunesly.SnapshotGlobals as SnapshotKt
import androidx.compose.runtime.snapshots.TransparentObserverMutableSnapshot
import androidx.compose.runtime.snapshots.TransparentObserverSnapshot
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import coil3.ComponentRegistry
import coil3.decode.DecodeUtils
import com.music.tunesly.data.canvas.CanvasArtwork
import com.music.tunesly.data.model.DetailPage
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.playback.PlayerState
import com.music.tunesly.playback.QueueShuffle
import com.music.tunesly.ui.MainViewModel
import com.music.tunesly.ui.player.CanvasArtworkPlayerListener
import com.music.tunesly.ui.player.CanvasArtworkTextureListener
import com.music.tunesly.ui.player.DockFrame
import com.music.tunesly.ui.player.FadingBottomFrame
import com.music.tunesly.ui.player.OnDispose
import com.music.tunesly.ui.player.PlayerArtwork
import com.music.tunesly.ui.player.PlayerDock
import com.music.tunesly.ui.player.sleeveCorner
import com.music.tunesly.ui.player.sleeveShown
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope

/** Holds the captures of several lambdas; [variant] selects which body [invoke] runs. */
@Suppress("UNCHECKED_CAST")
class MainActivityKtExternalSyntheticLambda367 : (Any?) -> Any? {
    /**
     * Branch selector for invoke: 0 to 3 pick their own branch, and any other value, including the
     * 4 set by the PlayerArtwork constructor, runs the else branch.
     */
    @JvmField val variant: Int
    /**
     * The nine slots are untyped and each branch casts them back, so a slot holding the wrong type
     * fails with ClassCastException only when invoke runs, not at construction. seventh is
     * declared between second and third, but slots are filled and read by name, so declaration
     * order has no effect.
     */
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val seventh: Any?
    @JvmField val third: Any?
    @JvmField val fourth: Any?
    @JvmField val fifth: Any?
    @JvmField val sixth: Any?
    @JvmField val eighth: Any?
    @JvmField val ninth: Any?

    constructor(
        player: ExoPlayer,
        state: ParcelableSnapshotMutableFloatState,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
        state4: MutableState<*>,
        state5: MutableState<*>,
        artwork: CanvasArtwork,
        state6: MutableState<*>
    ) {
        // Variant 2 stores state1 in seventh and state2 in third; branch 2 reads them from the
        // same slots, so the listener still receives the states in constructor argument order.
        variant = 2
        first = player
        second = state
        seventh = state1
        third = state2
        fourth = state3
        fifth = state4
        sixth = state5
        eighth = artwork
        ninth = state6
    }

    /**
     * Returns Unit for branches 0, 1 and the else branch, an OnDispose for branch 2 and the
     * wrapping FadingBottomFrame for branch 3.
     */
    override fun invoke(input: Any?): Any? {
        when (variant) {
            // The input is taken as a song list. An empty list skips everything and still returns
            // Unit.
            0 -> {
                val function = first as Function0<*>
                val page = second as DetailPage
                val model = third as MainViewModel
                val function1 = fourth as Function1<*, *>
                val scope = fifth as CoroutineScope
                val state = sixth as ParcelableSnapshotMutableIntState
                val state1 = seventh as MutableState<*>
                val controller = eighth as MediaController
                val state2 = ninth as PlayerState
                val list = input as List<*>
                if (list.isNotEmpty()) {
                    // Start a fresh shuffle and play from a random song.
                    QueueShuffle.original = emptyList()
                    QueueShuffle.ctx = null
                    // Shuffle is switched on in both the shared QueueShuffle state and AppSettings
                    // after its saved original and ctx are cleared, so playDetailSongs runs with
                    // shuffle already enabled.
                    val enabled = QueueShuffle._enabled
                    enabled.value = true
                    AppSettings.setShuffleEnabled(true)
                    val indices = list.indices
                    // An IllegalArgumentException from UuidKt.nextInt is rethrown as
                    // NoSuchElementException with the same message. The value it returns is passed
                    // as the final argument of playDetailSongs.
                    val nextInt = try {
                        indices.random()
                    } catch (e: IllegalArgumentException) {
                        throw NoSuchElementException(e.message)
                    }
                    playDetailSongs(
                        function, page, model, function1, scope, state, state1, controller, state2, list, nextInt
                    )
                }
                return Unit
            }
            // Runs one frame: frame-clock awaiters are dispatched, invalidated compositions are
            // recomposed until none remain, pending inserts run, and then changes are applied and
            // completion is signalled. The working lists and sets are captures reused on every
            // call, so each stage clears what it consumed.
            1 -> {
                val recomposer = first as Recomposer
                val modifiedValues = second as MutableScatterSet<Any>
                val alreadyComposed = third as MutableScatterSet<Any?>
                val toRecompose = fourth as MutableList<CompositionImpl>
                val toInsert = fifth as MutableList<Any?>
                val toLateApply = sixth as MutableScatterSet<Any?>
                val toApply = seventh as MutableList<CompositionImpl>
                val toComplete = eighth as MutableScatterSet<Any?>
                val modifiedValuesSet = ninth as Set<Any?>
                val frameTime = input as Long
                // The awaiter check is read under stateLock. The animation section runs only when
                // something is waiting on the broadcast frame clock.
                val hasFrameAwaiters = synchronized(recomposer.stateLock) {
                    recomposer.hasBroadcastFrameClockAwaitersLocked
                }
                if (hasFrameAwaiters) {
                    Trace.beginSection("Recomposer:animation")
                    try {
                        recomposer.broadcastFrameClock.sendFrame(frameTime)
                        // Awaiters run with this frameTime may have written state. If the global
                        // snapshot has modifications, it is advanced so that the recomposition
                        // below sees them. A null modified set counts as unmodified.
                        val hasModified = synchronized(SnapshotKt.lock) {
                            SnapshotKt.globalSnapshot.modified?.isNotEmpty() == true
                        }
                        if (hasModified) {
                            SnapshotKt.advanceGlobalSnapshot()
                        }
                    } finally {
                        Trace.endSection()
                    }
                }
                Trace.beginSection("Recomposer:recompose")
                try {
                    // Snapshot changes are recorded before the invalidation list is copied, so the
                    // copy includes compositions invalidated by those changes.
                    recomposer.recordComposerModifications()
                    synchronized(recomposer.stateLock) {
                        val compositionInvalidations = recomposer.compositionInvalidations
                        val content = compositionInvalidations.content
                        val size = compositionInvalidations.size
                        for (i in 0 until size) {
                            toRecompose.add(content[i] as CompositionImpl)
                        }
                        // Clearing inside the same lock means this frame takes each queued
                        // invalidation exactly once.
                        recomposer.compositionInvalidations.clear()
                    }
                    // modifiedValues and alreadyComposed start each frame empty. modifiedValues is
                    // handed to every performRecompose call, and its emptiness afterwards decides
                    // whether dependent compositions are searched.
                    modifiedValues.clear()
                    alreadyComposed.clear()
                    // Each pass recomposes the queue and then queues compositions newly affected
                    // by that pass. The loop ends only when both toRecompose and toInsert are
                    // empty.
                    while (toRecompose.isNotEmpty() || toInsert.isNotEmpty()) {
                        try {
                            val size = toRecompose.size
                            for (i in 0 until size) {
                                val composition = toRecompose[i]
                                // A non-null result is a composition with changes to apply. Every
                                // attempted composition is marked in alreadyComposed so that it is
                                // not queued again this frame.
                                val recomposed = recomposer.performRecompose(composition, modifiedValues)
                                if (recomposed != null) {
                                    toApply.add(recomposed as CompositionImpl)
                                }
                                alreadyComposed.add(composition)
                            }
                        } catch (e: Throwable) {
                            // On any failure the error is reported, every working collection is
                            // passed to clearRecompositionState, and the frame returns without
                            // applying anything.
                            try {
                                recomposer.processCompositionError(e, null)
                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                    recomposer, toRecompose, toInsert, toApply, toLateApply, toComplete,
                                    modifiedValues, alreadyComposed
                                )
                            } finally {
                                toRecompose.clear()
                            }
                            return Unit
                        }
                        toRecompose.clear()
                        // The dependency search runs only when values were modified or new
                        // invalidations arrived during the pass.
                        if (modifiedValues.isNotEmpty() || recomposer.compositionInvalidations.size != 0) {
                            synchronized(recomposer.stateLock) {
                                // A known composition is queued if it was not recomposed this
                                // frame and it observes any value in the set captured in ninth.
                                val known = recomposer.knownCompositionsLocked()
                                val knownCount = known.size
                                for (i in 0 until knownCount) {
                                    val composition = known[i] as CompositionImpl
                                    if (!alreadyComposed.contains(composition) &&
                                        composition.observesAnyOf(modifiedValuesSet)
                                    ) {
                                        toRecompose.add(composition)
                                    }
                                }
                                // Move pending invalidations to the recompose list and compact the rest.
                                val compositionInvalidations = recomposer.compositionInvalidations
                                val invalidCount = compositionInvalidations.size
                                var moved = 0
                                // Unqueued entries move to toRecompose and the survivors shift
                                // left over the gaps. Worked example: invalidations [A, B, C] with
                                // B already composed. A is moved (moved=1), B is copied to index
                                // 0, and C is moved (moved=2). remaining is 1, indices 1 and 2 are
                                // nulled, and the list becomes [B].
                                for (i in 0 until invalidCount) {
                                    val composition = compositionInvalidations.content[i] as CompositionImpl
                                    if (!alreadyComposed.contains(composition) && !toRecompose.contains(composition)) {
                                        toRecompose.add(composition)
                                        moved++
                                    } else if (moved > 0) {
                                        val content = compositionInvalidations.content
                                        content[i - moved] = content[i]
                                    }
                                }
                                val content = compositionInvalidations.content
                                val remaining = invalidCount - moved
                                Arrays.fill(content, remaining, invalidCount, null)
                                compositionInvalidations.removeRange(remaining, invalidCount)
                            }
                        }
                        // Inserts run only after recomposition has settled. fillToInsert refills
                        // toInsert after each performInsertValues pass, and the inner loop stops
                        // only when nothing is left. The compositions returned by each pass are
                        // gathered in toLateApply.
                        if (toRecompose.isEmpty()) {
                            try {
                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$fillToInsert`(toInsert, recomposer)
                                while (toInsert.isNotEmpty()) {
                                    val inserted = recomposer.performInsertValues(toInsert, modifiedValues)
                                    for (composition in inserted) {
                                        toLateApply.plusAssign(composition)
                                    }
                                    `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$fillToInsert`(toInsert, recomposer)
                                }
                            } catch (e: Throwable) {
                                recomposer.processCompositionError(e, null)
                                `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                    recomposer, toRecompose, toInsert, toApply, toLateApply, toComplete,
                                    modifiedValues, alreadyComposed
                                )
                                return Unit
                            }
                        }
                    }
                    // Apply the changes inside a snapshot that only forwards observations.
                    val current = SnapshotKt.currentSnapshot()
                    // A mutable current snapshot gets the mutable transparent wrapper; any other
                    // snapshot gets the read-only one.
                    val snapshot = if (current is MutableSnapshot) {
                        TransparentObserverMutableSnapshot(current, null, null, true, false)
                    } else {
                        TransparentObserverSnapshot(current, null, true, false)
                    }
                    try {
                        // makeCurrent returns the prior snapshot. The inner finally restores it
                        // before the outer finally disposes the wrapper, so the thread's current
                        // snapshot is reset even if applying throws.
                        val previous = snapshot.makeCurrent()
                        try {
                            // Every composition is added to toComplete before any applyChanges
                            // call, so the changesApplied step below covers all of them.
                            if (toApply.isNotEmpty()) {
                                try {
                                    val size = toApply.size
                                    for (i in 0 until size) {
                                        toComplete.add(toApply[i])
                                    }
                                    val size1 = toApply.size
                                    for (i in 0 until size1) {
                                        toApply[i].applyChanges()
                                    }
                                } catch (e: Throwable) {
                                    try {
                                        recomposer.processCompositionError(e, null)
                                        `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                            recomposer, toRecompose, toInsert, toApply, toLateApply, toComplete,
                                            modifiedValues, alreadyComposed
                                        )
                                    } finally {
                                        toApply.clear()
                                    }
                                    return Unit
                                }
                                toApply.clear()
                            }
                            // Late changes come from the compositions gathered during the insert
                            // loop. They also join toComplete so that they are notified with the
                            // rest.
                            if (toLateApply.isNotEmpty()) {
                                try {
                                    toComplete.plusAssign(toLateApply)
                                    toLateApply.forEach { (it as CompositionImpl).applyLateChanges() }
                                } catch (e: Throwable) {
                                    try {
                                        recomposer.processCompositionError(e, null)
                                        `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                            recomposer, toRecompose, toInsert, toApply, toLateApply, toComplete,
                                            modifiedValues, alreadyComposed
                                        )
                                    } finally {
                                        toLateApply.clear()
                                    }
                                    return Unit
                                }
                                toLateApply.clear()
                            }
                            // changesApplied runs after both apply stages. Because toComplete is a
                            // set, a composition that is in both toApply and toLateApply is
                            // notified only once.
                            if (toComplete.isNotEmpty()) {
                                try {
                                    toComplete.forEach { (it as CompositionImpl).changesApplied() }
                                } catch (e: Throwable) {
                                    try {
                                        recomposer.processCompositionError(e, null)
                                        `Recomposer$runRecomposeAndApplyChanges$2`.`invokeSuspend$clearRecompositionState`(
                                            recomposer, toRecompose, toInsert, toApply, toLateApply, toComplete,
                                            modifiedValues, alreadyComposed
                                        )
                                    } finally {
                                        toComplete.clear()
                                    }
                                    return Unit
                                }
                                toComplete.clear()
                            }
                        } finally {
                            Snapshot.restoreCurrent(previous)
                        }
                    } finally {
                        snapshot.dispose()
                    }
                    // Recomposer state is recomputed under its lock once the work lists are
                    // drained. The current snapshot is then told that objects created during the
                    // frame are initialized.
                    synchronized(recomposer.stateLock) {
                        recomposer.deriveStateLocked()
                    }
                    SnapshotKt.currentSnapshot().notifyObjectsInitialized()
                    // Resets the per-frame collections for the next call, and drops
                    // compositionsRemoved as well.
                    alreadyComposed.clear()
                    modifiedValues.clear()
                    recomposer.compositionsRemoved = null
                } finally {
                    Trace.endSection()
                }
                return Unit
            }
            // Builds a CanvasArtworkPlayerListener from the captured states and artwork, registers
            // it on the player, and returns an OnDispose that holds the same player and listener.
            2 -> {
                val player: Player = first as ExoPlayer
                val state = second as ParcelableSnapshotMutableFloatState
                val state1 = seventh as MutableState<*>
                val state2 = third as MutableState<*>
                val state3 = fourth as MutableState<*>
                val state4 = fifth as MutableState<*>
                val state5 = sixth as MutableState<*>
                val artwork = eighth as CanvasArtwork
                val state6 = ninth as MutableState<*>
                val listener = CanvasArtworkPlayerListener(state, state1, state2, state3, state4, state5, artwork, state6)
                player.addListener(listener)
                return OnDispose(player, listener, 17)
            }
            // Builds the video surface from the input Context: a full-size, non-opaque, initially
            // invisible TextureView bound to the player, wrapped in a FadingBottomFrame that is
            // returned.
            3 -> {
                val player: Player = first as ExoPlayer
                val width = sixth as ParcelableSnapshotMutableIntState
                val available = seventh as MutableState<*>
                val alpha = second as ParcelableSnapshotMutableFloatState
                val firstFrame = third as MutableState<*>
                val view = fourth as MutableState<Any?>
                val lastFrameAtMs = fifth as MutableState<*>
                val surface = eighth as MutableState<*>
                val height = ninth as ParcelableSnapshotMutableIntState
                val context = input as Context
                val textureView = TextureView(context)
                // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height.
                textureView.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
                textureView.setOpaque(false)
                // Alpha starts at 0, so the view shows nothing until its alpha is raised.
                textureView.setAlpha(0.0f)
                player.setVideoTextureView(textureView)
                // The existing listener is read after setVideoTextureView, so any listener the
                // player installed on the view is handed to CanvasArtworkTextureListener.
                // Otherwise that listener would be lost when setSurfaceTextureListener replaces
                // it.
                val surfaceTextureListener = textureView.getSurfaceTextureListener()
                textureView.setSurfaceTextureListener(
                    CanvasArtworkTextureListener(
                        surfaceTextureListener, width, available, alpha, firstFrame,
                        view, lastFrameAtMs, surface, height
                    )
                )
                // view receives the TextureView itself, not the wrapping frame.
                view.value = textureView
                val fadingBottomFrame = FadingBottomFrame(context)
                fadingBottomFrame.setLayoutParams(ViewGroup.LayoutParams(-1, -1))
                fadingBottomFrame.addView(textureView)
                return fadingBottomFrame
            }
            else -> {
                // Sets shadow elevation, corner shape and clipping on the artwork's graphics
                // layer; the shadow and the clipping depend on whether the artwork has loaded.
                val artwork = second as PlayerArtwork
                val function = first as Function0<*>
                val frame = third as DockFrame
                val function1 = fourth as Function0<*>
                val state = fifth as State<*>
                val dock = sixth as PlayerDock
                val density = eighth as Density
                val state1 = seventh as MutableState<*>
                val state2 = ninth as MutableState<*>
                val graphicsLayerScope = input as ReusableGraphicsLayerScope
                val sleeveShown = sleeveShown(function, function1, state, state1, state2)
                var elevation = 0.0f
                if (artwork.loaded) {
                    val maxElevation = graphicsLayerScope.density * 10
                    // Worked example: density 3 gives maxElevation 30, and sleeveShown 0.25 gives
                    // a fade of 0.5. If function returns 1, the elevation is 1 × 30 × 0.5 = 15. At
                    // sleeveShown 0.5 or more the fade is zero or negative, so the shadow
                    // vanishes.
                    val fade = 1.0f - sleeveShown * 2.0f
                    // Negative fades clamp to zero; NaN passes through.
                    var shadowScale = 0.0f
                    if (!(fade < 0.0f)) {
                        shadowScale = fade
                    }
                    elevation = (function.invoke() as Number).toFloat() * (maxElevation * shadowScale)
                }
                // When the artwork has not loaded, elevation stays 0 and clip is false, so neither
                // a shadow nor clipping applies.
                graphicsLayerScope.shadowElevation = elevation
                // The shape is set whether or not the artwork has loaded. Its corner comes from
                // sleeveCorner, and the DockFrame turns that corner into a shape.
                graphicsLayerScope.shape = frame.cornerShape(
                    sleeveCorner(state1, state2, state, density, frame, dock, function, function1)
                )
                graphicsLayerScope.clip = artwork.loaded
                return Unit
            }
        }
    }

    /**
     * Variant 3 stores state in sixth and state2 in second, not the slots their positions suggest.
     * Branch 3 reads the same slots, so the two must change together.
     */
    constructor(
        player: ExoPlayer,
        state: ParcelableSnapshotMutableIntState,
        state1: MutableState<*>,
        state2: ParcelableSnapshotMutableFloatState,
        state3: MutableState<*>,
        state4: MutableState<*>,
        state5: MutableState<*>,
        state6: MutableState<*>,
        state7: ParcelableSnapshotMutableIntState
    ) {
        variant = 3
        first = player
        sixth = state
        seventh = state1
        second = state2
        third = state3
        fourth = state4
        fifth = state5
        eighth = state6
        ninth = state7
    }

    /**
     * Variant 4 stores artwork in second and function in first, the reverse of their argument
     * order. The else branch reads them the same way.
     */
    constructor(
        artwork: PlayerArtwork,
        function: Function0<*>,
        frame: DockFrame,
        function1: Function0<*>,
        state: State<*>,
        dock: PlayerDock,
        density: Density,
        state1: MutableState<*>,
        state2: MutableState<*>
    ) {
        variant = 4
        second = artwork
        first = function
        third = frame
        fourth = function1
        fifth = state
        sixth = dock
        eighth = density
        seventh = state1
        ninth = state2
    }

    /**
     * Stores every slot and the variant exactly as given, with no check that the variant matches
     * the slot contents. It is the only constructor here that can produce variants 0 and 1.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        sixth: Any?,
        seventh: Any?,
        eighth: Any?,
        ninth: Any?,
        variant: Int
    ) {
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
        this.seventh = seventh
        this.eighth = eighth
        this.ninth = ninth
    }
}

/** The two local functions of Recomposer.runRecomposeAndApplyChanges that variant 1 calls, as the library has them. */
private object `Recomposer$runRecomposeAndApplyChanges$2` {
    /** After a composition error, drops everything the frame was working on. */
    fun `invokeSuspend$clearRecompositionState`(
        recomposer: Recomposer,
        toRecompose: MutableList<CompositionImpl>,
        toInsert: MutableList<Any?>,
        toApply: MutableList<CompositionImpl>,
        toLateApply: MutableScatterSet<Any?>,
        toComplete: MutableScatterSet<Any?>,
        modifiedValues: MutableScatterSet<Any>,
        alreadyComposed: MutableScatterSet<Any?>,
    ) {
        synchronized(recomposer.stateLock) {
            toRecompose.clear()
            toInsert.clear()
            toApply.clear()
            toLateApply.clear()
            toComplete.clear()
            modifiedValues.clear()
            alreadyComposed.clear()
        }
    }

    /** Moves the movable content that waits for insertion into [toInsert]. */
    fun `invokeSuspend$fillToInsert`(toInsert: MutableList<Any?>, recomposer: Recomposer) {
        toInsert.clear()
        synchronized(recomposer.stateLock) {
            toInsert.addAll(recomposer.movableContentAwaitingInsert)
            recomposer.movableContentAwaitingInsert.clear()
        }
    }
}

/** The members of the snapshot system's top level that variant 1 calls; two of them are private there. */
private object SnapshotGlobals {
    private val facade = Class.forName("androidx.compose.runtime.snapshots.SnapshotKt")

    val lock: Any get() = androidx.compose.runtime.snapshots.lock

    val globalSnapshot: MutableSnapshot
        get() = facade.getDeclaredField("globalSnapshot").apply { isAccessible = true }.get(null) as MutableSnapshot

    fun advanceGlobalSnapshot() {
        try {
            facade.getDeclaredMethod("advanceGlobalSnapshot").apply { isAccessible = true }.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    fun currentSnapshot(): Snapshot = androidx.compose.runtime.snapshots.currentSnapshot()
}

// Variant 1 uses members that the Recomposer keeps private (read through LibraryPrivates).
private val Recomposer.stateLock: Any get() = privateField("stateLock")

private val Recomposer.hasBroadcastFrameClockAwaitersLocked: Boolean
    get() = callPrivate("getHasBroadcastFrameClockAwaitersLocked")

private val Recomposer.broadcastFrameClock: BroadcastFrameClock get() = privateField("broadcastFrameClock")

private val Recomposer.compositionInvalidations: MutableVector<ControlledComposition>
    get() = privateField("compositionInvalidations")

private val Recomposer.movableContentAwaitingInsert: MutableList<Any?>
    get() = privateField("movableContentAwaitingInsert")

private var Recomposer.compositionsRemoved: MutableSet<ControlledComposition>?
    get() = privateField("compositionsRemoved")
    set(value) = setPrivateField("compositionsRemoved", value)

private fun Recomposer.recordComposerModifications(): Boolean = callPrivate("recordComposerModifications")

private fun Recomposer.performRecompose(
    composition: ControlledComposition,
    modifiedValues: MutableScatterSet<Any>?,
): ControlledComposition? = callPrivate(
    "performRecompose",
    ControlledComposition::class.java to composition,
    MutableScatterSet::class.java to modifiedValues,
)

private fun Recomposer.processCompositionError(e: Throwable, failedInitialComposition: ControlledComposition?) {
    callPrivate<Unit?>(
        "processCompositionError",
        Throwable::class.java to e,
        ControlledComposition::class.java to failedInitialComposition,
        Boolean::class.javaPrimitiveType!! to false,
    )
}

private fun Recomposer.knownCompositionsLocked(): List<ControlledComposition> = callPrivate("knownCompositionsLocked")

private fun Recomposer.performInsertValues(
    references: List<Any?>,
    modifiedValues: MutableScatterSet<Any>?,
): List<ControlledComposition> = callPrivate(
    "performInsertValues",
    List::class.java to references,
    MutableScatterSet::class.java to modifiedValues,
)

private fun Recomposer.deriveStateLocked(): Any? = callPrivate("deriveStateLocked")
