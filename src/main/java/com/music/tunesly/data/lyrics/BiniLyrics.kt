package com.music.tunesly.data.lyrics

import com.music.tunesly.data.Http
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.str
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** Identifies a song with lyrics on the lyrics server from artist and language hints, for songs without a match. */
object BiniLyrics {
    /** The identified song. */
    data class Hit(val videoId: String, val title: String, val artist: String, val source: String)

    /** Answers per metadata key, so the same song is not identified twice (a miss is remembered too). */
    private val cache: MutableMap<String, Hit?> = Collections.synchronizedMap(HashMap())

    @Volatile
    private var latestGeneration = Long.MIN_VALUE

    /** The server's best match, or null; a lookup overtaken by a newer [generation] returns null. Errors throw. */
    suspend fun identify(generation: Long, artistHint: String, languageHint: String, metadataCacheKey: String): Hit? {
        synchronized(this) { latestGeneration = maxOf(latestGeneration, generation) }
        if (cache.containsKey(metadataCacheKey)) return cache[metadataCacheKey]
        val hit = withContext(Dispatchers.IO) {
            val answer = Http.get(AppSettings.lyricsBaseUrl.value, "/lyrics/identify",
                mapOf("artist" to artistHint, "lang" to languageHint))
            ((answer as? JsonObject)?.get("hit") as? JsonObject)?.let {
                Hit(it.str("videoId")!!, it.str("title").orEmpty(), it.str("artist").orEmpty(), it.str("source").orEmpty())
            }
        }
        cache[metadataCacheKey] = hit
        return hit.takeIf { generation >= latestGeneration }
    }
}
