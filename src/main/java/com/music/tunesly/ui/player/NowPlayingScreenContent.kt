/*
 * Renders the full now-playing player for one composition pass and picks either a landscape pane
 * layout or a stacked portrait layout. The class is the composable body itself: its constructor
 * captures every screen input, state holder and callback, and invoke(composer, changed) emits
 * layout nodes directly through the ComposerImpl API. In landscape it hands slot lambdas to
 * LandscapePlayerLayout. In portrait it stacks backdrop layers, an optional canvas player, scrims,
 * a dismiss strip with header, and a column holding the artwork area and the sliding control deck.
 * Shared MutableState fields such as showLyrics, showQueue and canvasControlsVisible are read here
 * and also passed into child lambdas, so one flag drives several layers at once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.music.tunesly.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.DontMemoize
import androidx.compose.runtime.InternalComposeApi
// The Android runtime classes of these states, under their public interfaces
import androidx.compose.runtime.MutableFloatState as ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.MutableIntState as ParcelableSnapshotMutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ZIndexElement
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendPointerInputElement
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.music.tunesly.MainActivityKtExternalSyntheticLambda151
import com.music.tunesly.LandscapeArtworkTapLambda
import com.music.tunesly.LandscapeBackdropLambda
import com.music.tunesly.data.canvas.CanvasArtwork
import com.music.tunesly.data.model.LikeStatus
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.playback.PlaybackPosition
import com.music.tunesly.ui.components.FloatStateLambda
import com.music.tunesly.ui.components.CanvasGlassLambda
import com.music.tunesly.ui.haptics.Haptics
import com.music.tunesly.ui.screens.TopScrimLambda
import com.music.tunesly.ui.screens.PlayingFromHeaderLambda
import com.music.tunesly.ui.screens.StateFlagLambda
import com.music.tunesly.ui.screens.CanvasTapLambda
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

/**
 * An instance is the screen's composable body: NowPlayingScreen builds it and calls invoke(), which
 * the Compose compiler turns into a call with
 * (composer, changed). Every value the screen needs is fixed at construction as a public field. A
 * new instance is needed to change plain values such as isPlaying or song. MutableState and State
 * fields are captured as holders, not values, so reads through them during invoke, or later inside
 * remembered callbacks, see the current value without rebuilding this object.
 */
