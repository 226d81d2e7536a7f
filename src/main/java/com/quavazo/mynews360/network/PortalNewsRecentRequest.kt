/*
 * Fetches a window of recent portal stories: request() clamps the paging range, builds an ApiMts
 * call on the recent-news path with optional download options and filter parameters, and parses
 * the reply into StoryPortal items. A null download result becomes an empty list.
 */
package com.quavazo.mynews360.network

import com.quavazo.mynews360.logic.ApiMts
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.iJackson
import com.quavazo.mynews360.mtsapi.StoryPortal
import kotlin.math.max
import kotlin.math.min

private const val PAGING_DEFAULT_COUNT = 25
private const val PAGING_MAX_COUNT = 50


class PortalNewsRecentRequest(
    private val from: Int,
    private val count: Int,
    private val filterId: Long,
    private val filterType: Int,
    private val category: String,
    private val subCategory: String,
    private val dlOptions: DownloadOptions? = null
) {

    fun request(): List<StoryPortal> {

        val newsHandler = iJackson { parser -> StoryPortal.parseStoryLightFromJackson(parser) }

        val api = ApiMts(PORTAL_NEWS_RECENT_URL, 4, false).apply {
            dlOptions?.let {
                this.setDlOptions(it)
            }
            // A negative start clamps to 0 and the window is capped at 50; e.g. from=-5, count=100
            // gives from=0, to=50.
            val limitedFrom = max(0, from)
            val to = limitedFrom + min(PAGING_MAX_COUNT, count)

            // A negative count puts to below the start, so a default window of 25 is used instead;
            // e.g. from=10, count=-3 gives to=35, while count=0 leaves to equal to from.
            val limitedTo = when {
                to < limitedFrom -> limitedFrom + PAGING_DEFAULT_COUNT
                else -> to
            }

            this.addParam("from", limitedFrom)
            this.addParam("to", limitedTo)

            if (filterType.toString().isNotEmpty()) {
                this.addParam("filter_type", filterType.toString())
            }

            if (filterId.toString().isNotEmpty()) {
                this.addParam("filter_id", filterId.toString())
            }

            // Category and subcategory are sent only when non-empty.
            if (category.isNotEmpty()) {
                this.addParam("category", category)
            }

            if (subCategory.isNotEmpty()) {
                this.addParam("subcategory", subCategory)
            }
        }

        return api.downloadAsJackson(newsHandler) ?: emptyList()
    }
}
