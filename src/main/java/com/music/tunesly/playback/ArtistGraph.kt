package com.music.tunesly.playback

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.Song

private val YOUTUBE_VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

/**
 * Songs around [artist] in the artist graph: the radio of the artist's top song, with songs by
 * other artists first and the artist's own songs after them, kept to those [lang] allows.
 * [exclude] holds video ids to leave out. A failed search or radio gives an empty list.
 */
suspend fun artistGraphTracks(artist: String, lang: String, exclude: Collection<String>? = null): List<Song> {
    val own = YtMusicRepository.search(artist, SearchFilter.SONGS).getOrNull().orEmpty()
        .filterIsInstance<SearchResult.Track>()
        .map { it.song }
    val seed = own.firstOrNull { it.artist.contains(artist, ignoreCase = true) } ?: own.firstOrNull()
        ?: return emptyList()
    val radio = YtMusicRepository.radio(seed.videoId).getOrNull().orEmpty()
    val (others, same) = (radio + own).partition { !it.artist.contains(artist, ignoreCase = true) }
    return (others + same)
        .filter { it.videoId != seed.videoId && (exclude == null || it.videoId !in exclude) }
        .filter { SongVibeAnalyzer.isLanguageAllowed(it, lang) }
        .distinctBy { it.videoId }
}

/**
 * The YouTube video id to seed a radio with: the song's own id when it is a YouTube id, otherwise
 * (a local or other-source song) the first song search hit for its title and artist.
 */
suspend fun youtubeSeedFor(song: Song): String? {
    if (song.localUri == null && YOUTUBE_VIDEO_ID.matches(song.videoId)) return song.videoId
    val query = "${song.title} ${song.artist}".trim()
    if (query.isEmpty()) return null
    return YtMusicRepository.search(query, SearchFilter.SONGS).getOrNull()
        ?.filterIsInstance<SearchResult.Track>()
        ?.firstOrNull()?.song?.videoId
}
