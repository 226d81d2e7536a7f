/*
 * Shows a single video page inside a WebView. On creation a background thread fetches the most
 * recent video, and the result is posted back to the main thread. If a usable video id comes back,
 * the WebView is configured once and given an HTML page, built in code, that loads jQuery and the
 * widget script from the media URL. The flag from the intent picks whether AppMts or App360
 * supplies every URL and the portal id, and it also adds an analytics script block. Links inside
 * the page to a /video/player/<id>/ path are caught and rebuild the same page for that id, and
 * _currentVideoId tracks which video the share button links to.
 */
package com.quavazo.mynews360;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavazo.mynews360.api.Video;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoActivity extends MyNewsActivity
{
    private final static String TAG = "==VideoFrag==";

    /**
     * Created in onCreate and stopped with shutdownNow in onStop, which interrupts the download
     * task if it is still running.
     */
    private ExecutorService executor;

    private ProgressBar mProgressBar = null;
    private TextView mNoVideos = null;
    private WebView mWebView = null;
    /**
     * Read from the "com.quavazo.mynews360.ForMts" intent extra and defaults to false; it selects
     * between AppMts and App360 everywhere a URL or portal id is built.
     */
    private boolean mMtsVideo = false;

    private ImageView mshareButton = null;
    /**
     * Stays -1 until loadWebData first runs, then changes on every intercepted player link, so the
     * share button always uses the video now on screen.
     */
    private long _currentVideoId = -1;
    private RelativeLayout mimgholder = null;
    /**
     * Set only when the download returned a non-empty list whose first id is not -1; otherwise it
     * stays null.
     */
    private ArrayList<Video> _lstVideos = null;


    /**
     * Shows the progress bar from page start to page finish, both for the first load and for pages
     * rebuilt from intercepted links.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        /**
         * Used on API 24 and later; older devices call the String overload below, and both paths
         * go through handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl().toString());
        }

        /**
         * Example: ".../video/player/123/title" leaves "123/title" after the marker, which is cut
         * at the first slash to "123" and parsed to 123. With no slash after it, as in
         * ".../video/player/45", the whole remainder "45" is used.
         */
        private boolean handleUri(String uri) {
            // expects .../video/player/<id>/...
            int idx = uri.indexOf("/video/player/");
            if (idx > -1) {
                String lng = "";
                idx += "/video/player/".length();
                lng = uri.substring(idx);
                idx = lng.indexOf("/");
                if (idx > -1) lng = lng.substring(0, idx);

                long id = -1;
                try
                {
                    // A segment that is not a number, such as "abc", throws here; the exception is
                    // swallowed and id stays -1.
                    id = Long.parseLong(lng);
                }
                catch (Exception ex)
                {

                }

                // Zero counts as valid, but a parsed negative number such as "-5" fails this
                // check, and the URL is then left for the WebView to load.
                if (id >= 0)
                {
                    // Returning true tells the WebView the navigation was handled, so it does not
                    // follow the link; the page is rebuilt with the new id instead.
                    loadWebData(id);
                    return true;
                }

            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
           return this.handleUri(url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm)
        {
            // Sends the page's JavaScript console output to the app log under TAG; returning true
            // marks each message as handled.
            Utils.log_d(TAG, cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId(), false);
            return true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_activity);
        mMtsVideo = getIntent().getBooleanExtra("com.quavazo.mynews360.ForMts", false);

        mProgressBar = findViewById(R.id.pbProgressBar);
        mWebView = findViewById(R.id.wvWebView);
        mNoVideos = findViewById(R.id.tvNoVideos);
        mshareButton = findViewById(R.id.ivShareBtn);
        mimgholder = findViewById(R.id.imgholder);

        mshareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The link is the portal's base URL plus the current id, so it carries -1 if the
                // button is pressed before any video has loaded.
                String sharingBody = (mMtsVideo ? AppMts.getUrlFormatted() : App360.getUrlFormatted())+ "video//player//"+String.valueOf(_currentVideoId)+"//video";

                Intent sharingintent = new Intent(Intent.ACTION_SEND);
                sharingintent.setType("text/plain");

                // With no list, a generic subject from resources is used. If the first downloaded
                // video is still shown, its name goes in the subject. After a jump to another
                // video through an intercepted link, no subject is set at all.
                if (_lstVideos == null) {
                    sharingintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.video_share));
                } else if (_lstVideos.get(0).getId() == _currentVideoId) {
                    sharingintent.putExtra(android.content.Intent.EXTRA_SUBJECT, "The video: " + _lstVideos.get(0).getName() + "  has been shared with you");
                }


                sharingintent.putExtra(Intent.EXTRA_TEXT, sharingBody);
                startActivity(Intent.createChooser(sharingintent, "Share link!"));

            }
        });

        // The download runs off the main thread, and the Handler bound to the main looper brings
        // the result back so all view changes happen on the UI thread.
        executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Only element 0 of the returned list is ever used.
            ArrayList<Video> lst = Video.downloadRecent(0, 1);

            handler.post(() -> {
                // The spinner is hidden in every outcome. A null list, an empty list and a first
                // id of -1 each end the same way: the no-videos text shows and the image holder is
                // hidden.
                mProgressBar.setVisibility(View.GONE);

                if (lst == null)
                {
                    mNoVideos.setVisibility(View.VISIBLE);
                    mimgholder.setVisibility(View.GONE);
                    return;
                }
                else if (lst.size() == 0) {
                    mNoVideos.setVisibility(View.VISIBLE);
                    mimgholder.setVisibility(View.GONE);
                    return;
                }

                Video selectedVideo = lst.get(0);
                long videoId = selectedVideo.getId();

                if (videoId == -1) {
                    mNoVideos.setVisibility(View.VISIBLE);
                    mimgholder.setVisibility(View.GONE);
                    return;
                }

                mWebView.setVisibility(View.VISIBLE);
                mimgholder.setVisibility(View.VISIBLE);
                _lstVideos = lst;

                createView(videoId);
            });
        });
    }

    /**
     * Sets up the WebView a single time: page and console clients, JavaScript on, file-URL access
     * off, mixed content always allowed and a fixed user agent. It then loads the first page;
     * later links reuse this setup through loadWebData alone.
     */
    private void createView(long videoId)
    {        
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus again on each touch down or up. Returning false lets the touch
        // event continue to the WebView as normal.
        mWebView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
            }
            return false;
        });
        mWebView.setLongClickable(true);
        // While the main menu is open or the slide menu has been initialized (state inherited from
        // MyNewsActivity), the long press is consumed with haptic feedback off. Otherwise it
        // returns false so the WebView handles the long press with haptics back on.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (_mainMenuOpen || _menuSlideInitialized) {
                    //Just disable haptic feedback
                    mWebView.setHapticFeedbackEnabled(false);
                    return true;
                } else {
                    mWebView.setHapticFeedbackEnabled(true);
                    return false;
                }
            }
        });

        // load interactive widget into WebView
        loadWebData(videoId);
    }

    /**
     * Rebuilds the whole HTML document on every call, whether from createView or an intercepted
     * link, and records the id first so sharing stays in step.
     */
    private void loadWebData(long videoId)
    {
        _currentVideoId = videoId;
        String weburi = mMtsVideo ? AppMts.getUrlFormatted() : App360.getUrlFormatted();
        String mediauri = mMtsVideo ? AppMts.getUrlMediaFormatted() : App360.getUrlMediaFormatted();
        String portalid = "" + (mMtsVideo ? AppMts.getPortalId() : App360.getPortalId());
        String analyticsId = Tracking.getPublisherAnalyticsId();

        // The main widget script gets the web URI, portal id and media URI as query parameters,
        // and the same string is logged for debugging.
        String mainJs = mediauri + "js/widgets/main.js?weburi=" + weburi + "&portalid=" + portalid + "&mediauri=" + mediauri;
        Utils.log_d(TAG, mainJs, false);

        String data = "";

        data += "<!DOCTYPE html>";
        data += "<html>";
        data += "\t<head>";
        data += "\t\t<script type='text/javascript' src='" + mediauri + "js/jquery.js'></script>";
        data += "\t\t<script type='text/javascript' src='" + mainJs + "'></script>";

        // The analytics script is added only for the AppMts variant. It sets up two trackers: the
        // _gaq one runs only if _mts_analyticsId_u is non-empty, and the analytics.js one, named
        // 'second', runs only if the publisher id from Tracking is non-empty.
        if (mMtsVideo) {
            data += "\t\t<script type='text/javascript'>";
            data += "\t\t\tvar _mts_analyticsId_u = 'UA-XXXXXXXX-X';";
            data += "\t\t\tvar _mts_analyticsId_t = '" + analyticsId + "';";
            data += "\t\t\t";
            data += "\t\t\tvar _gaq = _gaq || [];";
            data += "\t\t\tif (_mts_analyticsId_u != '') {";
            data += "\t\t\t\t_gaq.push(['_setAccount', _mts_analyticsId_u]);";
            data += "\t\t\t\t_gaq.push(['_setCustomVar', 1, 'Portal', '" + portalid + "', 2]);";
            data += "\t\t\t\t_gaq.push(['_trackPageview', 'Android_Video']);";
            data += "\t\t\t\t";
            data += "\t\t\t\t(function() {";
            data += "\t\t\t\t var ga = document.createElement('script'); ga.type = 'text javascript'; ga.async = true;";
            data += "\t\t\t\t ga.src = ('https:' == document.location.protocol ? 'https:  ssl' : 'http:  www') + '.google-analytics.com ga.js';";
            data += "\t\t\t\t var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(ga, s);";
            data += "\t\t\t\t })();";
            data += "\t\t\t}";
            data += "\t\t\t";
            data += "\t\t\tif (_mts_analyticsId_t != '') {";
            data += "\t\t\t\t(function(i,s,o,g,r,a,m){i['GoogleAnalyticsObject']=r;i[r]=i[r]||function(){";
            data += "\t\t\t\t (i[r].q=i[r].q||[]).push(arguments)},i[r].l=1*new Date();a=s.createElement(o),";
            data += "\t\t\t\t m=s.getElementsByTagName(o)[0];a.async=1;a.src=g;m.parentNode.insertBefore(a,m)";
            data += "\t\t\t\t })(window,document,'script','  www.google-analytics.com analytics.js','ga');";
            data += "\t\t\t\t ";
            data += "\t\t\t\t ga('create', _mts_analyticsId_t, 'auto', { 'name': 'second' });";
            data += "\t\t\t\t ga('second.require', 'displayfeatures');";
            data += "\t\t\t\t ga('second.send', 'pageview');";
            data += "\t\t\t\t ";
            data += "\t\t\t\t ga('send', 'pageview', {";
            data += "\t\t\t\t\t'dimension1': 'Android_Video'";
            data += "\t\t\t\t });";
            data += "\t\t\t}";
            data += "\t\t</script>";
        }

        data += "\t</head>";
        data += "\t<body>";
        // Page CSS hides the top tab buttons and the report button and moves .hlOpen to 40px from
        // the top.
        data += "\t\t<style type='text/css'>";
        data += "\t\t\tdiv.topTabsBtnCtr { display: none; }";
        data += "\t\t\t#reportButton { display: none; }";
        data += "\t\t\t.hlOpen { top: 40px; }";
        data += "\t\t</style>";
        data += "\t\t<div style='height:0px'>&nbsp;</div>";
        // Hidden inputs in the video_panel_widget container carry the video id and fixed widget
        // options; videoId is the only value that changes between calls.
        data += "\t\t<div class='video_panel_widget'>";
        data += "\t\t\t<input type='hidden' name='disGMapApi' value='true' />";
        data += "\t\t\t<input type='hidden' name='videoId' value='" + videoId + "' />";
        data += "\t\t\t<input type='hidden' name='videoWrapper' value='false' />";
        data += "\t\t\t<input type='hidden' name='hideHeader' value='false' />";
        data += "\t\t\t<input type='hidden' name='renameHeader' value='' />";
        data += "\t\t\t<input type='hidden' name='type' value='video' />";
        data += "\t\t</div>";
        data += "\t\t<div class='rightSide'>";
        data += "\t\t    <div class='video_list_widget'></div>";
        data += "\t\t</div>";
        data += "\t</body>";
        data += "</html>";

        // Using weburi as the base URL makes relative requests in the page resolve against the
        // portal site rather than a data: origin.
        mWebView.loadDataWithBaseURL(weburi, data, "text/html", "UTF-8", null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // After shutdownNow, onCreate is not called again when the activity restarts, so the
        // download is never repeated for this instance.
        executor.shutdownNow();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Frees the WebView's resources; nothing may use mWebView after this.
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.VIDEO);
    }

}
