/*
 * Builds an "AI Curated Playlists" home shelf from three taste-profile queries run concurrently in
 * the caller's scope. Their results are concatenated, reduced to browse entries, deduplicated by
 * browseId and capped at 12 items. The shelf is published with snapshot caching only while this
 * identity and generation are still the current home load, and any exception abandons it silently.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.taste.UserTasteProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class AiCuratedPlaylistsLoader(
    private val model: MainViewModel,
    private val identity: String?,
    private val generation: Long,
    private val primaryLang: String,
    private val primaryArtist: String?,
    private val currentYear: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val profile = UserTasteProfile.getActiveSessionVibe()
            
            // All three queries start before any await, so they overlap; the await order below
            // only shapes the list order.
            val recentJob = scope.async { UserTasteProfile.queryRecentRotationBlock(primaryLang, primaryArtist, currentYear) }
            val vibeJob = scope.async { UserTasteProfile.queryStructuralBypassBlock(primaryLang, currentYear) }
            val coldStartJob = scope.async { UserTasteProfile.queryColdStartBlock(profile, primaryLang) }
            
            val recentResults = recentJob.await()
            val combinedResults = vibeJob.await() + recentResults
            // Final order is cold-start, then vibe, then recent. Since distinctBy keeps the first
            // occurrence, a browseId returned by both the vibe and recent queries keeps the vibe
            // copy.
            val rawResults = coldStartJob.await() + combinedResults

            val browseItems = rawResults.filterIsInstance<SearchResult.Browse>().map { it.item }

            val deduplicatedPlaylists = browseItems.distinctBy { it.browseId }
            
            val shelfItems = deduplicatedPlaylists.map { item ->
                ShelfItem(
                    title = item.title,
                    subtitle = item.subtitle.ifBlank { "Curated Playlist" },
                    thumbnailUrl = item.thumbnailUrl,
                    browseId = item.browseId,
                    videoId = null
                )
            }

            if (shelfItems.isEmpty() || !model.isCurrentHomeLoad(identity, generation)) return

            // take(12) applies after deduplication, so the shelf shows up to 12 distinct
            // playlists. The mood tag comes from the profile read before the queries started.
            val shelf = HomeShelf(
                title = "✨ AI Curated Playlists",
                items = shelfItems.take(12),
                subtitle = "Auto-picked for your taste • ${profile.moodTag}"
            )

            model.publishHomeShelves(listOf(shelf), prepend = true)
        } catch (e: Exception) {}
    }
}
