/*
 * Shows the title and description of one weather alert, chosen by the "alertId" long extra.
 * Instead of fetching one alert, a background thread downloads every alert for the portal's zip
 * code and keeps the one whose id matches. The main thread then either fills the text views and
 * reveals the scroll view or shows the error view.
 */
package com.quavazo.mynews360;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavazo.mynews360.api.WeatherAlert;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeatherAlertDetails extends MyNewsActivity {

    private long                    _Id = -1;
    private ProgressBar 			mProgressBar = null;

    private TextView _error;
    private ScrollView _llview;
    private TextView _title;
    private TextView _body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_alert_details_activity);

        // A missing extra gives -1, which shows the error view right away with no network request.
        _Id = getIntent().getLongExtra("alertId", -1);

        _error = findViewById(R.id.storyError);
        _title = findViewById(R.id.txTitle);
        _body = findViewById(R.id.txBody);
        _llview = findViewById(R.id.scroll);

        mProgressBar = findViewById(R.id.pbProgressBar);
        if (_Id == -1) {
            _error.setVisibility(View.VISIBLE);
        } else {
            GetForcast();
        }
    }

    private void GetForcast()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            WeatherAlert alert = null;
            ArrayList<WeatherAlert> lstalert = WeatherAlert.getAlertByZip(PortalSettings.getZipCode());
            if (lstalert != null)
            {
                // The loop does not stop at the first match, so if ids repeat, the last matching
                // alert wins.
                for (WeatherAlert w : lstalert)
                {
                    if (w.getId() == _Id)
                    {
                        alert = w;
                    }
                }
            }
            // Copied into a final local so the main-thread lambda can capture it.
            final WeatherAlert finalalert = alert;

            handler.post(() -> {
                // Null covers both a failed download and an id with no match in the list; the
                // scroll view stays hidden in both cases.
                if (finalalert == null) {
                    _error.setVisibility(View.VISIBLE);
                    return;
                }
                _title.setText(finalalert.getTitle());
                _body.setText(finalalert.getDescription());

                _llview.setVisibility(View.VISIBLE);
            });
        });
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.WEATHER_ALERT_DETAILS);
    }
}
