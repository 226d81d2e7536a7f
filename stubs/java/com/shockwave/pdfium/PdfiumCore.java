// Stand-in for com.shockwave.pdfium.PdfiumCore (pdfium-android's renderer is a native library built for Android only, with no JVM build): own code with only the members the app calls; newDocument() throws an IOException, so callers take their no-PDF path (the e-edition page shows its JPEG).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * PDF renderer. Without the native pdfium library no document can be opened.
 */
public class PdfiumCore {

    private static final String NO_RENDERER = "The pdfium PDF renderer is not available on this platform";

    public PdfiumCore(Context context) {
    }

    /**
     * @throws IOException always: there is no renderer to open the document with
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        throw new IOException(NO_RENDERER);
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        throw new IllegalStateException(NO_RENDERER);
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        throw new IllegalStateException(NO_RENDERER);
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        throw new IllegalStateException(NO_RENDERER);
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        throw new IllegalStateException(NO_RENDERER);
    }

    /**
     * Nothing to close: no document is ever open.
     */
    public void closeDocument(PdfDocument doc) {
    }
}
