package com.music.tunesly.data.tuneslycloud

import com.music.tunesly.data.Http
import com.music.tunesly.data.arr
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** One recommended track; [reason] says why (blank when the cloud gives none). */
data class TuneslyCloudTrack(
    val trackId: String,
    val title: String,
    val artist: String,
    val reason: String,
    val artworkUrl: String,
)

/** The public profile card: top artists, favourites, join date and total listening time. */
data class TuneslyPublicProfile(
    val topArtists: List<String>,
    val favoritesCount: Int,
    val memberSince: String,
    val listenHours: Float,
)

/**
 * Client of the app's own cloud (sign-in state, recommendation lists, listening events, playlist order, public
 * profile), plain JSON over HTTP from the AppSettings.cloudBaseUrl setting. Failures come back as failed Results.
 */
object TuneslyCloudManager {
    private val base: String get() = AppSettings.cloudBaseUrl.value

    @Volatile
    private var lastLoginState = false

    /**
     * Asks the cloud whether this device's account is signed in. Callers use it on any thread; where the call
     * cannot be made (no network, or Android refusing network on the main thread) the last known answer stands.
     */
    fun isLoggedIn(): Boolean = runCatching { Http.get(base, "/session").str("loggedIn") == "true" }
        .onSuccess { lastLoginState = it }
        .getOrElse { lastLoginState }

    /** A recommendation list at [path] (with its query, e.g. `?limit=15`); [requiresAuth] lists need a sign-in. */
    suspend fun getCloudRecommendationList(path: String, requiresAuth: Boolean = true): Result<List<TuneslyCloudTrack>> =
        withContext(Dispatchers.IO) {
            runCatching {
                check(!requiresAuth || isLoggedIn()) { "Not signed in to Tunesly cloud" }
                Http.get(base, path).arr("tracks").map {
                    TuneslyCloudTrack(it.str("trackId")!!, it.str("title").orEmpty(), it.str("artist").orEmpty(),
                        it.str("reason").orEmpty(), it.str("artworkUrl").orEmpty())
                }
            }
        }

    suspend fun getDiscoverRecommendations(limit: Int) = getCloudRecommendationList("/recommendations/discover?limit=$limit")

    suspend fun getForYouRecommendations(limit: Int) = getCloudRecommendationList("/recommendations/for-you?limit=$limit")

    /** Community trending list; open to signed-out users too. */
    suspend fun getTrendingRecommendations(limit: Int) =
        getCloudRecommendationList("/recommendations/trending?limit=$limit", requiresAuth = false)

    /** Records one listening event (e.g. "play" at the end of a play) with what the analyzer detected. */
    suspend fun reportListeningEvent(
        eventType: String,
        song: Song,
        completedPlaybackMs: Long,
        detectedLanguage: String,
        genre: String,
        vibe: String,
    ): Result<Unit> = post("/events", buildJsonObject {
        put("eventType", eventType)
        put("videoId", song.videoId)
        put("title", song.title)
        put("artist", song.artist)
        put("completedPlaybackMs", completedPlaybackMs)
        put("detectedLanguage", detectedLanguage)
        put("genre", genre)
        put("vibe", vibe)
    })

    /** Saves the new song order of a cloud playlist. */
    suspend fun savePlaylistOrder(cloudPlaylistId: String, videoIds: List<String>): Result<Unit> =
        post("/playlists/$cloudPlaylistId/order", buildJsonObject {
            putJsonArray("videoIds") { videoIds.forEach { add(it) } }
        })

    suspend fun publicProfile(): Result<TuneslyPublicProfile> = withContext(Dispatchers.IO) {
        runCatching {
            val profile = Http.get(base, "/profile")
            TuneslyPublicProfile(profile.arr("topArtists").map { it.jsonPrimitive.content },
                profile.str("favoritesCount")?.toInt() ?: 0, profile.str("memberSince").orEmpty(),
                profile.str("listenHours")?.toFloat() ?: 0f)
        }
    }

    private suspend fun post(path: String, body: JsonElement): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { Http.post(base, path, body); Unit }
    }
}
