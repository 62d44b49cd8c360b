/*
 * Supplies LoadingViewModel with a catalogue request and passes the repo straight through.
 */
package com.telnodex.ui.services

import com.telnodex.data.Api
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.ServiceCard
import com.telnodex.ui.LoadingViewModel

/**
 * Loads the service catalogue via [Api.catalogue].
 */
class ServicesViewModel(repo: Repo) : LoadingViewModel<List<ServiceCard>>(repo) {
    /**
     * It takes no arguments, so each fetch requests the whole catalogue.
     */
    override suspend fun fetch(api: Api): Outcome<List<ServiceCard>> = api.catalogue()
}
