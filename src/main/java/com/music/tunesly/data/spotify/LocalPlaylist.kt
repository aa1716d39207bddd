package com.music.tunesly.data.spotify

import com.music.tunesly.data.model.Song

/** A playlist kept on the device (for example one imported from Spotify). */
data class LocalPlaylist(
    val id: String,
    val browseId: String?,
    val songs: List<Song>,
)
