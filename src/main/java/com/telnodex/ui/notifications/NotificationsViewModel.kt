/*
 * Feeds the notification list into the shared loading base and marks notifications seen through
 * the repo.
 */
package com.telnodex.ui.notifications

import androidx.lifecycle.viewModelScope
import com.telnodex.data.Api
import com.telnodex.data.NotificationView
import com.telnodex.data.Repo
import com.telnodex.ui.LoadingViewModel
import kotlinx.coroutines.launch

class NotificationsViewModel(repo: Repo) : LoadingViewModel<List<NotificationView>>(repo) {
    override suspend fun fetch(api: Api) = api.notifications()
    fun markSeen() {
        // Runs in viewModelScope, so it stops when the view model is cleared.
        viewModelScope.launch { repo.markNotificationsSeen() }
    }
}
