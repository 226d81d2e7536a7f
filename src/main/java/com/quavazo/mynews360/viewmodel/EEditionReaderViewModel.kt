/*
 * Loads one e-edition issue in the background and exposes it to the reader as LiveData. The
 * constructor sets a low-memory flag, reads interstitial settings and records diagnostic keys. It
 * then resolves the rundate and gets the publication on an IO coroutine, either reusing the
 * publisher's loaded copy or downloading it. Sections that have pages are flattened into one page
 * list, with null entries as ad slots. Every failure path posts true to noPages instead.
 */
package com.quavazo.mynews360.viewmodel

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.MyNewsStory
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.api.Publication
import com.quavazo.mynews360.api.Rundates
import com.quavazo.mynews360.api.Section
import com.quavazo.mynews360.logic.Ad
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.PostInitUtils
import com.quavazo.mynews360.logic.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EEditionReaderViewModel(val app: Application, val publicationId: String, val startPageId: String, var rundate: String): AndroidViewModel(app) {

    /**
     * True on devices with a small memory class and a dense screen. For example, memoryClass 256
     * at 320 dpi qualifies, but 256 at 160 dpi does not, since the 160 dpi branch needs a
     * memoryClass of 192 or less.
     */
    val reduceMemoryUsage: Boolean

    val showStoriesButton: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    private var interstitialInterval: Int = 0

    /**
     * Replaced by the publication's story list once loading succeeds, and empty until then.
     */
    var allStories: Map<String, MyNewsStory> = mapOf()
    /**
     * Maps each section's altName to the position where that section begins in the flattened page
     * list, with ad slots counted.
     */
    val sectionPageIndices: MutableMap<String, Int> = mutableMapOf()
    val interstitialAd: Ad?
    val pages: MutableLiveData<List<Page?>> by lazy {
        MutableLiveData<List<Page?>>()
    }
    val noPages: MutableLiveData<Boolean> by lazy {
        MutableLiveData()
    }

    private val crashlyticsData: MutableMap<String, String> = mutableMapOf()

    val debugInfo: MutableLiveData<Map<String, String>> by lazy {
        MutableLiveData<Map<String, String>>()
    }

    init {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        reduceMemoryUsage = (activityManager.memoryClass <= 256 && app.resources.displayMetrics.densityDpi >= 240) ||
                (activityManager.memoryClass <= 192 && app.resources.displayMetrics.densityDpi >= 160)

        interstitialAd = AdSettings.getEEditionInterstitial(null)
        // Runs after reduceMemoryUsage is assigned because it reads that value. Run_Date records
        // the rundate as passed in, before a blank value is resolved below.
        setBaseCrashlyticsData()
        if (interstitialAd != null) {
            interstitialInterval = AdSettings.getPagesPerAdInEEdition()
            // A setting of zero falls back to one ad slot every 4 pages.
            if (interstitialInterval == 0) {
                interstitialInterval = 4
            }
        }
        if (rundate.isBlank()) {
            rundate = Publication.getActiveRundate(publicationId)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Still blank after falling back to the stored active rundate, so the first rundate
            // from the latest download is used.
            if (rundate.isBlank()) {
                rundate = Rundates.downloadLatest(publicationId)[0]
                if (rundate.isBlank()) {
                    noPages.postValue(true)
                    return@launch
                }
            }
            var publication: Publication? = null
            val publisher = MyNewsApp.getPublisher(true)
            if (publisher != null) {
                for (pub in publisher.publications) {
                    // A publication already loaded by the publisher is reused only when its id
                    // matches, ignoring case, and it holds the same rundate.
                    if (pub.id.equals(publicationId, true) && rundate == pub.loadedRundate) {
                        publication = pub
                        break
                    }
                }
            }

            if (publication == null) {
                publication = Publication.download(
                    publicationId,
                    rundate,
                    null,
                    false
                )
                if (publication == null) {
                    noPages.postValue(true)
                    return@launch
                }
            }

            if (publication.sections.size == 0) {
                // try refreshing 1 time
                publication = Publication.download(
                    publicationId,
                    rundate,
                    null,
                    false
                )
                // If the second download is also missing or still has no sections, loading ends
                // with noPages.
                if (publication == null || publication.sections.size == 0) {
                    noPages.postValue(true)
                    return@launch
                }
            }

            PostInitUtils.initializeEEditionPreloader(publication.id)
            allStories = publication.storyList()
            val sections: MutableList<Section> = mutableListOf()
            val fullPagesList = mutableListOf<Page?>()

            // Clean out any sections with no pages
            for (i in 0 until publication.sections.size) {
                if (publication.sections[i] != null && publication.sections[i].pages.size != 0) {
                    sections.add(publication.sections[i])
                }
            }
            if (sections.size == 0) {
                noPages.postValue(true)
                return@launch
            }
            if (publication.hasStories()) {
                showStoriesButton.postValue(true)
            }
            // A null entry marks an interstitial ad slot after every interstitialInterval pages
            var adRotateIndex = 0
            for (section in sections) {
                // Recorded before the section's pages are added, so it is the index of the
                // section's first page.
                sectionPageIndices[section.altName] = fullPagesList.size
                for (pg in section.pages) {
                    fullPagesList.add(pg)
                    if (interstitialAd != null) {
                        // The counter carries across section boundaries and does not restart for
                        // each section.
                        adRotateIndex++
                        if (2 <= interstitialInterval && interstitialInterval <= adRotateIndex) {
                            // With an interval of 4 and 10 pages, the list becomes pages 1 to 4,
                            // null, pages 5 to 8, null, then pages 9 and 10, for 12 entries. An
                            // interval below 2 never inserts a slot.
                            fullPagesList.add(null)
                            adRotateIndex = 0
                        }
                    }
                }
            }
            if (fullPagesList.size > 0) {
                pages.postValue(fullPagesList)
            }
            else {
                noPages.postValue(true)
            }
        }
    }

    private fun setBaseCrashlyticsData() {
        updateCrashlyticsData(
            Pair("Reduce_Memory_Usage", reduceMemoryUsage.toString()),
            Pair("Memory_Class", (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass.toString()),
            Pair("Density_DPI", app.resources.displayMetrics.densityDpi.toString()),
            Pair("Start_Page_Id", startPageId),
            Pair("Run_Date", rundate),
            Pair("Publication_Id", publicationId),
        )
    }

    /**
     * Merges the given pairs into the accumulated map, with later values overwriting earlier ones
     * for the same key. The whole map is then pushed to the crash reporter on every call.
     */
    fun updateCrashlyticsData(vararg data: Pair<String, String>) {
        for (entry in data) {
            crashlyticsData[entry.first] = entry.second
        }
        Utils.setCrashlyticsCustomData(crashlyticsData)
        if (AppConfig.getInstance(app).enableDebugMode) {
            // LiveData.setValue must run on the main thread, so in debug mode this method has to
            // be called from it. The value set is the same map instance that later calls keep
            // changing.
            debugInfo.value = crashlyticsData
        }
    }
}
