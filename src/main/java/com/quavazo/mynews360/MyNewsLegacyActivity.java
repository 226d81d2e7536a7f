/*
 * Shows one publication's sections for its active run date as category blocks, under a date
 * header, with a button that opens the e-edition reader and a calendar for picking another run
 * date. onCreate reads the publication id and tracker from the starting intent, then calls
 * loadByDate, which resets the views and downloads the sections on a background thread. When the
 * download finishes, a new BlockActivityHelper is built and given the list. Picking a calendar
 * date saves it as the publication's active run date and calls loadByDate again, so loadByDate
 * must cope with a helper that already exists.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Rundates;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.api.Subscription;
import com.quavazo.mynews360.logic.ActiveCalendar;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategorySection;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyNewsLegacyActivity extends MyNewsActivity {

    private static final String TAG = ":CatBlockAct:";

    private BlockActivityHelper _helper;
    private GTracker _tracker;

    @Override
    public void onResume() {
        // The helper stays null until the first section download succeeds, so lifecycle calls that
        // come before that are skipped.
        if (_helper != null) {
            _helper.onResume();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (_helper != null) {
            _helper.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mynews_legacy_activity);

        Intent startingIntent = getIntent();

        final String publicationId = startingIntent.getStringExtra("com.quavazo.mynews360.PublicationId");

        // getTrackingName returns this field, so an intent without a tracker stops creation with
        // an exception.
        if ((_tracker = GTracker.from(startingIntent)) == null) {
            throw new IllegalArgumentException("You must provide a tracking name!");
        }

        loadByDate(publicationId);
    }

    private void loadByDate(final String publicationId) {
        // On a reload from the calendar, the old helper is reset first; it is only replaced if the
        // new download succeeds.
        if (_helper != null) {
            _helper.reset();
        }

        final View master = findViewById(R.id.catBlockMaster);
        final View errorText = findViewById(R.id.errorText);
        final PagerSlidingTabStrip s = (PagerSlidingTabStrip) findViewById(R.id.tabStrip);
        final Space ts = (Space) findViewById(R.id.tabStripSpacer);

        // Restores the content view and hides the error text, so an earlier failed load does not
        // stay on screen.
        errorText.setVisibility(View.GONE);
        master.setVisibility(View.VISIBLE);
        s.setVisibility(View.GONE);

        ViewGroup.LayoutParams tsParams = ts.getLayoutParams();

        // Copies the spacer's width and height but adds weight 1, so it takes leftover space in
        // its LinearLayout parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tsParams.width, tsParams.height, 1);

        ts.setLayoutParams(layoutParams);

        final Publication pub = MyNewsApp.getPublisher(true).getPublicationById(publicationId);

        // In either case the error text is shown, and no listeners or downloads are set up.
        if (Utils.isNEW(publicationId) || pub == null) {
            master.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        } else {
            String temp = pub.getActiveRundate();
            final String rundate = temp;
            // The stored run date uses the MM/dd/yyyy pattern; the header shows it with the full
            // weekday, the full month, the day without a leading zero and a four-digit year.
            Calendar date = Utils.tryParseDate(rundate, "MM/dd/yyyy");

            ((TextView)findViewById(R.id.dateHeader)).setText(Utils.formatDate(date, "EEEE, MMMM d, yyyy"));

            findViewById(R.id.publicationBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("com.quavazo.mynews360.PublicationId", publicationId);
                    ActivityLauncher.launchMenuActivity(MyNewsLegacyActivity.this, EEditionReaderActivity.class, b);
                }
            });

            findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeMainMenu();

                    ActiveCalendar activeCalendar = new ActiveCalendar();
                    // Without a subscription for this publication the calendar does not open.
                    Subscription sub = User.getSubscription(publicationId);

                    if (sub == null)
                        return;

                    // execute() runs on AsyncTask's serial executor, unlike the section download
                    // below, which uses the thread pool.
                    new AsyncTask<Void, Void, Rundates>() {

                        @Override
                        protected Rundates doInBackground(Void... params) {
                            return sub.downloadRundates();
                        }

                        @Override
                        protected void onPostExecute(Rundates rd) {
                            ActiveCalendar activeCalendar = new ActiveCalendar();
                            Bundle b = new Bundle();
                            Calendar c = Calendar.getInstance();
                            // Calendar.MONTH is zero-based, so one is added; January (0) is sent
                            // as 1. The calendar opens on the current month, not on the active run
                            // date.
                            b.putInt("month", c.get(Calendar.MONTH) + 1);
                            b.putInt("year", c.get(Calendar.YEAR));
                            activeCalendar.setArguments(b);
                            activeCalendar.setActiveDates(rd);
                            activeCalendar.setCaldroidListener(new CaldroidListener() {
                                @Override
                                public void onSelectDate(Date date, View view) {
                                    // Saves the chosen date in the calendar's own format as the
                                    // active run date, closes the calendar and rebuilds the page
                                    // for that date.
                                    pub.setActiveRundate(activeCalendar.format(date));
                                    closeCalendar(activeCalendar);
                                    loadByDate(publicationId);
                                }
                            });

                            showCalendar(activeCalendar);
                        }
                    }.execute();
                }
            });

            new AsyncTask<Void, Void, ArrayList<SubCategory>>() {

                @Override
                protected ArrayList<SubCategory> doInBackground(Void... voids) {
                    // Any exception from the download or list building is logged and turned into
                    // null, which onPostExecute shows as the error state.
                    try {
                        return buildCategoryListFromPublicationId(publicationId, rundate);
                    }
                    catch (Exception ex) {
                        Utils.log_e(TAG, "Unable to load legacy categories. Ex: " + ex.getMessage(), false);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(ArrayList<SubCategory> subCategories) {
                    if (subCategories == null) {
                        master.setVisibility(View.GONE);
                        errorText.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Each successful load creates a new helper, bound to the activity's content
                    // root and its support fragment manager.
                    _helper = new BlockActivityHelper(MyNewsLegacyActivity.this);
                    _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());

                    _helper.setSubCategories(subCategories);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Downloads the publication for the given run date and wraps each non-null section that has at
     * least one page. Returns null when the download yields nothing or has no sections. It can
     * still return an empty list if every section is null or has no pages. Here it is called off
     * the main thread.
     */
    public static ArrayList<SubCategory> buildCategoryListFromPublicationId(String publicationId, String rundate) {
        ArrayList<SubCategory> subCategories = new ArrayList<SubCategory>();
        Publication pub = Publication.download(publicationId, rundate, null, true);

        if (pub == null || pub.getSections().size() == 0)
            return null;

        for (Section s : pub.getSections()) {
            if (s != null && !s.getPages().isEmpty()) {
                SubCategorySection subCategory = new SubCategorySection(s, rundate);
                subCategories.add(subCategory);
            }
        }

        return subCategories;
    }

    @Override
    public GTracker getTrackingName() {
        return _tracker;
    }
}
