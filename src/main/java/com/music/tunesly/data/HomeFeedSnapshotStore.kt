/*
 * Keeps the last Home shelves in memory and in SharedPreferences as one JSON snapshot, tagged with
 * its save time and account identity. init loads the prefs and, when a stored snapshot is at most
 * 12 hours old, restores it into the volatile cached fields. save updates those fields at once and
 * writes the JSON on an IO coroutine. Writes go through trimShelves, and reads drop blank entries
 * again. init must run before save for anything to reach disk.
 */
package com.music.tunesly.data

import android.content.SharedPreferences
import com.music.tunesly.BitChordApplication
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.ShelfItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the last Home shelves together with their save time and the account identity
 * they were loaded for.
 */
object HomeFeedSnapshotStore {
    private const val PREFS = "tunesly_home_snapshot"
    private const val KEY_SNAPSHOT = "snapshot_v1"
    /**
     * 12 hours: 12 × 60 × 60,000 = 43,200,000 ms. init ignores older snapshots.
     */
    private const val MAX_AGE_MS = 12L * 60L * 60_000L
    private const val MAX_SHELVES = 10
    private const val MAX_ITEMS_PER_SHELF = 16

    private val json = Json { ignoreUnknownKeys = true }
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Null until init runs; while it is null, save keeps the snapshot only in memory.
     */
    private var prefs: SharedPreferences? = null

    /**
     * The cached fields are written by init and save and read from other threads, hence Volatile.
     * They keep their empty defaults until init restores a snapshot or save runs.
     */
    @Volatile
    var cachedIdentity: String = ""

    @Volatile
    var cachedSavedAtMs: Long = 0L

    @Volatile
    var cachedShelves: List<HomeShelf> = emptyList()

    /**
     * Maps shelves to DTOs with one-letter item fields after trimming. Trimming again is harmless
     * because trimShelves returns the same list for input it already trimmed.
     */
    internal fun encodeSnapshotJson(savedAt: Long, identity: String, shelves: List<HomeShelf>): String {
        val payload = HomeSnapshotPayload(
            identity = identity,
            savedAt = savedAt,
            shelves = trimShelves(shelves).map { s ->
                SnapshotShelfDto(
                    title = s.title,
                    subtitle = s.subtitle,
                    items = s.items.map { i ->
                        SnapshotItemDto(
                            t = i.title,
                            s = i.subtitle,
                            u = i.thumbnailUrl,
                            v = i.videoId,
                            b = i.browseId,
                        )
                    },
                )
            },
        )
        return json.encodeToString(payload)
    }

    fun init(app: BitChordApplication) {
        prefs = app.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
        // With no stored snapshot the cache stays empty.
        val raw = prefs!!.getString(KEY_SNAPSHOT, null) ?: return
        val now = System.currentTimeMillis()
        // Any decode error is swallowed, leaving the cached fields unchanged.
        runCatching {
            val payload = json.decodeFromString<HomeSnapshotPayload>(raw)
            // Rejects savedAt <= 0 and anything older than MAX_AGE_MS. A snapshot saved 13 hours
            // ago gives 46,800,000 > 43,200,000 and is skipped.
            if (payload.savedAt <= 0 || now - payload.savedAt > MAX_AGE_MS) return@runCatching
            val shelves = payload.shelves.mapNotNull { s ->
                if (s.title.isBlank()) return@mapNotNull null
                val items = s.items.mapNotNull { i ->
                    if (i.t.isBlank()) return@mapNotNull null
                    // Blank optional strings are turned into null, so an empty thumbnail or id is
                    // treated as absent.
                    ShelfItem(
                        title = i.t,
                        subtitle = i.s,
                        thumbnailUrl = i.u?.takeIf { it.isNotBlank() },
                        videoId = i.v?.takeIf { it.isNotBlank() },
                        browseId = i.b?.takeIf { it.isNotBlank() },
                    )
                }
                // Shelves whose items were all dropped are discarded as well.
                if (items.isEmpty()) null else HomeShelf(title = s.title, items = items, subtitle = s.subtitle)
            }
            // All three fields are set together, and only when at least one shelf survives.
            if (shelves.isEmpty()) return@runCatching
            cachedIdentity = payload.identity
            cachedSavedAtMs = payload.savedAt
            cachedShelves = shelves
        }
    }

    fun save(identity: String?, shelves: List<HomeShelf>, nowMs: Long = System.currentTimeMillis()) {
        if (shelves.isEmpty()) return
        val id = identity ?: ""
        val trimmed = trimShelves(shelves)
        if (trimmed.isEmpty()) return
        // Memory is updated before the disk write, so readers see the new shelves immediately.
        cachedIdentity = id
        cachedSavedAtMs = nowMs
        cachedShelves = trimmed
        val store = prefs ?: return
        // Encoding and the prefs write run off the caller's thread. Failures are swallowed, and
        // apply() commits asynchronously.
        ioScope.launch {
            runCatching {
                store.edit().putString(KEY_SNAPSHOT, encodeSnapshotJson(nowMs, id, trimmed)).apply()
            }
        }
    }

    /**
     * Filtering comes before take, so invalid shelves do not use up the 10-shelf cap. For example,
     * 14 shelves with 2 blank titles keep the first 10 of the 12 valid ones, and a 25-item shelf
     * keeps its first 16 items.
     */
    internal fun trimShelves(shelves: List<HomeShelf>): List<HomeShelf> =
        shelves
            .filter { it.title.isNotBlank() && it.items.isNotEmpty() }
            .take(MAX_SHELVES)
            .map { s ->
                s.copy(items = s.items.take(MAX_ITEMS_PER_SHELF))
            }
}
