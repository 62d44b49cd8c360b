package com.telnodex.ui.jobs

import androidx.lifecycle.viewModelScope
import com.telnodex.data.Api
import com.telnodex.data.FeedbackOrder
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.TeamFeedback
import com.telnodex.ui.LoadingViewModel
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the job's team feedback and sends the customer's rating of the team.
 */
class RateTeamViewModel(
    repo: Repo,
    private val jobId: String,
) : LoadingViewModel<TeamFeedback>(repo) {

    override suspend fun fetch(api: Api) = api.feedback(jobId)

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /** Arabic outcome of the last send attempt, `null` before one finishes. */
    private val _said = MutableStateFlow<String?>(null)
    val said: StateFlow<String?> = _said.asStateFlow()

    /** True when [_said] reports a failure. */
    private val _failed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = _failed.asStateFlow()

    /** Send the rating; ignored while a send is already in flight. */
    fun send(order: FeedbackOrder, whom: String) {
        // Sending is set synchronously before the launch, so a second tap in the same frame
        // returns here.
        if (_sending.value) return
        _sending.value = true
        // Clear the previous outcome so a stale message is not shown while this send runs.
        _said.value = null
        viewModelScope.launch {
            when (val res = repo.guarded { it.rateTeam(jobId, order) }) {
                is Outcome.Ok -> {
                    put(res.value)
                    // The failure flag is written before the text. A collector reacting to said
                    // then already sees the matching flag.
                    _failed.value = false
                    _said.value = "شكراً لك! وصل تقييمك $whom."
                }
                is Outcome.Failure -> fail(failureText(res.code, res.message))
                Outcome.Offline -> fail(offlineText())
                Outcome.Unauthorized -> fail("انتهت الجلسة.")
            }
            // Every outcome branch falls through to here, so a later send is allowed again.
            _sending.value = false
        }
    }

    /**
     * Same order as the success path: the flag first, then the text.
     */
    private fun fail(text: String) {
        _failed.value = true
        _said.value = text
    }
}
