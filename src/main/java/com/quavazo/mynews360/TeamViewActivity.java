/*
 * Shows one team's page: the launching intent supplies the sport id, gender filter, level and team
 * id, and a background task then fetches the team's info. When that fetch returns a team, it fills
 * the header text and logo and attaches a four-tab pager; otherwise it shows an error view. A fan
 * button follows or unfollows the team, asking the user to sign in first when needed, and swaps
 * between follow text and a fan image. The pager adapter keeps the fetched team's id, name and
 * sport, and builds a news, roster, schedule or stats fragment for each tab. The schedule tab also
 * reads the activity's sport id, gender filter and level, so these must be set in onCreate before
 * the pager exists.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

import java.util.ArrayList;

public class TeamViewActivity extends MyNewsActivity {

    private static ArrayList<ImageHandler> _imageHandlers = new ArrayList<>();

    private ImageView _ivTeamLogo;
    private TextView _txtTeam;
    private TextView _txtTeamName;
    private TextView _txtSport;
    private ViewPager _teamPager;
    private TeamPagerAdapter _teamPagerAdapter;
    private TextView _errorMessage;
    private PagerSlidingTabStrip _pagerSlidingTabStrip;
    /**
     * Set from the intent in onCreate, where -1 is also the fallback when no sport id was passed.
     */
    private long _SportId = -1;
    private FilterGender _GenderFilter = FilterGender.BOYS;
    /**
     * Printed ahead of the sport name in the header line once the team info arrives.
     */
    private String _Level = "";      // sport level
    private int _type = 0;           // sports team type
    private long _TeamId = -1;
    private boolean mFcmPrompted = false;

    private FetchTeamInfoTask _fetchTeamInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent iin = getIntent();

        _SportId = iin.getLongExtra("sportId", -1);
        // A missing extra reads as 0, which FilterGender.from then maps to a filter value.
        _GenderFilter = FilterGender.from(iin.getIntExtra("genderFilter", 0));

        _type = iin.getIntExtra("type", 0);
        _Level = iin.getStringExtra("level");
        _TeamId = iin.getLongExtra("teamId", -1);

        setContentView(R.layout.team_view_activity);

        _ivTeamLogo = (ImageView)findViewById(R.id.ivTeamLogo);
        _txtTeam = (TextView)findViewById(R.id.team);
        _txtTeamName = (TextView)findViewById(R.id.teamName);
        _txtSport = (TextView)findViewById(R.id.tvSportLevel);
        _teamPager = (ViewPager) findViewById(R.id.teamPager);
        _errorMessage = (TextView)findViewById(R.id.teamviewerror);
        _pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.pstsTabs);

        // The pager starts visible and the error view hidden; only a failed fetch swaps them.
        _errorMessage.setVisibility(View.GONE);
        _teamPager.setVisibility(View.VISIBLE);

        View fanButton = findViewById(R.id.fanButton);
        final View followText = findViewById(R.id.followText);
        final View followImage = findViewById(R.id.followImage);

        fanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // _teamPagerAdapter is read when the button is tapped, so it is null until the
                // team fetch has finished and attached the pager.
                toggleFollowTeam(TeamViewActivity.this, _teamPagerAdapter, _TeamId, followText, followImage);
            }
        });

        // The starting follow state comes from the user's stored team links: fan image when the
        // team is linked, follow text otherwise.
        if (User.getTeamLinks().contains(_TeamId)) {
            followText.setVisibility(View.GONE);
            followImage.setVisibility(View.VISIBLE);
        } else {
            followImage.setVisibility(View.GONE);
            followText.setVisibility(View.VISIBLE);
        }

        _fetchTeamInfoTask = new FetchTeamInfoTask();
        // Runs on the thread pool rather than the default serial executor, so this fetch does not
        // wait behind other AsyncTasks.
        _fetchTeamInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        // ImageHandler.cancel is a static call, not tied to this screen's logo handler, and it
        // runs before the superclass stop.
        ImageHandler.cancel();
        super.onStop();
    }

    private void toggleFollowTeam(
        final Activity context,
        final PagerAdapter adapter,
        final long teamId,
        final View tvFollowText,
        final View ivFanImage) {

        // Passing null for follow means the action is chosen from whether the user already follows
        // the team.
        toggleFollowTeam(context, adapter, teamId, tvFollowText, ivFanImage, null);
    }


    private void toggleFollowTeam(
        final Activity context,
        final PagerAdapter adapter,
        final long teamId,
        final View tvFollowText,
        final View ivFanImage,
        final Boolean follow) {

        // When signed out, nothing is sent. After a successful sign-in the callback calls again
        // with follow=true, which forces a follow instead of a toggle, and refreshes the pager if
        // one exists.
        if (!User.isSignedIn()) {
            Utils.promptToSignIn(context, new SignInActivity.OnComplete() {
                @Override
                public void done(boolean signedIn) {
                    if (signedIn) {
                        toggleFollowTeam(context, adapter, teamId, tvFollowText, ivFanImage, true);
                        if (_teamPagerAdapter != null)
                            _teamPagerAdapter.notifyDataSetChanged();
                    }
                }
            });

            return;
        }

        // Only true forces a follow; null or false falls through to the current state. For
        // example, follow=null while not following gives followNow=true, and follow=false while
        // following gives followNow=false, which unfollows.
        final boolean followNow =
            follow != null && follow ||
            !User.isFollowing(teamId);

        // The follow call runs off the main thread, and the adapter is refreshed on the main
        // thread once it returns.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                Team.followTeam(teamId, followNow);
                return null;
            }

            protected void onPostExecute(Void result) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The notification prompt is only offered when the user has not yet accepted notifications
        // and has no team links.
        if (!Fcm.userOkayed() && !User.hasTeamLinks()) {
            Fcm.promptToEnable(context, null);
        }

        // The views switch right away from followNow, without waiting for the background call to
        // finish.
        if (!followNow) {
            ivFanImage.setVisibility(View.GONE);
            tvFollowText.setVisibility(View.VISIBLE);
        } else {
            tvFollowText.setVisibility(View.GONE);
            ivFanImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public GTracker getTrackingName() { return GTracker.for360(Tracking.Name360.TEAM); }

    /**
     * Loads the team by _TeamId off the main thread; onPostExecute then builds the header and
     * pager on the main thread.
     */
    private class FetchTeamInfoTask extends AsyncTask<Void,Void, Team> {
        public FetchTeamInfoTask() {}

        @Override
        protected Team doInBackground(Void... params) {
            return Team.getTeamInfo(_TeamId);
        }

        @Override
        protected void onPostExecute(Team team) {
            if (team != null) {
                // The sport lookup uses both the id and the gender filter and can return null,
                // which the header line handles below.
                Sport sport = Sport.getSportById(_SportId, _GenderFilter);

                if (_ivTeamLogo != null) {
                    _ivTeamLogo.setVisibility(View.VISIBLE);

                    // The logo is requested at 100 by 100. On error the image view stays visible
                    // but keeps no bitmap.
                    ImageHandler.newTeamLogoHandler(
                        new Dimensions(100,100),
                        team.getId(),
                        TeamViewActivity.this
                    ).download(new ITeamLogoDownloader() {
                        @Override
                        public void onSuccess(Bitmap b) {
                            _ivTeamLogo.setImageBitmap(b);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }

                _txtTeam.setText(team.getName());
                _txtTeamName.setText(team.getAlias());
                // For example, level "Varsity" with sport "Football" gives "Varsity Football"; a
                // null sport gives "Varsity " with a trailing space.
                _txtSport.setText(String.format("%s %s", _Level, sport == null ? "" : sport.getName()));

                // The order of these titles must match the positions 0 to 3 in getRealItem, or
                // tabs would show the wrong content.
                ArrayList<String> tabs = new ArrayList<String>();
                tabs.add("News");
                tabs.add("Roster");
                tabs.add("Schedule");
                tabs.add("Stats");

                _teamPagerAdapter = new TeamPagerAdapter(getSupportFragmentManager(), TeamViewActivity.this, tabs, 0, team, sport);
                _teamPager.setAdapter(_teamPagerAdapter);
                _pagerSlidingTabStrip.setViewPager(_teamPager);
                _pagerSlidingTabStrip.setBackgroundColor(Color.parseColor("#666666"));
                _pagerSlidingTabStrip.setIndicatorColor(Color.WHITE);
                _pagerSlidingTabStrip.setTextColor(Color.WHITE);
                _pagerSlidingTabStrip.setAllCaps(false);
                // The adapter is registered as the page listener, but its callbacks do nothing.
                _pagerSlidingTabStrip.setOnPageChangeListener(_teamPagerAdapter);
            } else {
                _errorMessage.setVisibility(View.VISIBLE);
                _teamPager.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Feeds the pager one fragment per tab title and copies the team's id, name and school id out
     * of the fetched Team when it is built.
     */
    public class TeamPagerAdapter
        extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener {

        private Context _context = null;
        private ArrayList _tabs = null;
        private int _whichView = 0;
        /**
         * This field hides the activity's _TeamId, so code inside the adapter reads the fetched
         * team's id.
         */
        private long _TeamId = 0;
        private String _TeamName = "";
        private Sport _sport = null;
        private long _schoolId = 0;

        public TeamPagerAdapter(FragmentManager fm, Context context, ArrayList tabs,
                                int whichView, Team teamInfo, Sport sport) {
            super(fm);
            _context = context;
            _tabs = tabs;
            _whichView = whichView;
            _TeamId = teamInfo.getId();
            _TeamName = teamInfo.getName();
            _schoolId = teamInfo.getSchoolId();
            _sport = sport;
        }

        @Override
        public Parcelable saveState() {
            // Leaves a Crashlytics breadcrumb before handing off to the superclass state saving.
            FirebaseCrashlytics.getInstance().log("NewsImageViewerActivity: TeamPagerAdapter SaveState");
            return super.saveState();
        }

        // Builds the fragment for the tab at the given position; unknown positions yield no fragment
        private Item getRealItem(int position) {
            Fragment fragment = null;
            String screenName = null;

            switch (position) {
                case 0:
                    fragment =
                        TeamNewsFragment.newInstance(
                            _TeamId
                        );

                    screenName = "teamNewsView";
                    break;
                case 1:
                    fragment =
                        TeamRosterFragment.newInstance(
                            _TeamId,
                            _TeamName
                        );

                    screenName = "teamRosterView";
                    break;
                case 2:
                    // The adapter does not store sport, gender or level, so the schedule tab reads
                    // them from the enclosing activity.
                    fragment =
                        TeamScheduleFragment.newInstance(
                            _TeamId,
                            _SportId,
                            _GenderFilter.getIntValue(),
                            _Level
                        );

                    screenName = "teamScheduleView";
                    break;
                case 3:
                    fragment =
                        TeamStatsFragment.newInstance(
                            _TeamId
                        );

                    screenName = "teamStatsView";
                    break;
            }

            // A position outside 0 to 3 still returns an Item, but its fragment and screen name
            // are both null.
            return new Item(fragment, position, screenName);
        }

        @Override
        public int getCount() {
            // The page count follows the title list, which is four entries as built in
            // onPostExecute.
            return _tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh fragment; FragmentStatePagerAdapter calls this only when it
            // has no saved fragment for the page.
            return getRealItem(position).Fragment;
        }

        @Override
        public void  onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {}

        @Override
        public CharSequence getPageTitle(int position) {

            // The cast is needed because _tabs is a raw ArrayList.
            return (String)_tabs.get(position);
        }

        /**
         * Bundles a tab's fragment, position and screen name. Creating one logs the screen name to
         * Crashlytics, but getItem reads only the fragment.
         */
        private class Item {
            public Fragment Fragment = null;
            public int Position = -1;
            public String ScreenName = null;

            public Item(Fragment fragment, int position, String screenName) {
                Fragment = fragment;
                Position = position;
                ScreenName = screenName;
                FirebaseCrashlytics.getInstance().log("NewsImageViewerActivity: TeamPagerAdapter tab: " + screenName);
            }
        }
    }
}
