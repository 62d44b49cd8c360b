package com.telnodex.data

import java.io.ByteArrayInputStream
import java.io.IOException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * Seals API requests and opens sealed replies.
 *
 * Method, path, query, Content-Type and the Authorization header of a request travel
 * inside an AES-GCM sealed head, the body in its own AES-GCM frame. Keys are derived
 * per request from an ECDH secret shared with the server and a random nonce; the
 * `X-Channel` header carries the key id, this side's public point and the nonce.
 * A reply may be gzipped before it is sealed, which its `X-Channel` header flags.
 *
 * @param basePath the deployment's path prefix, stripped before the API path is sealed.
 */
class Channel(
    private val keyId: String,
    serverKey: String,
    private val basePath: String,
    pair: KeyPair = passingKey(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Server time minus the local clock, in ms, learned from a `CHANNEL_STALE` refusal
     * and added to the timestamp of every sealed head.
     */
    @Volatile
    private var skew: Long = 0

    private val random = SecureRandom()

    val point: ByteArray = pointOf(pair.public as ECPublicKey)

    /** Derived lazily, so a broken server key only surfaces with the first request. */
    private val secret: ByteArray by lazy {
        val peer = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(serverKey)))
        KeyAgreement.getInstance("").apply {
            init(pair.private)
            doPhase(peer, true)
        }.generateSecret()
    }

    /** A key the two sides both compute from secret, the nonce, the label and point. */
    fun key(nonce: ByteArray, label: String): ByteArray {
        val prk = hmac(nonce, secret)
        return hmac(prk, (INFO_PREFIX + label).toByteArray() + point + byteArrayOf(1))
    }

    fun seal(request: Request, nonce: ByteArray = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }): Sealed {
        val url = request.url
        val body = request.body
        val head =
            buildJsonObject {
                put("", request.method)
                put("", "/" + apiPath(url))
                put("", url.encodedQuery ?: "")
                put("", clock() + skew)
                // Content type of the body before sealing.
                put("", body?.contentType()?.toString())
                put("", body != null)
                request.header("Authorization")?.let {
                    putJsonObject("") { put("authorization", it) }
                }
            }.toString()
        val sealHead = gcm(Cipher.ENCRYPT_MODE, key(nonce, HEAD), nonce, HEAD_AAD, head.toByteArray())
        // The body is read whole and sealed as one frame, bound to the sealed head.
        val sealedBody =
            body?.let {
                val plain = Buffer().also(it::writeTo).readByteArray()
                gcm(Cipher.ENCRYPT_MODE, key(nonce, BODY), nonce, sealHead, plain).toRequestBody(OCTETS)
            }
        val outer =
            request.newBuilder()
                .url(url.newBuilder().encodedQuery(null).build())
                .removeHeader("Authorization")
                .header(HEADER, "" + keyId + "" + encode(point) + "" + encode(nonce))
                .header(HEAD_HEADER, encode(sealHead))
                .method(request.method, sealedBody)
                .build()
        return Sealed(outer, nonce)
    }

    fun open(
        sent: Sealed,
        response: Response,
    ): Response {
        val flags = response.header(HEADER)
        if (flags == null) {
            // An unsealed success is refused; an unsealed error passes through as it is.
            return if (response.isSuccessful) broken(response) else response
        }
        val zipped = flags.split(*charArrayOf()).any { it.trim() == "" }
        val mime = response.header(TYPE_HEADER).orEmpty()
        val plain =
            try {
                val head = response.header(SEAL_HEADER)
                val rest = head?.let { decode(it) } ?: response.body?.bytes() ?: ByteArray(0)
                val aad = "${response.code}\n$mime\n${if (zipped) 1 else 0}".toByteArray()
                val framed =
                    gcm(Cipher.DECRYPT_MODE, key(sent.nonce, REPLY), sent.nonce, aad, rest)
                if (!zipped) framed else GZIPInputStream(ByteArrayInputStream(framed)).use { it.readBytes() }
            } catch (e: GeneralSecurityException) {
                return broken(response)
            } catch (e: IllegalArgumentException) {
                return broken(response)
            }
        response.close()
        val builder =
            response.newBuilder()
                .removeHeader(HEADER)
                .removeHeader(TYPE_HEADER)
                .removeHeader(SEAL_HEADER)
                // The sealed length no longer applies to the opened body.
                .removeHeader("Content-Length")
        if (mime.isEmpty()) {
            builder.removeHeader("Content-Type")
        } else {
            builder.header("Content-Type", mime)
        }
        return builder
            .body(plain.toResponseBody(mime.toMediaTypeOrNull()))
            .build()
    }

    /**
     * Seals every request outside [PLAIN] and opens its reply; after a `CHANNEL_STALE`
     * refusal it adjusts the skew and retries once.
     */
    val interceptor: Interceptor =
        Interceptor { chain ->
            val request = chain.request()
            if (PLAIN.any { apiPath(request.url).let { p -> p == it || p.startsWith("$it/") } }) {
                return@Interceptor chain.proceed(request)
            }
            // Only a reply that carried the channel header is checked for a stale clock.
            var sealed = false
            fun exchange(): Response {
                val sent = try {
                    seal(request)
                } catch (cause: GeneralSecurityException) {
                    throw IOException("Channel key unusable", cause)
                } catch (cause: IllegalArgumentException) {
                    throw IOException("Channel key unusable", cause)
                }
                val response = chain.proceed(sent.request)
                sealed = response.header(HEADER) != null
                return open(sent, response)
            }
            val first = exchange()
            val deadline = if (sealed && first.code == 400) staleTime(first.peekBody(4096).string()) else null
            deadline ?: return@Interceptor first
            // Retried once only: a second refusal is returned as it is.
            first.close()
            skew = deadline - clock()
            exchange()
        }

    private fun apiPath(url: HttpUrl) = url.encodedPath.removePrefix(basePath).trimStart(*charArrayOf())

    private fun broken(response: Response): Response {
        // The original reply is replaced, so it is closed here.
        response.close()
        return Response.Builder()
            .request(response.request)
            .protocol(Protocol.HTTP_1_1)
            .code(400)
            .message("Unsealed reply")
            .body(BROKEN.toResponseBody(JSON))
            .build()
    }

    /** A sealed request together with the nonce its reply is opened with. */
    class Sealed(val request: Request, val nonce: ByteArray)

    companion object {
        /** Body of the reply that replaces one with a missing or invalid seal. */
        private const val BROKEN = """{"status":"ERROR","error":{"code":"CHANNEL_BAD_SEAL"}}"""
        const val HEADER = "X-Channel"
        const val TYPE_HEADER = "X-Channel-Type"
        const val SEAL_HEADER = "X-Channel-Seal"
        const val HEAD_HEADER = "X-Channel-Head"

        const val NONCE_BYTES = 12

        // Key-derivation labels.
        const val HEAD = "head"
        const val BODY = "body"
        const val REPLY = "reply"

        /** Associated data of the sealed head. */
        internal val HEAD_AAD = (INFO_PREFIX + HEAD).toByteArray()

        private val OCTETS = "application/octet-stream".toMediaType()
        private val JSON = "application/json".toMediaType()

        /** API paths that bypass the channel. */
        val PLAIN = listOf("", "actuator/health")

        /** Prefix of every key-derivation label. */
        private const val INFO_PREFIX = "cleanit-channel-v1 "

        /** null when the key id or the server key is blank. */
        fun of(
            keyId: String,
            serverKey: String,
            basePath: String,
        ): Channel? = if (keyId.isBlank() || serverKey.isBlank()) null else Channel(keyId, serverKey, basePath)

        /**
         * The server's timestamp from a `CHANNEL_STALE` refusal, or null when [body] is anything else.
         */
        internal fun staleTime(body: String): Long? =
            runCatching {
                val error = Json.parseToJsonElement(body).jsonObject
                val detail = error["error"]?.jsonObject
                if (detail?.get("code")?.jsonPrimitive?.content != "CHANNEL_STALE") return null
                Instant.parse(error.getValue("timestamp").jsonPrimitive.content).toEpochMilli()
            }.getOrNull()

        fun passingKey(): KeyPair = KeyPairGenerator.getInstance("").apply { initialize(ECGenParameterSpec("")) }.generateKeyPair()

        // Uncompressed point: 0x04 followed by both coordinates at a fixed width.
        fun pointOf(key: ECPublicKey): ByteArray = byteArrayOf(4) + padded(key.w.affineX) + padded(key.w.affineY)

        private const val COORDINATE = 32

        // toByteArray may add a sign byte or drop leading zeros; either way the result is 32 bytes.
        private fun padded(value: BigInteger): ByteArray {
            val raw = value.toByteArray()
            return when {
                raw.size == COORDINATE -> raw
                raw.size > COORDINATE -> raw.copyOfRange(raw.size - COORDINATE, raw.size) // the sign byte
                else -> ByteArray(COORDINATE - raw.size) + raw
            }
        }

        fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

        private fun hmac(
            key: ByteArray,
            data: ByteArray,
        ): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        fun gcm(
            mode: Int,
            key: ByteArray,
            nonce: ByteArray,
            aad: ByteArray,
            input: ByteArray,
        ): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
                updateAAD(aad)
                doFinal(input)
            }

        private const val TAG_BITS = 128
    }
}
