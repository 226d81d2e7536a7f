/*
 * Base type for news stories. Subclasses supply dates, ids, media and body text, while Story fixes
 * their sort order and routes the public track calls to subclass hooks. createBodyPreview is a
 * shared helper that turns a raw body into a short teaser by stripping leading noise lines.
 */
package com.quavazo.mynews360.api

import android.content.Context
import com.quavazo.mynews360.logic.AuthorInfo
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Matcher
import java.util.regex.Pattern

abstract class Story: Comparable<Story> {
    open var categoryId: Long = 0
    open var title: String = ""
    open var summary: String = ""
    protected var body: String = ""
    open var bodyNoHtml: String = ""
    var categoryTitle: String? = ""
    var inTop25: Boolean = false
    open var sourceLink: String? = ""

    abstract val postDate: Calendar?
    abstract val shareUrl: String?
    abstract fun trackSharei()
    abstract fun trackTextToSpeechi()
    abstract fun tracki()

    abstract val media: List<Media>?
    abstract val idNum: Long
    abstract val id: String
    open var authorInfo: AuthorInfo? = null

    /**
     * Sorts newest first by comparing the other date against this one. When a date is missing or
     * both dates are equal, the string ids decide, so two stories tie only if their ids match.
     */
    override fun compareTo(other: Story): Int {
        var result = 0
        val date1 = postDate
        val date2 = other.postDate
        if (date1 != null && date2 != null) {
            result = date2.compareTo(date1)
        }
        if (result == 0) {
            result = id.compareTo(other.id)
        }
        return result

    }

    abstract fun hasSourceLink(): Boolean
    abstract fun hasMedia(): Boolean
    abstract fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String
    abstract fun getBody(context: Context, payWalled: AtomicBoolean?): String
    abstract fun getPostDate(format: String): String
    abstract fun update(summary: String, body: String, bodyNoHtml: String, title: String)

    /**
     * Public entry point; the subclass decides what tracking does.
     */
    fun track() {
        tracki()
    }

    fun trackTextToSpeech() {
        trackTextToSpeechi()
    }

    fun trackShare() {
        trackSharei()
    }

    companion object {
        /**
         * Matching is case-sensitive. A first line that starts with any of these prefixes is
         * treated as byline or contact noise and dropped.
         */
        protected var ignorePrefixList: Array<String> = arrayOf(
                "by ",
                "by:",
                "e-mail:",
                "phone:",
                "<a href=",
                "ASSOCIATED PRESS",
                "From staff reports")

        // Drops leading short lines, e-mail lines and byline-like lines, then cuts the text to 250 chars.
        fun createBodyPreview(body: String): String {
            var body = body
            val emailAddressPattern = Pattern.compile("^[A-z0-9._%+-]+@[A-z0-9.-]+\\.[A-z]{2,4}$")
            var match = true
            // Each pass examines only the first line and repeats while a line was dropped; a blank
            // remainder yields an empty preview.
            do {
                if (body.isBlank()) return ""

                // A carriage return is searched for first, so CRLF text splits at the CR and the
                // LF is removed below. With no break at all, the whole text is one line and the
                // loop ends.
                var lineBreak: Int = body.indexOf(13.toChar())
                if (lineBreak == -1) {
                    lineBreak = (body.indexOf(10.toChar()))
                    if (lineBreak == -1) break
                }

                val firstLine: String = body.substring(0, lineBreak)
                // For example, a short heading such as "Local\r\n" is dropped before any other
                // test.
                if (firstLine.length < 20) {
                    body = body.substring(lineBreak + 1)
                    if (body.startsWith("\n")) {
                        body = body.substring(1)
                    }
                    continue
                }

                val matcher: Matcher = emailAddressPattern.matcher(firstLine)
                // The pattern is anchored, so only a line that is nothing but an address matches.
                if (matcher.find()) {
                    body = body.substring(lineBreak + 1)
                    if (body.startsWith("\n")) {
                        body = body.substring(1)
                    }
                    continue
                }

                match = false

                for (ignore in ignorePrefixList) {
                    if (firstLine.startsWith(ignore)) {
                        match = true
                        body = body.substring(lineBreak + 1)
                        if (body.startsWith("\n")) {
                            body = body.substring(1)
                        }
                        break
                    }
                }
            } while (match)

            // For example, a 400-char paragraph is cut to its first 250 chars and trimmed, then
            // "..." is appended unless it ends in a period.
            val textLength = 250
            if (body.trim { it <= ' ' }.length > textLength) {
                body = body.substring(0, textLength)
            }
            body = body.trim { it <= ' ' }
            if (body.isNotEmpty() && body[body.length - 1] != '.') {
                body = "$body..."
            }
            return body
        }

    }
}
