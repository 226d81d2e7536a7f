package com.quavazo.mynews360.api

import android.content.Context
import com.quavazo.mynews360.logic.AuthorInfo
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps an Album object up so it can be used as a Story
 */
class MyNewsStoryAlbum(private val _album: Album) : Story() {

    /* --- STATIC --- */

    companion object {

        /**
         * Pack a collection of album objects into a story packet
         * @param albums
         * @return collection of story objects, null if collection is null
         */
        fun from(albums: Collection<Album?>?): Collection<MyNewsStoryAlbum>?
                = albums?.mapNotNull { if (it == null) null else MyNewsStoryAlbum(it) }
    }

    /* --- OVERRIDES/IMPLEMENTS --- */

    override fun hasSourceLink() = false

    override var sourceLink: String? = ""
        get() = ""

    /**
     * Text comes straight from the album, so there is nothing to store.
     */
    override fun update(summary: String, body: String, bodyNoHtml: String, title: String) {
        // Nothing to update
    }

    override fun trackTextToSpeechi() {
        // No tracking for albums
    }

    override fun trackSharei() {
        // No tracking for albums
    }

    override fun tracki() {
        // No tracking for albums
    }

    /**
     * Title, summary and body text all come from the album's displayName. Values assigned to them
     * are never read back.
     */
    override var title: String = ""
        get() = _album.displayName

    override var summary: String = ""
        get() = _album.displayName

    override var bodyNoHtml: String = ""
        get() = _album.displayName

    override fun getBody(context: Context, payWalled: AtomicBoolean?) = _album.displayName

    override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean) = _album.displayName

    /**
     * Null when the album has no creation date. In that case getPostDate returns "".
     */
    override val postDate: Calendar? get() = _album.dateCreated?.calendar

    override fun getPostDate(format: String): String = _album.dateCreated?.getDateStr(format) ?: ""

    override val shareUrl: String? get() = null

    override var authorInfo : AuthorInfo? = null
        get() = null

    override val id get() = _album.id

    override val idNum get() = 0L

    /**
     * A new single-element list holding the album itself is built on each call.
     */
    override val media: List<Media> get() {
        val list = ArrayList<Media>()
        list.add(_album)
        return list
    }

    /**
     * Always 0, whatever is assigned.
     */
    override var categoryId: Long = 0
        get() = 0

    /**
     * Follows hasImages, even though media always contains one entry.
     */
    override fun hasMedia() = _album.hasImages()
}
