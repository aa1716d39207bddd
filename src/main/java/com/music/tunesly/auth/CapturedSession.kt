package com.music.tunesly.auth

/** A web sign-in captured from the login WebView: its cookie header and the account it belongs to. */
data class CapturedSession(
    val cookies: String,
    val accountId: String? = null,
    val dataSyncId: String? = null,
)
