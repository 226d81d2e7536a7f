/*
 * Shows league standings for one sport. It resolves the sport from the global sport filter, or
 * from the SPORTID and SPORTGENDER intent extras when the filter is the default and several sports
 * exist. It then loads the standings in an AsyncTask and fills a list. If the sport is null or the
 * result is null or empty, the no-standings message appears instead. The adapter hides a row's
 * league header when its league name equals that of the row built just before it, which groups the
 * rows of one league under a single header.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Standings;
import com.quavazo.mynews360.mtslogic.CoherentStanding;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.iFilterBySport;

import java.util.ArrayList;

public class StandingsActivity extends MyNewsActivity implements iFilterBySport
{
    private ProgressBar _progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standings_activity);

        // Variables
        final LinearLayout llMainLayoutWrapper  = (LinearLayout) findViewById(R.id.llMainLayoutWrapper);
        TextView tvNoStandingsMessage             = (TextView) findViewById(R.id.tvNoStandingsMessage);
        ListView lvItemsList                    = (ListView) findViewById(R.id.lvItemsList);
        _progressBar                              = (ProgressBar) findViewById(R.id.pbScores);
        Sport sport                               = MyNewsApp.getSportFilter();

        // Try to narrow down our sport to something, else display an error
        if (sport.isDefault())
        {
            // With a default filter and an empty sports list, sport stays the default filter,
            // which is then used for the query.
            if (Sport.getSportsList().size() == 1)
            {
                // If we only have 1 sport, there's really nothing we can do but select it
                sport = Sport.getSportsList().get(0);
            }
            else if (Sport.getSportsList().size() > 1)
            {
                // -1 marks an absent extra, and both extras must be present to pick a sport.
                // getSportById may return null, which leads to the message below.
                final long sportId = getIntent().getLongExtra("SPORTID", -1);
                final int sportGender = getIntent().getIntExtra("SPORTGENDER", -1);

                if (sportId != -1 && sportGender != -1)
                {
                    sport = Sport.getSportById(sportId, FilterGender.from(sportGender));
                }
            }
        }

        if (sport == null)
        {
            // Hides the spinner before returning, since no load will be started.
            _progressBar.setVisibility(View.GONE);
            tvNoStandingsMessage.setVisibility(View.VISIBLE);

            return;
        }

        // The AsyncTask callbacks need a final reference, and sport is reassigned above.
        final Sport finalSport = sport; // a little hackery to get it final for asynctask

        final TextView tvFilterDesc = ((TextView)findViewById(R.id.tvFilterDesc));
        tvFilterDesc.setText(finalSport.getName());

        // Async task to handle the processing
        new AsyncTask<Void, Void, ArrayList<CoherentStanding>>()
        {
            @Override
            protected void onPreExecute()
            {
                _progressBar.setVisibility(View.VISIBLE);
                llMainLayoutWrapper.setVisibility(View.GONE);
            }

            @Override
            protected ArrayList<CoherentStanding> doInBackground(Void... params)
            {
                // The 1 is passed through unchanged, and the sport id is narrowed from long to
                // int.
                return Standings.getStandings(finalSport.getGender(), 1, (int) finalSport.getSportId());
            }

            @Override
            protected void onPostExecute(ArrayList<CoherentStanding> results)
            {
                // Runs on the UI thread, so views can be changed here.
                _progressBar.setVisibility(View.GONE);
                // If there aren't any results, we can display nothing and be done
                if (results == null || results.size() == 0)
                {
                    tvNoStandingsMessage.setVisibility(View.VISIBLE);
                    return;
                }

                llMainLayoutWrapper.setVisibility(View.VISIBLE);
                StandingsAdapter adapter = new StandingsAdapter(StandingsActivity.this, results);
                lvItemsList.setAdapter(adapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public GTracker getTrackingName() { return GTracker.for360(Tracking.Name360.STANDINGS); }

    /**
     * Builds one row per CoherentStanding; rows are not recycled between positions.
     */
    private class StandingsAdapter extends ArrayAdapter<CoherentStanding> {
        private Context mContext = null;
        private ArrayList<CoherentStanding> mStandings = null;
        private String mLastLeagueName = "";
        /**
         * Caches the view built for each position. convertView is never reused, so every row keeps
         * its own view for as long as the adapter lives.
         */
        private SparseArray<View> mItems = new SparseArray<View>();

        public StandingsAdapter(Context context, ArrayList<CoherentStanding> standings)
        {
            super(context, 0, standings);
            this.mContext = context;
            this.mStandings = standings;
        }

        @Override
        public View getView(final int POSITION, View convertView, final ViewGroup PARENT)
        {
            // Returning the cached view keeps the header choice made when the row was first built,
            // because mLastLeagueName depends on the order in which rows are built.
            if (mItems.get(POSITION) != null)
            {
                return mItems.get(POSITION);
            }

            View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.standings_activity_list_item, PARENT, false);

            // Variables
            final LinearLayout llLeagueHeader   = (LinearLayout) v.findViewById(R.id.llLeagueHeader);
            final LinearLayout llTeamItem         = (LinearLayout) v.findViewById(R.id.llTeamItem);
            final TextView tvLeagueName         = (TextView) v.findViewById(R.id.tvLeagueName);
            final TextView tvTeamName           = (TextView) v.findViewById(R.id.tvTeamName);
            final TextView tvLeageScores        = (TextView) v.findViewById(R.id.tvLeageScores);
            final TextView tvOverallScores      = (TextView) v.findViewById(R.id.tvOverallScores);

            // If the list item is the same as the one before it, then hide the header block
            if (mLastLeagueName.equals(mStandings.get(POSITION).getLeagueName()))
            {
                llLeagueHeader.setVisibility(View.GONE);
            }

            // Update my last league var and the display fields
            tvLeagueName.setText(mLastLeagueName = mStandings.get(POSITION).getLeagueName());
            tvTeamName.setText(mStandings.get(POSITION).getTeamName());
            tvLeageScores.setText(mStandings.get(POSITION).getLeageScore());
            tvOverallScores.setText(mStandings.get(POSITION).getOverAllScore());

            // append view and return
            mItems.append(POSITION, v);

            return v;
        }
    }
}
