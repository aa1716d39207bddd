/*
 * Searches YouTube Music for songs and keeps only those whose language fits the vibe profile's
 * detected language, with classId choosing how strict that check is.
 */
package com.music.tunesly.playback

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.Song

class YtFreshSearch(
    private val query: String,
    private val songVibe: SongVibeProfile,
    private val classId: Int,
) {
    suspend fun run(): List<Song> {
        val rawSearch = YtMusicRepository.search(query, SearchFilter.SONGS)
        // A failed search yields null here, so the result is an empty list rather than a thrown
        // error, and any non-track results are dropped.
        val allFreshTracks = rawSearch.getOrNull()
            ?.mapNotNull { result -> result as? SearchResult.Track }
            ?.map { track -> track.song }
            ?: emptyList()

        // Variants 0 and 1 require a strict language match, the others only an allowed language.
        return allFreshTracks.filter { song ->
            when (classId) {
                0, 1 -> SongVibeAnalyzer.isLanguageStrictMatch(song, songVibe.detectedLanguage)
                else -> SongVibeAnalyzer.isLanguageAllowed(song, songVibe.detectedLanguage)
            }
        }
    }
}
