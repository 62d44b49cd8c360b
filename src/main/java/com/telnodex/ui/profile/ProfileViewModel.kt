/*
 * Drives a profile screen through three separate state flows: the loaded profile, the editable
 * profile form, and the own-password form. load fetches the profile through repo.guarded and fills
 * the form from it. save sends the trimmed form and, on success, replaces the loaded profile with
 * the one returned. Each call turns its Outcome into either a ready value or an error text in the
 * matching flow, so the screen only has to observe state.
 */
package com.telnodex.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnodex.data.AreaOption
import com.telnodex.data.NewLogin
import com.telnodex.data.Outcome
import com.telnodex.data.PASSWORD_CHANGE_LOCKED
import com.telnodex.data.ProfileUpdate
import com.telnodex.data.ProfileView
import com.telnodex.data.Repo
import com.telnodex.ui.Load
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** View and edit the profile and change the own password. On a successful change
 *  the login state is re-checked through [NewLogin]. */
class ProfileViewModel(private val repo: Repo) : ViewModel() {

    /**
     * Starts as Busy, so observers see progress before the first load; load resets it to Busy on
     * every call.
     */
    private val _load = MutableStateFlow<Load<ProfileView>>(Load.Busy)
    val load: StateFlow<Load<ProfileView>> = _load.asStateFlow()

    private val _form = MutableStateFlow(ProfileState())
    val form: StateFlow<ProfileState> = _form.asStateFlow()

    private val _password = MutableStateFlow(PasswordState())
    val password: StateFlow<PasswordState> = _password.asStateFlow()

    fun load() {
        _load.value = Load.Busy
        viewModelScope.launch {
            when (val out = repo.guarded { api -> api.profile() }) {
                is Outcome.Ok -> {
                    _load.value = Load.Ready(out.value)
                    // Null profile fields become empty strings for editing. The area is kept only
                    // when areaId is present, paired with its label. Each successful load
                    // overwrites the form, including unsaved edits.
                    _form.value = ProfileState(
                        name = out.value.name.orEmpty(), altPhone = out.value.altPhone.orEmpty(),
                        address = out.value.address.orEmpty(),
                        area = out.value.areaId?.let { AreaOption(it, out.value.area) },
                        city = out.value.city.orEmpty(),
                    )
                }
                is Outcome.Failure -> _load.value = Load.Broken(failureText(out.code, out.message), false)
                // Only the offline case passes true, which lets observers tell it apart from
                // server failures and an ended session.
                Outcome.Offline -> _load.value = Load.Broken(offlineText(), offline = true)
                Outcome.Unauthorized -> _load.value = Load.Broken("انتهت الجلسة.", false)
            }
        }
    }

    /** Apply an edit; a new value clears the saved confirmation and any error. */
    fun edit(block: (ProfileState) -> ProfileState) {
        _form.value = block(_form.value).copy(error = null, done = false)
    }

    fun save() {
        val cur = _form.value
        // While a save is running, further calls return here without launching a second request.
        if (cur.saving) return
        _form.value = cur.copy(saving = true, error = null, done = false)
        viewModelScope.launch {
            // Text fields are trimmed, and blank ones are sent as null. For example, "  " becomes
            // null and " abc " becomes "abc".
            val body = ProfileUpdate(
                name = cur.name.trim().ifBlank { null },
                altPhone = cur.altPhone.trim().ifBlank { null },
                address = cur.address.trim().ifBlank { null },
                areaId = cur.area?.id,
                city = cur.city.trim().ifBlank { null },
            )
            when (val out = repo.guarded { api -> api.updateProfile(body) }) {
                is Outcome.Ok -> {             // the update returns the refreshed profile
                    _load.value = Load.Ready(out.value)
                    // The form is rebuilt from the snapshot taken before launch, with done set to
                    // true.
                    _form.value = cur.copy(saving = false, done = true)
                }
                is Outcome.Failure -> _form.value = cur.copy(saving = false, error = failureText(out.code, out.message))
                Outcome.Offline -> _form.value = cur.copy(saving = false, error = offlineText())
                Outcome.Unauthorized -> _form.value = cur.copy(saving = false, error = "انتهت الجلسة.")
            }
        }
    }

    // ---- Change password (own account) ----

    data class PasswordState(
        val old: String = "", val new: String = "",
        val busy: Boolean = false, val done: Boolean = false, val error: String? = null,
    ) {
        /**
         * Both passwords need at least 6 characters. For example, an old password of length 5
         * keeps this false, and busy blocks resubmission.
         */
        val submittable get() = old.length >= 6 && new.length >= 6 && !busy
    }

    fun editPassword(block: (PasswordState) -> PasswordState) {
        _password.value = block(_password.value).copy(done = false, error = null)
    }

    fun changePassword() {
        val cur = _password.value
        // Short input, or a request already in flight, never reaches the repo.
        if (!cur.submittable) return
        _password.value = cur.copy(busy = true, error = null)
        viewModelScope.launch {
            // On success, the state resets to empty fields with done = true, which clears both
            // passwords.
            when (val out = repo.guarded { api -> api.changePassword(cur.old, cur.new) }) {
                // Re-check the login state after the change.
                is Outcome.Ok -> { NewLogin.check(repo); _password.value = PasswordState(done = true) }
                is Outcome.Failure -> {
                    // A locked-out change also re-checks the login state before its error is shown
                    // like any other failure.
                    if (out.code == PASSWORD_CHANGE_LOCKED) NewLogin.check(repo)
                    _password.value = cur.copy(busy = false, error = failureText(out.code, out.message))
                }
                Outcome.Offline -> _password.value = cur.copy(busy = false, error = offlineText())
                Outcome.Unauthorized -> _password.value = cur.copy(busy = false, error = "انتهت الجلسة.")
            }
        }
    }

    /**
     * Delegates straight to the repo; none of the three flows is reset here.
     */
    fun signOut() = repo.signOut()
}
