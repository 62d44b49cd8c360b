// Stands in for the backend's booking service: the public catalogue and areas, day availability,
// booking (checks, pricing from tiers, INSPECTION, the guest's daily limit), the caller's bookings,
// home summary, cancelling, team feedback and place photos (multipart, okhttp's MultipartReader).
package com.telnodex.stubs

import com.telnodex.data.BookingBody
import com.telnodex.data.BookingLine
import com.telnodex.data.DayAvailability
import com.telnodex.data.FeedbackOrder
import com.telnodex.data.GuestLimit
import com.telnodex.data.HomeBrief
import com.telnodex.data.JobLine
import com.telnodex.data.JobView
import com.telnodex.data.PlacePhoto
import com.telnodex.data.StatusCount
import com.telnodex.data.TeamFeedback
import com.telnodex.data.TeamMember
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import okhttp3.MultipartReader
import okio.Buffer

const val MAX_PHOTOS = 8

fun Db.bookingRoutes(c: Call): Reply? {
    c.at("GET", "public/services")?.let { return ok(services) }
    c.at("GET", "public/services/*")?.let { (id) -> return ok(service(id) ?: notFound("لم نعثر على هذه الخدمة.")) }
    c.at("GET", "public/areas")?.let { return ok(areas) }
    c.at("GET", "guest/limit")?.let {
        return ok(GuestLimit(seed.guestDailyLimit, bookedToday(guestKey(c))))
    }
    c.at("GET", "{side}/home")?.let { (side) -> return ok(home(owner(c, side))) }
    c.at("GET", "{side}/availability")?.let { (side) ->
        owner(c, side)
        val from = day(c.param("from")); val to = day(c.param("to"))
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 92) throw Fail(400, "INVALID_DATE", "مدى أيام غير صالح.")
        return ok(generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.map { d ->
            val load = load(d)
            DayAvailability(d.toString(), when { load >= seed.dayCapacity -> "FULL"; load * 2 >= seed.dayCapacity -> "BUSY"; else -> null })
        }.toList())
    }
    c.at("POST", "{side}/requests")?.let { (side) -> return ok(book(owner(c, side), c.read()), status = 201) }
    c.at("GET", "{side}/requests")?.let { (side) ->
        val o = owner(c, side)
        val statuses = c.query["status"].orEmpty().toSet()
        val recent = c.param("recentlyCancelled") == "true"
        val since = Instant.now().minus(7, ChronoUnit.DAYS)
        return ok(bookings.filter { it.ownedBy(o) }
            .filter { statuses.isEmpty() || it.status in statuses || (recent && it.status == "CANCELLED" && it.cancelledAt?.isAfter(since) == true) }
            .sortedByDescending { it.bookedAt }.map { view(it) })
    }
    c.at("GET", "{side}/requests/*")?.let { (side, id) -> return ok(view(mine(c, side, id))) }
    c.at("PATCH", "{side}/requests/*/cancel")?.let { (side, id) ->
        val b = mine(c, side, id)
        if (b.status !in CANCELLABLE) throw Fail(409, "NOT_CANCELLABLE", "لم يعد إلغاء هذا الطلب ممكناً من التطبيق. اتصل بالمكتب.")
        b.status = "CANCELLED"; b.cancelledAt = Instant.now()
        b.account?.let { notify(it, "أُلغي طلبك", "أُلغي الطلب ${b.number} بناءً على طلبك.", b) }
        return ok(view(b))
    }
    c.at("GET", "{side}/requests/*/feedback")?.let { (side, id) -> return ok(feedback(mine(c, side, id))) }
    c.at("PUT", "{side}/requests/*/feedback")?.let { (side, id) ->
        val b = mine(c, side, id)
        val order = c.read<FeedbackOrder>()
        if (b.status !in FINISHED || b.team.isEmpty()) throw Fail(409, "FEEDBACK_CLOSED", "يُقيَّم الفريق بعد إنجاز العمل.")
        if (order.rating != null && order.rating !in 1..5) throw Fail(400, "INVALID_RATING", "التقييم من 1 إلى 5.")
        val whom = if (order.memberId == null) b.team else b.team.filter { it.staff.number.toString() == order.memberId }
        if (whom.isEmpty()) notFound("ليس في فريق هذا الطلب.")
        for (m in whom) {
            order.rating?.let { m.rating = it }
            if (order.clear) m.note = null else order.text?.trim()?.takeIf { it.isNotEmpty() }?.let { m.note = it }
        }
        return ok(feedback(b))
    }
    c.at("GET", "{side}/requests/*/photos")?.let { (side, id) -> return ok(photos(mine(c, side, id))) }
    c.at("POST", "{side}/requests/*/photos")?.let { (side, id) ->
        val b = mine(c, side, id)
        if (b.status !in PHOTOS_OPEN) throw Fail(409, "PHOTOS_CLOSED", "أُرسل الفريق — لصور إضافية تواصل مع المكتب.")
        val sent = parts(c)
        if (b.photos.size + sent.size > MAX_PHOTOS) throw Fail(409, "PHOTO_LIMIT", "الحد $MAX_PHOTOS صور للطلب.")
        sent.forEach { b.photos += Photo(next("F"), it, Instant.now()) }
        return ok(photos(b))
    }
    c.at("GET", "{side}/requests/*/photos/*")?.let { (side, id, photo) ->
        val p = mine(c, side, id).photos.firstOrNull { it.id == photo } ?: notFound("لا توجد صورة بهذا الرقم.")
        return Reply(200, if (p.bytes[0] == 0x89.toByte()) "image/png" else "image/jpeg", p.bytes)
    }
    c.at("DELETE", "{side}/requests/*/photos/*")?.let { (side, id, photo) ->
        val b = mine(c, side, id)
        if (b.status !in PHOTOS_OPEN) throw Fail(409, "PHOTOS_CLOSED", "أُرسل الفريق — لم يعد حذف الصور ممكناً.")
        if (!b.photos.removeIf { it.id == photo }) notFound("لا توجد صورة بهذا الرقم.")
        return ok(photos(b))
    }
    return null
}

