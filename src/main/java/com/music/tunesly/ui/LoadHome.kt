/*
 * Starts the home screen load by launching one child coroutine per shelf source in the receiver
 * scope, so the sources fetch in parallel and each publishes into the shared MainViewModel when it
 * finishes. Every loader carries the homeIdentity and loadGeneration pair and checks it against
 * the model before publishing, so results from a superseded load are dropped. Which shelves start
 * depends on sign-in state, the classic-suggestions setting, the cloud login, the weekday and the
 * taste profile, whose artists and languages are resolved once here and handed to the section
 * loaders. Cloud tracks become ShelfItems, with a thumbnail built from the track id when no
 * artwork is given.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.BackgroundTasks
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.tuneslycloud.TuneslyCloudTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Does not wait for the loaders: each launch runs in the receiver scope, so this returns once
 * every job is started and the local history shelf is handled, and cancelling that scope cancels
 * all of them.
 */
internal suspend fun CoroutineScope.loadHome(
    model: MainViewModel,
    homeIdentity: String,
    loadGeneration: Long
) {
    launch { loadHomeFeed(model, homeIdentity, loadGeneration) }
    // The sign-in flag is read once here, so signing in during the load does not add the recently
    // played shelf.
    if (model._signedIn.value) {
        launch { loadRecentlyPlayed(model, homeIdentity, loadGeneration) }
    }
    if (!com.music.tunesly.data.settings.AppSettings.useClassicSuggestions.value) {
        if (com.music.tunesly.data.tuneslycloud.TuneslyCloudManager.isLoggedIn()) {
            launch { loadDiscoverForYou(model, homeIdentity, loadGeneration) }
        }
    }
    launch { loadMadeForYou(model, homeIdentity, loadGeneration) }
    launch { loadTrending(model, homeIdentity, loadGeneration) }
    var historyItems = emptyList<ShelfItem>()
    if (!model._signedIn.value) {
        // Copies the shared recent list while holding its lock, so the mapping below works on a
        // snapshot that other threads cannot change.
        val history = synchronized(com.music.tunesly.data.taste.UserTasteProfile.inMemoryRecent) {
            com.music.tunesly.data.taste.UserTasteProfile.inMemoryRecent.toList()
        }
        // Nothing is published for an empty history or a load that is no longer current; otherwise
        // this shelf appears at once, with no network wait.
        if (history.isNotEmpty() && model.isCurrentHomeLoad(homeIdentity, loadGeneration)) {
            // Takes the first 15 entries; a blank thumbnail is replaced by an image address built
            // from the video id.
            historyItems = history.take(15).map { track ->
                ShelfItem(
                    track.title, 
                    track.artist, 
                    track.thumbnailUrl.takeIf { it.isNotBlank() } ?: "https://i.ytimg.com/vi/${track.videoId}/hqdefault.jpg", 
                    track.videoId,
                    null
                )
            }
            val localShelf = HomeShelf(
                "Jump Back In", 
                historyItems, 
                "Continue where you left off"
            )
            model.publishHomeShelves(listOf(localShelf), prepend = true)
        }
    }
    launch { model.loadHomeShelves(homeIdentity, loadGeneration) }
    launch { model.loadVibeShelf(homeIdentity, loadGeneration) }
    // Up to six personal artists in random order, with fallbacks when the profile is empty
    val artistPool = com.music.tunesly.data.taste.UserTasteProfile.getEffectivePersonalArtists()
        .take(6).shuffled()
    val langPool = com.music.tunesly.data.taste.UserTasteProfile.getEffectivePreferredLanguages().toList()
    // Because the pool is shuffled, the top artist can change between loads; with pool [A, B], top
    // is A, second is B and third falls back to A, and an empty pool uses fixed names.
    val topArtist = artistPool.getOrNull(0) ?: "Arijit Singh"
    val secondArtist = artistPool.getOrNull(1) ?: artistPool.getOrNull(0) ?: "Pritam"
    val thirdArtist = artistPool.getOrNull(2) ?: artistPool.getOrNull(0) ?: "Diljit Dosanjh"
    val topLang = langPool.getOrNull(0) ?: "Hindi"
    // With a single language, secondLang equals topLang, and that equality later skips the
    // second-language sections.
    val secondLang = langPool.getOrNull(1) ?: topLang
    // The year comes from the default-zone calendar and feeds the year-based sections.
    val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
    launch { loadSimilarArtistShelf(model, topArtist, topLang, homeIdentity, loadGeneration) }
    if (!com.music.tunesly.data.settings.AppSettings.useClassicSuggestions.value) {
        launch { HiddenGemsAndObsessionLoader(model, topLang, loadGeneration, secondArtist, homeIdentity).invokeSuspend() }
        launch { RewindShelfLoader(model, homeIdentity, loadGeneration, topLang).invokeSuspend() }
        // Only a profile with two distinct languages gets the cross-language blend shelf.
        if (langPool.size >= 2 && secondLang != topLang) {
            launch { LanguageBlendLoader(model, topLang, loadGeneration, secondLang, homeIdentity).invokeSuspend() }
        }
        val dayOfWeek = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK)
        // This section is launched only on Saturday or Sunday, by the device calendar.
        if (dayOfWeek == java.util.Calendar.SUNDAY || dayOfWeek == java.util.Calendar.SATURDAY) {
            launch { WeekendMixLoader(model, homeIdentity, loadGeneration, topLang, currentYear)() }
        }
    }
    launch { AiCuratedPlaylistsLoader(model, homeIdentity, loadGeneration, topLang, topArtist, currentYear)(this) }
    launch { FreshDropsShelfLoader(topArtist, currentYear, model, secondArtist, homeIdentity, loadGeneration).run(this) }
    // The same loader runs again below for latestDropsShelf, giving two shelves from one
    // language and year.
    launch { LanguageShelfLoader(topLang, currentYear, model, homeIdentity, loadGeneration).newReleasesShelf() }
    launch { model.loadLatestShelf(topArtist, currentYear, homeIdentity, loadGeneration, topLang) }
    launch { model.loadFreshMixShelf(topArtist, topLang, homeIdentity, loadGeneration) }
    launch { model.loadAcousticMixShelf(secondArtist, topLang, homeIdentity, loadGeneration) }
    launch { model.loadPartyShelf(thirdArtist, topLang, currentYear, homeIdentity, loadGeneration) }
    launch { LanguageShelfLoader(topLang, currentYear, model, homeIdentity, loadGeneration).latestDropsShelf() }
    // Single-language profiles skip this loader.
    if (secondLang != topLang) {
        launch { model.loadTopHitsShelf(secondLang, homeIdentity, loadGeneration) }
    }
    val supplementBrowseIds = com.music.tunesly.data.YtMusicRepository.HOME_SUPPLEMENT_BROWSE_IDS
    // One loader per supplement browse id; an empty list launches none.
    for (id in supplementBrowseIds) {
        launch {
            model.loadSupplementShelf(id, homeIdentity, loadGeneration)
        }
    }
}

