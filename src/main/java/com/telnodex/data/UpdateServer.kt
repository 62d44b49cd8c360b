package com.telnodex.data

import com.telnodex.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

// A single path component made of letters, digits, '.', '_' or '-'. The components
// `.` and `..` are rejected separately.
private val SEGMENT = Regex("[A-Za-z0-9._-]+")

/**
 * The update-server file at [path] as a URL on the server [base], or `null` if [path] is
 * not a plain relative path or would lead away from [base]'s scheme, host or port.
 */
fun updateUrl(base: HttpUrl, path: String): HttpUrl? {
    val trimmed = path.trim()
    if (
        trimmed.isEmpty() ||
        trimmed.startsWith("/") ||
        trimmed.contains("://") ||
        '\\' in trimmed
    ) {
        return null
    }
    val segments = trimmed.split('/')
    // Empty segments, from "a//b" or a trailing slash, also fail the regex because it needs at
    // least one character.
    if (segments.any { it == "." || it == ".." || !SEGMENT.matches(it) }) {
        return null
    }
    // The segments are appended after base's existing path rather than replacing it.
    val url = base.newBuilder().addPathSegments(trimmed).build()
    // Reject anything that would leave the base server.
    if (url.scheme != base.scheme || url.host != base.host || url.port != base.port) {
        return null
    }
    return url
}

/** The update server at [BuildConfig.UPDATE_BASE]: the newest release's descriptor and its files. */
object UpdateServer {
    private val base = BuildConfig.UPDATE_BASE.toHttpUrl()
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The newest release's descriptor. */
    suspend fun release(): AppRelease = withContext(Dispatchers.IO) {
        val url = updateUrl(base, "latest.json") ?: throw UpdateException.Failed("عنوان خادم التحديثات غير صالح.")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw UpdateException.Failed("خادم التحديثات لم يجب كما ينبغي (${response.code}).")
                runCatching { json.decodeFromString(AppRelease.serializer(), response.body!!.string()) }
                    .getOrElse { throw UpdateException.Failed("وصف التحديث من الخادم غير مفهوم.") }
            }
        } catch (e: IOException) {
            throw UpdateException.Network(e.message)
        }
    }

    /**
     * Downloads [apk] into [part], resuming from the part's length; [progress] gets the bytes so far
     * on the caller's thread (only the network and file work runs on IO).
     */
    suspend fun download(apk: ApkFile, part: File, progress: (Long) -> Unit) {
        val url = updateUrl(base, apk.path) ?: throw UpdateException.Failed("مسار ملف التحديث غير صالح.")
        val from = part.length()
        val request = Request.Builder().url(url).apply { if (from > 0) header("Range", "bytes=$from-") }.build()
        try {
            withContext(Dispatchers.IO) { client.newCall(request).execute() }.use { response ->
                // A server that ignores the range sends the whole file again: start over.
                val append = response.code == 206
                if (!response.isSuccessful) throw UpdateException.Failed("تعذّر تحميل ملف التحديث (${response.code}).")
                var sofar = if (append) from else 0L
                FileOutputStream(part, append).use { out ->
                    response.body!!.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = withContext(Dispatchers.IO) { input.read(buffer).also { if (it > 0) out.write(buffer, 0, it) } }
                            if (read < 0) break
                            sofar += read
                            progress(sofar)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            throw UpdateException.Network(e.message)
        }
    }
}
