/*
 * Composes the now playing control column: an outer column wraps an inner column that is capped at
 * the player's maximum width. The outer column's graphics layer is driven by the position and
 * duration providers, and its size callback by the overlay flag, density and size state. Inside,
 * the loading and lyrics-panel states choose one of three slots: the lyric strip, a blank
 * placeholder line or a status line. The scrubber, the transport row, the volume row or its
 * placeholder, and the supplied content follow, with fixed spacers between them. Remembered
 * lambdas are rebuilt only when the values they capture change, and every node and group opened
 * here is closed in the reverse of its opening order.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.pager.`PagerKt$$ExternalSyntheticLambda0`
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.settings.TransitionWindow
import com.music.tunesly.playback.PlaybackPosition
import kotlin.ResultKt

/** Column with the lyric strip, scrubber, transport row and volume row of the now playing screen. */
class NowPlayingControlsColumnLambda(
    @JvmField val positionProvider: () -> Long,
    @JvmField val durationProvider: () -> Long,
    @JvmField val showOverlay: Boolean,
    @JvmField val density: Density,
    @JvmField val sizeState: MutableState<IntSize>,
    @JvmField val lyricsUi: LyricsTranslationUi,
    @JvmField val song: Song,
    @JvmField val playhead: LyricPlayhead,
    @JvmField val advanceEnabled: Boolean,
    @JvmField val playbackPosition: PlaybackPosition,
    @JvmField val positionMs: Long,
    @JvmField val showTranslation: Boolean,
    @JvmField val lyricLanguage: String,
    @JvmField val onLyricClick: () -> Unit,
    @JvmField val onSeek: () -> Unit,
    @JvmField val scrubEnabled: Boolean,
    @JvmField val scrub: PlayerScrub,
    @JvmField val onScrubFinished: (Boolean) -> Unit,
    @JvmField val onScrubStart: () -> Unit,
    @JvmField val controlsEnabled: Boolean,
    @JvmField val hasRepeat: Boolean,
    @JvmField val isLocked: Boolean,
    @JvmField val hasShuffle: Boolean,
    @JvmField val hasNext: Boolean,
    @JvmField val onPrevious: () -> Unit,
    @JvmField val onPlayPause: () -> Unit,
    @JvmField val onNext: () -> Unit,
    @JvmField val volume: PlayerVolume,
    @JvmField val onVolumeChange: (Float) -> Unit,
    @JvmField val onVolumeDone: () -> Unit,
    @JvmField val content: ComposableLambdaImpl,
    @JvmField val isLoading: MutableState<Boolean>,
    @JvmField val showLyricsPanel: State<Boolean>,
    @JvmField val statusState: MutableState<Boolean>,
    @JvmField val smartTransitionEnabled: MutableState<Boolean>,
    @JvmField val statusHeight: MutableState<Dp>,
    @JvmField val repeatActive: State<Boolean>,
    @JvmField val volumeCollapsed: State<Boolean>,
) : Function2<Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // Runs the body unless the change flags allow skipping (their low two bits equal 2 and
        // execution is not forced), in which case the whole group is passed over at the else
        // branch.
        if (impl.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val horizontal = Alignment.CenterHorizontally
            // Uses the non-short-circuit `or` so both `changed` checks always run; each one reads
            // a slot, and skipping one would shift every later remembered value.
            val layerChanged = impl.changed(positionProvider) or impl.changed(durationProvider)
            var layerBlock = impl.rememberedValue()
            val empty = Composer.Empty
            // The layer block is built on first composition, when the slot still holds
            // `Composer.Empty`, or when either provider instance changed; otherwise the same
            // instance is handed to `graphicsLayer` again.
            if (layerChanged || layerBlock === empty) {
                layerBlock = NowPlayingLayerLambda(positionProvider, durationProvider, 2)
                impl.updateRememberedValue(layerBlock)
            }
            val companion = Modifier
            val layered = ColorKt.graphicsLayer(companion, layerBlock as (GraphicsLayerScope) -> Unit)
            val sizeChanged = impl.changed(showOverlay) or impl.changed(density) or impl.changed(sizeState)
            var sizeBlock = impl.rememberedValue()
            if (sizeChanged || sizeBlock === empty) {
                // The size callback captures density, sizeState and showOverlay, and is rebuilt
                // when any of the three changes.
                sizeBlock = `PagerKt$$ExternalSyntheticLambda0`(2, density, sizeState, showOverlay)
                impl.updateRememberedValue(sizeBlock)
            }
            val sized = RulerKt.onSizeChanged(layered, sizeBlock as (IntSize) -> Unit)
            val top = Arrangement.Top

            // Outer column node
            val outerPolicy = ColumnKt.columnMeasurePolicy(top, horizontal, impl, 48)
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
            Updater.set_impl(impl, outerPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater.set_impl(impl, outerLocals, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            Updater.init_impl(impl, outerKeyHash, setKeyHash)
            val deactivatedAssertion = ComposeUiNode.ApplyOnDeactivatedNodeAssertion
            Updater.reconcile_impl(impl, deactivatedAssertion)
            val setModifier = ComposeUiNode.SetModifier
            Updater.set_impl(impl, outerModifier, setModifier)

            // Inner column node, limited to the player's maximum width
            val innerModifier = SizeKt.fillMaxWidth(
                SizeKt.`widthIn_VpY3zN4$default`(companion, NowPlayingScreenKt.PLAYER_MAX_WIDTH),
                1.0f,
            )
            // The inner column repeats the outer node setup, with the width-capped modifier in
            // place of the layered one.
            val innerPolicy = ColumnKt.columnMeasurePolicy(top, horizontal, impl, 48)
            val innerKeyHash = impl.compositeKeyHashCode.hashCode()
            val innerLocals = impl.currentCompositionLocalScope()
            val innerMaterialized = AbsoluteAlignment.materializeModifier(impl, innerModifier)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            Updater.set_impl(impl, innerPolicy, setMeasurePolicy)
            Updater.set_impl(impl, innerLocals, setLocals)
            Updater.init_impl(impl, innerKeyHash, setKeyHash)
            Updater.reconcile_impl(impl, deactivatedAssertion)
            Updater.set_impl(impl, innerMaterialized, setModifier)

            // The loading and lyrics-panel checks pick exactly one of three slots. Not loading
            // with the panel shown gives the lyric strip, and not loading with it hidden gives the
            // blank line. Loading shows the status line whatever the panel state. Each unused
            // branch still opens an empty replace group, so the group structure stays the same.
            val loading = isLoading.value
            if (!loading && showLyricsPanel.value) {
                impl.startReplaceGroup(84456796)
                val displayedLyrics = lyricsUi.displayedLyrics
                val videoId = song.videoId
                // The strip advances only when advanceEnabled is set and the playback position
                // also reports that it is advancing.
                val advancing = advanceEnabled && playbackPosition.advancing
                PlayerLyricsKt.CurrentLyricStrip(
                    displayedLyrics, videoId, playhead, advancing, positionMs, showTranslation, lyricLanguage,
                    onLyricClick, impl, 12582912,
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(85316891)
                impl.end(false)
            }
            if (!isLoading.value && !showLyricsPanel.value) {
                impl.startReplaceGroup(85416494)
                val titleMedium = (impl.consume(TypographyKt.LocalTypography) as Typography).titleMedium
                // A single non-breaking space in titleMedium style takes up one text line. It uses
                // the same offset and padding as the status line, so this slot has a comparable
                // height whether or not loading is in progress.
                TextKt.Text__4IGK_g(
                    "\u00a0",
                    OffsetKt.`padding_VpY3zN4$default`(
                        0.0f, 4f, 1,
                        OffsetKt.`offset_VpY3zN4$default`(0.0f, 6f, 1, SizeKt.fillMaxWidth(companion, 1.0f)),
                    ),
                    0L, 0L, null, 0L, null, null, 0L, 0, false, 1, 0, null, titleMedium, impl, 54, 3072, 57340,
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(85819835)
                impl.end(false)
            }
            if (isLoading.value) {
                impl.startReplaceGroup(85870210)
                val status = lyricsUi.status
                var onChange = impl.rememberedValue()
                // Remembered without keys, so the lambda built on first composition, with the
                // statusState captured then, is kept for the life of this group.
                if (onChange === empty) {
                    onChange = AudioOutputSheetStateLambda(statusState, 11)
                    impl.updateRememberedValue(onChange)
                }
                PlayerLyricsKt.LyricsStatusWithChange(
                    status,
                    onChange as () -> Unit,
                    OffsetKt.`padding_VpY3zN4$default`(
                        0.0f, 4f, 1,
                        OffsetKt.`offset_VpY3zN4$default`(0.0f, 6f, 1, SizeKt.fillMaxWidth(companion, 1.0f)),
                    ),
                    impl, 432, 0,
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(86294011)
                impl.end(false)
            }

            PlayerHostKt.getPlayerSettings()
            // Collects the smart transition window setting as lifecycle-aware state; a new value
            // recomposes this column.
            val transitionWindowState = ResultKt.collectAsStateWithLifecycle(AppSettings.smartTransitionWindow, impl)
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
            // and controlsEnabled.
            val scrubberLabel = Expect_jvmKt.rememberComposableLambda(
                -1951516845,
                NowPlayingSongLambda(song, controlsEnabled, 1),
                impl,
            )
            PlayerControlsKt.PlayerScrubber(
                onSeek, positionMs, scrubEnabled, showSmartWindow, range, onScrubFinished, onScrubStart,
                scrubberLabel, impl, 12582912,
            )
            // The gap above the transport row is half the status height plus 8, and the gap below
            // it is half plus 12. With a 24 dp status height these are 20 dp and 24 dp.
            val statusHeightValue = statusHeight.value.value
            val half = 2f
            OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, statusHeightValue / half + 8))
            // Repeat is available when controls are enabled or the song has repeat.
            val canRepeat = controlsEnabled || hasRepeat
            // Locking hides both shuffle and next. When unlocked, shuffle appears if it is
            // available or repeat is active.
            val showShuffle = !isLocked && (hasShuffle || repeatActive.value)
            val showNext = !isLocked && hasNext
            PlayerControlsKt.TransportRow(
                advanceEnabled, canRepeat, showShuffle, showNext, onPrevious, onPlayPause, onNext, false,
                impl, 0, 128,
            )
            OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, statusHeight.value.value / half + 12))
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
                PlayerControlsKt.VolumeRow(volumeProvider as () -> Float, onVolumeChange, onVolumeDone, impl, 0)
                impl.end(false)
            } else {
                impl.startReplaceGroup(89304545)
                // Keeps the space of the hidden volume row
                OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, PlayerControlsKt.VOLUME_ROW_HEIGHT))
                impl.end(false)
            }
            OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, 6f))
            // The caller's content goes between a 6 dp spacer and an 18 dp spacer at the bottom of
            // the inner column.
            content.invoke(impl, 6)
            OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, 18f))
            // The first `end(true)` closes the inner column node and the second closes the outer
            // one, matching the two `startReusableNode` calls.
            impl.end(true)
            impl.end(true)
        } else {
            impl.skipToGroupEnd()
        }
    }
}
