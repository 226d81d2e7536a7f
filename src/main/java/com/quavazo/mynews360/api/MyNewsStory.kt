/*
 * Turns story JSON from the news API into Story objects: a single object, an array, or one story
 * fetched by publication and story id through downloadStory. The companion parse reads every field
 * up front inside one try, so a missing Title or any thrown exception discards the whole record.
 * It then fills a new instance and derives the paragraph-wrapped body, the plain-text body and the
 * summary. Instance overrides reparse the stored date strings on each postDate or getPostDate
 * call. tracki sends a screen view only when the page reference, its section and publication
 * references, and the publisher are all present.
 */
package com.quavazo.mynews360.api

import android.content.Context
import com.google.android.gms.analytics.HitBuilders
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.AuthorInfo
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class MyNewsStory : Story() {

    companion object {

        @Suppress("SpellCheckingInspection")
        private const val GET_STORY_URL = "publication/story/get/"

        private const val TAG = ":MyNewsStory"

        /**
         * The patterns are tried in order and the first successful parse wins, so a value with
         * fractional seconds matches the first pattern and a value without them falls to the
         * second.
         */
        private val TRY_PARSE_DATES =
            arrayOf("yyyy-MM-dd\'T\'HH:mm:ss.SS", "yyyy-MM-dd\'T\'HH:mm:ss")

        /**
         * Only the Title read uses a throwing getter; the other fields use opt readers and keep
         * whatever default those return.
         */
        fun parse(json: JsonObject?, pageReference: Page?): MyNewsStory? {
            // Invalid
            if (json == null)
                return null

            // Create 'easy' vars for construction
            val story = MyNewsStory()
            val publicationId: String?
            var storyId: String
            val date: String
            val title: String
            val sectionId: String
            val pageId: String
            val rank: Long
            val lastUpdate: String
            val breaking: Boolean
            val accessType: Long
            val categoryId: Long
            val sectionLetter: String?
            val sectionTitle: String
            val sectionRank: Long
            val body: String
            val caption: String
            val mediaList: List<MyNewsMedia>?

            // Get vars from json for construction
            try
            {
                publicationId = json.optString("PublicationId")
                title = json.getString("Title")

                rank = json.optLong("Rank")
                lastUpdate = json.optString("LastUpdate")
                date = json.optString("Date")

                body = json.optString("Body")

                sectionId = json.optString("SectionId")
                pageId = json.optString("PageId")

                accessType = json.optLong("AccessType")

                categoryId = json.optLong("CategoryId")

                sectionLetter = json.optString("SectionLetter")
                sectionTitle = json.optString("SectionTitle")
                sectionRank = json.optLong("SectionRank")

                caption = json.optString("Caption")

                // Parse media (if any exists)
                mediaList = MyNewsMedia.parse(json.optJSONArray("Media"))

                // The story id may be stored under "StoryId" or "Id",
                // an "Id" value takes precedence.
                storyId = if (json.has("StoryId")) json.optString("StoryId") else ""

                if (json.has("Id"))
                    storyId = json.optString("Id")

                // The breaking flag may be stored under "Breaking" or "IsBreaking",
                // an "IsBreaking" value takes precedence.
                val isBreaking = if (json.has("Breaking")) json.optBoolean("Breaking") else false

                // With both keys present, IsBreaking alone decides; for example, Breaking true and
                // IsBreaking false gives false.
                breaking = if (json.has("IsBreaking")) json.optBoolean("IsBreaking") else isBreaking

            }
            // Failed to parse, this object is useless
            catch (e: Exception) {
                return null
            }

            // Without a publication id, fall back to the id of the
            // publication the referenced page belongs to.
            val publication = pageReference?._sectionReference?._publicationReference
            // The page's publication id is used only when Utils.isNEW accepts the parsed value and
            // a publication reference is reachable; a null _id then becomes "".
            val fixedPublicationId =
                    if (!Utils.isNEW(publicationId) || publication == null) publicationId
                    else publication._id ?: ""

            // -- Construct object -- //

            with(story) {

                this.pageReference = pageReference
                this.storyId = storyId
                this.publicationId = fixedPublicationId
                this.date = date
                this.title = title
                this.sectionId = sectionId
                this.pageId = pageId
                this.rank = rank
                this.lastUpdate = lastUpdate
                this._breaking = breaking
                this.accessType = accessType
                this.categoryId = categoryId
                this.sectionLetter = sectionLetter
                this.sectionTitle = sectionTitle
                this.sectionRank = sectionRank
                this.myNewsMedia = mediaList ?: ArrayList()    // If not in json, assume NO DATA

                // Advance parse
                // -------------------------------------

                this.body = Utils.decodeAndUnescape(body, true).let { replaceNewLines(it) }
                // bodyNoHtml is decoded from the raw body rather than the paragraph-wrapped one,
                // and it must be set before the next line builds the summary from it.
                this.bodyNoHtml = stripBody(body)
                this.summary = Story.createBodyPreview(this.bodyNoHtml)
                this.caption = caption

                return story
            }
        }

        /**
         * A null element at any index makes the whole call return null, while elements that parse
         * returns null for are simply skipped.
         */
        fun parse(jsonArray: JsonArray?, pageReference: Page): List<MyNewsStory>? {
            if (jsonArray == null) return null

            val list = ArrayList<MyNewsStory>()

            try {
                val length = jsonArray.length()

                for (i in 0 until length) {
                    val jsonObject = jsonArray.getJsonObject(i) ?: return null
                    val item = parse(jsonObject, pageReference)
                    if (item != null)
                        list.add(item)
                }
            }
            catch (e: Exception) {
                return null
            }

            return list
        }

        /**
         * The story is parsed with no page reference, so the publication id fallback never applies
         * and tracki returns without sending anything.
         */
        fun downloadStory(publicationId: String, storyId: String): MyNewsStory? {
            // Create api request
            val request = ApiMyNews(GET_STORY_URL, true)
            request.addParam("device_id", Device.getDeviceId())
            request.addParam("publication_id", publicationId)
            request.addParam("story_id", storyId)

            // Get request response
            val response = request.downloadAsJsonObject()

            // Validate response and return results
            return if (response == null) null
            else MyNewsStory.parse(response, null)
        }

        /* --- SUB-PARSING METHODS --- */

        private fun stripBody(body: String): String {
            return Utils.decodeAndUnescape(body)
        }

        /**
         * Only CRLF pairs split paragraphs; for example, "a\r\nb" becomes "<p>a</p><p>b</p>", a
         * lone "\n" is kept as is, and an empty body stays empty.
         */
        private fun replaceNewLines(body: String): String {
            // If the body contains any data
            return if (body.isNotEmpty()) "<p>".plus(body).replace("\r\n", "</p><p>").plus("</p>") else body
        }
    }

    /* --- MEMBERS --- */

    private var pageReference: Page? = null

    /**
     * The getter ignores the backing field, so every read gives null whatever was assigned.
     */
    override var authorInfo: AuthorInfo? = null
        get() = null

    /* --- PROPERTIES --- */

    var publicationId: String? = ""

    // Title with decoded html
    override var title: String = ""
        get() = Utils.decodeAndUnescape(field)

    var storyId: String = ""

    private var date: String = ""

    /**
     * Reads always give "", matching hasSourceLink returning false.
     */
    override var sourceLink: String? = ""
        get() = ""

    /* the 'key' used to refer to the page (associated page) */
    var pageId: String = ""

    /* the 'key' used to refer to the section (associated page) */
    var sectionId: String = ""

    var lastUpdate: String = ""

    var rank: Long = 0

    // Caption with decoded html
    var caption: String? = ""
        get() = Utils.decodeAndUnescape(field)

    var sectionRank: Long = 0

    var sectionTitle: String? = null
        get() = Utils.decodeAndUnescape(field)

    var sectionLetter: String? = null

    var accessType: Long = 0

    private var _breaking: Boolean = false

    var myNewsMedia: List<MyNewsMedia>? = null

    /* --- METHODS --- */

    private fun tryParseDate(date: String? = null) : Date? {
        // The source string is chosen in this order: the explicit argument, then date if it is not
        // blank, then lastUpdate.
        val dateStr =
            if (date != null) date
            else if (!Utils.isNullEmptyOrWhiteSpace(this.date)) this.date
            else this.lastUpdate

        // mapNotNull runs every pattern before taking the first result, and it logs and returns
        // null when no pattern parses.
        return TRY_PARSE_DATES.mapNotNull {
            try { SimpleDateFormat(it).parse(dateStr) } catch (e: Exception) { null }
        }.firstOrNull()
                ?: null.also { Utils.log_e(TAG, "Unable to format date $dateStr", false) }
    }

    /* --- OVERRIDES --- */

    override fun update(summary: String, body: String, bodyNoHtml: String, title: String) {
        // Assign vars
        this.summary = summary
        this.body = body
        this.bodyNoHtml = bodyNoHtml
        // The title getter decodes on every read, so the title passed here is stored as given and
        // decoded only when read.
        this.title = title
    }

    override val id: String get() = storyId

    override val idNum: Long get() = 0

    override val postDate: Calendar? get() {
        val date = tryParseDate()

        return try {
            // When tryParseDate gives null, setting the Calendar time throws, so the catch below
            // logs the error and the property returns null.
            Calendar.getInstance().apply { time = date }
        } catch (e: Exception) {
            Utils.log_e(TAG, "Unable to calendarfy post date ${e.message}", false)
            null
        }
    }

    /**
     * Returns the raw date text, or lastUpdate when date is blank, if parsing or formatting fails;
     * for example, "MM/dd/yyyy" formats a parsed date as month/day/year.
     */
    override fun getPostDate(format: String): String {
        // Words to use when the actual date cannot be used.
        val fallback = if (Utils.isNullEmptyOrWhiteSpace(date)) this.lastUpdate else this.date

        // Attempt to get the actual date
        return try { SimpleDateFormat(format).format(tryParseDate()) }
        catch (e: Exception) { Utils.log_e(TAG, "Unable to format post date ${e.message}", false); fallback }
    }

    override fun getBody(context: Context, payWalled: AtomicBoolean?): String = body

    override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String = this.body

    override val media: List<Media>? get() = myNewsMedia

    override fun hasSourceLink() = false

    /**
     * Returns false both when the list is null and when it is empty.
     */
    override fun hasMedia(): Boolean = (myNewsMedia?.isNotEmpty() ?: false)

    override val shareUrl: String? get() {
        // The link joins the current publisher's code with storyId, so an empty storyId yields a
        // link ending in "id=".
        return "http://www.story-share.example/".plus(MyNewsApp.getPublisher(true).code).plus("/Reader/Story.aspx?id=").plus(storyId)
    }

    /* --- TRACKING-o-matic SPECIFIC ONLY !!! --- */

    override fun tracki()
    {
        // Each missing reference ends the call silently, so stories built by downloadStory are
        // never tracked here.
        val pageReference = this.pageReference ?: return
        val user = MyNewsApp.getPublisher(true) ?: return
        val sectionRef = pageReference.getSectionReference() ?: return
        val nameRef = sectionRef.getPublicationReference() ?: return

        val hitBuilder = HitBuilders.ScreenViewBuilder()
        hitBuilder.setCustomDimension(1, user.prefix)
        hitBuilder.setCustomDimension(2, user.publisher)

        // getPostDate falls back to the raw date text, so an unparseable date is sent in its
        // stored form instead of month/day/year.
        hitBuilder.setCustomDimension(3, this.getPostDate("MM/dd/yyyy"))
        hitBuilder.setCustomDimension(4, nameRef.name)
        hitBuilder.setCustomDimension(5, sectionRef.name)
        hitBuilder.setCustomDimension(6, "" + pageReference.getNumber())
        hitBuilder.setCustomDimension(7, "")

        hitBuilder.setCustomDimension(8, title)

        hitBuilder.setCustomDimension(11, "" + User.getUserId())
        hitBuilder.setCustomMetric(1, 1F)
        hitBuilder.setCustomDimension(13, "Android")

        val tracker = GTracker.forMyNews(Tracking.NameMyNews.STORY)

        Utils.log_d(":Tracking:", "$tracker | $title", false)
        Tracking.trackScreenView(tracker, hitBuilder)
    }

    /**
     * Unlike tracki, this sends only the named screen with no custom dimensions and needs no page
     * reference.
     */
    override fun trackTextToSpeechi() { Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.STORY_TEXT_SPEECH)) }

    override fun trackSharei() { Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.STORY_SHARE)) }
}
