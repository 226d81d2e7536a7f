/*
 * Lists the user's past redemptions for one offer, which are loaded in the background after the
 * user's credit is refreshed. Each redemption becomes a row showing its date and amount, with
 * dividers between the rows and after the last one. An empty history shows the no-results view.
 * Tapping a row opens RedeemedOfferActivity for that transaction without the ToOffers flag, so
 * back navigation returns to this list.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Transaction;

import java.util.ArrayList;

public class RedemptionHistory extends MyNewsActivity
{
    private ViewGroup _list;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.redemption_history_activity);

        final long offerId = (long) Utils.getExtraNumber(getIntent().getExtras(), "com.quavazo.mynews360.OfferId", -1.00);

        _list = (ViewGroup) findViewById(R.id.list);

        final View progressView = findViewById(R.id.progressBar);
        final View resultsView = findViewById(R.id.noResults);
        final View contentView = findViewById(R.id.content);

        new AsyncTask<Void, Void, ArrayList<Transaction>>()
        {
            @Override
            protected ArrayList<Transaction> doInBackground(Void... params)
            {
                User.downloadCredit();

                // The history is read from the credit downloaded just above, filtered by the offer
                // id taken from the intent.
                return User.getCredit().getRedemptionHistory(offerId);
            }

            @Override
            protected void onPostExecute(ArrayList<Transaction> history)
            {
                progressView.setVisibility(View.GONE);

                if (history.size() == 0)
                {
                    resultsView.setVisibility(View.VISIBLE);
                    return;
                }

                contentView.setVisibility(View.VISIBLE);

                // Dividers go before every row except the first, plus one after the last. For
                // example, three rows give row, divider, row, divider, row, divider.
                boolean first = true;
                for (final Transaction transaction : history)
                {
                    if (first == false)
                    {
                        _list.addView(horizontalDivider(RedemptionHistory.this));
                    }

                    _list.addView(createResult(transaction));

                    first = false;
                }

                _list.addView(horizontalDivider(RedemptionHistory.this));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private View createResult(final Transaction transaction)
    {
        View result = getLayoutInflater().inflate(R.layout.redemption_history_activity_item, null);
        TextView redemptionDate = (TextView) result.findViewById(R.id.redemptionDate);
        TextView redemptionAmount = (TextView) result.findViewById(R.id.redemptionAmount);

        redemptionDate.setText(Utils.formatDate(transaction.getCompletedDate(), "MMM d, yyyy h:mm a"));
        redemptionAmount.setText(transaction.getValueFormatted());

        result.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle b = new Bundle();
                // Both ids are passed because the redeemed screen downloads the offer and then
                // looks up the transaction inside the credit.
                b.putLong("com.quavazo.mynews360.OfferId", transaction.getOfferId());
                b.putLong("com.quavazo.mynews360.TransactionId", transaction.getId());

                ActivityLauncher.launchWithBackstack(RedemptionHistory.this, RedeemedOfferActivity.class, b);
            }
        });

        return result;
    }

    /**
     * Builds a full-width bar 2 dp tall with 3 dp margins above and below, painted in the menu
     * divider colour.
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
    public GTracker getTrackingName()
    {
        return GTracker.for360(Tracking.Name360.REDEMPTION_HISTORY);
    }
}
