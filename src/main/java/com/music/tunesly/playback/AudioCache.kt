package com.music.tunesly.playback

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The on-disk audio cache that playback reads through. Entries are keyed by videoId (the media
 * item's custom cache key); [init] must run once at start before anything touches [cache].
 */
@OptIn(UnstableApi::class)
object AudioCache {
    private const val MAX_BYTES = 512L * 1024 * 1024

    /** Null until [init] has run. */
    @Volatile
    var cache: Cache? = null

    /** Cache key of each URI read through the cache, so a URI can be looked up later. */
    private val keyByUri = ConcurrentHashMap<String, String>()

    /** Keys entries by the data spec's key (the videoId) and remembers which URI had which key. */
    val cacheKeyFactory = CacheKeyFactory { dataSpec ->
        val key = dataSpec.key ?: dataSpec.uri.toString()
        keyByUri[dataSpec.uri.toString()] = key
        key
    }

    @Synchronized
    fun init(context: Context) {
        if (cache != null) return
        val app = context.applicationContext
        cache = SimpleCache(
            File(app.cacheDir, "audio"),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(app),
        )
    }

    /** The cache keys holding data of [videoId]. */
    fun keysOf(videoId: String): List<String> = cache?.keys?.filter { it == videoId }.orEmpty()

    fun keyOf(uri: Uri): String = keyByUri[uri.toString()] ?: uri.toString()

    /**
     * Full length in bytes of the content at [uri]: a local file's size, else the length the cache
     * recorded for it, else the bytes cached so far; 0 when nothing is known.
     */
    fun contentLengthOf(uri: Uri): Long {
        if (uri.scheme == "file") return uri.path?.let { File(it).length() } ?: 0L
        val cache = cache ?: return 0L
        val key = keyOf(uri)
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        if (length != C.LENGTH_UNSET.toLong()) return length
        return cache.getCachedBytes(key, 0, C.LENGTH_UNSET.toLong()).coerceAtLeast(0L)
    }
}
