/*
 * Models one image from the 360 portal. It reads items out of a Jackson token stream and builds
 * each image's URL either under a cloud base URL or from a templated media endpoint. It returns
 * bitmaps from the cache when it can and downloads them otherwise. The list parse starts one
 * instance per JSON object and fills it through the item parse, and the shared jackson adapter
 * sends Api360 responses into that list parse. Text fields are stored as received and passed
 * through Utils.decodeAndUnescape on every read.
 */
package com.quavazo.mynews360.api

import android.graphics.Bitmap
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.BitmapCache
import com.quavazo.mynews360.logic.Dimensions
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.ImageType
import com.quavazo.mynews360.logic.MtsDate
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.iJackson
import java.util.ArrayList

open class MyNews360Media : Media() {
    /**
     * Numeric id read from "Id"; the id property turns it into the string used as cache key and
     * URL segment.
     */
    protected var id_2: Long = 0
    private var albumId: Long = 0

    override val id: String
        get() = id_2.toString()

    override val title: String?
        get() = Utils.decodeAndUnescape(_title)

    override val credit: String
        get() = Utils.decodeAndUnescape(_credit)

    protected var entityId: Long = 0
    protected var createdBy: Long = 0

    protected var inCloud: Boolean = false
    private var uploadDate: MtsDate? = null
    private var _title: String = ""
    private var description: String = ""
    private var filename: String = ""
    private var _credit: String = ""
    private var sourceId: String = ""
	private var altText : String = ""
	private var uploader : String = ""
	private var cheers : Int = 0
	private var badFlags : Int = 0

    fun getDescription(): String {
        return Utils.decodeAndUnescape(description)
    }

    fun getAltText(): String {
        return Utils.decodeAndUnescape(altText)
    }

    fun getUploader(): String {
        return Utils.decodeAndUnescape(uploader)
    }

    override fun getBitmapPath(imageSize: ImageSize): String? {
        // The cloud path is used only for items flagged InCloud, and only when Utils.isNEW does
        // not hold for the cloud URL. Example: id 1234567 at size 3 gives cloudUrl +
        // "0/0/0/1/234/567/" + "1234567_3".
        if (inCloud && !Utils.isNEW(PortalSettings.getCloudUrl())) {
            val sb = StringBuilder()
            sb.append(PortalSettings.getCloudUrl())
            sb.append(getBigIntPath(id_2))
            sb.append(id_2)
            sb.append("_")
            sb.append(imageSize.toInt())
            return sb.toString()
        } else {
            // Fallback fills every placeholder of MTS_GET_IMAGE_PATH; the size comes from
            // imageSize.type here, not toInt as in the cloud branch, and {type} is fixed to "0".
            return App360.getUrlMediaFormatted() + MTS_GET_IMAGE_PATH
                .replace("{imageId}", id, false)
                .replace("{size}", imageSize.type.toString(), false)
                .replace("{teamId}", entityId.toString(), false)
                .replace("{userId}", createdBy.toString(), false)
                .replace("{type}", "0", false)
                .replace("{portalId}", App360.getPortalId().toString(), false)
        }
    }

    public override fun downloadAsBitmap(size: Int, dlOptions: DownloadOptions?): Bitmap? {
        // The same size is used for the cache key and for the URL, so a cached bitmap matches what
        // the path would fetch.
        return downloadBitmap(id, ImageSize.from(size), getBitmapPath(ImageSize.from(size)), dlOptions)
    }

    override fun trackShare() {
        Tracking.trackScreenView(GTracker.for360(Tracking.Name360.MEDIA_SHARE))
    }

