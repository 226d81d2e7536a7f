// Stand-in for com.shockwave.pdfium.PdfDocument (pdfium-android's renderer is a native library built for Android only, with no JVM build): own code; no document can be opened (see PdfiumCore), so none is ever made.
package com.shockwave.pdfium;

/**
 * An open PDF document
 */
public class PdfDocument {

    /**
     * Unlike pdfium-android's class, this wraps no native document.
     */
    PdfDocument() {
    }
}
