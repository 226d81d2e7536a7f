/*
 * Run by the reader's calendar button. Once the rundates arrive, the calendar marks them as
 * active, gets a date listener and is shown through showCalendar. Picking a date formats it,
 * records it as the active rundate under the subscription's publication id, and opens a new reader
 * for the view model's publication id and that date.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.View
import com.quavazo.mynews360.api.Publication
import com.quavazo.mynews360.api.Subscription
import com.quavazo.mynews360.logic.ActiveCalendar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.roomorama.caldroid.CaldroidListener
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads the rundates, then shows them in the calendar on the main thread.
internal class EEditionReaderActivityRundatesClosure(
    private val subscription: Subscription,
    private val activeCalendar: ActiveCalendar,
    private val activity: EEditionReaderActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dates = subscription.downloadRundates()
        // The calendar and activity are touched only on the main dispatcher, after the download
        // finishes.
        withContext(Dispatchers.Main) {
            activeCalendar.setActiveDates(dates)
            activeCalendar.setCaldroidListener(object: CaldroidListener() {
                override fun onSelectDate(date: Date, view: View) {
                    val rundate = activeCalendar.format(date)
                    val extras = Bundle().apply {
                        putString(EXTRA_PUBLICATION_ID, activity.viewModel.publicationId)
                        putString(EXTRA_RUNDATE, rundate)
                    }
                    Publication.setActiveRundate(subscription.publicationId, rundate)
                    ActivityLauncher.launchMenuActivity(activity, EEditionReaderActivity::class.java, extras)
                }
            })
            activity.showCalendar(activeCalendar)
        }
    }
}
