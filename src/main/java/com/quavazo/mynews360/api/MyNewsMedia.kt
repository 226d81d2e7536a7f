/*
 * Models one photo from the MyNews API, filled from a JsonObject whose reads are wrapped so a
 * failed read yields null. Its URL and downloads all come from getPhotoBuilder, one ApiMyNews
 * request carrying the media id, method getPhoto and an optional sz parameter. Because
 * getBitmapPath and both download methods share this builder, the reported path and the fetched
 * bytes point at the same request.
 */
package com.quavazo.mynews360.api

import android.graphics.Bitmap
import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import java.util.ArrayList

class MyNewsMedia : Media() {
    /**
     * Filled from MediaId, or from Id when MediaId reads as an empty string.
     */
    override var id: String = ""
    private var _title: String = ""
    private var rank: Long = 0
    private var type: Long = 0
    val name: String?
        get() = Utils.decodeAndUnescape(_name)
    private var _credit: String = ""
    val caption: String?
        get() = Utils.decodeAndUnescape(_caption)

    private var _name: String = ""
    private var _caption: String = ""

    private fun getPhotoBuilder(size: Int, dlOptions: DownloadOptions?): Api {
        val builder = ApiMyNews(MEDIA_PHOTOS_URL, 0, false, dlOptions)
        builder.addParam("id", id)
        builder.addParam("method", "getPhoto")
        // -666 means no explicit size was requested
        if (size != -666) {
            builder.addParam("sz", size)
        }
        return builder
    }

    @JvmOverloads
    fun downloadAsPhoto(size: Int = -666): ByteArray {
        return getPhotoBuilder(size, DownloadOptions.checkDisc()).download()
    }

    override val title: String?
        get() = Utils.decodeAndUnescape(_title)

    override val credit: String
        get() = Utils.decodeAndUnescape(_credit)

    override fun getBitmapPath(imageSize: ImageSize): String? {
        // Only the URL is built here, so no download options are passed.
        return getPhotoBuilder(imageSize.toInt(), null).buildFullUrl()
    }

    public override fun downloadAsBitmap(size: Int, dlOptions: DownloadOptions?): Bitmap? {
        val getPhotoBuilder = getPhotoBuilder(size, if (dlOptions != null) dlOptions else DownloadOptions.checkDisc())
        // The download sits outside the try, so its exceptions reach the caller; only conversion
        // failures become null.
        val photoBytes = getPhotoBuilder.download()
        var bitmap: Bitmap? = null;
        try {
            bitmap = Image.convertToBitmap(photoBytes, id, ImageSize.from(size))
        } catch (e: Exception) {
            bitmap = null
        }
        return bitmap
    }

    override fun trackShare() {
        Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.MEDIA_SHARE))
    }

    companion object {

        private const val MEDIA_PHOTOS_URL = "Quavazo/iPhone/"

        fun parse(json: JsonObject?): MyNewsMedia? {
            if (json == null) return null
            val media = MyNewsMedia()

            try {
                media.id = json.optString("MediaId")
                if (media.id=="") media.id=json.optString("Id")
                // Any exception from these required reads makes parse return null, discarding the
                // whole item.
                media.rank = json.getLong("Rank")
                media.type = json.getLong("Type")
                media._title = json.getString("Title")
                media._caption = json.getString("Caption")
                media._name = json.getString("Name")
                // This source never fills credit, so the credit getter decodes an empty string.
                media._credit = ""

            } catch (e: Exception) {
                return null
            }

            return media
        }

        fun parse(jsonArray: JsonArray?): List<MyNewsMedia>? {
            if (jsonArray == null) return null
            val list = ArrayList<MyNewsMedia>()
            try {
                for (i in 0 until jsonArray.length()) {
                    // A missing object aborts the whole list with null, while an item whose own
                    // parse fails is just skipped.
                    val jo = jsonArray.getJsonObject(i) ?: return null
                    val media = parse(jo)
                    if (media != null) list.add(media)
                }
            } catch (e: Exception) {
                return null
            }

            return list
        }
    }
}
