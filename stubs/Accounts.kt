// Stands in for the backend's accounts service: login and its withdrawal, the session (this login's
// device, the password lock of a new device, alerts of the account's other logins), the profile,
// password change, Firebase tokens per login, and the customer's notifications.
package com.telnodex.stubs

import com.telnodex.data.ChangePasswordBody
import com.telnodex.data.Count
import com.telnodex.data.FirebaseTokenBody
import com.telnodex.data.LoginAlert
import com.telnodex.data.LoginBody
import com.telnodex.data.LoginResult
import com.telnodex.data.NotificationView
import com.telnodex.data.ProfileUpdate
import com.telnodex.data.ProfileView
import com.telnodex.data.SessionDevice
import com.telnodex.data.SessionSecurity
import com.telnodex.data.UserDto
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Digits only (Arabic-Indic ones too), with +963 / 00963 turned into the local 0. */
fun phoneKey(raw: String): String {
    var d = raw.filter { it.isDigit() }.map { Character.digit(it, 10) }.joinToString("")
    if (d.startsWith("00")) d = d.drop(2)
    if (d.startsWith("963")) d = "0" + d.drop(3)
    return d
}

/** A short code that tells devices apart in the alerts. */
fun deviceCode(deviceId: String) = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
    .take(3).joinToString("") { "%02X".format(it) }

private val HM = DateTimeFormatter.ofPattern("HH:mm")

fun Db.accountRoutes(c: Call): Reply? {
    c.at("POST", "login")?.let {
        val body = c.read<LoginBody>()
        val acc = accounts.firstOrNull { phoneKey(it.phone) == phoneKey(body.username) && it.password == body.password }
            ?: throw Fail(401, "UNAUTHENTICATED", "الرقم أو كلمة السر غير صحيحة.")
        val login = newLogin(acc, body.deviceId?.takeIf { it.isNotBlank() } ?: "unknown:${token()}", body.deviceModel)
        return ok(LoginResult(UserDto(acc.id, acc.name, acc.phone, acc.phone, acc.type), login.token))
    }
    c.at("DELETE", "login")?.let { bearer(c).active = false; return said("خرجت من هذا الجهاز.") }
    c.at("POST", "firebase-token")?.let {
        val login = bearer(c)
        login.firebaseToken = c.read<FirebaseTokenBody>().token.ifBlank { throw Fail(400, "INVALID_REQUEST", "رمز فارغ.") }
        return said("حُفظ رمز الإشعارات.")
    }
    c.at("GET", "session")?.let {
        val me = bearer(c)
        val seen = me.account.seenUpTo
        val alerts = logins.filter { it.account === me.account && it.deviceId != me.deviceId && (seen == null || it.at.isAfter(seen)) }
            .sortedByDescending { it.at }
            .map { LoginAlert(it.id, it.deviceModel, deviceCode(it.deviceId), it.browser, it.at.toString(), it.active) }
        return ok(SessionSecurity(SessionDevice(me.id, me.deviceModel, deviceCode(me.deviceId), me.browser),
            lockedUntil(me)?.toString(), alerts))
    }
    c.at("POST", "session/seen")?.let {
        val acc = bearer(c).account
        val upTo = c.param("upTo")?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() ?: Instant.parse(it) }
            ?: Instant.now()
        if (acc.seenUpTo?.isAfter(upTo) != true) acc.seenUpTo = upTo
        return said("تم.")
    }
    c.at("GET", "customer/me")?.let { return ok(profile(customer(c))) }
    c.at("PUT", "customer/me")?.let {
        val acc = customer(c)
        val body = c.read<ProfileUpdate>()
        if (body.areaId != null && area(body.areaId) == null) throw Fail(400, "UNKNOWN_AREA", "منطقة غير معروفة.")
        acc.name = body.name?.trim()?.ifBlank { null } ?: acc.name
        acc.altPhone = body.altPhone; acc.address = body.address; acc.city = body.city
        acc.areaId = body.areaId; acc.area = area(body.areaId)?.name ?: body.area
        return ok(profile(acc))
    }
    c.at("PATCH", "customer/me/password")?.let {
        val me = customerLogin(c)
        val body = c.read<ChangePasswordBody>()
        if (lockedUntil(me) != null) throw Fail(403, "PASSWORD_CHANGE_LOCKED", "هذا الجهاز جديد على الحساب.")
        if (body.oldPassword != me.account.password) throw Fail(400, "WRONG_PASSWORD", "كلمة السر الحالية غير صحيحة.")
        if (body.newPassword.length < 6) throw Fail(400, "WEAK_PASSWORD", "كلمة السر الجديدة قصيرة: 6 أحرف على الأقل.")
        me.account.password = body.newPassword
        logins.filter { it.account === me.account && it !== me }.forEach { it.active = false }
        return said("تم تغيير كلمة السر، وخرجت أجهزتك الأخرى.")
    }
    c.at("GET", "customer/notifications")?.let {
        val acc = customer(c)
        return ok(notes.filter { it.account === acc }.sortedByDescending { it.at }.map {
            val t = it.at.atZone(DAMASCUS)
            NotificationView(it.id, it.title, it.summary, t.toLocalDate().toString(), t.format(HM), it.seen, it.requestId)
        })
    }
    c.at("GET", "customer/notifications/unseen")?.let {
        val acc = customer(c)
        return ok(Count(notes.count { it.account === acc && !it.seen }.toLong()))
    }
    c.at("PATCH", "customer/notifications/seen")?.let {
        val acc = customer(c)
        notes.filter { it.account === acc }.forEach { it.seen = true }
        return said("تم.")
    }
    return null
}

fun Db.profile(acc: Account): ProfileView {
    val mine = bookings.filter { it.account === acc }
    return ProfileView(acc.id, acc.number, acc.name, acc.phone, acc.altPhone, acc.address, acc.area, acc.areaId, acc.city,
        lifetimePaid = mine.sumOf { it.paid },
        outstanding = mine.filter { it.invoiced }.sumOf { (it.balance ?: 0.0).coerceAtLeast(0.0) })
}
