package com.music.tunesly.data

import com.music.tunesly.data.model.DetailPage
import com.music.tunesly.data.model.HomeFeed
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.model.UiState
import com.music.tunesly.data.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * YouTube Music client: search, radio, the Home feed and its supplements, recently played and browse pages,
 * as plain JSON over HTTP from the AppSettings.ytMusicBaseUrl setting. Every call runs on IO, and a failed call
 * comes back as a failed Result.
 */
object YtMusicRepository {
    /** Browse pages whose shelves are added to Home after the feed (each settles one pending shelf). */
    val HOME_SUPPLEMENT_BROWSE_IDS: List<String> = listOf("FEmusic_new_releases", "FEmusic_charts")

    private val base: String get() = AppSettings.ytMusicBaseUrl.value

    private suspend fun <T> fetch(block: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching(block) }

    suspend fun search(query: String, filter: SearchFilter): Result<List<SearchResult>> = fetch {
        Http.get(base, "/search", mapOf("q" to query, "filter" to filter.name.lowercase())).arr("results").map {
            if (it.str("type") == "song") SearchResult.Track(it.song()) else SearchResult.Browse(it.item())
        }
    }

    /** Songs related to [videoId] (its radio), without the seed itself. */
    suspend fun radio(videoId: String): Result<List<Song>> = fetch {
        Http.get(base, "/radio", mapOf("videoId" to videoId)).arr("songs").map { it.song() }
    }

    suspend fun home(): Result<HomeFeed> = fetch { Http.get(base, "/home").feed() }

    suspend fun homeContinuation(token: String): Result<HomeFeed> = fetch {
        Http.get(base, "/home", mapOf("continuation" to token)).feed()
    }

    /** The account's recently played shelf; null when there is no history yet. */
    suspend fun homeRecentlyPlayed(): Result<HomeShelf?> = fetch {
        (Http.get(base, "/history") as? JsonObject)?.get("shelf")?.takeIf { it is JsonObject }?.shelf()
    }

    suspend fun homeSupplement(browseId: String): Result<List<HomeShelf>> = fetch {
        Http.get(base, "/home/supplement", mapOf("browseId" to browseId)).arr("shelves").map { it.shelf() }
    }

    /** An album, playlist or artist page with its songs. */
    suspend fun browse(browseId: String): Result<DetailPage> = fetch {
        val page = Http.get(base, "/browse", mapOf("browseId" to browseId))
        DetailPage(browseId, page.str("title").orEmpty(), page.str("thumbnail"), UiState.Success(page.arr("songs").map { it.song() }))
    }

    /** Where the player streams [videoId] from. */
    fun streamUrl(videoId: String): String = base.trimEnd('/') + "/stream/" + videoId

    private fun JsonElement.song() = Song(
        videoId = str("videoId")!!, title = str("title").orEmpty(), artist = str("artist").orEmpty(),
        thumbnailUrl = str("thumbnail"), albumName = str("album"),
    )

    private fun JsonElement.item() =
        ShelfItem(str("title").orEmpty(), str("subtitle").orEmpty(), str("thumbnail"), str("videoId"), str("browseId"))

    private fun JsonElement.shelf() = HomeShelf(str("title").orEmpty(), arr("items").map { it.item() }, str("subtitle"))

    private fun JsonElement.feed() = HomeFeed(arr("shelves").map { it.shelf() }, str("continuation"))
}
