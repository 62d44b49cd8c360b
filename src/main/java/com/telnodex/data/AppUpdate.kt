package com.telnodex.data

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.util.Locale

/**
 * Shared, singleton state for the in-app updater.
 *
 * All mutation happens on the main thread.
 */
object AppUpdate {

    /** Cache sub-folder holding downloaded update files. */
    private const val FOLDER = "updates"

    /** Interval between update checks while the app stays open. */
    const val WHILE_OPEN_MS = 300_000L

    /** Gap used by the update checks between screens. */
    const val SCREEN_GAP_MS = 20_000L

    /** Set when a newer build exists; `null` while up to date or unchecked. */
    var offer by mutableStateOf<AppRelease?>(null); private set

    /** Where the current check or download stands. */
    var stage by mutableStateOf<UpdateStage>(UpdateStage.Idle); private set

    /** The installer's confirmation intent, held while an install is in progress. */
    var confirmation by mutableStateOf<Intent?>(null); private set

    /** The last descriptor fetched. */
    private var latest: AppRelease? = null

    /** When a check last looked at the server. */
    private var askedAt = 0L

    /**
     * Counts as busy while a download job is alive or the system installer has the file, so
     * background checks never swap the offer under it.
     */
    private val running get() = work?.isActive == true || stage is UpdateStage.Installing

    /** Version the user chose to wait on. */
    private var postponed: String? = null

    /**
     * Main.immediate keeps every state write on the main thread; SupervisorJob stops one failed
     * job from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var work: Job? = null
    private var asking: Job? = null

    /** Keeps the installer's confirmation intent while installing. */
    fun awaitConfirmation(intent: Intent) {
        // An intent arriving after a failure or postponement is dropped.
        if (stage is UpdateStage.Installing) confirmation = intent
    }

