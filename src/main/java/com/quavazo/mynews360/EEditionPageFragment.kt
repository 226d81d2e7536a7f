/*
 * Shows one e-edition page inside the reader's pager. It renders the page as a PDF through
 * Pdfium-backed decoders, or as a JPEG downloaded with Glide when the view model asks for it or
 * the PDF fails to load. onCreate subscribes to the page view model's pdf, useJpeg, ad and
 * pageLinks LiveData, and those observers write into the view binding. The binding exists only
 * between onCreateView and onDestroyView, so every use of it is guarded. The page view model is
 * built from the activity-scoped reader view model's pages, interstitial ad and memory flag.
 * Single taps are matched against the page links to open a story or jump to another page, and
 * onPause and onResume free and reload images when memory is being reduced.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.databinding.EEditionPageFragmentBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PdfiumDecoder
import com.quavazo.mynews360.logic.PdfiumRegionDecoder
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.viewmodel.EEditionPageViewModel
import com.quavazo.mynews360.viewmodel.EEditionPageViewModelFactory
import com.quavazo.mynews360.viewmodel.EEditionReaderViewModel

import java.io.File

private const val ARG_INDEX = "index"
private const val ARG_PUBLICATION_ID = "pub_id"
private const val CURRENT_PAGE_TYPE = "Current_Page_Type"

class EEditionPageFragment : Fragment() {

    /**
     * Read once, on first access, from the arguments written by newInstance; falls back to 0 only
     * when the fragment has no arguments at all.
     */
    private val index by lazy { arguments?.getInt("index") ?: 0 }
    /**
     * Non-null only while the fragment has a view; onDestroyView clears it, so observers and
     * callbacks that fire later do nothing.
     */
    private var binding: EEditionPageFragmentBinding? = null
    /**
     * When true, the next onResume calls loadPage. onPause sets it after recycling the shown
     * image, and onCreate seeds it from reduceMemoryUsage.
     */
    private var reloadPage = false
    /**
     * Set just before a story is launched, so the onPause that follows keeps the page image;
     * onResume clears it again.
     */
    private var storyLinkTapped = false

    /**
     * Shared with the host activity and every sibling page. Its factory is taken from
     * EEditionReaderActivity, so the cast throws if any other activity hosts this fragment.
     */
    private val activityViewModel: EEditionReaderViewModel by activityViewModels {
        (requireActivity() as EEditionReaderActivity).viewModelFactory
    }

    /**
     * The factory runs on first access. It passes the page at index from the reader's pages list
     * (null if that list is not loaded yet) and an empty publication id if the argument is
     * missing.
     */
    internal val fragmentViewModel: EEditionPageViewModel by viewModels {
        EEditionPageViewModelFactory(
            requireActivity().application, index, arguments?.getString("pub_id") ?: "",
            activityViewModel.pages.value?.get(index), activityViewModel.interstitialAd,
            activityViewModel.reduceMemoryUsage
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With reduced memory, the first onResume loads the page. Otherwise, onResume loads only
        // after a recycle in onPause or after the not-available message was shown.
        reloadPage = activityViewModel.reduceMemoryUsage

        // The decoder factories are installed before setImage, so this image is decoded with them;
        // both are given the same file and page 0.
        val pdfObserver = Observer<File> { pdf ->
            activityViewModel.updateCrashlyticsData(Pair("Current_Page_Type", "pdf"))
            binding?.let { binding ->
                binding.pdfView.visibility = View.VISIBLE
                val source = ImageSource.uri(pdf.absolutePath)
                binding.pdfView.setBitmapDecoderFactory { PdfiumDecoder(0, pdf, 4F)}
                binding.pdfView.setRegionDecoderFactory { PdfiumRegionDecoder(0, pdf, 4F)}
                binding.pdfView.setImage(source)
            }
        }

        // Only a true value triggers the JPEG path; false is ignored.
        val useJpegObserver = Observer<Boolean> { useJpeg ->
            if (useJpeg) {
                loadAndDisplayJpeg()
            }
        }

        // The ad view is added straight into the fragment's root, which must be a FrameLayout for
        // the cast to succeed.
        val adObserver = Observer<PublisherAdView> { ad ->
            activityViewModel.updateCrashlyticsData(Pair("Current_Page_Type", "ad"))
            binding?.progressBar?.visibility = View.GONE
            (view as FrameLayout).addView(ad)
        }

        // Both views get the same list, so hit-testing works whichever view ends up showing the
        // page; null clears the links on both.
        val pageLinksObserver = Observer<List<Link>?> { links ->
            binding?.let { binding ->
                binding.pdfView.pageLinks = links
                binding.jpegView.pageLinks = links
            }
        }

        // The fragment itself, not viewLifecycleOwner, owns these observers. They are registered
        // once per fragment instance and outlive recreated views, which is why each one checks
        // binding.
        with (fragmentViewModel) {
            pdf.observe(this@EEditionPageFragment, pdfObserver)
            useJpeg.observe(this@EEditionPageFragment, useJpegObserver)
            ad.observe(this@EEditionPageFragment, adObserver)
            pageLinks.observe(this@EEditionPageFragment, pageLinksObserver)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Not attached here; the fragment manager adds the returned root to the container.
        binding = EEditionPageFragmentBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val div = if (activityViewModel.reduceMemoryUsage) 4 else 2 // Lower tile resolution when reducing memory usage

        // Worked values: at densityDpi 480, the tile dpi is 240 with div 2 or 120 with div 4, and
        // the minimum dpi is 240. At densityDpi 160, both divisors give values below 120, so tile
        // dpi is raised to 120, and the minimum dpi is raised from 80 to 160.
        binding?.let { binding ->
            binding.pdfView.setMinimumTileDpi((resources.displayMetrics.densityDpi /
                    div).coerceIn(120, 240))
            binding.pdfView.setMinimumDpi((resources.displayMetrics.densityDpi /
                    2).coerceIn(160, 240))
            // Starts pinned to the top-left until onReady knows the page's orientation.
            binding.pdfView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
            binding.pdfView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER)
            binding.pdfView.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
                // Pages at least as wide as they are tall switch to CENTER_INSIDE and are reset,
                // so the whole page fits. Portrait pages keep START, and their current scale and
                // center are stored in the view model so that onPause can restore them later.
                override fun onReady() {
                    if (binding.pdfView.sWidth >= binding.pdfView.sHeight) {
                        binding.pdfView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                        binding.pdfView.resetScaleAndCenter()
                    } else {
                        fragmentViewModel.center = binding.pdfView.center
                        fragmentViewModel.scale = binding.pdfView.scale
                        binding.pdfView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                    }
                    binding.progressBar.visibility = View.GONE
                    binding.pageNotAvailable.visibility = View.GONE
                }

                // A PDF failure falls back to the JPEG; the not-available message appears only if
                // the JPEG also fails.
                override fun onImageLoadError(e: Exception?) {
                    e?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                    binding.pdfView.visibility = View.GONE
                    loadAndDisplayJpeg()
                }

                // Tile failures are only recorded; the already shown image stays.
                override fun onTileLoadError(e: Exception?) {
                    e?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                }
            })
            // Same sizing rules as the PDF view, so both render paths behave alike.
            binding.jpegView.setMinimumTileDpi((resources.displayMetrics.densityDpi /
                    div).coerceIn(120, 240))
            binding.jpegView.setMinimumDpi((resources.displayMetrics.densityDpi /
                    2).coerceIn(160, 240))
            binding.jpegView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START)
            binding.jpegView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER)
            binding.jpegView.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
                override fun onReady() {
                    if (binding.jpegView.sWidth >= binding.jpegView.sHeight) {
                        binding.jpegView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
                        binding.jpegView.resetScaleAndCenter()
                    } else {
                        fragmentViewModel.center = binding.jpegView.center
                        fragmentViewModel.scale = binding.jpegView.scale
                        binding.jpegView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                    }
                    binding.progressBar.visibility = View.GONE
                    binding.pageNotAvailable.visibility = View.GONE
                }

                // Last fallback failed. Showing pageNotAvailable also makes the next onResume
                // retry loadPage.
                override fun onImageLoadError(e: Exception?) {
                    e?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                    binding.jpegView.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                    binding.pageNotAvailable.visibility = View.VISIBLE
                }

                override fun onTileLoadError(e: Exception?) {
                    e?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                }
            })
        }

        // One detector serves both views. onSingleTapConfirmed fires only once a double tap is
        // ruled out, so double-tap zoom never also follows a link. The x and y are in the touched
        // view's coordinates.
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                getTappedLink(e.x, e.y)?.let { link -> processTappedLink(link) }
                // Reports the tap as handled even when no link was hit.
                return true
            }
        })

        // Each listener returns the detector's result, so the view still pans and zooms whenever
        // the detector leaves an event unconsumed.
        binding?.let { binding ->
            binding.pdfView.setOnTouchListener(View.OnTouchListener { _, event ->
                detector.onTouchEvent(event)
            })
            binding.jpegView.setOnTouchListener(View.OnTouchListener { _, event ->
                detector.onTouchEvent(event)
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Frees the bitmap of the PDF view if it holds an image, otherwise that of the JPEG view,
        // before dropping the binding.
        binding?.let { binding ->
            if (binding.pdfView.isImageLoaded) {
                binding.pdfView.recycle()
            } else if (binding.jpegView.isImageLoaded) {
                binding.jpegView.recycle()
            }
        }
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // Skipped when leaving for a story, so the page is intact on return.
        if (!storyLinkTapped) {
            binding?.let { binding ->
                if (activityViewModel.reduceMemoryUsage) {
                    if (binding.pdfView.visibility == View.VISIBLE && binding.pdfView.isImageLoaded) {
                        binding.pdfView.recycle()
                        binding.pdfView.visibility = View.GONE
                        binding.progressBar.visibility = View.VISIBLE
                        reloadPage = true
                    } else if (binding.jpegView.visibility == View.VISIBLE && binding.jpegView.isImageLoaded) {
                        binding.jpegView.recycle()
                        binding.jpegView.visibility = View.GONE
                        binding.progressBar.visibility = View.VISIBLE
                        reloadPage = true
                    }
                } else {
                    // Without memory reduction, the page returns to its start position: fitted if
                    // landscape, or the scale and center saved in onReady if portrait.
                    if (binding.pdfView.isImageLoaded) {
                        if (binding.pdfView.sWidth >= binding.pdfView.sHeight) {
                            binding.pdfView.resetScaleAndCenter()
                        } else {
                            binding.pdfView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                        }
                    } else if (binding.jpegView.isImageLoaded) {
                        if (binding.jpegView.sWidth >= binding.jpegView.sHeight) {
                            binding.jpegView.resetScaleAndCenter()
                        } else {
                            binding.jpegView.setScaleAndCenter(fragmentViewModel.scale, fragmentViewModel.center)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Local copy so the nullable property can be smart-cast.
        val binding = binding
        // Reloads after a recycle in onPause, or to retry a page that last ended with the
        // not-available message.
        if (binding != null && (reloadPage || binding.pageNotAvailable.visibility == View.VISIBLE)) {
            binding.progressBar.visibility = View.VISIBLE
            fragmentViewModel.loadPage()
            reloadPage = false
        }
        storyLinkTapped = false
        // Tracking runs on every resume, with the reader's rundate. The crash keys then record
        // this page's index and its id, or an empty string if there is no page.
        fragmentViewModel.page?.track(activityViewModel.rundate)
        val page = fragmentViewModel.page
        activityViewModel.updateCrashlyticsData(
            Pair("Current_Page_Index", fragmentViewModel.index.toString()),
            Pair("Current_Page_Id", page?.id ?: ""))

    }

    internal fun loadAndDisplayJpeg() {
        activityViewModel.updateCrashlyticsData(Pair("Current_Page_Type", "jpeg"))
        binding?.let { binding ->
            binding.jpegView.visibility = View.VISIBLE
            // Glide ties the download to this fragment's lifecycle. The URL asks for the portal's
            // maximum e-edition size, and errors show up through jpegView's listener above.
            Glide.with(this).download(GlideUrl(fragmentViewModel.page?.getImageUrl(PortalSettings.getEeditionMaxSize().toInt())))
                .into(SubsamplingScaleImageViewTarget(binding.jpegView))
        }
    }

    /**
     * Hit-tests view coordinates against each link's rectangle on the PDF view if it holds an
     * image, else on the JPEG view. Returns the first match in list order, or null when there is
     * no view, no links or no hit. The activity also calls this for its tap bars.
     */
    fun getTappedLink(x: Float, y: Float): Link? {
        binding?.let { binding ->
            if (binding.pdfView.isImageLoaded) {
                binding.pdfView.pageLinks?.forEach { link ->
                    if (binding.pdfView.getRectangle(link).contains(x, y)) {
                        return link
                    }
                }
            } else {
                binding.jpegView.pageLinks?.forEach { link ->
                    if (binding.jpegView.getRectangle(link).contains(x, y)) {
                        return link

                    }
                }
            }
        }
        return null
    }

    private fun processTappedLink(link: Link) {
        // A story link opens only if the reader already holds that story; otherwise the tap does
        // nothing.
        if (link.type == Link.LinkType.STORY.linkTypeValue) {
            val story = activityViewModel.allStories.get(link.target)
            if (story != null) {
                // Set before launching, so this page's onPause keeps its image.
                storyLinkTapped = true
                MyNewsApp.setCurrentStoryReaderList(arrayListOf<Story>(story))
                val bundle = Bundle()
                bundle.putString("com.quavazo.mynews360.StoryId", link.target)
                GTracker.forMyNews(Tracking.NameMyNews.STORY_READER).addTo(bundle)
                ActivityLauncher.launchWithBackstack(activity, StoryActivity::class.java, bundle)
            }
        } else if (link.type == Link.LinkType.JUMP.linkTypeValue) {
            // A jump link switches the pager, without animation, to the first page whose id equals
            // the link target; if no page matches, nothing happens.
            val pages = activityViewModel.pages.value
            if (pages != null && pages.isNotEmpty()) {
                for (i in pages.indices) {
                    if (pages[i] != null && pages[i]?.id == link.target) {
                        requireActivity().findViewById<ViewPager2>(R.id.pagesViewPager).setCurrentItem(i, false)
                        break
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Writes the "index" and "pub_id" keys that index and the view model factory read back.
         */
        fun newInstance(index: Int, publicationId: String) = EEditionPageFragment().apply {
            arguments = Bundle().apply {
                putInt("index", index)
                putString("pub_id", publicationId)
            }
        }
    }
}
