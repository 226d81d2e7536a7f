/*
 * Album is a Media type built from server JSON. parse copies the raw JSON strings into private
 * fields, and the public getters run Utils.decodeAndUnescape on them each time they are read.
 * download fetches one page of albums from either the Mts or the 360 backend and hands the array
 * to the list parse. Parsing and download errors come back as blank albums or empty lists, never
 * as exceptions.
 */
package com.quavazo.mynews360.api

import android.graphics.Bitmap
import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.MtsDate
import com.quavazo.mynews360.logic.Utils
import org.json.JSONArray
import org.json.JSONObject

class Album : Media() {

    /**
     * The raw value stays as received, so decoding is repeated on every read.
     */
    val displayName: String
        get() = Utils.decodeAndUnescape(mDisplayName)

    /**
     * Albums have no separate title, so the decoded description stands in for it.
     */
    override val title: String?
        get() = description

    /**
     * An album from a failed parse keeps mId 0 and so reports "0".
     */
    override val id: String
        get() = mId.toString()

    /**
     * Stays null when the JSON has no dateCreated key, and on every album built by the failure
     * paths of parse.
     */
    var dateCreated: MtsDate? = null
        private set

    private var mId: Long = 0

    private var mDisplayName = ""
    private var mDescription = ""

    val description: String?
        get() = Utils.decodeAndUnescape(mDescription)

    fun hasImages(): Boolean {
        return mHasImages
    }

    private var mHasImages = false
    private var mFirstSource = ""

    private val firstSource: String?
        get() = Utils.decodeAndUnescape(mFirstSource)

    private var mFirstTitle = ""

    val firstTitle: String?
        get() = Utils.decodeAndUnescape(mFirstTitle)

    /**
     * imageSize is ignored, so every size request gets the same decoded firstSource.
     */
    override fun getBitmapPath(imageSize: ImageSize): String? {
        return firstSource
    }

    override val credit: String
        get() = ""

    override fun trackShare() {
        // no tracking for albums
    }

    /**
     * size is ignored. Only firstSource and the download options reach Image.downloadAlbumBitmap,
     * with null as its first argument.
     */
    override fun downloadAsBitmap(size: Int, dlOptions: DownloadOptions?): Bitmap? {
        return Image.downloadAlbumBitmap(null, firstSource, dlOptions)
    }

    companion object {
        private const val PORTAL_ALBUMS_URL = "portal/albums/paged/"

        /**
         * Null input, or any required key that is missing or has the wrong type, yields a blank
         * Album (id 0, empty strings, hasImages false) instead of null. Callers can only spot a
         * failure by its field values.
         */
        fun parse(json: JSONObject?): Album {
            if (json == null) {
                return Album()
            }
            val obj: Album
            try {
                val id = json.getLong("id")
                val displayName = json.getString("displayName")
                val description = json.getString("description")
                val hasImages = json.getBoolean("hasImages")
                val firstSource = json.getString("firstSource")
                val firstTitle = json.getString("firstTitle")
                var dateCreated: MtsDate? = null
                // dateCreated is optional. If the key is present but not an object, getJSONObject
                // throws and the whole album falls back to blank.
                if (json.has("dateCreated")) {
                    dateCreated = MtsDate.fromJson(json.getJSONObject("dateCreated"))
                }

                // Fields are assigned only after every read has succeeded, so a half-filled album
                // is never returned.
                obj = Album()
                obj.mId = id
                obj.mDisplayName = displayName
                obj.mDescription = description
                obj.mHasImages = hasImages
                obj.mFirstSource = firstSource
                obj.mFirstTitle = firstTitle
                obj.dateCreated = dateCreated
            } catch (e: Exception) {
                return Album()
            }

            return obj
        }

        /**
         * The object parse never returns null, so a malformed element becomes a blank album and
         * the list keeps its length. Only an element that is not an object makes the whole result
         * null.
         */
        fun parse(jsonArray: JSONArray?): ArrayList<Album>? {
            if (jsonArray == null) {
                return null
            }
            val list = ArrayList<Album>()
            try {
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val album = parse(jsonObject)
                    list.add(album)
                }
            } catch (e: Exception) {
                return null
            }

            return list
        }

        /**
         * fromMts picks the backend, and from/count page the results, e.g. from=20 and count=10
         * for the third page of ten. A failed download and a failed parse both return an empty
         * list, which looks the same as having no albums.
         */
        fun download(fromMts: Boolean, from: Int, count: Int): ArrayList<Album> {
            val api: Api = when (fromMts) {
                true -> ApiMts(PORTAL_ALBUMS_URL, 2, false)
                else -> Api360(PORTAL_ALBUMS_URL, 2, false)
            }
            api.addParam("from", from)
            api.addParam("count", count)
            val json = api.downloadAsJsonArray()
                ?: return ArrayList() // error
            val albums = parse(json as JSONArray?)
            return albums ?: return ArrayList() // error
        }
    }
}
