/*
 * Runs a self-advancing carousel of top stories: a ViewPager2 of image pages beside a list of
 * headline views, under a header whose text depends on the view model's display mode. When the
 * stories LiveData emits, the fragment builds the headlines, highlights the saved index, attaches
 * the pager adapter and starts a timer. Every five seconds the timer calls setCurrentItem on the
 * UI thread, which animates a fake drag one page forward and moves the highlight. The last page
 * has no headline, so reaching it highlights the first headline and then snaps the pager back to
 * page 0. onPause cancels the timer and onResume restarts it.
 */
package com.quavazo.mynews360

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.databinding.FragmentTrendingNewsBinding
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.TrendingNewsHeadline
import com.quavazo.mynews360.viewmodel.TrendingNewsViewModel
import java.util.Timer
import java.util.TimerTask

/**
 * Used both as the saved-state bundle key and as the key of the pair sent to
 * updateCrashlyticsData.
 */
private const val CURRENT_STORY_INDEX = "Current_Story_Index"
/**
 * In milliseconds; it serves as both the first delay and the repeat period of the auto-advance
 * timer.
 */
private const val TIMER_DELAY = 5000L

/**
 * The top stories among all news or for a specific category.
 * The selected index of a story will be persisted through device rotations.
 */
class TrendingNewsFragment : Fragment()
{
    /**
     * Null outside the span from onCreateView to onDestroyView, so every use goes through a null
     * check.
     */
    private var binding: FragmentTrendingNewsBinding? = null
    private var timer: Timer? = null
    private lateinit var pagerAdapter: FragmentStateAdapter
    private val viewModel: TrendingNewsViewModel by viewModels()
    /**
     * Index of the highlighted headline, or -1 before any headline is highlighted.
     */
    private var previousHeadlineIndex = -1

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Captured once here, so every later stories emission resets the highlight to this same
        // index.
        val savedStoryIndex = savedInstanceState?.getInt(CURRENT_STORY_INDEX, 0) ?: 0

        val resultObserver = Observer<Int?> { result ->
            val config = AppConfig.getInstance(requireContext())
            binding?.let {
                when (result)
                {
                    TrendingNewsViewModel.DisplaySetting.TRENDING_NEWS.value ->
                    {
                        // A blank configured text leaves the header as it was inflated.
                        with(config.trendingNewsHeaderText) {
                            if (isNotBlank())
                            {
                                it.header.text = this
                            }
                        }
                    }
                    TrendingNewsViewModel.DisplaySetting.FEATURED_NEWS.value ->
                    {
                        it.header.text = resources.getText(R.string.FeaturedStories)
                    }
                    TrendingNewsViewModel.DisplaySetting.CATEGORY.value ->
                    {
                        // Uses the sub-category name when it is not blank, otherwise the category
                        // name.
                        it.header.text = resources.getString(R.string.TopStories, if (viewModel.subCategoryName.isNotBlank()) viewModel.subCategoryName else viewModel.categoryName)
                    }
                }
            }
        }

        val storiesObserver = Observer<List<MyNews360Story>> {
            createHeadlines(it)
            previousHeadlineIndex = savedStoryIndex
            binding?.let { binding ->
                binding.headlineList[previousHeadlineIndex].let { headlineView ->
                    (headlineView as TrendingNewsHeadline).highlight()
                }
                // A limit of size - 1 keeps every other page created alongside the current one.
                binding.imagesViewPager.offscreenPageLimit = it.size - 1
                // Set only now, once stories exist, because the adapter reads its item count and
                // its pages from viewModel.stories.
                binding.imagesViewPager.adapter = pagerAdapter
            }
            viewModel.updateCrashlyticsData(Pair(CURRENT_STORY_INDEX, previousHeadlineIndex.toString()))
            activity?.findViewById<FragmentContainerView>(R.id.trendingNewsFragment)?.visibility = View.VISIBLE
            startTimer()
        }

        // Both observers use the fragment's lifecycle rather than the view's, which is why they
        // guard binding. LiveData delivers only once the fragment is started, which is after
        // pagerAdapter below is assigned.
        viewModel.displayMode.observe(this, resultObserver)
        viewModel.stories.observe(this, storiesObserver)

        pagerAdapter = ImageViewPagerAdapter(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        binding = FragmentTrendingNewsBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        binding?.imagesViewPager?.isUserInputEnabled = false
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        // Saves the pager's page, falling back to 0 when the view is gone.
        val currentItem = binding?.imagesViewPager?.currentItem ?: 0
        outState.putInt(CURRENT_STORY_INDEX, currentItem)
        super.onSaveInstanceState(outState)
    }