    /**
     * Looks for a newer build.
     *
     * A failure is silent, and a version the user postponed is not offered
     * again; [onLanding] clears the postponement. The flags make an exception:
     * [notifyIfSame] tells the user when nothing is newer, [notifyOnFail] when
     * the check failed.
     */
    fun check(context: Context, onLanding: Boolean = false, force: Boolean = false,
              notifyIfSame: Boolean = false, notifyOnFail: Boolean = false) {
        val app = context.applicationContext
        // The permission was granted since the last prompt, so the pending offer resumes by
        // itself.
        if (stage is UpdateStage.NeedsPermission && AppInstaller.allowed(app)) {
            offer?.let { start(app, it) }
        }
        if (onLanding) {
            postponed = null
            // Re-offers the last fetched release without a network call.
            latest?.let { if (!running && isNewerVersion(it.version, "2.0")) offer = it }
        }
        // At most one server request at a time.
        if (asking?.isActive == true) return
        // Periodic reminder (auto), immediate when needed (force).
        val now = SystemClock.elapsedRealtime()
        if (!asksNow(now, askedAt, force)) return
        // Stamped before the request so calls arriving meanwhile are not let through by the time
        // gate.
        askedAt = now
        asking = scope.launch {
            val release = runCatching { UpdateServer.release() }.getOrNull()
            // Clears the stamp of the failed attempt.
            if (release == null) {
                askedAt = 0L
                if (notifyOnFail) Toast.makeText(app, "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0628\u062d\u062b \u0639\u0646 \u062a\u062d\u062f\u064a\u062b. \u062d\u0627\u0648\u0644 \u0644\u0627\u062d\u0642\u0627\u064b.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            latest = release
            val newer = isNewerVersion(release.version, "2.0")
            if (!newer && notifyIfSame) Toast.makeText(app, "\u0644\u062f\u064a\u0643 \u0623\u062d\u062f\u062b \u0625\u0635\u062f\u0627\u0631 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642.", Toast.LENGTH_SHORT).show()
            if (!running) {
                offer = release.takeIf { newer && it.version != postponed }
                // Keeps only the newer release's files; when nothing is newer the folder is
                // emptied.
                tidy(app, release.apk.takeIf { newer })
            }
        }
    }

    /** Remind me later — dismisses the current offer and remembers its version. */
    fun postpone() {
        // Stops the download but leaves the part file, so a later start resumes it.
        work?.cancel()
        postponed = offer?.version
        offer = null
        stage = UpdateStage.Idle
    }

    /** Offers [release] again unless an update is already running. */
    fun offerAgain(release: AppRelease) {
        if (running) return
        postponed = null
        stage = UpdateStage.Idle
        offer = release
    }

    /** Downloads (or resumes) [release] and hands it to the system installer. */
    fun start(context: Context, release: AppRelease) {
        val apk = release.apk ?: return
        val name = updateFileName(apk)
        if (name == null) {
            stage = UpdateStage.Failed("\u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u0629.")
            return
        }

        val app = context.applicationContext
        if (!AppInstaller.allowed(app)) {
            stage = UpdateStage.NeedsPermission
            return
        }

        val prior = work
        work = scope.launch {
            // Waits for the previous job to finish so two jobs never write the same part file.
            prior?.cancelAndJoin()
            try {
                val folder = File(app.cacheDir, FOLDER).apply { mkdirs() }
                val ready  = File(folder, name)
                val part   = File(folder, "$name.part")

                // Already downloaded and verified: hand it over without touching the network.
                val verified = withContext(Dispatchers.IO) { isTheRelease(ready, apk) }

                if (!verified) {
                    // A part that outgrew the release cannot belong to it.
                    if (part.length() > apk.size) part.delete()

                    // A part exactly the release size skips the download and goes straight to
                    // verification.
                    if (part.length() < apk.size) {
                        stage = UpdateStage.Downloading(part.length())
                        var reported = 0L
                        val speed = Pace()
                        UpdateServer.download(apk, part) { sofar ->
                            speed.add(sofar, SystemClock.elapsedRealtime())
                            // Throttle UI updates to roughly once per percent.
                            if (sofar - reported >= apk.size / 100 || sofar >= apk.size) {
                                reported = sofar
                                stage = UpdateStage.Downloading(sofar, speed.perSecond)
                            }
                        }
                    }

                    stage = UpdateStage.Checking
                    // Renamed only after it verifies, so the ready name never holds unverified
                    // bytes.
                    val whole = withContext(Dispatchers.IO) { isTheRelease(part, apk) && part.renameTo(ready) }
                    if (!whole) {
                        // A bad part would otherwise be resumed on the next attempt.
                        part.delete()
                        // Refresh the offer from the server.
                        reread()
                        stage = UpdateStage.Failed("\u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0630\u064a \u0648\u0635\u0644 \u063a\u064a\u0631 \u0645\u0643\u062a\u0645\u0644. \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.")
                        return@launch
                    }
                }

                // Drops any intent left from an earlier install.
                confirmation = null
                stage = UpdateStage.Installing
                withContext(Dispatchers.IO) { AppInstaller.install(app, ready) }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the job quietly instead of showing a failure.
                throw e
            } catch (e: UpdateException) {
                // Refresh the offer before reporting the failure.
                if (e is UpdateException.Failed) reread()
                stage = UpdateStage.Failed(e.message ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b.")
            } catch (e: Exception) {
                stage = UpdateStage.Failed("\u062a\u0639\u0630\u0651\u0631 \u062a\u062b\u0628\u064a\u062a \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u0647\u0627\u062a\u0641.")
            }
        }
    }

    /** Fetches the release descriptor again and offers it when it is newer. */
    private suspend fun reread() {
        try {
            val release = UpdateServer.release()
            if (isNewerVersion(release.version, "2.0")) offer = release
        } catch (_: UpdateException) {
            // Keep the current offer.
        }
    }

    /** The installer came back negative; give the user something actionable. */
    fun installFailed(message: String) {
        confirmation = null
        // Only report while an install is in progress.
        if (stage is UpdateStage.Installing) stage = UpdateStage.Failed(message)
    }

    /**
     * Deletes cached update files other than [keep] and its partial download;
     * with no [keep], the whole folder is emptied.
     */
    private fun tidy(context: Context, keep: ApkFile?) {
        // Name worked out before the IO job starts; null when there is nothing to keep.
        val kept = keep?.let { updateFileName(it) }
        scope.launch(Dispatchers.IO) {
            File(context.cacheDir, FOLDER).listFiles()?.forEach { file ->
                if (kept == null || (file.name != kept && file.name != "$kept.part")) file.delete()
            }
        }
    }
}

/** Splits "1.2.3"-style versions into integers, e.g. "1.10" -> [1, 10]. */
private fun parseVersionParts(version: String): List<Int> =
    version.trim().split('.').map { it.trim().toIntOrNull() ?: 0 }

/**
 * Whether the version the server offers is newer than the one installed.
 *
 * It compares the parts as numbers, not as text, which would rate "1.10" below
 * "1.9". A part that cannot be read counts as 0, and so does a missing one.
 */
fun isNewerVersion(server: String, installed: String): Boolean {
    val serverParts = parseVersionParts(server)
    val installedParts = parseVersionParts(installed)
    val n = maxOf(serverParts.size, installedParts.size)
    for (k in 0 until n) {
        // A missing part counts as 0, so "1.0" against "1" comes out equal. "1.10" against "1.9"
        // is decided at the second part: 10 - 9 = 1, so it is newer.
        val diff = serverParts.getOrElse(k) { 0 } - installedParts.getOrElse(k) { 0 }
        if (diff != 0) return diff > 0
    }
    // Equal versions are not newer.
    return false
}

/**
 * A download link is taken from the server, so it is checked before it is
 * followed: it has to be https, with no whitespace anywhere in it.
 */
fun isSafeLink(link: String): Boolean =
    link.trim().startsWith("https://", ignoreCase = true) && link.none { it.isWhitespace() }

/** The SHA-256 of a file, as lowercase hex. */
fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Only the bytes read this time are hashed, because the rest of the buffer may still
            // hold an earlier chunk.
            digest.update(buffer, 0, read)
        }
    }
    // Each byte gives exactly two digits, negative ones included, so the 32-byte digest gives the
    // 64 characters that updateFileName expects.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** Whether a downloaded file is the release the server described: same size, same checksum. */
fun isTheRelease(file: File, apk: ApkFile): Boolean =
    file.isFile && file.length() == apk.size &&
        sha256Of(file).equals(apk.sha256, ignoreCase = true)

/** A size in megabytes, with one decimal. */
fun megabytes(bytes: Long): String =
    String.format(Locale.US, "%.1f", bytes / 1_048_576.0)

/**
 * The file name to keep a download under: the lowercase checksum plus ".apk".
 *
 * The checksum comes from the server, so it is only used when it is exactly 64
 * hex digits; anything else gives null.
 */
fun updateFileName(apk: ApkFile): String? {
    val hash = apk.sha256.lowercase(Locale.US)
    // The test runs after lowercasing, so an uppercase checksum passes. Only hex digits pass, so
    // the name cannot hold a path separator.
    val valid = hash.length == 64 && hash.all { it in '0'..'9' || it in 'a'..'f' }
    return if (valid) "$hash.apk" else null
}

/**
 * The number of whole seconds left, given the bytes done so far and the rate.
 *
 * No rate, or nothing left, gives null. The division rounds up.
 */
fun secondsLeft(done: Long, size: Long, perSecond: Long): Long? =
    if (perSecond <= 0 || size <= done) null else (size - done + perSecond - 1) / perSecond

/**
 * Whether it is time to ask the server again: when forced, when never asked
 * before, or when twenty seconds have passed since the last time.
 */
fun asksNow(now: Long, askedAt: Long, force: Boolean): Boolean =
    force || askedAt == 0L || now - askedAt >= AppUpdate.SCREEN_GAP_MS
