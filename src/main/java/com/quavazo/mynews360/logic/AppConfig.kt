package com.quavazo.mynews360.logic

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

private const val PREFS_NAME = "app_config"

private const val PIANO_APPLICATION_ID = "piano_application_id"

private const val PIANO_SECRET = "piano_secret"

private const val SHOW_PUZZLES = "show_puzzles"

private const val SKIP_OVERVIEWS = "skip_overviews"

private const val ENABLE_DEBUG_MODE = "enable_debug_mode"

private const val SHOW_EEDITION_READER_TIPS = "show_eedition_reader_tips"

private const val TRENDING_NEWS_HEADER_TEXT = "trending_news_header_text"

/**
 * A class for storing and retrieving simple application-wide configuration settings.
 * It acts as a wrapper around SharedPreferences to provide convenient, type-safe access.
 *
 * A shared instance is available through [getInstance].
 */
class AppConfig(context: Context) {

    // A single, private SharedPreferences file to store all config values.
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Only one instance exists per process. It keeps the SharedPreferences from the first caller's
     * context, and contexts passed in later calls are ignored.
     */
    companion object {
        // A volatile variable to ensure thread-safe access to the instance.
        @Volatile
        private var INSTANCE: AppConfig? = null

        // The factory method to get the shared instance.
        fun getInstance(context: Context): AppConfig {
            // Use a synchronized block for thread safety.
            return INSTANCE ?: synchronized(this) {
                // The null check is repeated inside the lock so a thread that waited on the lock
                // cannot create a second instance after another thread has set one.
                INSTANCE ?: AppConfig(context).also { INSTANCE = it }
            }
        }
    }

    // --- Public Properties for Easy Access ---

    var pianoApplicationId: String
        get() = prefs.getString(PIANO_APPLICATION_ID, "") ?: ""
        set(value) = putString(PIANO_APPLICATION_ID, value)

    /**
     * getString returns a nullable value, so each String property here reads an absent key as an
     * empty string and never returns null.
     */
    var pianoSecret: String
        get() = prefs.getString(PIANO_SECRET, "") ?: ""
        set(value) = putString(PIANO_SECRET, value)

    var showPuzzles: Boolean
        get() = prefs.getBoolean(SHOW_PUZZLES, true) // Default value is `true`
        set(value) = putBoolean(SHOW_PUZZLES, value)

    var showEEditionReaderTips: Boolean
        get() = prefs.getBoolean(SHOW_EEDITION_READER_TIPS, true) // Default value is `true`
        set(value) = putBoolean(SHOW_EEDITION_READER_TIPS, value)

    var skipOverviews: Boolean
        get() = prefs.getBoolean(SKIP_OVERVIEWS, false) // Default value is `false`
        set(value) = putBoolean(SKIP_OVERVIEWS, value)

    var enableDebugMode: Boolean
        get() = prefs.getBoolean(ENABLE_DEBUG_MODE, false) // Default value is `false`
        set(value) = putBoolean(ENABLE_DEBUG_MODE, value)

    var trendingNewsHeaderText: String
        get() = prefs.getString(TRENDING_NEWS_HEADER_TEXT, "") ?: ""
        set(value) = putString(TRENDING_NEWS_HEADER_TEXT, value)

    /**
     * Private helper function to write a String value to SharedPreferences.
     */
    private fun putString(key: String, value: String) {
        // edit from core-ktx applies rather than commits. Readers see the new value at once, while
        // the disk write happens in the background.
        prefs.edit { putString(key, value) }
    }

    /**
     * Private helper function to write a Boolean value to SharedPreferences.
     */
    private fun putBoolean(key: String, value: Boolean) {
        prefs.edit { putBoolean(key, value) }
    }
}
