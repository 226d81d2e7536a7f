/*
 * Runs an OAuth authorization-code sign-in inside a WebView. It loads the authorize page with the
 * app's client id and watches each navigation for the custom redirect scheme. When it sees that
 * scheme it takes the code from the URL and trades it for tokens on an IO coroutine. On success it
 * stores the tokens through PianoSignInUtils, calls signIn and finishes through done(). On failure
 * it hides the spinner and shows a snackbar. The caller gets the result through a static listener,
 * which is set before launch and cleared after one report, from done() or from a back press.
 */
package com.quavazo.mynews360

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.Download
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PianoSignInUtils
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.QueryBuilder
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These are getters, so each access rebuilds the URL from the current PianoSignInUtils.idUrl; both
 * append a path with no leading slash, so idUrl is expected to end with one.
 */
private val CODE_URL get() = PianoSignInUtils.idUrl + "id/api/v1/identity/vxauth/authorize"
private val TOKEN_URL get() = PianoSignInUtils.idUrl + "id/api/v1/identity/vxauth/token"

class PianoSignInActivity : MyNewsActivity() {
    /**
     * Written on the main thread by parseSignInResponse and read later on the IO thread by
     * validateResponse; it stays null until a redirect carries a "code" parameter.
     */
    private var _accessCode: String? = null
    private val appConfig = AppConfig.getInstance(this)

    override fun getTrackingName() = GTracker.for360(Tracking.Name360.SIGN_IN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithoutHeader(R.layout.activity_piano_sign_in)

        val webView = findViewById<WebView>(R.id.authWebView)
        webView.settings?.apply {
            javaScriptEnabled = true
        }
        webView.webViewClient = object : WebViewClient() {
            // The String overload serves API levels before the WebResourceRequest one; both send
            // the URL to handleUri, so behaviour is the same on every version.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUri(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUri(request.url.toString())
            }

            // Takes over the OAuth redirect; the token exchange runs off the main thread.
            private fun handleUri(url: String?): Boolean {
                // Returning true stops the WebView from trying to load the custom-scheme redirect;
                // false lets ordinary pages load as usual.
                var handled = false
                // The spinner is shown on every navigation and hidden again at once in the else
                // branch, so it only stays up while the token exchange runs.
                findViewById<View>(R.id.logInProgressBg).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.logInProgress).visibility = View.VISIBLE
                if (parseSignInResponse(url)) {
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            // The && short-circuits, so signIn runs only after the token exchange
                            // succeeds; both do network work on IO, and each UI change switches
                            // back to Main.
                            if (validateResponse() && PianoSignInUtils.signIn(null)) withContext(Dispatchers.Main) { done() }
                            else {
                                withContext(Dispatchers.Main) {
                                    hideProgressBar()
                                    Snackbar.make(findViewById(R.id.root), getString(R.string.unable_to_sign_in), Snackbar.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                    handled = true
                }
                else {
                    hideProgressBar()
                    // A redirect that reached the scheme but had no code parameter shows the
                    // failure message; ordinary page navigations pass without one.
                    if (url?.startsWith("piano-sdk-for-android://oauth") == true)
                        Snackbar.make(findViewById(R.id.root), getString(R.string.unable_to_sign_in), Snackbar.LENGTH_LONG).show()
                }
                return handled
            }
        }
        webView.loadUrl(getOauthSignInUrl() ?: "")
    }

    /**
     * This redirect_uri must match the prefix that parseSignInResponse checks and the value sent
     * in validateResponse, or the redirect is not caught and the token request will not match.
     */
    private fun getOauthSignInUrl() = QueryBuilder().apply {
        addParam("client_id", appConfig.pianoApplicationId)
        addParam("redirect_uri", "piano-sdk-for-android://oauth")
        addParam("disable_sign_up", "true")
        addParam("response_type", "code")
    }.let { "$CODE_URL?$it" }

    private fun parseSignInResponse(response: String?): Boolean {
        if (!response.isNullOrEmpty() && response.startsWith("piano-sdk-for-android://oauth")) {
            val uri = Uri.parse(response)
            uri.queryParameterNames.forEach { parameterName ->
                if (parameterName == "code") {
                    _accessCode = uri.getQueryParameter(parameterName)
                    return true
                }
            }
        }
        return false
    }

    /**
     * It blocks on the network, so it must run off the main thread, as handleUri does. It posts
     * the client credentials, the code and the redirect_uri to TOKEN_URL. It returns false if
     * there is no response or if either token fails Utils.isNEW. Otherwise it saves both tokens
     * and returns the result of isValidAccessToken.
     */
    internal fun validateResponse(): Boolean {
        val params = QueryBuilder().apply {
            addParam("client_id", appConfig.pianoApplicationId)
            addParam("client_secret", appConfig.pianoSecret)
            addParam("grant_type", "authorization_code")
            addParam("code", _accessCode)
            addParam("redirect_uri", "piano-sdk-for-android://oauth")
        }.run {
            DownloadOptions().apply {
                try {
                    // The UTF-8 bytes of the query string become the POST body; if encoding
                    // throws, PostData keeps its default.
                    PostData = this@run.toString().toByteArray(Charset.forName("UTF-8"))
                }
                catch (ignored: Exception) {
                }
            }
        }
        val tokenResponse = Download.streamAsJsonObject(TOKEN_URL, params) ?: return false
        // Both tokens are assigned on PianoSignInUtils before the check below, so a failed check
        // leaves them set there but not saved.
        PianoSignInUtils.accessToken = tokenResponse.optString("access_token")
        PianoSignInUtils.refreshToken = tokenResponse.optString("refresh_token")
        if (Utils.isNEW(PianoSignInUtils.accessToken) || Utils.isNEW(PianoSignInUtils.refreshToken)) return false
        PianoSignInUtils.saveTokens(PianoSignInUtils.accessToken, PianoSignInUtils.refreshToken)
        return PianoSignInUtils.isValidAccessToken(null)
    }

    internal fun hideProgressBar() {
        findViewById<View>(R.id.logInProgressBg).visibility = View.GONE
        findViewById<ProgressBar>(R.id.logInProgress).visibility = View.GONE
    }

    /**
     * With no listener it opens the menu activity at the configured start screen; with one it
     * reports true instead. Clearing the listener stops a later launch from reporting to an old
     * callback.
     */
    internal fun done() {
        if (onComplete == null) ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen())
        else onComplete?.done(true)
        onComplete = null
        super.finish()
    }

    /**
     * It reports false so the caller knows the sign-in was abandoned, then clears the listener
     * just as done() does.
     */
    override fun onBackPressed() {
        onComplete?.done(false)
        onComplete = null
        super.onBackPressed()
    }

    companion object {
        /**
         * The field is static, so it outlives each activity instance and must be set before
         * launch; it uses SignInActivity's OnComplete type.
         */
        private var onComplete: SignInActivity.OnComplete? = null
        fun setOnCompleteListener(onCompleteListener: SignInActivity.OnComplete?) {
            onComplete = onCompleteListener
        }
    }
}
