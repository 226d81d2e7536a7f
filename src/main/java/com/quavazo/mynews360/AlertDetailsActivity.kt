/*
 * Shows one alert passed in through intent extras: a title, a body and an optional received date,
 * with the body sized by the reader font setting.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView

import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Tracking

class AlertDetailsActivity : MyNewsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alert_details)

        val title = intent.getStringExtra("title")
        val body = intent.getStringExtra("body")
        val date = intent.getStringExtra("date")

        val titleText: TextView = findViewById(R.id.title)
        val bodyText: TextView = findViewById(R.id.body)
        val dateText: TextView = findViewById(R.id.date)

        // Only the body follows the story reader font size, applied in scaled pixels, so the title
        // and date keep their layout sizes.
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, PortalSettings.getStoryReaderFontSizeSP().toFloat())

        titleText.text = title
        bodyText.text = body

        // A null or blank date leaves the date view with whatever text the layout gives it.
        if (!date.isNullOrBlank()) {
            dateText.text = getString(R.string.received_date, date)
        }
    }

    override fun getTrackingName(): GTracker {
        return GTracker.for360(Tracking.Name360.ALERT)
    }
}
