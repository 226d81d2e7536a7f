/*
 * Lists weather alerts for the portal's zip code. A background thread fetches the list, and the
 * main thread attaches it to the ListView through an adapter. The adapter builds each row in code
 * from a title view and an arrow view. Tapping a row opens WeatherAlertDetails with that alert's
 * id under "alertId", which the details screen uses to find the same alert again.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.quavazo.mynews360.api.WeatherAlert;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeatherAlertsActivity extends MyNewsActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weather_alerts_activity);
        GetForcast();
    }

    private void GetForcast()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<WeatherAlert> lstforcast = WeatherAlert.getAlertByZip(PortalSettings.getZipCode());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed download leaves the ListView with no adapter, while an empty
                        // list gives an adapter with no rows.
                        if (lstforcast == null) return;
                        WeatherAlertAdapter adapter = new WeatherAlertAdapter(WeatherAlertsActivity.this, lstforcast);
                        final ListView lv = findViewById(R.id.lstAlerts);
                        lv.setAdapter(adapter);
                    }
                });
            }
        });
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.WEATHER_ALERTS);
    }

    /**
     * Keeps its own reference to the list for titles and click ids, and passes resource id 0 to
     * the base class because getView builds every row itself.
     */
    private class WeatherAlertAdapter extends ArrayAdapter<WeatherAlert> {

        private Context             mContext = null;
        private ArrayList<WeatherAlert>   _lst = null;

        public WeatherAlertAdapter(Context context, ArrayList<WeatherAlert> lst) {
            super(context, 0, lst);
            mContext = context;
            _lst = lst;
        }

        @Override
        public View getView(final int idx, View viewTmp, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.weather_alerts_item, parent, false);

            LinearLayout ll = v.findViewById(R.id.lstItem);
            // idx is captured per row, so each click sends the id of the alert shown in that row.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("alertId", _lst.get(idx).getId());
                    ActivityLauncher.launchWithBackstack(WeatherAlertsActivity.this, WeatherAlertDetails.class, bundle);
                }
            });

            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView tv_title = new TextView(WeatherAlertsActivity.this);
            tv_title.setPadding(10,15, 10, 15);
            tv_title.setMaxLines(2);
            tv_title.setEllipsize(TextUtils.TruncateAt.END);
            // Tablets get the Large device-default text style and other devices get Medium; the
            // arrow below follows the same rule.
            if (Device.isTablet())
                TextViewCompat.setTextAppearance(tv_title, android.R.style.TextAppearance_DeviceDefault_Large);
            else
                TextViewCompat.setTextAppearance(tv_title, android.R.style.TextAppearance_DeviceDefault_Medium);
            tv_title.setGravity(Gravity.LEFT);
            tv_title.setTextColor(Color.BLACK);

            TextView tv_arrow = new TextView(WeatherAlertsActivity.this);

            // The row is split 90/10 across the screen width: on a 1080 px screen the title gets
            // 972 px and the arrow 108 px, with a 2 px gap after the title.
            LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams((int)(Device.getScreenSize().getWidth() * .9),LinearLayout.LayoutParams.WRAP_CONTENT);
            lpTitle.rightMargin = 2;
            tv_title.setLayoutParams(lpTitle);

            LinearLayout.LayoutParams lpArrow = new LinearLayout.LayoutParams((int)(Device.getScreenSize().getWidth() * .1),LinearLayout.LayoutParams.MATCH_PARENT);
            tv_arrow.setLayoutParams(lpArrow);
            tv_arrow.setMaxLines(1);
            tv_arrow.setGravity(Gravity.CENTER);
            if (Device.isTablet())
                TextViewCompat.setTextAppearance(tv_arrow, android.R.style.TextAppearance_DeviceDefault_Large);
            else
                TextViewCompat.setTextAppearance(tv_arrow, android.R.style.TextAppearance_DeviceDefault_Medium);
            tv_arrow.setTextColor(Color.GRAY);

            tv_title.setText(_lst.get(idx).getTitle());
            // A fixed ">" marks each row as something that can be tapped to open the alert's
            // details.
            tv_arrow.setText(">");
            ll.addView(tv_title);
            ll.addView(tv_arrow);
            return v;
        }

    }
}
