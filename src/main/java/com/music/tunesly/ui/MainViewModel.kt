package com.music.tunesly.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.music.tunesly.data.HomeFeedSnapshotStore
import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.DetailPage
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.model.UiState
import com.music.tunesly.data.model.UserPlaylist
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

/** App state of the main screen: account, detail pages and the Home feed. */
class MainViewModel : ViewModel() {
    val _signedIn = MutableStateFlow(false)
    val _activeAccountId = MutableStateFlow<String?>(null)
    val _activeProfileId = MutableStateFlow<String?>(null)
    val _detailStack = MutableStateFlow<List<DetailPage>>(emptyList())

    val _home = MutableStateFlow<UiState<List<HomeShelf>>>(UiState.Loading)
    /** Home requests (feed and supplements) still running; Home shows loading while above 0. */
    val _homePendingShelves = MutableStateFlow(0)
    val _homeRecentlyPlayedLoading = MutableStateFlow(false)
    var homeContinuation: String? = null
    /** Lower-cased titles of the shelves seeded from the snapshot, replaced by the fresh feed. */
    var homeWarmSnapshotTitles: Set<String> = emptySet()

    // The identity and generation of the newest home load; results of older loads are dropped.
    @Volatile
    private var homeIdentity: String? = null
    @Volatile
    private var loadGeneration = 0L
    private var homeJob: Job? = null
    private val homeErrors = CoroutineExceptionHandler { _, t -> Log.w(TAG, "home section failed", t) }

    /** Starts a new home load (at start and on pull-to-refresh); the previous one is cancelled. */
    fun refreshHome() {
        val identity = _activeAccountId.value ?: "signed-out"
        val generation = ++loadGeneration
        homeIdentity = identity
        _homePendingShelves.value = 1 + YtMusicRepository.HOME_SUPPLEMENT_BROWSE_IDS.size
        _homeRecentlyPlayedLoading.value = _signedIn.value
        homeContinuation = null
        val cached = HomeFeedSnapshotStore.cachedShelves
        if (cached.isNotEmpty() && HomeFeedSnapshotStore.cachedIdentity == identity) {
            homeWarmSnapshotTitles = cached.map { it.title.lowercase(Locale.ROOT) }.toSet()
            _home.value = UiState.Success(cached)
        } else {
            homeWarmSnapshotTitles = emptySet()
            _home.value = UiState.Loading
        }
        homeJob?.cancel()
        homeJob = viewModelScope.launch(homeErrors) {
            // One failing section must not cancel the others.
            supervisorScope { loadHome(this@MainViewModel, identity, generation) }
        }
    }

    /** Appends the next page of the YT home feed when the feed gave a continuation. */
    fun loadMoreHome() {
        val token = homeContinuation ?: return
        homeContinuation = null // one request per token
        val identity = homeIdentity
        val generation = loadGeneration
        viewModelScope.launch(homeErrors) {
            YtMusicRepository.homeContinuation(token)
                .onSuccess { feed ->
                    if (!isCurrentHomeLoad(identity, generation)) return@onSuccess
                    homeContinuation = feed.continuation
                    publishHomeShelves(feed.shelves)
                }
                .onFailure { if (isCurrentHomeLoad(identity, generation)) homeContinuation = token }
        }
    }

    fun isCurrentHomeLoad(identity: String?, generation: Long): Boolean =
        identity == homeIdentity && generation == loadGeneration


    /**
     * Merges [shelves] into Home: a shelf replaces the shown one with the same title, new ones go
     * first with [prepend] and last otherwise. The shown shelves are saved as the snapshot.
     */
    fun publishHomeShelvesOnMain(shelves: List<HomeShelf>, prepend: Boolean) {
        val current = (_home.value as? UiState.Success)?.data.orEmpty()
        val incoming = shelves.filter { it.items.isNotEmpty() }.associateBy { it.title }
        val merged = if (prepend) {
            incoming.values + current.filter { it.title !in incoming }
        } else {
            current.map { incoming[it.title] ?: it } +
                incoming.values.filter { shelf -> current.none { it.title == shelf.title } }
        }
        // A shelf shown fresh is no longer a warm-snapshot leftover for the feed to remove.
        homeWarmSnapshotTitles = homeWarmSnapshotTitles - incoming.keys.map { it.lowercase(Locale.ROOT) }.toSet()
        _home.value = UiState.Success(merged)
        HomeFeedSnapshotStore.save(homeIdentity, merged)
    }

    /** User-facing text for a failed request. */
    fun friendly(t: Throwable): String = when (t) {
        is UnknownHostException -> "No internet connection"
        is SocketTimeoutException -> "The server took too long to answer"
        is IOException -> "Couldn't reach the server"
        else -> t.message?.takeIf { it.isNotBlank() } ?: "Something went wrong"
    }

    /** Whether a YouTube Music account is signed in, which saving remote playlists needs. */
    fun requireSignIn(): Boolean = _signedIn.value

    companion object {
        private const val TAG = "MainViewModel"

        /** A playlist kept on the device (imported or made offline) rather than on YouTube Music. */
        fun isLocalPlaylistRef(playlist: UserPlaylist): Boolean =
            playlist.playlistId.startsWith("local:playlist:") || playlist.playlistId.startsWith("sp_local_") ||
                playlist.browseId.startsWith("local:playlist:")

        /** The cloud id of a local playlist: its id without the local and "VL" prefixes. */
        fun cloudPlaylistIdOf(playlistId: String): String =
            playlistId.removePrefix("local:playlist:").removePrefix("VL")

        /** Songs without artwork take the page's thumbnail. */
        fun withArtwork(thumbnailUrl: String?, songs: List<Song>): List<Song> =
            songs.map { if (it.thumbnailUrl.isNullOrBlank()) it.copy(thumbnailUrl = thumbnailUrl) else it }
    }
}
