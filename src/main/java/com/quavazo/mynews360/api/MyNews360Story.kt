/*
 * Models one news story and builds story objects from JSON, using two streaming Jackson parsers:
 * parse reads a full story, and parseStoryLight reads a list entry. The companion's download
 * methods build Api360 requests and record each request in downloadedStories. Story-list requests
 * are also recorded in storyLightPulls, so getAllFromCache can replay every request from disc with
 * the parser that matches it. On the instance side, canReadBody decides whether the reader may see
 * the story, through prior reads, subscriptions, access-type tags and metering. getBody then
 * returns either the full body or paywall HTML built around the summary. summary and bodyNoHtml
 * are derived lazily from body when they have not been filled.
 */
package com.quavazo.mynews360.api

import android.content.Context
import android.util.Log
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.google.android.gms.analytics.HitBuilders
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.logic.Api
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.AuthorInfo
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.EditorInfo
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.MTSPublicationLinks
import com.quavazo.mynews360.logic.MtsDate
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Syncronex
import com.quavazo.mynews360.logic.TagType
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.iJackson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Open so that a subclass can replace parseMedia, which parse calls for a MediaList array. Every
 * other field is filled directly by the companion parsers.
 */
open class MyNews360Story : Story() {

    /*
     * LOCAL VARIABLES
     * Filled by two parsers: parse (full story) and parseStoryLight (story lists)
     */
    private var type: Int = 0
    private var rating: Float = 0.toFloat()
    /**
     * Both parsers append to this list from an ImageIds array and never clear it.
     */
    var imageIds = ArrayList<Long>()
    /**
     * parse keeps the first Id it meets, because it only writes while this is still zero or
     * negative. parseStoryLight takes only the Id at the story's top level. The id property
     * exposes this value as a string.
     */
    override var idNum: Long = 0
    /**
     * Set from either a PostDate object or a PostDate string. postDate and getPostDate fall back
     * to null and "" while it is unset.
     */
    private var postDateMts: MtsDate? = null
    private var lstMedia: ArrayList<out Media>? = null
    /**
     * Stays null until a TagList is parsed. findTagsByLinkType then returns null instead of an
     * empty list.
     */
    private var lstTag: ArrayList<Tag>? = null
    private var isPromoted: Boolean = false
    private var isFeatured: Boolean = false
    private var commentCount: Int = 0
    private var cheers: Int = 0
    var link: String = ""

    var category: String = ""

	var subcategory: String = ""

    /**
     * Only parseStoryLight fills this field and the list fields below it, apart from data.
     */
    var accessType: Int = 0

	// list of publications to which this story is assigned to
    var publications: MutableList<Int> =  ArrayList()

    var imageLinks: MutableList<String> = ArrayList()

    var imageLinksSlideshow: MutableList<String> = ArrayList()

    var imageLinksSite: MutableList<String> = ArrayList()

	// scalar values of the story's Data object
    var data: MutableMap<String, String> = LinkedHashMap()

	// set when this story should be counted as a metered read
	var trackMeteredRead: Boolean = false

    /**
     * Only the full parser fills this field, from an EditorInfo object.
     */
    private var editorInfo: EditorInfo? = null

    /*
     * OVERRIDES
     */

    override var summary: String = ""
        get() {
            // Derives a preview from bodyNoHtml, and derives bodyNoHtml from body first if needed.
            // The two getters fill each other, and each assigns its own field before reading the
            // other.
            if (Utils.isNEW(field)) {
                if (Utils.isNEW(bodyNoHtml))
                    bodyNoHtml = Utils.decodeAndUnescape(body)

                if (!Utils.isNEW(bodyNoHtml))
                    summary = Story.createBodyPreview(bodyNoHtml)
            }

            return field
        }

    override var bodyNoHtml: String = ""
        get() {
            // Besides decoding body, this also fills summary when summary has not been set yet.
            // Reading either property therefore yields both.
            if (Utils.isNEW(field)) {
                bodyNoHtml = Utils.decodeAndUnescape(body)

                if (!Utils.isNEW(field) && Utils.isNEW(summary))
                    summary = Story.createBodyPreview(field)
            }

            return field
        }

