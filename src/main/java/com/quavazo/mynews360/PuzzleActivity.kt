/*
 * Shows a puzzles page bundled in assets in a WebView. It reads puzzles.html, replaces %DEV_WIDTH%
 * with a width that depends on the screen, then turns on JavaScript, DOM storage and wide-viewport
 * fitting before loading the page.
 */
package com.quavazo.mynews360

import android.os.Bundle
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import android.webkit.WebView
import java.io.BufferedReader
import java.io.InputStreamReader

class PuzzleActivity : MyNewsActivity() {
    override fun getTrackingName() = GTracker.for360(Tracking.Name360.PUZZLES)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_puzzle)
        val puzzleWV = findViewById<WebView>(R.id.puzzleWV)
        // A screen 800 wide gets "635"; one 400 wide gets "device-width". Each occurrence is
        // replaced.
        val html = BufferedReader(InputStreamReader(
                assets.open("puzzles.html"))).use { it.readText() }.replace("%DEV_WIDTH%", if (Device.getScreenSizeNoDpi().width > 635) "635" else "device-width")
        puzzleWV.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        // The base URL gives the inline HTML a real https origin, so relative links and
        // origin-scoped storage resolve against it.
        puzzleWV.loadDataWithBaseURL("https://newsapp.example", html, "text/html", "UTF-8", null)
    }
}
