package com.music.tunesly.ui.navigation

import androidx.compose.runtime.mutableStateListOf

/** The app's screens; Detail carries the browse id of the page it shows. */
sealed interface Screen {
    data object Home : Screen
    data object NowPlaying : Screen
    data class Detail(val browseId: String) : Screen
    data object Search : Screen
    data object Sources : Screen
    data object SignIn : Screen
    data object Settings : Screen
    data object Onboarding : Screen
    data object Discord : Screen
}

/** Back stack of screens held as Compose state; the last entry is the one shown. */
class AppNavigator(start: Screen = Screen.Home) {
    val backStack = mutableStateListOf(start)

    val current: Screen get() = backStack.last()

    fun navigate(screen: Screen) {
        backStack.add(screen)
    }

    /** Drops the top screen; false when only the first screen is left. */
    fun pop(): Boolean {
        if (backStack.size <= 1) return false
        backStack.removeAt(backStack.lastIndex)
        return true
    }
}
