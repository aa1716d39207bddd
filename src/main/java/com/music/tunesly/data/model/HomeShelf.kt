package com.music.tunesly.data.model

/** One entry of a Home shelf: a song (videoId) or a browsable page (browseId). */
data class ShelfItem(
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val videoId: String?,
    val browseId: String?,
)

data class HomeShelf(val title: String, val items: List<ShelfItem>, val subtitle: String? = null)

/** The Home feed's first page and the token for the next one. */
data class HomeFeed(val shelves: List<HomeShelf>, val continuation: String? = null)
