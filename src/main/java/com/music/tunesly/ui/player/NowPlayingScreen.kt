/*
 * The now playing screen: its layout constants, the geometry helpers shared by the artwork card
 * and the dock morph, and NowPlayingScreen, which reads a media3 Player, keeps the screen's state
 * holders and renders NowPlayingScreenContent. NowPlayingMainArea is the artwork, lyrics and queue
 * area that NowPlayingMainAreaLambda fills the artwork box with.
 */
package com.music.tunesly.ui.player

import android.content.res.Configuration
import android.media.AudioManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.toBitmap
import com.music.tunesly.MainActivityKtExternalSyntheticLambda103
import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.canvas.CanvasArtwork
import com.music.tunesly.data.canvas.CanvasArtworks
import com.music.tunesly.data.listentogether.ListenTogether
import com.music.tunesly.data.lyrics.LrcLine
import com.music.tunesly.data.model.LikeStatus
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.spotify.LocalPlaylist
import com.music.tunesly.data.spotify.LocalPlaylistStore
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import com.music.tunesly.playback.PlaybackPosition
import com.music.tunesly.playback.PlaybackService
import com.music.tunesly.playback.QueueShuffle
import com.music.tunesly.playback.SongVibeAnalyzer
import com.music.tunesly.playback.launchCleanup
import com.music.tunesly.ui.haptics.Haptics
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Side of the artwork thumbnail while the queue is open. */
val THUMB_SIZE: Dp = 56.dp

/** Gap between the artwork card and the title below it. */
val ART_TITLE_GAP: Dp = 24.dp

/** Height of the queue header row that the thumbnail sits in. */
val HEADER_HEIGHT: Dp = 72.dp

/** Height of the strip with the drag handle and the "Playing from" header. */
val DISMISS_STRIP_HEIGHT: Dp = 56.dp

/** Widest the artwork box and the controls column grow on large screens. */
val PLAYER_MAX_WIDTH: Dp = 560.dp

/** Space above the artwork box. */
val ART_BOX_TOP_PAD: Dp = 8.dp

/** Horizontal padding of the player deck. */
val PLAYER_GUTTER: Dp = 24.dp

/** Easing of the artwork's play/pause scale: quick start, long gentle settle. */
val ArtworkScaleEasing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/** Spacing around the transport row last measured; seeds the next screen so it does not jump. */
var lastControlSpread: Dp = 24.dp

/** Shape of the artwork tile while it is shared with the queue banner. */
val TileShape: Shape = RoundedCornerShape(8.dp)

private val CARD_CORNER: Dp = 12.dp

/** VideoIds the user liked on this device; each like or unlike is also reported to the cloud. */
private val likedSongs = mutableStateListOf<String>()

/** The menus that like/add, more and the output button open over the player. */
private enum class PlayerMenu { Add, More, Versions, Output }
private val MINI_ART_CORNER: Dp = 6.dp

/**
 * The artwork card's rectangle in the artwork box, in px: a centred square of [artHeight] above
 * the title at [fraction] 0, shrinking to a THUMB_SIZE square centred in the header row at 1.
 */
fun cardRect(density: Density, artHeight: Float, fraction: () -> Any?, scope: BoxWithConstraintsScope, titleHeight: Float): Rect {
    val t = (fraction() as Number).toFloat().coerceIn(0f, 1f)
    val boxWidth = with(density) { scope.maxWidth.toPx() }
    val boxHeight = with(density) { scope.maxHeight.toPx() }
    // The card and the title below it are centred together in the box.
    val top = ((boxHeight - artHeight - titleHeight) / 2f).coerceAtLeast(0f)
    val card = Rect(Offset((boxWidth - artHeight) / 2f, top), Size(artHeight, artHeight))
    val thumb = with(density) { THUMB_SIZE.toPx() }
    val header = with(density) { HEADER_HEIGHT.toPx() }
    return lerp(card, Rect(Offset(0f, (header - thumb) / 2f), Size(thumb, thumb)), t)
}

/**
 * How far (0..1) the artwork card has become part of the queue banner: the [share] state's value
 * while the banner strip is measured ([stripHeight] above 0 and [stripSize] wider than 0) and the
 * queue [progress] has started, else 0.
 */
fun bannerShare(share: State<*>, stripHeight: MutableState<Dp>, stripSize: MutableState<IntSize>, progress: () -> Any?): Float {
    if (stripHeight.value <= 0.dp || stripSize.value.width <= 0) return 0f
    if ((progress() as Number).toFloat() <= 0f) return 0f
    return ((share.value as? Number)?.toFloat() ?: 0f).coerceIn(0f, 1f)
}

