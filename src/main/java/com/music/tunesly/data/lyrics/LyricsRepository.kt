package com.music.tunesly.data.lyrics

import com.music.tunesly.data.Http
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches synced lyrics from the lyrics services (base URL: the AppSettings.lyricsBaseUrl setting), asking the
 * enabled sources one by one in the user's order.
 */
object LyricsRepository {
    /** The lines found and the source that had them. */
    data class Lyrics(val source: LyricsSource, val lines: List<LrcLine>)

    @Volatile
    private var latestGeneration = Long.MIN_VALUE

    /**
     * Tries the enabled [sources] in [order] (enabled ones missing from [order] last; word-timed sources first when
     * [prioritizeSyllableSync]) and returns the first non-empty answer, or null when none has the song. A lookup
     * overtaken by a newer [generation] (the next song) returns null so its late answer is dropped.
     */
    suspend fun lyrics(
        videoId: String,
        title: String,
        artist: String,
        albumName: String?,
        sources: Collection<LyricsSource>,
        order: List<LyricsSource>,
        prioritizeSyllableSync: Boolean,
        generation: Long,
    ): Lyrics? = withContext(Dispatchers.IO) {
        synchronized(this@LyricsRepository) { latestGeneration = maxOf(latestGeneration, generation) }
        val tried = (order.filter { it in sources } + sources.filter { it !in order })
            .distinct()
            .sortedByDescending { prioritizeSyllableSync && it.syllableSync }
        for (source in tried) {
            if (generation < latestGeneration) return@withContext null
            val lrc = runCatching {
                Http.get(AppSettings.lyricsBaseUrl.value, "/lyrics", mapOf(
                    "source" to source.name, "videoId" to videoId, "title" to title, "artist" to artist, "album" to albumName,
                )).str("syncedLyrics")
            }.getOrNull() ?: continue
            val lines = LrcLine.parse(lrc)
            if (lines.isNotEmpty()) return@withContext Lyrics(source, lines).takeIf { generation >= latestGeneration }
        }
        null
    }
}
