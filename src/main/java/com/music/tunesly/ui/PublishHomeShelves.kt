/*
 * Suspend helpers for publishing home shelves, plus flowRow variants that act only when prepend is
 * set.
 */
package com.music.tunesly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.music.tunesly.data.model.HomeShelf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Publishes [shelves] to Home from any thread: the merge runs on the main thread. */
suspend fun MainViewModel.publishHomeShelves(shelves: List<HomeShelf>, prepend: Boolean = false) =
    withContext(Dispatchers.Main.immediate) { publishShelves(this@publishHomeShelves, shelves, prepend) }

private suspend fun publishShelves(
    model: MainViewModel,
    sections: List<HomeShelf>,
    prepend: Boolean,
) {
    model.publishHomeShelvesOnMain(sections, prepend)
}

private suspend fun flowRow(
    toRestore: MutableState<Boolean>,
    restored: MutableState<Boolean>,
    prepend: Boolean,
) {
    // restored is only ever set to true here, and any other combination leaves it unchanged.
    if (prepend && toRestore.value) {
        restored.value = true
    }
}

private suspend fun flowRow(
    focusRequester: FocusRequester,
    children: () -> Unit,
    prepend: Boolean,
) {
    if (prepend) {
        // Focus is requested before the children run.
        focusRequester.requestFocus()
        children()
    }
}
