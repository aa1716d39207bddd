/*
 * The launcher activity: connects a media3 MediaController to PlaybackService, holds the app's
 * back stack and shows one screen at a time in a dark Material theme. The top-level functions
 * here are the `MainActivityKt.x(...)` calls of the merged lambda classes.
 */
package com.music.tunesly

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.music.tunesly.data.AppUpdateChecker
import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.DetailPage
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.model.UiState
import com.music.tunesly.playback.PlaybackService
import com.music.tunesly.playback.PlayerState
import com.music.tunesly.playback.QueueShuffle
import com.music.tunesly.data.sources.SourceRegistry
import com.music.tunesly.data.taste.UserTasteProfile
import com.music.tunesly.ui.MainViewModel
import com.music.tunesly.ui.navigation.AppNavigator
import com.music.tunesly.ui.player.NowPlayingScreen
import com.music.tunesly.ui.navigation.Screen
import com.music.tunesly.ui.screens.DetailScreen
import com.music.tunesly.ui.screens.DiscordScreen
import com.music.tunesly.ui.screens.HomeScreen
import com.music.tunesly.ui.screens.OnboardingScreen
import com.music.tunesly.ui.screens.SearchScreen
import com.music.tunesly.ui.screens.SettingsScreen
import com.music.tunesly.ui.screens.SignInScreen
import com.music.tunesly.ui.screens.SourcesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /** The connected controller, null until PlaybackService has accepted the connection. */
    private val controller = mutableStateOf<MediaController?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProvider(this)[MainViewModel::class.java]
        val shell = ViewModelProvider(this)[AppShellModel::class.java]
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // At the first creation (not after a rotation) Home loads, and Onboarding opens on a first start.
        if (shell.fresh) {
            shell.fresh = false
            model.refreshHome()
            if (!prefs.getBoolean(KEY_ONBOARDED, false)) shell.navigator.navigate(Screen.Onboarding)
        }
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        future.addListener(
            { controller.value = runCatching { future.get() }.getOrNull() },
            ContextCompat.getMainExecutor(this),
        )
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    TuneslyApp(model, shell, controller.value) { prefs.edit().putBoolean(KEY_ONBOARDED, true).apply() }
                }
            }
        }
    }

    override fun onDestroy() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onDestroy()
    }

    private companion object {
        const val PREFS = "tunesly_app"
        const val KEY_ONBOARDED = "onboarding_done"
    }
}

/** The back stack and what is playing; kept in a ViewModel so a rotation keeps them. */
class AppShellModel : ViewModel() {
    var fresh = true
    val navigator = AppNavigator(Screen.Home)
    val playerState = PlayerState()
    /** Index in the detail list, and browse id of the page, that playback started from. */
    val playingIndex = mutableIntStateOf(-1)
    val playingFrom = mutableStateOf<String?>(null)
}

/** The app's screens over one back stack; the layout follows the configuration (portrait or landscape). */
@Composable
fun TuneslyApp(model: MainViewModel, shell: AppShellModel, controller: MediaController?, onOnboarded: () -> Unit) {
    val navigator = shell.navigator
    val scope = rememberCoroutineScope()
    // The service's lyrics for the current song; none found shows as no lines.
    val lyrics = remember { PlaybackService.lyrics.map { it.orEmpty() }.stateIn(scope, SharingStarted.Eagerly, emptyList()) }
    val playerState = shell.playerState
    val playingIndex = shell.playingIndex
    val playingFrom = shell.playingFrom
    val openPlayer = { navigator.navigate(Screen.NowPlaying) }
    // A started song is recorded in the taste profile (Jump Back In, radio seeds).
    val songStarted = { song: Song -> UserTasteProfile.recordPlay(song) }
    LaunchedEffect(Unit) { AppUpdateChecker.check() }
    BackHandler(enabled = navigator.backStack.size > 1) { goBack(navigator, model) }
    when (val screen = navigator.current) {
        Screen.Home -> HomeScreen(
            model = model,
            nowPlaying = playerState.current,
            onItemClick = { item -> openShelfItem(item, controller, playerState, model, navigator, songStarted) },
            onNavigate = navigator::navigate,
        )
        Screen.NowPlaying -> if (controller != null) {
            NowPlayingScreen(
                player = controller,
                lyrics = lyrics,
                sourceLabel = SourceRegistry.activeForPlayback().firstOrNull()?.name.orEmpty(),
                onOpenSource = { navigator.navigate(Screen.Sources) },
                onDismiss = { goBack(navigator, model) },
            )
        } else {
            Text("Connecting to the player…")
        }
        is Screen.Detail -> {
            val stack by model._detailStack.collectAsState()
            val page = stack.lastOrNull { it.browseId == screen.browseId }
            if (page != null) {
                DetailScreen(
                    page, model, controller, playerState, scope, playingIndex, playingFrom,
                    onOpenPlayer = openPlayer, onSongStarted = songStarted,
                )
            }
        }
        Screen.Search -> SearchScreen(
            onSongClick = { song -> playSong(song, controller, playerState, navigator, songStarted) },
            onBrowseClick = { item -> openShelfItem(item, controller, playerState, model, navigator, songStarted) },
        )
        Screen.Sources -> SourcesScreen()
        Screen.SignIn -> SignInScreen(model, navigator)
        Screen.Settings -> SettingsScreen()
        Screen.Onboarding -> OnboardingScreen(onDone = {
            onOnboarded()
            model.refreshHome()
            navigator.pop()
        }, onSignIn = { navigator.navigate(Screen.SignIn) })
        Screen.Discord -> DiscordScreen()
    }
}

