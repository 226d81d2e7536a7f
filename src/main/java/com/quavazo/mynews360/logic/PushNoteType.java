/*
 * Lists the push notification categories, each with a display label and two numeric ranks, and
 * keeps an on/off switch for each category in shared preferences. The int conversions and the
 * preference keys both use the constant's ordinal. Reordering or inserting constants therefore
 * changes which stored setting and which incoming number maps to each category.
 */
package com.quavazo.mynews360.logic;

import com.quavazo.mynews360.MyNewsApp;

public enum PushNoteType {
    BREAKING_NEWS("Breaking News", 4, 1),
    DAILY_DELIVERY("Daily Delivery", 3, 1),
    GEO_PERKS("Location Perks", 4, 2),
    MTS_ALERT("Team Alerts", 4, 2),
    MTS_SCHEDULE("Team Schedule Updates", 3, 1),
    MTS_SCORES("Team Score Updates", 2, 0),
    MTS_NEWS("Team News", 2, 0),
    WEATHER("Severe Weather", 4, 2),
    BEACON_ENTER("Special Promotions", 4, 2),
    BEACON_EXIT("Special Promotions", 1, -1);

    private String _description;
    private int _importance;
    private int _priority;

    PushNoteType(String description, int importance, int priority) {
        // A null description fails enum initialisation when the class loads.
        if (description == null) {throw new RuntimeException("Add description!");}

        _description = description;
        _importance = importance;
        _priority = priority;
    }

    public static PushNoteType from(Number i) {
        return from(i, null);
    }

    /**
     * Maps a number to the constant with that ordinal, so 2 gives GEO_PERKS. Negative values or
     * values past the last constant return defaultValue, a fractional number is truncated by
     * intValue, and a null i throws when intValue is called.
     */
    public static PushNoteType from(Number i, PushNoteType defaultValue) {
        int value = i.intValue();
        PushNoteType[] values = PushNoteType.values();
        if (value >= 0 && value < values.length) {
            return values[value];
        }
        return defaultValue;
    }

    public static int toInt(PushNoteType t) {
        // -1 stands for null, and from maps it back to the default value.
        return t == null ? -1 : t.ordinal();
    }
    public int toInt() { return ordinal(); }

    public int getImportance() {return _importance;}
    public int getPriority() {return _priority;}

    /**
     * These static getters throw NullPointerException for a null type.
     */
    public static int getImportance(PushNoteType t) {return t._importance;}
    public static int getPriority(PushNoteType t) {return t._priority;}
    public static String getDescription(PushNoteType t) {return t._description;}

    private static final String PREFS_NAME = "MyNews_PushNoteType";
    /**
     * Keys take the form PREFS_NAME_<ordinal> in the preferences file of the same name, and commit
     * writes synchronously.
     */
    public static void enable(PushNoteType type) {
        MyNewsApp.getSharedPreferences(PREFS_NAME).edit()
                .putBoolean(PREFS_NAME + "_" + type.toInt(), true).commit();
    }

    public static void disable(PushNoteType type) {
        MyNewsApp.getSharedPreferences(PREFS_NAME).edit()
                .putBoolean(PREFS_NAME + "_" + type.toInt(), false).commit();
    }

    /**
     * A category that has never been set reads as enabled.
     */
    public static boolean isEnabled(PushNoteType type) {
        return MyNewsApp.getSharedPreferences(PREFS_NAME)
                .getBoolean(PREFS_NAME + "_" + type.toInt(), true);
    }
}
