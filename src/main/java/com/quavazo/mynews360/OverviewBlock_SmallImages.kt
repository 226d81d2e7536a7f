/*
 * Shows a publication's top stories as a compact list of rows, each with a square thumbnail or a
 * blank white square next to the title, and a thin line under each row. The factory puts the
 * width, the publication id and a line limit into the arguments. onCreate reads them back, and
 * onViewCreated sizes the root view and starts loading. Loading runs on the IO dispatcher and uses
 * only the publication's first section. It then switches to the main thread to rebuild the rows.
 * Tapping a row opens the story through that section, but only for a signed-in user who has a
 * subscription to the publication.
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
import com.quavazo.mynews360.databinding.FragmentOverviewBlockSmallImagesBinding
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.ImageSize
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog
import com.quavazo.mynews360.logic.SmartImageViewDl
import com.quavazo.mynews360.logic.SubCategorySection
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.categoryBlocks.BlockData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OverviewBlock_SmallImages : HomeScreenFragment() {

    /**
     * Throws when _binding is null, which is before onCreateView runs and after onDetach clears
     * it.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentOverviewBlockSmallImagesBinding? = null


    /**
     * Width in pixels, used for the root view and for each row. It is 0 if the "width" argument is
     * missing.
     */
    var width = 0
    var pubId = ""
    var maxLines = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            width = it.getInt("width")
            // These keys must match the ones written in newInstance. If an argument is missing,
            // maxLines falls back to 1 and pubId to an empty string.
            maxLines = it.getInt("MAXLINES",1)
            pubId = it.getString("PUBID","")
        }
        
    }

    override fun onDetach() {
        super.onDetach()
        // Releases the binding here, so any later read through binding throws.
        _binding = null
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentOverviewBlockSmallImagesBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the root's layout params so the fragment is exactly width pixels wide and as
        // tall as its rows.
        view.layoutParams = LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT)
        updatePubTopStories()
    }


    /**
     * Download top stories and populate screen
     */
    private fun updatePubTopStories() {

        // download in background thread
        lifecycleScope.launch(Dispatchers.IO) {
            // The publication lookup and the story download both run off the main thread.
            val myPub = MyNewsApp.getPublisher(true).getPublicationById(pubId)
            val top5 = java.util.ArrayList<Story>()
            // Assigned only when the publication has at least one section. The click listeners
            // created below capture it.
            val section : SubCategorySection
            // populate the stories
            if(myPub.sections!=null && myPub.sections.size>0) {
                // create section  - use latest rundate for default
                section = SubCategorySection(myPub.sections[0], myPub.latestRundate)

                // download stories for section (if needed)
                section.downloadStories()

                // pick the top stories
                for(story in section.top5) {
                    // Null entries are skipped, so they are neither counted nor shown.
                    if(story==null) continue

                    // assign the main title for this section
                    story.categoryTitle = myPub.name
                    // The main-thread block runs once for each story added, and each run redraws
                    // every story collected so far. With three non-null stories it draws one row,
                    // then two, then three.
                    top5.add(story)


                    // Now UI work must be run on UI main thread
                    withContext(Dispatchers.Main) {

                        // image size is a quarter of the screen width
                        val scale = Device.getScreenSize().width * .25

                        // set the title
                        binding.navTitle.text = top5[0].categoryTitle
                        // Clears the rows from the previous pass so the rows added again below are
                        // not duplicated.
                        binding.headlinesLayout.removeAllViews()

                        // create views programmatically and set their onClick listener
                        for(story in top5) {
                            // create the small story layout
                            val smallStoryLayout = LinearLayout(context)
                            smallStoryLayout.orientation = LinearLayout.HORIZONTAL
                            // Each row gets the fragment's width and wraps its height to its image
                            // and text.
                            smallStoryLayout.layoutParams = ViewGroup.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT)

                            // add image
                            if(story.hasMedia()) {
                                val smallImv = SmartImageViewDl(context)
                                // Thumbnail side is a quarter of the screen width, truncated. A
                                // 1080-pixel-wide screen gives 270.0, so the image is a 270 by 270
                                // pixel square.
                                val smallBitmapWidth = scale.toInt()
                                smallImv.layoutParams = ViewGroup.LayoutParams(smallBitmapWidth,smallBitmapWidth)
                                smallImv.adjustViewBounds = true
                                smallImv.useMtsCrop(true)
                                // Loads the SMALL_48 bitmap path of the first media item, while
                                // the view itself stays scale pixels square.
                                smallImv.setUrl(story.media?.get(0)?.getBitmapPath(ImageSize.SMALL_48), true)
                                smallImv.visibility = View.VISIBLE
                                smallStoryLayout.addView(smallImv)
                            }
                            else {
                                // A white square of the same size keeps the titles lined up with
                                // the rows that do have images.
                                val blankBox = View(context)
                                val size = scale.toInt()
                                blankBox.layoutParams = LinearLayout.LayoutParams(size, size)
                                blankBox.setBackgroundColor(Color.parseColor("#ffffff"))
                                smallStoryLayout.addView(blankBox)
                            }

                            // add text
                            val smallStoryTextTV = TextView(context)
                            val llp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)
                            // Margins are in pixels. The text size set below, 16f, is in scaled
                            // pixels.
                            llp.topMargin = 8
                            llp.bottomMargin = 8
                            llp.leftMargin = 4
                            llp.rightMargin = 4
                            llp.gravity = Gravity.CENTER_VERTICAL
                            smallStoryTextTV.layoutParams = llp
                            smallStoryTextTV.textSize = 16f
                            // Titles longer than maxLines are cut off with an ellipsis at the end.
                            smallStoryTextTV.maxLines = maxLines
                            smallStoryTextTV.ellipsize = TextUtils.TruncateAt.END
                            smallStoryTextTV.text = story.title
                            smallStoryLayout.addView(smallStoryTextTV)



                            // add on onclick listener
                            smallStoryLayout.setOnClickListener { v: View? ->
                                val blockData: BlockData = BlockData.story(story)

                                // make sure they have a subscription
                                if (!User.isSignedIn()) {
                                    // After a successful sign-in the subscription is checked
                                    // before the story opens. A failed or cancelled sign-in does
                                    // nothing.
                                    Utils.promptToSignIn(activity, object : SignInActivity.OnComplete {
                                        override fun done(result: Boolean) {
                                            if (result) {

                                                // make sure they have a subscription
                                                if (User.hasSubscription(pubId)) {

                                                    // view the story
                                                    section.onItemClick(activity, blockData, true)
                                                }
                                                else {
                                                    showNoSubscriptionPopup()

                                                }
                                            }
                                        }
                                    })
                                }
                                else {

                                    // make sure they have a subscription
                                    if (!User.hasSubscription(pubId)) {
                                        // A signed-in user without a subscription to pubId sees
                                        // the popup and the story does not open.
                                        showNoSubscriptionPopup()
                                    }
                                    else {

                                        // The captured section opens the tapped story from the
                                        // BlockData made for it.
                                        section.onItemClick(
                                            activity,
                                            blockData,
                                            true
                                        )
                                    }
                                }


                            }

                            // add separator
                            val separator = View(context)
                            // A 1-pixel black line that spans the full width goes under every row,
                            // including the last one.
                            separator.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1)
                            separator.setBackgroundColor(Color.parseColor("#000000"))

                            // now add both views to headlines layout
                            binding.headlinesLayout.addView(smallStoryLayout)
                            binding.headlinesLayout.addView(separator)
                        }


                    }
                }
            }
        }
    }

    /**
     * Shows a single-button dialog telling the user they lack a subscription to this publication.
     */
    fun showNoSubscriptionPopup() {

        // if no subscription let them know
        val dialog = OkayPopUpDialog.create(activity)
        dialog.build("You do not have a subscription to this publication")
        dialog.show()
    }


    companion object {
        /**
         * Use this factory method to create a new instance of this fragment
         */
        @JvmStatic
        fun newInstance(width: Int, pubId:String, maxLines: Int): OverviewBlock_SmallImages {
            // Passing the values through arguments rather than setting fields directly lets them
            // reach onCreate again when the framework recreates the fragment.
            val fragment =
                OverviewBlock_SmallImages()
            val args = Bundle()
            // These keys must match the ones read in onCreate. A mismatch leaves width at 0 and
            // pubId empty.
            args.putInt("width", width)
            args.putString("PUBID",pubId)
            args.putInt("MAXLINES",maxLines)
            fragment.arguments = args

            return fragment
        }
    }
}
