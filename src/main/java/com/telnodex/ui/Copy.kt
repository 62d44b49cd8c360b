package com.telnodex.ui

import com.telnodex.data.JobView
import com.telnodex.data.LoginAlert
import com.telnodex.data.PASSWORD_CHANGE_LOCKED
import com.telnodex.data.ServerWatch
import com.telnodex.data.ServiceCard
import com.telnodex.data.Status
import com.telnodex.data.parseInstant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

// Every string the customer can see, Arabic-first.

/** Localized status phrasing. */
fun statusLabel(status: Status): String = when (status) {
    Status.NEW -> "بانتظار التأكيد"
    Status.INSPECTION -> "سنعاين الموقع أولاً"
    Status.QUOTED -> "عرض السعر جاهز"
    Status.FOLLOW_UP -> "بانتظار ردّك"
    Status.PRE_CONFIRMED, Status.CONFIRMED -> "موعد مؤكد"
    Status.DISPATCHED, Status.KIT_HANDED -> "الفريق مُعيَّن"
    Status.IN_PROGRESS -> "الفريق يعمل الآن"
    Status.DONE, Status.AWAITING_COLLECTION, Status.COLLECTED -> "منجز"
    Status.PAID, Status.COMPLETED -> "منجز ومُسدَّد"
    Status.CANCELLED -> "ملغى"
    Status.UNKNOWN -> "—"
}

/** The milestone a status belongs to. */
fun statusMilestone(status: Status): String = when (status) {
    Status.NEW -> "مستلم"
    Status.INSPECTION -> "معاينة"
    Status.QUOTED -> "عرض سعر"
    Status.FOLLOW_UP -> "بانتظارك"
    Status.PRE_CONFIRMED, Status.CONFIRMED -> "مؤكد"
    Status.DISPATCHED, Status.KIT_HANDED -> "الفريق"
    Status.IN_PROGRESS -> "جارٍ"
    Status.DONE, Status.AWAITING_COLLECTION, Status.COLLECTED,
    Status.PAID, Status.COMPLETED -> "منجز"
    Status.CANCELLED -> "ملغى"
    Status.UNKNOWN -> "—"
}

/** One-line explanation of a status. */
fun statusExplainer(status: Status): String = when (status) {
    Status.NEW -> "وصلنا طلبك. سنؤكد الموعد قريباً ونعلمك."
    Status.INSPECTION -> "هذه الخدمة تُسعَّر بعد معاينة الموقع. سيزوركم مشرفنا مجاناً في الموعد المبيّن، ثم نرسل عرض السعر."
    Status.QUOTED -> "أرسلنا لك عرض السعر. حين توافق، اتصل بنا أو ردّ على الرسالة ونثبّت الموعد."
    Status.FOLLOW_UP -> "طلبك ما زال عندنا ولم يُلغَ. سنعاود الاتصال بك في الموعد المتفق عليه — أو اتصل بنا متى شئت."
    Status.PRE_CONFIRMED -> "الموعد مثبّت وحُجز له الفريق والمعدات. سنتصل بك قبل يوم من الموعد للتأكيد."
    Status.CONFIRMED -> "الموعد مؤكد نهائياً. سيصل الفريق في اليوم المحدد."
    Status.DISPATCHED, Status.KIT_HANDED -> "عُيّن الفريق الذي سينفّذ العمل في موعده."
    Status.IN_PROGRESS -> "الفريق على الموقع الآن."
    Status.DONE, Status.AWAITING_COLLECTION, Status.COLLECTED ->
        "انتهى العمل. تجد التفاصيل والفاتورة أدناه."
    Status.PAID, Status.COMPLETED ->
        "انتهى العمل وسُدِّدت الفاتورة بالكامل. شكراً لك."
    Status.CANCELLED -> "أُلغي هذا الطلب."
    // Unlike label and milestone, which show "—", an unknown status has no explainer text.
    Status.UNKNOWN -> ""
}

/**
 * Per-metre/unit rate line, using the tier price for the given size.
 */
fun unitRate(service: ServiceCard, size: Double): String =
    "${money(service.priceAt(size))} لكل ${service.unitLabel ?: "وحدة"}"

/**
 * Hint about the next, wider tier.
 * null when there is no next tier or it lacks a minimum quantity or unit price.
 */
