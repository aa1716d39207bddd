/*
 * Builds two personalised "Daily Mix" home shelves by searching songs for the user's primary
 * artist, filtering them by language, shuffling them and capping them at 15 items. Both functions
 * follow the same path: search, keep only Track results, turn each song into a ShelfItem, then
 * publish one HomeShelf through publishHomeShelves with firstContent set. The isCurrentHomeLoad
 * check comes after the suspending search and before publishing, so only a load whose identity and
 * generation still pass that check reaches the shelves. Any exception, including one from the
 * search or from getOrThrow, is swallowed, and nothing is published.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.playback.SongVibeAnalyzer

/**
 * With primaryArtist "Nova" and primaryLang "Hindi", the query becomes "Nova Hindi latest new
 * releases". Tracks whose song SongVibeAnalyzer rejects for that language are dropped before
 * shuffling.
 */
internal suspend fun MainViewModel.loadFreshMixShelf(primaryArtist: String, primaryLang: String, identity: String, generation: Long) {
    try {
        val query = "$primaryArtist $primaryLang latest new releases"
        val searchRes = com.music.tunesly.data.YtMusicRepository.search(query, SearchFilter.SONGS)
        if (searchRes.isSuccess) {
            val freshTracks = searchRes.getOrThrow()
                .filterIsInstance<SearchResult.Track>()
                .filter { SongVibeAnalyzer.isLanguageAllowed(it.song, primaryLang) }
                .shuffled()
                .map { 
                    ShelfItem(title = it.song.title, subtitle = it.song.artist, thumbnailUrl = it.song.thumbnailUrl, videoId = it.song.videoId, null)
                }
            
            // If filtering leaves an empty list, no shelf is published. If 40 tracks survive, the
            // first 15 of the shuffled order are published; if 6 survive, all 6 are.
            if (freshTracks.isNotEmpty()) {
                if (!isCurrentHomeLoad(identity, generation)) return
                val mixTitle = "Daily Mix 1 • Fresh $primaryArtist Mix"
                val mixDesc = "Curated for you • Latest ${primaryLang} tracks"
                publishHomeShelves(listOf(HomeShelf(mixTitle, freshTracks.take(15), mixDesc)), prepend = true)
            }
        }
    } catch (_: Exception) {}
}

/**
 * This follows the same flow as the fresh mix, but the query carries no language, and the filter
 * uses secondaryLang instead of primaryLang.
 */
internal suspend fun MainViewModel.loadAcousticMixShelf(primaryArtist: String, secondaryLang: String, identity: String, generation: Long) {
    try {
        val query = "$primaryArtist acoustic chill unplugged"
        val searchRes = com.music.tunesly.data.YtMusicRepository.search(query, SearchFilter.SONGS)
        if (searchRes.isSuccess) {
            val chillTracks = searchRes.getOrThrow()
                .filterIsInstance<SearchResult.Track>()
                .filter { SongVibeAnalyzer.isLanguageAllowed(it.song, secondaryLang) }
                .shuffled()
                .map { 
                    ShelfItem(title = it.song.title, subtitle = it.song.artist, thumbnailUrl = it.song.thumbnailUrl, videoId = it.song.videoId, null)
                }
            
            if (chillTracks.isNotEmpty()) {
                if (!isCurrentHomeLoad(identity, generation)) return
                val mixTitle = "Daily Mix 2 • Chill & Acoustic"
                val mixDesc = "Relaxing acoustic vibes • $primaryArtist"
                publishHomeShelves(listOf(HomeShelf(mixTitle, chillTracks.take(15), mixDesc)), prepend = true)
            }
        }
    } catch (_: Exception) {}
}