    override fun onPause()
    {
        super.onPause()
        // Cancelled and cleared so that onResume sees null and starts a fresh timer, since a
        // cancelled Timer cannot be rescheduled.
        timer?.cancel()
        timer = null
    }

    override fun onResume()
    {
        super.onResume()
        // Restarts auto-advance only when a view exists, legacy mode is off, no timer is running
        // and headlines have been built; otherwise storiesObserver starts it when stories arrive.
        if (binding != null && !MyNewsApp.inLegacyMode() && timer == null && binding?.headlineList?.childCount != 0)
        {
            startTimer()
        }
    }

    /**
     * Inner so that it reads the live stories list from the view model; pages map one-to-one to
     * stories, including the last one, which has no headline.
     */
    private inner class ImageViewPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa)
    {
        override fun getItemCount(): Int = viewModel.stories.value?.size ?: 0

        override fun createFragment(position: Int): Fragment
        {
            val storyId = viewModel.stories.value?.get(position)?.id
            // Passes the first slideshow image link, or null when there is none.
            val imageLink = viewModel.stories.value?.get(position)?.imageLinksSlideshow?.getOrNull(0)
            return TrendingNewsImageFragment.newInstance(storyId, imageLink)
        }
    }

    private fun createHeadlines(stories: List<MyNews360Story>)
    {
        // Builds one headline per story except the last, so 5 stories yield headlines 0 to 3, and
        // index 3, the last one created, hides its divider.
        stories.forEachIndexed { index, story ->
            if (index < stories.size - 1)
            {
                val title = story.title
                val headline = TrendingNewsHeadline(story.id, title, requireActivity())
                if (index == (stories.size - 2))
                {
                    headline.hideDivider()
                }
                binding?.headlineList?.addView(headline)
            }
            else
            {
                // Non-local return out of createHeadlines; the last story is the final element
                // anyway, so nothing further is skipped.
                return
            }
        }
    }

    private fun setCurrentItem(item: Int)
    {
        viewModel.updateCrashlyticsData(Pair(CURRENT_STORY_INDEX, item.toString()))

        var previousValue = 0
        binding?.let { currentBinding ->
            ValueAnimator.ofInt(0, currentBinding.imagesViewPager.width * (item - currentBinding.imagesViewPager.currentItem)).apply {
                addUpdateListener {
                    val currentValue = it.animatedValue as Int
                    // fakeDragBy takes a relative offset, so each frame sends only the change
                    // since the previous frame, negated.
                    val currentPixels = (currentValue - previousValue).toFloat()
                    currentBinding.imagesViewPager.fakeDragBy(-currentPixels)
                    previousValue = currentValue
                }
                addListener(object : Animator.AnimatorListener
                {
                    override fun onAnimationStart(animator: Animator)
                    {
                        currentBinding.imagesViewPager.beginFakeDrag()
                        // A target page with a headline gets that headline highlighted. The last
                        // page has none, so with 5 stories a move to page 4 highlights headline 0
                        // instead, matching the jump back to page 0 at the end.
                        if (viewModel.stories.value != null && item < viewModel.stories.value!!.size - 1)
                        {
                            if (previousHeadlineIndex > -1)
                            {
                                (currentBinding.headlineList[previousHeadlineIndex] as TrendingNewsHeadline).removeHighlight()
                            }
                            (currentBinding.headlineList[item] as TrendingNewsHeadline).highlight()
                            previousHeadlineIndex = item
                        }
                        else
                        {
                            (currentBinding.headlineList[previousHeadlineIndex] as TrendingNewsHeadline).removeHighlight()
                            (currentBinding.headlineList[0] as TrendingNewsHeadline).highlight()
                            previousHeadlineIndex = 0
                        }
                    }

                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator)
                    {
                        currentBinding.imagesViewPager.endFakeDrag()
                        // After landing on the last page, the pager jumps to page 0 without
                        // animation, so the next tick continues from the start.
                        if (viewModel.stories.value != null && item == viewModel.stories.value!!.size - 1)
                        {
                            currentBinding.imagesViewPager.setCurrentItem(0, false)
                        }
                    }
                })
                interpolator = AccelerateDecelerateInterpolator()
                duration = 700
                start()
            }
        }
    }

    private fun startTimer()
    {
        // Timer callbacks run on a background thread, so the page change is posted to the UI
        // thread. Once the fragment is detached, activity is null and that tick is dropped.
        timer = Timer().apply {
            schedule(object : TimerTask()
            {
                override fun run()
                {
                    activity?.runOnUiThread {
                        setCurrentItem((binding?.imagesViewPager?.currentItem ?: 0) + 1)
                    }
                }
            }, TIMER_DELAY, TIMER_DELAY)
        }
    }
}
