/*
 * Picks the stories for a trending panel from portal settings that are read once at construction,
 * and only outside legacy mode. init stores the display mode and filter settings, copies them into
 * crash-report custom data, then launches a coroutine. That coroutine fetches on IO according to
 * the mode and publishes to stories only when the result is non-empty. Every fetch path ends in
 * finalizeStoriesList, which registers the list as the app's current reader list and appends the
 * first story again at the end. In legacy mode neither displayMode nor stories ever receives a
 * value.
 */
package com.quavazo.mynews360.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.data.repository.MyNews360StoryRepository
import com.quavazo.mynews360.data.repository.StoryPortalRepository
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrendingNewsViewModel: ViewModel() {
    /**
     * These values are the integers stored in the TRENDING_DISPLAY setting and are compared with
     * displayMode in getStories.
     */
    enum class DisplaySetting(val value: Int) {
        TRENDING_NEWS(0),
        FEATURED_NEWS(1),
        CATEGORY(2),
        NONE(3)
    }
    // =============================================================================================
    // Members
    // =============================================================================================
    private val crashlyticsData = mutableMapOf<String, String>()
    /**
     * Filter criteria filled from settings in init (each defaults to 0 or an empty string) and
     * passed unchanged to every getRecentStories call.
     */
    private var filterType = 0
    private var filterId: Long = 0L
    var categoryName: String = ""
    var subCategoryName: String = ""

    // =============================================================================================
    // Observable Data
    // =============================================================================================
    val displayMode: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }
    /**
     * Stays without a value when the fetch returns nothing, so observers receive no emission in
     * that case.
     */
    val stories: MutableLiveData<List<MyNews360Story>> by lazy {
        MutableLiveData<List<MyNews360Story>>()
    }

    // =============================================================================================
    // Constructors
    // =============================================================================================
    init {
        if (!MyNewsApp.inLegacyMode()) {
            // Get the display mode and filter criteria
            displayMode.value = PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_DISPLAY.value,
                0)
            // The filter id is stored as an int setting and widened to Long for the repository
            // calls.
            filterType = PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_FILL_TYPE.value, 0)
            filterId = PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_FILL_ID.value, 0).toLong()
            categoryName = PortalSettings.getUnsortedString(
                PortalSettings.UnsortedPortalSetting.TRENDING_CAT_NAME.value, "")
            subCategoryName = PortalSettings.getUnsortedString(
                PortalSettings.UnsortedPortalSetting.TRENDING_SUB_CAT_NAME.value, "")
            updateCrashlyticsData(
                "Display_Mode" to displayMode.value.toString(),
                "Filter_Type" to filterType.toString(),
                "Filter_Id" to filterId.toString(),
                "Category" to categoryName,
                "Subcategory" to subCategoryName
            )

            // Get the stories data once
            viewModelScope.launch {
                val sharedData: List<MyNews360Story> = getStories()
                if (sharedData.isNotEmpty()) {
                    stories.value = sharedData
                }
            }
        }
    }

    // =============================================================================================
    // Member Functions
    // =============================================================================================
    private suspend fun getStories(): List<MyNews360Story> {
        return withContext(Dispatchers.IO) {
            // Any mode outside 0–3 falls back to top stories, as does TRENDING_NEWS. NONE yields
            // an empty list, which is then never published.
            when (displayMode.value) {
                DisplaySetting.TRENDING_NEWS.value -> {
                    getTopStories()
                }
                DisplaySetting.FEATURED_NEWS.value -> {
                    getFeaturedStories()
                }
                DisplaySetting.CATEGORY.value -> {
                    getRecentStories()
                }
                DisplaySetting.NONE.value -> {
                    emptyList()
                }
                else -> {
                    getTopStories()
                }
            }
        }
    }

    private fun getTopStories(): List<MyNews360Story> {
        // Always asks for five top stories, regardless of TRENDING_COUNT.
        val rawStories = MyNews360StoryRepository.getInstance().getTopStories(5)
        return finalizeStoriesList(rawStories)
    }

    private fun getFeaturedStories(): List<MyNews360Story> {
        val featured = StoryPortalRepository.getInstance().getFeaturedStories().toMutableList()
        // TRENDING_COUNT defaults to 0, in which case no extra stories are fetched.
        val neededCount = PortalSettings.getUnsortedInt(
            PortalSettings.UnsortedPortalSetting.TRENDING_COUNT.value,
            0
        )
        // The request asks for the full needed count, not the shortfall. For example, 2 featured
        // stories with a count of 5 fetch 5 recent stories, giving 7, or 8 after finalizing.
        if (featured.size < neededCount) {
            val extraStories = StoryPortalRepository.getInstance().getRecentStories(
                0,
                neededCount,
                filterId,
                filterType,
                categoryName,
                subCategoryName
            ).toMutableList()
            if (extraStories.isNotEmpty()) {
                featured.addAll(extraStories)
            }
        }

        return finalizeStoriesList(featured)
    }

    private fun getRecentStories(): List<MyNews360Story> {
        val neededCount = PortalSettings.getUnsortedInt(
            PortalSettings.UnsortedPortalSetting.TRENDING_COUNT.value,
            0
        )
        return finalizeStoriesList(StoryPortalRepository.getInstance().getRecentStories(
            0,
            neededCount,
            filterId,
            filterType,
            categoryName,
            subCategoryName
        ))
    }

    /**
     * The reader list receives the list without the duplicate, while the caller gets a copy with
     * the first story repeated: [A, B, C] becomes [A, B, C, A]. An empty list is returned
     * unchanged.
     */
    private fun finalizeStoriesList(list: List<MyNews360Story>): List<MyNews360Story> {
        MyNewsApp.setCurrentStoryReaderList(list)
        val res = list.toMutableList()

        // Append the first story to the end of the list
        if (res.isNotEmpty()) {
            res.add(list[0])
        }
        return res
    }

    /**
     * Merges the pairs into the accumulated map, with a repeated key overwriting its old value,
     * then sends the whole map each time.
     */
    fun updateCrashlyticsData(vararg data: Pair<String, String>) {
        data.forEach {
           crashlyticsData[it.first] = it.second
        }
        Utils.setCrashlyticsCustomData(crashlyticsData)
    }

}
