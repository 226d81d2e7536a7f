/*
 * Reads the app's settings as key/value pairs from a raw resource, then passes them into shared
 * setup objects and base-class setters before starting the base application. Loading has to finish
 * first, because onCreate then reads only these private fields. If loading fails, onCreate returns
 * early, so no portal setup or feature switch runs and super.onCreate is not called. The portal is
 * set up first (App360 or AppMts), then optional features are switched on from flags, and the base
 * class starts last.
 */
package com.quavazo.mynews360

import android.content.res.Resources
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppConfig
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.Beacons
import com.quavazo.mynews360.logic.PianoSignInUtils
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Syncronex
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import com.quavazo.mynews360.logic.offers.Offer
import java.io.IOException
import java.util.HashMap
import java.util.Properties

/**
 * Each field below starts at the default it keeps when the key is missing from the config.
 */
class MyNewsCMSApp : MyNewsApp(false) {
    private val TAG = ":MyNewsCMSApp:"
    private var appType = ""
    private var portalId: Long = 0
    private var url = ""
    private var mediaUrl = ""
    private var betaUrl = ""
    private var betaMediaUrl = ""
    private var displayName = ""
    private var myNewsUrl = ""
    private var betaMyNewsUrl = ""
    private var publisherCode = ""
    private var publisherId = ""
    private var legacyMode = false
    private var defaultZipCode = ""
    private var forgotPwdUrl = ""
    private var privacyPolicyUrl = ""
    private var weatherUrl = ""
    private var enableOffers = false
    private var enableBeacons = false
    private var currencyPrefix = ""
    private var disableStorySharing = false
    private var analyticsId: String = ""
    private var usesSyncronex = false
    private var syncronexUrl = ""
    private var enableBannerTakeover = false
    private var excludePhotos = false
    private var excludeVideos = false
    private var showTopBanner = false
    private var weatherBlockShowZipCode = false
    private var pianoApplicationId = ""
    private var pianoSecret = ""
    private var pianoIdUrl = ""
    private var pianoApiUrl = ""
    private var customNavItemNames = ""
    private var trendingNewsHeaderText = ""
    /**
     * This starting value also serves as the text default in readConfig, so a missing eedition_dpi
     * key leaves it at 96.0.
     */
    private var eeditionDpi = 96.0f
    private var coverageOnly = false
    private var enableFacebookLogin = false
    private lateinit var appConfig: AppConfig
    private var enableDebugMode = false

