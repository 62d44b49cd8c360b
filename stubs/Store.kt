// Stands in for the backend's database: accounts and their logins (with the devices each account
// has been seen on), the service catalogue and areas, staff cards, bookings with their lines,
// teams, photos and payments, and notifications. Kept in memory, filled from stubs/seed.json.
package com.telnodex.stubs

import com.telnodex.data.AreaOption
import com.telnodex.data.ServiceCard
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val DAMASCUS: ZoneId = ZoneId.of("Asia/Damascus")
fun today(): LocalDate = LocalDate.now(DAMASCUS)
fun at(day: Long, time: String = "10:00"): Instant = today().plusDays(day).atTime(LocalTime.parse(time)).atZone(DAMASCUS).toInstant()

val CANCELLABLE = setOf("NEW", "INSPECTION", "QUOTED", "FOLLOW_UP", "PRE_CONFIRMED")
val PHOTOS_OPEN = CANCELLABLE + "CONFIRMED"
val OPEN = PHOTOS_OPEN + setOf("DISPATCHED", "KIT_HANDED", "IN_PROGRESS")
val FINISHED = setOf("DONE", "AWAITING_COLLECTION", "COLLECTED", "PAID", "COMPLETED")
/** An invoice is issued once the work has begun. */
val INVOICED = FINISHED + "IN_PROGRESS"

class Account(val id: String, val number: Long, val type: String, var name: String, val phone: String, var password: String) {
    var altPhone: String? = null; var address: String? = null; var areaId: String? = null
    var area: String? = null; var city: String? = null
    /** Login alerts at or before this instant have been acknowledged (session/seen). */
    var seenUpTo: Instant? = null
}

class Login(val id: String, val token: String, val account: Account, val deviceId: String, val deviceModel: String,
            val browser: Boolean, val at: Instant) {
    @Volatile var active = true
    @Volatile var firebaseToken: String? = null
}

class Staff(val code: String, val name: String, val number: Long, val gender: String?, val onStaff: Boolean, val photo: ByteArray?)
class Member(val staff: Staff, val lead: Boolean) { var rating: Int? = null; var note: String? = null }
class Line(val service: ServiceCard, val quantity: Double) {
    val amount = price(service, quantity)
    /** The app's rule: a service's duration is per unit. */
    val minutes = service.durationMinutes?.let { Math.round(it * quantity).toInt() }
}
class Photo(val id: String, val bytes: ByteArray, val sentAt: Instant)
class Payment(val id: String, val number: Long, val date: LocalDate, val amount: Double, val collected: Boolean)
class Note(val id: String, val account: Account, val title: String, val summary: String, val at: Instant, var seen: Boolean, val requestId: String?)

class Booking(val number: Long, val account: Account?, val guestKey: String?, val lines: List<Line>, val date: LocalDate,
              val time: String?, val areaId: String?, val area: String?, val address: String?, val name: String?,
              val phone: String?, val notes: String?, val bookedAt: Instant, val travelFee: Double?) {
    /** A UUID, as the app's request ids are (MainActivity and push taps take only that form). */
    val id: String = UUID.nameUUIDFromBytes("booking-$number".toByteArray()).toString()
    @Volatile var status = if (lines.any { it.service.needsInspection }) "INSPECTION" else "NEW"
    var cancelledAt: Instant? = null
    val team = mutableListOf<Member>()
    val photos = mutableListOf<Photo>()
    val payments = mutableListOf<Payment>()
    /** Null while a line waits for an inspection to be priced. */
    val subtotal: Double? get() = if (lines.any { it.amount == null }) null else lines.sumOf { it.amount!! }
    val price: Double? get() = subtotal?.let { it + (travelFee ?: 0.0) }
    val paid get() = payments.sumOf { it.amount }
    val balance get() = price?.let { it - paid }
    val invoiced get() = price != null && status in INVOICED
    fun ownedBy(o: Owner) = if (o.account != null) account === o.account else guestKey == o.key
}

/** Who is asking: a customer account or a guest key. */
class Owner(val account: Account?, val key: String?)

/**
 * A line's amount from the service's tiers: each tier prices only the units inside it (from its
 * minQuantity up to the next tier's), units below the first tier go at basePrice. Null for a
 * service that is priced after an inspection.
 */
fun price(s: ServiceCard, q: Double): Double? {
    if (s.needsInspection) return null
    val base = s.basePrice ?: return null
    val steps = listOf(0.0 to base) + s.priceTiers
        .filter { (it.minQuantity ?: 0.0) > 0 && it.unitPrice != null }
        .sortedBy { it.minQuantity }.map { it.minQuantity!! - 1 to it.unitPrice!! }
    return steps.indices.sumOf { i ->
        val to = steps.getOrNull(i + 1)?.first ?: Double.MAX_VALUE
        (minOf(q, to) - steps[i].first).coerceAtLeast(0.0) * steps[i].second
    }
}

private val random = SecureRandom()
fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

/** A small solid picture with a head-and-shoulders shape, as PNG or JPEG bytes. */
fun picture(rgb: Int, format: String = "png"): ByteArray {
    val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
        color = Color(rgb); fillRect(0, 0, 96, 96)
        color = Color.WHITE; fillOval(30, 14, 36, 36); fillRoundRect(18, 56, 60, 50, 24, 24); dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}

// ---- the seed file ----

@Serializable class SeedLogin(val deviceId: String, val deviceModel: String, val browser: Boolean = false,
                              val firstSeen: Long, val at: Long, val active: Boolean = true)
@Serializable class SeedAccount(val id: String, val number: Long, val type: String, val name: String, val phone: String,
                                val password: String, val altPhone: String? = null, val address: String? = null,
                                val areaId: String? = null, val city: String? = null, val logins: List<SeedLogin> = emptyList())
