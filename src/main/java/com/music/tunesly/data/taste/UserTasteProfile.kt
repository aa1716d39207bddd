package com.music.tunesly.data.taste

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.spotify.LocalPlaylistStore
import com.music.tunesly.playback.SongVibeAnalyzer

/** A played song as the taste profile remembers it; the thumbnail is blank when unknown. */
data class PlayedTrack(val videoId: String, val title: String, val artist: String, val thumbnailUrl: String)

/** The mood of the current listening session, read from the recent plays. */
data class SessionVibe(
    val moodTag: String,
    val topArtists: List<String>,
    val moodKeywords: String,
    val antiFatigueIds: Set<String>,
)

/**
 * The listener's taste: languages and artists chosen in onboarding, and the songs played in this
 * session (newest first), from which the effective artists, languages and the session vibe follow.
 */
object UserTasteProfile {
    private const val MAX_RECENT = 50
    private const val ANTI_FATIGUE = 20
    private val DEFAULT_LANGUAGES = listOf("Hindi")
    private val MOOD_KEYWORDS = mapOf(
        "Melancholic" to "sad emotional",
        "Romantic" to "romantic love",
        "Party" to "party dance",
        "Chill" to "chill acoustic",
        "Devotional" to "devotional peaceful",
    )

    @Volatile
    private var preferredLanguages: List<String> = emptyList()

    @Volatile
    private var personalArtists: List<String> = emptyList()

    /** Recent plays, newest first; callers lock on the list itself. */
    val inMemoryRecent: MutableList<PlayedTrack> = ArrayList()

    @Volatile
    var inMemoryLastPlayed: PlayedTrack? = null
        private set

    fun setPreferredLanguages(languages: List<String>) {
        preferredLanguages = languages.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    fun setPersonalArtists(artists: List<String>) {
        personalArtists = artists.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /** Called when a song starts playing. */
    fun recordPlay(song: Song) {
        val track = PlayedTrack(song.videoId, song.title, song.artist, song.thumbnailUrl.orEmpty())
        synchronized(inMemoryRecent) {
            inMemoryRecent.removeAll { it.videoId == song.videoId }
            inMemoryRecent.add(0, track)
            while (inMemoryRecent.size > MAX_RECENT) inMemoryRecent.removeAt(inMemoryRecent.size - 1)
        }
        inMemoryLastPlayed = track
    }

    /** Chosen languages, else the languages of the recent plays, else Hindi. */
    fun getEffectivePreferredLanguages(): List<String> {
        preferredLanguages.takeIf { it.isNotEmpty() }?.let { return it }
        val played = recent().map { SongVibeAnalyzer.analyze(Song(it.videoId, it.title, it.artist)).detectedLanguage }
            .filter { it != "Unknown" }
        return rankedByCount(played).ifEmpty { DEFAULT_LANGUAGES }
    }

    /** Chosen artists first, then the most played artists of this session. */
    fun getEffectivePersonalArtists(): List<String> =
        (personalArtists + rankedByCount(recent().map { it.artist }.filter { it.isNotBlank() })).distinct()

    fun getActiveSessionVibe(): SessionVibe {
        val recent = recent()
        val moods = recent.map { SongVibeAnalyzer.analyze(Song(it.videoId, it.title, it.artist)).vibeLabel }
            .filter { it != "Balanced" }
        val mood = rankedByCount(moods).firstOrNull() ?: "Balanced"
        return SessionVibe(
            moodTag = mood,
            topArtists = getEffectivePersonalArtists().take(3),
            moodKeywords = MOOD_KEYWORDS[mood] ?: "popular",
            antiFatigueIds = recent.take(ANTI_FATIGUE).map { it.videoId }.toSet(),
        )
    }

    /** A song from the user's playlists to seed a radio with, other than [excludeVideoId]. */
    fun getPlaylistSeedSong(excludeVideoId: String?): Song? =
        LocalPlaylistStore._playlists.value
            .flatMap { it.songs }
            .filter { it.videoId != excludeVideoId }
            .randomOrNull()

    /** Playlists around what the listener plays now: the artist's (or language's) hits of the year. */
    suspend fun queryRecentRotationBlock(lang: String, artist: String?, year: Int): List<SearchResult> =
        playlists(if (artist.isNullOrBlank()) "$lang hits $year" else "$artist $lang hits $year")

    /** Playlists that ignore personal signals: the language's charts of the year. */
    suspend fun queryStructuralBypassBlock(lang: String, year: Int): List<SearchResult> =
        playlists("Top $lang songs $year")

    /** Playlists for a listener with little history, from the session mood. */
    suspend fun queryColdStartBlock(vibe: SessionVibe, lang: String): List<SearchResult> =
        playlists("${vibe.moodKeywords} $lang")

    private suspend fun playlists(query: String): List<SearchResult> =
        YtMusicRepository.search(query, SearchFilter.PLAYLISTS).getOrNull().orEmpty()

    private fun recent(): List<PlayedTrack> = synchronized(inMemoryRecent) { inMemoryRecent.toList() }

    private fun rankedByCount(values: List<String>): List<String> =
        values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }
}
