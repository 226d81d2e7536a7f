/*
 * Shows one player's profile image, name, info line and stat tables in tabs. onCreate reads the
 * player, team and image ids from the intent and starts FetchStatsTask; when stats arrive,
 * onPostExecute sets the image URL and setupTabStrip fills the name, the info line and one tab per
 * stat category. onStop cancels a fetch that has not finished and onStart starts a fresh one for a
 * cancelled fetch, so leaving mid-load and returning loads again.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.PlayerField;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;
import com.quavazo.mynews360.mtsapi.Stats;
import com.quavazo.mynews360.mtsapi.StatsMin;
import com.quavazo.mynews360.stats2.CatFrag3;
import com.quavazo.mynews360.stats2.CatSize;
import com.quavazo.mynews360.stats2.FragAdapter;
import com.quavazo.mynews360.stats2.Stats3Adapter;

public class PlayerActivity extends MyNewsActivity
{
    private View _loadingView;
    private View _noStatsView;
    private PagerSlidingTabStrip _tabStrip;
    private ViewPager _tabStripPager;
    private FragAdapter _tabStripAdapter;
    private FetchStatsTask _statsFetch;
    /**
     * Both stay -1 when the intent has no such extra.
     */
    private long _playerId = -1, _teamId = -1;
    private SmartImageViewDl _profileImage;
    private TextView _playerName;
    private TextView _playerInfo = null;
    /**
     * From the intent when given; otherwise onPostExecute takes it from the stats, and the stored
     * value is reused by any later fetch.
     */
    private long _imageId = -1;

    @Override
    public void onStop()
    {
        if (_statsFetch != null && _statsFetch.getStatus() != AsyncTask.Status.FINISHED)
            _statsFetch.cancel(true);

        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Only a cancelled fetch is restarted; a finished one keeps its results on screen.
        if (_statsFetch != null && _statsFetch.isCancelled())
        {
            _statsFetch = new FetchStatsTask(_playerId, _teamId);
            _statsFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        Intent intent = getIntent();
        _playerId = intent.getLongExtra("playerId", -1);
        _teamId = intent.getLongExtra("teamId", -1);
        _imageId =  intent.getLongExtra("imageId", -1);

        _tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabStrip);
        _tabStripPager = (ViewPager)findViewById(R.id.tabStripPager);
        _loadingView = findViewById(R.id.loadingIndicator);
        _noStatsView = findViewById(R.id.noStatsMessage);
        _profileImage = (SmartImageViewDl)findViewById(R.id.profileImage);
        _playerName  = (TextView)findViewById(R.id.playerName);
        _playerInfo = (TextView)findViewById(R.id.playerInfo);
        // Hidden until setupTabStrip finds at least one non-empty info field.
        _playerInfo.setVisibility(View.GONE);

        _statsFetch = new FetchStatsTask(_playerId, _teamId);
        _statsFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one tab per entry in StatCats, each a CatFrag3 over RosterStats with column widths
     * measured from sample header and column views; the name and info line are computed from
     * PlayerFields inside this loop.
     */
    private void setupTabStrip(StatsMin stats)
    {
        _tabStripAdapter = new FragAdapter(getSupportFragmentManager());
        _tabStrip.setVisibility(View.VISIBLE);

        for (StatCategoryMin cat : stats.StatCats)
        {
            String fname, lname;
            fname = lname = "";
            String pposition= "";

            for(PlayerField pf : stats.PlayerFields){
                // Labels are matched case-insensitively; the last matching first-name field wins,
                // with a trailing space to separate it from the last name.
                if(pf.getLabel().toLowerCase().compareTo("first name")==0){
                    if(stats.getPlayerInfobyField(pf.getValueNumber())!=null)
                        fname = stats.getPlayerInfobyField(pf.getValueNumber()) + " ";

                }
            }

            for(PlayerField pf : stats.PlayerFields){
                if(pf.getLabel().toLowerCase().compareTo("last name")==0){
                    if(stats.getPlayerInfobyField(pf.getValueNumber())!=null)
                        lname += stats.getPlayerInfobyField(pf.getValueNumber());

                }
            }
            _playerName.setText(fname + lname);


            // every other non-empty field goes into the info line
            for(PlayerField pf: stats.PlayerFields){
                if(pf.getLabel().toLowerCase().compareTo("first name")!=0 && pf.getLabel().toLowerCase().compareTo("last name")!=0){
                    if(stats.getPlayerInfobyField(pf.getValueNumber())!=null){
                        if(!stats.getPlayerInfobyField(pf.getValueNumber()).isEmpty()){
                            // Number gets a leading # and year a "Year - " prefix, with two spaces
                            // after each value: fields number 12 and year 3 give "#12  Year - 3  "
                            // before the team name is appended.
                            if(pf.getLabel().toLowerCase().compareTo("number")==0)
                                pposition += "#";
                            if(pf.getLabel().toLowerCase().compareTo("year")==0)
                                pposition += "Year - " ;
                            pposition += stats.getPlayerInfobyField(pf.getValueNumber());

                            pposition += "  ";

                        }


                    }

                }
            }

            // The team name is added only when some other field was present, so a player with no
            // extra fields shows no info line.
            if(!pposition.isEmpty()){
                pposition += stats.getTeamName();
                _playerInfo.setText(pposition);
                _playerInfo.setVisibility(View.VISIBLE);
            }

            CatSize catSize = CatSize.calculateStatWidths(stats.RosterStats, cat, "",
                    Stats3Adapter.createHeaderTextView(this),
                    Stats3Adapter.createColumnTextView(this),
                    Stats3Adapter.createColumnTextView(this), true
            );

            CatFrag3 fragment = CatFrag3.newInstance(stats.RosterStats, cat, catSize, false).disablePlayerHeader();
            _tabStripAdapter.addItem(fragment, cat.getName());
        }

        // Keeps two pages on each side of the current tab alive in the pager.
        _tabStripPager.setOffscreenPageLimit(2);
        _tabStripPager.setAdapter(_tabStripAdapter);
        _tabStrip.setTextSize(Device.getPxFromSp(12), Device.getPxFromSp(12));
        _tabStrip.setViewPager(_tabStripPager);
        _tabStrip.makeFolderLike();

    }


    /**
     * Fetches the player's stats in the background; the loading view is shown before the fetch and
     * hidden after it, followed by either the no-stats message or the tabs. It carries its own
     * copies of the player and team ids.
     */
    private class FetchStatsTask extends AsyncTask<Void, Void, StatsMin>
    {
        long _playerId = -1;
        long _teamId = -1;

        public FetchStatsTask(long playerid, long teamid)
        {
            _playerId = playerid;
            _teamId = teamid;
        }

        @Override
        protected void onPreExecute()
        {
            if (_tabStripPager != null)
                _tabStripPager.setVisibility(View.GONE);
            if (_noStatsView != null)
                _noStatsView.setVisibility(View.GONE);
            if (_loadingView != null)
                _loadingView.setVisibility(View.VISIBLE);

            this.isCancelled();
        }

        @Override
        protected StatsMin doInBackground(Void... params)
        {
            if (isCancelled())
                return null;

            return Stats.getPlayerStatsMin(_playerId);

        }

        @Override
        protected void onPostExecute(StatsMin s)
        {
            if (this.isCancelled())
                return;

            if (_loadingView != null)
                _loadingView.setVisibility(View.GONE);
            // A null result or an empty roster shows the no-stats message and leaves the tabs
            // hidden.
            if (s == null || s.RosterStats == null || s.RosterStats.size() <= 0)
            {
                if (_noStatsView != null)
                    _noStatsView.setVisibility(View.VISIBLE);
                return;
            }
            if (_imageId == -1)
                _imageId = s.getPlayerImageId();
            // Url: {media}image/{image_id}/1/{team_id}/0/0/{portal_id}
            String url = AppMts.getUrlMediaFormatted() + "image/" + _imageId + "/1/" + _teamId + "/0/0/" + AppMts.getPortalId();
            _profileImage.setUrl(url, true);

           // The pager is made visible only after setupTabStrip has set its adapter.
           setupTabStrip(s);

            if (_tabStripPager != null)
                _tabStripPager.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.STATS);
    }
}
