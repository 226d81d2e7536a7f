/*
 * Singleton that fetches top stories and picks one of two request forms by how long ago the last
 * refresh was recorded in shared preferences.
 */
package com.quavazo.mynews360.data.repository

import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.network.TopStoriesRequest
import org.threeten.bp.Duration
import org.threeten.bp.Instant

class MyNews360StoryRepository {

    companion object {
        @Volatile
        private var instance: MyNews360StoryRepository? = null

        fun getInstance(): MyNews360StoryRepository =
            instance ?: synchronized(this) {
                instance ?: MyNews360StoryRepository().also { instance = it }
            }
    }

    fun getTopStories(count: Int): List<MyNews360Story> {
        val prefs = MyNewsApp.getSharedPreferences("network_request_last_update")
        // A missing key defaults to the epoch, so the first call always takes the refresh path.
        val lastUpdate = Instant.ofEpochMilli(prefs.getLong("publisher/stories/top/",
            Instant.EPOCH.toEpochMilli()))
        // This is true once five minutes have passed. For example, a last update at 10:00 gives
        // true from 10:05 on. Before that, the request gets DownloadOptions.checkDisc().
        val refreshDisc = lastUpdate.plus(Duration.ofMinutes(5)) <= Instant.now()

        val stories = if (refreshDisc)
            TopStoriesRequest(count).request()
        else
            TopStoriesRequest(count, DownloadOptions.checkDisc()).request()


        // The time is written only after the request returns, so a request that throws leaves the
        // old time, and the next call takes the refresh path again.
        if (refreshDisc) {
            val editor = prefs.edit()
            editor.putLong("publisher/stories/top/", Instant.now().toEpochMilli())
            editor.apply()
        }

        return stories
    }

}
