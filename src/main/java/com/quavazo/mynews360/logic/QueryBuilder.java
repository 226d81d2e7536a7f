/*
 * Holds URL query parameters as an insertion-ordered map from each name to a list of values, so a
 * name can repeat. splitQuery parses an encoded query string into a builder, the add, overwrite
 * and remove methods edit it in chains, and toString or appendTo turn it back into text with
 * URL-encoded values. Equality and the hash code depend on the parameter map alone.
 */
package com.quavazo.mynews360.logic;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class QueryBuilder {

    /**
     * LinkedHashMap keeps parameters in the order they were first added, which is the order
     * toString writes them.
     */
    public QueryBuilder() { mParams = new LinkedHashMap<String, ArrayList<String>>(); }

    private Map<String, ArrayList<String>> mParams = null;

    @Override
    public boolean equals(Object other) {
        // check for null and type
        if (other == null) {return false;}
        if (!(other instanceof QueryBuilder)) {return false;}

        QueryBuilder o = (QueryBuilder) other;
        return Utils.safeEquals(this.mParams, o.mParams);
    }

    @Override
    public int hashCode() {
        // Adds the map's hash to a fixed seed, so equal maps give equal hashes, as equals
        // requires.
        return -248185415 + (mParams != null ? mParams.hashCode() : 0);
    }

    /**
     * Splits the URL query into a map of parameter values.
     */
    public static QueryBuilder splitQuery(String encodedString) {
        QueryBuilder results = new QueryBuilder();
        // Returns null rather than an empty builder when the input is null or when, after leading
        // '?' and '&' are stripped, it is shorter than three characters, so callers must check for
        // null.
        if (encodedString == null) return null;

        // remove preceding '?' or '&', if necessary
        while (encodedString.startsWith("?") || encodedString.startsWith("&")) {
            encodedString = encodedString.substring(1);
        }

        // if there's nothing left, we're done!
        if (encodedString.length() < 3) return null;

        // split by ampersand
        String[] items = encodedString.split("&");
        for (String item : items) {
            int eqIndex = item.indexOf("=");
            // Examples: 'a=1' is kept, 'a=' and '=1' are dropped, and 'ab=' is kept with an empty
            // value.
            if (eqIndex < 1 || item.length() < 3) { continue; }   // malformed or empty name or value (get ignored)

            try {
                // Names and values are URL-decoded and trimmed. Repeated names collect their
                // values in order, so 'id=1&id=2' gives id -> [1, 2].
                String name = URLDecoder.decode(item.substring(0, eqIndex), "UTF-8").trim();
                String value = "";

                if (eqIndex < item.length()) {
                    value = URLDecoder.decode(item.substring(eqIndex + 1), "UTF-8").trim();
                }

                if (!results.mParams.containsKey(name))
                    results.mParams.put(name, new ArrayList<String>());
                results.mParams.get(name).add(value);
            } catch(UnsupportedEncodingException uee) {
                continue;     // encoding not supported (does not exist!)
            }
        }
        return results;
    }

    public boolean containsKey(String key) {
        if (mParams == null) return false;
        return mParams.containsKey(key);
    }

    /**
     * True only if the name exists with at least one value. After overwriteParams with an empty
     * list, containsKey is true but this is false.
     */
    public boolean containsParam(String param) {
        if (mParams == null) return false;
        if (!mParams.containsKey(param)) return false;
        return mParams.get(param).size() > 0;
    }

    public String getParam(String param) {
        if (mParams == null) return null;
        if (!mParams.containsKey(param)) return null;
        // Returns the first value only. For a name whose list is empty, get(0) throws
        // IndexOutOfBoundsException.
        return mParams.get(param).get(0);
    }

    public Set<String> getKeys() {
        if (mParams == null) return null;
        // The key set is a live view of the map, so removing from it removes parameters.
        return mParams.keySet();
    }

    public ArrayList<String> getParams(String param) {
        if (mParams == null) return null;
        if (!mParams.containsKey(param)) return null;
        // Returns the stored list itself, so changes made by the caller alter this builder.
        return mParams.get(param);
    }

    public boolean hasParams() {
        return mParams.size() > 0;
    }

    public QueryBuilder addParam(String key, Long param) {
        return addParam(key, Long.toString(param));
    }

    public QueryBuilder addParam(String key, int param) {
        return addParam(key, Integer.toString(param));
    }

    /**
     * Appends to any existing values for the name rather than replacing them.
     */
    public QueryBuilder addParam(String param, String value){
        if (!mParams.containsKey(param))
            mParams.put(param, new ArrayList<String>());

        mParams.get(param).add(value);
        return this;
    }

    public QueryBuilder addParams(String param, ArrayList<String> values) {
        if (!mParams.containsKey(param))
            mParams.put(param, new ArrayList<String>());

        for (String value : values) {
            mParams.get(param).add(value);
        }
        return this;
    }

    public QueryBuilder overwriteParams(String param, String value) {
        mParams.put(param, new ArrayList<String>());
        mParams.get(param).add(value);
        return this;
    }

    public QueryBuilder overwriteParams(String param, ArrayList<String> values) {
        // Stores the caller's list itself, so later changes to that list show up here.
        mParams.put(param, values);
        return this;
    }

    public QueryBuilder removeParams(String param) {
        mParams.remove(param);
        return this;
    }

    public String appendTo(String url) {
        if (url == null) return null;
        StringBuilder queryUrl = new StringBuilder();
        // ensure url is fully qualified
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            queryUrl.append("http://");
        }
        queryUrl.append(url);

        // ensure that this is the first query parameter, and add additional, if necessary
        if (url.contains("?")) queryUrl.append("&"); else {
            if (!url.endsWith("/")) queryUrl.append("/");
            queryUrl.append("?");
        }
        queryUrl.append(toString());

        return queryUrl.toString();
    }

    @Override
    public String toString() {
        // Values are URL-encoded as UTF-8 but names are written as stored. If encoding throws, the
        // raw value is written instead.
        Iterator it = mParams.entrySet().iterator();

        StringBuilder query = new StringBuilder();
        boolean first = true;
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<String>> entry = (Map.Entry)it.next();
            for (int i = 0; i < entry.getValue().size(); i++) {
                query.append(first ? "" : "&")
                        .append(entry.getKey())
                        .append("=");
                try {
                    query.append(java.net.URLEncoder.encode(entry.getValue().get(i), "utf-8"));
                }catch(Exception e) {
                    query.append(entry.getValue().get(i));
                }
                first = false;
            }
        }
        return query.toString();
    }
}
