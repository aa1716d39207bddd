/*
 * Closes out parts of a home load, and applies each change only when isCurrentHomeLoad accepts the
 * identity and generation.
 */
package com.music.tunesly.ui

internal fun MainViewModel.finishRecentlyPlayedLoad(identity: String, generation: Long) {
    if (isCurrentHomeLoad(identity, generation)) _homeRecentlyPlayedLoading.value = false
}

internal fun MainViewModel.decrementPendingShelves(identity: String, generation: Long) {
    // The counter is floored at zero, so an extra call at 0 leaves it at 0.
    if (isCurrentHomeLoad(identity, generation)) _homePendingShelves.value = (_homePendingShelves.value - 1).coerceAtLeast(0)
}