/** Moves the card rectangle towards the mini player's art by the dock [progress] (0 = card). */
fun towardsDock(frame: DockFrame, progress: () -> Any?, card: Rect, mini: Rect?): Rect {
    if (mini == null) return card
    // Past the share of travel the mini art has covered, the card follows it all the way.
    val t = maxOf((progress() as Number).toFloat(), frame.ride).coerceIn(0f, 1f)
    return lerp(card, mini, t)
}

/** Scale of the artwork card: 1 at queue [progress] 0, the [scale] state's value at 1. */
fun cardScale(progress: () -> Float, scale: State<*>): Float {
    val target = (scale.value as Number).toFloat()
    val t = progress().coerceIn(0f, 1f)
    return 1f + (target - 1f) * t
}

/**
 * How much of the sheet has turned into the mini player's sleeve (0..1): the larger of the dock
 * [progress] and the dismiss [swipe] share, and 0 while the [sheetOpen] state holds a
 * non-positive value or either [dragging] or [swiping] flag is set (the sheet follows the finger).
 */
fun sleeveShown(progress: () -> Any?, swipe: () -> Any?, sheetOpen: State<*>, dragging: MutableState<*>, swiping: MutableState<*>): Float {
    if (dragging.value == true || swiping.value == true) return 0f
    val open = (sheetOpen.value as? Number)?.toFloat() ?: 1f
    if (open <= 0f) return 0f
    return maxOf((progress() as Number).toFloat(), (swipe() as Number).toFloat()).coerceIn(0f, 1f)
}

/**
 * Corner radius in px of the sheet or artwork during the dock morph: the card corner, moving to
 * the mini art's corner as the sleeve shows. Without a dock the card corner stays.
 */
fun sleeveCorner(
    dragging: MutableState<*>,
    swiping: MutableState<*>,
    sheetOpen: State<*>,
    density: Density,
    frame: DockFrame,
    dock: PlayerDock?,
    progress: () -> Any?,
    swipe: () -> Any?,
): Float {
    val shown = if (dock == null || frame.miniInBox == null) 0f else sleeveShown(progress, swipe, sheetOpen, dragging, swiping)
    return with(density) { (CARD_CORNER + (MINI_ART_CORNER - CARD_CORNER) * shown).toPx() }
}

/** Shows [content] while [visible] returns true, fading in and out. */
@Composable
fun WhileShown(visible: () -> Boolean, content: @Composable () -> Unit) {
    AnimatedVisibility(visible(), enter = fadeIn(), exit = fadeOut()) { content() }
}

/**
 * The player deck (controls column) slides down out of sight when [visible] is false or [hide]
 * returns true, driven by [offset] (0 = in place, 1 = a full deck height down), and up again.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun SlidingPlayerDeck(
    visible: Boolean,
    offset: Animatable<Float, *>,
    modifier: Modifier?,
    hide: () -> Boolean,
    content: @Composable () -> Unit,
) {
    val shown = visible && !hide()
    LaunchedEffect(shown) { (offset as Animatable<Float, AnimationVector1D>).animateTo(if (shown) 0f else 1f) }
    if (shown || offset.value < 1f) {
        Box((modifier ?: Modifier).fillMaxWidth().graphicsLayer {
            translationY = offset.value * size.height
            alpha = 1f - offset.value
        }) { content() }
    }
}

private fun MediaItem?.toSong(): Song {
    val meta = this?.mediaMetadata
    return Song(
        videoId = this?.mediaId.orEmpty(),
        title = meta?.title?.toString().orEmpty(),
        artist = meta?.artist?.toString().orEmpty(),
        thumbnailUrl = meta?.artworkUri?.toString(),
        albumName = meta?.albumTitle?.toString(),
    )
}

/**
 * Full-screen now playing for [player]: artwork, title, transport, seek, shuffle/repeat, volume,
 * lyrics (from [lyrics]), the queue (the player's timeline) and the song's canvas video. Dragging
 * the handle strip down past a quarter of the screen calls [onDismiss]; [sourceLabel] is shown as
 * "Playing from".
 * Without their callbacks, like reports to the cloud, add to playlist adds to a local playlist, more
 * offers other versions of the song and the audio output, which the output button also opens.
 * While a listen-together party locks the controls, transport and seek stay locked.
 */
