/*
 * Shows one photo tile on the home screen, sized from its arguments, that reports a tap by passing
 * its data bundle to the listener. If a bitmap is supplied it is shown as a still image; otherwise
 * the tile runs a slideshow over album images. onCreate reads the values that newInstance stored
 * in the arguments, and onViewCreated chooses between the two modes. In the slideshow, update
 * fetches an image on the IO dispatcher and hands it to Glide on the main thread. Each fade-in
 * leads to a fade-out, whose end calls update again, so the cycle repeats while the view exists.
 */
package com.quavazo.mynews360

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.quavazo.mynews360.api.Album
import com.quavazo.mynews360.databinding.FragmentHomeScreenPhotoBlockBinding
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.ImageSize

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These argument keys are shared by newInstance, which writes them, and onCreate, which reads
 * them, so both must use the same key for each value.
 */
private const val HEIGHT = "height"
private const val WIDTH = "width"
private const val IMAGE = "image"
private const val DATA = "data"


class HomeScreenPhotoBlockFragment : HomeScreenFragment() {

    private var _binding: FragmentHomeScreenPhotoBlockBinding? = null
    /**
     * Valid only from onCreateView until onDetach clears _binding; reading it outside that window
     * throws because of the non-null assertion.
     */
    internal val binding get() = _binding!!
    private var height = 0
    private var width = 0
    private var data: Bundle? = null
    /**
     * Filled on the first update and then reused; it stays empty if no downloaded album has
     * images, so every later update downloads again.
     */
    private var albums = arrayListOf<Album>()
    /**
     * Holds either the still image passed in the arguments or the most recently downloaded slide.
     */
    internal var mediaBitmap: Bitmap? = null
    /**
     * Index of the next album to show; it is advanced on the main thread after each load attempt
     * and wrapped in update.
     */
    internal var currentPos: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            data = it.getBundle(DATA)
            width = it.getInt(WIDTH)
            height = it.getInt(HEIGHT)
            mediaBitmap = it.getParcelable(IMAGE)
        }
    }

    override fun onDetach() {
        super.onDetach()
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeScreenPhotoBlockBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Width and height come from the arguments and are 0 when no arguments were set.
        view.layoutParams = LinearLayout.LayoutParams(width, height)
        view.setOnClickListener {
            listener?.onBlockClicked(data!!)
        }
        // A supplied bitmap is shown once with no animation and no album download.
        if (mediaBitmap != null) {
            Glide.with(this).load(mediaBitmap).into(binding.image)
        } else  {
            // fade in pics
            val fadein = AlphaAnimation(0f, 1f).apply {
                duration = 3000L
            }
            // Timing: the fade-in lasts 3 s, the image then stays fully visible for 5 s because of
            // startOffset, and the fade-out takes 3 s, so each slide lasts about 11 s plus
            // download time.
            val fadeout = AlphaAnimation(1f, 0f).apply {
                duration = 3000L
                startOffset = 5000L
            }

            fadein.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation?) {
                    binding.image.startAnimation(fadeout)
                }
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    binding.image.visibility = View.VISIBLE
                }
            })

            fadeout.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {}

                // Hiding the image and calling update here is what starts the next slide in the
                // loop.
                override fun onAnimationEnd(animation: Animation?) {
                    binding.image.visibility = View.GONE
                    update(fadein)
                }
            })
            // Starts the first slide; the fade-in itself begins only after Glide has delivered the
            // bitmap.
            update(fadein)
        }
    }

    /** here we get the image for the Gallery block */
    fun update(fadein: Animation) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // get images if empty
            if (albums.size == 0) {
                albums = Album.download(false, 0, 4)
                // check if album has any images, filter out those that don't
                for (x in albums.size - 1 downTo 0) {
                    if (!albums[x].hasImages()) {
                        albums.removeAt(x)
                    }
                }
            }

            // early exit if we have no albums or images
            if (albums.size == 0) {
                return@launch
            }

            // reset counter if we are past the last album
            if (currentPos > albums.size - 1) { currentPos = 0 }

            // get bitmap from album
            mediaBitmap = albums[currentPos].downloadAsBitmap(
                ImageSize.MEDIUM_96.toInt(), DownloadOptions.checkDisc()
            )

            // apply pic into imageview
            withContext(Dispatchers.Main) {
                // The download can finish after the view is destroyed, so the load is skipped when
                // view is null.
                if (mediaBitmap != null && view != null) {
                    Glide.with(this@HomeScreenPhotoBlockFragment).asBitmap().load(mediaBitmap)
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Bitmap>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                            override fun onResourceReady(
                                resource: Bitmap?,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Bitmap>?,
                                dataSource: com.bumptech.glide.load.DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Starting the fade-in here keeps the new picture from appearing
                                // before it is in the ImageView; returning false lets Glide still
                                // set the bitmap on the target.
                                binding.image.startAnimation(fadein)
                                return false
                            }
                        })
                        .into(binding.image)
                }
                // Advances even when the bitmap was null, so an album that yields no image is
                // passed over on the next cycle.
                currentPos++
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment HomeScreenPhotoBlockFragment.
         */
        @JvmStatic
        fun newInstance(
            image: Bitmap?,
            height: Int,
            width: Int,
            data: Bundle?
        ) : HomeScreenPhotoBlockFragment {
            return HomeScreenPhotoBlockFragment().apply {
                arguments = Bundle().apply {
                    putInt(HEIGHT, height)
                    putInt(WIDTH, width)
                    putParcelable(IMAGE, image)
                    putBundle(DATA, data)
                }
            }
        }
    }
}
