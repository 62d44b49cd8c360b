/*
 * Passes a PDF already held in memory to Android's print framework. onLayout describes it as a
 * document named after name plus ".pdf", with an unknown page count. onWrite then copies the whole
 * byte array to the destination and reports every page written. Both check for cancellation first.
 */
package com.telnodex.ui

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

/**
 * Hands an already-built PDF to the print framework in a single write.
 */
internal class PdfDocumentAdapter(
    private val name: String,
    private val pdf: ByteArray,
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder("$name.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build()
        // Layout counts as changed only on the first pass, when oldAttributes is null, because the
        // bytes never change with new attributes.
        callback.onLayoutFinished(info, oldAttributes == null)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onWriteCancelled()
            return
        }
        try {
            // The whole array is written whatever pages asks for, and use closes the stream even
            // if the write throws.
            FileOutputStream(destination.fileDescriptor).use { it.write(pdf) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any exception is reported as a failed write with its message, which may be null.
            callback.onWriteFailed(e.message)
        }
    }
}
