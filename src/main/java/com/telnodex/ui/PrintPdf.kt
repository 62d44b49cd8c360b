package com.telnodex.ui

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager

/**
 * Hands an already-built PDF to Android's print framework.
 *
 * [name] labels the job in the print queue and suggests the file name.
 */
fun printPdf(context: Context, name: String, pdf: ByteArray, paper: PrintAttributes.MediaSize? = null) {
    (context.getSystemService(Context.PRINT_SERVICE) as PrintManager)
        // The media size is set only when the caller names one.
        .print(name, PdfDocumentAdapter(name, pdf), PrintAttributes.Builder().apply {
            // With no paper named, the media size stays unset and the print dialog's own choice
            // applies.
            if (paper != null) setMediaSize(paper)
        }.build())
}
