package com.telnodex.ui.home

import androidx.lifecycle.viewModelScope
import com.telnodex.data.Api
import com.telnodex.data.HomeBrief
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.ServiceCard
import com.telnodex.ui.LoadingViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the home screen's state and the small work around loading it.
 */
class HomeViewModel(
    repo: Repo,
) : LoadingViewModel<HomeBrief>(repo) {
    private val _services = MutableStateFlow<List<ServiceCard>>(emptyList())
    val services: StateFlow<List<ServiceCard>> = _services.asStateFlow()

    private val _unseen = MutableStateFlow(0L)
    val unseen: StateFlow<Long> = _unseen.asStateFlow()

    override suspend fun fetch(api: Api) = api.home()

    /** Loads the service catalogue once, leaving out add-ons; skipped if already held. */
    fun loadServices() {
        // Only a non-empty list skips the load; a failure, or a catalogue of only add-ons, leaves
        // it empty so the next call retries.
        if (_services.value.isNotEmpty()) return
        viewModelScope.launch {
            (repo.guarded { api -> api.catalogue() } as? Outcome.Ok)?.value?.let {
                _services.value = it.filter { s -> !s.addon }
            }
        }
    }

    /** Refreshes the count of unseen notifications. */
    fun refreshUnseen() {
        // A failed call keeps the last count; a null count becomes 0.
        viewModelScope.launch { (repo.unseenNotifications() as? Outcome.Ok)?.let { _unseen.value = it.value.value ?: 0 } }
    }
}
