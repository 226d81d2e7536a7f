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
        String result = "";
        switch (mType) {
            case 1:
                result = "Varsity";
                break;
            case 2:
                result = "JV";
                break;
            case 3:
                result = "Freshman";
                break;
        }
        return result;
    }
}
