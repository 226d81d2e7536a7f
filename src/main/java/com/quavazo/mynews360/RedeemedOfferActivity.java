/*
 * Shows a completed redemption: the advertiser, the amount, the completion date and a "time ago"
 * line. A Timer rewrites that line every second for as long as the screen exists. The timer thread
 * skips updates while the activity is paused, and onDestroy cancels the timer. When the ToOffers
 * flag is set, back navigation returns to the offers list instead of the previous screen.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.Transaction;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RedeemedOfferActivity extends MyNewsActivity
{
    /**
     * Created in fillCommon and cancelled in onDestroy, so the timer does not outlive the screen.
     */
    private Timer _countDown;
    private boolean _toOffers;
    /**
     * Written by lifecycle callbacks on the UI thread and read by the timer thread to skip updates
     * while paused.
     */
    private boolean _paused;

    @Override
    public GTracker getTrackingName()
    {
        return GTracker.for360(Tracking.Name360.REDEEMED_OFFER);
    }

    @Override
    public void onPause()
    {
        _paused = true;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        _paused = false;
    }

    @Override
    protected void onDestroy()
    {
        if (_countDown != null)
        {
            _countDown.cancel();
            _countDown = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.redeemed_offer_activity);

        Intent intent = getIntent();
        final long transactionId = (long) Utils.getExtraNumber(intent.getExtras(), "com.quavazo.mynews360.TransactionId", -1.00);
        final long offerId = (long) Utils.getExtraNumber(intent.getExtras(), "com.quavazo.mynews360.OfferId", -1.00);
        _toOffers = intent.getBooleanExtra("com.quavazo.mynews360.ToOffers", false);

        final View progressView = findViewById(R.id.progressBar);
        final View resultsView = findViewById(R.id.noResults);
        final View contentView = findViewById(R.id.content);

        new AsyncTask<Void, Void, Offer>()
        {
            @Override
            protected Offer doInBackground(Void... params)
            {
                User.downloadCredit();

                return Offer.downloadOffer(offerId);
            }

            @Override
            protected void onPostExecute(final Offer offer)
            {
                progressView.setVisibility(View.GONE);

                if (offer == null)
                {
                    resultsView.setVisibility(View.VISIBLE);
                    return;
                }

                contentView.setVisibility(View.VISIBLE);

                // The transaction is read from the credit that this task downloaded, using the id
                // passed by the launching screen.
                Transaction transaction = User.getCredit().getTransaction(transactionId);
                fillCommon(offer, transaction);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getRedeemedText(final Transaction transaction)
    {

        // The elapsed time since completion is split into days, hours, minutes and seconds. For
        // example, 3,725 s becomes 1 hour(s), 2 mins(s), 5 sec(s) ago. Leading units that are zero
        // are dropped, but once a larger unit appears the smaller ones stay even when zero, so
        // 3,605 s gives "1 hour(s), 0 mins(s), 5 sec(s) ago." Seconds always appear.
        long diff = Calendar.getInstance().getTimeInMillis() - transaction.getCompletedDate().getTimeInMillis();

        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        long seconds = diffSeconds % 60;
        long diffMinutes = diffSeconds / 60;
        long minutes = diffMinutes % 60;
        long diffHours = diffMinutes / 60;
        long hours = diffHours % 24;
        long days = diffHours / 24;

        String result = "";
        if (days != 0)
        {
            result += days + " days(s), ";
        }
        if (hours != 0 || days != 0)
        {
            result += hours + " hour(s), ";
        }
        if (minutes != 0 || hours != 0 || days != 0)
        {
            result += minutes + " mins(s), ";
        }
        result += seconds + " sec(s)";
        result += " ago.";

        return result;
    }

    private void setReservedTimeoutViw(final Transaction transaction, final TextView timeMessage)
    {

        String result = getRedeemedText(transaction);

        if (result == null)
        {
            return;
        }

        timeMessage.setText(result);
    }

    private void fillCommon(final Offer offer, final Transaction transaction)
    {
        SmartImageViewDl logo = (SmartImageViewDl) findViewById(R.id.logo);
        TextView title = (TextView) findViewById(R.id.offerName);
        final TextView timeMessage = (TextView) findViewById(R.id.timemessage);
        TextView amount = (TextView) findViewById(R.id.amount);
        TextView today = (TextView) findViewById(R.id.today);

        title.setText(offer.getAdvertiser().getName());

        amount.setText(transaction.getValueFormatted());

        // The completion timestamp is shown as an absolute date, alongside the relative text.
        today.setText(Utils.formatDate(transaction.getCompletedDate(), "MMM dd, yyyy h:mm a"));

        // The relative text is set once here so it is visible straight away. The timer, which
        // starts with zero delay, then refreshes it every 1000 ms.
        setReservedTimeoutViw(transaction, timeMessage);

        _countDown = new Timer();
        _countDown.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // While paused the tick does nothing, and the text catches up on the first tick
                // after resume.
                if (_paused)
                {
                    return;
                }

                try
                {
                    // Timer tasks run on the timer's own thread, so the TextView update is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setReservedTimeoutViw(transaction, timeMessage);
                        }
                    });
                }
                catch (Exception e)
                {
                }
            }
        }, 0, 1000);

        // The logo uses the same lookup as the redeem screen: an in-memory soft reference, then a
        // disc-only fetch, then a normal download.
        logo.setInterfaces(new SmartImageViewDl.iCheckCache()
        {
            @Override
            public Bitmap checkCache()
            {
                if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getLogo() != null)
                {
                    SoftReference<Bitmap> raw = BitmapCache.getBitmap(offer.getAdvertiser().getLogo());
                    Bitmap bm = raw == null ? null : raw.get();
                    if (bm == null)
                    {
                        return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), DownloadOptions.discOnly());
                    }

                    return bm;
                }

                return null;
            }
        }, new SmartImageViewDl.iDownload()
        {
            @Override
            public Bitmap download()
            {
                if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getLogo() != null)
                {
                    return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), null);
                }

                return null;
            }
        }, false);
    }

    @Override
    public void onBackPressed()
    {
        if(_toOffers)
        {
            // CLEAR_TOP with SINGLE_TOP removes the activities above an existing offers screen in
            // this task and delivers the intent to that screen, rather than stacking a new copy.
            Intent intent = new Intent(RedeemedOfferActivity.this, OffersActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