fun nextTierHint(service: ServiceCard, size: Double): String? {
    val next = service.nextTier(size) ?: return null
    val min = next.minQuantity ?: return null
    val price = next.unitPrice ?: return null
    val unit = service.unitLabel ?: "وحدة"
    return "ابتداءً من ${quantity(min, unit)}: ${money(price)} لكل $unit إضافي"
}

/**
 * What volume saved: base rate vs the rate for the given size.
 * null outside a tier or when nothing was saved.
 */
fun tierSaving(service: ServiceCard, size: Double): String? {
    val base = service.basePrice ?: return null
    val perUnit = service.priceAt(size) ?: return null
    if (perUnit >= base) return null
    // For example, base 20,000, tier price 15,000 and size 14 give 70,000 saved.
    val saved = (base - perUnit) * size
    // This catches a zero or negative size, where the per-unit drop saves nothing.
    if (saved <= 0) return null
    return "وفّرت ${money(saved)} بسعر الكمية"
}

// ---- Numbers & dates ----

/** U+2068…U+2069 isolation so digits keep their order inside Arabic text. */
fun isolate(text: String) = "\u2068$text\u2069"

fun money(value: Double?): String {
    if (value == null) return "—"
    // Locale.US keeps comma grouping and Latin digits whatever the device locale. For example,
    // 1234567.5 becomes "1,234,568 ل.س".
    return isolate("${"%,d".format(Locale.US, Math.round(value))} ل.س")
}

/** Money with the given sign character in front ("+180,000 ل.س"). */
fun signedMoney(value: Double, sign: Char): String {
    val amount = "%,d".format(Locale.US, Math.round(value))
    return isolate("$sign$amount ل.س")
}

/** Whole numbers without ".0" (14 م²), otherwise one decimal (6.5 م). */
fun quantity(value: Double?, unitLabel: String?): String {
    if (value == null) return "—"
    // A value like 14.0 prints as "14"; anything with a fraction keeps one decimal.
    val number = if (value % 1.0 == 0.0) "${value.toLong()}" else "%.1f".format(Locale.US, value)
    return isolate(if (unitLabel.isNullOrBlank()) number else "$number $unitLabel")
}

fun duration(minutes: Int?): String {
    // Null and non-positive durations both show as "—". For example, 150 becomes "2 ساعة و30
    // دقيقة".
    val m = minutes ?: 0
    val text = when {
        m <= 0 -> "—"
        m < 60 -> "$m دقيقة"
        m % 60 == 0 -> "${m / 60} ساعة"
        else -> "${m / 60} ساعة و${m % 60} دقيقة"
    }
    return isolate(text)
}

/**
 * Month and weekday names come from this locale, which gives names such as تموز.
 */
private val AR = Locale.forLanguageTag("ar-SY")

