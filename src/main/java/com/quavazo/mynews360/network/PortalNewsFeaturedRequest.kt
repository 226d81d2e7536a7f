/*
 * Fetches featured portal stories for one filter: request() builds an ApiMts call on the featured
 * path, applies optional download options, adds the filter values as string parameters, and parses
 * the reply with StoryPortal's light parser. A null download result becomes an empty list.
 */
package com.quavazo.mynews360.network

import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.iJackson
import com.quavazo.mynews360.mtsapi.StoryPortal

class PortalNewsFeaturedRequest(private val filterId: Long,
                                private val filterType: Int,
                                private val filterGender: Int,
                                private val dlOptions: DownloadOptions? = null) {

    fun request(): List<StoryPortal> {

        val newsHandler = iJackson { parser -> StoryPortal.parseStoryLightFromJackson(parser) }

        val api = ApiMts(PORTAL_NEWS_FEATURED_URL, 3, false).apply {
            dlOptions?.let {
                this.setDlOptions(it)
            }
            // All three filters are always sent, including zero values.
            this.addParam("filter_type", filterType.toString())
            this.addParam("filter_id", filterId.toString())
            this.addParam("filter_gender", filterGender.toString())
        }

        return api.downloadAsJackson(newsHandler)
            ?: emptyList()
    }
}