    override fun onCreate() {
        // This must be assigned before anything else, since the Piano, trending-header and debug
        // settings later write to it.
        appConfig = AppConfig.getInstance(this)
        if (!readConfig()) {
            //config file not found - no need to proceed further
            return
        }
        // Only the exact text MN360 picks App360 with the publisher fields; any other value,
        // including an empty one, goes to AppMts with the Facebook login flag.
        if (appType == "MN360") {
            App360.setup(
                portalId, url, mediaUrl, betaUrl, betaMediaUrl,
                displayName, myNewsUrl, betaMyNewsUrl, publisherCode, publisherId
            )
        } else {
            AppMts.setup(
                portalId,
                url,
                mediaUrl,
                betaUrl,
                betaMediaUrl,
                displayName,
                enableFacebookLogin
            )
        }
        if (legacyMode) {
            enableLegacyMode()
        }
        // A blank zip code skips initializeMyNewsApp completely.
        if (defaultZipCode.isNotBlank()) {
            initializeMyNewsApp(defaultZipCode)
        }
        // These two are set even when the config left them empty.
        setForgotPasswordUrl(forgotPwdUrl)
        setPrivacyUrl(privacyPolicyUrl)
        if (weatherUrl.isNotBlank()) {
            setWeatherUrl(weatherUrl)
        }

        //Enable Offers
        if (enableOffers) {
            // The prefix gets a trailing space, so a prefix of "$" becomes "$ ".
            Offer.setCurrencyFormat(
                String.format("%s ", currencyPrefix), "", true
            )
            Offer.enable()
        }
        //Enable Beacons
        if (enableBeacons) {
            Beacons.enableBeaconSupport()
        }
        //disable article sharing
        if (disableStorySharing) {
            PortalSettings.disableStorySharing()
        }

        //set up analytics tracking for the publisher
        Tracking.setPublisherAnalyticsIds(analyticsId)

        //set up Syncronex
        if (usesSyncronex) {
            Syncronex.initialize(syncronexUrl)
        }

        //Enable Banner Takeover
        if (enableBannerTakeover) {
            AdSettings.enableBannerTakeover()
        }

        //Manage asset exclusion
        if (excludePhotos) {
            AppMts.excludePhotos()
        }


        // Manage asset exclusion
        if (excludeVideos) {
            AppMts.excludeVideos()
        }

        //Show Top Banner
        if (showTopBanner) {
            PortalSettings.showTopBanner(true)
        }

        //Customize Weather Block Header
        if (weatherBlockShowZipCode) {
            // Turning on weather_block_show_zip_code works by turning the city display off.
            setShowWeatherCity(false)
        }

        //set up Piano.io credentials
        if (pianoApplicationId.isNotBlank() && pianoSecret.isNotBlank()) {
            // This runs only when both id and secret are non-blank. The two URLs hold
            // PianoSignInUtils' own values unless the config set them, and they are assigned
            // before pullTokens is called.
            appConfig.pianoApplicationId = pianoApplicationId
            appConfig.pianoSecret = pianoSecret
            PianoSignInUtils.idUrl = pianoIdUrl
            PianoSignInUtils.apiUrl = pianoApiUrl
            PianoSignInUtils.pullTokens()
        }

        //Custom navigation item names
        if (customNavItemNames.isNotBlank()) {
            // The format is name,title pairs separated by semicolons. For example "a,b;c;x,y,z"
            // maps a to b and x to y. Here c is skipped because it has fewer than two parts, and z
            // is ignored. A repeated name takes the last title.
            val map = HashMap<String, String>()
            val items = customNavItemNames.split(";").toTypedArray()
            for (item in items) {
                val names = item.split(",").toTypedArray()
                if (names.size < 2) continue
                map[names[0]] = names[1]
            }
            setAppSpecificNaveItemTitles(map)
        }

        //Trending News Header Text
        appConfig.trendingNewsHeaderText = trendingNewsHeaderText

        //Set eedition dpi
        setDPI(eeditionDpi)

        //Set Custom Ad PageNames
        if(portalId.toInt() == 37) {
            // Runs only when the portal id, cut down to an Int, is 37. Both SCORES and SCHEDULES
            // map to the same scoreboard page name.
            val PageNameLookUp = hashMapOf<String, String>()
            PageNameLookUp[Tracking.Name360.PHOTOS.toString()] = "photos"
            PageNameLookUp[Tracking.Name360.VIDEO.toString()] = "videos"
            PageNameLookUp[Tracking.Name360.STANDINGS.toString()] = "standings"
            PageNameLookUp[Tracking.Name360.STATS.toString()] = "stats"
            PageNameLookUp[Tracking.Name360.NEWS.toString()] = "newsfeed"
            PageNameLookUp[Tracking.Name360.SCORES.toString()] = "scoreboard"
            PageNameLookUp[Tracking.Name360.SCHEDULES.toString()] = "scoreboard"
            AdPageNameLookUp = PageNameLookUp
        }

        appConfig.enableDebugMode = enableDebugMode

        // The base class starts only after every setting above has been applied.
        super.onCreate()
    }

