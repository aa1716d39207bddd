/*
 * One function object does one of three jobs, chosen by classId. Case 0 and the else case fade and
 * slide a graphics layer, and case 1 closes a text context menu session. The layer cases act only
 * while first returns true. They then read second as a fraction: 1 leaves the layer opaque with no
 * offset, and 0 makes it transparent and shifted down.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class NowPlayingFadeLambda(
    private val first: () -> Any?,
    private val second: (() -> Any?)?,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? {
        return when (classId) {
            0 -> {
                val scope = target as GraphicsLayerScope
                if (first.invoke() as Boolean) {
                    val fraction = (second!!.invoke() as Number).toFloat()
                    scope.alpha = fraction
                    // With fraction 0.5 and density 2, the layer sits 2 * 20 * 0.5 = 20 px below
                    // its place; at fraction 1 the offset is 0.
                    scope.translationY = scope.density * 20 * (1f - fraction)
                }
                Unit
            }
            1 -> {
                val contextMenuSession = target as TextContextMenuSession
                // first is called only for its effect, and its result is dropped.
                first.invoke()
                val block = second
                // Without a second callback the session is always closed.
                if (block == null || block.invoke() as Boolean) {
                    contextMenuSession.close()
                }
                Unit
            }
            else -> {
                val scope = target as GraphicsLayerScope
                if (first.invoke() as Boolean) {
                    val fraction = (second!!.invoke() as Number).toFloat()
                    scope.alpha = fraction
                    // This works like case 0 but with a 28 dp travel, so at fraction 0 the layer
                    // sits 28 dp low.
                    scope.translationY = scope.density * 28 * (1f - fraction)
                }
                Unit
            }
        }
    }
}
