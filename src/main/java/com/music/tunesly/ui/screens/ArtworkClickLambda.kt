package com.music.tunesly.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Artwork click: closes the open pane ([paneState], the queue) when it is open, otherwise runs
 * [onArtworkAction]. [classId] is the id the shared lambda class gave this body (7).
 */
class ArtworkClickLambda(
    private val onArtworkAction: () -> Unit,
    private val paneState: MutableState<Boolean>,
    val classId: Int
) : () -> Unit {
    override fun invoke() {
        if (paneState.value) paneState.value = false else onArtworkAction()
    }
}
