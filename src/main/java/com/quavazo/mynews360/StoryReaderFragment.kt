/*
 * Displays one story from the app-wide reader list as a pager page and lets the user share it,
 * hear it read aloud and follow links in it. onCreate picks the story by the position argument.
 * onCreateView wires sharing and text-to-speech, and downloads the full story in the background
 * when a MyNews360Story has no body. loadStory then builds an HTML page with an optional ad slot
 * and a source link, loads it into the WebView and switches the header views between full, preview
 * and error states. MyWebViewClient routes link taps to sign-in, reload, in-app screens or an
 * external app. _currentStory is shared by all of these paths.
 */
package com.quavazo.mynews360

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.coroutineScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.databinding.FragmentStoryreaderBinding
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.User
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.mtsapi.StoryPortal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * Shows a single story; used as a page of the StoryReaderPager ViewPager2.
 * Use the [StoryReaderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class StoryReaderFragment : MyNewsFragment() {
    /**
     * Only read by onButtonPressed and cleared in onDetach; it stays null until something assigns
     * it.
     */
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var main: View
    /**
     * Created in onCreateView by createTextToSpeech; killTextToSpeech shuts it down and nulls it
     * in onDestroy.
     */
    private var _tts: TextToSpeech? = null
    /**
     * Evaluated once per instance. loadDataWithBaseURL uses it as the page base, and urlLoading
     * strips a prefix of its length from tapped URLs.
     */
    private val _baseUrl = if (AppMts.isEnabled()) AppMts.getUrlFormatted() else App360.getUrlMediaFormatted()
    /**
     * Index into MyNewsApp's reader list. It is also used to write a downloaded story back to that
     * list.
     */
    private var _currentPos = 0
    private var _binding: FragmentStoryreaderBinding? = null
    private var _bodyView: WebView? = null
    /**
     * Null when the position is outside the list or a download returned null; loadStory then shows
     * the error view. The background download replaces it.
     */
    var _currentStory: Story? = null
    /**
     * Reset to empty by every loadStory call and written just before the body.
     */
    private var _storyBodyAdPrePend: String? = null
    private lateinit var imagesPager: ViewPager2
    /**
     * True when the last load showed only a filtered preview; onResume then rebuilds the page.
     */
    private var wasHidden = false

    /**
     * Throws if used before onCreateView or after onDestroy has nulled _binding.
     */
    private val binding get() = _binding !!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            _currentPos = it.getInt(ARG_POS, 0)
        }
        // The size check keeps an out-of-range position from throwing. For example, with 3 stories
        // and position 3, _currentStory stays null.
        if (MyNewsApp.getCurrentStoryReaderList().isNotEmpty() && MyNewsApp.getCurrentStoryReaderList().size > _currentPos) {
            _currentStory = MyNewsApp.getCurrentStoryReaderList()[_currentPos]
        }
    }

    override fun onDestroy() {
        // Must run before _binding is nulled, because stopTextToSpeech resets the play button icon
        // through binding.
        killTextToSpeech()
        _binding = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        // A page that only showed a preview is rebuilt each time the fragment resumes.
        if (wasHidden) loadStory()
        super.onResume()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentStoryreaderBinding.inflate(inflater, container, false)
        main = binding.root
        // When sharing is allowed, the button is only enabled here; its visibility is later set by
        // showStoryInfo or previewStory.
        if (PortalSettings.storySharingDisabled()) {
            binding.ivShareBtn.visibility = View.GONE
        } else {
            binding.ivShareBtn.isEnabled = true
        }
        // Sends the title as subject and the share URL as text. trackShare runs once the chooser
        // has been started.
        binding.ivShareBtn.setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, _currentStory?.title)
            shareIntent.putExtra(Intent.EXTRA_TEXT, _currentStory?.shareUrl)
            startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.sharevia)))
            _currentStory?.trackShare()
        }
        createTextToSpeech()
        // Stays disabled until the TextToSpeech init callback succeeds and enables it.
        binding.playbtn.isEnabled = false
        // Only a MyNews360Story without a body is downloaded; every other story renders straight
        // away.
        if (_currentStory is MyNews360Story) {
            if (!(_currentStory as MyNews360Story).hasBody()) {
                // Runs on the IO dispatcher within the fragment lifecycle scope. The StoryPortal
                // check comes first, so it takes precedence over the general MyNews360Story
                // download.
                lifecycle.coroutineScope.launch(Dispatchers.IO) {
                    if (_currentStory is StoryPortal) {
                        _currentStory = StoryPortal.downloadById((_currentStory as StoryPortal).idNum)
                    } else if (_currentStory is MyNews360Story) {
                        _currentStory = MyNews360Story.downloadStory((_currentStory as MyNews360Story).idNum)
                    }
                    // A non-null result is stored back into the shared list so the position keeps
                    // the full story. A null result leaves the list unchanged and leads to the
                    // error view.
                    if (_currentStory != null) MyNewsApp.updateStoryInReaderList(_currentPos, _currentStory)
                    // loadStory touches views, so it is switched back to the main thread.
                    withContext(Dispatchers.Main) {
                        loadStory()
                    }
                }
            } else loadStory()
        } else loadStory()
        return main
    }

    fun loadStory() {
        binding.storyError.visibility = View.GONE
        if (_currentStory == null) {
            showError()
            return
        }
        // A new adapter is attached on every call. The image pager is shown only when the story
        // has media.
        val storyImageAdapter = StoryImageAdapter(this)
        imagesPager = main.findViewById(R.id.imagesPager)
        imagesPager.adapter = storyImageAdapter
        imagesPager.visibility = View.GONE
        if (_currentStory!!.hasMedia()) imagesPager.visibility = View.VISIBLE
        binding.wvNewsFragmentBody.webViewClient = MyWebViewClient()
        val settings: WebSettings = binding.wvNewsFragmentBody.settings
        // JavaScript is on so that the Google Publisher Tag ad script in the head can run.
        settings.javaScriptEnabled = true
        settings.defaultFontSize = PortalSettings.getStoryReaderFontSizeSP()
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        // allow mixed HTTP and HTTPS content
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        binding.storyLayout.visibility = View.VISIBLE
        val sb = StringBuilder()
        // Paragraphs before the ad slot, 4 when unset. An ad is placed only when a news insert is
        // configured and this value is above 0.
        val adPer = PortalSettings.getUnsortedLong(PortalSettings.UnsortedPortalSetting.PARAGRAPHS_PER_AD.value, 4)
        val iNews = AdSettings.getNewsInsert(null)
        val adAtBreak = (iNews != null) && (adPer > 0)
        // getBody sets this flag. When it is set, only the preview layout is shown and wasHidden
        // triggers a reload on resume.
        val wasFiltered = AtomicBoolean()
        var body = _currentStory?.getBody(requireActivity().applicationContext, wasFiltered)
        // Screen width divided by getDIP(1), truncated, minus 20. For example, 1080 / 2.5 = 432,
        // giving 412. It is used as the body width and the image max width.
        var percent = (Device.getScreenSize().width / Device.getDIP(1)).toInt() -20
        if (wasFiltered.get()) {
            previewStory()
            wasHidden = true
        } else {
            showStoryInfo()
            wasHidden = false
        }
        _storyBodyAdPrePend = ""
        // Check to see if external link should be added because the source link is not in the body
        val host = if (_currentStory!!.hasSourceLink()) Uri.parse(_currentStory?.sourceLink).host else null
        val addExternLinkForHostName = (host != null) && !body!!.contains(host)
        if (adAtBreak) {
            val adSlot = "\t<div id='newsInsert1' class='adSlot' style='margin: 10px; text-align: center;'>" +
                    "\t\t<script type='text/javascript'>googletag.display('newsInsert1');</script>" +
                    "\t</div>"
            // Splitting on "</p>" and adding it back to every piece keeps the paragraphs. For
            // example, "<p>a</p><p>b</p>" gives "<p>a", "<p>b" and "", which become three pieces.
            var pList = body!!.split("</p>").toTypedArray() // not all bodies have a </p> at the end, this fixes
            val bList = StringBuilder()
            // With two pieces or fewer, the body is split again on "<br>", and every piece not
            // ending in "</p>" gets "<br>" back. For example, "x<br>y" becomes "x<br>" and
            // "y</p>".
            if (pList.size <= 2) {
                // really bad news body, put <br> in at some point
                val lst = ArrayList<String>()
                for (i in pList.indices) {
                    pList[i] = pList[i] + "</p>"
                    val ft = pList[i].split("<br>").toTypedArray()
                    lst.addAll(ft.asList())
                }
                pList = Array(lst.size) { "" }
                for (i in pList.indices) {
                    pList[i] = lst[i]
                    if (!pList[i].endsWith("</p>")) pList[i] = pList[i] + "<br>"
                }
            } else {
                for (i in pList.indices) {
                    pList[i] = pList[i] + "</p>"
                }
            }
            // The slot goes before the piece at index adPer, that is, after adPer pieces. With
            // adPer 4 and only 4 pieces, no slot is written.
            for (i in pList.indices) {
                if (i.toLong() == adPer) {
                    bList.append(adSlot)
                }
                bList.append(pList[i])
            }
            body = bList.toString()
        }
        sb.append("<html>")
        sb.append("<head>")
        // The slot is defined with the insert's unit id and size on the div id "newsInsert1", the
        // same id the adSlot markup uses. Target keys and values are placed unescaped inside JS
        // string literals.
        if (adAtBreak) {
            val adInfo = iNews!!.unitId
            val size = iNews.size!!
            sb.append("\t<script src='https://www.googletagservices.com/tag/js/gpt.js'></script>")
            sb.append("")
            sb.append("\t<script type='text/javascript'>")
            sb.append("\t\tvar gptadslots = [];")
            sb.append("\t\tgptadslots[0] = googletag.defineSlot('$adInfo', [" + size.width + ", " + size.height + "], 'newsInsert1');")
            for (i in iNews.targets.entries) sb.append("\tgptadslots[0].setTargeting('" + i.key + "', '" + i.value + "');")
            sb.append("\t\tgptadslots[0].addService(googletag.pubads());")
            sb.append("")
            sb.append("\t\tgoogletag.pubads().enableSingleRequest();")
            sb.append("\t\tgoogletag.pubads().enableAsyncRendering();")
            sb.append("\t\tgoogletag.enableServices();")
            sb.append("\t</script>")
        }
        sb.append("</head>")
        // The body width and the image max width both come from percent. The style rule also
        // resets paragraph font sizes so the WebView default font size applies.
        sb.append("<body style='width: " + percent + "px;'>")
        sb.append("   <style type=\"text/css\"><!-- p { font-size: initial !important; } img { max-width: " + percent + " !important; } --></style>")
        sb.append(_storyBodyAdPrePend)
        sb.append(body)
        // The source link is HTML-encoded before it goes into the href attribute.
        if (addExternLinkForHostName) sb.append("<br>For more on this story, click <a href='" + TextUtils.htmlEncode(_currentStory?.sourceLink ?: "") + "'>here</a>.")
        sb.append("</body>")
        sb.append("</html>")
        binding.wvNewsFragmentBody.isLongClickable = true
        // The history URL is empty. Link taps from this page reach MyWebViewClient.
        binding.wvNewsFragmentBody.loadDataWithBaseURL(_baseUrl, sb.toString(), "text/html", "UTF-8", "")
        binding.tvNewsFragmentTitle.text = _currentStory?.title
        val name = _currentStory?.authorInfo?.name
        binding.tvByLine.text = name
        // Dates are formatted with this pattern by getPostDate.
        binding.tvNewsDate.text = _currentStory?.getPostDate("MMM d, yyy h:mm a")
        binding.tvSummary.text = _currentStory?.summary
        binding.wvNewsFragmentBody.visibility = View.VISIBLE
    }

    /**
     * Full view: every header view is visible except the summary and the error.
     */
    private fun showStoryInfo() {
        binding.imagesPager.visibility = View.VISIBLE
        binding.ivShareBtn.visibility = View.VISIBLE
        binding.playbtn.visibility = View.VISIBLE
        binding.tvNewsFragmentTitle.visibility = View.VISIBLE
        binding.tvByLine.visibility = View.VISIBLE
        binding.tvNewsDate.visibility = View.VISIBLE
        binding.tvSummary.visibility = View.GONE
        binding.storyError.visibility = View.GONE
    }

    /**
     * Preview: share and play are hidden and the summary is shown in place of the full story
     * controls.
     */
    private fun previewStory() {
        binding.imagesPager.visibility = View.VISIBLE
        binding.ivShareBtn.visibility = View.GONE
        binding.playbtn.visibility = View.GONE
        binding.tvNewsFragmentTitle.visibility = View.VISIBLE
        binding.tvByLine.visibility = View.VISIBLE
        binding.tvNewsDate.visibility = View.VISIBLE
        binding.tvSummary.visibility = View.VISIBLE
        binding.storyError.visibility = View.GONE
    }

    /**
     * Error: every story view is hidden and only storyError shows.
     */
    private fun showError() {
        binding.imagesPager.visibility = View.GONE
        binding.ivShareBtn.visibility = View.GONE
        binding.playbtn.visibility = View.GONE
        binding.tvNewsFragmentTitle.visibility = View.GONE
        binding.tvByLine.visibility = View.GONE
        binding.tvNewsDate.visibility = View.GONE
        binding.tvSummary.visibility = View.GONE
        binding.storyError.visibility = View.VISIBLE
    }

    // must be called on the MAIN thread
    private fun createTextToSpeech() {
        // Init completes asynchronously. On success the US locale is set; a missing or unsupported
        // language is only logged, and the button is still enabled. The click toggles: stop while
        // speaking, otherwise show the pause icon and read the plain-text body.
        _tts = TextToSpeech(activity) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = _tts !!.setLanguage(Locale.US)
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Utils.log_e("error", "This Language is not supported", false)
                }
                binding.playbtn.isEnabled = true
                binding.playbtn.setOnClickListener {
                    if (_tts !!.isSpeaking) stopTextToSpeech() else {
                        binding.playbtn.setImageResource(R.drawable.pausebtn)
                        if (_currentStory != null) {
                            readStory(_currentStory !!.bodyNoHtml, _currentStory !!.id)
                            _currentStory !!.trackTextToSpeech()
                        }
                    }
                }
            } else {
                Utils.log_e("error", "Initilization Failed!", false)
            }
        }
        // The progress listener is attached right after construction, before the init callback has
        // run.
        _tts !!.setOnUtteranceProgressListener(utteranceProgressListener)
    }
    /**
     * Each access builds a new listener. onDone posts to the UI thread and uses _binding
     * null-safely, so a callback that arrives after onDestroy changes nothing.
     */
    val utteranceProgressListener: UtteranceProgressListener
        get() = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) {
                activity?.runOnUiThread { _binding?.playbtn?.setImageResource(R.drawable.playbtn) }
            }

            override fun onError(utteranceId: String) {}
            override fun onError(utteranceId: String, errorCode: Int) {}
        }
    /**
     * Reads the engine's static per-utterance length limit on each access.
     */
    val maxSpeechInputLength: Int
        get() = TextToSpeech.getMaxSpeechInputLength()

    /**
     * Returns early when the text or id is rejected by Utils.isNEW. Otherwise it strips markup and
     * splits the text into chunks of limit minus 100 characters; for example, a limit of 4000
     * gives chunks starting at 0, 3901 and so on.
     */
    private fun readStory(storyText: String, storyId: String) {
        if (Utils.isNEW(storyText) || Utils.isNEW(storyId)) return
        val storyTxt = storyText.replace("<p>", "").replace("</p>", "").replace("&#148;", "").replace("_", "")
        val txtList = ArrayList<String>()
        var text = storyTxt
        // Each pass cuts from "<script" up to the next "</script>" and then removes the closing
        // tags.
        while (text.indexOf("<script") > -1) {
            val first = text.indexOf("<script")
            val firstSub = text.substring(first, text.indexOf("</script>", first))
            text = text.replace(firstSub, "").replace("</script>", "")
        }
        // Removes each HTML comment, including its three-character "-->" terminator.
        while (text.indexOf("<!--") > -1) {
            val first = text.indexOf("<!--")
            val firstSub = text.substring(first, text.indexOf("-->", first) + 3)
            text = text.replace(firstSub, "")
        }
        // Removes opening div tags through their ">"; closing "</div>" tags do not match "<div"
        // and remain.
        while (text.indexOf("<div") > -1) {
            val first = text.indexOf("<div")
            val firstSub = text.substring(first, text.indexOf(">", first) + 1)
            text = text.replace(firstSub, "")
        }
        // split the text into chunks the speech engine accepts
        var i = 0
        while (i < text.length) {
            if (i + maxSpeechInputLength - 100 > text.length) {
                txtList.add(text.substring(i, text.length - 1))
                break
            }
            txtList.add(text.substring(i, i + maxSpeechInputLength - 100))
            i = i + maxSpeechInputLength - 100 + 1
        }
        // The first chunk uses mode 0, which flushes the queue; the rest use mode 1 and are added
        // to it. Utterance ids run storyId_0, storyId_1 and so on.
        var qMode = 0
        var idx = 0
        for (item in txtList) {
            speak(item, qMode, storyId + "_" + idx)
            idx++
            qMode = 1
        }
    }

    private fun speak(txtToSpeech: String, qMode: Int, uID: String) {
        // Passes no parameter bundle, so only the utterance id identifies each chunk.
        _tts !!.speak(txtToSpeech, qMode, null, uID)
    }

    /**
     * Resets the icon through binding, so it must be called while the view binding exists.
     */
    fun stopTextToSpeech() {
        if (_tts != null) _tts !!.stop()
        binding.playbtn.setImageResource(R.drawable.playbtn)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Order matters: stop and reset the icon, then shut the engine down, then drop the reference.
     */
    fun killTextToSpeech() {
        stopTextToSpeech()
        if (_tts != null) _tts !!.shutdown()
        _tts = null
    }

    /**
     * Forwards the URI only when a listener has been assigned.
     */
    fun onButtonPressed(uri: Uri) {
        if (listener != null) {
            listener !!.onFragmentInteraction(uri)
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Callback for interaction events from this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    /**
     * Returns no tracker for this fragment.
     */
    override fun getTrackingName(): GTracker? {
        return null
    }

    /**
     * urlLoading always returns true, so the WebView never navigates by itself; every tap is
     * handled here.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Every reload of the story page scrolls the outer scroll view back to the top.
            binding.storyScroll.scrollTo(0,0)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return urlLoading(url)
        }

        /**
         * Both overloads funnel into urlLoading, so older and newer WebView callbacks behave the
         * same.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return urlLoading(url)
        }

        private fun urlLoading(url: String): Boolean{
            // When the user is already signed in, the login link does nothing; otherwise loadStory
            // runs after sign-in completes.
            if (url.equals("mts://login", true)) {
                if (!User.isSignedIn()) { Utils.promptToSignIn(context, SignInActivity.OnComplete { loadStory() }, null) }
            } else if (url.equals("mts://reload", true)) {
                loadStory()
            } else {
                // The prefix is stripped by length only: any URL longer than _baseUrl loses its
                // first _baseUrl.length characters. Shorter URLs are kept whole.
                val strippedUrlPath = url.substring(if (_baseUrl.length < url.length) _baseUrl.length else 0)
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                val urlParts: Array<String> = strippedUrlPath.split("/").toTypedArray()
                // For "news-category/sports/12/34", the category is first 12 and then overwritten
                // by 34; the index-4 read throws and is swallowed. An id that matches no nav item
                // falls through to the external view.
                if (urlParts.size >= 3 && strippedUrlPath.startsWith("news-category/")) {
                    var catId: Long = 0
                    try {
                        catId = urlParts[2].toLong()
                    } catch (e: Exception) {
                        // leave it at 0
                    }
                    try {
                        catId = urlParts[3].toLong()
                        if (urlParts.size >= 4) urlParts[4].toLong()
                    } catch (e: Exception) {
                        // be quiet
                    }
                    if (catId > 0) {
                        for (item in MyNewsApp.NavItems) {
                            if (item.linkItemId == catId) {
                                val bun = Bundle()
                                bun.putLong("com.quavazo.mynews360.ParentItemId", item.id)
                                GTracker.for360(Tracking.Name360.STORY_READER, item.title).addTo(bun)
                                ActivityLauncher.launchWithBackstack(context, CategoryBlockActivity::class.java, bun)
                                return true
                            }
                        }
                    }
                } else if (strippedUrlPath.startsWith("school/") && urlParts.size == 3) {
                    var catId: Long = 0
                    try {
                        catId = urlParts[1].toLong()
                    } catch (e: Exception) {
                        // leave it at 0
                    }
                    if (catId > 0) {
                        val bun = Bundle()
                        bun.putLong("schoolId", catId)
                        ActivityLauncher.launchWithBackstack(context, MyTeamsActivity::class.java, bun)
                        return true
                    }
                } else if (strippedUrlPath.startsWith("roster/") && urlParts.size == 6) {
                    var teamId: Long = -1
                    var playerId: Long = -1
                    try {
                        playerId = urlParts[5].toLong()
                        teamId = urlParts[4].toLong()
                    } catch (e: Exception) {
                        // leave it at -1
                    }
                    if (playerId > 0) {
                        val bun = Bundle()
                        bun.putLong("playerId", playerId)
                        bun.putLong("teamId", teamId)
                        ActivityLauncher.launchWithBackstack(context, PlayerActivity::class.java, bun)
                        return true
                    }
                } else if (Patterns.WEB_URL.matcher(strippedUrlPath).matches()) {
                    if (!(strippedUrlPath.startsWith("http://") || strippedUrlPath.startsWith("https://"))) {
                    }
                } else {
                    // Only URLs that do not look like web URLs are tracked as external-link views.
                    Tracking.trackScreenView(GTracker.for360(Tracking.Name360.STORY_EXTERN_LINK))
                }
                // Every case not handled above opens the original, unstripped URL with
                // ACTION_VIEW.
                startActivity(browserIntent)
            }
            return true
        }
    }

    /**
     * One page per media item, each a StoryImageFragment keyed by the story id (empty when there
     * is no story) and its position.
     */
    private inner class StoryImageAdapter(fa: MyNewsFragment) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = _currentStory?.media?.size ?: 0
        override fun createFragment(position: Int): Fragment {
            val storyId = _currentStory?.id ?: ""
            return StoryImageFragment.newInstance(storyId, position)
        }
    }

    companion object {
        /**
         * newInstance writes the position under this key, and onCreate reads it back.
         */
        private const val ARG_POS = "POS"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment StoryReaderFragment.
         */
        @JvmStatic
        fun newInstance(pos: Int) = StoryReaderFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_POS, pos)
            }
        }

    }

}
