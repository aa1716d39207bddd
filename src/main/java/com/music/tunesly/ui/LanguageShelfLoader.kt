/*
 * Publishes two separate language-based home shelves. Each comes from one song search keyed on the
 * primary language and the current year. The results are filtered to tracks the analyzer allows
 * for that language, then shuffled, and at most 15 are published with clearLoading set. A shelf is
 * published only while the identity and generation still match the current home load. The two
 * methods share no state and can be called in either order. A failed search returns early and
 * other exceptions are swallowed, so an error shows only as a missing shelf.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.playback.SongVibeAnalyzer

internal class LanguageShelfLoader(
    private val primaryLang: String,
    private val currentYear: Int,
    private val model: MainViewModel,
    private val identity: String,
    private val generation: Long,
) {
    suspend fun newReleasesShelf() {
        try {
            val query = "New $primaryLang songs $currentYear latest releases"
            // getOrElse returns from the whole method when the search fails, so nothing is
            // published; shuffling makes the 15 items taken below vary between loads.
            val tracks = YtMusicRepository.search(query, SearchFilter.SONGS)
                .getOrElse { return }
                .filterIsInstance<SearchResult.Track>()
                .filter { SongVibeAnalyzer.isLanguageAllowed(it.song, primaryLang) }
                .shuffled()
            val items = tracks.map {
                ShelfItem(
                    it.song.title,
                    it.song.artist,
                    it.song.thumbnailUrl,
                    it.song.videoId,
                    null
                )
            }
            // Checked after the search completes, so a result that belongs to a superseded home
            // load is dropped instead of being published.
            if (items.isEmpty() || !model.isCurrentHomeLoad(identity, generation)) return
            val title = "New in $primaryLang"
            model.publishHomeShelves(
                listOf(
                    HomeShelf(
                        title, items.take(15),
                        subtitle = "Fresh drops & latest $currentYear $primaryLang releases",
                    )
                ), prepend = true,
            )
        } catch (_: Exception) {
        }
    }

    suspend fun latestDropsShelf() {
        try {
            val query = "Latest $primaryLang songs $currentYear"
            // This uses the same pipeline as newReleasesShelf with a differently worded query, so
            // the two shelves may contain the same tracks; nothing here removes duplicates across
            // them.
            val tracks = YtMusicRepository.search(query, SearchFilter.SONGS)
                .getOrElse { return }
                .filterIsInstance<SearchResult.Track>()
                .filter { SongVibeAnalyzer.isLanguageAllowed(it.song, primaryLang) }
                .shuffled()
            val items = tracks.map {
                ShelfItem(
                    it.song.title,
                    it.song.artist,
                    it.song.thumbnailUrl,
                    it.song.videoId,
                    null
                )
            }
            // The same rules apply here: no tracks left after language filtering, or a stale load,
            // means this shelf is skipped.
            if (items.isEmpty() || !model.isCurrentHomeLoad(identity, generation)) return
            val title = "Latest $primaryLang Drops"
            model.publishHomeShelves(
                listOf(
                    HomeShelf(
                        title,
                        items.take(15),
                        subtitle = "Trending new releases in $primaryLang"
                    )
                ),
                prepend = true,
            )
        } catch (_: Exception) {
        }
    }
}
