/*
 * Opens the URL passed in the MyNewsApp.WEB_VIEW_URL intent extra in a WebView with JavaScript and
 * DOM storage turned on. The class is open, so a subclass such as EventCoverageActivity only
 * replaces the tracking name and keeps this loading.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking

/**
 * Shows the page in extra com.quavazo.mynews360.WebViewUrl (MyNewsApp.WEB_VIEW_URL).
 */
open class WebViewActivity : MyNewsActivity() {
    override fun getTrackingName(): GTracker = GTracker.for360(Tracking.Name360.EXTERN_LINK)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_activity)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        // keep links inside the web view
        webView.webViewClient = WebViewClient()
        // When the extra is missing, an empty string is loaded in place of a URL.
        webView.loadUrl(intent.getStringExtra(MyNewsApp.WEB_VIEW_URL) ?: "")
    }
}
