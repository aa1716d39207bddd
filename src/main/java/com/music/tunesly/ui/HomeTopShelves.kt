/*
 * Publishes language-based home shelves: one from a song search for a language's top hits, and one
 * from the repository's home supplement. Both re-check isCurrentHomeLoad after the suspending call
 * and before publishing. loadTopHitsShelf swallows every exception and keeps the search order,
 * with no language filter or shuffle. loadSupplementShelf lets exceptions propagate, but it always
 * calls decrementPendingShelves in its finally block.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem

internal suspend fun MainViewModel.loadTopHitsShelf(secondaryLang: String, identity: String, generation: Long) {
    try {
        val query = "Top $secondaryLang hits playlist"
        val searchRes = com.music.tunesly.data.YtMusicRepository.search(query, SearchFilter.SONGS)
        if (searchRes.isSuccess) {
            val secondaryTracks = searchRes.getOrThrow()
                .filterIsInstance<SearchResult.Track>()
                .map { 
                    ShelfItem(title = it.song.title, subtitle = it.song.artist, thumbnailUrl = it.song.thumbnailUrl, videoId = it.song.videoId, null)
                }
            
            // With secondaryLang "Tamil", the query is "Top Tamil hits playlist" and the shelf is
            // titled "Best of Tamil". The shelf holds at most the first 15 tracks.
            if (secondaryTracks.isNotEmpty()) {
                if (!isCurrentHomeLoad(identity, generation)) return
                publishHomeShelves(listOf(HomeShelf("Best of $secondaryLang", secondaryTracks.take(15), "Curated for your language preferences")), prepend = true)
            }
        }
    } catch (_: Exception) {}
}

internal suspend fun MainViewModel.loadSupplementShelf(secondaryLang: String, identity: String, generation: Long) {
    try {
        val suppRes = com.music.tunesly.data.YtMusicRepository.homeSupplement(secondaryLang)
        if (suppRes.isSuccess) {
            if (!isCurrentHomeLoad(identity, generation)) return
            // The supplement's shelves are passed on whole, with no 15-item cap.
            publishHomeShelves(suppRes.getOrThrow(), prepend = secondaryLang == "FEmusic_new_releases")
        }
    } finally {
        // This runs on success, on a failed Result, on the early return and when an exception is
        // thrown.
        decrementPendingShelves(identity, generation)
    }
}
