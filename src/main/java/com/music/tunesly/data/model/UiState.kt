package com.music.tunesly.data.model

sealed class UiState<out T> {
    data object Loading : UiState<Nothing>()
    data class Success<out T>(val data: T) : UiState<T>()
    data class Error(val message: String) : UiState<Nothing>()
}

/** An opened album or playlist page. */
data class DetailPage(
    val browseId: String,
    val title: String,
    val thumbnailUrl: String?,
    val songs: UiState<List<Song>> = UiState.Loading,
)

/** One of the user's playlists; local ones have a playlistId that starts with "sp_local_". */
data class UserPlaylist(val playlistId: String, val browseId: String, val title: String)
