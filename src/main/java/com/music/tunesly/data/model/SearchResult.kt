/*
 * Search filters; a result is a playable song or a browsable entry.
 */
package com.music.tunesly.data.model

enum class SearchFilter { SONGS, ALBUMS, PLAYLISTS, ARTISTS }

sealed class SearchResult {
    data class Track(val song: Song) : SearchResult()
    data class Browse(val item: ShelfItem) : SearchResult()
}
