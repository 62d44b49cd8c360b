package com.telnodex.data

import okhttp3.Request

/** Failure code for a 401 on a guest path. */
const val GUEST_UNAVAILABLE = "GUEST_UNAVAILABLE"

/**
 * The requests path for one side, with a status query for each known status and an optional
 * recentlyCancelled flag.
 */
fun requestsPath(statuses: List<Status>, recentlyCancelled: Boolean, side: String = "customer"): String {
  // UNKNOWN is never sent as a status; the recentlyCancelled flag always comes after the status
  // params.
  val params = statuses.filter { it != Status.UNKNOWN }.map { "status=${it.name}" } +
    listOfNotNull(if (recentlyCancelled) "recentlyCancelled=true" else null)
  // With no known status and no flag, the bare path is returned without a trailing "?".
  return "$side/requests" + if (params.isEmpty()) "" else "?" + params.joinToString("&")
}

/**
 * What a 401 means here: on a guest path it is a GUEST_UNAVAILABLE failure, anywhere else the
 * caller is unauthorized.
 */
fun Request.unauthorized(): Outcome =
  if (url.encodedPath.contains("/guest/")) Outcome.Failure(GUEST_UNAVAILABLE, null)
  else Outcome.Unauthorized
