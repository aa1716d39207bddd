package com.music.tunesly.data.sources

/** Where a playback source gets its audio: YouTube Music streams or files on the device. */
enum class SourceKind { YOUTUBE, LOCAL }
