package com.music.tunesly.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A feedback line in a list (for example why a search found nothing). */
class FeedbackLineLambda(private val text: String, val id: Int) {
    @Composable
    operator fun invoke() {
        Text(text, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
    }
}
