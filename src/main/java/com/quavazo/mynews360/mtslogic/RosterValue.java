/*
 * Parses roster values from JSON into a SparseArray keyed by a field link number. The array
 * overload runs the single-object parser on each element, skips any element that fails to parse,
 * and stores the rest by _fieldLink, so a later element with the same key replaces an earlier one.
 * Parse errors are logged and give null instead of throwing.
 */
package com.quavazo.mynews360.mtslogic;

import android.util.SparseArray;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

public class RosterValue {
    private static final String TAG = ":RosterValue:";

    private int _fieldLink;
    private String _value;

    private RosterValue() {
        super();
    }

    private static RosterValue fromJson(JsonObject jsonObj) {
        try {
            RosterValue result = new RosterValue();
            // "ValueNumber" sets the default key and a positive "PortalValueNum" overrides it. For
            // example, ValueNumber 3 with PortalValueNum 12 stores the value at key 12, while
            // PortalValueNum 0 keeps key 3.
            result._fieldLink = jsonObj.optInt("ValueNumber", 0);
            // getString throws when "Value" is absent, so an object without it is logged and
            // dropped as a whole.
            result._value = jsonObj.getString("Value");

            int fieldId = jsonObj.optInt("PortalValueNum", 0);
            if (fieldId > 0)
                result._fieldLink = fieldId;

            return result;
        }
        catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonObj: " + ex.getMessage(), ex, false);
            return null;
        }
    }

    public static SparseArray<RosterValue> fromJson(JsonArray jsonArray) {
        // A null array gives null, not an empty SparseArray.
        if (jsonArray == null) return null;

        SparseArray<RosterValue> result;
        try {
            result = new SparseArray<>();
            for (JsonObject jsonObj : jsonArray) {
                RosterValue fld = RosterValue.fromJson(jsonObj);
                if (fld == null) continue;

                result.put(fld._fieldLink, fld);
            }
        }
        catch (Exception ex) {
            Utils.log_e(TAG, "Unable to parse jsonArray: " + ex.getMessage(), ex, false);
            return null;
        }

        return result;
    }

    public String toString(RosterField rosterField) {
        return _value;
    }
}
