/*
 * Keeps the sign-in form as observable state and submits it to the repository. Callers change
 * fields through edit, then call submit, which marks the form busy, signs in on the view model's
 * scope and clears busy afterwards, setting an error text for each non-success outcome.
 */
package com.telnodex.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Holds the sign-in form and submits it to the repository. */
class AuthViewModel(
    private val repo: Repo,
) : ViewModel() {
    private val _form = MutableStateFlow(AuthForm())
    val form: StateFlow<AuthForm> = _form.asStateFlow()

    fun edit(block: (AuthForm) -> AuthForm) {
        // Any edit drops the shown error, even an edit that changes nothing.
        _form.value = block(_form.value).copy(error = null)
    }

    fun submit() {
        val current = _form.value
        // While busy, or when either field is below six characters, the call does nothing, which
        // blocks double submission.
        if (!current.submittable || current.busy) return
        _form.value = current.copy(busy = true, error = null)
        viewModelScope.launch {
            // Sends the phone and password captured before launch, so edits during the request
            // don't change what is sent; each result is copied onto the latest form.
            when (val outcome = repo.signIn(current.phone, current.password)) {
                is Outcome.Ok -> _form.value = _form.value.copy(busy = false)
                is Outcome.Failure -> _form.value =
                    _form.value.copy(busy = false, error = failureText(outcome.code, outcome.message))
                Outcome.Offline -> _form.value = _form.value.copy(busy = false, error = offlineText())
                // Wrong phone or password.
                Outcome.Unauthorized -> _form.value =
                    _form.value.copy(busy = false, error = "الرقم أو كلمة السر غير صحيحة.")
            }
        }
    }
}
