// Stands in for the CleanIt backend that data/Api.kt calls (BuildConfig.API_BASE_URL, /api/): a
// working replacement on the JDK's com.sun.net.httpserver on 127.0.0.1, its data in memory
// (Store.kt), seeded from stubs/seed.json. The routes live in Accounts.kt, Bookings.kt, Money.kt and
// StaffCards.kt.
//
// Test API (object Backend):
//   start()              binds 127.0.0.1 on System.getProperty("stub.port", "18480"); idempotent. Within
//                        one JVM the latest class loader to call it owns the port (Robolectric may
//                        load this class in more than one sandbox).
//   reset()              re-seeds every piece of state from stubs/seed.json, leaves maintenance.
//   maintenance          while true every call (health check included) answers 503.
//   mount(path, handler) adds another server under this one, e.g. the update server on "/update/".
//   bookingId(number)    the (UUID) id of booking [number].
//   bookings()           every booking (status, owner account or guestKey, photos, team, payments).
//   logins(phone)        the account's logins, newest first (token, deviceId, active, firebaseToken).
//   account(phone)       the account (password, profile, seenUpTo of its login alerts).
//   signInElsewhere(phone, password, deviceModel, browser) records a login of the account from a new
//                        device, as a second phone or browser would; answers its token.
// Seed facts (see seed.json): customer 0944000111 / clean-pass-1 ("سارة الخطيب"), known for over
// three days on deviceId KNOWN_DEVICE; customer 0944000333 / clean-pass-3; STAFF 0944000222 /
// staff-pass-1.
package com.telnodex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.serializer

object Backend {
    const val CUSTOMER_PHONE = "0944000111"
    const val CUSTOMER_PASSWORD = "clean-pass-1"
    const val STAFF_PHONE = "0944000222"
    const val STAFF_PASSWORD = "staff-pass-1"
    /** The customer's device, first seen 40 days ago: a sign-in from it may change the password. */
    const val KNOWN_DEVICE = "app:seed-old-phone"

    val port: Int get() = System.getProperty("stub.port", "18480").toInt()
    @Volatile var maintenance = false
    private var db: Db? = null
    private var server: HttpServer? = null
    private val mounts = linkedMapOf<String, HttpHandler>()
    /** JVM-wide (JDK-loaded) note of which copy of this class owns the port. */
    private val registry = Logger.getLogger("com.telnodex.stubs.Backend")
    private val owner = object : Handler() {
        override fun publish(record: LogRecord?) {}
        override fun flush() {}
        override fun close() { server?.stop(0); server = null }
    }

    @Synchronized fun start() {
        if (server != null && owner in registry.handlers) return
        // Another class loader's copy (another Robolectric sandbox) may hold the port: stop it.
        registry.handlers.forEach { registry.removeHandler(it); it.close() }
        if (db == null) db = Db.load()
        var s: HttpServer? = null
        for (attempt in 1..20) {
            s = try { HttpServer.create(InetSocketAddress("127.0.0.1", port), 50) } catch (e: BindException) {
                if (attempt == 20) throw BindException("stub port $port is taken: ${e.message}")
                Thread.sleep(250); null
            }
            if (s != null) break
        }
        s!!.createContext("/api/") { handle(it) }
        mounts.forEach { (path, h) -> s.createContext(path, h) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.start()
        server = s
        registry.addHandler(owner)
    }

    @Synchronized fun mount(path: String, handler: HttpHandler) {
        if (mounts.put(path, handler) != null) server?.removeContext(path)
        server?.createContext(path, handler)
    }

    fun reset() = synchronized(this) { db = Db.load(); maintenance = false }

    fun bookings(): List<Booking> = synchronized(this) { state().bookings.toList() }
    /** The id of the booking numbered [number] (seeded ones: 1001 to 1008). */
    fun bookingId(number: Long): String = bookings().first { it.number == number }.id
    fun logins(phone: String): List<Login> = synchronized(this) {
        state().logins.filter { it.account.phone == phone }.sortedByDescending { it.at }
    }
    fun account(phone: String): Account? = synchronized(this) { state().accounts.firstOrNull { it.phone == phone } }

    fun signInElsewhere(phone: String, password: String, deviceModel: String = "Xiaomi Redmi Note 12", browser: Boolean = false): String =
        synchronized(this) {
            val acc = state().accounts.first { it.phone == phone && it.password == password }
            state().newLogin(acc, (if (browser) "web:" else "app:") + token(), deviceModel, browser).token
        }

    private fun state(): Db = db ?: Db.load().also { db = it }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val reply = try {
            if (maintenance) throw Fail(503, "MAINTENANCE", "الخادم في صيانة الآن.")
            synchronized(this) { state().route(Call(ex, body)) }
        } catch (f: Fail) {
            Reply.envelope(f.status, null, f.message, f.code)
        } catch (e: Exception) {
            Reply.envelope(500, null, "خطأ في الخادم: $e", "SERVER_ERROR")
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(reply.body) }
    }
}

