/*
 * Shows a team's news as category blocks and, when the team has a sponsor ad, a sponsor banner
 * above them. newInstance stores the team id in the arguments, and onCreateView reads it back.
 * onCreateView then starts a background lookup of the team and hands the inflated view to a
 * BlockActivityHelper filtered to that team. When the lookup returns a team, loadSponsorAd fills
 * ad placeholders from it and adds an ad view to the top wrapper. onResume and onPause forward to
 * the helper, and onPause also cancels a pending lookup.
 */
package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategoryMts;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtsapi.Team;

import java.util.HashMap;

public class TeamNewsFragment extends MyNewsFragment {

    private static final String TAG = ":TeamNews:";

    @Override
    public void onResume() {
        // Guarded because _helper is only assigned in onCreateView.
        if(_helper != null){_helper.onResume();}
        super.onResume();
    }

    @Override
    public void onPause() {
        if (_helper != null)
        {
            _helper.onPause();
        }
        // Cancelling keeps a lookup that finishes after the pause from adding a sponsor ad, since
        // onPostExecute below returns early once the task is cancelled.
        if (_sponsorTask != null){
            _sponsorTask.cancel(true);
        }
        super.onPause();
    }

    // Define any external parameters to this Fragment
    public static TeamNewsFragment newInstance(
            long teamId
    )
    {
        TeamNewsFragment fragment = new TeamNewsFragment();
        Bundle args = new Bundle();
        args.putLong("teamId", teamId);

        fragment.setArguments(args);
        return fragment;
    }


    private BlockActivityHelper _helper;
    private AsyncTask<Void, Void, Team> _sponsorTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.category_block_activity, container, false);

        // The key is the one written by newInstance; a bundle without it reads 0, which skips the
        // sponsor lookup below.
        final long teamId = getArguments().getLong("teamId");

        // Load the team sponsor only for a valid team
        if (teamId > 0){
            // The team lookup runs on the thread pool, and the anonymous task captures v and
            // teamId so the ad can later be placed into this same view.
            _sponsorTask = new AsyncTask<Void, Void, Team>() {
                @Override
                protected Team doInBackground(Void... voids) {
                    if (isCancelled()){
                        return null;
                    }

                    return Team.getTeamInfo(teamId);
                }

                @Override
                protected void onPostExecute(Team team) {
                    if (isCancelled()){
                        return;
                    }

                    if (team != null){
                        loadSponsorAd(v, team);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        _helper = new BlockActivityHelper(getActivity());
        _helper.onCreate(v, getFragmentManager());

        // The sub-categories are filtered by teamId even when it is 0 or negative and no sponsor
        // lookup was started.
        _helper.setSubCategories(new SubCategoryMts(new SubCategoryMts.Filters(teamId)));

        return v;
    }

    private void loadSponsorAd(View parentView, Team t) {
        // The keys are placeholder tokens handed to AdSettings.getTeamSponsor to pick the sponsor
        // ad; numeric ids become strings by concatenation with an empty string, e.g. sport id 7
        // becomes "7".
        HashMap<String, String> adSubjects = new HashMap<>();
        adSubjects.put("%SPORT_ID%", "" + t.getSportId());
        adSubjects.put("%SCHOOL_ID%", "" + t.getSchoolId());
        adSubjects.put("%TEAM_NAME%", t.getName());
        adSubjects.put("%TEAM_LEVEL_NAME%", t.getLevelName());

        // When the team has no sport, the %SPORT_NAME% key is left out of the map rather than
        // stored as null.
        if (t.getSport() != null){
            adSubjects.put("%SPORT_NAME%", t.getSport().getInternalName());
        }

        Ad a = AdSettings.getTeamSponsor(adSubjects);
        // With no sponsor ad for this team, the top wrapper is left as it was.
        if (a == null){
            return;
        }
        Utils.log_e(TAG + "Ads:", "Loading Sponsor Ad", false);
        final PublisherAdView sponsorAd = new PublisherAdView(getActivity());
        final ViewGroup advWrapper = (ViewGroup) parentView.findViewById(R.id.adWrapperTop);
        final View convertedByWrapper = parentView.findViewById(R.id.broughtByWrapper);

        // The wrapper is shown before the ad loads; a failed load hides only the ad view, so the
        // wrapper itself stays visible.
        advWrapper.setVisibility(View.VISIBLE);
        sponsorAd.setAdUnitId(a.getUnitId());
        sponsorAd.setAdSizes(a.getSize());
        sponsorAd.loadAd(a.getRequest());

        // The listener changes only the ad view's visibility: GONE when loading fails, VISIBLE
        // once the ad has loaded.
        sponsorAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Utils.log_e(TAG + "Ads:", "Failed to load sponsor Ad; error: " + error, false);
                sponsorAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                Utils.log_i(TAG + "Ads:", "Sponsor Ad Loaded", false);
                sponsorAd.setVisibility(View.VISIBLE);
            }
        });

        // The ad view is attached to the wrapper last, after its request has already been started.
        advWrapper.addView(sponsorAd);
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_NEWS);
    }
}