fun day(raw: String?): LocalDate = runCatching { LocalDate.parse(raw) }.getOrNull()
    ?: throw Fail(400, "INVALID_DATE", "تاريخ غير صالح.")

/** Bookings already on a day: the app's own and those taken at the office. */
fun Db.load(d: LocalDate) = bookings.count { it.date == d && it.status != "CANCELLED" } +
    (seed.officeLoad[ChronoUnit.DAYS.between(today(), d).toString()] ?: 0)

/** Bookings a guest key has filed on today's Damascus day, cancelled ones included. */
fun Db.bookedToday(key: String) = bookings.count { it.guestKey == key && it.bookedAt.atZone(DAMASCUS).toLocalDate() == today() }

fun Db.mine(c: Call, side: String, id: String): Booking {
    val o = owner(c, side)
    return bookings.firstOrNull { it.id == id && it.ownedBy(o) } ?: notFound()
}

fun Db.book(o: Owner, body: BookingBody): JobView {
    val key = o.key
    if (key != null && bookedToday(key) >= seed.guestDailyLimit) throw Fail(429, "DAILY_REQUESTS_LIMIT",
        "وصلت إلى الحد اليومي: ${seed.guestDailyLimit} طلبات في اليوم. يمكنك الحجز مجدداً غداً أو الاتصال بالمكتب.")
    val asked = body.lines ?: listOfNotNull(body.serviceId?.let { BookingLine(it, body.quantity ?: 1.0) })
    if (asked.isEmpty()) throw Fail(400, "INVALID_REQUEST", "اختر خدمة واحدة على الأقل.")
    val lines = asked.map { l ->
        val s = service(l.serviceId) ?: throw Fail(400, "UNKNOWN_SERVICE", "خدمة غير معروفة.")
        if (l.quantity.isNaN() || l.quantity < s.minimum || l.quantity > 9999) throw Fail(400, "INVALID_QUANTITY",
            "الكمية لـ${s.name} بين ${s.minimum} و9999.")
        Line(s, l.quantity)
    }
    if (lines.all { it.service.addon }) throw Fail(400, "ADDON_ALONE", "الخدمة الإضافية تُطلب مع خدمة أساسية.")
    val date = day(body.requiredDate)
    if (date.isBefore(today()) || date.isAfter(today().plusDays(120))) throw Fail(400, "INVALID_DATE", "اختر يوماً قادماً.")
    if (load(date) >= seed.dayCapacity) throw Fail(409, "DAY_FULL", "هذا اليوم محجوز بالكامل. اختر يوماً آخر.")
    val time = body.requiredTime?.let { runCatching { LocalTime.parse(it).toString() }.getOrNull() ?: throw Fail(400, "INVALID_TIME", "وقت غير صالح.") }
    val area = body.areaId?.let { area(it) ?: throw Fail(400, "UNKNOWN_AREA", "منطقة غير معروفة.") }
    val acc = o.account
    val name = acc?.name ?: body.name?.trim()
    val phone = body.phone?.trim()?.ifBlank { null } ?: acc?.phone
    if (name.isNullOrBlank() || phone.isNullOrBlank()) throw Fail(400, "CONTACT_REQUIRED", "الاسم ورقم الهاتف مطلوبان للحجز.")
    val b = Booking((bookings.maxOfOrNull { it.number } ?: 1000) + 1, acc, key, lines, date, time, area?.id,
        area?.name ?: body.area, body.address?.trim(), name, phone, body.notes?.trim(), Instant.now(),
        if (area?.remote == true) seed.travelFee else null)
    bookings += b
    acc?.let { notify(it, "وصلنا طلبك", "الطلب ${b.number}: ${lines.first().service.name} يوم ${b.date}.", b) }
    return view(b)
}