@Serializable class SeedStaff(val code: String, val name: String, val number: Long, val gender: String? = null,
                              val onStaff: Boolean, val photoColor: String? = null)
@Serializable class SeedLine(val service: String, val quantity: Double)
@Serializable class SeedMember(val staff: String, val lead: Boolean = false, val rating: Int? = null, val note: String? = null)
@Serializable class SeedPayment(val part: Double = 0.0, val rest: Boolean = false, val day: Long, val collected: Boolean = false)
@Serializable class SeedBooking(val number: Long, val account: String, val status: String, val day: Long, val booked: Long,
                                val time: String? = null, val cancelled: Long? = null, val areaId: String? = null,
                                val address: String? = null, val notes: String? = null, val lines: List<SeedLine>,
                                val team: List<SeedMember> = emptyList(), val payments: List<SeedPayment> = emptyList(),
                                val photos: Int = 0)
@Serializable class SeedNote(val account: String, val title: String, val summary: String, val day: Long, val time: String,
                             val seen: Boolean, val request: Long? = null)
@Serializable class Seed(val dayCapacity: Int, val guestDailyLimit: Int, val travelFee: Double,
                         val officeLoad: Map<String, Int> = emptyMap(), val services: List<ServiceCard>,
                         val areas: List<AreaOption>, val accounts: List<SeedAccount>, val staff: List<SeedStaff>,
                         val bookings: List<SeedBooking>, val notifications: List<SeedNote>)

/** The whole state of the backend. */
class Db(val seed: Seed) {
    val services = seed.services
    val areas = seed.areas
    val accounts = mutableListOf<Account>()
    val logins = mutableListOf<Login>()
    /** When each account was first seen on each device: "accountId|deviceId". */
    val firstSeen = mutableMapOf<String, Instant>()
    val staff = seed.staff.associate { s ->
        s.code to Staff(s.code, s.name, s.number, s.gender, s.onStaff, s.photoColor?.let { picture(Color.decode(it).rgb) })
    }
    val bookings = mutableListOf<Booking>()
    val notes = mutableListOf<Note>()
    private val serials = mutableMapOf<String, Long>()
    /** The next id of a kind: L logins, P payments, F photos, N notifications. */
    fun next(prefix: String) = prefix + serials.merge(prefix, 1L, Long::plus)

    fun service(id: String) = services.firstOrNull { it.id == id }
    fun area(id: String?) = areas.firstOrNull { it.id == id }

    fun newLogin(acc: Account, deviceId: String, model: String, browser: Boolean = false, at: Instant = Instant.now()): Login {
        firstSeen.getOrPut("${acc.id}|$deviceId") { at }
        return Login(next("L"), token(), acc, deviceId, model, browser, at).also { logins += it }
    }

    /** When this login's device may change the password; null once it has been known three days. */
    fun lockedUntil(l: Login): Instant? =
        firstSeen["${l.account.id}|${l.deviceId}"]?.plusSeconds(3 * 86_400)?.takeIf { it.isAfter(Instant.now()) }

    fun notify(acc: Account, title: String, summary: String, b: Booking?) {
        notes += Note(next("N"), acc, title, summary, Instant.now(), false, b?.id)
    }

    init {
        for (a in seed.accounts) {
            val acc = Account(a.id, a.number, a.type, a.name, a.phone, a.password).apply {
                altPhone = a.altPhone; address = a.address; areaId = a.areaId; area = area(a.areaId)?.name; city = a.city
                seenUpTo = Instant.now()
            }
            accounts += acc
            for (l in a.logins) {
                firstSeen["${acc.id}|${l.deviceId}"] = at(l.firstSeen)
                newLogin(acc, l.deviceId, l.deviceModel, l.browser, at(l.at)).active = l.active
            }
        }
        for (s in seed.bookings) {
            val acc = accounts.first { it.id == s.account }
            val area = area(s.areaId)
            val b = Booking(s.number, acc, null, s.lines.map { Line(service(it.service)!!, it.quantity) },
                today().plusDays(s.day), s.time, s.areaId, area?.name, s.address, acc.name, acc.phone, s.notes,
                at(s.booked), if (area?.remote == true) seed.travelFee else null)
            b.status = s.status
            b.cancelledAt = s.cancelled?.let { at(it) }
            s.team.forEach { m -> b.team += Member(staff.getValue(m.staff), m.lead).apply { rating = m.rating; note = m.note } }
            for (p in s.payments) {
                val amount = if (p.rest) b.price!! - b.paid else Math.round(b.price!! * p.part).toDouble()
                val id = next("P")
                b.payments += Payment(id, 7000 + id.drop(1).toLong(), today().plusDays(p.day), amount, p.collected)
            }
            repeat(s.photos) { b.photos += Photo(next("F"), picture(0x8FB8DE + it * 40, "jpg"), at(s.booked)) }
            bookings += b
        }
        for (n in seed.notifications) {
            notes += Note(next("N"), accounts.first { it.id == n.account }, n.title, n.summary, at(n.day, n.time), n.seen,
                n.request?.let { r -> bookings.first { it.number == r }.id })
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** stubs/seed.json, found from the working directory upwards, or at the path in -Dstub.seed. */
        fun load(): Db {
            System.getProperty("stub.seed")?.let { return Db(json.decodeFromString(File(it).readText())) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/seed.json")
                if (f.isFile) return Db(json.decodeFromString(f.readText()))
                dir = dir.parentFile
            }
            error("stubs/seed.json not found from ${System.getProperty("user.dir")}")
        }
    }
}
