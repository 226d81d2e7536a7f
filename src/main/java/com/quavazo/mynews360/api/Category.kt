/*
 * Category holds one news category parsed from the MyNews API. The object parse maps the JSON keys
 * onto private setters and returns null on any failure, and the array parse collects every
 * category that parsed. Name and description are stored raw and decoded on read.
 * downloadCategories fetches the list afresh on each call without caching.
 */
package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Utils

class Category {
    val name: String?
        get() = Utils.decodeAndUnescape(_name)
    private var _name = ""

    val description: String?
        get() = Utils.decodeAndUnescape(_description)
    private var _description = ""

    /**
     * @return -1 if this category has no parent
     */
    var parentId: Long = -1L
        private set

    /**
     * Compares against the same -1L sentinel that parse uses as the ParentId fallback.
     */
    fun hasParentId(): Boolean {
        return parentId != -1L
    }

    /**
     * Starts empty. Nothing in this class adds stories to it.
     */
    val top25Stories: MutableList<MyNewsStory> = ArrayList()

    var id: Long = 0
        private set

    var publisherId: String = ""
        private set

    companion object {
        private const val CATEGORY_URL = "category/list/get/"

        /**
         * @return Category, or null if parsing failed.
         */
        fun parse(json: JsonObject?): Category? {
            if (json == null) {
                return null
            }
            // Fields are assigned only after every read has succeeded, so a partly filled category
            // is never returned.
            val cat = Category()
            try {
                val id = json.getLong("Id")
                val publisherId = json.getString("PublisherId")
                val name = json.getString("Name")
                val description = json.getString("Description")
                // -1L is passed as the fallback for ParentId. The !! throws if the call yields
                // null, and the catch turns that into a null category.
                val parentId: Long = json.getLong("ParentId", -1L)!!
                cat.id = id
                cat.publisherId = publisherId
                cat._name = name
                cat._description = description
                cat.parentId = parentId
            } catch (e: Exception) {
                return null
            }
            return cat
        }

        /**
         * @return List with all categories, or null if parsing failed.
         */
        fun parse(jsonArray: JsonArray?): List<Category>? {
            if (jsonArray == null) {
                return null
            }
            // Categories that fail to parse are skipped. A null element returned by getJsonObject,
            // or any exception, makes the whole result null.
            val categories: MutableList<Category> = ArrayList()
            try {
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJsonObject(i) ?: return null
                    val cat = parse(jsonObject)
                    if (cat != null) {
                        categories.add(cat)
                    }
                }
            } catch (e: Exception) {
                return null
            }
            return categories
        }

        /**
         * @return List with all categories, or null if error.
         */
        fun downloadCategories(): List<Category>? {
            // There is no cache, so each call makes a new request.
            val api = ApiMyNews(CATEGORY_URL, false)
            val jsonArray = api.downloadAsJsonArray() ?: return null
            return parse(jsonArray)
        }
    }
}
