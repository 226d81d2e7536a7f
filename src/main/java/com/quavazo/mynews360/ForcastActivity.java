/*
 * Fetches current conditions, weather alerts and a forecast list for the configured zip code on a
 * background thread, then builds the whole forecast screen in code on the main thread. The
 * inflated layout decides the form: if the phone container is missing, the tablet container is
 * used and rows are packed into bordered horizontal blocks instead of stacked lines. The screen
 * has an alert banner, a "Today" section made of the first four forecast entries with sunrise or
 * sunset markers, and a multi-day section. The multi-day section groups later entries by calendar
 * day, using the min and max temperatures and the most frequent icon of each day. The fields
 * `_ic`, `isTablet`, `_weatherAlerts` and `fmt` are shared between the background task, the posted
 * UI runnable and the row builders.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.quavazo.mynews360.api.Weather;
import com.quavazo.mynews360.api.WeatherAlert;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForcastActivity extends MyNewsActivity {
    /**
     * Unicode degree symbol, appended to every rounded temperature string.
     */
    final private char degreeSign = (char)0x00B0 ;
    /**
     * Created anew inside each posted UI runnable, then reused for every day group in the
     * multi-day section and cleared between groups.
     */
    private IconCounter _ic = null;
    /**
     * Set to true only when the phone container is missing from the layout, and never set back to
     * false.
     */
    private boolean isTablet = false;
    /**
     * Written on the executor thread and read inside the runnable that the same thread posts
     * afterwards, so the write comes before the read.
     */
    private ArrayList<WeatherAlert> _weatherAlerts;
    private static final String TAG = ":ForcastAct:";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before GetForcast, because the posted runnable looks up its
        // forecast containers with findViewById.
        setContentView(R.layout.activity_forcast);

        GetForcast();
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.FORCAST);
    }

    /**
     * Counts forecast entries per icon category in eleven slots and keeps the last description
     * seen in each slot. The slot order in add must match the index-to-name mapping in
     * getHighIcon, or a day would show the wrong icon.
     */
    private class IconCounter {
        String[] desc = new String[11];
        int[] values = new int[11];

        public IconCounter() {

        }

        /**
         * Resets only the counts. The desc slots keep their text from earlier days until a new
         * entry overwrites them.
         */
        public void clear() {
             for (int i = 0; i < values.length; i++) {
                 values[i] = 0;
             }

        }

        /**
         * Maps the raw icon code through Weather.hmWeatherIcons to a drawable name and counts it.
         * Names outside the eleven cases leave every count unchanged.
         */
        public void add(String icon, String desc) {
                String hm = Weather.hmWeatherIcons.get(icon);

                switch (hm) {
                    case "weather_clear":
                        values[0]++;
                        this.desc[0] = desc;
                        break;
                    case "weather_few":
                        values[1]++;
                        this.desc[1] = desc;
                        break;
                    case "weather_broken":
                        values[2]++;
                        this.desc[2] = desc;
                        break;
                    case "weather_shower":
                        values[3]++;
                        this.desc[3] = desc;
                        break;
                    case "weather_mist":
                        values[4]++;
                        this.desc[4] = desc;
                        break;
                    case "weather_rain":
                        values[5]++;
                        this.desc[5] = desc;
                        break;
                    case "weather_tstorm":
                        values[6]++;
                        this.desc[6] = desc;
                        break;
                    case "weather_snow":
                        values[7]++;
                        this.desc[7] = desc;
                        break;
                    case "weather_moon":
                        values[8]++;
                        this.desc[8] = desc;
                        break;
                    case "weather_few_night":
                        values[9]++;
                        this.desc[9] = desc;
                        break;
                    case "weather_rain_night":
                        values[10]++;
                        this.desc[10] = desc;
                        break;
                }

        }

        /**
         * Returns the index of the largest count. The strict greater-than sends ties to the lower
         * index, and all-zero counts return 0. For example, counts {2,0,3,3,0,…} give index 2, not
         * 3.
         */
        public int talley() {
            int high = 0;
            int x = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] > high) {
                    high = values[i];
                    x = i;
                }

            }
            return x;
        }

        /**
         * Returns the description stored for a slot. It can be null if that slot has never been
         * filled, for example index 0 when no entry was counted.
         */
        public String getHighDesc(int index) {
            return desc[index];
        }

        /**
         * Inverse of the slot order used in add. An index outside 0–10 falls back to
         * weather_clear.
         */
        public String getHighIcon(int index) {
            String hm = "weather_clear";
            switch (index) {
                case 0:
                    hm = "weather_clear";
                    break;
                case 1:
                    hm = "weather_few";
                    break;
                case 2:
                    hm = "weather_broken";
                    break;
                case 3:
                    hm = "weather_shower";
                    break;
                case 4:
                    hm = "weather_mist";
                    break;
                case 5:
                    hm = "weather_rain";
                    break;
                case 6:
                    hm = "weather_tstorm";
                    break;
                case 7:
                    hm = "weather_snow";
                    break;
                case 8:
                    hm = "weather_moon";
                    break;
                case 9:
                    hm = "weather_few_night";
                    break;
                case 10:
                    hm = "weather_rain_night";
                    break;
            }
            return hm;
        }
    }

    /**
     * Starts the fetch on a new single-thread executor and hands the results to the main looper,
     * where all views are built and added.
     */
    private void GetForcast()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // Local holder that lets the executor lambda fill in results that the later UI lambda can
        // read, since both capture the same final reference.
        class Wrapper {
            ArrayList<Weather> forcast;
            Weather currWeather;
        }

        executor.execute(() -> {
            // doInBackground
            final Wrapper wrapper = new Wrapper();//Threads dont like passing data so lets hold list here while we wait for this to load

            // Both lookups run on the executor thread, so they are kept off the main thread.
            wrapper.currWeather = Weather.getCurrentConditions(PortalSettings.getZipCode());
            _weatherAlerts = WeatherAlert.getAlertByZip(PortalSettings.getZipCode());

            // If current conditions are null, the task ends without posting anything, so the
            // screen keeps only its inflated layout.
            if (wrapper.currWeather == null) {//if we cant get this weather then dont render the page
                return;
            } else {
                wrapper.forcast = wrapper.currWeather.getForcast(PortalSettings.getZipCode());
            }

            // View creation and addView must happen on the main thread, which is why the rendering
            // runs inside a runnable posted to the main-looper handler.
            handler.post(() -> {//onPostExecute
                Weather w = wrapper.currWeather;
                ArrayList<Weather> forcast = wrapper.forcast;

                // With no forecast list there is nothing to render, even though current conditions
                // exist.
                if (forcast == null) {
                    return;
                }



                _ic = new IconCounter();
                LinearLayout ll_forcast = (LinearLayout) findViewById(R.id.todaysforcastlayout);

                // Only the tablet layout lacks todaysforcastlayout, so its absence is what
                // switches every later branch to tablet rendering.
                if (ll_forcast == null) {
                    ll_forcast = (LinearLayout) findViewById(R.id.largeforcastlayout);
                    isTablet = true;
                }

                //setup weather alert
                LinearLayout ll_weather_alert = new LinearLayout(this);

                ll_weather_alert.setVisibility(View.GONE);//hide this first
                ll_weather_alert.setOrientation(ll_weather_alert.HORIZONTAL);
                // Tapping the banner opens WeatherAlertsActivity with a back stack, so the user
                // can return to this screen.
                ll_weather_alert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ActivityLauncher.launchWithBackstack(ForcastActivity.this, WeatherAlertsActivity.class);
                    }
                });

                LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                ll_lp.setMargins(0, 0, 0, 15);
                ll_weather_alert.setLayoutParams(ll_lp);

                TextView tv_city = new TextView(this);

                tv_city.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                tv_city.setPadding(5, 0, 0, 0);

                tv_city.setMaxLines(2);
                tv_city.setEllipsize(TextUtils.TruncateAt.END);

                if (Device.isTablet()) {
                    TextViewCompat.setTextAppearance(tv_city, android.R.style.TextAppearance_DeviceDefault_Large);
                } else {
                    TextViewCompat.setTextAppearance(tv_city, android.R.style.TextAppearance_DeviceDefault_Medium);
                }
                tv_city.setTextColor(Color.parseColor("#FFFFFF"));

                TextView tv_hit = new TextView(this);

                //set layout
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams((int) (Device.getScreenSize().getWidth() * .85), LinearLayout.LayoutParams.WRAP_CONTENT);
                tlp.rightMargin = 2;
                tv_city.setLayoutParams(tlp);
                tv_hit.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                tv_hit.setLayoutParams(new LinearLayout.LayoutParams((int) (Device.getScreenSize().getWidth() * .15), LinearLayout.LayoutParams.MATCH_PARENT));
                tv_hit.setMaxLines(1);
                tv_hit.setGravity(Gravity.CENTER);
                if (Device.isTablet()) {
                    TextViewCompat.setTextAppearance(tv_hit, android.R.style.TextAppearance_DeviceDefault_Large);
                } else {
                    TextViewCompat.setTextAppearance(tv_hit, android.R.style.TextAppearance_DeviceDefault_Medium);
                }
                tv_hit.setTextColor(Color.parseColor("#FFFFFF"));

                ll_weather_alert.addView(tv_city);
                ll_weather_alert.addView(tv_hit);
                // The banner shows the first alert's title and the total count. For example, three
                // alerts give the text "+3". With no alerts it stays GONE but is still added to
                // the layout.
                if (_weatherAlerts != null && _weatherAlerts.size() > 0) {
                    tv_city.setText(_weatherAlerts.get(0).getTitle());
                    tv_hit.setText("+" + String.valueOf(_weatherAlerts.size()));
                    ll_weather_alert.setVisibility(View.VISIBLE);
                }
                // The banner is added before the "Today" header so that it sits at the top of the
                // list.
                ll_forcast.addView(ll_weather_alert);

                TextView tv = new TextView(this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 25;

                lp.bottomMargin = 10;
                tv.setLayoutParams(lp);
                tv.setText(R.string.Today);
                tv.setTextSize(25f);
                tv.setTextColor(Color.BLACK);

                ll_forcast.addView(tv);
                int setSunrise = 0;
                int setSunset = 0;
                // On tablets, today's cells collect in one horizontal block row that is added
                // after the loop. Phones add each row straight to ll_forcast, below a 1 px
                // divider.
                LinearLayout block_row = null;
                if (isTablet) {
                    block_row = newBlockRow();
                } else {
                    ll_forcast.addView(createLine(1, 0));
                }

                // The sun flags start from the first entry's date. A marker is drawn only if the
                // first entry is before sunrise or sunset and a later entry among the first four
                // is not.
                boolean getSunrise = w.isBeforeSunrise(forcast.get(0).getDate());
                boolean getSunset = w.isBeforeSunset(forcast.get(0).getDate());

                // Exactly four entries, indexes 0–3, form the "Today" section, whatever dates they
                // carry.
                for (int i = 0; i < 4; i++) {
                    //only show sunrise row if time before sunrise for the day.
                    if (getSunrise) {
                        getSunrise = w.isBeforeSunrise(forcast.get(i).getDate());
                        if (!getSunrise) {
                            // Tablets only record that a marker is due. A single sun row is built
                            // after the block instead of being placed between cells.
                            if (isTablet) {
                                setSunrise = 1;
                            } else {
                                ll_forcast.addView(createForcastRowPhone(w.getSunriseString(), "", getResources().getString(R.string.Sunrise), "weather_sunrise"));
                                ll_forcast.addView(createLine(1, 0));
                            }
                        }
                    }
                    //only show sunset row if time before sunset for the day.
                    if (getSunset) {
                        getSunset = w.isBeforeSunset(forcast.get(i).getDate());
                        if (!getSunset) {
                            if (isTablet) {
                                setSunset = 1;
                            } else {
                                ll_forcast.addView(createForcastRowPhone(w.getSunsetString(), "", getResources().getString(R.string.Sunset), "weather_sunset"));
                                ll_forcast.addView(createLine(1, 0));
                            }
                        }
                    }
                    if (isTablet) {
                        // Today cells on tablets use a 40 sp temperature, and day cells use 25 sp.
                        block_row.addView(createForcastRowTablet(forcast.get(i).getTimeString(), String.valueOf(Math.round(forcast.get(i).getTemp())) + degreeSign, forcast.get(i).getDescription(), Weather.hmWeatherIcons.get(forcast.get(i).getIcon()), 40));
                        // Vertical dividers go between the four cells only, never after the last
                        // one.
                        if (i < 3) {
                            block_row.addView(createLine(1, 1));
                        }
                    } else {
                        ll_forcast.addView(createForcastRowPhone(forcast.get(i).getTimeString(), String.valueOf(Math.round(forcast.get(i).getTemp())) + degreeSign, forcast.get(i).getDescription(), Weather.hmWeatherIcons.get(forcast.get(i).getIcon())));
                        ll_forcast.addView(createLine(1, 0));
                    }
                }
                if (isTablet) {
                    ll_forcast.addView(block_row);
                    // If both sunrise and sunset were crossed, the tablet row shows sunrise only,
                    // because the setSunrise branch is checked first.
                    if (setSunrise != 0 || setSunset != 0) {
                        LinearLayout row_sun = newBlockRow();
                        row_sun.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams text_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        text_lp.rightMargin = 20;
                        text_lp.leftMargin = 20;
                        TextView tv_sun = new TextView(this);

                        tv_sun.setGravity(Gravity.RIGHT);
                        tv_sun.setLayoutParams(text_lp);
                        tv_sun.setTextColor(Color.BLACK);
                        TextView tv_sun_time = new TextView(this);
                        tv_sun_time.setLayoutParams(text_lp);
                        tv_sun_time.setTextColor(Color.BLACK);
                        AppCompatImageView img = new AppCompatImageView(this);
                        // The 50 dp icon size is converted to pixels with the display metrics, so
                        // the size stays the same across screen densities.
                        LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
                        iv_lp.gravity = Gravity.CENTER;
                        img.setLayoutParams(iv_lp);

                        if (setSunrise != 0) {
                            tv_sun.setText(getResources().getString(R.string.Sunrise));
                            tv_sun.setTextSize(20f);
                            tv_sun_time.setText(w.getSunriseString());
                            tv_sun_time.setTextSize(20f);
                            img.setImageResource(Utils.getDrawableId("weather_sunrise"));
                        } else {
                            tv_sun.setText(getResources().getString(R.string.Sunset));
                            tv_sun.setTextSize(20f);
                            tv_sun_time.setText(w.getSunsetString());
                            tv_sun_time.setTextSize(20f);
                            img.setImageResource(Utils.getDrawableId("weather_sunset"));
                        }
                        row_sun.addView(tv_sun);
                        row_sun.addView(img);
                        row_sun.addView(tv_sun_time);
                        ll_forcast.addView(row_sun);
                    }
                } else {
                    // An 8 px divider separates the phone "Today" section from the multi-day
                    // section.
                    ll_forcast.addView(createLine(8, 0));
                }

                tv = new TextView(this);

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 25;
                lp.topMargin = 30;
                lp.bottomMargin = 10;
                tv.setLayoutParams(lp);
                tv.setText(R.string.FourDay);
                tv.setTextSize(25f);
                tv.setTextColor(Color.BLACK);
                ll_forcast.addView(tv);

                if (!isTablet) {
                    ll_forcast.addView(createLine(1, 0));
                } else {
                    block_row = newBlockRow();
                }
                //get high and low temps and take conditions from forcast when different date than current day;
                float day_high = 0;
                float day_low = 1000;

                Weather w_first_day = null;
                int k = 0;
                //skip the entries of the current day, then begin rendering
                for (int j = 0; j < forcast.size(); j++) {
                    if (!checkMatchingDate(forcast.get(j).getDate(), w.getDate())) {
                        k = j;
                        w_first_day = forcast.get(j);
                        break;
                    }
                }

                // Counts how many completed days have been emitted. Tablets use it to stop after
                // four cells, and the final-day block uses it as well.
                int x = 0;
                for (int j = k; j < forcast.size(); j++) {
                    // A null entry ends the scan early, and the day collected so far is emitted
                    // after the loop.
                    if (forcast.get(j) == null) {
                        break;
                    }

                    // when encountering new day with each loop determine if day meets qualification.
                    if (!checkMatchingDate(forcast.get(j).getDate(), w_first_day.getDate())) {
                        // Shown low first, then high. For example, a low of 58.6 and a high of
                        // 71.2 become "59° / 71°".
                        String temp_rng = String.valueOf(Math.round(day_low)) + degreeSign + " / " + String.valueOf(Math.round(day_high)) + degreeSign;

                        if (isTablet) {
                            // Only tablets cap the multi-day cells at four. On phones every
                            // completed day is added, and x still counts up.
                            if (x < 4) {
                                block_row.addView(createForcastRowTablet(fmt.format(w_first_day.getDate()), temp_rng, _ic.getHighDesc(_ic.talley()), _ic.getHighIcon(_ic.talley()), 25));
                                block_row.addView(createLine(1,1));

                            }
                        } else {
                            ll_forcast.addView(createForcastRowPhone(fmt.format(w_first_day.getDate()), temp_rng, _ic.getHighDesc(_ic.talley()), _ic.getHighIcon(_ic.talley())));
                            ll_forcast.addView(createLine(1, 0));

                        }
                        // Resets the accumulators so the entry being read starts the new day's
                        // totals.
                        day_high = 0;
                        day_low = 1000;
                        _ic.clear();
                        x++;
                    }

                    // From here on, w_first_day tracks the latest entry, so its date marks the day
                    // being accumulated.
                    w_first_day = forcast.get(j);
                    if (w_first_day.getMaxTemp() > day_high) {
                        day_high = w_first_day.getMaxTemp();
                    }
                    if (w_first_day.getMinTemp() < day_low)
                        day_low = w_first_day.getMinTemp();

                    // Every entry of the day votes for an icon, and talley later picks the icon
                    // with the most votes.
                    _ic.add(w_first_day.getIcon(), w_first_day.getDescription());
                }

                //Last Line or rendering
                if (x < 4) {
                    String temp_rng = String.valueOf(Math.round(day_low)) + degreeSign + " / " + String.valueOf(Math.round(day_high)) + degreeSign;
                    if (isTablet) {

                            block_row.addView(createForcastRowTablet(fmt.format(w_first_day.getDate()), temp_rng, _ic.getHighDesc(_ic.talley()), _ic.getHighIcon(_ic.talley()), 25));
                            block_row.addView(createLine(1,1));
                    } else {
                        ll_forcast.addView(createForcastRowPhone(fmt.format(w_first_day.getDate()), temp_rng, _ic.getHighDesc(_ic.talley()), _ic.getHighIcon(_ic.talley())));
                        ll_forcast.addView(createLine(1, 0));
                    }
                }
                // The tablet block row is reused here from the second newBlockRow call, so it
                // holds only the multi-day cells.
                if (isTablet) {
                    ll_forcast.addView(block_row);
                }
            });
        });

    }

    /**
     * Builds a horizontal, centred container with 10 px side margins and a border background, used
     * to group tablet cells.
     */
    private LinearLayout newBlockRow() {
        LinearLayout l = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.leftMargin = 10;
        lp.rightMargin = 10;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        l.setLayoutParams(lp);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setBackgroundResource(R.drawable.border);

        return l;
    }

    /**
     * The pattern has no year, so dates exactly a year apart compare as equal. The same formatter
     * also produces the day labels.
     */
    SimpleDateFormat fmt = new SimpleDateFormat("MMM dd");
    /**
     * Compares two dates by their formatted month-and-day strings in the default locale, ignoring
     * the time of day.
     */
    private boolean checkMatchingDate(Date d1, Date d2) {
        if (fmt.format(d1).equals(fmt.format(d2))) {
            return true;
        }
        return false;
    }

    /**
     * Builds one vertical tablet cell that is a quarter of the screen width after 30 px is taken
     * off. For example, a 1230 px screen gives 300 px cells.
     */
    protected LinearLayout createForcastRowTablet(String date, String temp, String description, String icon, int temp_font_size) {

        int width = ((Device.getScreenSize().getWidth() - 30) / 4);
        LinearLayout result = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        result.setOrientation(LinearLayout.VERTICAL);

        TextView tv_date = new TextView(this);

        // This params object, with its 10 px bottom margin, is shared by the date, description and
        // temperature views below, so all three get the same width.
        lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 10;
        tv_date.setLayoutParams(lp);
        tv_date.setText(date);
        tv_date.setTextSize(28f);
        tv_date.setTextColor(Color.BLACK);
        tv_date.setGravity(Gravity.CENTER_HORIZONTAL);
        result.addView(tv_date);

        TextView tv_desc = new TextView(this);
        tv_desc.setLayoutParams(lp);
        tv_desc.setTextSize(15f);
        tv_desc.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_desc.setSingleLine(true);
        tv_desc.setEllipsize(TextUtils.TruncateAt.END);
        tv_desc.setText(description);
        tv_desc.setTextColor(Color.BLACK);
        result.addView(tv_desc);

        LinearLayout img_lh = new LinearLayout(this);

        img_lh.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        img_lh.setGravity(Gravity.CENTER_HORIZONTAL);

        AppCompatImageView img = new AppCompatImageView(this);
        // The 80 dp icon is converted to pixels and given 15 px of vertical margin.
        // Utils.getDrawableId resolves the drawable name passed in.
        LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        iv_lp.gravity = Gravity.CENTER;
        iv_lp.setMargins(0, 15, 0, 15);
        img.setLayoutParams(iv_lp);
        img.setImageResource(Utils.getDrawableId(icon));

        img_lh.addView(img);
        result.addView(img_lh);

        TextView tv_temp = new TextView(this);
        // The temperature size comes from the caller, so today cells and day cells can use
        // different sizes.
        tv_temp.setTextSize(temp_font_size);

        tv_temp.setLayoutParams(lp);
        tv_temp.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_temp.setSingleLine(true);

        tv_temp.setTextColor(Color.BLACK);
        tv_temp.setText(temp);
        result.addView(tv_temp);

        return result;
    }

    /**
     * Builds one phone row 30 dp tall. The column unit is the screen width minus 100, divided by
     * four. For example, a 1080 px screen gives a unit of 245 px.
     */
    protected LinearLayout createForcastRowPhone(String date, String temp, String description, String icon) {
        int width = ((Device.getScreenSize().getWidth() - 100) / 4);

        LinearLayout result = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

        result.setOrientation(LinearLayout.HORIZONTAL); //HORIZONTAL = 0; VERTICAL = 1;

        // Side margins of 35 px and vertical margins of 10 px are applied to the row inside the
        // vertical list.
        lp.setMargins(35, 10, 35, 10);

        result.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.gravity = Gravity.CENTER;
        lp.rightMargin = 2;
        // The date column is 20 px narrower than the unit, and the temperature column below is
        // made 30 px wider, by writing to the same params object.
        lp.width = width - 20;

        TextView tv_date = new TextView(this);

        tv_date.setLayoutParams(lp);
        tv_date.setTextSize(18f);
        tv_date.setSingleLine(true);
        tv_date.setEllipsize(TextUtils.TruncateAt.END);
        tv_date.setTextColor(Color.BLACK);
        tv_date.setText(date);
        result.addView(tv_date);

        TextView tv_temp = new TextView(this);

        tv_temp.setTextSize(20f);
        lp.width = width + 30;
        tv_temp.setLayoutParams(lp);
        tv_temp.setMaxLines(1);
        tv_temp.setGravity(Gravity.CENTER);
        tv_temp.setSingleLine(true);
        tv_temp.setTextColor(Color.BLACK);
        tv_temp.setText(temp);
        result.addView(tv_temp);

        LinearLayout img_lh = new LinearLayout(this);


        img_lh.setOrientation(LinearLayout.HORIZONTAL);
        // With zero width and weight 1, this holder takes whatever horizontal space is left after
        // the date and temperature columns.
        img_lh.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        img_lh.setGravity(Gravity.RIGHT);
        TextView tv_desc = new TextView(this);
        // Inside the holder, the description also has weight 1. It fills the space left of the
        // fixed 30 dp icon, right-aligned and ellipsized to one line.
        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.rightMargin = 20;

        tv_desc.setLayoutParams(lp);

        tv_desc.setTextSize(18f);
        tv_desc.setMaxLines(1);
        tv_desc.setText(description);
        tv_desc.setSingleLine(true);
        tv_desc.setEllipsize(TextUtils.TruncateAt.END);
        tv_desc.setTextColor(Color.BLACK);
        tv_desc.setGravity(Gravity.RIGHT);
        img_lh.addView(tv_desc);


        AppCompatImageView img = new AppCompatImageView(this);
        LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
        iv_lp.gravity = Gravity.CENTER;


        img.setLayoutParams(iv_lp);
        img.setImageResource(Utils.getDrawableId(icon));

        img_lh.addView(img);

        result.addView(img_lh);

        return result;
    }

    // direction 0 draws a horizontal line, anything else a vertical one
    protected View createLine(int thickness, int direction) {
        View v = new View(ForcastActivity.this);

        if (direction == 0) {
            // Thickness is in raw pixels, not dp. A horizontal line spans the parent's width, and
            // a vertical line spans its height.
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thickness));
        } else {
            v.setLayoutParams(new LinearLayout.LayoutParams(thickness, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Every divider uses this one fixed colour, whatever its direction or thickness.
        v.setBackgroundColor(Color.parseColor("#C8C7CC"));

        return v;
    }
}
