/*
 * Builds three single-shelf rows for the home screen: a vibe shelf from the listener's session
 * taste, a latest-releases shelf and a party mix. Each function turns inputs into a text search
 * for songs, keeps only tracks whose language passes SongVibeAnalyzer, shuffles them, and converts
 * up to 15 into ShelfItems. It publishes a shelf only if at least one track survives and the load
 * is still current for the given key and generation. Failed searches and thrown exceptions end
 * quietly, with nothing published.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.taste.UserTasteProfile
import com.music.tunesly.playback.SongVibeAnalyzer

import java.util.Calendar

/**
 * Seeds the query with the session's top artist, mood keywords, preferred language and the current
 * year.
 */
internal suspend fun MainViewModel.loadVibeShelf(home: String, generation: Long) {
    try {
        val vibe = UserTasteProfile.getActiveSessionVibe()
        // With no top artist the query starts with a space, which trim() removes; inner double
        // spaces stay.
        val topArtist = vibe.topArtists.firstOrNull() ?: ""
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)

        // Falls back to "Hindi" when there are no effective preferred languages, so both the query
        // and the language filter always get a value.
        val baseLang = UserTasteProfile.getEffectivePreferredLanguages().firstOrNull()
            ?: "Hindi"

        val queryText = "$topArtist ${vibe.moodKeywords} $baseLang $currentYear".trim()

        // A failed Result becomes null, so the let block is skipped and no shelf appears.
        YtMusicRepository.search(queryText, SearchFilter.SONGS).getOrNull()?.let { allResults ->
            val freshTracks = allResults.filterIsInstance<SearchResult.Track>()
                .filter { it.song.videoId !in vibe.antiFatigueIds }
                .filter { SongVibeAnalyzer.isLanguageAllowed(it.song, baseLang) }
                .shuffled()
                .map { ShelfItem(it.song.title, it.song.artist, it.song.thumbnailUrl, it.song.videoId, null) }

            // A newer home load for another key or request makes this false, so late results are
            // discarded.
            if (freshTracks.isNotEmpty() && isCurrentHomeLoad(home, generation)) {
                val vibeShelf = HomeShelf(
                    title = "Your Vibe • ${vibe.moodTag}",
                    items = freshTracks.take(15),
                    subtitle = "Fresh picks from your recent listens & activity"
                )
                publishHomeShelves(listOf(vibeShelf), prepend = true)
            }
        }
    } catch (_: Exception) {}
}

internal suspend fun MainViewModel.loadLatestShelf(artist: String, year: Int, home: String, generation: Long, languageFilter: String) {
    try {
        // The query uses artist, while the language filter below uses languageFilter.
        val query = "$artist latest new songs $year"
        YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()?.let { allResults ->
            val tracks = allResults.filterIsInstance<SearchResult.Track>()
                .filter { SongVibeAnalyzer.isLanguageAllowed(it.song, languageFilter) }
                .shuffled()
                .map { ShelfItem(it.song.title, it.song.artist, it.song.thumbnailUrl, it.song.videoId, null) }

            if (tracks.isNotEmpty() && isCurrentHomeLoad(home, generation)) {
                publishHomeShelves(listOf(HomeShelf(
                    title = "Latest from $artist",
                    items = tracks.take(15),
                    subtitle = "New drops & recent releases"
                )), prepend = true)
            }
        }
    } catch (_: Exception) {}
}

internal suspend fun MainViewModel.loadPartyShelf(artist: String, language: String, year: Int, identity: String, generation: Long) {
    try {
        // The language filter uses language, and the staleness check below uses identity.
        val query = "$artist $language latest party hits $year"
        YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()?.let { allResults ->
            val tracks = allResults.filterIsInstance<SearchResult.Track>()
                .filter { SongVibeAnalyzer.isLanguageAllowed(it.song, language) }
                .shuffled()
                .map { ShelfItem(it.song.title, it.song.artist, it.song.thumbnailUrl, it.song.videoId, null) }

            if (tracks.isNotEmpty() && isCurrentHomeLoad(identity, generation)) {
                val mix3Shelf = HomeShelf(
                    title = "Daily Mix 3 • High Energy & Hits",
                    items = tracks.take(15),
                    subtitle = "Upbeat dance & energetic bangers • $artist"
                )
                publishHomeShelves(listOf(mix3Shelf), prepend = true)
            }
        }
    } catch (_: Exception) {}
}
