/*
 * Adapts a PortalEvent to the Story contract so events can sit in the same story lists. Only the
 * post date, id and formatted date come from the event. Every other property returns a fixed
 * empty, zero or null value, and every setter discards its input, so these stories carry no text,
 * media or author. The tracking and update hooks do nothing.
 */
package com.quavazo.mynews360.api

import android.content.Context
import com.quavazo.mynews360.logic.AuthorInfo
import com.quavazo.mynews360.mtsapi.PortalEvent
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

class MyNewsStoryEvent(val event: PortalEvent) : Story() {

    companion object {
        /**
         * Returns null for a null collection and skips null entries, so the result can be shorter
         * than the input.
         */
        fun from(albums: Collection<PortalEvent?>?): Collection<MyNewsStoryEvent>? {
            if (albums == null) return null
            val akku = mutableListOf<MyNewsStoryEvent>()
            for (album in albums) {
                album?.let {
                    akku += MyNewsStoryEvent(album)
                }
            }
            return akku
        }
    }


    override var categoryId: Long
        get() = 0
        set(value) {}

    override var title: String
        get() = ""
        set(value) {}

    override var summary: String
        get() = ""
        set(value) {}

    override var bodyNoHtml: String
        get() = ""
        set(value) {}

    override var sourceLink: String?
        get() = ""
        set(value) {}

    override val postDate: Calendar?
        get() = event.startDate.calendar

    override val shareUrl: String?
        get() = null

    override val media: List<Media>?
        get() = null

    override val idNum: Long
        get() = 0

    override val id: String
        get() = event.id.toString()

    override var authorInfo: AuthorInfo?
        get() = null
        set(value) {}

    /**
     * Puts newer events first; if either date is null the result is 0, with no id tie-break as in
     * Story.compareTo.
     */
    override fun compareTo(other: Story): Int {
        return postDate?.let { date1 ->
            other.postDate?.let { date2 ->
                date2.compareTo(date1)
            }
        } ?: 0
    }

    override fun hasSourceLink(): Boolean {
        return false
    }

    override fun hasMedia(): Boolean {
        return false
    }

    override fun getUnprotectedBody(iUnderstandThisShould_NEVER_BeShownToTheUser: Boolean): String {
        return ""
    }

    override fun getBody(context: Context, payWalled: AtomicBoolean?): String {
        return ""
    }

    /**
     * Formats the event start date, the same value that postDate exposes.
     */
    override fun getPostDate(format: String): String {
        return event.startDate.getDateStr(format)
    }

    override fun trackSharei() {
    }

    override fun tracki() {
    }

    override fun update(summary: String, body: String, bodyNoHtml: String, title: String) {
    }

    override fun trackTextToSpeechi() {
    }


}
