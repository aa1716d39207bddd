/*
 * Wraps a large set of now-playing values, state holders and callbacks into one object that
 * Compose can call as the body of a BoxWithConstraints block. The constructor captures everything
 * once. Each invoke hands every captured value, in a fixed order, together with the constraints
 * scope, the composer and the change bits, to NowPlayingMainArea, which
 * does the actual work. No state lives here beyond those references, so two instances built from
 * the same holders share every write made through them.
 */
package com.music.tunesly.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
// The Android runtime classes of these states, under their public interfaces
import androidx.compose.runtime.MutableFloatState as ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.MutableIntState as ParcelableSnapshotMutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import com.music.tunesly.data.canvas.CanvasArtwork
import com.music.tunesly.data.model.LikeStatus
import com.music.tunesly.data.model.Song
import com.music.tunesly.playback.PlaybackPosition
import dev.chrisbanes.haze.HazeState

/**
 * Plain values such as isEnabled, offset, queueIndex, song and queue are fixed for the life of an
 * instance, so a changed value needs a new instance. The State, MutableState and snapshot float or
 * int holders are kept as references, so a write through any of them is seen by every holder of
 * the same object on its next read. Nullable fields such as artwork, playerArtwork, metadata,
 * lyricPlayhead and playbackPosition are passed on as they are, null included, and the callee must
 * handle that case.
 */
class NowPlayingMainAreaLambda(
    private val isEnabled: Boolean,
    private val visibleState: MutableState<*>,
    private val density: Density,
    private val offset: Float,
    private val dock: PlayerDock,
    private val onDockClick: () -> Any?,
    private val frame: DockFrame,
    private val onFrameClick: () -> Any?,
    private val progressState: State<*>,
    private val onLayerUpdate: () -> Any?,
    private val graphicsLayer: GraphicsLayer,
    private val layerAlphaState: State<*>,
    private val offsetAnimatable: Animatable<*, *>,
    private val hazeState: HazeState,
    private val artwork: CanvasArtwork?,
    private val artworkOffsetState: ParcelableSnapshotMutableFloatState,
    private val playerArtwork: PlayerArtwork?,
    private val isShuffleOn: Boolean,
    private val isRepeatOn: Boolean,
    private val progressFraction: Float,
    private val onProgressChange: () -> Any?,
    private val progressAnimatable: Animatable<*, *>,
    private val translationUi: LyricsTranslationUi,
    private val lyricsAnimatable: Animatable<*, *>,
    private val metadata: PickerState?,
    private val lyricsState: State<*>,
    private val showLyricsState: MutableState<*>,
    private val showQueueState: MutableState<*>,
    private val showInfoState: MutableState<*>,
    private val showMenuState: MutableState<*>,
    private val menuVisibleState: State<*>,
    private val dragState: MutableState<*>,
    private val dragOffsetState: MutableState<*>,
    private val swipeState: MutableState<*>,
    private val tapState: MutableState<*>,
    private val isLiked: Boolean,
    private val backgroundArtwork: CanvasArtwork?,
    private val backgroundState: State<*>,
    private val isBuffering: Boolean,
    private val isMuted: Boolean,
    private val muteState: MutableState<*>,
    private val positionState: State<*>,
    private val durationState: State<*>,
    private val seekState: ParcelableSnapshotMutableFloatState,
    private val onSeek: () -> Unit,
    private val song: Song,
    private val currentSongState: State<*>,
    private val queueState: State<*>,
    private val repeatState: State<*>,
    private val volumeState: ParcelableSnapshotMutableFloatState,
    private val isFavorite: Boolean,
    private val status: LikeStatus,
    private val onLikeClick: () -> Unit,
    private val onUnlikeClick: () -> Unit,
    private val lyricLines: List<*>,
    private val onLyricClick: () -> Unit,
    private val lyricIndexState: State<*>,
    private val onLyricSelected: (Int) -> Unit,
    private val onLyricScroll: (Any?, Any?) -> Unit,
    private val lyricScrollState: State<*>,
    private val lyricOffsetState: MutableState<*>,
    private val lyricAlphaState: MutableState<*>,
    private val lyricLineState: ParcelableSnapshotMutableIntState,
    private val lyricPlayhead: LyricPlayhead?,
    private val isLyricsVisible: Boolean,
    private val playbackPosition: PlaybackPosition?,
    private val onPositionChange: (Float) -> Unit,
    private val seekPositionState: MutableState<*>,
    private val seekingState: State<*>,
    private val scrollState: State<*>,
    private val scrollOffsetState: ParcelableSnapshotMutableFloatState,
    private val queue: List<*>,
    private val queueIndex: Int,
    private val isShuffle: Boolean,
    private val isRepeat: Boolean,
    private val onPrevious: (Int) -> Unit,
    private val onNext: (Int) -> Unit,
    private val onQueueMove: (Int, Int) -> Unit,
    private val onQueueClear: () -> Unit,
    private val onQueueRemove: (String) -> Unit,
    private val menuState: MutableState<Boolean>,
    private val sheetState: MutableState<Boolean>
) {

    // Arguments are positional, so the field order here must match the callee's parameter list
    // exactly. Swapping two fields of the same type still compiles but crosses their meanings, for
    // example onLikeClick with onUnlikeClick, onPrevious with onNext, or isShuffleOn with
    // isShuffle. The scope, composer and $changed are forwarded untouched as the last three
    // arguments, so the callee sees exactly the change bits its caller passed in.
    // (In source form the Compose compiler passes the composer and $changed implicitly.)
    @Composable
    fun Content(BoxWithConstraints: BoxWithConstraintsScope) = NowPlayingMainArea(isEnabled,visibleState,density,offset,dock,onDockClick,frame,onFrameClick,progressState,onLayerUpdate,graphicsLayer,layerAlphaState,offsetAnimatable,hazeState,artwork,artworkOffsetState,playerArtwork,isShuffleOn,isRepeatOn,progressFraction,onProgressChange,progressAnimatable,translationUi,lyricsAnimatable,metadata,lyricsState,showLyricsState,showQueueState,showInfoState,showMenuState,menuVisibleState,dragState,dragOffsetState,swipeState,tapState,isLiked,backgroundArtwork,backgroundState,isBuffering,isMuted,muteState,positionState,durationState,seekState,onSeek,song,currentSongState,queueState,repeatState,volumeState,isFavorite,status,onLikeClick,onUnlikeClick,lyricLines,onLyricClick,lyricIndexState,onLyricSelected,onLyricScroll,lyricScrollState,lyricOffsetState,lyricAlphaState,lyricLineState,lyricPlayhead,isLyricsVisible,playbackPosition,onPositionChange,seekPositionState,seekingState,scrollState,scrollOffsetState,queue,queueIndex,isShuffle,isRepeat,onPrevious,onNext,onQueueMove,onQueueClear,onQueueRemove,menuState,sheetState,BoxWithConstraints)
}
