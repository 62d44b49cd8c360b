package com.telnodex.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.telnodex.BuildConfig

/**
 * The base address of the server's API.
 *
 * Every answer arrives in an envelope of data, message and error; [Api.call] opens it.
 */
internal const val BASE = BuildConfig.API_BASE_URL

class Api(
    private val session: Session,
    private val guest: Guest,
) {
    /**
     * Unknown keys are skipped, and a null or unknown enum value for a field with a default takes
     * that default instead of failing the decode.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        // Null fields are left out of what is sent.
        explicitNulls = false
    }

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * POST and PATCH in OkHttp must carry a body, so requests with nothing to send use this
     * zero-length one.
     */
    private val empty = ByteArray(0).toRequestBody(jsonType)

    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder()
                .header("Accept-Language", "ar")
            // A request that asks for something else keeps its own Accept header.
            if (chain.request().header("Accept") == null) builder.header("Accept", "application/json")

            // Open requests carry no identity; the others carry the customer's token or the guest key.
            if (chain.request().tag(Open::class.java) == null) {
                // A customer token always wins over the guest key; the guest key is only sent
                // while signed out.
                builder.header(
                    "Authorization",
                    session.token()?.let { "Bearer $it" } ?: "Guest ${guest.key()}",
                )
            }

            val response = chain.proceed(builder.build())
            // Only the health check is passed on; ServerWatch decides what to do with it.
            if (ServerWatch.isServerDown(response.code)) ServerWatch.report(::serverUp)
            response
        }
        // Adds the channel's interceptor, if there is one for the API's path.
        .apply {
            // The path passed is that of BASE, "/api/", so any interceptor found here runs after
            // the one above.
            Channel.of("", "", BASE.toHttpUrl().encodedPath)?.let { addInterceptor(it.interceptor) }
        }
        .build()

    /** Whether the server's health check answers as up. Blocks. */
    private fun serverUp(): Boolean {
        return try {
            // Tagged Open so the check carries no Authorization header, and it works without a
            // session.
            client.newCall(get("actuator/health").tag(Open::class.java, Open).build())
                .execute().use { !ServerWatch.isServerDown(it.code) }
        } catch (e: IOException) {
            false
        }
    }

    /** The path prefix for the current user: customer when signed in, guest otherwise. */
    private fun side(): String = if (session.token() != null) "customer" else "guest"

    /**
     * Same test as side(), so a guest always uses the guest paths.
     */
    val isGuest: Boolean
        get() = session.token() == null

    // Opening ----------------------------------------------------------------------------------

    suspend fun login(phone: String, password: String) =
        call(post("login", body(LoginBody.serializer(), LoginBody(phone.trim(), password, deviceModel = DeviceInfo.model, deviceId = session.installId()))),
            LoginResult.serializer(), auth = false)

    /** Deletes the login on the server; failures are ignored. */
    suspend fun withdraw(token: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                // The Open tag keeps the interceptor from replacing this header with the session's
                // token or the guest key, so the login named by the given token is the one
                // deleted, even after the session has changed.
                client.newCall(delete("login").tag(Open::class.java, Open).header("Authorization", "Bearer $token").build())
                    .execute().close()
            }
        }
    }

    /**
     * Needs a token, like the other calls with the default auth.
     */
    suspend fun firebaseToken(token: String) =
        call(
            post("firebase-token", body(FirebaseTokenBody.serializer(), FirebaseTokenBody(DeviceInfo.model, token))),
            String.serializer(), messageOnly = true,
        )

    // Public staff cards, looked up by card code and sent without credentials.
    suspend fun staffCard(code: String) =
        call(get("public/staff-card/$code").tag(Open::class.java, Open), StaffCard.serializer(), auth = false)

    /**
     * JSON is accepted alongside images so that a failure can still arrive as an envelope and be
     * opened in bytes().
     */
    suspend fun staffCardPhoto(code: String) =
        bytes(get("public/staff-card/$code/photo").tag(Open::class.java, Open).header("Accept", "image/*, application/json"), auth = false)

    /** A staff card as looked up by the signed-in customer. */
    suspend fun staffVisit(code: String) = call(get("customer/staff-card/$code"), StaffCheck.serializer())

    /**
     * As with the public photo, JSON is accepted for failures; this one needs a token.
     */
    suspend fun staffVisitPhoto(code: String) =
        bytes(get("customer/staff-card/$code/photo").header("Accept", "image/*, application/json"))

    // The public service catalogue.
    suspend fun catalogue() = call(get("public/services"), ListSerializer(ServiceCard.serializer()), auth = false)

    suspend fun service(id: String) = call(get("public/services/$id"), ServiceCard.serializer(), auth = false)

    /** The areas that may be booked for. */
    suspend fun areas() = call(get("public/areas"), ListSerializer(AreaOption.serializer()), auth = false)

    // The home summary of the current side; no token needed.
    suspend fun home() = call(get("${side()}/home"), HomeBrief.serializer(), auth = false)

    // Identity ---------------------------------------------------------------------------------

    suspend fun profile() = call(get("customer/me"), ProfileView.serializer())

    /**
     * The server answers with the updated profile.
     */
    suspend fun updateProfile(update: ProfileUpdate) =
        call(put("customer/me", body(ProfileUpdate.serializer(), update)), ProfileView.serializer())

    /** Answered with the server's message. */
    suspend fun changePassword(oldPassword: String, newPassword: String) =
        call(
            patch("customer/me/password", body(ChangePasswordBody.serializer(), ChangePasswordBody(oldPassword, newPassword))),
            String.serializer(), messageOnly = true,
        )

    /**
     * Needs a token; signed out it answers Unauthorized.
     */
    suspend fun sessionSecurity() = call(get("session"), SessionSecurity.serializer())

    /** Marks the session as seen, up to [upTo] when given. */
    suspend fun sessionSeen(upTo: String?) = call(
        post("session/seen" + (upTo?.let { "?upTo=${URLEncoder.encode(it, "UTF-8")}" } ?: ""), empty),
        String.serializer(),
        messageOnly = true,
    )

    // Reservation ------------------------------------------------------------------------------

    /** Booking availability by day, from [from] to [to]. */
    suspend fun availability(from: String, to: String) =
        call(get("${side()}/availability?from=$from&to=$to"), ListSerializer(DayAvailability.serializer()), auth = false)

    /**
     * auth is false because the path follows side(): a guest books with the guest key, a customer
     * with the token.
     */
    suspend fun book(booking: BookingBody) =
        call(post("${side()}/requests", body(BookingBody.serializer(), booking)), JobView.serializer(), auth = false)

    /** The guest's booking limit. */
    suspend fun guestLimit() = call(get("guest/limit"), GuestLimit.serializer(), auth = false)

    // Work -------------------------------------------------------------------------------------

    /** The bookings of the current side, filtered by [statuses] and [recentlyCancelled]. */
    suspend fun requests(
        statuses: List<Status> = emptyList(),
        recentlyCancelled: Boolean = false,
    ) = call(
        get(requestsPath(statuses, recentlyCancelled, side())),
        ListSerializer(JobView.serializer()),
        auth = false,
    )

    /** One booking by id. */
    suspend fun request(id: String) = call(get("${side()}/requests/$id"), JobView.serializer(), auth = false)

    /**
     * Works for guests and customers alike, through side().
     */
    suspend fun cancel(id: String) =
        call(patch("${side()}/requests/$id/cancel", empty), JobView.serializer(), auth = false)

    /** The team feedback of a booking. */
    suspend fun feedback(id: String) = call(get("${side()}/requests/$id/feedback"), TeamFeedback.serializer(), auth = false)

    suspend fun rateTeam(id: String, order: FeedbackOrder) =
        call(put("${side()}/requests/$id/feedback", body(FeedbackOrder.serializer(), order)), TeamFeedback.serializer(), auth = false)

    // Notifications ----------------------------------------------------------------------------

    suspend fun notifications() =
        call(get("customer/notifications"), ListSerializer(NotificationView.serializer()))

    /** How many notifications are unseen. */
    suspend fun unseenNotifications() = call(get("customer/notifications/unseen"), Count.serializer())

    /** Marks all notifications as seen. */
    suspend fun markNotificationsSeen() =
        call(patch("customer/notifications/seen", empty), String.serializer(), messageOnly = true)

    // The bill ---------------------------------------------------------------------------------

    /** Every invoice of the current side. */
    suspend fun invoices() = call(get("${side()}/invoices"), ListSerializer(InvoiceView.serializer()), auth = false)

    /** One invoice by id. */
    suspend fun invoice(id: String) = call(get("${side()}/invoices/$id"), InvoiceView.serializer(), auth = false)

    /** A receipt as PDF bytes. */
    suspend fun receipt(id: String) =
        bytes(get("${side()}/receipts/$id").header("Accept", "application/pdf, application/json"), auth = false)

    // Place photos attached to a booking.

    suspend fun placePhotos(id: String) =
        call(get("${side()}/requests/$id/photos"), ListSerializer(PlacePhoto.serializer()), auth = false)

    /** Uploads the photos in one request; a guest sends several one at a time, stopping at the
     *  first failure, whose outcome is returned. */
    suspend fun addPlacePhotos(id: String, jpegs: List<ByteArray>): Outcome<List<PlacePhoto>> {
        // Each recursive call gets a one-item list, so it takes the multipart branch below and
        // never recurses again. On success the answer is the list returned by the last upload.
        if (isGuest && jpegs.size > 1) {
            var answer: Outcome<List<PlacePhoto>> = Outcome.Ok(emptyList())
            for (jpeg in jpegs) {
                answer = addPlacePhotos(id, listOf(jpeg))
                if (answer !is Outcome.Ok) break
            }
            return answer
        }

        val formBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        // All parts share the field name "files"; names are 1-based, so three photos go as
        // photo-1.jpg, photo-2.jpg and photo-3.jpg.
        jpegs.forEachIndexed { i, jpeg ->
            formBody.addFormDataPart(
                "files", "photo-${i + 1}.jpg",
                jpeg.toRequestBody("image/jpeg".toMediaType()),
            )
        }
        return call(post("${side()}/requests/$id/photos", formBody.build()), ListSerializer(PlacePhoto.serializer()), auth = false)
    }

    /**
     * JSON is accepted for failures, as with the other photos.
     */
    suspend fun placePhoto(id: String, photoId: String) =
        bytes(get("${side()}/requests/$id/photos/$photoId").header("Accept", "image/*, application/json"), auth = false)

    /**
     * The server answers with the photos that remain.
     */
    suspend fun removePlacePhoto(id: String, photoId: String) =
        call(delete("${side()}/requests/$id/photos/$photoId"), ListSerializer(PlacePhoto.serializer()), auth = false)

    // Wiring -----------------------------------------------------------------------------------

    private fun url(path: String) = BASE + path

    private fun get(path: String) = Request.Builder().url(url(path)).get()

    private fun post(path: String, body: RequestBody) = Request.Builder().url(url(path)).post(body)

    private fun put(path: String, body: RequestBody) = Request.Builder().url(url(path)).put(body)

    private fun patch(path: String, body: RequestBody) = Request.Builder().url(url(path)).patch(body)

    private fun delete(path: String) = Request.Builder().url(url(path)).delete()

    /**
     * Null fields are left out of the body, following explicitNulls in json.
     */
    private fun <B> body(serializer: KSerializer<B>, value: B) = json.encodeToString(serializer, value).toRequestBody(jsonType)

    /**
     * Runs one request and opens its envelope. With [auth], a missing token answers
     * Unauthorized without a request; with [messageOnly], an answer without data yields its message.
     */
    private suspend fun <T> call(
        builder: Request.Builder,
        serializer: KSerializer<T>,
        auth: Boolean = true,
        messageOnly: Boolean = false,
    ): Outcome<T> = withContext(Dispatchers.IO) {
        // Checked before anything is built or sent, so a signed-out call on a customer-only route
        // answers Unauthorized without touching the network.
        if (auth && session.token() == null) return@withContext Outcome.Unauthorized
        try {
            val request = builder.build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                when {
                    // 401 is tested before the server-down check, so an expired session is never
                    // reported as the server being down.
                    response.code == 401 -> return@withContext request.unauthorized()
                    ServerWatch.isServerDown(response.code) -> {
                        ServerWatch.message = runCatching { json.decodeFromString(Envelope.serializer(serializer), text).message }.getOrNull().orEmpty()
                        return@withContext Outcome.Offline
                    }
                }
                // Opened regardless of the status, as failures carry the envelope too.
                val opened = runCatching {
                    json.decodeFromString(Envelope.serializer(serializer), text)
                }.getOrNull()
                when {
                    !response.isSuccessful ->
                        Outcome.Failure(opened?.error?.code, opened?.error?.words ?: opened?.message)
                    opened?.data != null -> Outcome.Ok(opened.data)
                    // Only reached when data is absent; every caller passing messageOnly also
                    // passes String.serializer(), which is what makes this cast hold.
                    messageOnly -> Outcome.Ok(opened?.message.orEmpty() as T)
                    else -> Outcome.Failure(null, opened?.message)
                }
            }
        } catch (e: IOException) {
            // Timeouts (15 s to connect, 30 s to read) and other IOExceptions all end as Offline.
            Outcome.Offline
        }
    }

    /** Binary answers come without an envelope; failures are opened as in [call]. */
    private suspend fun bytes(builder: Request.Builder, auth: Boolean = true): Outcome<ByteArray> = withContext(Dispatchers.IO) {
        // Same order as in call(): missing token, then 401, then server down, then other failures.
        if (auth && session.token() == null) return@withContext Outcome.Unauthorized
        try {
            val request = builder.build()
            client.newCall(request).execute().use { response ->
                when {
                    response.code == 401 -> request.unauthorized()
                    ServerWatch.isServerDown(response.code) -> Outcome.Offline
                    // The body is read as text only on failure; on success it is read once as
                    // bytes.
                    !response.isSuccessful -> {
                        val opened = runCatching {
                            json.decodeFromString(Envelope.serializer(String.serializer()), response.body?.string().orEmpty())
                        }.getOrNull()
                        Outcome.Failure(opened?.error?.code, opened?.error?.words ?: opened?.message)
                    }
                    else -> response.body?.bytes()?.let { Outcome.Ok(it) } ?: Outcome.Failure(null, null)
                }
            }
        } catch (e: IOException) {
            // An IOException while reading the bytes also ends as Offline.
            Outcome.Offline
        }
    }
}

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
fun Request.unauthorized(): Outcome<Nothing> =
  if (url.encodedPath.contains("/guest/")) Outcome.Failure(GUEST_UNAVAILABLE, null)
  else Outcome.Unauthorized
