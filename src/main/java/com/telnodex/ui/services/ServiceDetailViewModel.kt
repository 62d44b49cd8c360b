/*
 * Plugs a fixed id into LoadingViewModel's inherited loading logic and hands the repo straight to
 * it.
 */
package com.telnodex.ui.services

import com.telnodex.data.Api
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.ServiceCard
import com.telnodex.ui.LoadingViewModel

/**
 * Loads a single service by [id] via [Api.service].
 */
class ServiceDetailViewModel(
    repo: Repo,
    private val id: String,
) : LoadingViewModel<ServiceCard>(repo) {
    /**
     * The id is fixed, so every fetch requests the same service.
     */
    override suspend fun fetch(api: Api): Outcome<ServiceCard> = api.service(id)
}
