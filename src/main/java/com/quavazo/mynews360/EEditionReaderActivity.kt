/*
 * Hosts the e-edition reader. It shows a ViewPager2 of EEditionPageFragment pages, a section tab
 * bar, tap bars at the edges for paging, and buttons for the gallery, the stories and a calendar
 * of rundates. Its reader view model is built from intent extras, and every page fragment reuses
 * its viewModelFactory to reach that same instance. When pages arrive, the adapter is attached,
 * the tap bars are wired, the section tabs are added and the pager jumps to the start page. After
 * that, pager and tabs keep each other in step, guarded by autoSectionSwitch. A tips overlay is
 * shown until the user dismisses it once.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.quavazo.mynews360.databinding.ActivityEeditionReaderBinding
import com.quavazo.mynews360.logic.ActiveCalendar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.viewmodel.EEditionReaderViewModel
import com.quavazo.mynews360.viewmodel.EEditionReaderViewModelFactory
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch


/**
 * Intent extra keys. onCreate reads the same strings as literals, so the two must stay equal.
 */
const val EXTRA_PUBLICATION_ID = "com.quavazo.mynews360.PublicationId"

const val EXTRA_RUNDATE = "com.quavazo.mynews360.Rundate"

const val TAG = ":EEdition:"

const val EXTRA_START_PAGE_ID = "com.quavazo.mynews360.StartPageId"

class EEditionReaderActivity : MyNewsActivity() {
    /**
     * Empty when the extra is absent; a blank id means no jump to a start page.
     */
    private val startPageId: String by lazy { intent.getStringExtra("com.quavazo.mynews360.StartPageId") ?: "" }

    /**
     * Public so that page fragments build the activity-scoped reader view model with exactly this
     * factory; lazy so the intent is read only on first need.
     */
    val viewModelFactory by lazy {
        EEditionReaderViewModelFactory(
            application,
            intent.getStringExtra("com.quavazo.mynews360.PublicationId") ?: "",
            startPageId,
            intent.getStringExtra("com.quavazo.mynews360.Rundate") ?: ""
        )
    }

    internal val viewModel: EEditionReaderViewModel by viewModels { viewModelFactory }

    /**
     * Assigned in onCreate after the observers are registered. The pages observer can still use
     * it, because LiveData delivers to this activity only once it has started.
     */
    private lateinit var pagerAdapter: FragmentStateAdapter

    private lateinit var binding: ActivityEeditionReaderBinding

    override fun getTrackingName(): GTracker =
        GTracker.forMyNews(Tracking.NameMyNews.EEdition)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEeditionReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        _hasAd = false

        viewModel.showStoriesButton.observe(this) { visible ->
            binding.storiesBtn.visibility = if (visible) View.VISIBLE else View.GONE
        }

        // Each emission of pages attaches the adapter, rewires both tap bars and appends a tab for
        // every section name.
        viewModel.pages.observe(this) { pages ->
            binding.progressBar.visibility = View.GONE

            binding.pagesViewPager.adapter = pagerAdapter

            val leftGestureDetector = GestureDetectorCompat(this, LeftTapBarGestureListener())
            val rightGestureDetector = GestureDetectorCompat(this, RightTapBarGestureListener())
            binding.leftPageChangeBar.setOnTouchListener { _, event -> leftGestureDetector.onTouchEvent(event) }
            binding.rightPageChangeBar.setOnTouchListener { _, event -> rightGestureDetector.onTouchEvent(event) }

            // Tabs follow the key order of sectionPageIndices. onPageSelected relies on this,
            // since tab idx must match the idx-th section start in values.
            for (name in viewModel.sectionPageIndices.keys) {
                binding.sectionTabLayout.addTab(
                    binding.sectionTabLayout.newTab().also {
                        it.text = name
                    }
                )
            }

            // Jumps to the first page whose id equals the start page id. With no match, the pager
            // stays where it is.
            if (viewModel.startPageId.isNotBlank()) {
                val pageIndex = pages.indexOfFirst { page -> page?.id == startPageId }
                if (pageIndex > -1) {
                    binding.pagesViewPager.setCurrentItem(pageIndex, false)
                }
            }
        }

