package com.music.tunesly.ui

import android.util.Log
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import kotlinx.coroutines.CoroutineScope

/**
 * Syncs the new song order of a local playlist to the Tunesly cloud playlist [cloudId] (launched on
 * IO when a reordered local playlist is saved, not awaited). The local order is already
 * saved, so a failure is only logged.
 */
class CloudPlaylistOrderSync(
    private val cloudId: String,
    private val songs: List<Song>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TuneslyCloudManager.savePlaylistOrder(cloudId, songs.map { it.videoId })
            .onFailure { Log.w("MainViewModel", "Cloud reorder of $cloudId failed", it) }
    }
}
