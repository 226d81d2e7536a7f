/*
 * Shared constants for the network request classes: a cache timeout, a stored key name, and
 * relative endpoint paths.
 */
package com.quavazo.mynews360.network

const val TRENDING_NEWS_CACHE_TIMEOUT = 5L
const val NETWORK_REQUEST_LAST_UPDATE = "network_request_last_update"

const val PUBLISHER_TOP_STORIES_URL = "publisher/stories/top/"
const val PORTAL_NEWS_FEATURED_URL = "portal/news/featured/?"
const val PORTAL_NEWS_RECENT_URL = "portal/news/all/?"
