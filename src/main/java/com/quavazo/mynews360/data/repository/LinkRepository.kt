/*
 * Singleton over LinkDao that serves a page's links as LiveData, stores fetched links through the
 * DAO upsert and purges links not refreshed within TIMEOUT.
 */
package com.quavazo.mynews360.data.repository

import androidx.lifecycle.LiveData
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.data.dao.LinkDao
import org.threeten.bp.Duration

class LinkRepository private constructor(private val linkDao: LinkDao) {

    companion object {
        @Volatile
        private var instance: LinkRepository? = null
        /**
         * deleteOldLinks removes links whose retrievedDate is two or more days old.
         */
        val TIMEOUT = Duration.ofDays(2)

        fun getInstance(linkDao: LinkDao) =
            instance ?: synchronized(this) {
                instance ?: LinkRepository(linkDao).also { instance = it }
            }
    }

    fun getLinksForPage(pageId: String): LiveData<List<Link>> = linkDao.getLinksByPageId(pageId)

    fun insertLinks(links: List<Link>) {
        linkDao.insertOrUpdateLinks(links)
    }

    suspend fun deleteOldLinks() {
        linkDao.deleteOldLinks(TIMEOUT)
    }

}
