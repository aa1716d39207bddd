/*
 * Computes lyrics state by calling PaxSenixLyrics on Dispatchers.Default, off the caller's thread,
 * then assigns the result to the produceState scope so Compose recomposes with it.
 */
package com.music.tunesly.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LyricsStateLoader(
    private val source: String?,
    private val sourceId: Int,
    private val contextId: Long,
    private val density: Density
) {
    suspend operator fun invoke(scope: ProduceStateScope<Any?>) {
        val result = withContext(Dispatchers.Default) {
            PaxSenixLyrics(source, sourceId, contextId, density)
        }
        scope.value = result
    }
}