    /*
     * METHODS
     */
    interface AllCacheCallback {
        fun done(allStories: List<MyNews360Story>)
        fun progressUpdate(stories: List<MyNews360Story>)
    }

    /**
     * The default delegates to MyNews360Media.parse. parse stores the result in lstMedia.
     */
    protected open fun parseMedia(parser: JsonParser?): ArrayList<out Media>? {
        return MyNews360Media.parse(parser)
    }

	/**
	 * Returns the first tag with the given link type. It returns null both when no tags were
	 * parsed and when none match.
	 */
	fun findTagByLinkType(type: TagType): Tag? {
		val tags = findTagsByLinkType(true, type)

		return if (tags == null || tags.size == 0)
            null
        else
            tags.get(0)
	}

    fun findTagsByLinkType(vararg type: TagType): ArrayList<Tag>? {
        return findTagsByLinkType(false, *type)
    }

	/**
	 * The outer loop runs over the tags, so results keep tag order rather than the order of the
	 * requested types. With returnFirst set, it stops at the first match and returns a one-element
	 * list.
	 */
	private fun findTagsByLinkType(returnFirst: Boolean, vararg type: TagType): ArrayList<Tag>? {
        val rtn = ArrayList<Tag>();

		if (lstTag == null)
            return null

        for (tag in lstTag!!) {
            for (linkType in type) {
                if ((tag._linkType == linkType)) {
                    rtn.add(tag)

                    if (returnFirst)
                        return rtn
                }
            }
        }

        return rtn
	}

    fun canReadBody(): Boolean {
		// Determines if the active user has access to this story
		//	via free access, a subscription or metering
        val authProtection = PortalSettings.getAuthProtection()
        // A story this user has already read stays readable, and the remaining checks are skipped.
        val alreadyRead = MyNewsApp.isStoryRead(idNum)
        var datnBool = alreadyRead

        // If not read and free don't waste time
        if (!datnBool) {
            // Portal-wide NONE or FREE protection opens every story without looking at tags.
            if ((authProtection == PortalSettings.AuthProtection.NONE) || authProtection == PortalSettings.AuthProtection.FREE)
                return true
            else {
                // Just go ahead and grab the publication off the story
                val tagPub: Tag? = findTagByLinkType(TagType.Publication)

                // A subscription to the publication named by the story's Publication tag grants
                // access.
                datnBool = tagPub != null && hasAccessToPublication(tagPub.getLinkId())
            }
        }

		// Okay grab the type and determine if we can read
        if (!datnBool) {
            val tagPub: Tag? = findTagByLinkType(TagType.AccessType)

            // Metering applies only when the story's AccessType tag maps to PAID, or when the
            // portal itself is PAID. For example, a portal whose protection is neither NONE, FREE
            // nor PAID, with no PAID access-type tag on the story, ends up here with access
            // granted.
            datnBool = if ((tagPub != null && PortalSettings.AuthProtection.valueOf(tagPub.linkId.toInt()) == PortalSettings.AuthProtection.PAID) || authProtection == PortalSettings.AuthProtection.PAID)
                determineMeteringAccess()
            else
                true
        }

        return datnBool
    }

    // ********** Paywall & Syncronex
    private fun hasAccessToPublication(publicationId: Long): Boolean {
        // Returns false when MTSPublicationLinks has no publication for the id. Otherwise it
        // compares each subscription's publication id with pub.id, ignoring case.
        var pub: Publication? = MTSPublicationLinks.getPublication(publicationId)

        // publication check
        if (pub != null) {
            // do we have a subscription to it?
            for (sub in User.getSubscriptions()) {
                if (sub.getPublicationId().equals(pub!!.id, ignoreCase = true))
                    return true
            }
        }

        return false
    }

	private fun determineMeteringAccess(): Boolean {
       	// Any subscription at all grants access here, whatever publication it belongs to. Metering
       	// is consulted only when the user has no subscriptions.
       	var datnBool: Boolean = User.getSubscriptions().size > 0

        // If we currently don't have access check metering options
        if (!datnBool) {
            // Syncronex metering is used only when it is both enabled and reports that content can
            // be accessed. Otherwise the app's own free-read count decides.
            datnBool = if (Syncronex.usingSycronex() && Syncronex.canAccessContent())
                accessViaSyncronexMetering()
            else
                accessViaBuiltInMetering()
        }

		return datnBool
	}

