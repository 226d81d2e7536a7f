package com.quavazo.mynews360.api

import android.graphics.Bitmap
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.ImageSize

/**
 * Common base for items shown with a bitmap and shared, such as Album.
 */
abstract class Media {
    abstract val id: String

    abstract val title: String?

    abstract val credit: String?

    /**
     * @return path or URL to the media bitmap, or null
     */
    abstract fun getBitmapPath(imageSize: ImageSize): String?

    abstract fun downloadAsBitmap(size: Int, dlOptions: DownloadOptions?): Bitmap?

    abstract fun trackShare()
}
