package com.quavazo.mynews360.logic;

import org.json.JSONObject;

/**
 * Interface for any object that can convert itself to a JSONObject
 */
public interface IJsonable {

    /**
     * Each implementation decides which of its fields appear in the returned object.
     */
    JSONObject toJson();
}