@Composable
fun NowPlayingScreen(
    player: Player,
    lyrics: StateFlow<List<LrcLine>>,
    modifier: Modifier = Modifier,
    sourceLabel: String = "",
    likeStatus: LikeStatus? = null,
    onLike: (() -> Unit)? = null,
    onAddToPlaylist: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    onOpenSource: () -> Unit = {},
    onOpenOutput: (() -> Unit)? = null,
    onDismiss: () -> Unit = {},
    extraContent: @Composable () -> Unit = {},
    overlayContent: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Every player event bumps this, and reading it below recomposes the screen with fresh values.
    var events by remember { mutableIntStateOf(0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, ev: Player.Events) { events++ }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    var positionMs by remember { mutableLongStateOf(player.currentPosition) }
    LaunchedEffect(player) {
        while (true) {
            positionMs = player.currentPosition
            delay(250)
        }
    }
    val queue = remember(player, events) { (0 until player.mediaItemCount).map { player.getMediaItemAt(it).toSong() } }
    val song = remember(player, events) { player.currentMediaItem.toSong() }
    // The song's canvas video, when the cloud has one, loops behind the player.
    val canvas by produceState<CanvasArtwork?>(null, song.videoId) { value = null; value = CanvasArtworks.find(song.videoId) }
    val isPlaying = remember(player, events) { player.isPlaying }
    val lines by lyrics.collectAsStateWithLifecycle()

    val scrub = remember { PlayerScrub() }
    // Once the player reports a seek, launchCleanup case 8 (PlayerScrub) clears the pending seek.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) launchCleanup(scrub, 8)
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    val party by ListenTogether.state.collectAsStateWithLifecycle()
    val lockedNotice = remember { mutableStateOf(false) }
    // The notice shows for two seconds.
    LaunchedEffect(lockedNotice.value) {
        if (lockedNotice.value) {
            delay(2_000)
            lockedNotice.value = false
        }
    }
    // MainActivityKtExternalSyntheticLambda103 id 0 tells whether the party locks the controls, then shows the notice.
    val lockGuard = remember { MainActivityKtExternalSyntheticLambda103({ lockedNotice.value = true }, 0) }
    fun guarded(action: () -> Unit): () -> Unit = { if (lockGuard() != true) action() }
    val menu = remember { mutableStateOf<PlayerMenu?>(null) }
    val versions = remember { mutableStateOf<List<Song>?>(null) }
    val shownLike = likeStatus ?: if (song.videoId in likedSongs) LikeStatus.LIKE else LikeStatus.INDIFFERENT
    val like: () -> Unit = onLike ?: {
        val liked = song.videoId !in likedSongs
        if (liked) likedSongs.add(song.videoId) else likedSongs.remove(song.videoId)
        val liking = song
        scope.launch {
            val vibe = SongVibeAnalyzer.analyze(liking, null)
            TuneslyCloudManager.reportListeningEvent(
                if (liked) "like" else "unlike", liking, positionMs, vibe.detectedLanguage, vibe.genre.label, vibe.vibeLabel,
            )
        }
    }
    val openOutput: () -> Unit = onOpenOutput ?: { menu.value = PlayerMenu.Output }
    val dock = remember { PlayerDock() }
    val dockFrame = remember { DockFrame() }
    val showLyrics = remember { mutableStateOf(false) }
    val showQueue = remember { mutableStateOf(false) }
    val hazeState = remember { HazeState() }
    val playerArtwork = remember(song.thumbnailUrl) {
        PlayerArtwork(song.thumbnailUrl?.let { ImageRequest.Builder(context).data(it).build() })
    }
    // Drag-down distance of the whole sheet in px; past a quarter of the screen it dismisses.
    val dismissAnim = remember { Animatable(0f) }
    val screenPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val dismissFraction = { (dismissAnim.value / screenPx).coerceIn(0f, 1f) }
    val contentModifier = Modifier
        .offset { IntOffset(0, dismissAnim.value.roundToInt()) }
        .pointerInput(screenPx) {
            detectVerticalDragGestures(
                onDragEnd = {
                    if (dismissAnim.value > screenPx / 4f) onDismiss()
                    scope.launch { dismissAnim.animateTo(0f) }
                },
                onDragCancel = { scope.launch { dismissAnim.animateTo(0f) } },
            ) { change, dragAmount ->
                change.consume()
                scope.launch { dismissAnim.snapTo((dismissAnim.value + dragAmount).coerceAtLeast(0f)) }
            }
        }
    val artworkLayer: GraphicsLayer = rememberGraphicsLayer()
    val artworkAnimatable = remember { Animatable(0f) }
    val canvasReadyState = remember { mutableStateOf(false) }
    val videoVisibleState = remember { mutableStateOf(false) }
    val canvasControlsVisible = remember { mutableStateOf(false) }
    val controlsPinnedState = remember { mutableStateOf(false) }
    val translationUi = remember { LyricsTranslationUi() }
    val lyricPlayhead = remember { LyricPlayhead() }
    SideEffect {
        translationUi.displayedLyrics = lines
        lyricPlayhead.index = lines.indexOfLast { it.timeMs <= positionMs }
    }
    val playerVolume = remember { PlayerVolume(player.volume) }
    val paletteBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val lyricsShareRequest = remember { mutableStateOf<LyricsShareRequest?>(null) }
    val seekTo: (Any?) -> Unit = { target ->
        val ms = when (target) {
            is LrcLine -> target.timeMs
            is Number -> target.toLong()
            else -> null
        }
        if (ms != null && lockGuard() != true) {
            scrub.pendingSeek = ms
            player.seekTo(ms)
        }
    }
    val canvasProgress = remember { mutableFloatStateOf(0f) }
    // A new song's canvas starts from the beginning (launchCleanup case 7 resets the float state).
    LaunchedEffect(song.videoId) { launchCleanup(canvasProgress, 7) }
    val content = NowPlayingScreenContent(
        isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
        isPlaying = isPlaying,
        scrub = scrub,
        // How far the sheet is open (1 = fully open); it drops while the sheet is dragged down.
        onDockAction = { 1f - dismissFraction() },
        dock = dock,
        dockFrame = dockFrame,
        modifier = modifier,
        showLyrics = showLyrics,
        showQueue = showQueue,
        extraContent = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                TextButton(guarded {
                    val on = !player.shuffleModeEnabled
                    player.shuffleModeEnabled = on
                    QueueShuffle._enabled.value = on
                    AppSettings.setShuffleEnabled(on)
                }) { Text(if (player.shuffleModeEnabled) "Shuffle on" else "Shuffle off", color = Color.White) }
                TextButton(guarded {
                    player.repeatMode = when (player.repeatMode) {
                        Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                        Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                        else -> Player.REPEAT_MODE_OFF
                    }
                }) {
                    val label = when (player.repeatMode) {
                        Player.REPEAT_MODE_ALL -> "Repeat all"
                        Player.REPEAT_MODE_ONE -> "Repeat one"
                        else -> "Repeat off"
                    }
                    Text(label, color = Color.White)
                }
            }
            extraContent()
        },
        overlayContent = {
            overlayContent()
            if (lockedNotice.value) {
                Text("Only the party host can control playback", Modifier.padding(16.dp), color = Color.White)
            }
            Box { PlayerMenus(menu, versions, song) }
        },
        backdropContent = { backdropModifier ->
            AsyncImage(song.thumbnailUrl, null, backdropModifier.fillMaxSize().blur(48.dp), contentScale = ContentScale.Crop)
        },
        hazeState = hazeState,
        playerArtwork = playerArtwork,
        dismissProgress = { dismissAnim.value > 0f },
        artworkLayer = artworkLayer,
        contentModifier = contentModifier,
        artworkAnimatable = artworkAnimatable,
        canvasArtwork = canvas,
        canvasReadyState = canvasReadyState,
        videoVisibleState = videoVisibleState,
        onArtworkAction = { showLyrics.value = !showLyrics.value },
        song = song,
        onCanvasTap = { canvasControlsVisible.value = !canvasControlsVisible.value },
        sourceLabel = sourceLabel,
        onOpenSource = onOpenSource,
        headerHiddenState = rememberUpdatedState(sourceLabel.isEmpty()),
        showLikeButton = true,
        likeStatus = shownLike,
        onLikeClick = like,
        onAddToPlaylist = onAddToPlaylist ?: { menu.value = PlayerMenu.Add },
        onMoreClick = onMore ?: { menu.value = PlayerMenu.More },
        onLyricLineClick = seekTo,
        // Shares the lyric lines from the first index to the second, both included.
        onLyricsAction = { first, last ->
            val from = (first as Number).toInt().coerceIn(0, lines.size)
            val to = ((last as Number).toInt() + 1).coerceIn(from, lines.size)
            lyricsShareRequest.value = LyricsShareRequest(song, lines.subList(from, to).map { it.text })
        },
        lyricsSettingsState = remember { mutableStateOf(false) },
        lyricsLoadedState = rememberUpdatedState(lines.isNotEmpty()),
        translationUi = translationUi,
        lyricPlayhead = lyricPlayhead,
        playbackPosition = PlaybackPosition(positionMs, isPlaying),
        durationMs = player.duration.coerceAtLeast(0L),
        hasLyrics = lines.isNotEmpty(),
        lyricsSource = "Lyrics",
        // By position these feed the controls column: the lyric strip's click and the scrubber's
        // position provider.
        onOpenLyrics = { showLyrics.value = true },
        livePosition = { positionMs },
        isBuffering = player.playbackState == Player.STATE_BUFFERING,
        onSeekTo = seekTo,
        onSeekFinished = { scrub.scrubbing = false },
        controlsPinnedState = controlsPinnedState,
        shuffleEnabled = player.shuffleModeEnabled,
        // A listen-together party may lock the controls to its host.
        lockedByParty = party.controlsLocked,
        hasPrevious = player.hasPreviousMediaItem(),
        hasNext = player.hasNextMediaItem(),
        // By position these three are the transport row's previous, play/pause and next.
        onPreviousTrack = guarded { player.seekToPrevious() },
        onTogglePlay = guarded {
            if (player.isPlaying) player.pause()
            else {
                // at the end of the queue, play starts the song again
                if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
                player.play()
            }
        },
        onNextTrack = guarded { player.seekToNext() },
        // Previous is always offered: it restarts the song when there is nothing before it.
        previousAlwaysEnabledState = rememberUpdatedState(true),
        volumeUnavailableState = rememberUpdatedState(!player.isCommandAvailable(Player.COMMAND_SET_VOLUME)),
        playerVolume = playerVolume,
        onVolumeChange = { level ->
            playerVolume.level = (level as Number).toFloat().coerceIn(0f, 1f)
            player.volume = playerVolume.level
        },
        onOpenOutput = openOutput,
        pickerState = remember { PickerState(false) },
        lyricsFullscreenState = remember { mutableStateOf(false) },
        lyricsLines = lines,
        lyricsSyncedState = rememberUpdatedState(lines.any { it.timeMs > 0L }),
        onLyricSeek = seekTo,
        queue = queue,
        currentIndex = player.currentMediaItemIndex,
        queueEditable = player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS),
        onQueueItemClick = { i -> player.seekTo((i as Number).toInt(), 0L) },
        onQueueItemRemove = { i -> player.removeMediaItem((i as Number).toInt()) },
        onQueueMove = { from, to -> player.moveMediaItem((from as Number).toInt(), (to as Number).toInt()) },
        onClearQueue = { player.removeMediaItems(player.currentMediaItemIndex + 1, player.mediaItemCount) },
        // Plays the item next: moves it right after the current one.
        onQueueAction = { i ->
            val from = (i as Number).toInt()
            val next = player.currentMediaItemIndex + 1
            player.moveMediaItem(from, if (from < next) next - 1 else next)
        },
        containerSize = remember { mutableStateOf(IntSize.Zero) },
        isVideoMode = false,
        isSpotifyCanvas = canvas != null,
        fullArtworkMode = false,
        artworkBitmap = paletteBitmap.value,
        artworkUrl = song.thumbnailUrl.orEmpty(),
        fullArtworkHeight = 0f,
        canvasEnabled = canvas != null,
        artworkMesh = remember(paletteBitmap.value) { artworkMesh(paletteBitmap.value) },
        activeCanvas = canvas,
        forceDim = false,
        baseScrimAlpha = 0.2f,
        canvasAlpha = remember { mutableFloatStateOf(0f) },
        canvasControlsVisible = canvasControlsVisible,
        meshBackgroundEnabled = remember { mutableStateOf(true) },
        paletteBitmap = paletteBitmap,
        canvasHeight = remember { mutableStateOf(configuration.screenHeightDp.dp) },
        cropCanvas = true,
        canvasImmersive = false,
        immersiveCanvasDim = 0.3f,
        density = density,
        canvasProgress = canvasProgress,
        dismissOffset = { dismissAnim.value },
        showInfoSheet = remember { mutableStateOf(false) },
        sheetOpenState = remember { mutableStateOf(false) },
        canvasBottomInset = 0f,
        isDraggingState = remember { mutableStateOf(false) },
        isSwipingState = remember { mutableStateOf(false) },
        showMenuState = remember { mutableStateOf(false) },
        lyricsShareRequest = lyricsShareRequest,
        topScrimHeight = with(density) { 160.dp.toPx() },
        gesturesEnabled = true,
        haptics = remember(view) { Haptics(view) },
        dismissScale = { 1f - dismissFraction() * 0.1f },
        dismissState = remember { derivedStateOf { dismissAnim.value > 0f } },
        headerVisibleState = remember { derivedStateOf { !showQueue.value && !showLyrics.value } },
        contentBounds = remember { mutableStateOf(Rect.Zero) },
        horizontalDrag = remember { mutableFloatStateOf(0f) },
        verticalDrag = remember { mutableFloatStateOf(0f) },
        dragScale = remember { mutableFloatStateOf(0f) },
        queueExpanded = remember { mutableStateOf(false) },
        swipeDirection = remember { mutableIntStateOf(0) },
        deckOffset = remember { Animatable(0f) },
        artworkBounds = remember { mutableStateOf(Rect.Zero) },
        artworkScale = animateFloatAsState(if (isPlaying) 1f else 0.88f, label = "artworkScale"),
        artworkAlpha = animateFloatAsState(if (showQueue.value || showLyrics.value) 0f else 1f, label = "artworkAlpha"),
        previewCanvas = canvas,
        artworkCorner = with(density) { CARD_CORNER.toPx() },
        lyricsAnimatable = remember { Animatable(0f) },
        lyricsOffsetState = remember { mutableStateOf(false) },
        lyricsAlphaState = remember { mutableStateOf(false) },
        controlsSizeState = remember { mutableStateOf(IntSize.Zero) },
        artworkVisibleState = remember { derivedStateOf { !showQueue.value && !showLyrics.value } },
        titleMarqueeState = rememberUpdatedState(true),
        artistMarqueeState = rememberUpdatedState(true),
        likeAnimationState = rememberUpdatedState(shownLike == LikeStatus.LIKE),
        lyricsProgressState = rememberUpdatedState(lyricPlayhead.index >= 0),
        lyricsPinnedState = remember { mutableStateOf(false) },
        lyricsLineIndex = remember { mutableIntStateOf(-1) },
        lyricsScrolledState = remember { mutableStateOf(false) },
        queueScrollState = rememberUpdatedState(false),
        queueReorderState = remember { mutableStateOf(false) },
        sheetOpenFraction = { 1f - dismissFraction() },
    )
    content()
}

