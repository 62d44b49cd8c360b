// Stands in for the backend's billing: one invoice a priced booking once its work has begun (the
// invoice id is the booking's id, as the job screen opens it), its payments, and each payment's
// receipt as a real PDF made with Apache PDFBox.
package com.telnodex.stubs

import com.telnodex.data.InvoiceView
import com.telnodex.data.PaymentLine
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

fun Db.moneyRoutes(c: Call): Reply? {
    c.at("GET", "{side}/invoices")?.let { (side) ->
        val o = owner(c, side)
        return ok(bookings.filter { it.ownedBy(o) && it.invoiced }.sortedByDescending { it.date }.map { invoice(it) })
    }
    c.at("GET", "{side}/invoices/*")?.let { (side, id) ->
        val b = mine(c, side, id)
        return ok(invoice(b.takeIf { it.invoiced } ?: notFound("لا فاتورة لهذا الطلب بعد.")))
    }
    c.at("GET", "{side}/receipts/*")?.let { (side, id) ->
        val o = owner(c, side)
        val b = bookings.firstOrNull { it.ownedBy(o) && it.payments.any { p -> p.id == id } } ?: notFound("لا يوجد إيصال بهذا الرقم.")
        return Reply(200, "application/pdf", receipt(b, b.payments.first { it.id == id }))
    }
    return null
}

fun Db.invoice(b: Booking): InvoiceView {
    val v = view(b)
    return InvoiceView(
        id = b.id, number = b.number, serviceName = v.serviceName, issuedOn = b.date.toString(), status = b.status,
        quantity = v.quantity, unitLabel = v.unitLabel, price = b.price, paidAmount = b.paid, balance = b.balance,
        settled = (b.balance ?: 0.0) <= 0.0,
        payments = b.payments.map { PaymentLine(it.id, it.number, it.date.toString(), it.amount, it.collected) },
        lines = v.lines, subtotal = b.subtotal, travelFee = b.travelFee,
    )
}

private fun sp(amount: Double) = String.format(Locale.US, "%,d SYP", Math.round(amount))

/** A one-page receipt of [p]; the standard fonts carry Latin text only. */
fun receipt(b: Booking, p: Payment): ByteArray = PDDocument().use { doc ->
    val page = PDPage(PDRectangle.A6).also(doc::addPage)
    doc.documentInformation.title = "CleanIt receipt ${p.number}"
    val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    PDPageContentStream(doc, page).use { cs ->
        cs.beginText()
        cs.newLineAtOffset(24f, page.mediaBox.height - 40f)
        cs.setLeading(16f)
        cs.setFont(bold, 14f); cs.showText("CleanIt - payment receipt"); cs.newLine()
        cs.setFont(font, 10f)
        listOf(
            "Receipt no. ${p.number}", "Booking no. ${b.number}", "Date: ${p.date}", "Amount: ${sp(p.amount)}",
            if (p.collected) "Paid to the crew leader" else "Paid at the office",
            "Invoice total: ${sp(b.price ?: 0.0)}", "Balance: ${sp(b.balance ?: 0.0)}",
        ).forEach { cs.showText(it); cs.newLine() }
        cs.endText()
    }
    ByteArrayOutputStream().also(doc::save).toByteArray()
}
