/*
 * Shows one publication's top stories as a block: a large image for the first story that has
 * media, the publication name, and a list of one-line headlines. newInstance stores the width and
 * publication id in the arguments, and onCreate reads them back. onViewCreated sizes the root view
 * to that width and starts the loader. The loader fetches stories on the IO dispatcher and
 * rebuilds the views on the main thread after each story is added. Every tap on the image or a
 * headline goes through storyClicked, which asks for sign-in and a subscription before opening the
 * story.
 */
package com.quavazo.mynews360

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.databinding.FragmentOverviewBlockLargeImageBinding
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog
import com.quavazo.mynews360.logic.SubCategorySection
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.categoryBlocks.BlockData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OverviewBlock_LargeImage : HomeScreenFragment() {
    /**
     * Serves as the root view's layout width and as the base for the image height. It stays 0 when
     * no arguments were set.
     */
    private var width = 0
    private var _binding: FragmentOverviewBlockLargeImageBinding? = null
    private var pubId = ""
    /**
     * Throws if read before onCreateView or after onDetach has cleared _binding.
     */
    private val binding get() = _binding!!


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            width = it.getInt("width")
            // A missing key gives the default rather than null, so pubId is never null.
            pubId = it.getString("PUBID", "")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // From here on, reading binding throws until onCreateView inflates the layout again.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding= FragmentOverviewBlockLargeImageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root takes exactly the width argument, and its height wraps the content.
        val params = LinearLayout.LayoutParams(
            width,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = params
        updatePubTopStories()
    }
    private fun updatePubTopStories() {
        // lifecycleScope ties this coroutine to the fragment's lifecycle. The publisher lookup and
        // the story download run off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val publisher = MyNewsApp.getPublisher(true)
            val pub = publisher.getPublicationById(pubId)
            var hadLargeImg = false
            val storyList: MutableList<Story> = ArrayList()

            // Only the first section is read. If a publication has no sections, nothing is filled
            // in.
            if(pub.sections != null && pub.sections.size != 0) {
                val section = SubCategorySection(pub.sections[0], pub.latestRundate)
                section.downloadStories()

                for (story in section.top5) {
                    // top5 may hold null entries, and these are skipped.
                    if (story == null) continue
                    story.categoryTitle = pub.name
                    // The first story with media goes to the front of the list, where the large image is shown
                    if (story.hasMedia() && !hadLargeImg) {
                        // Only the first story with media moves to the front. For example, with A
                        // (no media), B (media) and C (media), the list goes [A], then [B, A],
                        // then [B, A, C].
                        storyList.add(0, story)
                        hadLargeImg = true
                    } else {
                        storyList.add(story)
                    }
                    // The views are rebuilt after every story, so headlines show up one at a time.
                    // This is also why the headline layout is cleared below before it is refilled.
                    withContext(Dispatchers.Main) {
                        // storyList cannot be empty here because a story was just added. If no
                        // story so far has media, the image stays hidden.
                        if (storyList[0].hasMedia()) {
                            binding.storyimage.useMtsCrop(true)
                            val m = storyList[0].media
                            val bitmapPath = m?.get(0)?.getBitmapPath(ImageSize.SMALL_48)
                            // Gives a 4:3 shape, so a width of 400 leads to a height of 300.
                            binding.storyimage.height = (width / (4 / 3.0)).toInt()
                            binding.storyimage.setUrl(bitmapPath, true)
                            binding.storyimage.visibility = View.VISIBLE
                        } else {
                            binding.storyimage.visibility = View.GONE
                        }
                        // The listener is set again on every pass, so it always points at the
                        // story now at the front.
                        binding.storyimage.setOnClickListener { storyClicked(storyList[0], section) }
                        binding.navTitle.text = storyList[0].categoryTitle
                        binding.headlinesLayout.removeAllViews()
                        storyList.forEach {
                            val textView = TextView(context)
                            val textLayour = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                            ).apply {
                                topMargin = 8
                                bottomMargin = 8
                                leftMargin = 4
                                rightMargin = 4
                                gravity = Gravity.CENTER_VERTICAL
                            }
                            textView.layoutParams = textLayour
                            textView.textSize = 16f
                            textView.maxLines = 1
                            textView.ellipsize = TextUtils.TruncateAt.END

                            textView.text = it.title
                            // Here `it` is the story from forEach, not the clicked view, so each
                            // headline opens its own story.
                            textView.setOnClickListener {view -> storyClicked(it, section) }
                            binding.headlinesLayout.addView(textView)

                            // A black divider one pixel high follows every headline, including the
                            // last one.
                            val divider = View(context)
                            divider.layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                1
                            )
                            divider.setBackgroundColor(Color.parseColor("#000000"))
                            binding.headlinesLayout.addView(divider)
                        }
                    }
                }
            }
        }
    }

    fun storyClicked(story: Story, section: SubCategorySection) {
        // blockData is built before the sign-in check, so the same value is used on both paths.
        val blockData: BlockData? = BlockData.story(story)
        if (!User.isSignedIn()) {
            // If sign-in fails, nothing happens. If it succeeds, the subscription is checked just
            // as for a user who was already signed in.
            Utils.promptToSignIn(activity, object : SignInActivity.OnComplete {
                override fun done(success: Boolean) {
                    if (success) {
                        if (User.hasSubscription(pubId)) {
                            section.onItemClick(activity, blockData, true)
                        } else {
                            showNoSubscriptionPopup()
                        }
                    }
                }
            })
        } else {
            if (User.hasSubscription(pubId)) {
                section.onItemClick(activity, blockData, true)
            } else {
                showNoSubscriptionPopup()
            }
        }
    }

    private fun showNoSubscriptionPopup() {
        OkayPopUpDialog.create(activity).apply {
            build("You do not have a subscription to this publication")
            show()
        }
    }

    /**
     * The keys written here must match the ones onCreate reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(width: Int, pubId: String) =
            OverviewBlock_LargeImage().apply {
                arguments = Bundle().apply {
                    putInt("width", width)
                    putString("PUBID", pubId)
                }
            }
    }
}