/**
 * The open [menu]: add the song to a local playlist (or a new one); more: other versions and the
 * audio output; other versions of the song (search results with its title), one of which the
 * service switches to at the aligned position; the audio outputs, one of which the player prefers.
 */
@Composable
private fun PlayerMenus(menu: MutableState<PlayerMenu?>, versions: MutableState<List<Song>?>, song: Song) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val close = { menu.value = null }
    if (menu.value == null) return
    // A plain panel over the player (no popup window), closed by Close or by any choice.
    Column(Modifier.fillMaxWidth().background(Color(0xF0202020)).padding(8.dp)) {
        when (menu.value) {
            PlayerMenu.Add -> {
                LocalPlaylistStore._playlists.value.forEach { playlist ->
                    MenuItem("Add to ${playlist.id}", { addToPlaylist(playlist.id, song); close() })
                }
                MenuItem("New playlist", { addToPlaylist(null, song); close() })
            }
            PlayerMenu.More -> {
                MenuItem("Other versions", {
                    versions.value = null
                    menu.value = PlayerMenu.Versions
                    scope.launch {
                        versions.value = YtMusicRepository.search(song.title, SearchFilter.SONGS).getOrNull().orEmpty()
                            .mapNotNull { (it as? SearchResult.Track)?.song }
                            .filter { it.title.equals(song.title, ignoreCase = true) && it.videoId != song.videoId }
                    }
                })
                MenuItem("Audio output", { menu.value = PlayerMenu.Output })
            }
            PlayerMenu.Versions -> {
                val found = versions.value
                if (found.isNullOrEmpty()) {
                    MenuItem(if (found == null) "Searching…" else "No other versions", close, enabled = false)
                }
                found.orEmpty().forEach { version ->
                    MenuItem("${version.artist} · ${version.albumName ?: version.title}", {
                        PlaybackService.instance?.switchVersion(version)
                        close()
                    })
                }
            }
            PlayerMenu.Output -> {
                val service = PlaybackService.instance
                MenuItem("Default output", { service?.player?.setPreferredAudioDevice(null); close() })
                context.getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty().forEach { device ->
                    MenuItem(device.productName.toString(), { service?.player?.setPreferredAudioDevice(device); close() })
                }
            }
            null -> Unit
        }
        MenuItem("Close", close)
    }
}

