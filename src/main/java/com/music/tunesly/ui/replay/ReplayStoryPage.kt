package com.music.tunesly.ui.replay

/** The pages of the Replay story, in the order they are shown. */
enum class ReplayStoryPage { INTRO, TOP_SONGS, TOP_ARTISTS, LISTENING_TIME, OUTRO }
