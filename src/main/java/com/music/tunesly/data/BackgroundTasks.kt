/*
 * Runs the work that background coroutines hand off: measuring an average bitrate for a cached
 * URI, and applying Home feed, error and recently-played results to MainViewModel. Each Home
 * method first passes its key and nowMs to model.isCurrentHomeLoad and returns without changes if
 * that check fails. Results are written straight to the model's state flows or through
 * publishHomeShelvesOnMain.
 */
package com.music.tunesly.data

import android.net.Uri
import com.music.tunesly.data.model.HomeFeed
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.UiState
import com.music.tunesly.playback.AudioCache
import com.music.tunesly.playback.PlaybackService
import com.music.tunesly.ui.MainViewModel
import java.util.Locale

/** Bodies of background coroutines: bitrate measurement and Home feed load results. */
internal object BackgroundTasks {
    fun measureBitrate(uri: Uri, key: String, durationMs: Long, service: PlaybackService) {
        val pending = service.measuringBitrate
        try {
            val bytes = AudioCache.contentLengthOf(uri)
            if (bytes <= 0) return
            if (durationMs <= 0) return
            // Average bitrate over the measured duration.
            val bps = (bytes * 8L / durationMs).toInt()
            if (bps > 0) service.measuredBitrateCache.put(key, bps)
        } finally {
            pending.remove(key)
        }
    }

    fun applyHomeFeed(model: MainViewModel, key: String, nowMs: Long, feed: HomeFeed) {
        if (!model.isCurrentHomeLoad(key, nowMs)) return
        model.homeContinuation = feed.continuation
        // Shelves seeded from the warm snapshot are removed by lowercase title before the fresh
        // shelves are published. The set is then cleared, so the removal happens once per set.
        if (model.homeWarmSnapshotTitles.isNotEmpty()) {
            val current = model._home.value
            val base = if (current is UiState.Success) current.data else emptyList()
            val fresh = base.filterNot {
                model.homeWarmSnapshotTitles.contains(it.title.lowercase(Locale.ROOT))
            }
            model.homeWarmSnapshotTitles = emptySet()
            model._home.value = UiState.Success(fresh)
        }
        model.publishHomeShelvesOnMain(feed.shelves, prepend = false)
    }

    fun applyHomeError(model: MainViewModel, key: String, nowMs: Long, throwable: Throwable) {
        if (!model.isCurrentHomeLoad(key, nowMs)) return
        // An error is shown only when no content is displayed, so existing shelves stay on screen.
        if (model._home.value is UiState.Success) return
        model._home.value = UiState.Error(model.friendly(throwable))
    }

    fun applyRecentlyPlayedShelf(model: MainViewModel, key: String, nowMs: Long, shelf: HomeShelf?) {
        if (!model.isCurrentHomeLoad(key, nowMs)) return
        // Loading ends even when shelf is null; a non-null shelf is published with prepend =
        // true.
        model._homeRecentlyPlayedLoading.value = false
        if (shelf != null) {
            model.publishHomeShelvesOnMain(listOf(shelf), prepend = true)
        }
    }
}
