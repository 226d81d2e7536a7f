/*
 * Loads the portal's settings from two downloads, the main settings file and an optional
 * per-portal config.json, and keeps them in static fields that the rest of the app reads through
 * static getters. getPortalSettingsData, which initialize runs at startup, parses the optional
 * file first and the main file second. It then fills AppConfig and loads the user values saved in
 * the "localSettings" preferences. Free-form portal values from both files go into one map keyed
 * by numeric id, which the getUnsorted methods read with typed fallbacks. The user setters update
 * a field and write it to the same preferences, so the next load restores it.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.quavazo.mynews360.CoverageActivity;
import com.quavazo.mynews360.HomeActivity;
import com.quavazo.mynews360.MtsNewsActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.ScoresActivity;
import com.quavazo.mynews360.SplashActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Holds the downloaded portal settings and the locally stored user settings.
public class PortalSettings {

    /**
     * Relative path passed to both Api360 and ApiMts, so the same endpoint is requested whichever
     * back end is enabled.
     */
    private static final String MTS_PORTAL_SETTINGS_GET_PATH = "portal/settings/get/";
    /**
     * Built once when the class is loaded, so MyNewsApp.getAppPortalId() must already return the
     * portal id at that moment. The path is appended to the formatted base url of whichever back
     * end is enabled.
     */
    private static final String PORTAL_SETTINGS_ADDITIONAL = "custom/" + MyNewsApp.getAppPortalId() + "/config.json";
    /**
     * Name of the SharedPreferences file holding the zip code, eEdition auto-load and reader font
     * size values below.
     */
    private static final String SETTINGS_PREFS = "localSettings";

    // This will be the tag shown on debug logging lines.
    private static final String TAG = ":PortalSettings:";

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private PortalSettings() {
    }

    /**
     * Returns whatever SplashActivity.attempt returns for the callback below, which runs one full
     * download and parse with the DownloadOptions it is handed.
     */
    public static boolean initialize() {
        return SplashActivity.attempt(new SplashActivity.iDlAttempter<Boolean>() {
            @Override
            public Boolean down(DownloadOptions dlOptions) {
                return getPortalSettingsData(dlOptions);
            }
        });
    }

    /*
        Populates most of the variables from the downloaded portal settings file.
     */
    private static boolean parseFromJson(JsonObject json) {
        // Make sure the Json isn't null.
        if (json == null) {
            // A null object means the main download produced nothing, and getPortalSettingsData
            // then reports failure.
            return false;
        }

        /*
         These temporary variables will hold the data coming from the `json` object until we can
         make sure all of them loaded properly so they can be set at once.
         */
        int authFreeCount;
        int authProtectionTypeValue;
        JSONObject unsortedData;
        String defaultMtsTab;
        String cloudUrl;
        String name;

        try {
            // Ad settings are handed over here, before the required fields below are read, so they
            // are in effect even if a later getInt or getJsonObject throws. Missing counts become
            // 0 and missing ad unit strings are passed as null.
            AdSettings.initialize(
                    json.optInt("ItemsPerAdInFeed", 0),
                    json.optInt("PhotosPerAdInGrid", 0),
                    json.optInt("PagesPerAdInEEdition", 0),
                    json.optInt("StoriesPerAdInReader", 0),
                    json.optString("MobileApp_AdUnit_Interstitial", null),
                    json.optString("MobileApp_AdUnit_CategoryInline", null),
                    json.optString("MobileApp_AdUnit_PhoneBanner", null),
                    json.optString("MobileApp_AdUnit_TabletBanner", null),
                    json.optString("MobileApp_AdUnit_TabletStories", null),
                    json.optString("MobileApp_AdUnit_TabletReader_Block", null),
                    json.optString("MobileApp_AdUnit_TabletReader_Scraper", null)
            );

            // getInt and getJsonObject throw JSONException on a missing key, which jumps to the
            // catch and returns false. AuthFreeCount, AuthProtection, unsortedPortalData and
            // PublicationList are therefore required, while the opt reads are not.
            authFreeCount = json.getInt("AuthFreeCount");
            authProtectionTypeValue = json.getInt("AuthProtection");
            unsortedData = json.getJsonObject("unsortedPortalData");
            // A missing DefaultTab counts as "news".
            defaultMtsTab = json.optString("DefaultTab", "news");
            cloudUrl = json.optString("CloudUrl"); // can be null
            name = json.optString("Name");

            // Store the unsorted portal data key-value pairs.
            Iterator<String> it = unsortedData.keys();
            while (it.hasNext()) {
                String key = it.next();
                String val = unsortedData.optString(key);
                // Keys are numeric strings parsed to long, e.g. "242" becomes 242, matching the
                // UnsortedPortalSetting values. parseAdditional ran earlier, so for a key present
                // in both files the value from this main file wins.
                _unsorted.put(Long.parseLong(key), val);
            }

            // Parse the publication links.
            MTSPublicationLinks.parse(json.getJsonArray("PublicationList"));
        } catch (JSONException e) {
            // The "" + keeps the log call working when the exception has no message.
            Utils.log_e(TAG, "" + e.getMessage(), false);
            return false;
        }

        // If we get to here, that means every value has been obtained from the JSON, and we can
        // set our class variables to the temporary values we obtained.
        _authFreeCount = authFreeCount;
        // Looks the number up in the enum's own map: 0 is NONE, 1 is PAID, 2 is FREE, and any
        // other number yields null.
        _authProtection = PortalSettings.AuthProtection.valueOf(authProtectionTypeValue);

        // Coverage-only mode overrides DefaultTab. Otherwise "news" in any letter case picks the
        // news screen and every other value picks scores. Only used when App360 is disabled, since
        // getStartScreen returns HomeActivity otherwise.
        if (AppMts.isCoverageOnly()) {
            _mtsStartScreen = CoverageActivity.class;

        } else {
            if (defaultMtsTab.equalsIgnoreCase("news")) {
                _mtsStartScreen = MtsNewsActivity.class;
            } else {
                _mtsStartScreen = ScoresActivity.class;
            }
        }

        // A missing CloudUrl leaves the previous _cloudUrl as it was rather than clearing it.
        if (cloudUrl != null) {
            // Format the raw cloud url.
            cloudUrl = Utils.formatUrl(cloudUrl);

            _cloudUrl = cloudUrl;
        }

        _name = name;

        return true;
    }

    // Parses the optional additional settings file.
    private static boolean parseAdditional(JsonObject optional) {
        // The optional additional settings file was missing or could not be loaded. Return true
        // here to keep things going.
        if (optional == null) {
            // Returning true lets a portal without the optional file load on the main settings
            // alone.
            return true;
        }
        try {
            // Each of the three sections is optional and is skipped when absent.
            JsonArray adSettings = optional.optJsonArray("ad_settings");
            if (adSettings != null) {
                AdSettings.setEnhanced(AdSpot.fromJson(adSettings));
            }

            JsonObject additionalSettings = optional.optJsonObject("portal_data");
            if (additionalSettings != null) {
                Iterator<String> it = additionalSettings.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String val = additionalSettings.optString(key);
                    // Same numeric-key conversion as the main file. A non-numeric key makes
                    // Long.parseLong throw, which the catch below turns into false.
                    _unsorted.put(Long.parseLong(key), val);
                }
            }

            JsonObject appSettings = optional.optJsonObject("app_settings");
            if (appSettings != null) {
                // Read from the top level of the file, and only when an app_settings object is
                // present.
                String ids = optional.optString("analytics_id");
                // Only set the analytics ids when some are given.
                if (!Utils.isNEW(ids)) {
                    Tracking.setPublisherAnalyticsIds(ids);
                }
            }

            return true;
        } catch (Exception ex) {
            // Catches any Exception, not just JSONException. Entries already added to _unsorted or
            // AdSettings stay in place when this returns false.
            Utils.log_e(TAG, "" + ex.getMessage(), false);
            return false;
        }
    }

    /*
        Downloads the portal settings file and sets this classes variables accordingly.
     */
    public static boolean getPortalSettingsData(DownloadOptions dlOptions) {
        JsonObject jObj;
        // Both branches do the same work and differ only in the API class and base url used.
        if (App360.isEnabled()) {
            jObj = new Api360(MTS_PORTAL_SETTINGS_GET_PATH, 1, false, dlOptions).downloadAsJsonObject();

            // Additional per-app settings from "custom/<portal id>/config.json".
            JsonObject jObj_additional = Download.streamAsJsonObject(App360.getUrlFormatted() + PORTAL_SETTINGS_ADDITIONAL, dlOptions);
            // The optional file is parsed before the main one. On failure this returns false, and
            // the main settings already downloaded are never parsed.
            boolean parsed = PortalSettings.parseAdditional(jObj_additional);
            if (!parsed) {
                return false;
            }

        } else {
            jObj = new ApiMts(MTS_PORTAL_SETTINGS_GET_PATH, 1, false, dlOptions).downloadAsJsonObject();

            // Additional per-app settings from "custom/<portal id>/config.json".
            JsonObject jObj_additional = Download.streamAsJsonObject(AppMts.getUrlFormatted() + PORTAL_SETTINGS_ADDITIONAL, dlOptions);
            boolean parsed = PortalSettings.parseAdditional(jObj_additional);
            if (!parsed) {
                return false;
            }

        }

        boolean jParsed = PortalSettings.parseFromJson(jObj);
        if (!jParsed) {
            return false;
        }

        // Setup extra settings which uses the Config class

        AppConfig conf = AppConfig.Companion.getInstance(MyNewsApp.getReference());
        // The flag is inverted: "true" under key 265 hides puzzles, and a missing or blank value
        // keeps them shown.
        conf.setShowPuzzles(!getUnsortedBool(PortalSettings.UnsortedPortalSetting.DISABLE_PUZZLES.value, false));
        conf.setSkipOverviews(PortalSettings.getUnsortedBool(PortalSettings.UnsortedPortalSetting.SKIP_OVERVIEWS.value, false));

        // Get the zip code or use the default.
        SharedPreferences localSettings = MyNewsApp.getSharedPreferences(PortalSettings.SETTINGS_PREFS);
        // Precedence: a zip saved by setZipCode, then portal key 242, then MyNewsApp.getZip().
        _zipcode = localSettings.getString(PortalSettings.SETTINGS_PREFS_zipcode, PortalSettings.getUnsortedString(PortalSettings.UnsortedPortalSetting.DEFAULT_WEATHER_ZIP.value, MyNewsApp.getZip()));
        // Falls back to the fields' current values, which are false and the medium font size
        // unless changed earlier in the process.
        _autoLoadEedition = localSettings.getBoolean(SETTINGS_PREFS_autoLoadEedition, _autoLoadEedition);
        _storyReaderFontSizeSP = localSettings.getInt(SETTINGS_PREFS_storyReaderFontSizeSP, _storyReaderFontSizeSP);

        return true;
    }

    /**
     * Set from the main file's "Name"; null until a parse succeeds.
     */
    private static String _name = null;

    public static String getDisplayName() {
        return _name;
    }

    private static String _cloudUrl = null;

    public static String getCloudUrl() {
        return _cloudUrl;
    }

    // Photo Grid key/value pairs.
    private static boolean _usePhotoGrid = false;

    public static boolean usePhotoGrid() {
        return _usePhotoGrid;
    }

    // Auth Protection key/value pairs.
    private static int _authFreeCount = 0;
    private static PortalSettings.AuthProtection _authProtection = PortalSettings.AuthProtection.NONE;

    public enum AuthProtection {
        NONE(0), PAID(1), FREE(2);

        /**
         * Filled once in the static block from every constant, so valueOf(int) is a single hash
         * lookup.
         */
        private static Map<Integer, AuthProtection> _map = new HashMap<>();

        static {
            for (AuthProtection authProtection : AuthProtection.values())
                _map.put(authProtection.value, authProtection);
        }

        public int value;

        private AuthProtection(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's generated valueOf(String). This one takes the numeric code and
         * returns null when no constant matches.
         */
        public static PortalSettings.AuthProtection valueOf(int authProtection) {
            return _map.get(authProtection);
        }
    }

    public static int getAuthFreeCount() {
        return _authFreeCount;
    }

    public static PortalSettings.AuthProtection getAuthProtection() {
        return _authProtection;
    }

    // eEdition key/value pairs.
    private static boolean _autoLoadEedition = false;
    private static final String SETTINGS_PREFS_autoLoadEedition = "autoLoadEedition";

    public static boolean autoLoadEedition() {
        return _autoLoadEedition;
    }

    /**
     * commit writes synchronously on the calling thread. Its boolean result is ignored, so the
     * in-memory value changes even if the write fails.
     */
    public static void setAutoLoadEedition(boolean autoLoadEedition) {
        _autoLoadEedition = autoLoadEedition;

        SharedPreferences localSettings = MyNewsApp.getSharedPreferences(PortalSettings.SETTINGS_PREFS);
        SharedPreferences.Editor editor = localSettings.edit();
        editor.putBoolean(PortalSettings.SETTINGS_PREFS_autoLoadEedition, _autoLoadEedition);
        editor.commit();
    }

    // Font Size key/value pairs.
    private static int _storyReaderFontSizeSP = FontSize.MEDIUM.toSp();
    private static final String SETTINGS_PREFS_storyReaderFontSizeSP = "storyReaderFontSizeSP";

    public static int getStoryReaderFontSizeSP() {
        return _storyReaderFontSizeSP;
    }

    // MTS Start Screen key/value pair.
    private static Class _mtsStartScreen = MtsNewsActivity.class;

    /**
     * With App360 enabled, the screen chosen in parseFromJson is not used.
     */
    public static Class getStartScreen() {
        if (App360.isEnabled()) {
            return HomeActivity.class;
        } else {
            return _mtsStartScreen;
        }
    }

    /**
     * Calendar.add rolls over month and year boundaries. Scores therefore span from 7 days before
     * now to 1 day after now, keeping the current time of day.
     */
    public static Calendar getScoresStart() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -7);
        return c;
    }

    public static Calendar getScoresEnd() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return c;
    }

    // Schedule date range calendars.
    public static Calendar getSchedulesStart() {
        return Calendar.getInstance();
    }

    public static Calendar getSchedulesEnd() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 7);
        return c;
    }

    // Weather zip code key/value pairs.
    private static String _zipcode = "";
    private static final String SETTINGS_PREFS_zipcode = "zipcode";

    public static void setZipCode(String zipCode) {
        _zipcode = zipCode;

        SharedPreferences localSettings = MyNewsApp.getSharedPreferences(PortalSettings.SETTINGS_PREFS);
        SharedPreferences.Editor editor = localSettings.edit();
        editor.putString(PortalSettings.SETTINGS_PREFS_zipcode, _zipcode);
        editor.commit();
    }

    public static String getZipCode() {
        return _zipcode;
    }

    /**
     * Same write-through pattern as setAutoLoadEedition: the field changes first, then a
     * synchronous commit.
     */
    public static void setStoryReaderFontSize(int fontSizeSP) {
        _storyReaderFontSizeSP = fontSizeSP;

        SharedPreferences localSettings = MyNewsApp.getSharedPreferences(PortalSettings.SETTINGS_PREFS);
        SharedPreferences.Editor editor = localSettings.edit();
        editor.putInt(PortalSettings.SETTINGS_PREFS_storyReaderFontSizeSP, _storyReaderFontSizeSP);
        editor.commit();
    }

    private static int _categoryListRefreshIntervalMills = 30000; // 30 seconds;
    private static final String SETTINGS_PREFS_categoryListRefreshIntervalMills = "categoryListRefreshIntervalMills";

    public static int getCategoryListRefreshIntervalMills() {
        return PortalSettings._categoryListRefreshIntervalMills;
    }

    // eEdition image sizes.
    public static ImageSize getEeditionMaxSize() {
        return ImageSize.LARGE_144;
    }

    public static ImageSize getEeditionMinSize() {
        return ImageSize.THUMB_16;
    }

    /**
     * Filled by both parsers and read by the four getUnsorted methods, keyed by the long values of
     * UnsortedPortalSetting. Entries are only added or replaced here, never removed.
     */
    private static Map<Long, String> _unsorted = new HashMap<>();

    /**
     * Returns defaultValue when the key is missing, Utils.isNEW is true for the raw text, or
     * parsing fails. For example, "15" gives 15 and "15.0" gives the default.
     */
    public static int getUnsortedInt(long type, int defaultValue) {
        String rawVal = _unsorted.get(type);

        if (Utils.isNEW(rawVal)) {
            return defaultValue;
        }

        try {
            int value = Integer.parseInt(rawVal);
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same fallbacks as getUnsortedInt, but parsed as long.
     */
    public static long getUnsortedLong(long type, long defaultValue) {
        String rawVal = _unsorted.get(type);

        if (Utils.isNEW(rawVal)) {
            return defaultValue;
        }

        try {
            long value = Long.parseLong(rawVal);
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Boolean.parseBoolean does not throw. "true" in any case gives true, and any other text that
     * passes the isNEW check, such as "1" or "yes", gives false rather than the default.
     */
    public static boolean getUnsortedBool(long type, boolean defaultValue) {
        String rawVal = _unsorted.get(type);

        if (Utils.isNEW(rawVal)) {
            return defaultValue;
        }

        try {
            boolean value = Boolean.parseBoolean(rawVal);
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Only a missing key returns the default. A stored empty string is returned as is, unlike the
     * other getters, which also check Utils.isNEW.
     */
    public static String getUnsortedString(long type, String defaultValue) {
        String value = _unsorted.get(type);

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Keys of the unsorted portal data. Each value is the key it is named after.
     */
    public enum UnsortedPortalSetting {
        AUTH_PROTECTION_TYPE(79),
        PARAGRAPHS_PER_AD(115),
        PEEK_RANGE(240),
        POSITION_MTS_ITEM(241),
        DEFAULT_WEATHER_ZIP(242),
        WEATHER_POSITION(243),
        PERKS_POSITION(244),
        USE_COVERAGE_OPTION(245),
        OPEN_LINKS_IN_APP(246),
        DEFAULT_ROSTER_SORT(247),
        AD_UNIT_PHOTO_GALLERY(248),
        EEDITION_BLOCKS_STYLE_PHONE(251),
        EEDITION_BLOCKS_STYLE_TABLET(252),
        OVERVIEW_BLOCKS_STYLE_PHONE(253),
        OVERVIEW_BLOCKS_STYLE_TABLET(254),
        ANALYTICS_ID(255),
        FORGOT_PWD_URL(256),
        TRENDING_DISPLAY(257),
        TRENDING_COUNT(258),
        TRENDING_FILL_ID(259),
        TRENDING_FILL_TYPE(260),
        TRENDING_CAT_NAME(261),
        TRENDING_SUB_CAT_NAME(262),
        DISABLE_PUZZLES(265),
        SKIP_OVERVIEWS(266);

        private static Map<Long, UnsortedPortalSetting> _map = new HashMap<>();

        static {
            for (UnsortedPortalSetting unsortedPortalSetting : UnsortedPortalSetting.values())
                _map.put(unsortedPortalSetting.value, unsortedPortalSetting);
        }

        public long value;

        private UnsortedPortalSetting(long value) {
            this.value = value;
        }

        /**
         * Returns null for a number that has no constant, e.g. 100.
         */
        public static UnsortedPortalSetting valueOf(int value) {
            // The map is keyed by Long, so widen before the lookup.
            return _map.get((long) value);
        }
    }

    // Story sharing key/value pairs.
    private static boolean _storySharingDisabled = false;

    /**
     * One-way switch: no method in this class sets it back to false.
     */
    public static void disableStorySharing() {
        PortalSettings._storySharingDisabled = true;
    }

    public static boolean storySharingDisabled() {
        return _storySharingDisabled;
    }

    private static boolean _showTopBanner = false;

    public static boolean showTopBanner() {
        return _showTopBanner;
    }

    /**
     * Overload that acts as the setter for showTopBanner(); the value is kept only in memory.
     */
    public static void showTopBanner(boolean value) {
        _showTopBanner = value;
    }

}
