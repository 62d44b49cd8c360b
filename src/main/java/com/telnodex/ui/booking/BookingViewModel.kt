/*
 * Runs a booking screen for one service. It loads the catalogue and availability, and also the
 * profile for signed-in users, then seeds the basket and default details. After that the UI can
 * change the basket, date, time and details and submit a booking. All screen state is one
 * BookingForm in a MutableStateFlow, and every action replaces it with an edited copy. start runs
 * from init and can be called again to reload; submit builds a request from the current form and
 * writes the result back into it.
 */
package com.telnodex.ui.booking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnodex.data.AreaOption
import com.telnodex.data.BookingBody
import com.telnodex.data.BookingLine
import com.telnodex.data.DayAvailability
import com.telnodex.data.Guest
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.ServiceCard
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BookingViewModel(private val repo: Repo, private val serviceId: String) : ViewModel() {

    /**
     * Read once when the view model is built; start and submit both rely on this captured value.
     */
    private val guest = repo.api.isGuest

    private val _form = MutableStateFlow(BookingForm())
    val form: StateFlow<BookingForm> = _form.asStateFlow()

    init { start() }

    fun start() {
        // Sets loading and clears any earlier load error before the requests begin, so a repeated
        // start shows progress again.
        _form.value = _form.value.copy(loading = true, loadError = null)
        viewModelScope.launch {
            val today = LocalDate.now()
            val tomorrow = today.plusDays(1)
            val horizon = today.plusDays(30)

            /* Signed-in customers have a profile to default from; guests do
             * not, so do not ask for one. */
            val profile = if (guest) null else async { repo.guarded { it.profile() } }
            // The profile request runs concurrently through async, while the catalogue and
            // availability requests run one after the other.
            val catalogue = repo.guarded { it.catalogue() }
            val availability = repo.guarded {
                it.availability(tomorrow.toString(), horizon.toString())
            }

            // Any non-Ok outcome becomes an empty list, so later steps only ever see lists.
            val services = (catalogue as? Outcome.Ok)?.value.orEmpty()
            val fetchedDays = (availability as? Outcome.Ok)?.value.orEmpty()
            val availabilityRows = fetchedDays
                /* The availability endpoint may come back empty; fall back to
                 * 30 days of unknown availability so the booking is not blocked. */
                .ifEmpty {
                    (0 until 30).map { DayAvailability(
                        tomorrow.plusDays(it.toLong()).toString(), null) }
                }

            // The basket starts with just this service at quantity 1, or its minimum. If the
            // catalogue failed or lacks the id, it stays empty and the screen shows a notice
            // instead.
            val basket = listOf(serviceId to 1).mapNotNull { (id, count) ->
                services.firstOrNull { s -> s.id == id }?.let { card ->
                    basketItem(card, count)
                }
            }

            // The load error is picked in this order: offline text, then failure text with its
            // code and message, then a fixed not-found message when the catalogue loaded but lacks
            // this id.
            if (basket.isEmpty()) {
                _form.value = _form.value.copy(
                    loading = false,
                    loadError = (catalogue as? Outcome.Offline)?.let { offlineText() }
                        ?: (catalogue as? Outcome.Failure)?.let { failureText(it.code, it.message) }
                        ?: "لم نعثر على هذه الخدمة.",
                    offline = catalogue is Outcome.Offline,
                )
                return@launch
            }

            // The date string of the first open row is parsed; a string that fails to parse gives
            // null instead of throwing.
            val firstDay = availabilityRows.firstOrNull { it.open }?.date
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // The profile is awaited only after the basket check, and only an Ok profile with an
            // areaId yields a default area.
            val area = when (val p = profile?.await()) {
                is Outcome.Ok -> p.value?.areaId?.let { AreaOption(it, p.value.area) }
                else -> null
            }
            // Only guests reuse stored contact details; signed-in users get their area from the
            // profile.
            val remembered = if (guest) repo.guest.contact.value else null

            // Anything the user already entered wins. Name, phone and address are filled only when
            // blank, and area falls back from current to remembered to profile. capacityKnown is
            // true only when real availability rows arrived, not the 30 placeholder days.
            val current = _form.value
            _form.value = current.copy(
                guest = guest,
                catalogue = services,
                basket = basket,
                days = availabilityRows,
                capacityKnown = fetchedDays.isNotEmpty(),
                date = current.date ?: firstDay,
                name = current.name.ifBlank { remembered?.name ?: "" },
                phone = current.phone.ifBlank { remembered?.phone ?: "" },
                address = current.address.ifBlank { remembered?.address ?: "" },
                area = current.area ?: remembered?.area ?: area,
                leftToday = repo.bookingsLeftTodayChecked(),
                loading = false, loadError = null, offline = false,
            )
        }
    }

    /* ── Basket ─────────────────────────────────────────────────────── */

    fun quantity(serviceId: String, delta: Int) {
        setQuantity(serviceId) { it + delta }
    }

    fun quantityTo(serviceId: String, value: Int) {
        setQuantity(serviceId) { value }
    }

    /**
     * Only the matching item changes, and its result is clamped to between the service minimum and
     * 9999. Example: minimum 2, quantity 3, delta -5 gives -2, which is stored as 2.
     */
    private fun setQuantity(serviceId: String, next: (Int) -> Int) {
        val current = _form.value
        _form.value = current.copy(
            basket = current.basket.map { item ->
                if (item.service.id != serviceId) item
                else item.copy(quantity = next(item.quantity)
                    .coerceIn(item.service.minimum, 9999))
            },
        )
    }

    fun add(service: ServiceCard) {
        // Adding a service already in the basket does nothing; a successful add also closes the
        // picker.
        if (_form.value.basket.any { it.service.id == service.id }) return
        val current = _form.value
        _form.value = current.copy(basket = current.basket + basketItem(service),
            picking = false)
    }

    fun remove(serviceId: String) {
        // The last item can never be removed; an unknown id leaves the basket unchanged.
        if (_form.value.basket.size <= 1) return
        val current = _form.value
        _form.value = current.copy(
            basket = current.basket.filterNot { it.service.id == serviceId })
    }

    /* ── Date and time ──────────────────────────────────────────────── */

    fun picking(open: Boolean) { _form.value = _form.value.copy(picking = open) }
    /**
     * Choosing a date clears any submit error.
     */
    fun pickDate(date: LocalDate) { _form.value = _form.value.copy(date = date, error = null) }
    fun pickTime(time: String?) { _form.value = _form.value.copy(time = time) }

    /* ── Details ────────────────────────────────────────────────────── */

    fun edit(block: (BookingForm) -> BookingForm) { _form.value = block(_form.value) }

    /* ── Submit ─────────────────────────────────────────────────────── */

    fun submit() {
        // Submission needs a chosen date and a submittable form; the submitting flag is set before
        // the request so the UI can block repeats.
        val f = _form.value
        val date = f.date ?: return
        if (!f.submittable) return
        _form.value = f.copy(submitting = true, error = null)

        viewModelScope.launch {
            // Contact details are sent only for guests, trimmed.
            val contact = if (f.guest) Guest.Contact(
                f.name.trim(), f.phone.trim(),
                f.area?.id, f.area?.name,
                f.address.trim(),
            ) else null

            // Quantities are sent as doubles, and a time gets seconds appended, so "14:30" becomes
            // "14:30:00". Blank address or notes are sent as null.
            val body = BookingBody(
                lines = f.basket.map { BookingLine(it.service.id, it.quantity.toDouble()) },
                requiredDate = date.toString(),
                requiredTime = f.time?.let { "$it:00" },
                address = f.address.trim().takeIf { it.isNotBlank() },
                areaId = f.area?.id,
                notes = f.notes.trim().takeIf { it.isNotBlank() },
            )

            // The result is applied to the form as it is now, not to the snapshot f, so edits made
            // during submission are kept; leftToday is refreshed on Ok and Failure only.
            _form.value = when (val placed = repo.book(body, contact)) {
                is Outcome.Ok -> _form.value.copy(submitting = false,
                    booked = placed.value, leftToday = repo.bookingsLeftToday())
                is Outcome.Failure -> _form.value.copy(submitting = false,
                    error = failureText(placed.code, placed.message),
                    leftToday = repo.bookingsLeftToday())
                Outcome.Offline -> _form.value.copy(submitting = false, error = offlineText())
                // An expired session shows a fixed message and keeps the form for another try.
                Outcome.Unauthorized -> _form.value.copy(submitting = false,
                    error = "انتهت الجلسة.")
            }
        }
    }
}
