/*
 * Shows the user's offers list, their available credit and an end date, and keeps both current
 * while the screen lives. onCreate runs doTheThing, whose background task downloads credit and
 * offers and puts reserved offers first; onPostExecute then rebuilds the row list and, through
 * refresh, schedules the next doTheThing 30 seconds later on a shared Timer, so loading repeats
 * until onDestroy sets _destroyed and cancels that Timer. onResume, once a non-empty list has been
 * drawn, rechecks the credit and recreates the activity if the shown amount is out of date.
 * Tapping a row opens the detail screen for that offer.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.Type;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OffersActivity extends MyNewsActivity
{
    private ViewGroup _list;
    /**
     * Offers drawn last time; a reload that returns an equal list leaves the rows as they are.
     */
    private ArrayList<Offer> _lastResults;
    /**
     * Set only after a non-empty result has been drawn, so onResume skips the credit check until
     * the screen has real content.
     */
    private boolean _started;
    /**
     * Created lazily by refresh and reused for every scheduled reload; onDestroy cancels it, which
     * also drops any reload still pending.
     */
    private Timer _timer;
    /**
     * Checked by refresh so a load that finishes after onDestroy does not schedule another one on
     * a cancelled Timer.
     */
    private boolean _destroyed;

    @Override
    protected void onDestroy()
    {
        _destroyed = true;
        if (_timer != null)
            _timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

            // Skipped on the first resume after onCreate, when the full load already fetches
            // credit.
            if (_started)
                updateCredit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            getIntent();
            setContentView(R.layout.offers_activity_geo);
            _list = (ViewGroup)findViewById(R.id.list);
            // The location prompt is opened before the first load starts.
            TakeoverActivity.openLocPrompt(this);
            doTheThing();
    }

    /**
     * Loads credit and offers off the main thread and redraws the screen; each completion
     * schedules the next run through refresh, so the first call starts a repeating cycle.
     */
    private void doTheThing()
    {
        final View progressView = findViewById(R.id.progressBar);
        final View noResultsView = findViewById(R.id.noResults);
        final View contentView = findViewById(R.id.content);
        final TextView creditView = (TextView)findViewById(R.id.creditText);
        final TextView appendView = (TextView)findViewById(R.id.appendDate);

        new AsyncTask<Void, Void, ArrayList<Offer>>()
        {
            @Override
            protected ArrayList<Offer> doInBackground(Void... params)
            {
                User.downloadCredit();

                ArrayList<Offer> list = new ArrayList<Offer>();
                ArrayList<Offer> elseList = new ArrayList<Offer>();
                Offer.downloadOffers();
                ArrayList<Offer> offers = Offer.getAllVisibleOffers();
                // A missing or empty offer list yields an empty result, which onPostExecute shows
                // as the no-results view.
                if(offers == null || offers.size() == 0)
                    return new ArrayList<Offer>();


                // reserved offers first, the rest after them
                for (int i=offers.size()-1;i >=0;i--)
                {
                    // Walking from the end reverses the order inside each group: with offers A, B,
                    // C where only B is reserved, list becomes B and elseList C, A, giving B, C,
                    // A.
                    if(User.getCredit() != null && User.getCredit().isReserved(offers.get(i).getId()))
                    {
                        list.add(offers.get(i));
                    }
                    else
                    {

                        elseList.add(offers.get(i));
                    }
                }

                list.addAll(elseList);

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Offer> results)
            {
                // Called before any early return, so the next reload is scheduled whether or not
                // there are results or the list is unchanged.
                refresh();
                progressView.setVisibility(View.GONE);
                if (results == null || results.size() == 0)
                {
                    _lastResults = results;
                    contentView.setVisibility(View.GONE);
                    noResultsView.setVisibility(View.VISIBLE);
                    return;
                }

                // ArrayList.equals compares size and each element pair in order, so only a list
                // with the same offers in the same order skips the rebuild.
                if (_lastResults != null && _lastResults.equals(results))
                    return;

                _lastResults = results;
                noResultsView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);

                if(User.getCredit() != null )
                {
                    if(creditView!=null)
                        creditView.setText(User.getCredit().getAvailableFormatted());
                    if(appendView!=null)
                    {
                        // the label the layout gives, kept for the reloads
                        if (appendView.getTag() == null)
                            appendView.setTag(appendView.getText());
                        // The layout's label is stored in the tag on the first pass, so later
                        // reloads write that label plus the formatted end date instead of
                        // appending a new date each time.
                        appendView.setText(appendView.getTag() + " " + Utils.formatDate(User.getCredit().getEndDate(), "MM/dd/yyyy"));

                    }
                }



                // Rows are rebuilt from scratch; a divider goes before every row except the first.
                _list.removeAllViews();
                    boolean first = true;

                    for (Offer offer : results)
                    {
                        if (!first)
                            _list.addView(horizontalDivider(OffersActivity.this));

                        int layout;
                        // Redemption offers use their own row layout; every other type uses the
                        // geo row layout.
                        if (offer.getType() == Type.REDEMPTION) {
                            layout = R.layout.offers_activity_offer;
                        } else {
                            layout = R.layout.offers_activity_geo_offer;
                        }

                        _list.addView(createResult(offer,layout));
                        first = false;
                    }
                _started = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void refresh()
    {
        if (_destroyed)
            return;
        if (_timer == null)
            _timer = new Timer();
        _timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                doTheThing();
            }
        }, 30 * 1000);
    }

    /**
     * Downloads the credit again and recreates the activity when the formatted amount differs from
     * what creditView shows, so a changed balance leads to a full reload through onCreate; if the
     * layout has no credit text, nothing is fetched.
     */
    private void updateCredit()
    {
        final TextView creditView = (TextView)findViewById(R.id.creditText);
        if (creditView == null)
            return;

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                User.downloadCredit();
                return null;
            }
            @Override
            protected void onPostExecute(Void results) {
                if (creditView == null)
                    return;

                if (User.getCredit() != null && !User.getCredit().getAvailableFormatted().equals(creditView.getText())){
                    recreate();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inflates one row from the given layout and fills only the views that layout contains, since
     * each of them may be missing; the star shows only for offers the user's credit has reserved.
     */
    private View createResult(final Offer offer, int layout)
    {
            LayoutInflater inflater = getLayoutInflater();
            View result = inflater.inflate(layout, null);
            SmartImageViewDl logo = (SmartImageViewDl) result.findViewById(R.id.logo);
            TextView offerName = (TextView)result.findViewById(R.id.offerName);
            TextView creditsRemaining = (TextView)result.findViewById(R.id.creditsRemaining);
            View cornerStar = result.findViewById(R.id.cornerStar);
            if (offerName != null)
                offerName.setText(offer.getName());


            if (creditsRemaining != null)
                creditsRemaining.setText(offer.getAvailableCreditFormatted());


            if(cornerStar!=null){
                if(User.getCredit()!=null&&User.getCredit().isReserved(offer.getId()))
                    cornerStar.setVisibility(View.VISIBLE);

            }
            if (logo != null)
            {
                // The first callback tries the in-memory soft-reference cache, then a disk-only
                // download; the second downloads the logo with no options.
                logo.setInterfaces(new SmartImageViewDl.iCheckCache()
                {
                    @Override
                    public Bitmap checkCache()
                    {
                        //check cache
                        SoftReference<Bitmap> bitmap = BitmapCache.getBitmap(offer.getAdvertiser().getLogo());
                        Bitmap cached = null;
                        if (bitmap != null)
                            cached = bitmap.get();
                        return cached == null ? Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), DownloadOptions.discOnly()) : cached;
                    }

                }, new SmartImageViewDl.iDownload()
                {
                    @Override
                    public Bitmap download()
                    {
                        return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), null);
                    }
                }, false);
            }
            result.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    // The detail screen receives only the offer id under this key.
                    bundle.putLong("com.quavazo.mynews360.OfferId", offer.getId());

                    ActivityLauncher.launchWithBackstack(OffersActivity.this, OfferDetailsActivity.class, bundle);
                }
            });

            return result;

    }

    /**
     * Each divider is 2dip tall with 3dip above and below, taking 8dip of vertical space.
     */
    private static View horizontalDivider(Context context)
    {
        LinearLayout result = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(2));
        params.topMargin = Device.getDIPInt(3);
        params.bottomMargin = Device.getDIPInt(3);

        result.setLayoutParams(params);
        result.setBackgroundResource(R.color.main_menu_divider_color);

        return result;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.OFFERS);
    }


}
