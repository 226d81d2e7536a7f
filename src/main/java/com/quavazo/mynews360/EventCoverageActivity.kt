package com.quavazo.mynews360

import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking

/**
 * The score-entry page of one event (an encrypted schedule/update url from SubCategoryCoverage) in a web view.
 */
class EventCoverageActivity : WebViewActivity() {
    override fun getTrackingName(): GTracker = GTracker.for360(Tracking.Name360.COVERAGE)
}
