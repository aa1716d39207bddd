/*
 * Measures and places the now-playing artwork card, blending its own card rectangle, a banner
 * strip and the mini player's art in the dock. It turns the dock's on-screen art into this box's
 * coordinates. It records the offset, ride share, mini art and final stage on the shared
 * DockFrame. It then measures the child at exactly the stage's size and passes placement to
 * NowPlayingPlaceLambda. These frame fields are written during measure, so readers see the values
 * from the latest measure pass.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

private class NowPlayingLayoutLambda(
    private val frame: DockFrame,
    private val dock: PlayerDock?,
    private val isDocked: () -> Any?,
    private val artInsetX: Int,
    private val artInsetY: Int,
    private val density: Density,
    private val fraction: () -> Any?,
    private val artHeight: Float,
    private val boxScope: BoxWithConstraintsScope,
    private val titleHeight: Float,
    private val shareState: State<*>,
    private val thumbState: MutableState<Dp>,
    private val sizeState: MutableState<IntSize>,
    private val progress: () -> Any?,
    private val innerWidth: Int
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(target: Any?, target2: Any?, target3: Any?): Any? {
        val measureScope = target as MeasureScope
        val measurable = target2 as Measurable
        val constraints = target3 as Constraints
        // This stays null unless the screen is docked and the mini art, anchor and dock offset are
        // all known. When it is null, no dock target is used below and frame.ride keeps its old
        // value.
        var miniLeft: Rect? = null
        if (dock != null && isDocked.invoke() as Boolean) {
            val miniArt: Rect? = dock.miniArtOnScreen()
            if (miniArt != null) {
                val anchor = frame.anchor
                if (anchor != null) {
                    val anchorPacked = anchor.packedValue
                    val dockOffset = dock.offset()
                    if (dockOffset != null) {
                        // frame.offset is stored before translate uses it, so the y shift and the
                        // later ride share both use the same value.
                        frame.offset = dockOffset.toInt()
                        // Subtracting the anchor (x from the high 32 bits and y from the low 32
                        // bits of its packed value), the dock offset and the insets moves the mini
                        // art from screen coordinates into this box's coordinates.
                        miniLeft = miniArt.translate(
                            -(Float.fromBits((anchorPacked shr 32).toInt()) + artInsetX),
                            -(Float.fromBits((anchorPacked and 4294967295L).toInt()) + frame.offset - artInsetY)
                        )
                    }
                }
            }
        }
        var cardBounds = cardRect(density, artHeight, fraction, boxScope, titleHeight)
        val horizontalInset = bannerShare(shareState, thumbState, sizeState, progress)
        // A nonzero banner share pulls the card toward a strip that is as wide as sizeState and as
        // tall as thumbState. As fraction goes to 1, that strip itself shrinks toward a THUMB_SIZE
        // square at the origin.
        if (horizontalInset != 0.0f) {
            // With a sizeState width of 400 and an innerWidth of 360, the strip starts at -20, so
            // it overhangs both sides equally.
            val stripLeft = -(sizeState.value.width - innerWidth) / 2.0f
            val stripTop = artInsetY.toFloat()

            val stripWidth = sizeState.value.width.toFloat()
            val stripHeight = with(density) { thumbState.value.roundToPx() }.toFloat()
            val artRect = Rect(Offset(stripLeft, stripTop), Size(stripWidth, stripHeight))

            val thumbPx = with(density) { THUMB_SIZE.roundToPx() }.toFloat()
            val artImageRect = Rect(Offset.Zero, Size(thumbPx, thumbPx))
            cardBounds = lerp(
                cardBounds,
                lerp(artRect, artImageRect, (fraction.invoke() as Number).toFloat()),
                horizontalInset
            )
        }
        // Share of the sheet travel the mini art has already covered.
        if (miniLeft != null) {
            val rideSpan = dock?.sheetTravel
            val vertical = if (rideSpan == null) {
                0f
            } else if (rideSpan <= 0.0f) {
                0.0f
            } else {
                // With rideSpan 200, mini top 500, offset 0 and card top 300, the share is (500 +
                // 0 - 300) / 200 = 1. A null or non-positive span gives 0, which avoids dividing
                // by zero.
                val bottomDelta = cardBounds.top
                val stageDelta = miniLeft.top
                (((stageDelta + frame.offset) - bottomDelta) / rideSpan).coerceIn(0.0f, 1.0f)
            }
            frame.ride = vertical
        }
        // towardsDock combines the card bounds, progress and the optional mini art into the final
        // stage rectangle, which is stored on frame right after.
        val stage = towardsDock(frame, progress, cardBounds, miniLeft)
        frame.miniInBox = miniLeft
        frame.sleeve = stage
        val width = stage.right - stage.left
        val widthPx = width.roundToInt()
        val articleWidth = stage.bottom - stage.top
        val heightPx = articleWidth.roundToInt()
        // Fixed constraints force the child to the stage size rounded to whole pixels. The layout
        // itself reports a size of 0 by 0, so it takes no space and the place block positions the
        // child.
        val placeable = measurable.measure(Constraints.fixed(widthPx, heightPx))
        return measureScope.layout(0, 0, emptyMap()) {
            NowPlayingPlaceLambda(stage, frame, artInsetX, artInsetY, placeable).invoke(this)
            Unit
        }
    }
}
