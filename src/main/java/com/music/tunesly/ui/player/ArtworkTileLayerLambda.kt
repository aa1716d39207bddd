/*
 * Computes the scale, horizontal shift and clipping of an artwork tile's graphics layer from
 * scale, collapseProgress, peekAnim, and the results of bannerShare and cardScale. The two
 * secondary constructors differ only in parameter order, which selects the variant stored in
 * classId. Both constructors fill the primary slots the same way. Variant 1 weights its scale and
 * shift by the banner share and variant 0 by the complement, so their scales multiply to the plain
 * tile scale and their shifts add to the full peek shift.
 */
package com.music.tunesly.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

/**
 * Graphics layer block for the artwork tile. Variant 0 also clips the tile to [TileShape]
 * while it is shared with the banner; variant 1 only scales and shifts it.
 */
class ArtworkTileLayerLambda private constructor(
    private val classId: Int,
    private val scale: () -> Float,
    private val peekAnim: Animatable<Float, AnimationVector1D>,
    private val collapseProgress: () -> Float,
    private val shareState: State<*>,
    private val thumbState: MutableState<*>,
    private val sizeState: MutableState<*>,
    private val scaleState: State<*>,
) : (Any?) -> Any? {

    /**
     * Taking the MutableState arguments before the last State selects variant 0.
     */
    constructor(
        scale: () -> Float,
        peekAnim: Animatable<Float, AnimationVector1D>,
        collapseProgress: () -> Float,
        shareState: State<*>,
        thumbState: MutableState<*>,
        sizeState: MutableState<*>,
        scaleState: State<*>,
    ) : this(0, scale, peekAnim, collapseProgress, shareState, thumbState, sizeState, scaleState)

    /**
     * Taking the State argument before the two MutableState arguments selects variant 1.
     */
    constructor(
        scale: () -> Float,
        peekAnim: Animatable<Float, AnimationVector1D>,
        collapseProgress: () -> Float,
        shareState: State<*>,
        scaleState: State<*>,
        thumbState: MutableState<*>,
        sizeState: MutableState<*>,
    ) : this(1, scale, peekAnim, collapseProgress, shareState, thumbState, sizeState, scaleState)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?): Any? {
        // Any argument other than a GraphicsLayerScope throws ClassCastException.
        val graphicsLayer = scope as GraphicsLayerScope
        // bannerShare reads the thumb height and the container size from these two states.
        val thumbState = thumbState as MutableState<Dp>
        val sizeState = sizeState as MutableState<IntSize>
        when (classId) {
            0 -> {
                val bannerShare = bannerShare(shareState, thumbState, sizeState, scale)
                val tileScale = cardScale(collapseProgress, scaleState)
                val progress = scale()
                val layerScale = if (progress >= 1.0f) {
                    // At full progress this is tileScale divided by variant 1's scale. For
                    // example, tileScale 0.5 gives 0.5 / 1 = 0.5 with bannerShare 1, and 1 with
                    // bannerShare 0.
                    tileScale / ((1.0f - tileScale) * bannerShare + tileScale)
                } else {
                    ((tileScale - 1.0f) * progress + 1.0f) /
                        (((1.0f - tileScale) * bannerShare + tileScale - 1.0f) * progress + 1.0f)
                }
                graphicsLayer.scaleX = layerScale
                graphicsLayer.scaleY = layerScale
                val peek = peekAnim.value
                graphicsLayer.translationX = (1.0f - collapseProgress()) * peek * bannerShare * progress
                graphicsLayer.shape = TileShape
                // The layer clips to TileShape only while bannerShare is positive.
                graphicsLayer.clip = bannerShare > 0.0f
            }
            else -> {
                val bannerShare = bannerShare(shareState, thumbState, sizeState, scale)
                val tileScale = cardScale(collapseProgress, scaleState)
                val progress = scale()
                // Moves linearly from tileScale at share 0 to 1 at share 1; tileScale 0.5 with
                // share 0.4 gives 0.7.
                var layerScale = (1.0f - tileScale) * bannerShare + tileScale
                if (!(progress >= 1.0f)) {
                    // Blend towards full size while the progress is below 1
                    layerScale = (layerScale - 1.0f) * progress + 1.0f
                }
                graphicsLayer.scaleX = layerScale
                graphicsLayer.scaleY = layerScale
                val peek = peekAnim.value
                // Because this uses the complement of variant 0's share, the two shifts sum to (1
                // - collapseProgress) * peek * progress.
                graphicsLayer.translationX =
                    (1.0f - bannerShare) * ((1.0f - collapseProgress()) * peek) * progress
            }
        }
        return Unit
    }
}
