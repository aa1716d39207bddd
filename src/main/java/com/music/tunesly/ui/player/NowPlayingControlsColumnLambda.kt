/*
 * Composes the now playing control column: an outer column wraps an inner column that is capped at
 * the player's maximum width. The outer column's graphics layer is driven by the fade flag and
 * fraction, and its size callback by the canvas flag, density and size state. Inside, the
 * status-line and lyrics-loaded states choose one of three slots: the lyric strip, a blank
 * placeholder line or a status line. The scrubber, the transport row, the volume row or its
 * placeholder, and the supplied content follow, with fixed spacers between them. Remembered
 * lambdas are rebuilt only when the values they capture change, and every node and group opened
 * here is closed in the reverse of its opening order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.music.tunesly.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.settings.TransitionWindow
import com.music.tunesly.playback.PlaybackPosition

/** Column with the lyric strip, scrubber, transport row and volume row of the now playing screen. */
/*
 * What the positional captures mean: fadeActive and fadeFraction drive the column's fade
 * (NowPlayingFadeLambda: the first returns whether the fade applies, the second the visible
 * fraction); durationMs is the track length; livePosition returns the playback position in ms;
 * onScrubFinished gets the scrub target in ms and onSeekFinished runs after it; isPlaying is
 * "playing"; TransportRow gets (playing, shuffle on or buffering, can go back, can go forward, previous,
 * play/pause, next); onOpenOutput opens the audio output sheet.
 */
