// Stands in for the CleanIt update server (BuildConfig.UPDATE_BASE, /update/ on the replacement
// backend's port): serves the newest release's descriptor, latest.json, computed from the APK file
// it serves, and that file with Range requests (206) so a download resumes.
//
// Test API (object UpdateStub): install() mounts it on Backend; reset() brings back the seeded
// release (version 2.1, a generated APK); version, notes, apk (the file's bytes), link (an https url
// for a release without an apk), tamper (the descriptor's checksum no longer matches the file) and
// cutAfter (the connection is cut after that many bytes of one download), holdAfter (one download
// waits after that many bytes until `go` counts down); served counts the APK bytes sent.
package com.telnodex.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.time.Instant
import kotlin.random.Random
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object UpdateStub {
    private const val APK_PATH = "apk/cleanit-release.apk"
    @Volatile var version = "2.1"
    @Volatile var notes = listOf("حجز أسرع للخدمات", "إصلاحات في الفواتير")
    @Volatile var apk: ByteArray = ByteArray(0)
    @Volatile var link: String? = null
    @Volatile var tamper = false
    @Volatile var cutAfter: Long? = null
    @Volatile var holdAfter: Long? = null
    @Volatile var go = java.util.concurrent.CountDownLatch(0)
    @Volatile var served = 0L

    fun install() {
        Backend.start()
        Backend.mount("/update/") { handle(it) }
        reset()
    }

    fun reset() {
        version = "2.1"; notes = listOf("حجز أسرع للخدمات", "إصلاحات في الفواتير")
        apk = Random(21).nextBytes(300_000); link = null; tamper = false; cutAfter = null; holdAfter = null; served = 0
    }

    private fun handle(ex: HttpExchange) = try {
        when (ex.requestURI.path.removePrefix("/update/")) {
            "latest.json" -> send(ex, 200, "application/json", descriptor().toByteArray())
            APK_PATH -> sendApk(ex)
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    } finally {
        ex.close()
    }

    private fun descriptor(): String {
        val file = apk
        val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        return buildJsonObject {
            put("version", version)
            put("publishedAt", Instant.now().toString())
            putJsonArray("notes") { notes.forEach { add(it) } }
            val url = link
            if (url != null) put("url", url) else putJsonObject("apk") {
                put("path", APK_PATH)
                put("size", file.size)
                put("sha256", if (tamper) sha.reversed() else sha)
            }
        }.toString()
    }

    private fun sendApk(ex: HttpExchange) {
        val file = apk
        val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range").orEmpty())
            ?.groupValues?.get(1)?.toLong()?.coerceAtMost(file.size.toLong()) ?: 0L
        val status = if (from > 0) 206 else 200
        if (status == 206) ex.responseHeaders.set("Content-Range", "bytes $from-${file.size - 1}/${file.size}")
        val part = file.copyOfRange(from.toInt(), file.size)
        val cut = cutAfter
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(status, part.size.toLong())
        if (cut != null && cut < part.size) {
            cutAfter = null
            ex.responseBody.write(part, 0, cut.toInt()); ex.responseBody.flush()
            served += cut
            return // closing the exchange short of its length cuts the connection
        }
        val hold = holdAfter?.takeIf { it < part.size }?.toInt() ?: 0
        if (hold > 0) {
            holdAfter = null
            ex.responseBody.write(part, 0, hold); ex.responseBody.flush()
            served += hold
            go.await(20, java.util.concurrent.TimeUnit.SECONDS)
        }
        ex.responseBody.write(part, hold, part.size - hold)
        served += part.size - hold
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.write(body)
    }
}

