package com.telnodex.ui.services

import com.telnodex.data.Api
import com.telnodex.data.Repo
import com.telnodex.ui.LoadingViewModel

/**
 * Loads the service catalogue via [Api.catalogue].
 */
class ServicesViewModel(repo: Repo) : LoadingViewModel<Map<String, ServiceCategory>>(repo) {
    /**
     * Takes no arguments, so each fetch loads the whole catalogue at once.
     */
    override suspend fun fetch(api: Api): Map<String, ServiceCategory> = api.catalogue()
}
