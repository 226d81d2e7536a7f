/*
 * Holds the story list used for searching and filters it on demand. When the ViewModel is created,
 * stories come from the legacy publisher subscriptions, loaded on the calling thread, or otherwise
 * from the story cache, read on an IO thread and posted back on Main. search then scans whatever
 * list is loaded at that moment and needs that load to have finished.
 */
package com.quavazo.mynews360.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.api.MyNewsStory
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.api.Section
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils

import java.util.ArrayList
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the story list
 */
class SearchStoriesActivityViewModel : ViewModel() {
    /**
     * Last accepted query. A non-blank query equal to it makes search return an empty list without
     * scanning.
     */
    private var prevQuery: String = ""

    /**
     * Create a livedata holder for news stories
     */
    private val stories : MutableLiveData<List<Story>> by lazy {
        MutableLiveData<List<Story>>()
    }

    /**
     * Access point for Activity to bind to the News story data holder
     */
    val liveStories : LiveData<List<Story>>
        get() = stories

    /**
     * Load the stories once on creation
     */
    init {
        loadStories()
    }

    private fun loadStories() {
        if (MyNewsApp.inLegacyMode()) {
            loadLegacyCache()
        } else {
            // Read the cache on IO, then switch to Main, because assigning LiveData.value is only
            // allowed on the main thread.
            viewModelScope.launch(Dispatchers.IO) {
                val s = MyNews360Story.getAllFromCache()
                withContext(Dispatchers.Main) {
                    stories.value = s
                }
            }
        }
    }

    fun search(query: String): List<Story> {
        val result = ArrayList<Story>()

        // Blank input returns before prevQuery is updated, so it does not reset the repeat check.
        if (Utils.isNullEmptyOrWhiteSpace(query)) return result
        if (query == prevQuery) return result
        prevQuery = query

        // Quoting makes the query match literally, so "c++" finds "C++ tips" instead of being read
        // as a regex. find() matches anywhere in the title or the HTML-free body.
        val regex = Pattern.quote(query)

        synchronized(stories) {
            stories.value!!.forEach {
                if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(it.title).find() ||
                        Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(it.bodyNoHtml).find()) {
                    result.add(it)
                }
            }
        }

        return result
    }

    /**
     * Flattens subscriptions into one list in the order publication, section, page, story. It
     * skips unknown publications, null sections and pages without stories, and assigns the value
     * directly, so it must run on the main thread.
     */
    private fun loadLegacyCache() {
        val s = ArrayList<Story>()
        User.getSubscriptions().forEach {
            val publisher = MyNewsApp.getPublisher(true).getPublicationById(it.publicationId)
            if (publisher != null && publisher.sections.size != 0) {
                publisher.sections.forEach { section: Section?
                    ->
                    section?.let {
                        if (section.pages.isNotEmpty()) {
                            section.pages.forEach { page: Page ->
                                if (page.hasStories()) {
                                    page.stories.forEach { story: MyNewsStory -> s.add(story) }
                                }
                            }
                        }
                    }
                }
            }
        }

        stories.value = s
    }
}