// Cloud tracks as shelf items; the reason is appended to the artist line when present
internal fun List<TuneslyCloudTrack>.toShelfItems(): List<ShelfItem> = map { track ->
    ShelfItem(
        track.title,
        track.artist + if (track.reason.isNotBlank()) " • ${track.reason}" else "",
        track.artworkUrl.takeIf { it.isNotBlank() }
            ?: "https://i.ytimg.com/vi/${track.trackId}/hqdefault.jpg",
        track.trackId,
        null
    )
}

/**
 * The finally block reports the request as settled whether the fetch succeeded, failed, threw or
 * was cancelled.
 */
private suspend fun loadHomeFeed(
    model: MainViewModel,
    homeIdentity: String,
    loadGeneration: Long
) {
    try {
        // onSuccess and onFailure are inline, so the suspending withContext calls inside them
        // compile; both outcomes are handed over on the main dispatcher.
        com.music.tunesly.data.YtMusicRepository.home()
            .onSuccess { feed ->
                withContext(Dispatchers.Main.immediate) {
                    BackgroundTasks.applyHomeFeed(model, homeIdentity, loadGeneration, feed)
                }
            }
            .onFailure { error ->
                withContext(Dispatchers.Main.immediate) {
                    BackgroundTasks.applyHomeError(model, homeIdentity, loadGeneration, error)
                }
            }
    } finally {
        model.decrementPendingShelves(homeIdentity, loadGeneration)
    }
}

/**
 * Unlike the home feed, this does not report a settled request; a failed result goes to
 * loadRecentlyPlayedFailure on the main dispatcher.
 */