/** One request: method, the path after /api/, query, headers and body. */
class Call(ex: HttpExchange, val body: ByteArray) {
    val method: String = ex.requestMethod
    val path: List<String> = ex.requestURI.rawPath.removePrefix("/api/").split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it, "UTF-8") }
    val query: Map<String, List<String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        .groupBy({ it.first }, { it.second })
    val contentType: String? = ex.requestHeaders.getFirst("Content-Type")
    private val authorization: String? = ex.requestHeaders.getFirst("Authorization")

    fun param(name: String) = query[name]?.firstOrNull()

    /** The credential after "[scheme] ", or null. */
    fun credential(scheme: String) = authorization?.takeIf { it.startsWith("$scheme ") }?.substring(scheme.length + 1)?.trim()

    /**
     * The path's wildcards when [m] and [pattern] match: "*" is any segment, "{side}" is customer
     * or guest.
     */
    fun at(m: String, pattern: String): List<String>? {
        val want = pattern.split('/')
        if (m != method || want.size != path.size) return null
        val caught = mutableListOf<String>()
        for ((w, p) in want.zip(path)) when (w) {
            "*" -> caught += p
            "{side}" -> if (p == "customer" || p == "guest") caught += p else return null
            else -> if (w != p) return null
        }
        return caught
    }

    inline fun <reified T> read(): T = try {
        J.decodeFromString(serializer<T>(), body.decodeToString())
    } catch (e: Exception) {
        throw Fail(400, "INVALID_REQUEST", "الطلب غير مفهوم.")
    }
}

class Fail(val status: Int, val code: String, override val message: String) : Exception(message)

class Reply(val status: Int, val type: String, val body: ByteArray) {
    companion object {
        fun envelope(status: Int, data: JsonElement?, message: String?, code: String? = null) = Reply(status,
            "application/json; charset=utf-8",
            buildJsonObject {
                put("data", data ?: JsonNull)
                put("message", JsonPrimitive(message))
                put("error", if (code == null) JsonNull else buildJsonObject {
                    put("code", JsonPrimitive(code)); put("message", JsonPrimitive(message)); put("detail", JsonNull)
                })
            }.toString().toByteArray())
    }
}

val J = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** An answer of [value] in the envelope ("data": [] for an empty list). */
inline fun <reified T> ok(value: T, message: String? = null, status: Int = 200) =
    Reply.envelope(status, J.encodeToJsonElement(serializer<T>(), value), message)

fun said(message: String) = Reply.envelope(200, null, message)
fun notFound(what: String = "لم نعثر على هذا الطلب."): Nothing = throw Fail(404, "NOT_FOUND", what)

/** Every route of the API. */
fun Db.route(c: Call): Reply {
    c.at("GET", "actuator/health")?.let { return Reply(200, "application/json", """{"status":"UP"}""".toByteArray()) }
    return accountRoutes(c) ?: bookingRoutes(c) ?: moneyRoutes(c) ?: staffRoutes(c) ?: notFound("لا يوجد مسار بهذا الاسم.")
}

// ---- credentials ----

fun unauthenticated(): Nothing = throw Fail(401, "UNAUTHENTICATED", "سجّل الدخول من جديد.")

/** The active login named by "Bearer <token>". */
fun Db.bearer(c: Call): Login = c.credential("Bearer")?.let { t -> logins.firstOrNull { it.token == t && it.active } }
    ?: unauthenticated()

fun Db.customerLogin(c: Call): Login = bearer(c).also {
    if (it.account.type != "CUSTOMER") throw Fail(403, "NOT_A_CUSTOMER", "هذا الحساب ليس حساب زبون.")
}

fun Db.customer(c: Call): Account = customerLogin(c).account

private val GUEST_KEY = Regex("[A-Za-z0-9_-]{43}")

/** The guest key of "Guest <key>"; guest paths answer 401 to anything else. */
fun guestKey(c: Call): String = c.credential("Guest")?.takeIf { GUEST_KEY.matches(it) } ?: unauthenticated()

fun Db.owner(c: Call, side: String) = if (side == "customer") Owner(customer(c), null) else Owner(null, guestKey(c))