        viewModel.noPages.observe(this) { unavailable ->
            if (unavailable) {
                displayUnavailableMessage()
            }
        }

        viewModel.debugInfo.observe(this) { info ->
            val markupBuilder = StringBuilder()
            // Joins entries as "key: value" with ", " between them; for example, entries a=1 and
            // b=2 give "a: 1, b: 2".
            for ((idx, i) in info.entries.withIndex()) {
                markupBuilder.append("${i.key}: ${i.value}")
                if (idx < info.size - 1) {
                    markupBuilder.append(", ")
                }
            }

            binding.debugInfo.text = markupBuilder.toString()
            binding.debugInfo.visibility = View.VISIBLE
        }

        binding.galleryBtn.setOnClickListener {
            val extras = Bundle()
            extras.putString("com.quavazo.mynews360.PublicationId", viewModel.publicationId)
            ActivityLauncher.launchMenuActivity(this, GalleryActivity::class.java, extras)
        }

        binding.storiesBtn.setOnClickListener {
            val extras = Bundle()

            extras.putString("com.quavazo.mynews360.PublicationId", viewModel.publicationId)

            GTracker.forMyNews(Tracking.NameMyNews.STORIES, viewModel.publicationId).addTo(extras)

            ActivityLauncher.launchMenuActivity(this, MyNewsLegacyActivity::class.java, extras)
        }

        binding.calendarBtn.setOnClickListener {
            val pickSpecificDateFragment = ActiveCalendar()
            // Does nothing when the user has no subscription for this publication.
            val currentSubscription = User.getSubscription(viewModel.publicationId) ?: return@setOnClickListener
            val extras = Bundle()
            val currentDate = Calendar.getInstance()
            // Calendar.MONTH counts from 0, so adding 1 stores months as 1 to 12.
            extras.putInt("month", currentDate.get(Calendar.MONTH) + 1)
            extras.putInt("year", currentDate.get(Calendar.YEAR))
            pickSpecificDateFragment.arguments = extras

            // The rundate download runs on the IO dispatcher inside lifecycleScope, so it is
            // cancelled if the activity is destroyed.
            lifecycleScope.launch(
                Dispatchers.IO,
                block = EEditionReaderActivityRundatesClosure(
                    currentSubscription,
                    pickSpecificDateFragment,
                    this@EEditionReaderActivity
                )
            )
        }

