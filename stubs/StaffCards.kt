// Stands in for the backend's staff cards: the public card behind a staff QR code and its photo
// (no credentials), and the signed-in customer's check of it, with that staff member's visits to
// the customer today; an unknown code answers NOT_FOUND.
package com.telnodex.stubs

import com.telnodex.data.StaffCard
import com.telnodex.data.StaffCheck
import com.telnodex.data.StaffVisit

fun Db.staffRoutes(c: Call): Reply? {
    c.at("GET", "public/staff-card/*")?.let { (code) ->
        val s = card(code)
        return ok(StaffCard(s.name, s.number, s.photo != null, s.onStaff, s.gender))
    }
    c.at("GET", "customer/staff-card/*")?.let { (code) ->
        val acc = customer(c)
        val s = card(code)
        val visits = bookings.filter { b ->
            b.account === acc && b.date == today() && b.status in OPEN && b.team.any { it.staff === s }
        }.map { b ->
            val lead = b.team.first { it.staff === s }.lead
            StaffVisit(b.id, b.number, view(b).serviceName, b.address ?: b.area, b.time, if (lead) "رئيس الفريق" else "عضو في الفريق")
        }
        return ok(StaffCheck(s.name, s.number, s.onStaff, s.onStaff && visits.isNotEmpty(), s.photo != null, visits, s.gender))
    }
    (c.at("GET", "public/staff-card/*/photo") ?: c.at("GET", "customer/staff-card/*/photo")?.also { customer(c) })?.let { (code) ->
        return Reply(200, "image/png", card(code).photo ?: notFound("لا صورة لهذه البطاقة."))
    }
    return null
}

fun Db.card(code: String) = staff[code.trim().uppercase()] ?: notFound("لا توجد بطاقة موظف بهذا الرمز.")
