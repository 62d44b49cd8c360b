package com.telnodex.ui.staff

import com.telnodex.data.Outcome
import com.telnodex.data.Repo

/**
 * Fetches the staff card photo for [code].
 */
internal suspend fun loadCardPhoto(repo: Repo, code: String): Outcome<ByteArray> = repo.api.staffCardPhoto(code)