    private fun accessViaSyncronexMetering(): Boolean {
        return true
    }

    private fun accessViaBuiltInMetering(): Boolean {
        // If user has free reads available show
        if (MyNewsApp.haveFreeReadsAvailable()) {
            // Marks this story so that the read is counted against the meter. This method itself
            // decrements nothing.
            trackMeteredRead = true

            return true
        }

        return false;
    }

	/**
	 * Assigns through the properties. A value passed here that Utils.isNEW does not flag is kept
	 * as is, and is not re-derived from body.
	 */
	override fun update(summary: String, body: String, bodyNoHtml: String, title: String) {
		this.summary = summary
		this.body = body
		this.bodyNoHtml = bodyNoHtml
		this.title = title
	}

	fun hasBody(): Boolean {
		// A body made only of whitespace counts as no body.
		return !body.isBlank()
	}

    /***
     * This method creates our paywall using the current body preview
     */
    override fun getBody(context: Context, payWalled: AtomicBoolean?): String {
        // The caller's AtomicBoolean, when given, receives the paywall decision. canReadBody may
        // also set trackMeteredRead as a side effect.
        val paywall = payWalled ?: AtomicBoolean()
        paywall.set(!canReadBody())

		if (!paywall.get())
			return body

		// readLine drops line terminators, so the template lines are joined with no newlines
		// between them.
		val builder = StringBuilder()
		try {
			// Read in our Html from Assets
            val inputStream = context.assets.open("storyViewWPromo.html")
			val br = BufferedReader(InputStreamReader(inputStream))
			var temp: String? = br.readLine()

			while (temp != null) {
                // Now swap out variables
                /** BASE ITEMS **/
                temp = temp!!.replace("%%FONT_SIZE%%", PortalSettings.getStoryReaderFontSizeSP().toString(), ignoreCase = false)
                temp = temp!!.replace("%%STORY_AUTHOR%%", "", ignoreCase = false)
                // Only the summary goes into the paywall page, so the full body never reaches it.
                temp = temp!!.replace("%%STORY_BODY%%", summary, ignoreCase = false)

                /** AUTHENTICATION ITEMS **/
				temp = temp!!.replace("%%LOGIN_BUTTON%%", if (User.isSignedIn()) " style=\"display:none;\"" else "", ignoreCase = false)

                // Exactly one of the two views is shown. With zero views remaining, VIEW_TWO is
                // visible and VIEW_ONE is hidden; with any other count, the reverse.
                if (Syncronex.getViewsRemaining() == 0) {
                    temp = temp!!.replace("%%VIEW_ONE%%", " style=\"display:none;\"", ignoreCase = false)
                    temp = temp!!.replace("%%VIEW_TWO%%", "", ignoreCase = false)
                } else {
                    temp = temp!!.replace("%%VIEW_ONE%%", "", ignoreCase = false)
                    temp = temp!!.replace("%%VIEW_TWO%%", " style=\"display:none;\"", ignoreCase = false)
                }
                temp = temp!!.replace("%%SYNC_VIEWS_REMAINING%%", "" + Syncronex.getViewsRemaining(), ignoreCase = false)

				builder.append(temp)

				temp = br.readLine()
			}
        } catch (e: Exception) {
            // On failure, whatever HTML was built so far is returned, possibly an empty string,
            // and never the full body.
            Utils.log_e(TAG, "Unable to read mts story paywall: " + e.message, false)
		}

		return builder.toString()
	}

	override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String {
		// The caller must pass true. Otherwise a RuntimeException is thrown and the body is not
		// returned.
		if (!iUnderstandThisShould_NEVER_BeShownToTheUser)
			throw RuntimeException("This Should NEVER Be Shown To The User. Use getBody(Context context); instead!")

		return body
	}

	override val postDate: Calendar?
		get() = postDateMts?.getCalendar()

	override fun getPostDate(format: String): String {
		return postDateMts?.getDateStr(format) ?: ""
	}

	override val id: String
		get() = idNum.toString();

	override val media: List<Media>?
		get() = lstMedia

	override fun hasMedia(): Boolean {
		return lstMedia != null && !lstMedia!!.isEmpty()
	}