class NowPlayingScreenContent(
    @JvmField val isLandscape: Boolean,
    @JvmField val isPlaying: Boolean,
    @JvmField val scrub: PlayerScrub,
    @JvmField val onDockAction: () -> Float,
    @JvmField val dock: PlayerDock,
    @JvmField val dockFrame: DockFrame,
    @JvmField val modifier: Modifier,
    @JvmField val showLyrics: MutableState<Boolean>,
    @JvmField val showQueue: MutableState<Boolean>,
    @JvmField val extraContent: @Composable () -> Unit,
    @JvmField val overlayContent: @Composable () -> Unit,
    @JvmField val backdropContent: @Composable (Modifier) -> Unit,
    @JvmField val hazeState: HazeState,
    @JvmField val playerArtwork: PlayerArtwork,
    @JvmField val dismissProgress: () -> Boolean,
    @JvmField val artworkLayer: GraphicsLayer,
    @JvmField val contentModifier: Modifier,
    @JvmField val artworkAnimatable: Animatable<Float, *>,
    @JvmField val canvasArtwork: CanvasArtwork?,
    @JvmField val canvasReadyState: MutableState<Boolean>,
    @JvmField val videoVisibleState: State<Boolean>,
    @JvmField val onArtworkAction: () -> Unit,
    @JvmField val song: Song,
    @JvmField val onCanvasTap: () -> Unit,
    @JvmField val sourceLabel: String,
    @JvmField val onOpenSource: () -> Unit,
    @JvmField val headerHiddenState: State<Boolean>,
    @JvmField val showLikeButton: Boolean,
    @JvmField val likeStatus: LikeStatus,
    @JvmField val onLikeClick: () -> Unit,
    @JvmField val onAddToPlaylist: () -> Unit,
    @JvmField val onMoreClick: () -> Unit,
    @JvmField val onLyricLineClick: (Any?) -> Unit,
    @JvmField val onLyricsAction: (Any?, Any?) -> Unit,
    @JvmField val lyricsSettingsState: MutableState<Boolean>,
    @JvmField val lyricsLoadedState: State<Boolean>,
    @JvmField val translationUi: LyricsTranslationUi,
    @JvmField val lyricPlayhead: LyricPlayhead,
    @JvmField val playbackPosition: PlaybackPosition,
    @JvmField val durationMs: Long,
    @JvmField val hasLyrics: Boolean,
    @JvmField val lyricsSource: String,
    @JvmField val onOpenLyrics: () -> Unit,
    @JvmField val livePosition: () -> Long,
    @JvmField val isBuffering: Boolean,
    @JvmField val onSeekTo: (Any?) -> Unit,
    @JvmField val onSeekFinished: () -> Unit,
    @JvmField val controlsPinnedState: MutableState<Boolean>,
    @JvmField val shuffleEnabled: Boolean,
    @JvmField val lockedByParty: Boolean,
    @JvmField val hasPrevious: Boolean,
    @JvmField val hasNext: Boolean,
    @JvmField val onPreviousTrack: () -> Unit,
    @JvmField val onTogglePlay: () -> Unit,
    @JvmField val onNextTrack: () -> Unit,
    @JvmField val previousAlwaysEnabledState: State<Boolean>,
    @JvmField val volumeUnavailableState: State<Boolean>,
    @JvmField val playerVolume: PlayerVolume,
    @JvmField val onVolumeChange: (Any?) -> Unit,
    @JvmField val onOpenOutput: () -> Unit,
    @JvmField val pickerState: PickerState,
    @JvmField val lyricsFullscreenState: MutableState<Boolean>,
    @JvmField val lyricsLines: List<Any?>,
    @JvmField val lyricsSyncedState: State<Boolean>,
    @JvmField val onLyricSeek: (Any?) -> Unit,
    @JvmField val queue: List<Any?>,
    @JvmField val currentIndex: Int,
    @JvmField val queueEditable: Boolean,
    @JvmField val onQueueItemClick: (Any?) -> Unit,
    @JvmField val onQueueItemRemove: (Any?) -> Unit,
    @JvmField val onQueueMove: (Any?, Any?) -> Unit,
    @JvmField val onClearQueue: () -> Unit,
    @JvmField val onQueueAction: (Any?) -> Unit,
    @JvmField val containerSize: MutableState<IntSize>,
    @JvmField val isVideoMode: Boolean,
    @JvmField val isSpotifyCanvas: Boolean,
    @JvmField val fullArtworkMode: Boolean,
    @JvmField val artworkBitmap: ImageBitmap?,
    @JvmField val artworkUrl: String,
    @JvmField val fullArtworkHeight: Float,
    @JvmField val canvasEnabled: Boolean,
    @JvmField val artworkMesh: ArtworkMesh,
    @JvmField val activeCanvas: CanvasArtwork?,
    @JvmField val forceDim: Boolean,
    @JvmField val baseScrimAlpha: Float,
    @JvmField val canvasAlpha: ParcelableSnapshotMutableFloatState,
    @JvmField val canvasControlsVisible: MutableState<Boolean>,
    @JvmField val meshBackgroundEnabled: MutableState<Boolean>,
    @JvmField val paletteBitmap: MutableState<ImageBitmap?>,
    @JvmField val canvasHeight: MutableState<Dp>,
    @JvmField val cropCanvas: Boolean,
    @JvmField val canvasImmersive: Boolean,
    @JvmField val immersiveCanvasDim: Float,
    @JvmField val density: Density,
    @JvmField val canvasProgress: ParcelableSnapshotMutableFloatState,
    @JvmField val dismissOffset: () -> Float,
    @JvmField val showInfoSheet: MutableState<Boolean>,
    @JvmField val sheetOpenState: State<Boolean>,
    @JvmField val canvasBottomInset: Float,
    @JvmField val isDraggingState: MutableState<Boolean>,
    @JvmField val isSwipingState: MutableState<Boolean>,
    @JvmField val showMenuState: MutableState<Boolean>,
    @JvmField val lyricsShareRequest: MutableState<LyricsShareRequest?>,
    @JvmField val topScrimHeight: Float,
    @JvmField val gesturesEnabled: Boolean,
    @JvmField val haptics: Haptics,
    @JvmField val dismissScale: () -> Float,
    @JvmField val dismissState: State<Boolean>,
    @JvmField val headerVisibleState: State<Boolean>,
    @JvmField val contentBounds: MutableState<Rect>,
    @JvmField val horizontalDrag: ParcelableSnapshotMutableFloatState,
    @JvmField val verticalDrag: ParcelableSnapshotMutableFloatState,
    @JvmField val dragScale: ParcelableSnapshotMutableFloatState,
    @JvmField val queueExpanded: MutableState<Boolean>,
    @JvmField val swipeDirection: ParcelableSnapshotMutableIntState,
    @JvmField val deckOffset: Animatable<Float, *>,
    @JvmField val artworkBounds: MutableState<Rect>,
    @JvmField val artworkScale: State<Float>,
    @JvmField val artworkAlpha: State<Float>,
    @JvmField val previewCanvas: CanvasArtwork?,
    @JvmField val artworkCorner: Float,
    @JvmField val lyricsAnimatable: Animatable<Float, *>,
    @JvmField val lyricsOffsetState: State<Boolean>,
    @JvmField val lyricsAlphaState: State<Boolean>,
    @JvmField val controlsSizeState: MutableState<IntSize>,
    @JvmField val artworkVisibleState: State<Boolean>,
    @JvmField val titleMarqueeState: State<Boolean>,
    @JvmField val artistMarqueeState: State<Boolean>,
    @JvmField val likeAnimationState: State<Boolean>,
    @JvmField val lyricsProgressState: State<Boolean>,
    @JvmField val lyricsPinnedState: MutableState<Boolean>,
    @JvmField val lyricsLineIndex: ParcelableSnapshotMutableIntState,
    @JvmField val lyricsScrolledState: MutableState<Boolean>,
    @JvmField val queueScrollState: State<Boolean>,
    @JvmField val queueReorderState: MutableState<Boolean>,
    @JvmField val sheetOpenFraction: () -> Float
) {


    // Must be called in a composition whose composer is a ComposerImpl; the cast throws
    // ClassCastException for anything else. Each start call below (startReplaceGroup,
    // startReusableNode) is closed by a matching end call in reverse order, and each
    // rememberedValue read takes the next slot inside the current group. Adding, removing or
    // reordering remember blocks within a group therefore shifts which stored value every later
    // block receives.
    @OptIn(ExperimentalLayoutApi::class, InternalComposeApi::class)
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Read once up front and used only for the portrait dismiss strip height further down.
        val dismissStripHeight = DISMISS_STRIP_HEIGHT
        val composer = currentComposer as ComposerImpl
        val topStart = Alignment.TopStart
        // This same flag value is passed to overlayContent in both orientation branches, so the
        // overlay is invoked the same way whichever layout is shown.
        val slotFlags: Int = 6
        // Skipping is left to the restart group the Compose compiler generates for invoke().
        // The body runs unless the low two bits of changed equal 2 and the composer is allowed to
        // skip. For example, changed = 2 gives (2 and 3) == 2, so the group may be skipped.
        // changed = 0 or 1 forces execution.
        // Skipped, the generated code instead ends the group with skipToGroupEnd():
        // Nothing changed and skipping is allowed, so the previous output for this group is
        // kept as is.
            val empty = Composer.Empty
            // The two orientations open replace groups with different keys. When isLandscape
            // flips, the whole subtree is swapped out instead of its slots being matched against
            // the other layout's slots.
            if (isLandscape) {
                composer.startReplaceGroup(-93586407)
                // Target scale is 0.88 while paused, 0.94 while playing and scrubbing, and 1.0
                // while playing normally. Paused wins over scrubbing, so a paused scrub still
                // targets 0.88. Changes animate over 500 ms with ArtworkScaleEasing. The returned
                // State is handed to the artwork slot lambda rather than read here.
                val landscapeArtworkScale = animateFloatAsState(
                    if (!isPlaying) 0.88f else if (scrub.scrubbing) 0.94f else 1.0f,
                    tween(500, easing = ArtworkScaleEasing),
                    label = "landscapeArtworkScale"
                )
                // Collected as lifecycle-aware state from AppSettings and passed, as a State, into
                // the controls slot lambda below. Collection only happens while this landscape
                // group is composed.
                val versionAlignment = playerSettings.versionAlignmentInProgress.collectAsStateWithLifecycle()
                val smartTransitionWindow = playerSettings.smartTransitionWindow.collectAsStateWithLifecycle()
                // True when either side pane is open. The artwork slot receives it, so artwork can
                // react to a pane without knowing which one is showing.
                val paneOpen = showLyrics.value || showQueue.value
                // The dock tap callback is rebuilt only when onDockAction, dock or the dockFrame
                // instance changes. Otherwise the remembered instance is reused, which keeps its
                // identity stable across recompositions for children that compare it.
                val dockChanged = composer.changed(onDockAction) or composer.changed(dock) or composer.changedInstance(dockFrame)
                var dockTap = composer.rememberedValue()
                if (dockChanged || dockTap === empty) {
                    dockTap = LandscapeArtworkTapLambda(24, onDockAction, dock, dockFrame)
                    composer.updateRememberedValue(dockTap)
                }
                val onDockTap = dockTap as Function0<*>
                // fillMaxSize comes first and the caller's modifier is appended after it. The
                // caller's modifiers therefore apply inside a box that already claims the whole
                // available area.
                val boxModifier = Modifier.fillMaxSize().then(modifier)
                // Inline Box emission: a TopStart measure policy that does not propagate minimum
                // constraints, plus the composite key hash, the current composition locals and the
                // materialized modifier. All of these are written into the layout node right after
                // it is created or reused.
                val boxPolicy = maybeCachedBoxMeasurePolicy(topStart, false)
                val keyHash = composer.compositeKeyHashCode.hashCode()
                val localMap = composer.currentCompositionLocalScope()
                val materialized = AbsoluteAlignment.materializeModifier(composer, boxModifier)
                val constructor = ComposeUiNode.Constructor
                // On first composition (inserting) a new layout node is created. On recomposition
                // the existing node at this position is reused, and the Updater calls below only
                // push values that differ.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                Updater<ComposeUiNode>(composer).set(keyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                // The pane is chosen with lyrics taking priority over the queue. If showLyrics and
                // showQueue are both true, PlayerPane.Lyrics is passed and the queue slot is not
                // the active pane. The remaining arguments fill the backdrop, artwork, extra,
                // controls, lyrics and queue slots in that order. Each slot lambda is remembered
                // under its own fixed key so it survives recomposition.
                LandscapePlayerLayout(
                    if (showLyrics.value) PlayerPane.Lyrics else if (showQueue.value) PlayerPane.Queue else PlayerPane.Main,
                    {
                        LandscapeBackdropLambda(backdropContent, hazeState, 9).Content()
                    },
                    { artworkModifier ->
                        NowPlayingArtworkLambda(
                            playerArtwork, dock, dockFrame, dismissProgress, onDockAction, artworkLayer,
                            contentModifier, landscapeArtworkScale, artworkAnimatable, paneOpen, canvasArtwork,
                            isPlaying, canvasReadyState, onDockTap, videoVisibleState, onArtworkAction, showQueue,
                            song, onCanvasTap
                        ).Content(artworkModifier)
                    },
                    extraContent,
                    {
                        LandscapeControlsLambda(
                            song, sourceLabel, onOpenSource, headerHiddenState, showLikeButton, likeStatus,
                            onLikeClick, onAddToPlaylist, onMoreClick, onLyricLineClick, onLyricsAction,
                            lyricsSettingsState, lyricsLoadedState, translationUi, lyricPlayhead, isPlaying,
                            playbackPosition, durationMs, hasLyrics, lyricsSource, onOpenLyrics, livePosition,
                            isBuffering, scrub, onSeekTo, onSeekFinished, versionAlignment, controlsPinnedState,
                            smartTransitionWindow, shuffleEnabled, lockedByParty, hasPrevious, hasNext, onPreviousTrack,
                            onTogglePlay, onNextTrack, previousAlwaysEnabledState, volumeUnavailableState, playerVolume, onVolumeChange, onOpenOutput
                        ).Content()
                    },
                    {
                        LandscapeLyricsLambda(
                            translationUi, hasLyrics, lyricsSource, pickerState, lyricsFullscreenState, lyricsLines,
                            lyricsSyncedState, song, lyricPlayhead, isPlaying, playbackPosition, onLyricSeek
                        ).Content()
                    },
                    {
                        LandscapeQueueLambda(
                            queue, currentIndex, queueEditable, lockedByParty, onQueueItemClick, onQueueItemRemove,
                            onQueueMove, onClearQueue, onQueueAction
                        ).Content()
                    },
                    null
                )
                // Invoked after LandscapePlayerLayout inside the same Box. The overlay is
                // therefore the last child of the box and is drawn above the layout.
                overlayContent()
                // Closes the Box node opened above, then the landscape replace group. Reversing
                // these two calls would corrupt the group nesting.
                composer.end(true)
                composer.end(false)
            } else {
                // Portrait layout: an outer black Box holds backdrop layers, an optional canvas,
                // scrims and a column with the dismiss strip and the player deck. The overlay
                // content is drawn last.
                composer.startReplaceGroup(-70981889)
                val fillModifier = Modifier.fillMaxSize()
                // Remembered with no keys, so the size callback is built once per slot and keeps
                // its reference to containerSize. The canvas player later reads containerSize as a
                // packed IntSize.
                var onSizeChanged = composer.rememberedValue()
                if (onSizeChanged === empty) {
                    onSizeChanged = @DontMemoize { size: IntSize -> containerSize.value = size }
                    composer.updateRememberedValue(onSizeChanged)
                }
                // onSizeChanged is applied before the caller's modifier, so the reported size is
                // that of the full-size box.
                val sizedModifier = fillModifier.onSizeChanged(onSizeChanged as (IntSize) -> Unit).then(modifier)
                val black = Color.Black
                val rectangle = RectangleShape
                // An opaque black rectangle under every layer. Any area left uncovered by mesh,
                // backdrop or canvas shows as black.
                val backgroundModifier = sizedModifier.background(black, rectangle)
                val boxPolicy = maybeCachedBoxMeasurePolicy(topStart, false)
                val keyHash = composer.compositeKeyHashCode.hashCode()
                val localMap = composer.currentCompositionLocalScope()
                val materialized = AbsoluteAlignment.materializeModifier(composer, backgroundModifier)
                val constructor = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                Updater<ComposeUiNode>(composer).set(keyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                // The animated mesh gradient is used only for plain audio tracks. A video, a
                // canvas-style source, full-artwork mode or a disabled mesh setting each turn it
                // off.
                val showMeshBackground = !isVideoMode && !isSpotifyCanvas && meshBackgroundEnabled.value && !fullArtworkMode
                // Fades the backdrop in (1.0) only when the mesh is off, the screen is in video
                // mode or a side pane is open, and either video mode is on or an artwork bitmap
                // exists. For example, audio with lyrics open, a loaded bitmap and the mesh
                // disabled targets 1.0. The same case with the mesh enabled targets 0.0. Changes
                // animate over 360 ms with FastOutSlowInEasing.
                val backdropAlpha = animateFloatAsState(
                    if (!showMeshBackground && (isVideoMode || showLyrics.value || showQueue.value)
                        && (isVideoMode || artworkBitmap != null)
                    ) 1.0f else 0.0f,
                    tween(360, easing = FastOutSlowInEasing),
                    label = "fullArtworkBackdropCrossfade"
                )
                // Mesh branch: colors come from the artwork URL and the current palette bitmap,
                // and song.videoId is passed along with them. The layer callback is keyed on
                // backdropAlpha, so it is rebuilt only if a different State instance is returned.
                if (showMeshBackground) {
                    composer.startReplaceGroup(-1962038466)
                    val bitmap = paletteBitmap.value
                    val palette = rememberArtworkColors(artworkUrl, bitmap)
                    val videoId = song.videoId
                    val alphaChanged = composer.changed(backdropAlpha)
                    var meshLayer = composer.rememberedValue()
                    if (alphaChanged || meshLayer === empty) {
                        meshLayer = MainActivityKtExternalSyntheticLambda151(backdropAlpha, 11)
                        composer.updateRememberedValue(meshLayer)
                    }
                    MeshGradientBackground(
                        palette, Modifier.graphicsLayer(meshLayer as GraphicsLayerScope.() -> Unit), videoId
                    )
                    composer.end(false)
                } else if (!isVideoMode && !isSpotifyCanvas) {
                    composer.startReplaceGroup(-1961660731)
                    // Height for the fallback mesh backdrop: fullArtworkHeight in full-artwork
                    // mode, otherwise the current canvas height when the canvas is enabled,
                    // otherwise 0.
                    val meshHeight = if (fullArtworkMode) {
                        fullArtworkHeight
                    } else if (canvasEnabled) {
                        canvasHeight.value.value
                    } else {
                        0f
                    }
                    val alphaChanged = composer.changed(backdropAlpha)
                    var meshLayer = composer.rememberedValue()
                    if (alphaChanged || meshLayer === empty) {
                        meshLayer = MainActivityKtExternalSyntheticLambda151(backdropAlpha, 12)
                        composer.updateRememberedValue(meshLayer)
                    }
                    val meshModifier = Modifier.graphicsLayer(meshLayer as GraphicsLayerScope.() -> Unit)
                    ArtworkMeshBackdrop(artworkMesh, meshModifier, Dp(meshHeight))
                    composer.end(false)
                } else {
                    // An empty group with its own key still marks this branch. When the screen
                    // later moves into the mesh or fallback branch, those groups are inserted
                    // fresh instead of reusing this branch's slots.
                    composer.startReplaceGroup(-1961353614)
                    composer.end(false)
                }
                // The backdrop layer callback captures the backdropAlpha State object, not a
                // single float. It is rebuilt only when that State instance changes.
                val backdropChanged = composer.changed(backdropAlpha)
                var backdropLayer = composer.rememberedValue()
                if (backdropChanged || backdropLayer === empty) {
                    backdropLayer = MainActivityKtExternalSyntheticLambda151(backdropAlpha, 13)
                    composer.updateRememberedValue(backdropLayer)
                }
                // backdropContent receives a graphicsLayer modifier that carries the backdrop
                // fade, so the caller's backdrop follows the same crossfade as the mesh layers.
                backdropContent(Modifier.graphicsLayer(backdropLayer as GraphicsLayerScope.() -> Unit))
                val boxScope = BoxScopeInstance
                // The canvas is composed only when it is enabled and its current height is greater
                // than 0 dp. A null activeCanvas still opens an empty group so that slot positions
                // stay stable.
                if (canvasEnabled && canvasHeight.value > 0.dp) {
                    composer.startReplaceGroup(-617441527)
                    val canvas = activeCanvas
                    if (canvas == null) {
                        composer.startReplaceGroup(-1960818152)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1960818151)
                        // The canvas is paused whenever anything covers it: lyrics, queue, the
                        // info sheet, another open sheet, or the visible video.
                        val canvasPaused = showLyrics.value || showQueue.value || showInfoSheet.value
                            || sheetOpenState.value || videoVisibleState.value
                        // Crop mode fills the screen with the canvas. Otherwise the canvas is
                        // fitted as a portrait block of canvasHeight.
                        val mode = if (cropCanvas) CanvasContentMode.CROP else CanvasContentMode.FIT_PORTRAIT
                        // The container size, as last stored in containerSize, is passed as
                        // IntSize's packed long value.
                        val packedSize = containerSize.value.packedValue
                        // Only the uncovered portrait canvas hides its controls after a delay
                        val autoHideDelay: Long? = if (!cropCanvas && !isVideoMode && !showLyrics.value
                            && !showQueue.value && !showInfoSheet.value && !videoVisibleState.value
                        ) 3000L else null
                        // Scrim strength over the canvas: 0 when cropping, the caller's
                        // immersiveCanvasDim in immersive mode, and a fixed 0.42 otherwise.
                        val canvasScrim = if (cropCanvas) {
                            0.0f
                        } else if (canvasImmersive) {
                            immersiveCanvasDim
                        } else {
                            0.42f
                        }
                        // Converted to pixels only in immersive mode, where the canvas extends
                        // under the bottom area. For example, 24 dp at density 2.625 becomes 63
                        // px. Otherwise null is passed.
                        val bottomInsetPx: Float? = if (canvasImmersive) {
                            with(density) { canvasBottomInset.dp.toPx() }
                        } else {
                            null
                        }
                        val alignedModifier = with(boxScope) { Modifier.align(topStart) }
                        // A fitted, non-immersive canvas takes full width and exactly
                        // canvasHeight. Crop or immersive canvases fill the whole box.
                        val canvasSizeModifier = if (!cropCanvas && !canvasImmersive) {
                            Modifier.fillMaxWidth().height(canvasHeight.value)
                        } else {
                            Modifier.fillMaxSize()
                        }
                        // Marked as a Haze source with the shared hazeState. Haze effects drawn
                        // elsewhere with the same state can then blur the canvas content.
                        val canvasModifier = alignedModifier.then(canvasSizeModifier).hazeSource(hazeState)
                        // Each of these callbacks is remembered under the state it touches. It is
                        // rebuilt only when that holder instance changes, not when its value
                        // changes.
                        val progressChanged = composer.changed(canvasProgress)
                        var onProgress = composer.rememberedValue()
                        if (progressChanged || onProgress === empty) {
                            onProgress = FloatStateLambda(canvasProgress, 5)
                            composer.updateRememberedValue(onProgress)
                        }
                        val tapChanged = composer.changed(dismissOffset) or composer.changed(onCanvasTap)
                        var onTap = composer.rememberedValue()
                        if (tapChanged || onTap === empty) {
                            onTap = CanvasTapLambda(dismissOffset, onCanvasTap, 1)
                            composer.updateRememberedValue(onTap)
                        }
                        val readyChanged = composer.changed(canvasReadyState)
                        var onReady = composer.rememberedValue()
                        if (readyChanged || onReady === empty) {
                            onReady = LandscapePlayerStateLambda(canvasReadyState, 26)
                            composer.updateRememberedValue(onReady)
                        }
                        // The keys are cropCanvas, isVideoMode and paletteBitmap. showLyrics,
                        // showQueue and showInfoSheet are captured as state holders without being
                        // keys, so their current values are visible through the holders when the
                        // callback runs.
                        val stateChanged = composer.changed(cropCanvas) or composer.changed(isVideoMode) or composer.changed(paletteBitmap)
                        var onCanvasState = composer.rememberedValue()
                        if (stateChanged || onCanvasState === empty) {
                            onCanvasState = CanvasPaletteFrameLambda(
                                cropCanvas, isVideoMode, showLyrics, showQueue, showInfoSheet, paletteBitmap
                            )
                            composer.updateRememberedValue(onCanvasState)
                        }
                        val canvasAlphaChanged = composer.changed(canvasAlpha)
                        var onAlpha = composer.rememberedValue()
                        if (canvasAlphaChanged || onAlpha === empty) {
                            onAlpha = FloatStateLambda(canvasAlpha, 6)
                            composer.updateRememberedValue(onAlpha)
                        }
                        // All the values prepared above meet here. The canvas player receives the
                        // playing flag, layout mode, size, tap, ready, state and alpha callbacks,
                        // the auto-hide delay, the scrim, the bottom inset and the paused flag.
                        CanvasArtworkPlayer(
                            canvas, isPlaying, canvasModifier, mode, canvasImmersive, onProgress as (Float) -> Unit,
                            IntSize(packedSize), onTap as () -> Unit, onReady as (Boolean) -> Unit,
                            onCanvasState as (ImageBitmap) -> Unit, autoHideDelay, onAlpha as (Float) -> Unit,
                            canvasScrim, bottomInsetPx, canvasPaused
                        )
                        composer.end(false)
                    }
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1956747758)
                    composer.end(false)
                }
                val lyricsShown = showLyrics.value
                // Raises the top scrim to at least 0.4 while any pane, menu, drag, swipe,
                // fullscreen lyrics, forced dim or pending lyrics share is active. For example, a
                // base of 0.2 becomes 0.4, and a base of 0.6 stays 0.6.
                var scrimAlpha = baseScrimAlpha
                if (lyricsShown || showQueue.value || forceDim || isDraggingState.value || isSwipingState.value
                    || showMenuState.value || lyricsFullscreenState.value || lyricsShareRequest.value != null
                ) {
                    scrimAlpha = Math.max(scrimAlpha, 0.4f)
                }
                // Keyed on the final float, so the eight gradient stops are recomputed only when
                // the effective scrim alpha changes.
                val scrimAlphaChanged = composer.changed(scrimAlpha)
                var scrimColors = composer.rememberedValue()
                if (scrimAlphaChanged || scrimColors === empty) {
                    // Eight black stops fading from scrimAlpha to transparent
                    val colors = ArrayList<Color>(8)
                    scrimColors = colors
                    for (step in 0 until 8) {
                        // Alpha follows (1 - step/7)^1.5 × scrimAlpha, which drops faster near the
                        // top than a linear fade. For example, with scrimAlpha 0.4: step 0 gives
                        // 0.4, step 3 gives about 0.173, and step 7 gives 0.
                        val stepColor = Color.Black.copy(
                            Math.pow((1.0f - step.toFloat() / 7).toDouble(), 1.5).toFloat() * scrimAlpha,
                        )
                        colors.add(stepColor)
                    }
                    composer.updateRememberedValue(scrimColors)
                }
                val scrimList = scrimColors as List<*>
                // The brush is keyed on the list instance. Because the list is recreated only when
                // scrimAlpha changes, the brush is rebuilt at the same moments.
                val scrimListChanged = composer.changed(scrimList)
                var scrimBrush = composer.rememberedValue()
                if (scrimListChanged || scrimBrush === empty) {
                    scrimBrush = Brush.verticalGradient(scrimList as List<Color>)
                    composer.updateRememberedValue(scrimBrush)
                }
                val brush = scrimBrush as Brush
                // Only in full-artwork mode once the canvas reports ready: a full-size overlay
                // that stays transparent over the top 40% and darkens to 70% black at the bottom.
                // It is faded through a layer callback keyed on canvasAlpha.
                if (fullArtworkMode && canvasReadyState.value) {
                    composer.startReplaceGroup(-1955157923)
                    val matchModifier = with(boxScope) { Modifier.matchParentSize() }
                    val canvasAlphaChanged = composer.changed(canvasAlpha)
                    var fadeLayer = composer.rememberedValue()
                    if (canvasAlphaChanged || fadeLayer === empty) {
                        fadeLayer = FloatStateLambda(canvasAlpha, 7)
                        composer.updateRememberedValue(fadeLayer)
                    }
                    val fadeModifier = matchModifier.graphicsLayer(fadeLayer as GraphicsLayerScope.() -> Unit)
                    val transparent = Color.Transparent
                    val stops = arrayOf(
                        Pair(0.0f, transparent),
                        Pair(0.4f, transparent),
                        Pair(1.0f, Color.Black.copy(alpha = 0.7f))
                    )
                    Box(
                        fadeModifier.background(
                            Brush.verticalGradient(*stops)
                        )
                    )
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1954461198)
                    composer.end(false)
                }
                // The canvas control surface is shown only on a canvas-style source while
                // canvasControlsVisible is true.
                val controlsVisible = isSpotifyCanvas && canvasControlsVisible.value
                // The control surface is pinned to the bottom center and covers the full width and
                // 56% of the box height.
                val controlsModifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth()
                    .fillMaxHeight(0.56f)
                // Entering fades in and slides in vertically over 420 ms. The slide uses
                // FastOutSlowInEasing and the fade uses the default easing. Exit mirrors this with
                // a fade out and a vertical slide out of the same length and easing.
                val fadeIn = fadeIn(tween(420))
                val easing = FastOutSlowInEasing
                val slideSpec = tween<IntOffset>(420, easing = easing)
                val slideOffset = ContentSwapSlideLambda(7)
                val slideIn = slideInVertically(slideSpec, slideOffset)
                // The visible content comes from a remembered lambda built with hazeState, so the
                // revealed controls can use the same Haze state as the canvas source.
                AnimatedVisibility(
                    controlsVisible, controlsModifier,
                    fadeIn.plus(slideIn),
                    fadeOut(tween(420))
                        .plus(
                            slideOutVertically(
                                tween(420, easing = easing), ContentSwapSlideLambda(7)
                            )
                        ),
                    content = {
                        CanvasGlassLambda(hazeState, 10).Content(this)
                    }
                )
                // Dims the canvas to 50% black while its controls are visible and fades back to 0
                // over 420 ms.
                val canvasDimAlpha = animateFloatAsState(
                    if (isSpotifyCanvas && canvasControlsVisible.value) 0.5f else 0.0f,
                    tween(420), label = "spotifyCanvasDim"
                )
                // Derived once from the dim animation state with no keys. Readers of the derived
                // flag recompose only when its result changes, not on every animation frame of
                // canvasDimAlpha.
                var dimVisible = composer.rememberedValue()
                if (dimVisible === empty) {
                    dimVisible = derivedStateOf(StateFlagLambda(canvasDimAlpha, 8))
                    composer.updateRememberedValue(dimVisible)
                }
                val dimVisibleState = dimVisible as State<*>
                // The dim box is skipped only when the source is not a canvas and the derived flag
                // is false. On a canvas source it is always composed, even at zero alpha.
                if (!isSpotifyCanvas && !(dimVisibleState.value as Boolean)) {
                    composer.startReplaceGroup(-1948601454)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1948840743)
                    val dimModifier = with(boxScope) { Modifier.matchParentSize() }
                    val dimChanged = composer.changed(canvasDimAlpha)
                    var dimLayer = composer.rememberedValue()
                    if (dimChanged || dimLayer === empty) {
                        dimLayer = MainActivityKtExternalSyntheticLambda151(canvasDimAlpha, 16)
                        composer.updateRememberedValue(dimLayer)
                    }
                    Box(
                        dimModifier.graphicsLayer(dimLayer as GraphicsLayerScope.() -> Unit).background(
                            Color.Black, rectangle
                        )
                    )
                    // Closes the dim box's replace group, matching the startReplaceGroup in this
                    // branch.
                    composer.endReplaceGroup()
                }
                val columnBase = Modifier.fillMaxSize()
                // Status-bar padding uses the insets that ignore visibility, so the layout does
                // not jump when the status bar hides. Navigation-bar padding is applied inside
                // that.
                val insetsModifier = columnBase
                    .windowInsetsPadding(WindowInsetsHolder.current().statusBarsIgnoringVisibility)
                    .navigationBarsPadding()
                // Tapping toggles canvas controls only on a canvas-style source and only while the
                // controls are not pinned. With pinned controls the tap toggle is disabled.
                val tapToggleEnabled = isSpotifyCanvas && !controlsPinnedState.value
                val controlsChanged = composer.changed(canvasControlsVisible)
                var onToggleControls = composer.rememberedValue()
                if (controlsChanged || onToggleControls === empty) {
                    onToggleControls = AudioOutputSheetAction(canvasControlsVisible, 2)
                    composer.updateRememberedValue(onToggleControls)
                }
                // The tap toggle is added before contentModifier, so the caller's content modifier
                // wraps the toggling area.
                val columnModifier = insetsModifier.toggleSpotifyCanvasControlsOnTap(
                    tapToggleEnabled, onToggleControls as () -> Unit
                ).then(contentModifier)
                val centerHorizontally = Alignment.CenterHorizontally
                val top = Arrangement.Top
                // The column stacks the dismiss strip and the deck from the top and centers them
                // horizontally.
                val columnPolicy = columnMeasurePolicy(top, centerHorizontally)
                val columnKeyHash = composer.compositeKeyHashCode.hashCode()
                val columnLocalMap = composer.currentCompositionLocalMap
                val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, columnModifier)
                val columnConstructor = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(columnConstructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(columnLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                Updater<ComposeUiNode>(composer).set(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater<ComposeUiNode>(composer).set(columnMaterialized, ComposeUiNode.SetModifier)
                // zIndex 1 makes the strip draw above its column siblings. This lets the scrim and
                // handle overlap the artwork area below.
                val stripModifier = ZIndexElement(1.0f).fillMaxWidth().height(dismissStripHeight)
                val scrimHeight = topScrimHeight
                // The scrim draw callback is rebuilt when either the scrim height or the brush
                // changes. The brush itself changes only when scrimAlpha does.
                val stripChanged = composer.changed(scrimHeight) or composer.changed(brush)
                var drawScrim = composer.rememberedValue()
                if (stripChanged || drawScrim === empty) {
                    drawScrim = TopScrimLambda(scrimHeight, brush, 4)
                    composer.updateRememberedValue(drawScrim)
                }
                val stripWithScrim = stripModifier.drawBehind(drawScrim as DrawScope.() -> Unit)
                val stripPolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                val stripKeyHash = composer.compositeKeyHashCode.hashCode()
                val stripLocalMap = composer.currentCompositionLocalMap
                val stripMaterialized = AbsoluteAlignment.materializeModifier(composer, stripWithScrim)
                val stripConstructor = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(stripConstructor)
                } else {
                    composer.useNode()
                }
                // Receives the strip's measure policy, composition locals, key hash and
                // materialized modifier for the node just created or reused.
                Updater<ComposeUiNode>(composer).set(stripPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(stripLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                Updater<ComposeUiNode>(composer).set(stripKeyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater<ComposeUiNode>(composer).set(stripMaterialized, ComposeUiNode.SetModifier)
                // Drag handle at the top of the dismiss strip
                val handleAligned = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                // The handle's offset callback is keyed on dismissOffset and rebuilt only when
                // that callback instance changes.
                val offsetChanged = composer.changed(dismissOffset)
                var handleOffset = composer.rememberedValue()
                if (offsetChanged || handleOffset === empty) {
                    handleOffset = DismissHandleOffset(dismissOffset)
                    composer.updateRememberedValue(handleOffset)
                }
                // The offset is applied before sizing, so the whole 38 × 5 dp handle moves with
                // the dismiss offset.
                val handleSized = handleAligned.offset(handleOffset as Density.() -> IntOffset)
                    .width(38.dp)
                    .height(5.dp)
                // The handle's layer callback depends on three dismiss inputs. A change to any one
                // of them rebuilds it.
                val progressChanged = composer.changed(dismissProgress)
                val handleChanged = progressChanged or composer.changed(dismissScale)
                val handleLayerChanged = handleChanged or composer.changed(dismissState)
                var handleLayer = composer.rememberedValue()
                if (handleLayerChanged || handleLayer === empty) {
                    handleLayer = DismissHandleLayer(5, dismissProgress, dismissScale, dismissState)
                    composer.updateRememberedValue(handleLayer)
                }
                val handleLayered = handleSized.graphicsLayer(handleLayer as GraphicsLayerScope.() -> Unit)
                // The same 3 dp rounded shape is used for the 2 dp shadow and the clip, so the
                // shadow matches the clipped outline.
                val handleCorner = 3f
                val handleClipped = handleLayered
                    .shadow(
                        2.dp, RoundedCornerShape(handleCorner.dp)
                    ).clip(
                        RoundedCornerShape(handleCorner.dp)
                )
                // The handle color is the current LocalPlayerTint at 70% alpha, read from the
                // composition local at this point.
                Box(
                    handleClipped.background(
                        LocalPlayerTint.current.copy(alpha = 0.7f)
                    )
                )
                // The header is composed only while headerHiddenState is false. The visibility
                // lambda is remembered once without keys and reads headerVisibleState through its
                // holder.
                if (!headerHiddenState.value) {
                    composer.startReplaceGroup(1598258203)
                    var headerVisible = composer.rememberedValue()
                    if (headerVisible === empty) {
                        headerVisible = StateFlagLambda(headerVisibleState, 9)
                        composer.updateRememberedValue(headerVisible)
                    }
                    WhileShown(
                        headerVisible as () -> Boolean,
                        {
                            PlayingFromHeaderLambda(
                                song, sourceLabel, onOpenSource, dismissProgress, dismissScale, dismissOffset, dismissState
                            ).Content()
                        }
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(1599260526)
                    composer.endReplaceGroup()
                }
                // Closes the dismiss strip Box. The deck column that follows is a sibling inside
                // the outer column.
                composer.endNode()
                // weight(1) gives the deck all the column height left after the dismiss strip.
                val deckModifier = with(ColumnScopeInstance) { Modifier.weight(1.0f) }.fillMaxWidth()
                var onPositioned = composer.rememberedValue()
                if (onPositioned === empty) {
                    // Remembered once with no keys. It reports the deck's global position through
                    // contentBounds, which the gesture handler below also receives.
                    onPositioned = @DontMemoize { c: LayoutCoordinates -> contentBounds.value = c.boundsInWindow() }
                    composer.updateRememberedValue(onPositioned)
                }
                val positionedModifier = deckModifier.onGloballyPositioned(onPositioned as (LayoutCoordinates) -> Unit)
                // pointerInput restarts its gesture coroutine whenever one of these keys changes:
                // the dragging flag, the swiping flag or gesturesEnabled. Any gesture in progress
                // is then cancelled.
                val pointerKeys = arrayOfNulls<Any>(3)
                pointerKeys[0] = isDraggingState.value
                pointerKeys[1] = isSwipingState.value
                pointerKeys[2] = gesturesEnabled
                // The handler object is rebuilt only when gesturesEnabled or the haptics instance
                // changes. It captures the drag, swipe, pane and queue state holders, so it works
                // with their current values.
                val gesturesChanged = composer.changed(gesturesEnabled)
                val handlerChanged = gesturesChanged or composer.changedInstance(haptics)
                var pointerHandler = composer.rememberedValue()
                if (handlerChanged || pointerHandler === empty) {
                    pointerHandler = NowPlayingDeckGestures(
                        gesturesEnabled, isDraggingState, isSwipingState, horizontalDrag, contentBounds, showQueue,
                        showLyrics, verticalDrag, dragScale, showInfoSheet, haptics, queueExpanded, swipeDirection
                    )
                    composer.updateRememberedValue(pointerHandler)
                }
                val handler = pointerHandler as PointerInputEventHandler
                val gestureModifier = positionedModifier.then(SuspendPointerInputElement(null, null, pointerKeys, handler))
                // PLAYER_GUTTER is applied as horizontal padding only, after the gesture modifier,
                // so touches in the gutter still reach the gesture detector.
                val guttered = gestureModifier.padding(horizontal = PLAYER_GUTTER)
                val deckPolicy = columnMeasurePolicy(top, centerHorizontally)
                val deckKeyHash = composer.compositeKeyHashCode.hashCode()
                val deckLocalMap = composer.currentCompositionLocalMap
                val deckMaterialized = AbsoluteAlignment.materializeModifier(composer, guttered)
                val deckConstructor = ComposeUiNode.Constructor
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(deckConstructor)
                } else {
                    composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(deckPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(deckLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                Updater<ComposeUiNode>(composer).set(deckKeyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater<ComposeUiNode>(composer).set(deckMaterialized, ComposeUiNode.SetModifier)
                // Controls count as busy while a version alignment is in progress or the track is
                // buffering. The deck content receives this combined flag instead of isBuffering
                // alone.
                val controlsBusy = playerSettings.versionAlignmentInProgress.collectAsStateWithLifecycle()
                    .value as Boolean || isBuffering
                // Seeded once from NowPlayingScreenKt.lastControlSpread when the slot is first
                // created. Later changes to that value do not reset the remembered state.
                var spread = composer.rememberedValue()
                if (spread === empty) {
                    spread = mutableStateOf(lastControlSpread)
                    composer.updateRememberedValue(spread)
                }
                val controlSpread = spread as MutableState<Dp>
                // Artwork box: it shares leftover height through weight(1), is capped at
                // PLAYER_MAX_WIDTH, and is padded by ART_BOX_TOP_PAD at the top and 18 dp at the
                // bottom. Its content lambda receives the constraints together with nearly every
                // artwork, lyrics and queue input.
                BoxWithConstraints(
                    with(ColumnScopeInstance) { Modifier.weight(1.0f) }
                        .widthIn(max = PLAYER_MAX_WIDTH)
                        .fillMaxWidth()
                        .padding(top = ART_BOX_TOP_PAD, bottom = 18.dp)
                ) {
                    NowPlayingMainAreaLambda(
                            isSpotifyCanvas, artworkBounds, density, scrimHeight, dock, dismissProgress, dockFrame,
                            dismissOffset, artworkScale, onDockAction, artworkLayer, artworkAlpha, artworkAnimatable,
                            hazeState, previewCanvas, canvasAlpha, playerArtwork, hasNext, hasPrevious, artworkCorner,
                            dismissScale, deckOffset, translationUi, lyricsAnimatable, pickerState, lyricsOffsetState,
                            controlSpread, showLyrics, showQueue, showInfoSheet, lyricsAlphaState, controlsSizeState,
                            canvasHeight, containerSize, canvasReadyState, canvasEnabled, canvasArtwork,
                            artworkVisibleState, isVideoMode, isPlaying, paletteBitmap, sheetOpenState,
                            videoVisibleState, verticalDrag, onArtworkAction, song, dismissState, titleMarqueeState,
                            artistMarqueeState, dragScale, showLikeButton, likeStatus, onLikeClick, onMoreClick,
                            lyricsLines, onAddToPlaylist, likeAnimationState, onLyricLineClick, onLyricsAction,
                            lyricsProgressState, lyricsPinnedState, lyricsSettingsState, lyricsLineIndex,
                            lyricPlayhead, hasLyrics, playbackPosition, onLyricSeek, lyricsScrolledState,
                            lyricsSyncedState, queueScrollState, horizontalDrag, queue, currentIndex, queueEditable,
                            lockedByParty, onQueueItemClick, onQueueItemRemove, onQueueMove, onClearQueue,
                            onQueueAction, queueReorderState, queueExpanded
                    ).Content(this)
                }
                // The deck stays hidden while picking, over unpinned lyrics or a collapsed queue,
                // and over a canvas unless its controls are shown or pinned
                val deckVisible = !pickerState.picking
                    && (!showLyrics.value
                        || lyricsPinnedState.value)
                    && (!showQueue.value || queueExpanded.value)
                    && (!isSpotifyCanvas
                        || canvasControlsVisible.value
                        || controlsPinnedState.value)
                // The dismiss callback is keyed only on dismissOffset. It also captures showLyrics
                // and showQueue as holders, so it sees their current values.
                val deckDismissChanged = composer.changed(dismissOffset)
                var onDeckDismiss = composer.rememberedValue()
                if (deckDismissChanged || onDeckDismiss === empty) {
                    onDeckDismiss = DeckDismissLambda(dismissOffset, showLyrics, showQueue)
                    composer.updateRememberedValue(onDeckDismiss)
                }
                // The deck slides in or out with deckVisible and is driven by deckOffset. Its
                // content receives controlsBusy, the shared controlSpread state and the playback
                // callbacks.
                SlidingPlayerDeck(
                    deckVisible, deckOffset, null, onDeckDismiss as () -> Boolean,
                    {
                        NowPlayingControlsColumnLambda(
                            dismissProgress, sheetOpenFraction, isSpotifyCanvas, density, controlsSizeState, translationUi,
                            song, lyricPlayhead, isPlaying, playbackPosition, durationMs, hasLyrics, lyricsSource,
                            onOpenLyrics, livePosition, controlsBusy, scrub, onSeekTo, onSeekFinished, shuffleEnabled,
                            isBuffering, lockedByParty, hasPrevious, hasNext, onPreviousTrack, onTogglePlay, onNextTrack,
                            playerVolume, onVolumeChange, onOpenOutput, extraContent, showLyrics, lyricsLoadedState,
                            lyricsFullscreenState, controlsPinnedState, controlSpread, previousAlwaysEnabledState, volumeUnavailableState
                        ).Content()
                    }
                )
                // These close, in order, the deck column, the outer column and, after the overlay,
                // the outer Box. They unwind the nodes opened above in reverse.
                composer.endNode()
                composer.endNode()
                // The overlay is invoked inside the outer Box after the column, so it is the
                // topmost child in portrait too.
                overlayContent()
                composer.endNode()
                // Closes the portrait replace group, matching the startReplaceGroup at the top of
                // this branch.
                composer.endReplaceGroup()
            }
        return Unit
    }
}
