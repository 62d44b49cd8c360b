package com.telnodex.ui.jobs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telnodex.data.JobView
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import com.telnodex.ui.Load
import com.telnodex.ui.home.JobStage

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JobsViewModel(private val repo: Repo) : ViewModel() {

    private val _filter = MutableStateFlow(JobFilter.OPEN)
    val filter: StateFlow<JobFilter> = _filter.asStateFlow()

    /**
     * A home stage whose statuses replace the tab's; null while a plain tab is shown.
     */
    private val _stage = MutableStateFlow<JobStage?>(null)
    val stage: StateFlow<JobStage?> = _stage.asStateFlow()

    private val _state = MutableStateFlow<Load<List<JobView>>>(Load.Busy)
    val state: StateFlow<Load<List<JobView>>> = _state.asStateFlow()

    /** The in-flight pull, cancelled whenever a new one starts. */
    private var loading: Job? = null

    /** Switch tab and reload, unless that tab is already shown. */
    fun choose(filter: JobFilter) {
        // Skips only when the same tab is already shown without a stage, so picking a tab while a
        // stage is shown always re-pulls.
        if (_filter.value == filter && _stage.value == null) return
        _stage.value = null
        _filter.value = filter
        load()
    }

    /** Show a tab, then pull it. */
    fun show(filter: JobFilter) {
        _stage.value = null
        _filter.value = filter
        load()
    }

    /**
     * Show the jobs of one home stage, then pull them.
     */
    fun show(stage: JobStage) {
        // The tab is left unchanged, but load uses the stage's statuses instead.
        _stage.value = stage
        load()
    }

    /**
     * Pulls the jobs of the current stage or tab, cancelling any earlier pull.
     */
    fun load() {
        _state.value = Load.Busy
        loading?.cancel()
        loading = viewModelScope.launch {
            val chosen = _filter.value
            val staged = _stage.value
            // A stage's statuses win over the tab's; with no stage, ALL passes an empty list.
            val statuses = staged?.statuses ?: chosen.statuses
            // A stage never fetches cancelled requests; a tab fetches them only if it sets
            // keepsCancelled, as OPEN does.
            val keepsCancelled = staged == null && chosen.keepsCancelled
            _state.value = when (val out = repo.guarded { it.requests(statuses, keepsCancelled) }) {
                is Outcome.Ok -> Load.Ready(out.value)
                is Outcome.Failure -> Load.Broken(failureText(out.code, out.message), offline = false)
                Outcome.Unauthorized -> Load.Broken("انتهت الجلسة.", offline = false)
                // Only Offline sets offline = true; an expired session reports false.
                Outcome.Offline -> Load.Broken(offlineText(), offline = true)
            }
        }
    }
}