/** Back: leaving a Detail screen also drops its page from the model's detail stack. */
private fun goBack(navigator: AppNavigator, model: MainViewModel) {
    if (navigator.current is Screen.Detail) model._detailStack.value = model._detailStack.value.dropLast(1)
    navigator.pop()
}

/** A song item plays and opens Now Playing; a browse item opens its Detail page. */
fun openShelfItem(
    item: ShelfItem,
    controller: MediaController?,
    playerState: PlayerState,
    model: MainViewModel,
    navigator: AppNavigator,
    onSongStarted: (Song) -> Unit,
) {
    val videoId = item.videoId
    val browseId = item.browseId
    if (videoId != null) {
        // The loaders write the artist, then " • " and a note when there is one.
        val artist = item.subtitle.substringBefore(" • ")
        val song = Song(videoId = videoId, title = item.title, artist = artist, thumbnailUrl = item.thumbnailUrl)
        playSong(song, controller, playerState, navigator, onSongStarted)
    } else if (browseId != null) {
        openDetail(model, navigator, DetailPage(browseId, item.title, item.thumbnailUrl))
    }
}

/** Plays [song] alone and opens Now Playing. */
fun playSong(song: Song, controller: MediaController?, playerState: PlayerState, navigator: AppNavigator, onSongStarted: (Song) -> Unit) {
    playSongs(controller, playerState, listOf(song), 0)
    onSongStarted(song)
    navigator.navigate(Screen.NowPlaying)
}

/** Pushes [page] (songs loading) onto the detail stack, shows it, and fills it from browse(). */
fun openDetail(model: MainViewModel, navigator: AppNavigator, page: DetailPage) {
    model._detailStack.value = model._detailStack.value + page
    navigator.navigate(Screen.Detail(page.browseId))
    model.viewModelScope.launch {
        val loaded = YtMusicRepository.browse(page.browseId).getOrElse { e ->
            page.copy(songs = UiState.Error(e.message ?: "Could not load ${page.title}"))
        }
        model._detailStack.value = model._detailStack.value.map { if (it.browseId == page.browseId) loaded else it }
    }
}

/** The queue entry for [song]: mediaId is the videoId, the URI its stream (or the local file). */
fun songMediaItem(song: Song): MediaItem = MediaItem.Builder()
    .setMediaId(song.videoId)
    .setUri(song.localUri ?: Uri.parse(YtMusicRepository.streamUrl(song.videoId)))
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(song.title)
            .setArtist(song.artist)
            .setArtworkUri(song.thumbnailUrl?.let(Uri::parse))
            .build()
    )
    .build()

/** Replaces the controller's queue with [songs] and plays from [startIndex]; [playerState] shows them. */
fun playSongs(controller: MediaController?, playerState: PlayerState, songs: List<Song>, startIndex: Int) {
    if (songs.isEmpty()) return
    playerState.queue = songs
    playerState.currentIndex = startIndex
    if (controller == null) return
    controller.setMediaItems(songs.map(::songMediaItem), startIndex, 0L)
    controller.prepare()
    controller.play()
}

/**
 * Plays a detail page's [songs] from [startIndex] (MainActivityKtExternalSyntheticLambda367
 * variant 0 shuffle-plays with a random one): records the page's unshuffled order in QueueShuffle,
 * marks the page and index as playing, hands the first song to [onSongStarted] and opens Now
 * Playing. [model] is the one whose detail stack holds [page].
 */
fun playDetailSongs(
    onOpenPlayer: Function0<*>,
    page: DetailPage,
    model: MainViewModel,
    onSongStarted: Function1<*, *>,
    scope: CoroutineScope,
    playingIndex: MutableIntState,
    playingFrom: MutableState<*>,
    controller: MediaController,
    playerState: PlayerState,
    songs: List<*>,
    startIndex: Int,
) {
    val queue = songs.filterIsInstance<Song>()
    if (queue.isEmpty()) return
    val start = startIndex.coerceIn(0, queue.lastIndex)
    QueueShuffle.original = queue
    QueueShuffle.ctx = page.browseId
    scope.launch {
        controller.shuffleModeEnabled = QueueShuffle._enabled.value
        playSongs(controller, playerState, queue, start)
        playingIndex.intValue = start
        @Suppress("UNCHECKED_CAST")
        (playingFrom as MutableState<String?>).value = page.browseId
        @Suppress("UNCHECKED_CAST")
        (onSongStarted as (Song) -> Unit)(queue[start])
        onOpenPlayer()
    }
}
