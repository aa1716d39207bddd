/*
 * Builds the artwork area of the now playing screen by extending the caller's modifier and passing
 * it, with the image request and load callbacks, to LandscapeArtwork. The chain adds, in order, a
 * position callback for the dock frame when a dock exists, a draw-with-content block, the given
 * trailing modifier, a graphics layer animated from the animatable and state, and a click handler.
 * Lambdas are kept in remembered slots and rebuilt only when their captured values change. The
 * interaction source and the click lambda are created once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.music.tunesly.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
// The library's MutableInteractionSourceImpl is private to its file; its public factory and interface take the name.
import androidx.compose.foundation.interaction.MutableInteractionSource as MutableInteractionSourceImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import coil3.compose.AsyncImagePainter
import androidx.compose.ui.layout.positionInWindow
import coil3.request.ImageRequest
import com.music.tunesly.MainActivityDrawLambda
import com.music.tunesly.data.canvas.CanvasArtwork
import com.music.tunesly.data.model.Song
import com.music.tunesly.ui.replay.CanvasTapLayerLambda
import com.music.tunesly.ui.screens.ArtworkClickLambda
import kotlin.reflect.KFunction

/** Artwork content of the now playing screen, drawn into the given artwork modifier. */
class NowPlayingArtworkLambda(
    @JvmField val artwork: PlayerArtwork,
    @JvmField val dock: PlayerDock?,
    @JvmField val frame: DockFrame,
    @JvmField val onDockMeasured: () -> Any?,
    @JvmField val onDockDismiss: () -> Any?,
    @JvmField val layer: GraphicsLayer,
    @JvmField val modifierAfter: Modifier,
    @JvmField val state: State<Float>,
    @JvmField val animatable: Animatable<Float, *>,
    @JvmField val clickable: Boolean,
    @JvmField val canvasArtwork: CanvasArtwork?,
    @JvmField val lyricsVisible: Boolean,
    @JvmField val isLoadingState: MutableState<Boolean>,
    @JvmField val onArtworkClick: () -> Any?,
    @JvmField val showTitle: State<Boolean>,
    @JvmField val onClickArtwork: () -> Unit,
    @JvmField val interactionState: MutableState<Boolean>,
    @JvmField val song: Song,
    @JvmField val onLongClick: () -> Unit,
) {

    /** The artwork content, composed into [artworkModifier]. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    @OptIn(InternalComposeApi::class)
    fun Content(artworkModifier: Modifier) {
        // The composer and change flags that the three-argument form received.
        val composer = currentComposer
        val changed = 0
        val impl = composer as ComposerImpl
        var dirty = changed
        // When the caller has not yet reported the modifier's status (bits 1 and 2 clear), it is
        // compared here and marked 4 if changed or 2 if equal.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (impl.changed(artworkModifier)) 4 else 2
        }
        // The body is skipped only when `dirty` masked with 0x13 is exactly 18, which requires the
        // modifier to be marked unchanged (2), not changed (4).
        if (impl.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
            val request: ImageRequest? = artwork.request
            val loaded = artwork.loaded
            val artworkChanged = impl.changed(artwork)
            var onStateRef = impl.rememberedValue()
            val empty = Composer.Empty
            if (artworkChanged || onStateRef === empty) {
                // A bound reference to `artwork.onState`, rebuilt when the artwork changes so that
                // load state updates reach the current object.
                onStateRef = artwork::onState
                impl.updateRememberedValue(onStateRef)
            }
            val onState = onStateRef as KFunction<*>
            val lyricsShown = isLoadingState.value
            val titleShown = showTitle.value
            var dockModifier: Modifier = Modifier
            // With a dock present, an `onGloballyPositioned` callback built from frame is added,
            // and it is rebuilt when the frame instance changes. Without a dock, dockModifier
            // stays the empty Modifier and an empty group keeps the group structure the same.
            if (dock != null) {
                impl.startReplaceGroup(97102060)
                val frameChanged = impl.changedInstance(frame)
                var positionedBlock = impl.rememberedValue()
                if (frameChanged || positionedBlock === empty) {
                    positionedBlock = { c: LayoutCoordinates -> frame.anchor = c.positionInWindow() }
                    impl.updateRememberedValue(positionedBlock)
                }
                dockModifier = dockModifier.onGloballyPositioned(positionedBlock as (LayoutCoordinates) -> Unit)
                impl.end(false)
            } else {
                impl.startReplaceGroup(97246241)
                impl.end(false)
            }
            val combined = artworkModifier.then(dockModifier)
            // All five checks run on every pass because of the non-short-circuit `or`. A change to
            // any of them rebuilds the draw block.
            val drawChanged = impl.changed(onDockMeasured) or impl.changed(dock) or impl.changed(onDockDismiss) or
                impl.changedInstance(frame) or impl.changedInstance(layer)
            var drawBlock = impl.rememberedValue()
            if (drawChanged || drawBlock === empty) {
                drawBlock = MainActivityDrawLambda(onDockMeasured, frame, layer, dock, onDockDismiss, 10)
                impl.updateRememberedValue(drawBlock)
            }
            // The draw block wraps everything from the caller's modifier and dock callback onward,
            // and modifierAfter is appended after it.
            val drawn = combined.drawWithContent(drawBlock as ContentDrawScope.() -> Unit).then(modifierAfter)
            val layerChanged = impl.changed(onDockDismiss) or impl.changed(state) or impl.changedInstance(animatable)
            var layerBlock = impl.rememberedValue()
            if (layerChanged || layerBlock === empty) {
                // The layer block reads the animatable and state, and it is rebuilt when
                // onDockDismiss, state or the animatable instance changes.
                layerBlock = NowPlayingGraphicsLambda(onDockDismiss, animatable, state)
                impl.updateRememberedValue(layerBlock)
            }
            val layered = drawn.graphicsLayer(layerBlock as (GraphicsLayerScope) -> Unit)
            val rememberedSource = impl.rememberedValue()
            // The interaction source is created on first composition and reused afterwards.
            val interactionSource = (
                if (rememberedSource === empty) {
                    MutableInteractionSourceImpl().also { impl.updateRememberedValue(it) }
                } else {
                    rememberedSource
                }
                ) as MutableInteractionSourceImpl
            var clickBlock = impl.rememberedValue()
            // Remembered without keys, so the click lambda keeps the onClickArtwork and
            // interactionState captured on first composition.
            if (clickBlock === empty) {
                clickBlock = ArtworkClickLambda(onClickArtwork, interactionState, 7)
                impl.updateRememberedValue(clickBlock)
            }
            val onClick = clickBlock as () -> Unit
            val clickableModifier = layered.clickable(
                interactionSource, null, enabled = clickable, onClick = onClick,
            )
            val onStateFunction = onState as (AsyncImagePainter.State) -> Unit
            val loadingChanged = impl.changed(isLoadingState)
            var loadingBlock = impl.rememberedValue()
            if (loadingChanged || loadingBlock === empty) {
                // The toggle writes into isLoadingState, the same state whose value is passed as
                // lyricsShown, and is rebuilt when that state object changes.
                loadingBlock = LandscapePlayerStateLambda(isLoadingState, 23)
                impl.updateRememberedValue(loadingBlock)
            }
            val onLyricsToggle = loadingBlock as (Boolean) -> Unit
            // The overlay is a keyed, remembered composable lambda that captures the song,
            // onLongClick and the clickable flag.
            val overlay = CanvasTapLayerLambda(2, song, onLongClick, clickable)
            LandscapeArtwork(
                request, loaded, onStateFunction, canvasArtwork, lyricsShown, lyricsVisible, onLyricsToggle,
                clickableModifier, titleShown, onArtworkClick, onDockDismiss, { overlay.Content() },
            )
        } else {
            impl.skipToGroupEnd()
        }
    }
}
