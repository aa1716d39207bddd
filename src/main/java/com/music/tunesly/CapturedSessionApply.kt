package com.music.tunesly

import com.music.tunesly.auth.CapturedSession
import com.music.tunesly.auth.WebSessionMode
import com.music.tunesly.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Applies a web session captured at sign-in (launched by MainActivityKtExternalSyntheticLambda280
 * branch 0): its account becomes the active one, signed in, and Home reloads for it. [accountId] and
 * [profileId] were active when the session arrived; the profile stays only if the account does.
 * A session without cookies, or adding the account that is already active, fails. [callback] gets
 * null on success, else the error text.
 */
class CapturedSessionApply(
    private val session: CapturedSession,
    private val viewModel: MainViewModel,
    private val accountId: String?,
    private val profileId: String?,
    private val callback: (String?) -> Unit,
    private val mode: WebSessionMode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val newAccount = session.accountId ?: session.dataSyncId
        val failure = when {
            session.cookies.isBlank() -> "The sign-in did not finish, please try again"
            mode == WebSessionMode.ADD_ACCOUNT && newAccount != null && newAccount == accountId ->
                "This account is already signed in"
            else -> null
        }
        if (failure == null) {
            val active = newAccount ?: accountId
            viewModel._activeAccountId.value = active
            viewModel._activeProfileId.value = if (active == accountId) profileId else null
            viewModel._signedIn.value = true
            viewModel.refreshHome()
        }
        callback(failure)
    }
}
