package com.music.tunesly

/** What Android's build would generate for this app. */
object BuildConfig {
    const val APPLICATION_ID = "com.music.tunesly"
    const val VERSION_NAME = "2.4.6"
}
