package com.music.tunesly

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import com.music.tunesly.ui.player.DockFrame
import com.music.tunesly.ui.player.PlayerDock

/**
 * Draws the artwork through [layer]: with a mini player dock present, the content is recorded
 * into the layer (so the dock morph can draw the same picture) and the layer is drawn; without a
 * dock the content is drawn directly. [isDocking], [frame] and [onDockAction] are captured with it
 * for the dock morph; drawing needs only the layer and the dock. [classId] is 10.
 */
class MainActivityDrawLambda(
    private val isDocking: () -> Any?,
    private val frame: DockFrame,
    private val layer: GraphicsLayer,
    private val dock: PlayerDock?,
    private val onDockAction: () -> Any?,
    val classId: Int,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        if (dock == null) {
            scope.drawContent()
            return
        }
        with(scope) {
            layer.record { this@with.drawContent() }
            drawLayer(layer)
        }
    }
}