class NowPlayingControlsColumnLambda(
    @JvmField val fadeActive: () -> Any?,
    @JvmField val fadeFraction: () -> Any?,
    @JvmField val hasCanvas: Boolean,
    @JvmField val density: Density,
    @JvmField val sizeState: MutableState<IntSize>,
    @JvmField val lyricsUi: LyricsTranslationUi,
    @JvmField val song: Song,
    @JvmField val playhead: LyricPlayhead,
    @JvmField val isPlaying: Boolean,
    @JvmField val playbackPosition: PlaybackPosition,
    @JvmField val durationMs: Long,
    @JvmField val hasLyrics: Boolean,
    @JvmField val lyricsSource: String,
    @JvmField val onLyricClick: () -> Unit,
    @JvmField val livePosition: () -> Long,
    @JvmField val controlsBusy: Boolean,
    @JvmField val scrub: PlayerScrub,
    @JvmField val onScrubFinished: (Long) -> Unit,
    @JvmField val onSeekFinished: () -> Unit,
    @JvmField val shuffleOn: Boolean,
    @JvmField val isBuffering: Boolean,
    @JvmField val isLocked: Boolean,
    @JvmField val hasPrevious: Boolean,
    @JvmField val hasNext: Boolean,
    @JvmField val onPrevious: () -> Unit,
    @JvmField val onPlayPause: () -> Unit,
    @JvmField val onNext: () -> Unit,
    @JvmField val volume: PlayerVolume,
    @JvmField val onVolumeChange: (Float) -> Unit,
    @JvmField val onOpenOutput: () -> Unit,
    @JvmField val content: @Composable () -> Unit,
    @JvmField val showStatusLine: MutableState<Boolean>,
    @JvmField val lyricsLoaded: State<Boolean>,
    @JvmField val statusState: MutableState<Boolean>,
    @JvmField val smartTransitionEnabled: MutableState<Boolean>,
    @JvmField val statusHeight: MutableState<Dp>,
    @JvmField val previousAlwaysEnabled: State<Boolean>,
    @JvmField val volumeCollapsed: State<Boolean>,
) {

    /** The column's content; Compose skips it when its inputs are unchanged. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    @OptIn(InternalComposeApi::class)
    fun Content() {
        // The composer and change flags that the two-argument form received.
        val composer = currentComposer
        val changed = 0
        val impl = composer as ComposerImpl
        // Runs the body unless the change flags allow skipping (their low two bits equal 2 and
        // execution is not forced), in which case the whole group is passed over at the else
        // branch.
        if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
            val horizontal = Alignment.CenterHorizontally
            // Uses the non-short-circuit `or` so both `changed` checks always run; each one reads
            // a slot, and skipping one would shift every later remembered value.
            val layerChanged = impl.changed(fadeActive) or impl.changed(fadeFraction)
            var layerBlock = impl.rememberedValue()
            val empty = Composer.Empty
            // The layer block is built on first composition, when the slot still holds
            // `Composer.Empty`, or when either provider instance changed; otherwise the same
            // instance is handed to `graphicsLayer` again.
            if (layerChanged || layerBlock === empty) {
                layerBlock = NowPlayingFadeLambda(fadeActive, fadeFraction, 2)
                impl.updateRememberedValue(layerBlock)
            }
            val companion = Modifier
            val layered = companion.graphicsLayer(layerBlock as (GraphicsLayerScope) -> Unit)
            val sizeChanged = impl.changed(hasCanvas) or impl.changed(density) or impl.changed(sizeState)
            var sizeBlock = impl.rememberedValue()
            if (sizeChanged || sizeBlock === empty) {
                // The size callback captures density, sizeState and hasCanvas, and is rebuilt
                // when any of the three changes.
                sizeBlock = { size: IntSize -> if (!hasCanvas) sizeState.value = size }
                impl.updateRememberedValue(sizeBlock)
            }
            val sized = layered.onSizeChanged(sizeBlock as (IntSize) -> Unit)
            val top = Arrangement.Top

            // Outer column node
            val outerPolicy = columnMeasurePolicy(top, horizontal)
            val outerKeyHash = impl.compositeKeyHashCode.hashCode()
            val outerLocals = impl.currentCompositionLocalScope()
            val outerModifier = AbsoluteAlignment.materializeModifier(impl, sized)
            val constructor = ComposeUiNode.Constructor
            // Creates a new layout node when inserting; on recomposition the existing node at this
            // position is reused.
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            // `set_impl` writes the measure policy, composition locals and modifier only on
            // creation or when the value differs. `init_impl` writes the key hash only on
            // creation, and `reconcile_impl` runs on every pass.
            Updater<ComposeUiNode>(impl).set(outerPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater<ComposeUiNode>(impl).set(outerLocals, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            Updater<ComposeUiNode>(impl).set(outerKeyHash, setKeyHash)
            val setModifier = ComposeUiNode.SetModifier
            Updater<ComposeUiNode>(impl).set(outerModifier, setModifier)

            // Inner column node, limited to the player's maximum width
            val innerModifier = companion.widthIn(max = PLAYER_MAX_WIDTH).fillMaxWidth(
                1.0f,
            )
            // The inner column repeats the outer node setup, with the width-capped modifier in
            // place of the layered one.
            val innerPolicy = columnMeasurePolicy(top, horizontal)
            val innerKeyHash = impl.compositeKeyHashCode.hashCode()
            val innerLocals = impl.currentCompositionLocalScope()
            val innerMaterialized = AbsoluteAlignment.materializeModifier(impl, innerModifier)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            Updater<ComposeUiNode>(impl).set(innerPolicy, setMeasurePolicy)
            Updater<ComposeUiNode>(impl).set(innerLocals, setLocals)
            Updater<ComposeUiNode>(impl).set(innerKeyHash, setKeyHash)
            Updater<ComposeUiNode>(impl).set(innerMaterialized, setModifier)

            // The loading and lyrics-panel checks pick exactly one of three slots. Not loading
            // with the panel shown gives the lyric strip, and not loading with it hidden gives the
            // blank line. Loading shows the status line whatever the panel state. Each unused
            // branch still opens an empty replace group, so the group structure stays the same.
            val loading = showStatusLine.value
            if (!loading && lyricsLoaded.value) {
                impl.startReplaceGroup(84456796)
                val displayedLyrics = lyricsUi.displayedLyrics
                val videoId = song.videoId
                // The strip advances only when isPlaying is set and the playback position
                // also reports that it is advancing.
                val advancing = isPlaying && playbackPosition.advancing
                // The strip reads the live playback position.
                val positionMs = playbackPosition.positionMs
                CurrentLyricStrip(
                    displayedLyrics, videoId, playhead, advancing, positionMs, hasLyrics, lyricsSource,
                    onLyricClick,
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(85316891)
                impl.end(false)
            }
            if (!showStatusLine.value && !lyricsLoaded.value) {
                impl.startReplaceGroup(85416494)
                val typography: Typography = MaterialTheme.typography
                val titleMedium = typography.titleMedium
                // A single non-breaking space in titleMedium style takes up one text line. It uses
                // the same offset and padding as the status line, so this slot has a comparable
                // height whether or not loading is in progress.
                Text(
                    "\u00a0",
                    companion.fillMaxWidth().offset(y = 6.dp).padding(
                        vertical = 4.dp
                    ),
                    maxLines = 1, style = titleMedium,
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(85819835)
                impl.end(false)
            }
            if (showStatusLine.value) {
                impl.startReplaceGroup(85870210)
                val status = lyricsUi.status
                var onChange = impl.rememberedValue()
                // Remembered without keys, so the lambda built on first composition, with the
                // statusState captured then, is kept for the life of this group.
                if (onChange === empty) {
                    onChange = AudioOutputSheetAction(statusState, 11)
                    impl.updateRememberedValue(onChange)
                }
                LyricsStatusWithChange(
                    status,
                    onChange as () -> Unit,
                    companion.fillMaxWidth().offset(y = 6.dp).padding(
                        vertical = 4.dp
                    ),
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(86294011)
                impl.end(false)
            }

            // Collects the smart transition window setting as lifecycle-aware state; a new value
            // recomposes this column.
            val transitionWindowState = AppSettings.smartTransitionWindow.collectAsStateWithLifecycle()
            val smartEnabled = smartTransitionEnabled.value
            // The smart window band is shown only when smart transition is enabled and no scrub is
            // in progress.
            val showSmartWindow = smartEnabled && !scrub.scrubbing
            // The smart transition window is hidden while scrubbing or when it is empty
            var window = transitionWindowState.value as TransitionWindow?
            val range: ClosedFloatingPointRange<Float>?
            if (window != null) {
                // The window becomes null while scrubbing or when its end is not after its start.
                // For example, start 0.8 and end 0.8 give no range, while start 0.7 and end 0.9
                // give the range 0.7..0.9.
                if (scrub.scrubbing || !(window.end > window.start)) {
                    window = null
                }
                if (window != null) {
                    val start = window.start
                    val end = window.end
                    range = start..end
                } else {
                    range = null
                }
            } else {
                range = null
            }
            // The scrubber label is a keyed, remembered composable lambda that captures the song
            // and shuffleOn.
            val scrubberLabel = NowPlayingSongLambda(song, shuffleOn, 1)
            PlayerScrubber(
                livePosition, durationMs, controlsBusy, showSmartWindow, range, onScrubFinished, onSeekFinished,
                { scrubberLabel.Content() },
            )
            // The gap above the transport row is half the status height plus 8, and the gap below
            // it is half plus 12. With a 24 dp status height these are 20 dp and 24 dp.
            val statusHeightValue = statusHeight.value.value
            val half = 2f
            Spacer(companion.height((statusHeightValue / half + 8).dp))
            // The row is highlighted while shuffle is on or the song is buffering.
            val highlight = shuffleOn || isBuffering
            // Locking hides both previous and next. When unlocked, previous appears if there is
            // one or it is always offered.
            val showPrevious = !isLocked && (hasPrevious || previousAlwaysEnabled.value)
            val showNext = !isLocked && hasNext
            TransportRow(
                isPlaying, highlight, showPrevious, showNext, onPrevious, onPlayPause, onNext, false,
            )
            Spacer(companion.height((statusHeight.value.value / half + 12).dp))
            // A collapsed volume row is replaced by a spacer of VOLUME_ROW_HEIGHT, so the content
            // below stays at the same offset.
            if (!volumeCollapsed.value) {
                impl.startReplaceGroup(89026723)
                // VolumeRow gets a `() -> Float` wrapping the volume object instead of a plain
                // value; the wrapper is rebuilt only when that object changes.
                val volumeChanged = impl.changed(volume)
                var volumeProvider = impl.rememberedValue()
                if (volumeChanged || volumeProvider === empty) {
                    volumeProvider = NowPlayingVolumeLambda(volume, 1)
                    impl.updateRememberedValue(volumeProvider)
                }
                VolumeRow(
                    volumeProvider as () -> Float, onVolumeChange, onOpenOutput
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(89304545)
                // Keeps the space of the hidden volume row
                Spacer(companion.height(VOLUME_ROW_HEIGHT))
                impl.end(false)
            }
            Spacer(companion.height(6.dp))
            // The caller's content goes between a 6 dp spacer and an 18 dp spacer at the bottom of
            // the inner column.
            content()
            Spacer(companion.height(18.dp))
            // The first `end(true)` closes the inner column node and the second closes the outer
            // one, matching the two `startReusableNode` calls.
            impl.end(true)
            impl.end(true)
        } else {
            impl.skipToGroupEnd()
        }
    }
}
