/*
 * Lays out the landscape player's controls from values captured at construction, so a changed
 * song, like status or flag needs a new instance, while the State and MutableState holders are
 * read again on each recomposition. Content() shows an optional source header, then the title and
 * artist, then hands most captured values positionally to NowPlayingControlsColumnLambda, whose
 * Content() draws the shared controls. The like, add and more buttons are passed into that column
 * as a composable slot, so the column decides where they appear.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.music.tunesly.data.model.LikeStatus
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.TransitionWindow
import com.music.tunesly.playback.PlaybackPosition

/**
 * Landscape controls column: the "Playing from" header, title and artist, like/add/more, then the
 * same controls column as in portrait (lyric strip, scrubber, transport, volume, output).
 */
class LandscapeControlsLambda(
    private val song: Song,
    private val sourceLabel: String,
    private val onOpenSource: () -> Unit,
    private val headerHiddenState: State<Boolean>,
    private val showLikeButton: Boolean,
    private val likeStatus: LikeStatus,
    private val onLike: () -> Unit,
    private val onAddToPlaylist: () -> Unit,
    private val onMore: () -> Unit,
    private val onLyricLineClick: (Any?) -> Unit,
    private val onLyricsAction: (Any?, Any?) -> Unit,
    private val lyricsSettingsState: MutableState<Boolean>,
    private val lyricsLoadedState: State<Boolean>,
    private val translationUi: LyricsTranslationUi,
    private val lyricPlayhead: LyricPlayhead,
    private val isPlaying: Boolean,
    private val playbackPosition: PlaybackPosition,
    private val durationMs: Long,
    private val hasLyrics: Boolean,
    private val lyricsSource: String,
    private val onOpenLyrics: () -> Unit,
    private val livePosition: () -> Long,
    private val isBuffering: Boolean,
    private val scrub: PlayerScrub,
    private val onSeekTo: (Any?) -> Unit,
    private val onSeekFinished: () -> Unit,
    private val versionAlignment: State<Boolean>,
    private val controlsPinnedState: MutableState<Boolean>,
    private val smartTransitionWindow: State<TransitionWindow?>,
    private val shuffleEnabled: Boolean,
    private val lockedByParty: Boolean,
    private val hasPrevious: Boolean,
    private val hasNext: Boolean,
    private val onPreviousTrack: () -> Unit,
    private val onTogglePlay: () -> Unit,
    private val onNextTrack: () -> Unit,
    private val previousAlwaysEnabledState: State<Boolean>,
    private val volumeUnavailableState: State<Boolean>,
    private val playerVolume: PlayerVolume,
    private val onVolumeChange: (Any?) -> Unit,
    private val onOpenOutput: () -> Unit,
) {
    // Reads headerHiddenState and versionAlignment during composition, so a write to either
    // recomposes this body; plain fields change only with a new instance.
    @Composable
    fun Content() {
        // The 16 dp horizontal padding applies to every child, including the shared controls
        // column.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // While headerHiddenState is true the header is dropped and the title becomes the
            // first row.
            if (!headerHiddenState.value) {
                // The clickable comes before the padding in the chain, so the 4 dp vertical
                // padding is part of the area that calls onOpenSource.
                Text(
                    "Playing from $sourceLabel", Modifier.clickable(onClick = onOpenSource).padding(vertical = 4.dp),
                    color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium,
                )
            }
            // Title and artist each keep to one line and end in an ellipsis, so a long name never
            // pushes the controls down.
            Text(song.title, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The artist uses the same 70% white as the header, leaving the bold title as the only
            // full-white text.
            Text(song.artist, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The same positional inputs as the portrait deck; controls are busy while a version
            // alignment runs or the track buffers. The smart transition window is read by the column.
            NowPlayingControlsColumnLambda(
                { false }, { 1f }, false, LocalDensity.current, remember { mutableStateOf(IntSize.Zero) }, translationUi,
                song, lyricPlayhead, isPlaying, playbackPosition, durationMs, hasLyrics, lyricsSource,
                onOpenLyrics, livePosition, versionAlignment.value || isBuffering, scrub, onSeekTo, onSeekFinished,
                shuffleEnabled, isBuffering, lockedByParty, hasPrevious, hasNext, onPreviousTrack, onTogglePlay, onNextTrack,
                playerVolume, onVolumeChange, onOpenOutput,
                {
                    // This Row is passed as a composable lambda, so it runs wherever the controls
                    // column places its slot, not at this point in the Column.
                    Row {
                        // Without showLikeButton only Add and More remain in the row.
                        if (showLikeButton) {
                            // Only LikeStatus.LIKE shows Liked; any other status shows Like, and a
                            // tap calls onLike in both cases.
                            TextButton(onLike) { Text(if (likeStatus == LikeStatus.LIKE) "Liked" else "Like", color = Color.White) }
                        }
                        // Add and More are always shown and call their callbacks directly.
                        TextButton(onAddToPlaylist) { Text("Add", color = Color.White) }
                        TextButton(onMore) { Text("More", color = Color.White) }
                    }
                },
                lyricsSettingsState, lyricsLoadedState, lyricsSettingsState, controlsPinnedState,
                remember { mutableStateOf(lastControlSpread) }, previousAlwaysEnabledState, volumeUnavailableState,
            ).Content()
        }
    }
}
