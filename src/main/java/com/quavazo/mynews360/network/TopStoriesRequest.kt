/*
 * Fetches the publisher's top stories through Api360, passing count unclamped as the top
 * parameter, and parses each item with MyNews360Story's light parser. A null download result
 * becomes an empty list.
 */
package com.quavazo.mynews360.network

import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.iJackson

class TopStoriesRequest(
    private val count: Int,
    private val dlOptions: DownloadOptions? = null
) {

    fun request(): List<MyNews360Story> {
        val newsHandlers = iJackson { parser ->
            MyNews360Story.parseStoryLightFromJackson(parser)
        }

        val api = Api360(PUBLISHER_TOP_STORIES_URL, 2, true).apply {
            dlOptions?.let {
                this.setDlOptions(it)
            }
            this.addParam("device_id", "")
            this.addParam("top", count)
        }

        return api.downloadAsJackson(newsHandlers) ?: emptyList()
    }
}
