/*
 * Tests the invoice list, one invoice's figures and receipt printing by setting the money screens
 * directly as content in the app theme. Each test runs against a freshly seeded stub Backend,
 * signed in as the seeded customer or left as a guest. Expected values come from the Backend's own
 * bookings and are formatted with the app's money function, so the checks follow the seed data.
 * HandedPrints records each print call instead of printing. That lets a test take the adapter
 * back, write it into a temporary PDF and read the text with PDFBox. The 2000 dp tall qualifier
 * gives the screens room to lay out more at once.
 */
package com.telnodex.money

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telnodex.Fixtures
import com.telnodex.stubs.Backend
import com.telnodex.stubs.Booking
import com.telnodex.ui.money
import com.telnodex.ui.money.InvoiceDetailScreen
import com.telnodex.ui.money.InvoicesScreen
import com.telnodex.ui.theme.CleanItTheme
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Android's print service is out of reach under Robolectric: a job is done once it is handed here. */
@Implements(PrintManager::class)
class HandedPrints {
    /**
     * Replaces PrintManager.print for every test in MoneyTest. It returns null because no real
     * PrintJob exists under Robolectric.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        handed += Triple(name, adapter, attributes)
        return null
    }
    /**
     * The list lives in the companion, so it outlives each call and each test; tests that read it
     * clear it first.
     */
    companion object { val handed = mutableListOf<Triple<String, PrintDocumentAdapter, PrintAttributes?>>() }
}

/** Invoices, one invoice's figures and its receipts, through the screens against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HandedPrints::class], qualifiers = "w411dp-h2000dp")
class MoneyTest {
    /**
     * A bare ComponentActivity hosts the content, so each test sets a single screen with no app
     * navigation around it.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Only the seeded customer's invoiced bookings count as invoices here.
     */
    private fun mine(): List<Booking> = Backend.bookings().filter { it.account?.phone == Backend.CUSTOMER_PHONE && it.invoiced }

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Signs in, opens the first of the customer's invoices that [pick] takes, and waits for it. */
    private fun openInvoice(pick: (Booking) -> Boolean): Booking {
        val repo = Fixtures.signedIn()
        val b = mine().first(pick)
        rule.setContent { CleanItTheme { InvoiceDetailScreen(repo, b.id) } }
        waitFor("فاتورة رقم ${b.number}")
        return b
    }

    @Test fun listsOwedInvoicesFirstAndSettledBehindTheFold() {
        val repo = Fixtures.signedIn()
        var opened: String? = null
        rule.setContent { CleanItTheme { InvoicesScreen(repo) { opened = it } } }
        // A null balance counts as settled, and the test needs at least one booking on each side.
        val (owing, settled) = mine().partition { (it.balance ?: 0.0) > 0.0 }
        assertTrue(owing.isNotEmpty() && settled.isNotEmpty())
        // The owed total is the sum of the owing balances, formatted by money.
        waitFor(money(owing.sumOf { it.balance!! }))
        owing.forEach { rule.onNodeWithText("فاتورة ${it.number}", substring = true).assertExists() }
        // Settled invoices must be absent until their fold is opened.
        rule.onAllNodesWithText("فاتورة ${settled[0].number}", substring = true).assertCountEquals(0)
        rule.onNodeWithText("فواتير مسددة", substring = true).performClick()
        rule.onNodeWithText("فاتورة ${settled[0].number}", substring = true).performClick()
        // Tapping a settled invoice hands its booking id to the callback.
        assertEquals(settled[0].id, opened)
    }

    @Test fun aGuestWithNoInvoicesSeesTheEmptyState() {
        val repo = Fixtures.repo()
        rule.setContent { CleanItTheme { InvoicesScreen(repo) {} } }
        waitFor("لا فواتير بعد")
    }

    @Test fun anInvoiceShowsItsLinesTotalsAndPayments() {
        val b = openInvoice { (it.balance ?: 0.0) > 0.0 && it.payments.isNotEmpty() }
        rule.onNodeWithText("المتبقي عليك").assertExists()
        rule.onNodeWithText("من ${money(b.price)} — دُفع ${money(b.paid)}").assertExists()
        // The balance appears exactly twice on this screen, while price and paid only need to
        // appear at least once.
        assertEquals(2, shown(money(b.balance)))
        assertTrue(shown(money(b.price)) >= 1 && shown(money(b.paid)) >= 1)
        b.lines.forEach { assertTrue(shown(it.service.name!!) >= 1) }
        // Every payment has its own print button, found by its content description with the
        // receipt number.
        b.payments.forEach { rule.onNodeWithContentDescription("طباعة إيصال ${it.number}").assertExists() }
    }

    @Test fun aReceiptIsHandedToThePrinterAndWritesTheServersPdf() {
        HandedPrints.handed.clear()
        val b = openInvoice { it.payments.isNotEmpty() }
        val p = b.payments[0]
        rule.onNodeWithContentDescription("طباعة إيصال ${p.number}").performClick()
        // Idling runs what the fetch posts back to the main thread.
        rule.waitUntil(timeoutMillis = 10_000) { rule.waitForIdle(); HandedPrints.handed.isNotEmpty() }
        val (name, adapter, attributes) = HandedPrints.handed.single()
        assertEquals("receipt-${p.number}", name)
        // Receipts go out on A5 in landscape.
        assertEquals(PrintAttributes.MediaSize.ISO_A5.asLandscape(), attributes?.mediaSize)

        val file = File.createTempFile("receipt", ".pdf")
        var wrote: Array<out PageRange>? = null
        // Calls onWrite directly on a read-write descriptor for the temp file, and the callback
        // captures the pages that were written.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE),
            CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { wrote = pages }
            })
        assertEquals(PageRange.ALL_PAGES, wrote?.single())
        val text = Loader.loadPDF(file.readBytes()).use { PDFTextStripper().getText(it) }
        // The PDF text must carry the receipt and booking numbers, and the whole text is the
        // failure message.
        assertTrue(text, "Receipt no. ${p.number}" in text && "Booking no. ${b.number}" in text)
    }

    @Test fun aReceiptTheServerRefusesShowsItsMessage() {
        HandedPrints.handed.clear()
        val b = openInvoice { it.payments.isNotEmpty() }
        // removeAt mutates the Backend's booking after the screen has loaded, so the button still
        // shows while the server no longer knows that receipt.
        val p = b.payments.removeAt(0)
        rule.onNodeWithContentDescription("طباعة إيصال ${p.number}").performClick()
        waitFor("لا يوجد إيصال بهذا الرقم.")
        // After the refusal the button is still there once, and nothing was handed to the printer.
        rule.onAllNodesWithContentDescription("طباعة إيصال ${p.number}").assertCountEquals(1)
        assertTrue(HandedPrints.handed.isEmpty())
    }
}
