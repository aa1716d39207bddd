/*
 * Tap handling of the canvas player: a tap anywhere on the screen shows or hides the canvas controls.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** While [enabled], a tap (without ripple) calls [onToggle]; otherwise the modifier is unchanged. */
@Composable
fun Modifier.toggleSpotifyCanvasControlsOnTap(enabled: Boolean, onToggle: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    return if (enabled) clickable(source, null, onClick = onToggle) else this
}
