package com.telnodex.ui.staff

import com.telnodex.data.Outcome
import com.telnodex.data.Repo

/**
 * Fetches the visit photo for [code].
 */
internal suspend fun loadVisitPhoto(repo: Repo, code: String): Outcome<ByteArray> =
    repo.api.staffVisitPhoto(code)
