/*
 * Builds one "Fresh Drops For You" home shelf from two song searches that combine artist names
 * with the current year. Both searches run at the same time in the caller's scope. Their tracks
 * are merged and reduced to at most 15 items, which go to the view model only if this load is
 * still the current home load. Any exception ends the run quietly, and nothing is published.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class FreshDropsShelfLoader(
    private val primaryArtist: String,
    private val currentYear: Int,
    private val model: MainViewModel,
    private val secondaryArtist: String,
    private val identity: String,
    private val generation: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val primaryQuery = "$primaryArtist new song $currentYear"
            // When both artists are the same, the second query uses different wording so that it
            // does not repeat the first one.
            val secondaryQuery =
                if (secondaryArtist.equals(primaryArtist)) "$primaryArtist latest tracks $currentYear"
                else "$secondaryArtist latest new release $currentYear"

            // Both searches start before either is awaited, so they run concurrently; a failed
            // search becomes an empty list rather than failing the whole shelf.
            val primarySearch = scope.async {
                YtMusicRepository.search(primaryQuery, SearchFilter.SONGS)
                    .getOrDefault(emptyList())
                    .filterIsInstance<SearchResult.Track>()
            }
            val secondarySearch = scope.async {
                YtMusicRepository.search(secondaryQuery, SearchFilter.SONGS)
                    .getOrDefault(emptyList())
                    .filterIsInstance<SearchResult.Track>()
            }

            // Second query's tracks come first; repeats of a video id are dropped.
            val merged = (secondarySearch.await() + primarySearch.await()).distinctBy { it.song.videoId }
            val items = merged.map {
                ShelfItem(
                    it.song.title,
                    it.song.artist,
                    it.song.thumbnailUrl,
                    it.song.videoId,
                    null
                )
            }
            // The currency check runs after both searches finish, so a result from a superseded
            // load is dropped; an empty merge also publishes nothing.
            if (items.isNotEmpty() && model.isCurrentHomeLoad(identity, generation)) {
                model.publishHomeShelves(
                    listOf(
                        HomeShelf(
                            "Fresh Drops For You",
                            items.take(15),
                            subtitle = "Latest releases from $primaryArtist & your favorites",
                        )
                    ), prepend = true
                )
            }
        } catch (_: Exception) {
        }
    }
}
