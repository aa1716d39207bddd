package com.music.tunesly.ui.onboarding

/** Onboarding steps in order: sign in, pick languages, pick artists. */
enum class OnboardingStep { AUTH, LANGUAGES, ARTISTS }