	override fun hasSourceLink(): Boolean {
		return !Utils.isNullEmptyOrWhiteSpace(sourceLink)
	}

	/**
	 * Example: the title "Rain, Wind & Hail!" is stripped to "Rain Wind  Hail", then becomes
	 * "Rain-Wind--Hail". A title made only of symbols falls back to "Story".
	 */
	override val shareUrl: String get() {
		var textHeadline = title

		// Strip out any crazy characters
		textHeadline = textHeadline.replace("[^A-Za-z0-9 ]".toRegex(), "")
		textHeadline = textHeadline.replace(" ", "-")

		// Fall back when nothing is left of the title
		if (Utils.isNullEmptyOrWhiteSpace(textHeadline))
			textHeadline = "Story"

        val urlFormatted = App360.getUrlFormatted()
        // The App360 URL is used unless it is null or empty, in which case the AppMts URL is used.
        val shareLink = if (urlFormatted.isNullOrEmpty()) AppMts.getUrlFormatted() else urlFormatted

		return shareLink + "news/" + id + "/" + textHeadline
	}

	/**
	 * Builds a screen-view hit with custom dimensions (3 holds the post date, 13 the platform) and
	 * sends it through the STORY tracker.
	 */
	override fun tracki() {
		val builder = HitBuilders.ScreenViewBuilder()
				.setCustomDimension(3, getPostDate("MM/dd/yyyy"))
				.setCustomDimension(8, title)
				.setCustomDimension(13, "Android")
				.setCustomDimension(8, id)
		val tracker = GTracker.for360(Tracking.Name360.STORY)
		Utils.log_d(":Tracking:", tracker.toString() + " | " + title, false)
		Tracking.trackScreenView(tracker, builder)
	}

	override fun trackTextToSpeechi() {
		Tracking.trackScreenView(GTracker.for360(Tracking.Name360.STORY_TEXT_SPEECH))
	}

	override fun trackSharei() {
		Tracking.trackScreenView(GTracker.for360(Tracking.Name360.STORY_SHARE))
	}

