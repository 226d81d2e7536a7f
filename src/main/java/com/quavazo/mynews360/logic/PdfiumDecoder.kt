/*
 * Renders one whole PDF page into a bitmap for the image view's full-image decoding. The uri is
 * ignored: the page at position in file is opened and rendered at scale, and then the document and
 * descriptor are closed before returning.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.io.IOException

class PdfiumDecoder(val position: Int, val file: File, private val scale: Float) : ImageDecoder {
    @Throws(IOException::class)
    override fun decode(context: Context?, uri: Uri): Bitmap {
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val pdfiumCore = PdfiumCore(context)
        val pdfDocument = pdfiumCore.newDocument(fd)

        pdfiumCore.openPage(pdfDocument, position)

        // Adding 0.5 rounds to the nearest pixel: a 612-point width at scale 2 gives 1224.5, which
        // is truncated to 1224.
        val bitmap = Bitmap.createBitmap(
            (pdfiumCore.getPageWidthPoint(pdfDocument, position) * scale + 0.5f).toInt(),
            (pdfiumCore.getPageHeightPoint(pdfDocument, position) * scale + 0.5f).toInt(),
            Bitmap.Config.ARGB_8888
        )

        val matrix = Matrix()
        val pageScreenBounds = RectF()
        val clipRect = Rect()

        // The matrix is still identity, so the clip rectangle is simply the scaled page size at
        // origin 0,0, matching the bitmap.
        pageScreenBounds[
            0f,
            0f,
            pdfiumCore.getPageWidthPoint(pdfDocument, position) * scale] =
            pdfiumCore.getPageHeightPoint(pdfDocument, position) * scale
        matrix.mapRect(pageScreenBounds)
        pageScreenBounds.round(clipRect)

        // Render the page
        pdfiumCore.renderPageBitmap(
            pdfDocument,
            bitmap,
            position,
            clipRect.left,
            clipRect.top,
            clipRect.width(),
            clipRect.height()
        )
        pdfiumCore.closeDocument(pdfDocument)
        fd?.close()
        return bitmap
    }
}
