/*
 * Beacon holds one portal beacon parsed from JSON. Its text fields are stored raw and decoded with
 * Utils.decodeAndUnescape on read. downloadBeacons fetches the beacon list once and keeps it in a
 * companion-level cache, which hasBeacons reads without ever triggering a download.
 */
package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.Api360
import com.quavazo.mynews360.logic.JsonArray
import com.quavazo.mynews360.logic.JsonObject
import com.quavazo.mynews360.logic.Utils

/**
 * Portal beacon info.
 */
class Beacon {

    val name: String?
        get() = Utils.decodeAndUnescape(_name)

    private var _name = ""

    var id = ""
        private set

    val welcomeMsg: String?
        get() = Utils.decodeAndUnescape(_welcomeMsg)

    private var _welcomeMsg = ""

    val departureMsg: String?
        get() = Utils.decodeAndUnescape(_departureMsg)

    private var _departureMsg = ""

    var portalId: Long = 0
        private set

    companion object {
        private const val BEACON_URL = "publisher/beacon/list/"

        /**
         * The cache is shared by all callers. It stays null until a download and parse both
         * succeed, and nothing here clears it.
         */
        private var beacons: List<Beacon>? = null

        /**
         * @return the beacon, or null if parsing failed or the beacon is not active.
         */
        fun parse(json: JsonObject?): Beacon? {
            if (json == null) {
                return null
            }
            // Fields are set only after every key is read, so callers never receive a partly
            // filled beacon.
            val beacon = Beacon()
            try {
                val portalId = json.getLong("PortalId")
                val beaconId = json.getString("BeaconId")
                val name = json.getString("Name")
                val welcomeMsg = json.getString("WelcomeMsg")
                val departureMsg = json.getString("DepartureMsg")
                val active = json.getBoolean("Active")
                // An inactive beacon returns null, just like a parse failure, so callers cannot
                // tell the two cases apart.
                if (!active) {
                    return null
                }
                beacon.portalId = portalId
                beacon.id = beaconId
                beacon._name = name
                beacon._welcomeMsg = welcomeMsg
                beacon._departureMsg = departureMsg
            } catch (e: Exception) {
                return null
            }
            return beacon
        }

        /**
         * Inactive or malformed entries are dropped from the result. A null element returned by
         * getJsonObject, or a thrown exception, discards the whole list as null.
         */
        fun parse(jsonArray: JsonArray?): List<Beacon>? {
            if (jsonArray == null) {
                return null
            }
            val beacons: MutableList<Beacon> = ArrayList()
            try {
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJsonObject(i) ?: return null
                    val beacon: Beacon? = parse(jsonObject)
                    if (beacon != null) {
                        beacons.add(beacon)
                    }
                }
            } catch (e: Exception) {
                return null
            }
            return beacons
        }

        /**
         * @return cached list of active beacons, or null on error
         */
        fun downloadBeacons(): List<Beacon>? {
            // A failed download or parse leaves the cache null, so the next call tries again. An
            // empty but valid list is cached and is not refreshed later.
            if (beacons == null) {
                val api = Api360(BEACON_URL, false)
                val jsonArray = api.downloadAsJsonArray() ?: return null
                val list = parse(jsonArray)
                beacons = list ?: return null
            }
            return beacons
        }

        /**
         * This only inspects the cache. It is false before the first successful downloadBeacons
         * and also when that download returned no active beacons.
         */
        fun hasBeacons(): Boolean {
            return beacons != null && beacons!!.isNotEmpty()
        }
    }
}
