/*
 * Background job run by WorkManager that opens the app database, gets the link repository and asks
 * it to delete old links, reporting success or, after logging any exception, failure.
 */
package com.quavazo.mynews360.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.quavazo.mynews360.data.AppDatabase
import com.quavazo.mynews360.data.repository.LinkRepository
import kotlinx.coroutines.coroutineScope

class CleanupDbWorker(context : Context, params: WorkerParameters): CoroutineWorker(context, params) {
    companion object {
        private const val TAG = "CleanupDbWorker"
    }

    override suspend fun doWork(): ListenableWorker.Result {
        return coroutineScope {
            try {
                val database = AppDatabase.getInstance(applicationContext)
                val repository = LinkRepository.getInstance(database.linkDao())

                // The repository decides which links count as old; this worker only triggers the
                // deletion.
                repository.deleteOldLinks()

                ListenableWorker.Result.success()
            } catch (e: Exception) {
                Log.e(TAG, "Error while cleaning up DB", e)
                // Returning failure rather than retry means WorkManager will not rerun this
                // attempt.
                ListenableWorker.Result.failure()
            }
        }
    }
}
