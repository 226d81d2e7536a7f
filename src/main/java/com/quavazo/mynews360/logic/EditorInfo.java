/*
 * Reads an id and a name from a Jackson token stream into a small value object. The name is stored
 * as read and decoded each time getName is called.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class EditorInfo {
    private long mId;
    private String mName;
    private static final String TAG = ":AuthorInfo:";

    /**
     * Static function to create an instance with Jackson
     * @param jackson parser
     * @return A new instance of this class
     */
    public static EditorInfo fromJackson(JsonParser jackson) {
        if (null == jackson) return null;

        long id = 0;
        String name = "";

        try {
            // Counts objects opened inside this loop; an END_OBJECT at depth 0 closes the object
            // being read and ends the loop.
            int objs = 0;

            while (!jackson.isClosed()) {
                JsonToken jsonToken = jackson.nextToken();

                if (JsonToken.START_OBJECT.equals(jsonToken)) {
                    objs++;
                } else if (JsonToken.END_OBJECT.equals(jsonToken)) {
                    if (objs == 0) {
                        break;
                    } else {
                        objs--;
                    }
                } else if (jsonToken.isScalarValue()) {
                    // Id and Name are taken at any depth, so a nested field with the same name
                    // overwrites an earlier value. Fields never seen keep 0 and an empty string.
                    String fieldName = jackson.getCurrentName();

                    if (null == fieldName) {
                        continue;
                    }

                    if ("Id".equals(fieldName)) {
                        id = jackson.getValueAsLong();
                    } else if ("Name".equals(fieldName)) {
                        name = jackson.getValueAsString();
                    }
                }
            }

            return new EditorInfo(id, name);
        } catch (Exception e) {
            // Any failure is logged and yields null. This includes input that ends before the
            // closing END_OBJECT, where nextToken gives null and isScalarValue throws.
            Utils.log_e(TAG, "Invalid Tag: " + e.getMessage(), false);
            return null;
        }
    }

    public EditorInfo(long id, String name) {
        this.mId = id;
        this.mName = name;
    }

    /* Getters */
    public long getId() {
        return mId;
    }

    public String getName() {
        // Decoding happens on every call.
        return Utils.decodeAndUnescape(mName);
    }
}
