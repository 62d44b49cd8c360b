/*
 * Holds one job's detail screen state as flows: the job itself, a cancel flag and error, and the
 * place-photo list with thumbnails and send or remove progress. Each action runs repo.guarded in
 * viewModelScope and maps its Outcome into these flows. Any new photo list from the server goes
 * through showPhotos, which syncs thumbnails, photo bytes and the job's photoCount. Call load and
 * loadPhotos first: photoCount is only updated while the job is Ready, and large returns null
 * until a photo's bytes have been fetched.
 */
package com.telnodex.ui.jobs

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnodex.data.JobView
import com.telnodex.data.Outcome
import com.telnodex.data.PlacePhoto
import com.telnodex.data.Repo
import com.telnodex.ui.Load
import com.telnodex.ui.MAX_PLACE_PHOTOS
import com.telnodex.ui.decodeBytes
import com.telnodex.ui.discardCapture
import com.telnodex.ui.failureText
import com.telnodex.ui.isCapture
import com.telnodex.ui.offlineText
import com.telnodex.ui.prepareJpeg
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** One job's detail: loading and cancelling it, and the place photos attached
 * to it on the server (attach, preview, remove). Only the bytes of photos
 * fetched in this session are held, to decode their large view.
 */
class JobDetailViewModel(
    private val repo: Repo,
    private val id: String,
) : ViewModel() {
    /**
     * Starts Busy, so the screen shows loading until the first load result arrives.
     */
    private val _state = MutableStateFlow<Load<JobView>>(Load.Busy)
    val state: StateFlow<Load<JobView>> = _state.asStateFlow()
    private val _cancelError = MutableStateFlow<String?>(null)
    val cancelError: StateFlow<String?> = _cancelError.asStateFlow()
    private val _cancelling = MutableStateFlow(false)
    val cancelling: StateFlow<Boolean> = _cancelling.asStateFlow()
    private val _photos = MutableStateFlow(PlacePhotos())
    val photos: StateFlow<PlacePhotos> = _photos.asStateFlow()
    /**
     * Raw bytes keyed by photo id. showPhotos fills it, removePhoto drops entries, and large reads
     * it, so a large view exists only for photos fetched in this session.
     */
    private val photoBytes = mutableMapOf<String, ByteArray>()
    fun load() {
        // Resets to Busy on every call, so a reload shows loading before the new result.
        _state.value = Load.Busy
        viewModelScope.launch {
            _state.value =
                when (val o = repo.guarded { it.request(id) }) {
                    is Outcome.Ok -> Load.Ready(o.value)
                    is Outcome.Failure -> Load.Broken(failureText(o.code, o.message), false)
                    // The offline flag is true only for Offline, which lets the screen treat that
                    // case apart from the others.
                    Outcome.Offline -> Load.Broken(offlineText(), offline = true)
                    Outcome.Unauthorized -> Load.Broken("انتهت الجلسة.", false)
                }
        }
    }
    fun loadPhotos() {
        viewModelScope.launch {
            // A failure only sets error and keeps any list and thumbnails already shown.
            // Unauthorized leaves the state unchanged.
            when (val o = repo.guarded { it.placePhotos(id) }) {
                is Outcome.Ok -> {
                    showPhotos(o.value)
                }
                is Outcome.Failure -> {
                    _photos.value = _photos.value.copy(error = failureText(o.code, o.message))
                }
                Outcome.Offline -> {
                    _photos.value = _photos.value.copy(error = offlineText())
                }
                Outcome.Unauthorized -> {}
            }
        }
    }
    /**
     * Drops thumbnails whose id is no longer in the server's list before fetching any that are
     * missing.
     */
    private suspend fun showPhotos(list: List<PlacePhoto>) {
        _photos.value =
            _photos.value.copy(
                list = list,
                thumbs = _photos.value.thumbs.filterKeys { key -> list.any { it.id == key } },
            )
        (_state.value as? Load.Ready)?.let {
            // Keeps the job's photoCount equal to the list size, but only once the job is Ready;
            // otherwise the count is left to the next load.
            _state.value = Load.Ready(it.value.copy(photoCount = list.size))
        }
        // Thumbnails are fetched and decoded one after another.
        for (p in list) {
            // Photos already decoded are skipped, so repeated calls fetch only new ones.
            if (p.id in _photos.value.thumbs) continue
            // A failed fetch is skipped without setting an error, and that photo simply has no
            // thumbnail.
            val bytes = (repo.guarded { it.placePhoto(id, p.id) } as? Outcome.Ok)?.value ?: continue
            // Bytes are stored before decoding, so large can still be tried even if the thumbnail
            // decode fails.
            photoBytes[p.id] = bytes
            decodeBytes(bytes, 360)?.let { bmp ->
                _photos.value = _photos.value.copy(thumbs = _photos.value.thumbs + (p.id to bmp.asImageBitmap()))
            }
        }
    }
    /** A photo's large decode, made on each call and never cached.
     **/
    suspend fun large(photoId: String): ImageBitmap? = photoBytes[photoId]?.let { decodeBytes(it, 1600)?.asImageBitmap() }
    /** Set once the handed-over photos have been sent; they are sent at most once. */
    private var handedOver = false

    fun sendHandedOver(
        context: Context,
        uris: List<String>,
    ) {
        // An empty list does not set handedOver, so a later non-empty call still goes through.
        // Once set, it stays set even if send rejects the batch because a send is already running.
        if (handedOver || uris.isEmpty()) return
        handedOver = true
        send(context, uris.map(Uri::parse))
    }

    fun send(
        context: Context,
        uris: List<Uri>,
    ) {
        // A sending count above zero means a send is in flight, so only one runs at a time.
        if (uris.isEmpty() || _photos.value.sending > 0) return
        // Only the application context is captured, so the coroutine holds no Activity context.
        val appContext = context.applicationContext
        // A list that is still null counts as zero photos.
        val room = MAX_PLACE_PHOTOS - (_photos.value.list?.size ?: 0)
        val batch = uris.take(room)
        // The sending count is set before the coroutine starts, so a second tap is already
        // blocked.
        _photos.value = _photos.value.copy(sending = batch.size, error = null)
        viewModelScope.launch {
            // URIs that prepareJpeg cannot read are dropped, so jpegs may be shorter than batch.
            val jpegs = batch.mapNotNull { prepareJpeg(appContext, it) }
            // Every capture in uris is discarded, including those left out of batch by the limit.
            uris.filter { isCapture(appContext, it) }.forEach { discardCapture(appContext, it) }
            // A null banner means success with nothing to report.
            val banner =
                when {
                    // uris is non-empty here, so an empty batch means room was zero.
                    batch.isEmpty() -> "الحد 8 صور للطلب."
                    jpegs.isEmpty() -> "تعذّرت قراءة الصورة."
                    else -> {
                        when (val o = repo.guarded { it.addPlacePhotos(id, jpegs) }) {
                            is Outcome.Ok -> {
                                _photos.value = _photos.value.copy(sending = 0)
                                showPhotos(o.value)
                                // With room 2 and five URIs, batch holds the first two. On success
                                // the banner reports that only 2 were added.
                                if (batch.size < uris.size) "أُضيفت ${batch.size} فقط — الحد 8 صور للطلب." else null
                            }
                            is Outcome.Failure -> failureText(o.code, o.message)
                            Outcome.Offline -> "لم تُرسل الصور: ${offlineText()}"
                            Outcome.Unauthorized -> "انتهت الجلسة."
                        }
                    }
                }
            // Runs for every outcome, so sending always returns to zero and a clean success clears
            // any old error.
            _photos.value = _photos.value.copy(sending = 0, error = banner)
            // After a failed multi-photo send by a guest, reload the server's list.
            if (banner != null && jpegs.size > 1 && repo.api.isGuest) loadPhotos()
        }
    }
    fun removePhoto(photoId: String) {
        // Only one removal runs at a time. removing holds the photo id while it is in flight.
        if (_photos.value.removing != null) return
        _photos.value = _photos.value.copy(removing = photoId, error = null)
        viewModelScope.launch {
            when (val o = repo.guarded { it.removePlacePhoto(id, photoId) }) {
                is Outcome.Ok -> {
                    // Dropping the bytes makes large return null for the removed photo.
                    photoBytes.remove(photoId)
                    _photos.value = _photos.value.copy(removing = null)
                    showPhotos(o.value)
                }
                is Outcome.Failure ->
                    _photos.value = _photos.value.copy(removing = null, error = failureText(o.code, o.message))
                Outcome.Offline ->
                    _photos.value = _photos.value.copy(removing = null, error = offlineText())
                Outcome.Unauthorized ->
                    _photos.value = _photos.value.copy(removing = null)
            }
        }
    }
    fun cancel() {
        if (_cancelling.value) return
        _cancelling.value = true
        _cancelError.value = null
        viewModelScope.launch {
            // On success the server's returned job replaces the shown state.
            when (val o = repo.guarded { it.cancel(id) }) {
                is Outcome.Ok -> _state.value = Load.Ready(o.value)
                is Outcome.Failure -> _cancelError.value = failureText(o.code, o.message)
                Outcome.Offline -> _cancelError.value = offlineText()
                Outcome.Unauthorized -> _cancelError.value = "انتهت الجلسة."
            }
            // Runs after every outcome, so cancel can be tried again.
            _cancelling.value = false
        }
    }
}
