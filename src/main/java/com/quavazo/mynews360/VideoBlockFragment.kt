package com.quavazo.mynews360

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.quavazo.mynews360.api.Video
import com.quavazo.mynews360.databinding.FragmentVideoBlockBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one home-screen block whose image is either a bitmap passed in at creation or the
 * thumbnail of the first video fetched from the network.
 */
class VideoBlockFragment : HomeScreenFragment() {

    /**
     * Pixel size for the block, read from arguments in onCreate and applied as layout params in
     * onViewCreated; a missing key yields 0.
     */
    private var width: Int = 0
    private var height: Int = 0
    private var _binding: FragmentVideoBlockBinding? = null
    /**
     * Valid only between onCreateView and onDetach; reading it after _binding is cleared throws.
     */
    private val binding: FragmentVideoBlockBinding
        get() = _binding!!
    var albums = ArrayList<Video>()

    // Bundle handed to the listener when the block is clicked
    private var data: Bundle? = null
    companion object {
        @JvmStatic
        fun newInstance(image: Bitmap?, height: Int, width: Int, data: Bundle?): VideoBlockFragment {
            return VideoBlockFragment().apply {
                arguments = Bundle().apply {
                    putInt("height", height)
                    putInt("width", width)
                    putParcelable("image", image)
                    putBundle("data", data)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            data = it.getBundle("data")
            width = it!!.getInt("width")
            height = it!!.getInt("height")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentVideoBlockBinding.inflate(inflater, container, false)
        var view = binding.root
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Releases the inflated views, so any later use of binding fails.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Overrides the inflated layout params so the block takes exactly the requested width and
        // height.
        view.layoutParams = LinearLayout.LayoutParams(width, height)
        view.setOnClickListener {
            // A click passes the bundle given to newInstance on to the listener.
            listener?.onBlockClicked(data!!)
        }

        // A supplied bitmap takes priority and skips the network request entirely.
        if (arguments?.getParcelable<Bitmap>("image") != null) {
            Glide.with(this)
                .load(arguments?.getParcelable<Bitmap>("image") ?: null)
                .into(binding.image)
        } else {
            // Asynchronously load the thumbnail of the latest video
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher inside the view's lifecycle scope, so the work is
                // cancelled when the view is destroyed.
                albums = Video.downloadRecent(0,1)

                // Switch back to the main thread to update the UI with the image
                if (albums.size > 0) {
                    // Glide and the image view must be used on the main thread.
                    withContext(Dispatchers.Main) {
                        Glide.with(this@VideoBlockFragment)
                            .load(albums[0].thumbnailLink)
                            .into(binding.image)
                    }
                }
            }
        }
    }
}
