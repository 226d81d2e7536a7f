/*
 * Serves tiles of one PDF page to the image view at any zoom level. init opens the file and page,
 * keeps the document and descriptor in fields, and reports the page size in scaled pixels.
 * decodeRegion then renders requested rectangles from that open document until recycle closes it,
 * so init must run first.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.io.IOException

class PdfiumRegionDecoder(val position: Int, val file: File, private val scale: Float) :
    ImageRegionDecoder {
    /**
     * Assigned only in init; calling decodeRegion or recycle before init fails on the
     * uninitialised field.
     */
    private lateinit var pdfiumCore: PdfiumCore;
    private var descriptor: ParcelFileDescriptor? = null
    private var pdfDocument: PdfDocument? = null

    @Throws(IOException::class)
    override fun init(context: Context?, uri: Uri): Point {
        descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        pdfiumCore = PdfiumCore(context)
        pdfDocument = pdfiumCore.newDocument(descriptor)

        pdfiumCore.openPage(pdfDocument, position);

        val width = (pdfiumCore.getPageWidthPoint(pdfDocument, position) * scale + 0.5f).toInt()
        val height = (pdfiumCore.getPageHeightPoint(pdfDocument, position) * scale + 0.5f).toInt()
        return Point(width, height);
    }

    /**
     * sRect is in the scaled pixel space reported by init, and sampleSize shrinks the output: a
     * 512-pixel-wide region at sample size 2 yields a 256-pixel bitmap.
     */
    override fun decodeRegion(sRect: Rect, sampleSize: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(
            sRect.width() / sampleSize,
            sRect.height() / sampleSize,
            Bitmap.Config.ARGB_8888
        )
        val matrix = Matrix()
        val pageScreenBounds = RectF()
        val clipRect = Rect()

        matrix.setScale(
            scale / (sampleSize.toFloat()),
            scale / (sampleSize.toFloat())
        )
        // Scaling and then shifting places the region's top-left at the bitmap origin: with scale
        // 2, sample size 2 and sRect.left 1000, page point 500 maps to 500 - 500 = 0, and parts of
        // the page outside the bitmap are clipped.
        matrix.postTranslate(
            -sRect.left.toFloat() / (sampleSize.toFloat()),
            -sRect.top.toFloat() / (sampleSize.toFloat())
        )
        pageScreenBounds[
            0f,
            0f,
            pdfiumCore.getPageWidthPoint(pdfDocument, position).toFloat()] =
            pdfiumCore.getPageHeightPoint(pdfDocument, position).toFloat()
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
        return bitmap
    }

    /**
     * Always reports ready, since init does all the opening synchronously.
     */
    override fun isReady(): Boolean {
        return true
    }

    override fun recycle() {
        pdfiumCore.closeDocument(pdfDocument);
        descriptor?.close();
    }
}