fun Db.view(b: Booking): JobView {
    val main = b.lines.firstOrNull { !it.service.addon } ?: b.lines.first()
    val inspect = b.lines.any { it.service.needsInspection }
    return JobView(
        id = b.id, number = b.number, serviceName = main.service.name, serviceIcon = main.service.icon,
        unit = main.service.unit, unitLabel = main.service.unitLabel, quantity = main.quantity,
        address = b.address, area = b.area, phone = b.phone, requiredDate = b.date.toString(), requiredTime = b.time,
        durationMinutes = b.lines.sumOf { it.minutes ?: 0 }.takeIf { it > 0 },
        status = b.status, price = b.price, paidAmount = b.paid, balance = b.balance,
        completedDate = if (b.status in FINISHED) b.date.toString() else null, notes = b.notes,
        bookedAt = b.bookedAt.toString(), cancellable = b.status in CANCELLABLE,
        lines = b.lines.map {
            val s = it.service
            JobLine(s.name, s.icon, s.unit, s.unitLabel, it.quantity, it.amount?.let { a -> Math.round(a / it.quantity * 100) / 100.0 },
                it.amount, it.minutes)
        },
        subtotal = b.subtotal, travelFee = b.travelFee,
        inspectionDate = if (inspect) b.date.toString() else null, inspectionTime = if (inspect) b.time ?: "10:00" else null,
        photoCount = b.photos.size, photosOpen = b.status in PHOTOS_OPEN,
        requirements = b.lines.flatMap { it.service.customerRequirements?.lines().orEmpty() }.filter { it.isNotBlank() }.distinct(),
    )
}

fun Db.home(o: Owner): HomeBrief {
    val mine = bookings.filter { it.ownedBy(o) }
    return HomeBrief(
        customerName = o.account?.name ?: mine.maxByOrNull { it.bookedAt }?.name,
        openJobs = mine.count { it.status in OPEN }.toLong(),
        completedJobs = mine.count { it.status in FINISHED }.toLong(),
        outstanding = mine.filter { it.invoiced }.sumOf { (it.balance ?: 0.0).coerceAtLeast(0.0) },
        next = mine.filter { it.status in OPEN && !it.date.isBefore(today()) }.minByOrNull { it.date }?.let { view(it) },
        recent = mine.sortedByDescending { it.bookedAt }.take(3).map { view(it) },
        byStatus = mine.groupingBy { it.status }.eachCount().map { (s, n) -> StatusCount(s, n) },
    )
}

fun feedback(b: Booking) = TeamFeedback(b.id, open = b.status in FINISHED && b.team.isNotEmpty(), max = 5,
    team = b.team.map { TeamMember(it.staff.number.toString(), it.staff.name, it.lead, it.rating, it.note) })

fun photos(b: Booking) = b.photos.map { PlacePhoto(it.id, it.sentAt.toString(), it.bytes.size.toLong()) }

/** The uploaded pictures: every part must be named files and hold a JPEG or PNG. */
fun parts(c: Call): List<ByteArray> {
    val boundary = c.contentType?.let { Regex("boundary=\"?([^\";]+)").find(it)?.groupValues?.get(1) }
        ?: throw Fail(400, "INVALID_REQUEST", "أرسل الصور كنموذج متعدد الأجزاء.")
    val out = mutableListOf<ByteArray>()
    try { MultipartReader(Buffer().write(c.body), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
            if (name != "files") throw Fail(400, "INVALID_REQUEST", "كل جزء يُسمّى files.")
            val bytes = part.body.readByteArray()
            val image = bytes.size > 3 && ((bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) || bytes[0] == 0x89.toByte())
            if (!image) throw Fail(400, "NOT_AN_IMAGE", "الملف ليس صورة.")
            if (bytes.size > 5_000_000) throw Fail(400, "PHOTO_TOO_LARGE", "الصورة أكبر من 5 ميغابايت.")
            out += bytes
        }
    } } catch (e: java.io.IOException) { throw Fail(400, "INVALID_REQUEST", "نموذج الصور غير مكتمل.") }
    if (out.isEmpty()) throw Fail(400, "INVALID_REQUEST", "لم تصل أي صورة.")
    return out
}