	companion object {

        private const val TAG = ":MyNews360Story:"

		/*
     	* CONSTANTS
     	*/
		private const val CATEGORY_STORIES_URL = "category/stories/list/"
		private const val CATEGORY_STORIES_OVERVIEW = "publisher/category/overview"
		private const val STORY_URL = "publisher/story/get/"

        // ************* Jackson
		private val jackson = iJackson<ArrayList<MyNews360Story>> { parser -> parseFromJackson(parser) }
		private val storyLightJackson = iJackson<ArrayList<MyNews360Story>> { parser -> parseStoryLightFromJackson(parser) }

		/*
		* METHODS
		 */
		fun createFake(title: String): MyNews360Story {
			val story = MyNews360Story()
			story.title = title

			return story
		}

		/**
		 * The parser must sit just after the story's START_OBJECT. The END_OBJECT that arrives
		 * while nBlocks is 0 closes the story and ends the method. Nested objects other than
		 * PostDate, EditorInfo and AuthorInfo only adjust nBlocks, so their scalar fields are
		 * still matched by name below.
		 */
		fun parse(parser: JsonParser?, news: MyNews360Story)
		{
			if (parser == null)
				return

			val valuesContext = ArrayList<String>()

			try {
				var nBlocks = 0
				var tokenCurrent: JsonToken?

				while (!parser.isClosed()) {
					tokenCurrent = parser.nextToken()

					when (tokenCurrent) {
						JsonToken.START_OBJECT -> {
                            // These three objects are passed to their own parsers and are not
                            // counted in nBlocks.
                            when (parser.currentName) {
                                "PostDate" -> news.postDateMts = MtsDate.fromJson(parser)
                                "EditorInfo" -> news.editorInfo = EditorInfo.fromJackson(parser)
                                "AuthorInfo" -> news.authorInfo = AuthorInfo.fromJackson(parser)
                                else -> nBlocks++
                            }
                        }

						JsonToken.END_OBJECT -> {
							Utils.log_e(TAG, "END_OBJECT: ", false)
							if (nBlocks == 0)
								return
							nBlocks--
						}

						JsonToken.START_ARRAY -> {
							val name = parser.currentName

							// Any array other than MediaList or TagList is pushed by name, so that
							// the scalars inside it are routed by the array's name.
							when (name) {
								"MediaList" -> news.lstMedia = news.parseMedia(parser)
								"TagList" -> news.lstTag = Tag.parse(parser)
								else -> valuesContext.add(name)
							}
						}

						// remove deletes the first entry with this name, which matches the push
						// from START_ARRAY.
						JsonToken.END_ARRAY -> valuesContext.remove(parser.currentName)

						else -> {
							// Inside a named array, only ImageIds scalars are kept. Scalars in any
							// other array are dropped.
							if (valuesContext.size > 0) {
								val curItem = valuesContext[valuesContext.size - 1]

								// Only scalar values belong to the current array
								if ("ImageIds" == curItem && tokenCurrent!!.isScalarValue)
									news.imageIds.add(parser.valueAsLong)
                            } else if (tokenCurrent!!.isScalarValue) {
                                when (parser.currentName) {
									"Title" -> news.title = Utils.decodeAndUnescape(parser.valueAsString)
									"PostDate" -> news.postDateMts = MtsDate.MtsDateFromString(parser.valueAsString, "")
									"Summary" -> {
                                        // Reading summary goes through its getter, which may
                                        // already have derived a preview from a Body parsed
                                        // earlier.
                                        if (news.summary.isBlank())
                                            news.summary = Utils.decodeAndUnescape(parser.valueAsString)
                                    }
									"Body" -> news.body = Utils.decodeAndUnescape(parser.valueAsString)
									"BodyNoHtml" -> {
										// A non-empty BodyNoHtml overwrites any Summary with a
										// preview of itself.
										news.bodyNoHtml = Utils.decodeAndUnescape(parser.valueAsString, true)
                                        if (!Utils.isNullEmptyOrWhiteSpace(news.bodyNoHtml))
                                            news.summary = Story.createBodyPreview(news.bodyNoHtml)
                                    }

									"Type" -> news.type = parser.valueAsInt
									"Rating" -> news.rating = parser.valueAsDouble.toFloat()
									"Id" -> if (news.idNum <= 0) {
											news.idNum = parser.valueAsLong
											Utils.log_e(TAG, "Id: " + parser.valueAsLong, false)
                                    }
									"IsFeatured" -> news.isFeatured = parser.valueAsBoolean
									"IsPromoted" -> news.isPromoted = parser.valueAsBoolean
									"CommentCount" -> news.commentCount = parser.valueAsInt
                                    "Cheers" -> news.cheers = parser.valueAsInt
                                    "SourceLink" -> news.sourceLink = parser.valueAsString
                                }
                            }
                        }
					}
				}
			} catch (e: Exception) {
				// Parse errors are only logged. The story keeps the fields set before the error,
				// and the caller still receives it.
				Utils.log_e(TAG, "Unable to parse: " + e.message, false)
			}
		}

		/**
		 * Uses the same block counting as parse, but for list entries. Data becomes a flat map,
		 * and several named arrays fill the link and publication lists. There is no handling for a
		 * PostDate object here, so PostDate is read only as a string.
		 */
		fun parseStoryLight(parser: JsonParser?, news: MyNews360Story)
		{
			if (parser == null) return

			val listNames = ArrayList<String>()

			try {
				var nBlocks = 0
				var tokenCurrent: JsonToken?

				while (!parser.isClosed()) {

	                tokenCurrent = parser.nextToken()

	                when (tokenCurrent) {

	                    // A Data object is read to its end by parsePrintData and is not counted in
	                    // nBlocks.
	                    JsonToken.START_OBJECT -> when (parser.getCurrentName()) {
							"AuthorInfo" -> news.authorInfo = AuthorInfo.fromJackson(parser)
	                        "Data" -> news.data = parsePrintData(parser)
	                        else -> nBlocks++
	                    }

	                    JsonToken.END_OBJECT ->  {
	                        if (nBlocks == 0)
	                            return
	                        nBlocks--
	                    }

	                    // Every array is pushed by name, whatever its contents. Objects inside an
	                    // array still raise nBlocks in the branch above.
	                    JsonToken.START_ARRAY -> listNames.add(parser.getCurrentName())

	                    JsonToken.END_ARRAY -> listNames.remove(parser.getCurrentName())


	                    else ->  {
	                        // Scalars in an array go to the list matching the innermost array's
	                        // name. Scalars in arrays with other names are ignored.
	                        if (listNames.size > 0) {
	                            val curItem = listNames.get(listNames.size - 1)

	                            // Only scalar values belong to the current array
	                            if (("ImageIds" == curItem))
	                                if ( tokenCurrent!!.isScalarValue)
	                                    news.imageIds.add(parser.getValueAsLong())

	                            if (("Publications" == curItem))
	                                if ( tokenCurrent!!.isScalarValue)
	                                    news.publications.add(parser.getValueAsInt())

	                            if (("ImageLinks" == curItem))
	                                if ( tokenCurrent!!.isScalarValue)
	                                    news.imageLinks.add(parser.getValueAsString())

	                            if (("ImageLinksSlideshow" == curItem))
	                                if ( tokenCurrent!!.isScalarValue)
	                                    news.imageLinksSlideshow.add(parser.getValueAsString())

	                            if (("ImageLinksSite" == curItem))
	                                if ( tokenCurrent!!.isScalarValue)
	                                    news.imageLinksSite.add(parser.getValueAsString())
	                        }
	                        else
	                        {
	                            if (tokenCurrent!!.isScalarValue)
	                                when (parser.getCurrentName()) {
	                                    "Title" -> news.title = Utils.decodeAndUnescape(parser.getValueAsString())
	                                    "PostDate" -> news.postDateMts = MtsDate(parser.getValueAsString(), "")
	                                    "Summary" -> if (news.summary.isBlank())
											news.summary = Utils.decodeAndUnescape(parser.getValueAsString())

										// Only the top level object holds the story id
										"Id" -> if (nBlocks == 0)
												news.idNum = parser.getValueAsLong()
										"Link" -> news.link = parser.getValueAsString()
										"Category" -> news.category = parser.getValueAsString()
										"Subcategory" -> news.subcategory = parser.getValueAsString()

										"AccessType" -> news.accessType = parser.getValueAsInt()
										"SourceLink" -> news.sourceLink = parser.getValueAsString()

									}
							}
	                    }
	                }
	            }
			} catch (e: Exception) {
				// Parse errors are logged, and the partly filled story is left with the caller.
				Utils.log_e(TAG, " Unable to parse: " + e.message, false)
			}
		}

		/**
		 * Expects an array of story objects. Each START_OBJECT at this level starts a new story,
		 * which parse consumes up to its END_OBJECT. The first END_ARRAY returns the list, so
		 * [{..},{..}] gives two stories.
		 */
		fun parseFromJackson(parser: JsonParser?): ArrayList<MyNews360Story>? {
			if (parser == null)
				return null

			val rtn = ArrayList<MyNews360Story>()
			var tt: JsonToken?

			try {
				while (!parser.isClosed()) {
					tt = parser.nextToken()

					when (tt) {
						JsonToken.START_OBJECT -> {
							val curStory = MyNews360Story()
							MyNews360Story.parse(parser, curStory)
							rtn.add(curStory)
						}

						JsonToken.END_ARRAY -> return rtn

						else -> {
						}
					}
				}
			} catch (e: Exception) {
				Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.message, false)
				// An error here discards the stories parsed so far and yields null. Errors inside
				// parse itself are caught there and never reach this block.
				return null
			}

			return rtn
		}