    /**
     * Returns false only when the resource is missing or cannot be read. A non-numeric portal_id
     * or eedition_dpi throws NumberFormatException, which this method does not catch.
     */
    private fun readConfig(): Boolean {
        /*
         * Read cms config from file
         */
        try {
            val configFile = resources.openRawResource(R.raw.config)
            val props = Properties()
            // Properties parses key=value lines, and each getProperty call below falls back to its
            // second argument when the key is absent.
            props.load(configFile)
            appType = props.getProperty("app_type", "")
            // A missing portal_id gives 0.
            portalId = props.getProperty("portal_id", "0").toLong()
            url = props.getProperty("url", "")
            mediaUrl = props.getProperty("media_url", "")
            betaUrl = props.getProperty("beta_url", "")
            betaMediaUrl = props.getProperty("beta_media_url", "")
            displayName = props.getProperty("display_name", "")
            myNewsUrl = props.getProperty("my_news_url", "")
            betaMyNewsUrl = props.getProperty("beta_my_news_url", "")
            publisherCode = props.getProperty("publisher_code", "")
            publisherId = props.getProperty("publisher_id", "")
            // The toBoolean calls return true only for the text true, in any letter case, so
            // misspelled flags count as false.
            legacyMode = props.getProperty("legacy_mode", "false").toBoolean()
            defaultZipCode = props.getProperty("default_zip_code", "")
            forgotPwdUrl = props.getProperty("forgot_password_url", "")
            privacyPolicyUrl = props.getProperty("privacy_policy_url", "")
            weatherUrl = props.getProperty("weather_url", "")
            enableOffers = props.getProperty("enable_offers", "false").toBoolean()
            enableBeacons = props.getProperty("enable_beacons", "false").toBoolean()
            currencyPrefix = props.getProperty("currency_prefix", "")
            disableStorySharing = props.getProperty("disable_story_sharing", "false").toBoolean()
            analyticsId = props.getProperty("analytics_id", "")
            usesSyncronex = props.getProperty("uses_syncronex", "false").toBoolean()
            // When the key is absent, a fixed Syncronex endpoint is used, though it matters only
            // if uses_syncronex is true.
            syncronexUrl = props.getProperty("syncronex_url", "https://syncaccess-po-etn.syncronex.com/po/etn/api/svcs/")
            enableBannerTakeover = props.getProperty("enable_banner_takeover", "false").toBoolean()
            excludePhotos = props.getProperty("exclude_photos", "false").toBoolean()
            excludeVideos = props.getProperty("exclude_videos", "false").toBoolean()
            showTopBanner = props.getProperty("show_top_banner", "false").toBoolean()
            weatherBlockShowZipCode =
                props.getProperty("weather_block_show_zip_code", "false").toBoolean()
            pianoApplicationId = props.getProperty("piano_application_id", "")
            pianoSecret = props.getProperty("piano_secret", "")
            // The defaults are PianoSignInUtils' current URLs, so writing them back in onCreate
            // changes nothing unless the config overrides them.
            pianoIdUrl = props.getProperty("piano_id_url", PianoSignInUtils.idUrl)
            pianoApiUrl = props.getProperty("piano_api_url", PianoSignInUtils.apiUrl)
            customNavItemNames = props.getProperty("custom_nav_item_names", "")
            trendingNewsHeaderText = props.getProperty("trending_news_header_text", "")
            // The current field value is used as the default text, so it parses back to 96.0 when
            // the key is absent.
            eeditionDpi = props.getProperty("eedition_dpi", eeditionDpi.toString()).toFloat()
            coverageOnly = props.getProperty("coverage_only", "false").toBoolean()
            enableFacebookLogin = props.getProperty("enable_facebook_login", "false").toBoolean()
            enableDebugMode = props.getProperty("enable_debug_mode", "false").toBoolean()
        } catch (nfnfe: Resources.NotFoundException) {
            Utils.log_e(TAG, "App config file not found", false)
            return false
        } catch (ioe: IOException) {
            Utils.log_e(TAG, "Unable to read app config", false)
            return false
        }
        // Reached only after every key has been read.
        return true
    }
}
