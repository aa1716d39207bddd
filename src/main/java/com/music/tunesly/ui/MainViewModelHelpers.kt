/*
 * Private suspend helpers that MainViewModel uses to load the home screen, run a scroll animation,
 * look up lyrics and replay a cached track. The similar-artist shelf and the lyrics identification
 * swallow failures, so a failed lookup ends quietly instead of failing the caller. A shelf is
 * published only while the home load named by identity and generation is still current. Lyrics
 * come from the embedded tags of a local file first, then from the repository. The result is
 * handed to the service on the main thread.
 */
// runScrollAnimation carries Compose's internal scroll types.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.tunesly.ui

import android.net.Uri
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.BringIntoViewRequestPriorityQueue
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.media3.common.MediaItem
import com.music.tunesly.data.lyrics.BiniLyrics
import com.music.tunesly.data.lyrics.EmbeddedLyrics
import com.music.tunesly.data.lyrics.LrcLine
import com.music.tunesly.data.lyrics.LyricsRepository
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.playback.PlaybackService
import com.music.tunesly.playback.artistGraphTracks
import com.music.tunesly.privateField
import com.music.tunesly.setPrivateField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException

internal suspend fun loadSimilarArtistShelf(
    model: MainViewModel,
    primaryArtist: String,
    primaryLang: String,
    identity: String,
    generation: Long,
) {
    // Any failure while fetching the artist graph returns without publishing, so the stale-load
    // check below is never reached.
    val tracks = try {
        artistGraphTracks(primaryArtist, primaryLang)
    } catch (_: Exception) {
        return
    }
    try {
        val candidates = tracks.take(15)
        // This is checked after the fetch because a newer home load may have started while it
        // ran; for example, 40 tracks give 15 items, and zero tracks publish nothing.
        if (candidates.isEmpty() || !model.isCurrentHomeLoad(identity, generation)) return
        // The setting only picks the heading wording, and the items are the same either way.
        val title = if (AppSettings.useClassicSuggestions.value)
            "Fans of $primaryArtist Also Like" else "Because You Listen to $primaryArtist"
        val subtitle = "Similar artists • $primaryLang"
        val shelf = HomeShelf(
            title = title,
            subtitle = subtitle,
            items = candidates.map { s ->
                ShelfItem(s.title, s.artist, s.thumbnailUrl, s.videoId, null)
            },
        )
        model.publishHomeShelves(listOf(shelf), prepend = true)
    } catch (_: Exception) {
        // Non-critical — the shelf is just skipped
    }
}

private suspend fun CoroutineScope.runScrollAnimation(
    node: ContentInViewNode,
    state: UpdatableAnimationState,
    spec: BringIntoViewSpec,
    generation: Long,
) {
    with(node) {
        val requests = bringIntoViewRequests
        val currentJob = coroutineContext.job

        try {
            // The flag is set before scrolling and cleared on both exit paths, so it is true only
            // while the scroll is running.
            isAnimationRunning = true
            scrollingLogic.scroll(MutatePriority.Default) {
                state.value = 0f
                state.animateToZero(beforeFrame = {}, afterFrame = {})
            }

            // This is reached only when the scroll returns normally, so pending requests are
            // resumed before the cleanup below cancels any that are left.
            requests.resumeAndRemoveAll()
        } catch (t: Throwable) {
            isAnimationRunning = false
            // Only a cancellation is handed on to the pending requests
            requests.cancelAndRemoveAll(if (t is CancellationException) t else null)
            trackingFocusedChild = false
            // The throwable is rethrown after the flags are reset, so the caller still sees the
            // failure.
            throw t
        }

        isAnimationRunning = false
        requests.cancelAndRemoveAll(cause = null)
        trackingFocusedChild = false
    }
}

// runScrollAnimation uses members that Compose keeps private in ContentInViewNode (read through LibraryPrivates).
private val ContentInViewNode.bringIntoViewRequests: BringIntoViewRequestPriorityQueue
    get() = privateField("bringIntoViewRequests", ContentInViewNode::class.java)

private val ContentInViewNode.scrollingLogic: ScrollingLogic
    get() = privateField("scrollingLogic", ContentInViewNode::class.java)

private var ContentInViewNode.isAnimationRunning: Boolean
    get() = privateField("isAnimationRunning", ContentInViewNode::class.java)
    set(value) = setPrivateField("isAnimationRunning", value, ContentInViewNode::class.java)

private var ContentInViewNode.trackingFocusedChild: Boolean
    get() = privateField("trackingFocusedChild", ContentInViewNode::class.java)
    set(value) = setPrivateField("trackingFocusedChild", value, ContentInViewNode::class.java)

internal suspend fun identifyLyrics(
    generation: Long,
    primaryArtist: String,
    primaryLang: String,
    videoId: String,
): BiniLyrics.Hit? {
    // Any other Throwable becomes null, which means no hit; a cancellation is handed on.
    return try {
        BiniLyrics.identify(
            generation = generation,
            artistHint = primaryArtist,
            languageHint = primaryLang,
            metadataCacheKey = videoId,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }
}

internal suspend fun loadLyricsForSong(service: PlaybackService, song: Song, generation: Long) {
    var lines: List<LrcLine>? = null
    // A local file is checked for embedded lyrics first, with the read done on the IO dispatcher.
    song.localUri?.let { uri ->
        lines = withContext(Dispatchers.IO) { EmbeddedLyrics.read(service, uri) }
    }
    // Null covers both a song with no local file and a local file with no embedded lyrics.
    if (lines == null) {
        lines = LyricsRepository.lyrics(
            videoId = song.videoId, title = song.title, artist = song.artist,
            albumName = song.albumName, sources = AppSettings.lyricsSources.value,
            order = AppSettings.lyricsSourceOrder.value,
            prioritizeSyllableSync = AppSettings.prioritizeSyllableSync.value,
            generation = generation,
        )?.lines
    }
    // lines may still be null here and is passed to the service unchanged on the main thread.
    withContext(Dispatchers.Main) { service.applyLyrics(lines) }
}

internal suspend fun replayCachedTrack(
    uri: Uri,
    service: PlaybackService,
    id: String,
    item: MediaItem,
    generation: Long,
) {
    // The track is adopted on the caller's dispatcher before the replay switches to the main
    // thread.
    service.adoptCachedTrack(uri)
    withContext(Dispatchers.Main) {
        replayAsManifest(service, id, item, generation)
    }
}

/**
 * Puts [item] (the cached copy) in place of the queue entry [id] of the service's player; when
 * that entry is playing, it continues from the same position. A queue that has moved on since
 * [generation] no longer holds [id], and nothing changes.
 */
private fun replayAsManifest(service: PlaybackService, id: String, item: MediaItem, generation: Long) {
    val player = service.sessions.firstOrNull()?.player ?: return
    val index = (0 until player.mediaItemCount).firstOrNull { player.getMediaItemAt(it).mediaId == id } ?: return
    val playing = index == player.currentMediaItemIndex
    val position = player.currentPosition
    player.replaceMediaItem(index, item)
    if (playing) {
        player.seekTo(index, position)
        player.prepare()
    }
}
