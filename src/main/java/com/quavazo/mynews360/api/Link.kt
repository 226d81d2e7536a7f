package com.quavazo.mynews360.api

import android.graphics.Color
import android.graphics.RectF
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import org.threeten.bp.Instant

@Entity
class Link {
    @ColumnInfo(name = "page_id")
    var pageId = ""
    /** @return one of the [LinkType] values */
    var type = 0
    var target = ""
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f

    /**
     * Set only by parse. Reading it before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var retrievedDate: Instant
    /**
     * Room assigns the id on insert while it is 0.
     */
    @PrimaryKey(autoGenerate = true)
    var id = 0

    /** Link types as sent by the API. */
    enum class LinkType constructor(val linkTypeValue: Int) {
        HTTP(0),
        JUMP(1),
        STORY(2),
        EMAIL(3)
    }

    /**
     * Color for each link type (when drawing rectangles).
     *
     * @return one of the ANDROID colours
     */
    fun getColor(): Int {
        // Unknown types fall back to yellow, the same as STORY.
        return if (type == LinkType.HTTP.linkTypeValue) Color.BLUE /* 0 */
        else if (type == LinkType.EMAIL.linkTypeValue) Color.GREEN /* 3 */
        else if (type == LinkType.JUMP.linkTypeValue) Color.RED /* 1 */
        else if (type == LinkType.STORY.linkTypeValue) Color.YELLOW /* 2 */
        else Color.YELLOW
    }

    /**
     * Scale 1 and no flip, so this is the stored coordinates with y moved up by height.
     */
    val rectangle: RectF
        get() = getRectangle(1.0f, 0)

    /**
     * Assuming the link coordinates are relative to the lower left corner,
     * y is flipped to be relative to the top left corner when an image height is given.
     */
    fun getRectangle(dpi: Float, imageHeight: Int): RectF {
        val h = (this.height * dpi)
        val w = (this.width * dpi)
        var y = this.y
        val x = (this.x * dpi)

        if (imageHeight > 0) { // flip vertically
            y = imageHeight - dpi * y
        }
        // Stored y is the bottom edge, so subtracting h gives the top edge for RectF.
        y -= h

        return RectF(x, y, x + w, y + h)
    }

    companion object {
        /**
         * API call returns a list of links where each item is one link.
         */
        fun parse(json: JsonObject?, pageId: String): Link? {
            if (json == null) {
                return null
            }
            val link = Link()
            try {
                val type = json.getInt("LinkType")
                val target = json.getString("LinkTarget")
                val x = json.getFloat("X")
                val y = json.getFloat("Y")
                val width = json.getFloat("Width")
                val height = json.getFloat("Height")

                link.pageId = pageId
                link.type = type
                link.target = target
                link.x = x
                link.y = y
                link.width = width
                link.height = height
                link.retrievedDate = Instant.now()
            } catch (e: Exception) {
                return null
            }
            return link
        }

        /**
         * Calls [.parse] on each item. One item of the given array is one link.
         */
        fun parse(jsonArray: JsonArray?, pageId: String): ArrayList<Link>? {
            if (jsonArray == null) {
                return null
            }
            val links = ArrayList<Link>()
            try {
                for (i in 0 until jsonArray.length()) {
                    // A non-object element discards all links, while malformed links are only
                    // skipped.
                    val js = jsonArray.getJsonObject(i) ?: return null
                    val link = parse(js, pageId)
                    if (link != null) {
                        links.add(link)
                    }
                }
            } catch (e: Exception) {
                return null
            }
            return links
        }
    }
}