/** One full-width row of the menu panel. */
@Composable
private fun MenuItem(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    TextButton(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(text, Modifier.fillMaxWidth(), color = Color.White) }
}

/** Adds [song] to the local playlist [playlistId] (once), or to a new playlist when it is null. */
private fun addToPlaylist(playlistId: String?, song: Song) {
    val list = LocalPlaylistStore._playlists.value
    val updated = if (playlistId == null) {
        list + LocalPlaylist("Playlist ${list.size + 1}", null, listOf(song))
    } else {
        list.map { if (it.id == playlistId && it.songs.none { s -> s.videoId == song.videoId }) it.copy(songs = it.songs + song) else it }
    }
    LocalPlaylistStore._playlists.value = updated
    LocalPlaylistStore.persist(updated)
}

/**
 * The artwork box of the portrait player: the queue pane while the queue is open, else the lyrics
 * pane while lyrics are open, else the artwork with title, artist and like/add/more. Parameters
 * follow NowPlayingMainAreaLambda's captures in order; only the ones this area needs are read.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
@Composable
fun NowPlayingMainArea(
    isSpotifyCanvas: Boolean,
    artworkBounds: MutableState<*>,
    density: Density,
    scrimHeight: Float,
    dock: PlayerDock,
    dismissProgress: () -> Any?,
    frame: DockFrame,
    dismissOffset: () -> Any?,
    artworkScale: State<*>,
    onDockAction: () -> Any?,
    graphicsLayer: GraphicsLayer,
    artworkAlpha: State<*>,
    artworkAnimatable: Animatable<*, *>,
    hazeState: HazeState,
    previewCanvas: CanvasArtwork?,
    canvasAlpha: MutableFloatState,
    playerArtwork: PlayerArtwork?,
    hasNext: Boolean,
    hasPrevious: Boolean,
    artworkCorner: Float,
    dismissScale: () -> Any?,
    deckOffset: Animatable<*, *>,
    translationUi: LyricsTranslationUi,
    lyricsAnimatable: Animatable<*, *>,
    pickerState: PickerState?,
    lyricsOffsetState: State<*>,
    controlSpread: MutableState<*>,
    showLyrics: MutableState<*>,
    showQueue: MutableState<*>,
    showInfoSheet: MutableState<*>,
    lyricsAlphaState: State<*>,
    controlsSizeState: MutableState<*>,
    canvasHeight: MutableState<*>,
    containerSize: MutableState<*>,
    canvasReadyState: MutableState<*>,
    canvasEnabled: Boolean,
    canvasArtwork: CanvasArtwork?,
    artworkVisibleState: State<*>,
    isVideoMode: Boolean,
    isPlaying: Boolean,
    paletteBitmap: MutableState<*>,
    sheetOpenState: State<*>,
    videoVisibleState: State<*>,
    verticalDrag: MutableFloatState,
    onArtworkAction: () -> Unit,
    song: Song,
    dismissState: State<*>,
    titleMarqueeState: State<*>,
    artistMarqueeState: State<*>,
    dragScale: MutableFloatState,
    showLikeButton: Boolean,
    likeStatus: LikeStatus,
    onLikeClick: () -> Unit,
    onMoreClick: () -> Unit,
    lyricsLines: List<*>,
    onAddToPlaylist: () -> Unit,
    likeAnimationState: State<*>,
    onLyricLineClick: (Int) -> Unit,
    onLyricsAction: (Any?, Any?) -> Unit,
    lyricsProgressState: State<*>,
    lyricsPinnedState: MutableState<*>,
    lyricsSettingsState: MutableState<*>,
    lyricsLineIndex: MutableIntState,
    lyricPlayhead: LyricPlayhead?,
    hasLyrics: Boolean,
    playbackPosition: PlaybackPosition?,
    onLyricSeek: (Float) -> Unit,
    lyricsScrolledState: MutableState<*>,
    lyricsSyncedState: State<*>,
    queueScrollState: State<*>,
    horizontalDrag: MutableFloatState,
    queue: List<*>,
    currentIndex: Int,
    queueEditable: Boolean,
    lockedByParty: Boolean,
    onQueueItemClick: (Int) -> Unit,
    onQueueItemRemove: (Int) -> Unit,
    onQueueMove: (Int, Int) -> Unit,
    onClearQueue: () -> Unit,
    onQueueAction: Function1<*, *>,
    queueReorderState: MutableState<Boolean>,
    queueExpanded: MutableState<Boolean>,
    scope: BoxWithConstraintsScope,
) {
    val lyricsOpen = showLyrics.value == true
    val queueOpen = showQueue.value == true
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton({ (showLyrics as MutableState<Boolean>).value = !lyricsOpen; (showQueue as MutableState<Boolean>).value = false }) {
                Text(if (lyricsOpen) "Artwork" else "Lyrics", color = Color.White)
            }
            TextButton({ (showQueue as MutableState<Boolean>).value = !queueOpen; (showLyrics as MutableState<Boolean>).value = false }) {
                Text(if (queueOpen) "Artwork" else "Queue", color = Color.White)
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when {
                queueOpen -> QueuePane(queue, currentIndex, queueEditable, onQueueItemClick, onQueueItemRemove, onQueueMove, onClearQueue) {
                    (onQueueAction as (Int) -> Unit)(it)
                }
                lyricsOpen -> LyricsPane(lyricsLines, lyricPlayhead?.index ?: -1, hasLyrics) { line -> onLyricSeek(line.timeMs.toFloat()) }
                else -> ArtworkWithTitle(
                    playerArtwork, song, scope, onArtworkAction, showLikeButton, likeStatus, onLikeClick, onAddToPlaylist,
                    onMoreClick, paletteBitmap as MutableState<ImageBitmap?>,
                )
            }
        }
    }
}

/** The artwork (a solid placeholder until it loads), then title, artist and like/add/more. */
@Composable
private fun ArtworkWithTitle(
    playerArtwork: PlayerArtwork?,
    song: Song,
    scope: BoxWithConstraintsScope,
    onArtworkAction: () -> Unit,
    showLikeButton: Boolean,
    likeStatus: LikeStatus,
    onLikeClick: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onMoreClick: () -> Unit,
    paletteBitmap: MutableState<ImageBitmap?>,
) {
    // The square artwork leaves room for about 110 dp of title and buttons below it.
    val side = minOf(scope.maxWidth, scope.maxHeight - 110.dp).coerceAtLeast(THUMB_SIZE)
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(side).clip(RoundedCornerShape(CARD_CORNER)).background(Color(0xFF2A2A2A)).clickable(onClick = onArtworkAction)) {
            if (playerArtwork?.request != null) {
                AsyncImage(
                    playerArtwork.request, song.title, Modifier.fillMaxSize(),
                    onState = { state ->
                        playerArtwork.onState(state)
                        if (state is AsyncImagePainter.State.Success) paletteBitmap.value = state.result.image.toBitmap().asImageBitmap()
                    },
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(song.title, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(song.artist, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row {
            if (showLikeButton) {
                TextButton(onLikeClick) { Text(if (likeStatus == LikeStatus.LIKE) "Liked" else "Like", color = Color.White) }
            }
            TextButton(onAddToPlaylist) { Text("Add", color = Color.White) }
            TextButton(onMoreClick) { Text("More", color = Color.White) }
        }
    }
}

/** Lyrics pane: every line, the current one ([current]) bright; tapping a line seeks to it. */
@Composable
internal fun LyricsPane(lines: List<*>, current: Int, hasLyrics: Boolean, onLineClick: (LrcLine) -> Unit) {
    if (!hasLyrics || lines.isEmpty()) {
        Text("No lyrics", Modifier.padding(16.dp), color = Color.White.copy(alpha = 0.6f))
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        itemsIndexed(lines.filterIsInstance<LrcLine>()) { i, line ->
            Text(
                line.text,
                Modifier.fillMaxWidth().clickable { onLineClick(line) }.padding(vertical = 6.dp),
                color = if (i == current) Color.White else Color.White.copy(alpha = 0.5f),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Queue pane: tap an item to play it; Next plays it after the current one, Up/Down move it, Remove
 * drops it, Clear drops what comes after the current item.
 */
@Composable
internal fun QueuePane(
    queue: List<*>,
    currentIndex: Int,
    editable: Boolean,
    onItemClick: (Int) -> Unit,
    onItemRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onClear: () -> Unit,
    onPlayNext: (Int) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Queue", Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (editable) TextButton(onClear) { Text("Clear", color = Color.White) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            itemsIndexed(queue.filterIsInstance<Song>()) { i, item ->
                Row(Modifier.fillMaxWidth().clickable { onItemClick(i) }, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                        Text(item.title, color = if (i == currentIndex) Color.White else Color.White.copy(alpha = 0.8f), fontWeight = if (i == currentIndex) FontWeight.Bold else null, maxLines = 1)
                        Text(item.artist, color = Color.White.copy(alpha = 0.6f), maxLines = 1)
                    }
                    if (editable) {
                        if (i != currentIndex) TextButton({ onPlayNext(i) }) { Text("Next", color = Color.White) }
                        if (i > 0) TextButton({ onMove(i, i - 1) }) { Text("Up", color = Color.White) }
                        if (i < queue.size - 1) TextButton({ onMove(i, i + 1) }) { Text("Down", color = Color.White) }
                        if (i != currentIndex) TextButton({ onItemRemove(i) }) { Text("Remove", color = Color.White) }
                    }
                }
            }
        }
    }
}

// Readers and writers of the screen's Boolean states that DeckDismissLambda and
// AudioOutputSheetAction call: showLyrics, showQueue and the lyrics fullscreen flag.
internal fun lyricsShown(state: State<*>) = state.value as Boolean

internal fun queueShown(state: State<*>) = state.value as Boolean

@Suppress("UNCHECKED_CAST")
internal fun setQueueShown(state: MutableState<*>, value: Boolean) {
    (state as MutableState<Boolean>).value = value
}

@Suppress("UNCHECKED_CAST")
internal fun setLyricsFullscreen(state: MutableState<*>, value: Boolean) {
    (state as MutableState<Boolean>).value = value
}
