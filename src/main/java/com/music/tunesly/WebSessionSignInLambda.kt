package com.music.tunesly

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.music.tunesly.auth.WebSessionMode
import com.music.tunesly.ui.navigation.AppNavigator
import com.music.tunesly.ui.navigation.Screen

/**
 * Reports the end of a web-session sign-in (MainActivityKtExternalSyntheticLambda280 branch 0) to the
 * sign-in screen: invoked with null on success, else with the error text. The screen's states are, in
 * order, [busy] (Boolean), [error] (String?), the count of failed [attempts] and the [captured]
 * session text, which is cleared once it is applied.
 */
@Suppress("UNCHECKED_CAST")
class WebSessionSignInLambda(
    private val mode: WebSessionMode,
    private val navigator: AppNavigator,
    busy: MutableState<*>,
    error: MutableState<*>,
    private val attempts: MutableIntState,
    captured: MutableState<*>,
) : (String?) -> Unit {
    private val busy = busy as MutableState<Boolean>
    private val error = error as MutableState<String?>
    private val captured = captured as MutableState<String>

    override fun invoke(failure: String?) {
        busy.value = false
        error.value = failure
        if (failure != null) {
            attempts.intValue += 1
            return
        }
        attempts.intValue = 0
        captured.value = ""
        // A first sign-in returns to Home; an added account goes back to where it was added from.
        if (mode == WebSessionMode.SIGN_IN) {
            while (navigator.current != Screen.Home && navigator.pop()) Unit
        } else {
            navigator.pop()
        }
    }
}
