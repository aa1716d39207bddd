package com.music.tunesly.auth

/** Why a web session is captured: a first sign-in or adding another account. */
enum class WebSessionMode { SIGN_IN, ADD_ACCOUNT }
