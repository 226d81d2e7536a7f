/*
 * Defines the media item type for the MTS API, which builds image URLs and parses album listings.
 * downloadAlbumContents requests an album's contents and hands the JSON stream to the shared
 * Jackson adapter. That adapter calls parseMtsMedia, which turns each object in the array into an
 * MtsMedia by filling it through the base class parser.
 */
package com.quavazo.mynews360.mtsapi

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.quavazo.mynews360.api.MyNews360Media
import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.iJackson

class MtsMedia : MyNews360Media() {
    /**
     * Uses one of two URL forms. When the item is in the cloud and Utils.isNEW is false for the
     * cloud URL, the path is built from id_2 and the requested size. Otherwise a media-server path
     * is filled in from a template.
     */
    override fun getBitmapPath(imageSize: ImageSize): String {
        var url: String

        if (inCloud && !Utils.isNEW(PortalSettings.getCloudUrl())) {
            url = PortalSettings.getCloudUrl()
            url += getBigIntPath(id_2)  //add the partial path

            url += id_2 //get the image name
            // For an id_2 of 42 and a size whose toInt gives 300, this appends 42_300 after the
            // partial path.
            url += "_" + imageSize.toInt()
        } else {
            // Here size and type are fixed at 1 and 0, whatever imageSize is passed; each
            // placeholder is replaced with its value, case-sensitively.
            val imageIn = "image/{imageId}/{size}/{teamId}/{userId}/{type}/{portalId}/"
            var c = imageIn.replace("{imageId}", id_2.toString(), false)
            c = c.replace("{size}", "1", false)
            c = c.replace("{teamId}", entityId.toString(), false)
            c = c.replace("{userId}", createdBy.toString(), false)
            c = c.replace("{type}", "0", false)
            c = c.replace("{portalId}", AppMts.getPortalId().toString(), false)

            url = AppMts.getUrlMediaFormatted()
            url += c
        }

        return url
    }

    companion object {
        private const val TAG = ":MtsMedia:"

        private val jackson = iJackson<ArrayList<MtsMedia>> { jp ->
            MtsMedia.parseMtsMedia(jp)
        }

        //--ACTION---------------------------
        private const val ALBUM_CONTENT_URL = "portal/album/contents/"

        //--END ACTION-----------------------

        //--PARSING---------------------------
        fun parseMtsMedia(jp: JsonParser?): ArrayList<MtsMedia>? {
            // A null parser gives null, as does any exception while reading, which is logged
            // first; an empty array gives an empty list.
            if (null == jp) {
                return null
            }

            val obj = ArrayList<MtsMedia>()
            try {
                // Reads token by token and hands each START_OBJECT to MyNews360Media.parse. The
                // loop continues from wherever that parse leaves the parser. END_ARRAY stops it,
                // and other tokens are skipped.
                while (!jp.isClosed) {
                    val t = jp.nextToken()
                    if (t == JsonToken.START_OBJECT) {
                        val tempAlbumMedia = MtsMedia()
                        MyNews360Media.parse(jp, tempAlbumMedia)
                        obj.add(tempAlbumMedia)
                    } else if (t == JsonToken.END_ARRAY) {
                        break
                    }//end if-else
                }//end while
            } catch (exc: Exception) {
                Utils.log_e(TAG, "Unable to parse: " + exc.message, false)
                return null
            }

            return obj
        }
        //--END PARSING--------------------------

        //--GETTERS--------------------------
        fun downloadAlbumContents(albumId: String): ArrayList<MtsMedia>? {
            // The album id is sent as album_id, and the false flag is passed to ApiMts as given; a
            // parse failure inside the adapter yields null.
            val albumMedia = ApiMts(ALBUM_CONTENT_URL, false)
            albumMedia.addParam("album_id", albumId)
            return albumMedia.downloadAsJackson(jackson)
        }
        //--END GETTERS---------------------------
    }
}
