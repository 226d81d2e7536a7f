/*
 * Keeps the user's access and refresh tokens in memory and in shared preferences, and uses them
 * against the identity and user-access endpoints. A typical path loads stored tokens with
 * pullTokens and renews them with refreshTokens. refreshTokens saves the new pair and then checks
 * entitlement through isValidAccessToken. signIn passes the current pair to the app's own sign-in
 * endpoint. All methods share the two mutable token fields, so each call sees the latest pair
 * written by any other.
 */
package com.quavazo.mynews360.logic

import com.quavazo.mynews360.MyNewsApp
import kotlin.jvm.JvmStatic

object PianoSignInUtils {
    /**
     * Each request method reads these, and refreshTokens, saveTokens and pullTokens replace them;
     * both stay null until one of those sets them.
     */
    var refreshToken: String? = null
    var accessToken: String? = null
    /**
     * Resolved once, when the object is first touched, so the application reference must already
     * exist by then.
     */
    private val appConfig = AppConfig.getInstance(MyNewsApp.getReference())

    private const val PREFS_NAME = "pianoAuth"
    private const val PREFS_ACCESS = "accessToken"
    private const val PREFS_REFRESH = "refreshToken"

    // Piano's hosts; res/raw/config may point them elsewhere (MyNewsCMSApp)
    var idUrl = "https://id.tinypass.com/"
    var apiUrl = "https://api.tinypass.com/"

    /**
     * These are getters rather than stored values, so a later change to idUrl or apiUrl is picked
     * up by the next request.
     */
    private val REFRESH_URL get() = idUrl + "id/api/v1/identity/vxauth/token"
    private const val LOGIN_URL =  "/piano/user/auth/"
    private val USER_DATA_URL get() = apiUrl + "api/v3/user/access/list"

    const val REDIRECT_URL = "piano-sdk-for-android://oauth"

    @JvmStatic
    fun isValidAccessToken(dlOptions: DownloadOptions?): Boolean {
        // A supplied options object gets the Authorization header added to that same instance, so
        // the caller's object carries it afterwards.
        var options = dlOptions
        if (options == null) {
            options = DownloadOptions()
        }

        options.addHeader("Authorization", "Bearer " + accessToken)

        val query = QueryBuilder()
        query.addParam("aid", appConfig.pianoApplicationId)

        // A null response counts as not entitled, as do a count below one and a missing or empty
        // accesses array; only a positive count with at least one access returns true.
        val grant = Download.streamAsJsonObject(query.appendTo(USER_DATA_URL), options) ?: return false

        // if they aren't a paying subscriber
        if (grant.optInt("count") < 1) {
            return false
        }

        val grants = grant.optJsonArray("accesses")
        return !(grants == null || grants.length() == 0)//if they don't have a correct set of accesses
    }

    @JvmStatic
    fun signIn(dlOptions: DownloadOptions?): Boolean {
        // Sends the device id with both current tokens; a null response means failure, otherwise
        // the result is whatever User.completeSignIn decides from the JSON.
        val request = Api360(LOGIN_URL, 1, true, dlOptions)
        request.addParam("device_id", Device.getDeviceId())
        request.addParam("token", accessToken)
        request.addParam("refresh", refreshToken)

        val json = request.downloadAsJsonObject() ?: return false

        return User.completeSignIn(json)
    }

    @JvmStatic
    fun refreshTokens(dlOptions: DownloadOptions?): Boolean {
        // If either token is missing or blank, this returns false without any network call.
        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            return false
        }//sanity check
        // The parameters form a query string that is sent as a UTF-8 request body rather than
        // appended to the URL.
        val query = QueryBuilder()

        query.addParam("client_id", appConfig.pianoApplicationId)
        query.addParam("redirect_uri", REDIRECT_URL)
        query.addParam("grant_type", "refresh_token")
        query.addParam("refresh_token", refreshToken)
        query.addParam("client_secret", appConfig.pianoSecret)

        val options = dlOptions ?: DownloadOptions()
        try {//try to add the post data
            val str_url = query.toString()
            val buf_url = str_url.toByteArray(charset("UTF-8"))
            options.setPostData(buf_url)
        } catch (e: Exception) {
        }

        val json = Download.streamAsJsonObject(REFRESH_URL, options) ?: return false

        // Both fields are overwritten before the check below, so a reply missing either token
        // replaces the in-memory pair while the saved pair stays as it was.
        accessToken = json.optString("access_token")
        refreshToken = json.optString("refresh_token")

        // if we got proper data back from the refresh call
        if (!accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()) {
            saveTokens(accessToken, refreshToken)//save the tokens
            // Success therefore needs both a full token pair and a passing entitlement check with
            // the new access token.
            return isValidAccessToken(dlOptions)//check the tokens for validity
        }
        return false
    }

    @JvmStatic
    fun saveTokens(access: String?, refresh: String?) {
        // Memory and preferences are updated together; apply writes to disk in the background, and
        // a null value removes that key.
        val prefs = MyNewsApp.getSharedPreferences(PREFS_NAME)
        val editor = prefs.edit()
        accessToken = access
        refreshToken = refresh
        editor.putString(PREFS_ACCESS, access)
        editor.putString(PREFS_REFRESH, refresh)
        editor.apply()
    }

    /**
     * Absent keys give null, which makes a later refreshTokens call return false without a
     * request.
     */
    fun pullTokens() {
        val prefs = MyNewsApp.getSharedPreferences(PREFS_NAME)
        accessToken = prefs.getString(PREFS_ACCESS, null)
        refreshToken = prefs.getString(PREFS_REFRESH, null)
    }
}
