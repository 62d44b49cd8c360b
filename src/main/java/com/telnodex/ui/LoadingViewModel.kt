package com.telnodex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnodex.data.Api
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The loading lifecycle shared by data screens. The subclass supplies only which
 * endpoint to call, through [fetch]; the state machine lives here.
 *
 * A refresh over already-showing data leaves [Load.Ready.refreshing] set instead of
 * going back to [Load.Busy].
 */
abstract class LoadingViewModel<T>(
    protected val repo: Repo,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<T>>(Load.Busy)
    val state = _state.asStateFlow()

    fun load(refresh: Boolean = false) {
        // Busy or Broken count as nothing shown, so a refresh from them keeps that state until the
        // fetch ends.
        val cached = _state.value as? Load.Ready<T>
        if (refresh && cached != null) {
            // A refresh over data we already show stays a Ready; only the flag turns.
            _state.value = cached.copy(refreshing = true)
        } else if (!refresh) {
            // A refresh with nothing shown yet keeps the current state.
            _state.value = Load.Busy
        }
        viewModelScope.launch {
            // Every outcome replaces the state, so a failed refresh drops the data it showed, and
            // a Ready built here always has refreshing cleared.
            _state.value = when (val outcome = repo.guarded { fetch(it) }) {
                is Outcome.Ok -> Load.Ready(outcome.value)
                is Outcome.Failure -> Load.Broken(failureText(outcome.code, outcome.message), offline = false)
                Outcome.Offline -> Load.Broken(offlineText(), offline = true)
                Outcome.Unauthorized -> Load.Broken("انتهت الجلسة.", offline = false)
            }
        }
    }

    /**
     * Shows a value at once with refreshing cleared; a load still in flight overwrites it when it
     * ends.
     */
    protected fun put(value: T) {
        _state.value = Load.Ready(value)
    }

    /** Fetches the screen's data; [Repo.guarded] maps errors to an [Outcome]. */
    protected abstract suspend fun fetch(api: Api): Outcome<T>
}
