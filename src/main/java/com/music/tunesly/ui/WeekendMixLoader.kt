/*
 * Builds a "Weekend Mix" home shelf of up to 15 tracks. Logged-in users get the cloud's weekend
 * recommendations first, and everyone else falls back to a song search in the primary language.
 * The shelf is published with snapshot caching only if the model still treats this identity and
 * generation as the current home load.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import com.music.tunesly.playback.SongVibeAnalyzer

class WeekendMixLoader(
    private val model: MainViewModel,
    private val identity: String?,
    private val generation: Long,
    private val primaryLang: String,
    private val currentYear: Int,
) {
    suspend operator fun invoke() {
        try {
            val weekendItems = if (TuneslyCloudManager.isLoggedIn()) {
                TuneslyCloudManager.getCloudRecommendationList(
                    "/recommendations/weekend-mix?limit=15"
                ).getOrNull().orEmpty().toShelfItems()
            } else {
                emptyList()
            }

            // Runs only when the cloud gave nothing: logged out, a failed call or an empty list.
            // Tracks outside primaryLang are dropped, and shuffling before take(15) picks a random
            // subset of the matches.
            val finalItems = weekendItems.ifEmpty {
                val query = "$primaryLang weekend chill hits $currentYear"
                val weekendResults = YtMusicRepository.search(query, SearchFilter.SONGS)
                weekendResults.getOrNull().orEmpty()
                    .filterIsInstance<SearchResult.Track>()
                    .map { it.song }
                    .filter { SongVibeAnalyzer.isLanguageAllowed(it, primaryLang) }
                    .shuffled()
                    .take(15)
                    .map { ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId, null) }
            }

            // A newer home load supersedes this one, so its shelf is discarded rather than
            // overwriting fresher content.
            if (finalItems.isEmpty() || !model.isCurrentHomeLoad(identity, generation)) return

            val subtitle = "Weekend picks in $primaryLang"
            val shelf = HomeShelf("Weekend Mix", finalItems, subtitle)
            model.publishHomeShelves(listOf(shelf), prepend = true)
        } catch (e: Exception) {}
    }
}
