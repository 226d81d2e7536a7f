package com.quavazo.mynews360

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.databinding.FragmentStoryImageBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.ImageSize

//
// Shows one image of the current story's media along with its position in the list.
// Tapping the image opens the news image viewer for the story.
//
class StoryImageFragment : MyNewsFragment() {
    private var currentStory: Story? = null
    private var storyId: String = ""
    private var pos = 0
    private var listener: OnFragmentInteractionListener? = null

    private var _binding: FragmentStoryImageBinding? = null
    // This property is only valid between onCreateView and
    // onDestroy.
    private val binding get() = _binding!!
    
    override fun getTrackingName(): GTracker {
        return GTracker.doNotUseThis("NoTracky!")
    }

    /**
     * Runs again on a recreate, because the arguments set in newInstance are kept with the
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // this gets passed in during factory and is the current story id
            storyId = arguments!!.getString("CurrentStoryId", "")
            // if we have one, find it and set it.
            pos = arguments!!.getInt("Pos", 0)
            // An empty id skips the lookup and leaves currentStory null.
            if (storyId.length > 0) {
                // Null ad slots are skipped, and the first entry with the same id is used.
                for (i in 0 until MyNewsApp.getCurrentStoryReaderList().size) {
                    if (MyNewsApp.getCurrentStoryReaderList()[i] != null) {
                        if (storyId == MyNewsApp.getCurrentStoryReaderList()[i].id) {
                            currentStory = MyNewsApp.getCurrentStoryReaderList()[i]
                            break
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        _binding = FragmentStoryImageBinding.inflate(inflater, container, false)
        val view: View = binding.root
        // With no story, the view is returned with no image, count or click handler.
        if (currentStory != null) {
            // pos must be a valid index into the story's media. A null media list passes a null
            // url.
            binding.storyImage.setUrl(
                    currentStory?.media?.get(pos)?.getBitmapPath(ImageSize.MEDIUM_96),
                    true,
                    true,
                    true
            )
            binding.storyImage.visibility = View.VISIBLE
            var mediaCount = 0
            if (currentStory?.media != null) {
                mediaCount = currentStory?.media!!.size
            }
            // Shown 1-based, so pos 0 of 3 images reads "1/3". A null media list gives "1/0".
            binding.txtCount.text = "" + (pos+1) + "/" + mediaCount
            binding.storyImage.setOnClickListener {
                val args = Bundle()
                args.putString("com.quavazo.mynews360.StoryId", currentStory?.id)
                // The viewer gets the story id and this image's index under its own keys, so it
                // opens on this image.
                args.putInt("com.quavazo.mynews360.MediaIdx", pos)
                ActivityLauncher.launchWithBackstack(context, NewsImageViewerActivity::class.java, args)
            }
        }
        return view
    }

    fun onButtonPressed(uri: Uri) {
        // Does nothing while no listener is set. onDetach clears it.
        if (listener != null) {
            listener!!.onFragmentInteraction(uri)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Allows an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(storyId: String, position: Int): StoryImageFragment {
            val fragment: StoryImageFragment = StoryImageFragment()
            val args = Bundle()
            args.putString("CurrentStoryId", storyId)
            args.putInt("Pos", position)
            fragment.setArguments(args)
            return fragment
        }
    }
}