private suspend fun loadRecentlyPlayed(
    model: MainViewModel,
    homeIdentity: String,
    loadGeneration: Long
) {
    com.music.tunesly.data.YtMusicRepository.homeRecentlyPlayed()
        .onSuccess { shelf ->
            withContext(Dispatchers.Main.immediate) {
                BackgroundTasks.applyRecentlyPlayedShelf(model, homeIdentity, loadGeneration, shelf)
            }
        }
        .onFailure {
            withContext(Dispatchers.Main.immediate) {
                model.finishRecentlyPlayedLoad(homeIdentity, loadGeneration)
            }
        }
}

private suspend fun loadDiscoverForYou(
    model: MainViewModel,
    homeIdentity: String,
    loadGeneration: Long
) {
    try {
        // getOrNull turns a failed result into null, so a failure and an empty list both leave out
        // the shelf, and any thrown exception is swallowed by the catch below.
        val cloudRecs = com.music.tunesly.data.tuneslycloud.TuneslyCloudManager.getDiscoverRecommendations(15).getOrNull()
        if (!cloudRecs.isNullOrEmpty()) {
            // The generation is checked after the network call, because the wait may outlast the
            // load that started it.
            if (!model.isCurrentHomeLoad(homeIdentity, loadGeneration)) return
            val shelf = HomeShelf(
                "Discover For You",
                cloudRecs.map { rec ->
                    ShelfItem(
                        rec.title,
                        rec.artist + if (rec.reason.isNotBlank()) " • ${rec.reason}" else "",
                        rec.artworkUrl.takeIf { it.isNotBlank() }
                                ?: "https://i.ytimg.com/vi/${rec.trackId}/hqdefault.jpg",
                        rec.trackId,
                        null
                    )
                },
                "Fresh picks from your taste profile"
            )
            // Published from the current dispatcher, unlike the feed results, which switch to Main
            // first.
            model.publishHomeShelves(listOf(shelf), prepend = true)
        }
    } catch (e: Exception) {}
}

private suspend fun loadMadeForYou(
    model: MainViewModel,
    homeIdentity: String,
    loadGeneration: Long
) {
    try {
        // Returns early without a cloud login, which is why the caller launches this one without
        // checking.
        if (!com.music.tunesly.data.tuneslycloud.TuneslyCloudManager.isLoggedIn()) return
        val cloudRecs = com.music.tunesly.data.tuneslycloud.TuneslyCloudManager.getForYouRecommendations(20).getOrNull()
        if (!cloudRecs.isNullOrEmpty()) {
            if (!model.isCurrentHomeLoad(homeIdentity, loadGeneration)) return

            val madeForYouShelf = HomeShelf(
                "Made For You",
                cloudRecs.map { rec ->
                    ShelfItem(
                        rec.title,
                        rec.artist + if (rec.reason.isNotBlank()) " • ${rec.reason}" else "",
                        rec.artworkUrl.takeIf { it.isNotBlank() }
                            ?: "https://i.ytimg.com/vi/${rec.trackId}/hqdefault.jpg",
                        rec.trackId,
                        null
                    )
                },
                "Picked for you"
            )
            // False only when every reason contains "Popular on Tunesly", in any case; for
            // example, reasons [Popular on Tunesly, Because you liked X] give true.
            val hasRealSignals = cloudRecs.any { !it.reason.contains("Popular on Tunesly", ignoreCase = true) }
            model.publishHomeShelves(listOf(madeForYouShelf), prepend = hasRealSignals)
        }
    } catch (e: Exception) {}
}

private suspend fun loadTrending(
    model: MainViewModel,
    homeIdentity: String,
    loadGeneration: Long
) {
    try {
        // Trending items keep the plain artist line; no reason is appended here.
        val trendingTracks = com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
            .getTrendingRecommendations(20).getOrNull()
        if (!trendingTracks.isNullOrEmpty()) {
            if (!model.isCurrentHomeLoad(homeIdentity, loadGeneration)) return
            val shelf = HomeShelf(
                "Trending on Tunesly",
                trendingTracks.map { track ->
                    ShelfItem(
                        track.title,
                        track.artist,
                        track.artworkUrl.takeIf { it.isNotBlank() }
                            ?: "https://i.ytimg.com/vi/${track.trackId}/hqdefault.jpg",
                        track.trackId,
                        null
                    )
                },
                "Community favorites"
            )
            // The flag is true exactly when the cloud account is not logged in, checked again at
            // publish time rather than at launch.
            model.publishHomeShelves(
                listOf(shelf),
                prepend = !com.music.tunesly.data.tuneslycloud.TuneslyCloudManager.isLoggedIn()
            )
        }
    } catch (e: Exception) {}
}
