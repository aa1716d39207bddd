/*
 * Builds four home-screen shelves for a MainViewModel home load: Hidden Gems, Your Next Obsession,
 * an era rewind and a cross-language blend, with one runner class for each. Each runner first asks
 * TuneslyCloudManager for a recommendation list. Only when that list comes back empty or the
 * request fails does it fall back to a YtMusicRepository song search or to artistGraphTracks,
 * shuffled and cut to 15 ShelfItems. Before publishing, each runner asks the view model whether
 * its load is still current. Any exception ends the runner silently, so nothing after the throw is
 * published.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import com.music.tunesly.playback.SongVibeAnalyzer
import com.music.tunesly.playback.artistGraphTracks
import java.util.Calendar

/** Hidden Gems and Your Next Obsession shelves; any failure skips the rest. */
internal class HiddenGemsAndObsessionLoader(
    private val viewModel: MainViewModel,
    private val primaryLang: String,
    private val generation: Long,
    private val secondaryArtist: String,
    private val identity: String?
) {

    suspend fun invokeSuspend() {
        try {
            val cloudItems = if (TuneslyCloudManager.isLoggedIn()) {
                // getOrNull and orEmpty turn a failed request into an empty list, so a cloud
                // failure behaves like being logged out and leads to the search fallback.
                TuneslyCloudManager.getCloudRecommendationList("/recommendations/hidden-gems?limit=15").getOrNull().orEmpty().toShelfItems()
            } else emptyList()

            // The search fallback runs only when the cloud list is empty. The strict language
            // filter can leave fewer than 15 songs, or none at all.
            val items = cloudItems.ifEmpty {
                YtMusicRepository.search("$primaryLang unplugged indie acoustic hidden gems", SearchFilter.SONGS)
                    .getOrNull().orEmpty()
                    .filterIsInstance<SearchResult.Track>()
                    .map { track -> track.song }
                    .filter { song -> SongVibeAnalyzer.isLanguageStrictMatch(song, primaryLang) }
                    .shuffled()
                    .take(15)
                    .map { song -> ShelfItem(song.title, song.artist, song.thumbnailUrl, song.videoId, null) }
            }
            // The check runs after the awaited requests, so shelves are published only if
            // isCurrentHomeLoad still accepts this identity and generation at that point. An empty
            // list is never published.
            if (items.isNotEmpty() && viewModel.isCurrentHomeLoad(identity, generation)) {
                val shelves = listOf(HomeShelf("Hidden Gems", items, "Underrated tracks for you"))
                viewModel.publishHomeShelves(shelves, false)
            }

            // This section still runs when Hidden Gems was skipped for being empty, but it does
            // not run if the first section threw.
            val obsessionCloudItems = if (TuneslyCloudManager.isLoggedIn()) {
                TuneslyCloudManager.getCloudRecommendationList("/recommendations/obsession?limit=15").getOrNull().orEmpty().toShelfItems()
            } else emptyList()

            // The fallback takes artist-graph tracks around secondaryArtist in primaryLang,
            // shuffled so that repeated loads show different picks.
            val obsessionItems = obsessionCloudItems.ifEmpty {
                artistGraphTracks(secondaryArtist, primaryLang, null)
                    .shuffled()
                    .take(15)
                    .map { song -> ShelfItem(song.title, song.artist, song.thumbnailUrl, song.videoId, null) }
            }
            if (obsessionItems.isNotEmpty() && viewModel.isCurrentHomeLoad(identity, generation)) {
                val obsessionShelves = listOf(HomeShelf("Your Next Obsession", obsessionItems, "Fresh picks beyond your recent searches"))
                viewModel.publishHomeShelves(obsessionShelves, true)
            }
        } catch (e: Exception) {
        }
    }
}

/** Rewind shelf for an era picked by the day of the year. */
internal class RewindShelfLoader(
    private val viewModel: MainViewModel,
    private val primaryLang: String,
    private val generation: Long,
    private val secondaryArtist: String
) {

    suspend fun invokeSuspend() {
        val MAIN_SHELF_ITEMS = 15
        try {
            val eras = listOf("90s", "2000s", "2010s")
            // DAY_OF_YEAR starts at 1, so day 45 gives 45 % 3 = 0 and the 90s, while day 46 gives
            // the 2000s. The era changes daily and the cycle repeats every three days.
            val currentEra = eras[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % eras.size]
            val backendUrl = "/recommendations/time-machine?era=$currentEra&limit=$MAIN_SHELF_ITEMS"

            // Unlike the other shelves, this cloud request is made without checking isLoggedIn
            // first.
            val cloudItems = TuneslyCloudManager.getCloudRecommendationList(backendUrl, false).getOrNull().orEmpty().toShelfItems()

            val items = cloudItems.ifEmpty {
                // The fallback search combines the chosen era with secondaryArtist. The filter
                // keeps only songs that isLanguageAllowed accepts for secondaryArtist.
                YtMusicRepository.search("$currentEra $secondaryArtist evergreen hits", SearchFilter.SONGS)
                    .getOrNull().orEmpty()
                    .filterIsInstance<SearchResult.Track>()
                    .map { track -> track.song }
                    .filter { song -> SongVibeAnalyzer.isLanguageAllowed(song, secondaryArtist) }
                    .shuffled()
                    .take(MAIN_SHELF_ITEMS)
                    .map { song -> ShelfItem(song.title, song.artist, song.thumbnailUrl, song.videoId, null) }
            }
            // The shelf title and subtitle are built from the same era that was used in the
            // request, so the label matches the content.
            if (items.isNotEmpty() && viewModel.isCurrentHomeLoad(primaryLang, generation)) {
                val shelves = listOf(HomeShelf("$currentEra Rewind", items, "$currentEra $secondaryArtist classics"))
                viewModel.publishHomeShelves(shelves, false)
            }
        } catch (e: Exception) {
        }
    }
}

/** Cross-language blend shelf. */
internal class LanguageBlendLoader(
    private val viewModel: MainViewModel,
    private val primaryLang: String,
    private val generation: Long,
    private val secondaryArtist: String,
    private val identity: String?
) {

    suspend fun invokeSuspend() {
        try {
            val MAIN_SHELF_ITEMS = 15
            val cloudItems = if (TuneslyCloudManager.isLoggedIn()) {
                TuneslyCloudManager.getCloudRecommendationList("/recommendations/language-bridge?limit=$MAIN_SHELF_ITEMS").getOrNull().orEmpty().toShelfItems()
            } else emptyList()

            // The cloud list is used whenever it is non-empty. Otherwise the shelf is filled by a
            // search built from secondaryArtist alone.
            val items = cloudItems.ifEmpty {
                YtMusicRepository.search("soulful $secondaryArtist hits", SearchFilter.SONGS)
                    .getOrNull().orEmpty()
                    .filterIsInstance<SearchResult.Track>()
                    .map { track -> track.song }
                    .filter { song -> SongVibeAnalyzer.isLanguageAllowed(song, secondaryArtist) }
                    .shuffled()
                    .take(MAIN_SHELF_ITEMS)
                    .map { song -> ShelfItem(song.title, song.artist, song.thumbnailUrl, song.videoId, null) }
            }
            // Nothing is published when both sources come back empty or when the load is no longer
            // current.
            if (items.isNotEmpty() && viewModel.isCurrentHomeLoad(identity, generation)) {
                val shelves = listOf(HomeShelf("$primaryLang × $secondaryArtist", items, "Cross-language blend for your mood"))
                viewModel.publishHomeShelves(shelves, false)
            }
        } catch (e: Exception) {
        }
    }
}