		/**
		 * Identical to parseFromJackson, except that each story object goes through
		 * parseStoryLight.
		 */
		fun parseStoryLightFromJackson(parser: JsonParser?): ArrayList<MyNews360Story>? {
			if (parser == null)
				return null

			val rtn = ArrayList<MyNews360Story>()
			var tt: JsonToken?

			try {
				while (!parser.isClosed()) {
					tt = parser.nextToken()

					when (tt) {
						JsonToken.START_OBJECT -> {
							val curStory = MyNews360Story()
							MyNews360Story.parseStoryLight(parser, curStory)
							rtn.add(curStory)
						}

						JsonToken.END_ARRAY -> return rtn

						else -> {
						}
					}
				}
			} catch (e: Exception) {
				Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.message, false)
				return null
			}

			return rtn
		}

		/***
		 * Reads the scalar values of an object into a map of name to value
		 */
		private fun parsePrintData(parser: JsonParser?): MutableMap<String, String> {
            // Called just after the Data object's START_OBJECT. depth counts nested objects, and
            // the END_OBJECT at depth 0 returns the map.
            var rtn: MutableMap<String, String> = LinkedHashMap()
            var depth = 0

			if (parser == null)
				return rtn

			try {
				while (!parser.isClosed()) {
					val token = parser.nextToken()
					when (token) {
                        JsonToken.START_OBJECT -> depth++
                        JsonToken.END_OBJECT -> {
                            if (depth == 0)
                                return rtn
                            depth--
                        }

                        else ->  {
							// This item is an object so only return scalar values
							//	i.e. values which are basic like text, digits, etc
							//	and are one line as opposed to arrays, objects,
							//	or anything else which can contain sub values
							if (token!!.isScalarValue)
								// Scalars of nested objects are stored flat under their own field
								// names, so a later field replaces an earlier one. For example,
								// {"A":"1","N":{"A":"2"}} gives A=2.
								rtn.put(parser.getCurrentName(), parser.getValueAsString())
                        }
                    }
                }
			} catch (e: Exception) {
				Utils.log_e(TAG, "Unable to parse: " + e.message, false)
			}

			return rtn
		}

		/**
		 * Walks the overview response and keeps the most recent categoryId and categoryName. Each
		 * newsItems array becomes one array of stories, tagged with those values and marked
		 * inTop25. These fields must come before newsItems in each entry; otherwise the previous
		 * entry's values, or -1 and "", are used.
		 */
		fun getSubCategoryTop5Stories(parentCategoryId: Long): ArrayList<Array<Story>>? {
			val pull = Api360(CATEGORY_STORIES_OVERVIEW, 1, false, null)
			pull.addParam("cat_id", parentCategoryId)

			return pull.downloadAsJackson(iJackson<ArrayList<Array<Story>>> { parser ->
				if (parser == null)
					return@iJackson null

				val curPull = ArrayList<Array<Story>>()
				var tt: JsonToken
				var tempCategoryId: Long = -1
				var tempCategoryName = ""

				try {
					while (!parser.isClosed()) {
						tt = parser.nextToken() ?: break

						when (tt) {
							JsonToken.START_ARRAY -> {
								if ("newsItems" == parser.currentName) {
									val curArray = parseFromJackson(parser)

									// An empty or failed newsItems list falls back to the stories
									// already held by the matching subcategory nav item. Example:
									// categoryId 7 with an empty list yields up to five cached
									// stories of nav item 7, or adds nothing if there are none.
									if (curArray == null || curArray.size <= 0) {
										// Fall back to the stories already loaded for the sub category
										// and tag them with the category they belong to
										val alt = getCategoryStoryList(tempCategoryId)

										if (!alt.isEmpty()) {

											for (story in alt) {
												story.categoryId = tempCategoryId
												story.categoryTitle = tempCategoryName
												story.inTop25 = true
											}

											curPull.add(alt.toTypedArray<Story>())
										}
									} else {
										for (story in curArray) {
											story.categoryId = tempCategoryId
											story.categoryTitle = tempCategoryName
											story.inTop25 = true
										}

										curPull.add(curArray.toTypedArray<Story>())
									}
								}

								// Skips the scalar handling below for the array token. Arrays with
								// other names are not consumed, so the loop then reads their
								// contents token by token.
								continue
							}

							else -> {
							}
						}

						if (!tt.isScalarValue) continue

						val name = parser.currentName ?: continue

						when (name) {
							"categoryId" -> tempCategoryId = parser.longValue
							"categoryName" -> tempCategoryName = Utils.decodeAndUnescape(parser.valueAsString)
						}
					}
				} catch (e: Exception) {
					Utils.log_e(TAG, "Unable to parse StoryPortal: " + e.message, false)
					return@iJackson null
				}

				curPull
            }) as ArrayList<Array<Story>>?
        }

        /**
         * Uses the first SUBCATEGORY nav item whose link id matches and returns at most its first
         * five stories. It returns an empty list when no nav item matches.
         */
        private fun getCategoryStoryList(subCategoryId: Long): List<MyNews360Story> {
            for (parent in MyNewsApp.NavItems) {
                if (parent.getLinkItemId() == subCategoryId && parent.type == NavItem.NavItemType.SUBCATEGORY.type)
                    return parent.stories.take(Math.min(5, parent.stories.size))
            }

            return emptyList()
        }

        @JvmOverloads
        fun downloadTop25(navId: Long, categoryId: Long, dlOptions: DownloadOptions? = null): List<MyNews360Story>? {
            return download(navId, categoryId, 1, 25, dlOptions)
        }

        private fun getTop25Builder(navId: Long, categoryId: Long, from: Int, count: Int, dlOptions: DownloadOptions?): Api {
            return getTop25Builder(navId, categoryId.toString(), from, count, dlOptions)
        }

        /**
         * Builds the story-list request, passing nav_id, category_id, from and count as
         * parameters.
         */
        private fun getTop25Builder(navId: Long, categoryId: String, from: Int, count: Int, dlOptions: DownloadOptions?): Api {
        val pull = Api360(CATEGORY_STORIES_URL, 2, true, dlOptions)
        pull.addParam("nav_id", navId)
        pull.addParam("category_id", categoryId)
        pull.addParam("from", from)
        pull.addParam("count", count)

        return pull
    }

        fun download(navId: Long, categoryId: Long, from: Int, count: Int, dlOptions: DownloadOptions?): List<MyNews360Story>? {
            val pull = getTop25Builder(navId, categoryId, from, count, dlOptions)

            // With dontParseSet, the raw download result is discarded, the request is not
            // registered for cache replay, and null is returned.
            if (dlOptions != null && dlOptions.dontParseSet())
                pull.downloadAsJsonArray()
            else {
                // The request is registered before it downloads, so getAllFromCache also replays
                // requests whose download failed. contains keeps a matching request from being
                // added twice.
                synchronized(downloadedStories) {
                    if (!downloadedStories.contains(pull))
                        downloadedStories.add(pull)
                    if (!storyLightPulls.contains(pull))
                        storyLightPulls.add(pull)
                }

                return pull.downloadAsJackson(storyLightJackson) as List<MyNews360Story>?
            }

            return null
        }

        /**
         * Parses one full story. getAllFromCache later replays this request with jackson, whose
         * parseFromJackson turns the single object into a one-element list.
         */
        fun downloadStory(storyId: Long): MyNews360Story? {
            val pull = Api360(STORY_URL, true)
            pull.addParam("story_id", storyId)

            val story = pull.downloadAsJackson(iJackson<MyNews360Story> { parser ->
                if (parser == null) return@iJackson null

                val rtn = MyNews360Story()
                MyNews360Story.parse(parser, rtn)
                rtn
            }) as MyNews360Story?

            if (story == null)
                return null

            synchronized(downloadedStories) {
                if (!downloadedStories.contains(pull))
                    downloadedStories.add(pull)
            }

            return story
        }

        /**
         * Requests in registration order. This list is also the lock that guards storyLightPulls.
         */
        private val downloadedStories = ArrayList<Api>()

        // story list downloads, parsed with the light parser; guarded by downloadedStories
        private val storyLightPulls = ArrayList<Api>()

        /**
         * Holds the downloadedStories lock for the whole replay. Each request is switched to
         * disc-only options for good, then re-parsed with the parser that matches how it was first
         * read.
         */
        fun getAllFromCache(): List<MyNews360Story> {
            val rtn = ArrayList<MyNews360Story>()

            synchronized(downloadedStories) {
                for (pull in downloadedStories) {
                    try {
                        pull.setDlOptions(DownloadOptions.discOnly())
                        val tmp = pull.downloadAsJackson<ArrayList<MyNews360Story>>(if (storyLightPulls.contains(pull)) storyLightJackson else jackson)
                        // A request whose cache yields null fails this cast. Like any other
                        // exception, that ends the loop and returns only the stories collected
                        // before it.
                        rtn.addAll(tmp as Collection<MyNews360Story>)
                    } catch (e: Exception) {
                        Log.e("MyNews360Story", "GetAllFromCache: " + e.message)
                        return rtn
                    }

                }
            }

            return rtn
        }
    }
}
