/*
 * Shows a search screen over the stories held by SearchStoriesActivityViewModel. Once the story
 * list arrives, its count is shown and the search box is wired up. Each keystroke restarts a
 * one-second timer, and when the timer fires, or the query is submitted, doSearch asks the view
 * model for matches and rebuilds the result list on the UI thread. The view binding, the pending
 * timer and the story count are top-level properties from SearchStoriesActivityKt, so onCreate
 * must set binding before any other method uses it. Tapping a result opens the story reader.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.activity.viewModels
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.databinding.SearchActivityBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.viewmodel.SearchStoriesActivityViewModel
import java.util.Timer
import java.util.TimerTask

class SearchStoriesActivity : MyNewsActivity() {

    val model : SearchStoriesActivityViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SearchActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs on every emission of the story list, and each emission calls enableSearch again,
        // which replaces the previous query listener.
        model.liveStories.observe(this) {
            if (it.size < 0) return@observe
            _storyCnt = it.size
            binding.noResults.text = "${it.size} stories will be searched."
            enableSearch()
        }
    }

    /**
     * May be called from a Timer thread, so the search itself runs on the calling thread and only
     * the view changes are posted to the UI thread.
     */
    internal fun doSearch(txt : String){
        val searchResults = model.search(txt)
        runOnUiThread{
            binding.searchList.removeAllViews()
            if (searchResults.size < 0) return@runOnUiThread
            // The summary row is added even when nothing matches, for example "0 stories found out
            // of 120 searched".
            binding.searchList.addView(createSummaryResult(searchResults.size, _storyCnt))

            if (searchResults.isEmpty()) return@runOnUiThread

            synchronized(searchResults) { searchResults.forEach {
                binding.searchList.addView(
                    createResult(it, searchResults)
                )
            }}
        }
    }
    private fun enableSearch() {
        if (binding.searchView.query != null) if (binding.searchView.query.isNotEmpty())
            model.search(binding.searchView.query.toString())
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Cancels any pending delayed search and searches at once; returning false leaves the
            // default submit handling to SearchView.
            override fun onQueryTextSubmit(query: String): Boolean {
                _onKeyTimer?.cancel()
                doSearch(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // restart the delay on every keystroke so the search runs only after typing pauses
                _onKeyTimer?.cancel()
                _onKeyTimer = Timer()
                // Typing "abc" quickly runs a single search for "abc", one second after the last
                // key.
                _onKeyTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        doSearch(newText)
                    }
                }, 1000L)
                return false
            }
        })
    }

    private fun createSummaryResult(resCnt:Int, storyCnt:Int) : View {
        val v = layoutInflater.inflate(R.layout.search_result, null)
        val title = v.findViewById<TextView>(R.id.title)
        val summary = v.findViewById<TextView>(R.id.summary)

        title.text = "$resCnt stories found out of $storyCnt searched"
        summary.text = ""
        return v
    }

    private fun createResult(story: Story, results:List<Story>) : View {
        val v = layoutInflater.inflate(R.layout.search_result, null)
        val title = v.findViewById<TextView>(R.id.title)
        val summary = v.findViewById<TextView>(R.id.summary)

        title.text = story.title
        summary.text = story.summary
        // The full result list is registered with MyNewsApp before StoryActivity is launched with
        // the story id in the bundle.
        v.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("com.quavazo.mynews360.StoryId", story.id)
            GTracker.for360(Tracking.Name360.STORY_READER).addTo(bundle)
            MyNewsApp.setCurrentStoryReaderList(results)
            ActivityLauncher.launchWithBackstack(this, StoryActivity::class.java, bundle)
        }
        return v
    }



    override fun getTrackingName(): GTracker =
        GTracker.for360(Tracking.Name360.SEARCH)
}