    companion object {
        private const val TAG: String = ":360Media:"

        const val MTS_GET_IMAGE_PATH: String = "image/{imageId}/{size}/{teamId}/{userId}/{type}/{portalId}/"

        private const val MTS_IMAGE_GRID: String = "portal/photos/paging/"
        private const val ALBUM_CONTENT_URL: String = "portal/album/contents/"

        /**
         * Adapter handed to Api360.downloadAsJackson; it sends the stream to the list parse below.
         */
        private val jackson: iJackson<*> = iJackson<Any?> { parser -> parse(parser) }

        // Reads the fields of the JSON object the parser is positioned in into item; a null parser is ignored
        fun parse(parser: JsonParser?, item: MyNews360Media) {
            if (parser == null) return
            try {
                // Depth of nested objects inside the item; it lets the matching END_OBJECT end the
                // parse with the parser resting on the item's own closing brace.
                var embedded = 0
                while (!parser.isClosed) {
                    val token = parser.nextToken()
                    when (token) {
                        // UploadedDate is handed to MtsDate.fromJson rather than counted, so that
                        // reader must consume its object up to its END_OBJECT or the depth count
                        // drifts.
                        JsonToken.START_OBJECT -> if ("UploadedDate" == parser.currentName) {
                            item.uploadDate = MtsDate.fromJson(parser)
                        } else {
                            embedded++
                        }
                        // A nested object's END_OBJECT only decrements; when the counter is
                        // already 0 this is the item's closing brace.
                        JsonToken.END_OBJECT -> if (embedded-- == 0) return // we are done with this object
                        else -> {}
                    }
                    if (token.isScalarValue) {
                        // Unnamed scalars such as array elements are skipped. Names are matched at
                        // any depth, so a same-named scalar inside a nested object also lands on
                        // item.
                        val fName = parser.currentName ?: continue
                        when (fName) {
                            "Id" -> item.id_2 = parser.valueAsLong
                            "FileName" -> item.filename = parser.valueAsString
                            "Cheers" -> item.cheers = parser.valueAsInt
							"BadFlags" -> item.badFlags = parser.valueAsInt

                            "Title", "GetTitle" -> item._title = parser.valueAsString
                            "Description" -> item.description = parser.valueAsString
                            "GetAltText" -> item.altText = parser.valueAsString
                            "Credit" -> item._credit = parser.valueAsString
                            "EntityId" -> item.entityId = parser.valueAsLong
                            "UploaderName" -> item.uploader = parser.valueAsString
                            "SeasonId", "AlbumId" -> item.albumId = parser.valueAsLong
                            "SourceId" -> try {
                                // A SourceId that cannot be read as a string leaves sourceId empty
                                // instead of aborting the item.
                                item.sourceId = parser.valueAsString
                            } catch (e: Exception) {
                                item.sourceId = ""
                            }

                            "InCloud" -> item.inCloud = parser.valueAsBoolean
                            "CreatedBy" -> item.createdBy = parser.valueAsLong
                        }
                    }
                }
            } catch (e: Exception) {
                // Any other failure is only logged; item keeps the fields read so far and the
                // caller still uses it.
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
            }
        }

        /**
         * Returns null for a null parser or any parse error, and an empty list when no object is
         * found before END_ARRAY or the end of the stream.
         */
        fun parse(parser: JsonParser?): ArrayList<MyNews360Media>? {
            if (parser == null) return null
            val ls = ArrayList<MyNews360Media>()
            try {
                while (!parser.isClosed) {
                    val token = parser.nextToken()
                    if (JsonToken.START_OBJECT == token) {
                        val data = MyNews360Media()
                        // On return the parser sits on this item's END_OBJECT, so the next token
                        // is the next item's START_OBJECT or the closing END_ARRAY.
                        MyNews360Media.parse(parser, data)
                        ls.add(data)
                    } else if (JsonToken.END_ARRAY == token) {
                        break
                    }
                }
            } catch (e: Exception) {
                Utils.log_e(TAG, "Unable to parse: " + e.message, false)
                return null
            }
            return ls
        }

        fun downloadPagedMedia(from: Int, cnt: Int): ArrayList<MyNews360Media> {
            return downloadPagedMedia(from, cnt, null)
        }

        private fun downloadPagedMedia(from: Int, count: Int, dlOptions: DownloadOptions?): ArrayList<MyNews360Media> {
            val api360 = Api360(MTS_IMAGE_GRID, 1, false, dlOptions)
            api360.addParam("from", from)
            api360.addParam("count", count)
            // A null or non-list result becomes an empty list, so paging callers never get null.
            return api360.downloadAsJackson(jackson) as? ArrayList<MyNews360Media> ?: ArrayList()
        }

        /**
         * Splits id into six "/"-terminated segments, the last five holding the three-digit groups
         * without zero padding. Example: 1000005 gives "0/0/0/1/0/5/".
         */
        fun getBigIntPath(id: Long): String {
            val ints = IntArray(6)
            var curr = id
            for (i in ints.indices.reversed()) {
                // The first segment takes whatever quotient remains after five divisions by 1000.
                if (i == 0) ints[i] = curr.toInt() else {
                    ints[i] = (curr % 1000).toInt()
                    curr = curr / 1000
                }
            }
            val result = StringBuilder()
            for (i in ints.indices) {
                result.append(ints[i])
                result.append("/")
            }
            return result.toString()
        }

        fun downloadAlbumContents(albumId: String): ArrayList<out MyNews360Media>? {
            val api360 = Api360(ALBUM_CONTENT_URL, false)
            api360.addParam("album_id", albumId)
            // Unlike the paged download, this one can return null.
            return api360.downloadAsJackson(jackson) as ArrayList<MyNews360Media>?
        }

        fun downloadBitmap(id: String, size: ImageSize, path: String?, dlOptions: DownloadOptions?): Bitmap? {
            var bmp: Bitmap? = null
            val softRef = BitmapCache.getBitmap(id, size)
            // The cache holds soft references, so get() can be null after collection and the
            // bitmap is then downloaded again.
            if (softRef != null) bmp = softRef.get()

            if (bmp == null) {
                // With no options given, DownloadOptions.checkDisc() is used.
                bmp = Image.download360Bitmap(id, size, path, if (dlOptions != null) dlOptions else DownloadOptions.checkDisc())
            }
            return bmp
        }

        fun downloadBitmap(id: String, size: ImageSize, dimensions: Dimensions, hardSize: Boolean, path: String): Bitmap? {
            var bmp: Bitmap? = null
            val softRef = BitmapCache.getBitmap(id, size)
            if (softRef != null) bmp = softRef.get()

            if (bmp == null) {
                // This overload always builds its own options with disk checking on and requests
                // ImageType.IMAGE at the given dimensions.
                val dlOptions = DownloadOptions()
                dlOptions.setCheckDisk(true)
                bmp = Image.download360Bitmap(id, size, ImageType.IMAGE, dimensions, path, hardSize, dlOptions)
            }
            return bmp
        }
    }
}
