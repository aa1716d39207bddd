/*
 * Composable content block that shows the current lyric line for a song. It passes
 * CurrentLyricStrip the displayed lyrics, the song's videoId, the playhead, elapsed time, the
 * playing flag, the label and the click callback. Lyrics count as enabled only when lyricsEnabled
 * is set and the position is advancing.
 */
package com.music.tunesly.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.currentComposer
import com.music.tunesly.data.model.Song
import com.music.tunesly.playback.PlaybackPosition

private class NowPlayingLyricStripLambda(
    private val translationUi: LyricsTranslationUi,
    private val song: Song,
    private val playhead: LyricPlayhead,
    private val lyricsEnabled: Boolean,
    private val position: PlaybackPosition,
    private val elapsed: Long,
    private val playing: Boolean,
    private val label: String,
    private val onLineClick: () -> Any?
) {
    @Composable
    @OptIn(InternalComposeApi::class)
    fun Content() {
        // The composer and change flags that the two-argument form received.
        val target: Any? = currentComposer
        val target2: Any? = 0
        val composer = target as Composer
        val changed = target2 as Int
        // When shouldExecute returns false, nothing is emitted and the composer skips to the group
        // end, keeping the earlier output.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            CurrentLyricStrip(
                translationUi.displayedLyrics,
                song.videoId,
                playhead,
                lyricsEnabled && position.advancing,
                elapsed,
                playing,
                label,
                onLineClick,
            )
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
