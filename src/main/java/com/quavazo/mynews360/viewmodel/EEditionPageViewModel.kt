/*
 * Backs one e-edition slot, which is either a PDF page or, when no page is given, an interstitial
 * ad. On creation it either builds the ad view or looks for the page PDF in the file cache,
 * falling back to a background download. Results reach the UI through LiveData: pdf gets the file,
 * useJpeg turns true when no PDF bytes were obtained, and ad holds the ad view.
 */
package com.quavazo.mynews360.viewmodel

import android.app.Application
import android.graphics.PointF
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.api.Page
import com.quavazo.mynews360.data.AppDatabase
import com.quavazo.mynews360.data.repository.LinkRepository
import com.quavazo.mynews360.logic.Ad
import com.quavazo.mynews360.logic.Download
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EEditionPageViewModel(
    val app: Application,
    val index: Int,
    val publicationId: String,
    val page: Page?,
    private val interstitialAd: Ad?,
    reduceMemoryUsage: Boolean
) : AndroidViewModel(app) {

    val pdf by lazy {
        MutableLiveData<File>()
    }

    val useJpeg by lazy {
        MutableLiveData<Boolean>()
    }

    //Interstitial ad view
    val ad by lazy {
        MutableLiveData<PublisherAdView>()
    }

    private val appDb = AppDatabase.getInstance(app.applicationContext)
    private val linkRepository = LinkRepository.getInstance(appDb.linkDao())
    val pageLinks: LiveData<List<Link>> = linkRepository.getLinksForPage(page?.id ?: "")

    var center: PointF? = null
    var scale: Float = 0f

    /**
     * An ad slot loads its ad at once; a page loads now unless reduceMemoryUsage is set, in which
     * case loadPage() must be called later. With neither page nor ad, nothing is loaded.
     */
    init {
        if (page == null && interstitialAd != null) {
            loadAd()
        } else if (!reduceMemoryUsage) {
            loadPage()
        }
    }

    private fun loadTask(pageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The disk-only attempt avoids a network call when bytes are already stored; null or
            // empty data falls through to a normal download.
            var pdfImage = Page.downloadPDFImage(pageId, publicationId, DownloadOptions.discOnly())
            if (pdfImage == null || pdfImage.isEmpty()) {
                pdfImage = Page.downloadPDFImage(pageId, publicationId, null)
            }

            val newPdf = if (pdfImage != null && pdfImage.isNotEmpty()) {
                // Bytes are written to the cache and read back as a File, so loadPage() finds them
                // next time.
                val cachedFileName = Utils.createEEditionPdfFilename(publicationId, pageId)
                Download.cacheFile(pdfImage, cachedFileName)
                Download.getFile(cachedFileName)
            } else {
                null
            }

            // LiveData values are set on the main thread; a failed download switches the page to
            // the JPEG fallback.
            withContext(Dispatchers.Main) {
                if (newPdf != null) {
                    pdf.value = newPdf
                } else {
                    useJpeg.value = true
                }
            }
        }
    }

    private fun loadAd() {
        val adView = PublisherAdView(app).apply {
            adUnitId = interstitialAd?.unitId
            setAdSizes(interstitialAd?.size)
            loadAd(interstitialAd?.request)

            // The listener only logs; ad is published whether or not loading succeeds.
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Utils.log_i(":EEdition:Ads:", "Interstitial Loaded", false)
                }
                override fun onAdFailedToLoad(errorCode: Int) {
                    Utils.log_e(":EEdition:Ads:", "Failed to load Interstitial; error: $errorCode", false)
                }
            }
        }
        ad.value = adView
    }

    /**
     * Checks the cache synchronously and sets pdf directly, so call this on the main thread; a
     * cache miss starts loadTask.
     */
    fun loadPage() {
        page?.let { p ->
            val cachedFileName = Utils.createEEditionPdfFilename(publicationId, p.id)
            val localFile = Download.getFile(cachedFileName)
            if (localFile != null) {
                pdf.value = localFile
            } else {
                loadTask(p.id)
            }
        }
    }
}