fun parseDate(raw: String?): LocalDate? = raw
    ?.takeIf { it.isNotBlank() }
    ?.let { runCatching { LocalDate.parse(it, DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull() }

fun parseTime(raw: String?): LocalTime? = raw
    ?.takeIf { it.isNotBlank() }
    ?.let { runCatching { LocalTime.parse(it.take(5)) }.getOrNull() }

/** «الثلاثاء 19 تموز» — weekday, day, month. */
fun longDate(raw: String?): String {
    val d = parseDate(raw) ?: return "—"
    val weekday = d.dayOfWeek.getDisplayName(TextStyle.FULL, AR)
    val month = d.month.getDisplayName(TextStyle.FULL, AR)
    return "$weekday ${d.dayOfMonth} $month"
}

fun shortDate(raw: String?): String {
    val d = parseDate(raw) ?: return "—"
    val month = d.month.getDisplayName(TextStyle.FULL, AR)
    return "${d.dayOfMonth} $month"
}

/**
 * «اليوم 6 من العمل #354». null when the job has no day index.
 */
fun workDayLabel(job: JobView): String? {
    val day = job.dayIndex ?: return null
    // seriesNumber is preferred over number. When both are null, the "#" part is left out
    // entirely.
    val serial = job.seriesNumber ?: job.number
    val dayText = isolate("$day")
    val serialText = serial?.let { " ${isolate("#$it")}" } ?: ""
    return "اليوم $dayText من العمل$serialText"
}

/** «5 أيام · حتى 15 تموز» — null for same-day work or missing dates. */
fun spanText(job: JobView): String? {
    val start = parseDate(job.requiredDate) ?: return null
    val end = parseDate(job.endDate) ?: return null
    // Same-day or reversed ranges return null, so days is always at least 2 below.
    if (!end.isAfter(start)) return null
    // The count includes both the first and last day. For example, the 10th to the 14th is 4 days
    // apart plus 1, giving 5.
    val days = ChronoUnit.DAYS.between(start, end).toInt() + 1
    // Arabic number agreement: the dual for 2, "أيام" for 3 to 10, and "يوماً" from 11 on.
    val count = when {
        days == 2 -> "يومان"
        days in 3..10 -> "${isolate("$days")} أيام"
        else -> "${isolate("$days")} يوماً"
    }
    return "$count · حتى ${shortDate(job.endDate)}"
}

/** «تموز 2026». */
fun monthTitle(date: LocalDate): String =
    "${date.month.getDisplayName(TextStyle.FULL, AR)} ${date.year}"

fun clock(raw: String?): String = parseTime(raw)?.let { isolate("$it") } ?: "خلال اليوم"

fun relativeDay(raw: String?): String? {
    val target = parseDate(raw) ?: return null
    // This is measured from the device's current date. Past dates and dates a week or more ahead
    // return null.
    val days = ChronoUnit.DAYS.between(LocalDate.now(), target)
    return when {
        days == 0L -> "اليوم"
        days == 1L -> "غداً"
        days == 2L -> "بعد يومين"
        days in 3..6 -> "بعد $days أيام"
        else -> null
    }
}

/** «الثلاثاء 19 تموز · 14:30» — date and time of an instant in the given zone. */
fun momentText(raw: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
    val instant = parseInstant(raw) ?: return null
    // The instant is shown in the given zone, which defaults to the device's zone.
    val local = instant.atZone(zone)
    return "${longDate(local.toLocalDate().toString())} · ${clock(local.toLocalTime().toString())}"
}

/** The device line of a sign-in event: name isolated, browser prefixed. */
fun alertDevice(alert: LoginAlert): String {
    // A blank or whitespace-only name falls back to the unknown-device wording, which is not
    // isolated.
    val name = alert.name?.trim()?.takeIf { it.isNotEmpty() }?.let(::isolate) ?: "جهاز غير معروف"
    return if (alert.browser) "متصفح $name" else name
}

/** The alert's code, trimmed; null when it has none. */
fun alertCode(alert: LoginAlert): String? =
    alert.code?.trim()?.takeIf { it.isNotEmpty() }

/** Whether a sign-in is still open or has ended: ما زال داخلاً = still signed in, خرج = signed out. */
fun alertState(alert: LoginAlert): String =
    if (alert.active) "ما زال داخلاً" else "خرج"

/** The notice under the password field while a new device is inside the 3-day lock. */
fun passwordLockedNote(until: String?, zone: ZoneId = ZoneId.systemDefault()): String {
    val date = momentText(until, zone) ?: "—"
    return "هذا الجهاز جديد على حسابك. تغيير كلمة السر منه متاح بعد $date. " +
        "يمكنك تغييرها الآن من جهاز سبق أن استخدمته، أو تواصل مع المكتب."
}

// ---- Errors → short Arabic sentence ----

fun failureText(code: String?, message: String?): String {
    // This code is checked before the message, so the server's wording never replaces this
    // sentence.
    if (code == PASSWORD_CHANGE_LOCKED) return "لا يمكن تغيير كلمة السر من جهاز جديد قبل مرور ثلاثة أيام على أول دخول منه"
    // Otherwise a non-blank server message wins over the mapping by code.
    if (!message.isNullOrBlank()) return message
    return when (code) {
        "NOT_FOUND" -> "لم نعثر على هذا الطلب."
        "USERNAME_ALREADY_USED" -> "هذا الرقم لديه حساب بالفعل. سجّل الدخول."
        "DAILY_REQUESTS_LIMIT" -> dailyLimitText()
        "GUEST_UNAVAILABLE" -> "الحجز بدون حساب غير متاح على الخادم الآن. حاول لاحقاً، أو اتصل بالمكتب لحجز موعدك."
        "WRONG_PASSWORD" -> "كلمة السر غير صحيحة."
        "UNAUTHENTICATED" -> "الرقم أو كلمة السر غير صحيحة."
        // Encrypted-channel failures.
        "CHANNEL_REQUIRED" -> "هذا الخادم لا يقبل إلا اتصالاً مشفّراً — حدّث التطبيق."
        "CHANNEL_KEY_UNKNOWN" -> "مفتاح التشفير لدى هذه النسخة قديم — حدّث التطبيق."
        "CHANNEL_BAD_SEAL" -> "تعذّر التحقق من سلامة الاتصال بالخادم — لم يُنفَّذ الطلب، حاول من جديد."
        "CHANNEL_STALE" -> "ساعة هذا الجهاز غير مضبوطة — اضبط الوقت والتاريخ ثم حاول من جديد."
        "CHANNEL_REPLAYED" -> "وصل هذا الطلب إلى الخادم مرتين فرُفض الثاني — تحقق من النتيجة قبل الإعادة."
        "NOT_A_CUSTOMER" -> "هذا التطبيق للزبائن. حساب الموظف يدخل من تطبيق الموظفين."
        else -> "تعذّر إتمام العملية. حاول مرة أخرى."
    }
}

/**
 * ServerWatch.down separates a server outage from a lost connection on the device.
 */
fun offlineText(): String = if (ServerWatch.down) {
    "الخادم غير متاح مؤقتاً. أعد المحاولة بعد قليل."
} else {
    "لا يوجد اتصال بالإنترنت. تحقق من الشبكة وحاول مجدداً."
}

fun dailyLimitText() =
    "وصلت إلى الحد اليومي: 5 طلبات في اليوم. يمكنك الحجز مجدداً غداً أو الاتصال بالمكتب."

/** «اليوم» / «أمس» / «قبل 3 أيام» / «15 تموز». Never a bare ISO date. */
fun relativePast(raw: String?): String {
    val date = parseDate(raw) ?: return "—"
    val days = ChronoUnit.DAYS.between(date, LocalDate.now())
    return when {
        // Future dates also read as today rather than as a negative count.
        days <= 0L -> "اليوم"
        days == 1L -> "أمس"
        days == 2L -> "قبل يومين"
        days in 3..6 -> "قبل $days أيام"
        else -> shortDate(raw)
    }
}

/** Arabic-Indic / Eastern Arabic digits → 0-9. */
fun latinDigit(c: Char): Char = when (c) {
    in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
    in '\u06f0'..'\u06f9' -> '0' + (c - '\u06f0')
    else -> c
}

/** e164-shaped stored field → «09XX XXX XXX» for display. Anything not a clean Syrian mobile number is shown as stored (trimmed, digits Latin). */
fun formatPhone(value: String?): String {
    // Eastern digits are converted before trimming, so the returned fallback always uses Latin
    // digits.
    val digits = (value ?: "").map { latinDigit(it) }.joinToString("").trim()
    if (digits.isEmpty()) return digits
    // E.164 shape tolerated (+ / 00 prefixes, separators); anything else passes through untouched.
    val allowed = digits.all { it in '0'..'9' || it.isWhitespace() || it in "+().-" }
    // Letters or other symbols mean this is not a phone number, so the value is shown as stored,
    // with its digits already converted to Latin.
    if (!allowed) return digits
    var canonical = digits.filter { it in '0'..'9' }
    if (digits.startsWith("+") || digits.startsWith("00")) {
        // Stripping all leading zeros removes a "00" prefix, so "+963…" and "00963…" reduce to the
        // same digits. Only the 963 country code is reformatted; any other international number is
        // returned as typed.
        canonical = canonical.trimStart('0')
        if (!canonical.startsWith("963")) return digits
    }
    // The country code is dropped only when a 9 follows it. For example "+963 944 123 456" gives
    // 963944123456 (12 digits), which becomes 944123456.
    if (canonical.length == 12 && canonical.startsWith("9639")) canonical = canonical.drop(3)
    // Nine digits starting with 9 get the leading 0 back, so 944123456 becomes 0944123456, shown
    // as "0944 123 456".
    if (canonical.length == 9 && canonical.startsWith("9")) canonical = "0$canonical"
    return if (canonical.length == 10 && canonical.startsWith("09"))
        "${canonical.take(4)} ${canonical.substring(4, 7)} ${canonical.drop(7)}"
    else digits
}
