/*
 * Keeps the local playlists in a state flow and saves them as one JSON array string under a single
 * preferences key. init reads and decodes that string. persist encodes a list and writes it, but
 * it does not publish the list: a caller must set _playlists itself, and a change is saved only
 * when persist is called.
 */
package com.music.tunesly.data.spotify

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.music.tunesly.data.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** The local playlists, in memory and as JSON in SharedPreferences. Call [init] once at start. */
object LocalPlaylistStore {
    private const val PREFS = "local_playlists"
    private const val KEY = "playlists"

    /**
     * Public and mutable: UserTasteProfile reads its value, and callers publish their edits here.
     */
    val _playlists = MutableStateFlow<List<LocalPlaylist>>(emptyList())
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // A missing string and a string that fails to decode both start the list empty.
        _playlists.value = p.getString(KEY, null)?.let { runCatching { decode(it) }.getOrNull() } ?: emptyList()
    }

    /** Writes the list to disk; the in-memory state is the caller's to publish. */
    fun persist(list: List<LocalPlaylist>) {
        prefs?.edit()?.putString(KEY, encode(list))?.apply()
    }

    private fun encode(list: List<LocalPlaylist>): String = JSONArray().apply {
        for (playlist in list) put(JSONObject().apply {
            put("id", playlist.id)
            // A null field is written as JSON null, so optStringOrNull turns it back into null on
            // decode.
            put("browseId", playlist.browseId ?: JSONObject.NULL)
            put("songs", JSONArray().apply {
                for (song in playlist.songs) put(JSONObject().apply {
                    put("videoId", song.videoId)
                    put("title", song.title)
                    put("artist", song.artist)
                    put("thumbnailUrl", song.thumbnailUrl ?: JSONObject.NULL)
                    put("albumName", song.albumName ?: JSONObject.NULL)
                    // The Uri is kept in its string form and rebuilt with Uri.parse on decode.
                    put("localUri", song.localUri?.toString() ?: JSONObject.NULL)
                })
            })
        })
    }.toString()

    private fun decode(text: String): List<LocalPlaylist> {
        val array = JSONArray(text)
        // getJSONObject and getString throw on a missing or malformed field, and init's
        // runCatching then turns the whole file into an empty list.
        return (0 until array.length()).map { i ->
            val playlistJson = array.getJSONObject(i)
            val songs = playlistJson.getJSONArray("songs")
            LocalPlaylist(
                id = playlistJson.getString("id"),
                browseId = playlistJson.optStringOrNull("browseId"),
                songs = (0 until songs.length()).map { j ->
                    val songJson = songs.getJSONObject(j)
                    Song(
                        videoId = songJson.getString("videoId"),
                        title = songJson.getString("title"),
                        artist = songJson.getString("artist"),
                        thumbnailUrl = songJson.optStringOrNull("thumbnailUrl"),
                        albumName = songJson.optStringOrNull("albumName"),
                        localUri = songJson.optStringOrNull("localUri")?.let(Uri::parse),
                    )
                },
            )
        }
    }

    /**
     * isNull is true for a missing key as well as for a JSON null, so an entry without the field
     * decodes as null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)
}
