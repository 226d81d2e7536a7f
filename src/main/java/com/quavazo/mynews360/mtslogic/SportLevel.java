/*
 * Sport levels with fixed integer codes from DEFAULT 0 to FRESHMAN 3, read through getIntValue.
 */
package com.quavazo.mynews360.mtslogic;

public enum SportLevel {
    DEFAULT (0),
    VARSITY (1),
    JV (2),
    FRESHMAN (3);

    private int mType;

    private SportLevel(int type) {
        mType = type;
    }

    public int getIntValue() {
        return mType;
    }

    @Override
    public String toString() {
        // DEFAULT has no case in the switch, so its display text stays the empty string.
        String result = "";
        switch (this) {
            case VARSITY:
                result = "Varsity";
                break;
            case JV:
                result = "JV";
                break;
            case FRESHMAN:
                result = "Freshman";
                break;
        }
        return result;
    }
}
