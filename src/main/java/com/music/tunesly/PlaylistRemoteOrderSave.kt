package com.music.tunesly

import com.music.tunesly.data.model.Song
import com.music.tunesly.data.model.UiState
import com.music.tunesly.data.model.UserPlaylist
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import com.music.tunesly.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the new song order of a signed-in user's remote (not local) playlist, launched by
 * MainActivityKtExternalSyntheticLambda280 branch 1. An unchanged order sends nothing. After a save
 * the playlist's open detail pages show the new order; [onFinished] gets whether it was saved.
 */
class PlaylistRemoteOrderSave(
    private val playlist: UserPlaylist,
    private val previous: List<*>,
    private val songs: List<Song>,
    private val viewModel: MainViewModel,
    private val onFinished: (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val videoIds = songs.map { it.videoId }
        if (videoIds == previous.map { (it as Song).videoId }) {
            onFinished(true)
            return
        }
        val saved = TuneslyCloudManager.savePlaylistOrder(MainViewModel.cloudPlaylistIdOf(playlist.playlistId), videoIds).isSuccess
        if (saved) {
            viewModel._detailStack.value = viewModel._detailStack.value.map { page ->
                if (page.browseId == playlist.browseId && page.songs is UiState.Success) {
                    page.copy(songs = UiState.Success(MainViewModel.withArtwork(page.thumbnailUrl, songs)))
                } else {
                    page
                }
            }
        }
        onFinished(saved)
    }
}
