/*
 * Room data-access interface for Link rows, located by page id and x/y position. Its default
 * methods combine the generated queries into an upsert that refreshes retrievedDate and a purge of
 * rows older than a given duration.
 */
package com.quavazo.mynews360.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quavazo.mynews360.api.Link
import org.threeten.bp.Duration
import org.threeten.bp.Instant

@Dao
interface LinkDao {

    @Query("SELECT * FROM Link WHERE page_id = :pageId ORDER BY x ASC, y ASC")
    fun getLinksByPageId(pageId: String): LiveData<List<Link>>

    @Query("SELECT * FROM Link WHERE page_id = :pageId AND x = :x AND y = :y LIMIT 1")
    fun getLinkByPageIdAndXAndY(pageId: String, x: Float, y: Float): Link?

    @Query("SELECT * FROM Link")
    fun getAllLinks(): List<Link>?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertLink(link: Link)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun updateLink(link: Link)

    @Delete
    fun deleteLinks(links: List<Link>)

    /**
     * If a row with the same pageId, x and y exists, only its retrievedDate is set to now and
     * saved, and the stored row keeps its other fields. Otherwise the incoming link is inserted.
     */
    fun insertOrUpdateLinks(links: List<Link>) {
        links.forEach {
            val linkFromDb = getLinkByPageIdAndXAndY(it.pageId, it.x, it.y)
            if (linkFromDb == null) {
                insertLink(it)
            } else {
                linkFromDb.retrievedDate = Instant.now()
                updateLink(linkFromDb)
            }
        }
    }

    /**
     * Deletes each link whose retrievedDate plus timeout is at or before now. For example, with a
     * two-day timeout, a link retrieved 49 hours ago is removed.
     */
    fun deleteOldLinks(timeout: Duration) {
        val allLinks = getAllLinks()
        val delete = allLinks?.filter {
            val timeoutDate = it.retrievedDate.plus(timeout)
            timeoutDate <= Instant.now()
        }

        delete?.let { deleteLinks(it) }
    }

}
