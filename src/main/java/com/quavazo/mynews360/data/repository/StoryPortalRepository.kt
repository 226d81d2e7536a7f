/*
 * Singleton that fetches featured and recent portal stories. Each method keeps its own
 * last-refresh time in shared preferences under a separate key. When that time is less than five
 * minutes old, the method passes DownloadOptions.checkDisc() to the request instead of issuing the
 * plain form. The time is recorded only on the refresh path, and only after the request returns.
 */
package com.quavazo.mynews360.data.repository

import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.mtsapi.StoryPortal
import com.quavazo.mynews360.network.PortalNewsFeaturedRequest
import com.quavazo.mynews360.network.PortalNewsRecentRequest
import org.threeten.bp.Duration
import org.threeten.bp.Instant

class StoryPortalRepository {

    companion object {
        @Volatile
        private var instance: StoryPortalRepository? = null

        fun getInstance(): StoryPortalRepository =
            instance ?: synchronized(this) {
                instance ?: StoryPortalRepository().also { instance = it }
            }
    }

    fun getFeaturedStories(): List<StoryPortal> {
        val prefs = MyNewsApp.getSharedPreferences("network_request_last_update")
        // A missing key defaults to the epoch, so the first call takes the refresh path.
        val lastUpdate = Instant.ofEpochMilli(prefs.getLong("portal/news/featured/?",
            Instant.EPOCH.toEpochMilli()))
        val refreshDisc = lastUpdate.plus(Duration.ofMinutes(5)) <= Instant.now()

        val stories = if (refreshDisc)
            PortalNewsFeaturedRequest(0, 0, 0).request()
        else
            PortalNewsFeaturedRequest(0, 0, 0, DownloadOptions.checkDisc()).request()

        if (refreshDisc) {
            val editor = prefs.edit()
            editor.putLong("portal/news/featured/?", Instant.now().toEpochMilli())
            editor.apply()
        }

        return stories
    }

    fun getRecentStories(
        from: Int,
        count: Int,
        filterId: Long,
        filterType: Int,
        category: String,
        subCategory: String
    ): List<StoryPortal> {
        val prefs = MyNewsApp.getSharedPreferences("network_request_last_update")
        // One key covers every argument combination. A refresh for one category, filter or page
        // offset therefore puts calls with other arguments inside the same five-minute window.
        val lastUpdate = Instant.ofEpochMilli(prefs.getLong("portal/news/all/?",
            Instant.EPOCH.toEpochMilli()))
        val refreshDisc = lastUpdate.plus(Duration.ofMinutes(5)) <= Instant.now()

        val stories = if (refreshDisc)
            PortalNewsRecentRequest(from, count, filterId, filterType, category, subCategory).request()
        else
            PortalNewsRecentRequest(from, count, filterId, filterType, category, subCategory, DownloadOptions.checkDisc()).request()

        if (refreshDisc) {
            val editor = prefs.edit()
            // apply() saves the time in the background. It runs only after the request has
            // returned, so a request that throws leaves the old time.
            editor.putLong("portal/news/all/?", Instant.now().toEpochMilli())
            editor.apply()
        }

        return stories
    }

}
