package com.music.tunesly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.music.tunesly.data.model.Song

/**
 * The "Playing from <source>" header of the now playing sheet; tapping it opens the source. While
 * the sheet is dragged to dismiss ([dismissState], [dismissProgress]) it fades with the sheet's
 * shrink ([dismissScale], 1 down to 0.9) and lags half the drag ([dismissOffset]) behind.
 */
class PlayingFromHeaderLambda(
    private val song: Song,
    private val sourceLabel: String,
    private val onOpenSource: () -> Unit,
    private val dismissProgress: () -> Boolean,
    private val dismissScale: () -> Float,
    private val dismissOffset: () -> Float,
    private val dismissState: State<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            Modifier
                .graphicsLayer {
                    if (dismissState.value && dismissProgress()) {
                        alpha = ((dismissScale() - 0.9f) / 0.1f).coerceIn(0f, 1f)
                        translationY = -dismissOffset() / 2f
                    }
                }
                .clickable(onClick = onOpenSource)
                .padding(top = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Playing from", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            Text(sourceLabel.ifEmpty { song.albumName.orEmpty() }, color = Color.White, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
