/*
 * Two callbacks share one class, and classId decides what the eight fields mean. Case 0 sets up
 * the sheet's graphics layer: it clips to frame.cornerShape at the radius sleeveCorner computes,
 * and uses offscreen compositing while sleeveShown is above zero. The else case records which
 * lyrics source was acted on and its index in sources. It also resets one float state to 0, copies
 * removingDp into the progress state and zeroes the auto-scroll speed.
 */
package com.music.tunesly.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import com.music.tunesly.data.lyrics.LyricsSource
import com.music.tunesly.ui.components.SOURCES_MAX_HEIGHT
import com.music.tunesly.ui.components.SourceDragAutoScroll

internal class NowPlayingSheetLambda(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
    private val seventh: Any?,
    private val eighth: Any?,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? {
        when (classId) {
            0 -> {
                val frame = first as DockFrame
                val progress = second as () -> Any?
                val dock = third as PlayerDock?
                val density = fourth as Density
                val swipe = fifth as () -> Any?
                val sheet = target as GraphicsLayerScope
                val dragging = seventh as MutableState<*>
                val swiping = eighth as MutableState<*>
                val sheetOpen = sixth as State<*>

                val sleeveCornerPx = sleeveCorner(dragging, swiping, sheetOpen, density, frame, dock, progress, swipe)
                sheet.shape = frame.cornerShape(sleeveCornerPx)
                // clip is set to true on every call, so the content is always cut to the corner
                // shape.
                sheet.clip = true
                // Offscreen compositing draws the layer into a separate buffer first. It is chosen
                // only while sleeveShown is positive, and Auto is used otherwise.
                sheet.compositingStrategy = if (sleeveShown(progress, swipe, sheetOpen, dragging, swiping) > 0.0f) CompositingStrategy.Offscreen else CompositingStrategy.Auto
                return Unit
            }
            else -> {
                val source = first as LyricsSource
                val scroll = second as SourceDragAutoScroll
                val sources = fifth as State<List<LyricsSource>>
                val removedIndex = third as MutableState<Int>
                val removingDp = fourth as State<Number>
                val removeProgress = sixth as MutableState<Float>
                val offset = target as Offset

                val heightPx = SOURCES_MAX_HEIGHT
                seventh as MutableState<LyricsSource>
                eighth as MutableState<Float>

                seventh.value = source
                eighth.value = 0.0f
                // indexOf returns -1 when the source is not in the list, so removedIndex can
                // become -1.
                removedIndex.value = sources.value.indexOf(source)
                removeProgress.value = removingDp.value.toFloat()
                scroll.speed = 0.0f
                return Unit
            }
        }
    }
}
