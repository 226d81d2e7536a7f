/*
 * Shows a team's schedule as a list below a title header, with date, opponent, venue, time, score
 * and result, and opens event details when a row with an event id is tapped. Each onResume starts
 * a GetSchedule task for the team id from the arguments, and onPause cancels it. When the task
 * finishes, the title and rows come from static accessors on TeamSchedule; the returned object is
 * only checked for null. The click handler passes the sport, gender filter and level stored by
 * newInstance on to EventDetailsActivity.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.TeamSchedule;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.TeamScheduleEntry;

import java.util.ArrayList;

public class TeamScheduleFragment extends MyNewsFragment {
    // Background AsyncTask Objects
    private GetSchedule _findScheduleTask = null;
    private long _SportId = -1;
    private int _GenderFilterInt = 0;
    private String _Level = "";

    // Background Task Acceptors
    @Override
    public void onResume() {
        // A new task is made on every resume because an AsyncTask instance can be executed only
        // once; it starts before super.onResume().
        _findScheduleTask = new GetSchedule();
        _findScheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (_findScheduleTask != null)
            _findScheduleTask.cancel(true);
        // Cleared so the paused fragment holds no task until the next onResume creates one.
        _findScheduleTask = null;
        super.onPause();
    }


    // Private Layout Variables
    private ProgressBar _pbProgressbar;
    private TextView _tvNoStandingsMessage;
    private ListView _lvItemsList;
    private TextView _scheduleTitle;


    // Define any external parameters to this Fragment
    public static TeamScheduleFragment newInstance(
            long teamid, long sportid,
            int genderfilter,
            String level)
    {
        TeamScheduleFragment fragment = new TeamScheduleFragment();
        Bundle args = new Bundle();
        args.putLong("teamid", teamid);
        args.putLong("sportid", sportid);
        args.putInt("genderfilter", genderfilter);
        args.putString("level", level);
        fragment.setArguments(args);
        return fragment;
    }

    // UI Handlers
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.team_schedule_fragment, container, false);

        _pbProgressbar = (ProgressBar) view.findViewById(R.id.pbProgressbar);
        _tvNoStandingsMessage = (TextView) view.findViewById(R.id.tvNoStandingsMessage);
        _lvItemsList = (ListView) view.findViewById(R.id.lvItemsList);

        View header = inflater.inflate(R.layout.team_schedule_header, _lvItemsList, false);
        // Added as a non-selectable header, so it takes list position 0 and every schedule row is
        // shifted by one, which the click handler undoes with i-1.
        _lvItemsList.addHeaderView(header, null, false);

        _scheduleTitle = (TextView) header.findViewById(R.id.scheduletitle);

        return view;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_SCHEDULE);
    }

    // Define any internal background task objects
    private class GetSchedule extends AsyncTask<Void, Void, TeamSchedule> {

        @Override protected void onPreExecute() {
            _pbProgressbar.setVisibility(View.VISIBLE);
        }

        @Override protected TeamSchedule doInBackground(Void... voids) {
            // A missing team id falls back to 0.
            return TeamSchedule.getTeamSchedule(getArguments().getLong("teamid", 0));
        }

        @Override protected void onPostExecute(TeamSchedule result) {

            // A cancelled task leaves the progress bar and list as they are.
            if (isCancelled()) return;

            _pbProgressbar.setVisibility(View.GONE);

            // No result, or a missing or empty entry list, hides the list and shows the empty
            // message; the progress bar is already hidden at this point.
            if (result == null || TeamSchedule.getScheduleEntries() == null || TeamSchedule.getScheduleEntries().size() == 0 ) {
                _lvItemsList.setVisibility(View.GONE);
                _tvNoStandingsMessage.setVisibility(View.VISIBLE);
                return;
            }

            if (isCancelled()) return;

            _scheduleTitle.setText(TeamSchedule.getScheduleTitle());
            // The adapter gets the same static list the click handler indexes, so rows line up
            // with list indexes once the header offset is removed.
            TeamScheduleAdapter adapter = new TeamScheduleAdapter(getActivity(), TeamSchedule.getScheduleEntries());

            _lvItemsList.setAdapter(adapter);
            _lvItemsList.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Position 0 is the list header
                            TeamScheduleEntry clicked = TeamSchedule.getScheduleEntries().get(i-1);
                            // Taps on rows whose event id is 0 are ignored.
                            if (clicked.getPortalEventId() == 0) {
                                return;
                            }

                            Bundle args = new Bundle();
                            args.putLong("eventId", clicked.getPortalEventId());
                            args.putBoolean("translate", false);
                            args.putLong("sportId", getArguments().getLong("sportid"));
                            // Falls back to the BOYS filter value when the arguments hold no
                            // gender filter.
                            args.putInt("genderFilter", getArguments().getInt("genderfilter", FilterGender.BOYS.getIntValue()));
                            args.putInt("type", 2);
                            args.putString("level", getArguments().getString("level"));
                            ActivityLauncher.launchWithBackstack(_lvItemsList.getContext(), EventDetailsActivity.class, args);
                        }
                    }
            );
        }
    }

    // Misc private elements and classes
    private class TeamScheduleAdapter extends ArrayAdapter<TeamScheduleEntry> {
        private Context mContext = null;
        private ArrayList<TeamScheduleEntry> mEntries = null;

        /**
         * Keeps its own reference to the entry list so getView can read rows by position.
         */
        public TeamScheduleAdapter(Context _context, ArrayList<TeamScheduleEntry> lstEntries) {
            super(_context, 0, lstEntries);
            mEntries = lstEntries;
            mContext = _context;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a fresh row and ignores the recycled row argument, so no view is
            // reused.
            View vi = inflater.inflate(R.layout.team_schedule_item, parent, false);

            TextView vwDate = (TextView) vi.findViewById(R.id.date);
            TextView vwOpponent = (TextView) vi.findViewById(R.id.opponent);
            TextView vwVenue = (TextView) vi.findViewById(R.id.venue);
            TextView vwTime = (TextView) vi.findViewById(R.id.time);
            TextView vwScore = (TextView) vi.findViewById(R.id.score);
            TextView vwResult = (TextView) vi.findViewById(R.id.outcome);

            // Odd positions use the stats_alter_color resource, read as a color string, and even
            // positions use white, which gives striped rows: position 0 is white, 1 is tinted, 2
            // is white.
            String altColor = (position % 2) != 0 ? getResources().getString(R.color.stats_alter_color) : "#ffffff";
            vi.setBackgroundColor(Color.parseColor(altColor));

            TeamScheduleEntry entry = mEntries.get(position);

            vwDate.setText(entry.getDisplayDate());
            // Away games get an "@ " prefix before the opponent's name.
            if (entry.isHome()){
                vwOpponent.setText(entry.getOpponent());
            }
            else{
                vwOpponent.setText("@ " + entry.getOpponent());
            }
            vwTime.setText(entry.getDisplayTime());
            vwVenue.setText(entry.getVenue());
            // Scores appear only when the entry has them, team score first, e.g. 3 and 1 give "3 -
            // 1"; otherwise the text is empty.
            vwScore.setText(entry.hasScores() ? String.format("%d - %d", entry.getTeamScore(), entry.getOpponentScore()) : "");
            vwResult.setText(entry.getWinCondition());

            return vi;
        }
    }

}
