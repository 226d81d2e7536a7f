package com.quavazo.mynews360

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.databinding.ActivityStoryBinding
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Syncronex

class StoryActivity : MyNewsActivity() {
    private val TAG = ":StoryReader:"
    private lateinit var viewPager: ViewPager
    private lateinit var binding: ActivityStoryBinding
    private var currentPos = -1
    private var storyId: String = ""
    private var tracker: GTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStoryBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        // on a recreate, reload from the saved storyId
        if (savedInstanceState != null) {
            // On a recreate the saved id wins over the intent extra.
            storyId = savedInstanceState.getString("com.quavazo.mynews360.StoryId", "")
        } else {
            storyId = intent.getStringExtra("com.quavazo.mynews360.StoryId").toString()
        }
        // instantiate the global tracker stuff
        tracker = GTracker.from(intent)
        if (tracker == null) {
            Log.e(TAG, "Tracker null for StoryId: $storyId")
        }

        // Add ad slots (null entries) to the list
        if (AdSettings.getTabletStoriesInterstitial(null) != null) {
            // Inserts a null ad slot after every getStoriesPerAdInReader() entries, unless that
            // entry is itself null. With 3 per ad and 7 stories the list becomes s1 s2 s3 null s4
            // s5 s6 null s7. The counter resets whether or not a slot was added.
            var addItemCount = 0
            val newStories = ArrayList<Story?>()
            for (i in 0 until MyNewsApp.getCurrentStoryReaderList().size) {
                newStories.add(MyNewsApp.getCurrentStoryReaderList()[i])
                addItemCount++
                if (addItemCount >= AdSettings.getStoriesPerAdInReader()) {
                    if (MyNewsApp.getCurrentStoryReaderList()[i] != null) {
                        newStories.add(null)
                    }
                    addItemCount = 0
                }
            }
            // This replaces the shared list, so every index from here on, including pager
            // positions, refers to the list with ad slots.
            MyNewsApp.setCurrentStoryReaderList(newStories)
        }

        // have to find the story in the static story reader list
        for (i in 0 until MyNewsApp.getCurrentStoryReaderList().size) {
            if (MyNewsApp.getCurrentStoryReaderList()[i] != null) {
                if (storyId.compareTo(MyNewsApp.getCurrentStoryReaderList()[i].id) == 0) {
                    currentPos = i
                    break
                }
            }
        }
        // if we didn't find it - then we may have an error
        if (currentPos == -1) {
            binding.storyError.visibility = View.VISIBLE
            binding.pager.visibility = View.GONE
            // Returns before the pager is set up, so viewPager stays uninitialized.
            return
        }

        viewPager = findViewById<ViewPager?>(R.id.pager) as ViewPager
        val fragmentManager = supportFragmentManager
        val pagerAdapter = MyPagerAdapter(fragmentManager)
        viewPager.setAdapter(pagerAdapter)

        // marks stories as read when their page is selected
        val pageChangeListener: ViewPager.SimpleOnPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val story = MyNewsApp.getCurrentStoryReaderList()[position]
                // Null ad slots and other story types never count as reads.
                if (story is MyNews360Story) {
                    // Syncronex counts a view each time it is asked: the story's page asks it, not this bookkeeping
                    if (!Syncronex.usingSycronex() && story.canReadBody()) {
                        // Checking first keeps a revisited page from being counted twice.
                        if (!MyNewsApp.isStoryRead(story.idNum)) {
                            // this increments the story internally
                            MyNewsApp.addReadStory(story.idNum)
                            // only track it if we can track it :-D
                            if (story.trackMeteredRead) {
                                // Each story id is tracked at most once.
                                if (!MyNewsApp.isStoryTracked(story.idNum)) {
                                    MyNewsApp.trackStoryRead(story.idNum)
                                }
                            }
                        }
                    }
                }
            }
        }
        viewPager.addOnPageChangeListener(pageChangeListener)
        // Calling onPageSelected right after setting up pager
        viewPager.post(Runnable {
            pageChangeListener!!.onPageSelected(
                currentPos
            )
        })
        viewPager.setOffscreenPageLimit(0)
        viewPager.setCurrentItem(currentPos, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same key as the intent extra, which onCreate reads back on a recreate.
        outState.putString("com.quavazo.mynews360.StoryId", storyId)
    }

    override fun getTrackingName(): GTracker? {
        return tracker
    }

    // one StoryReaderFragment per entry of the story reader list
    inner class MyPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(
        fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        /**
         * Includes ad slots. Each position is passed unchanged to StoryReaderFragment, which
         * indexes the same list.
         */
        override fun getCount(): Int {
            return MyNewsApp.getCurrentStoryReaderList().size
        }

        override fun getItem(position: Int): Fragment {
            return StoryReaderFragment.newInstance(position)
        }
    }
}
