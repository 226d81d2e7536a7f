/*
 * Shows a single story image as one page of the trending pager and opens the story when the image
 * is tapped. newInstance stores the story id and image URL in the arguments bundle, and onCreate
 * copies them into fields. onViewCreated then loads the image with Glide and attaches a click
 * listener that launches StoryActivity with the id and tracking extras.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.quavazo.mynews360.databinding.FragmentTrendingNewsImageBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking

private const val ARG_STORY_ID = "story_id"
private const val ARG_IMAGE_URL = "image_url"

/**
 * The image for a top story.
 */
class TrendingNewsImageFragment : Fragment()
{
    private var binding: FragmentTrendingNewsImageBinding? = null
    private var storyId: String? = ""
    private var imageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Arguments are null only when the fragment was built without newInstance, and the fields
        // then keep their initial values.
        arguments?.let {
            storyId = it.getString(ARG_STORY_ID)
            imageUrl = it.getString(ARG_IMAGE_URL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        binding = FragmentTrendingNewsImageBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        binding?.let {
            // Glide.with(this) ties the request to this fragment's lifecycle; fallback covers a
            // null URL and error covers a failed load, both with the same drawable.
            Glide.with(this)
                .load(imageUrl)
                .fallback(R.drawable.trending_news)
                .error(R.drawable.trending_news)
                .into(it.storyImage)
            it.storyImage.setOnClickListener { _ ->
                val extras = Bundle()
                extras.putString("com.quavazo.mynews360.StoryId", storyId)
                GTracker.for360(Tracking.Name360.STORY_READER).addTo(extras)
                ActivityLauncher.launchWithBackstack(activity, StoryActivity::class.java, extras)
            }
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        binding = null
    }

    companion object
    {
        @JvmStatic fun newInstance(storyId: String?, imageUrl: String?) =
            TrendingNewsImageFragment().apply {
                // The fragment manager restores arguments when it recreates the fragment, unlike
                // constructor parameters.
                arguments = Bundle().apply {
                    putString(ARG_STORY_ID, storyId)
                    putString(ARG_IMAGE_URL, imageUrl)
                }
            }
    }
}