        binding.sectionTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Ignores selections made by onPageSelected. Otherwise, a tab selected for the
                // current page would move the pager back to that section's first page.
                if (autoSectionSwitch) return
                // Moves to the section's first page; an unknown tab name falls back to page 0.
                binding.pagesViewPager.setCurrentItem(viewModel.sectionPageIndices[tab.text.toString()] ?: 0, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting the current tab also returns to the first page of its section.
                if (autoSectionSwitch) return
                binding.pagesViewPager.setCurrentItem(viewModel.sectionPageIndices[tab.text.toString()] ?: 0, false)
            }

        })

        pagerAdapter = PagesViewPagerAdapter(this)
        binding.pagesViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Finds the section whose start is at or before position and whose next start is
                // after it, or which is the last one. For starts 0, 4 and 9: position 6 selects
                // tab 1, and position 12 selects tab 2. Starts are assumed to rise in map order.
                for ((idx, i) in viewModel.sectionPageIndices.values.withIndex()) {
                    if (position >= i && (idx == viewModel.sectionPageIndices.size - 1 || position < viewModel.sectionPageIndices.values.elementAt(idx + 1))) {
                        autoSectionSwitch = true
                        binding.sectionTabLayout.getTabAt(idx)?.select()
                        autoSectionSwitch = false
                        break
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // sectionTabBarScrolled stays true afterwards, so this happens at most once for
                // each activity instance.
                if (viewModel.startPageId.isNotBlank() && !sectionTabBarScrolled) {
                    // Scroll the section tab bar once to the section containing the current page.
                    for ((idx, i) in viewModel.sectionPageIndices.values.withIndex()) {
                        if (position >= i && (idx == viewModel.sectionPageIndices.size - 1 || position < viewModel.sectionPageIndices.values.elementAt(idx + 1))) {
                            binding.sectionTabLayout.setScrollPosition(
                                idx,
                                0.0f,
                                true,
                                true
                            )
                            sectionTabBarScrolled = true
                            break
                        }
                    }
                }
            }
        })

        // Tips overlay stays visible until dismissed
        binding.tipsOverlayBg.setOnClickListener {
            binding.tipsOverlay.visibility = View.GONE
            AppConfig.getInstance(this).showEEditionReaderTips = false
        }
        // The click listener above hides the overlay and saves the choice, so later launches start
        // with it hidden.
        if (!AppConfig.getInstance(this).showEEditionReaderTips) {
            binding.tipsOverlay.visibility = View.GONE
        }
    }

    /**
     * Hides the pager and both tap bars, so no page turns are possible while the message is shown.
     */
    private fun displayUnavailableMessage() {
        binding.pagesViewPager.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
        binding.leftPageChangeBar.visibility = View.GONE
        binding.rightPageChangeBar.visibility = View.GONE
        binding.pageNotAvailable.visibility = View.VISIBLE
    }

    private inner class PagesViewPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * The count follows the current pages value. Each fragment receives its position and uses
         * it as an index into that same list.
         */
        override fun getItemCount(): Int = viewModel.pages.value?.size ?: 0

        override fun createFragment(position: Int): Fragment {
            return EEditionPageFragment.newInstance(position, viewModel.publicationId)
        }
    }

    //Gesture detector events are only recognized by the gesture detector via the TapBar views
    private var sectionTabBarScrolled = false
    /**
     * True only while onPageSelected selects a tab itself, so the tab listener does not move the
     * pager in turn.
     */
    private var autoSectionSwitch = false

    private inner class LeftTapBarGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returns true only when the touch hits no link. On false, the bar gets no further events
         * of that gesture, so no page turn happens.
         */
        override fun onDown(event: MotionEvent): Boolean {
            val fragments = supportFragmentManager.fragments.filterIsInstance<EEditionPageFragment>()
            // FragmentStateAdapter tags its fragments "f" plus the item id, which by default is
            // the position, so this finds the current page.
            val frag =
                fragments.filter { fragment -> fragment.tag == "f" + binding.pagesViewPager.currentItem }

            if (frag.isNotEmpty()) {
                // Passes the bar's coordinates unchanged, which matches the page's coordinates
                // only if the bar starts at the pager's left edge.
                if (frag[0].getTappedLink(event.x, event.y) == null) {
                    return true
                }
            }
            return false
        }

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            //tap left page to go back if it's pressed
            binding.pagesViewPager.currentItem = binding.pagesViewPager.currentItem - 1
            return true
        }
    }

    private inner class RightTapBarGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean{
            val fragments = supportFragmentManager.fragments.filterIsInstance<EEditionPageFragment>()
            val frag =
                fragments.filter { fragment -> fragment.tag == "f" + binding.pagesViewPager.currentItem }

            if (frag.isNotEmpty()) {
                // Shifts the bar's x into pager coordinates; for example, with a pager width of
                // 1080, a bar width of 120 and a tap at x 30, the page is tested at x 990.
                if (frag[0].getTappedLink(binding.pagesViewPager.width - (binding.rightPageChangeBar.width) + event.x, event.y) == null) {
                    return true
                }
            }
            return false
        }

        /**
         * ViewPager2 clamps the index, so on the last page nothing moves.
         */
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                //tap right page to go forward if it's pressed
                binding.pagesViewPager.currentItem = binding.pagesViewPager.currentItem + 1
                return true
        }
    }
}
