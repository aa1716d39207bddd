package com.music.tunesly

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

/**
 * Landscape backdrop: the caller's backdrop over the whole screen, marked as the haze source so
 * the panes above can blur it. [classId] is the id the shared lambda class gave this body (9).
 */
class LandscapeBackdropLambda(
    private val backdropContent: @Composable (Modifier) -> Unit,
    private val hazeState: HazeState,
    val classId: Int,
) {
    @Composable
    fun Content() {
        backdropContent(Modifier.fillMaxSize().hazeSource(hazeState))
    }
}
