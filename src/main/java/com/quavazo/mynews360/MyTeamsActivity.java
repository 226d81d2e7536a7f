/*
 * Lists teams in a list or a grid, whichever view the layout provides. With a "schoolId" extra it
 * shows that school's teams; without one it shows the teams the user follows. Each onResume starts
 * a GetUserTeams task; onPause cancels it, stops image fetches and clears the shared handler list.
 * The task's result fills a TeamsAdapter, which builds and caches one view per position, loads a
 * 64x64 logo and wires the follow controls to FindTeamsActivity.toggleFollowTeam. Tapping a team
 * opens TeamViewActivity with its sport, gender filter, level and id. A null or empty result shows
 * the error message instead.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class MyTeamsActivity extends MyNewsActivity {
    /**
     * Static, so it is shared by every instance of this activity. Adapters add one handler per
     * newly built view, and onPause clears the list.
     */
    private static ArrayList<ImageHandler> _imageHandlers = new ArrayList<ImageHandler>();
    private TeamsAdapter _adapter = null;
    private ListView _teamSearchList = null;
    private GridView _teamSearchGrid = null;
    private TextView _noTeams = null;

    private GetUserTeams _findTeamsTask = null;
    /**
     * -1 means no school was passed, in which case the user's followed teams are loaded.
     */
    private long _schoolId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_teams_activity);

        _teamSearchList = (ListView) findViewById(R.id.ralmvTeamSearchList);
        _teamSearchGrid = (GridView) findViewById(R.id.grdTeamList);
        _noTeams = (TextView) findViewById(R.id.errorMessage);
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.MY_TEAMS);
    }

    @Override
    public void onResume() {
        Intent intent = this.getIntent();
        // Read on every resume with -1 as the default, then a fresh task is started.
        _schoolId = intent.getLongExtra("schoolId", -1);
        _findTeamsTask = new GetUserTeams();
        // The thread pool keeps this task from queueing behind other AsyncTasks on the serial
        // executor.
        _findTeamsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // A cancelled AsyncTask does not run onPostExecute, so no adapter is attached after the
        // activity has paused.
        if (_findTeamsTask != null) {
            _findTeamsTask.cancel(true);
        }
        _findTeamsTask = null;
        MyTeamsActivity.cancelImageFetch();
        // Clearing happens after ImageHandler.cancel(), dropping the references to handlers whose
        // fetches were just stopped.
        _imageHandlers.clear();

        super.onPause();
    }


    private static void cancelImageFetch() {
        ImageHandler.cancel();
    }

    private class TeamsAdapter extends ArrayAdapter<Team> {

        private ArrayList<Team> _lstTeams;
        // Views already built, keyed by position; reused instead of convertView
        private HashMap<Integer, View> _viewResults = new HashMap<Integer, View>();

        Context _context;

        public TeamsAdapter(Context context, ArrayList<Team> lstTeam) {
            super(context, 0 , lstTeam);
            _context = context;
            _lstTeams = lstTeam;
        }

        @Override
        public View getView(final int position, View convertedView, ViewGroup parent) {

            // A cached view only has its follow state refreshed, since a toggle may have changed
            // it. Logo, name and listeners stay as first built, and convertedView is ignored.
            if (_viewResults.containsKey(position) && _viewResults.get(position) != null) {

                final TextView tvFollowText = (TextView) _viewResults.get(position).findViewById(R.id.tvFollowText);
                final AppCompatImageView ivFanImage = (AppCompatImageView) _viewResults.get(position).findViewById(R.id.ivFanImage);

                if (User.getTeamLinks().contains(_lstTeams.get(position).getId())) {
                    tvFollowText.setVisibility(View.GONE);
                    ivFanImage.setVisibility(View.VISIBLE);
                }
                else {
                    ivFanImage.setVisibility(View.GONE);
                    tvFollowText.setVisibility(View.VISIBLE);
                }

                return _viewResults.get(position);
            } else {
                LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v =  null;
                // The same view ids are read from either layout: a list row when the list view
                // exists, otherwise a grid cell.
                if (_teamSearchList != null) {
                   v = mInflater.inflate(R.layout.find_teams_fragment_adapter, parent, false);
                } else {
                    v = mInflater.inflate(R.layout.myteams_grid, parent, false);
                }
                final ImageView ivTeamLogo = (ImageView) v.findViewById(R.id.ivTeamLogo);
                TextView tvTeamName = (TextView) v.findViewById(R.id.tvTeamName);
                TextView tvTeamSportLevel = (TextView) v.findViewById(R.id.tvTeamSportLevel);
                TextView tvFollowText = (TextView) v.findViewById(R.id.tvFollowText);
                AppCompatImageView ivFanImage = (AppCompatImageView) v.findViewById(R.id.ivFanImage);
                // The team id is tagged on both follow views and captured by their listeners, so a
                // toggle acts on this row's team.
                final long teamId = _lstTeams.get(position).getId();
                ivFanImage.setTag(teamId);
                tvFollowText.setTag(teamId);

                tvFollowText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FindTeamsActivity.toggleFollowTeam(MyTeamsActivity.this, TeamsAdapter.this, teamId, tvFollowText, ivFanImage);
                    }
                });


                ivFanImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FindTeamsActivity.toggleFollowTeam(MyTeamsActivity.this, TeamsAdapter.this, teamId, tvFollowText, ivFanImage);
                    }
                });

                // One handler per newly built view, registered in the static list so onPause can
                // clear it. On error the logo keeps its inflated image.
                ImageHandler imgHandler = ImageHandler.newTeamLogoHandler(new Dimensions(64, 64), _lstTeams.get(position).getId(), MyTeamsActivity.this);
                _imageHandlers.add(imgHandler);

                imgHandler.download(new ITeamLogoDownloader() {
                    @Override
                    public void onSuccess(Bitmap bm) {
                        ivTeamLogo.setImageBitmap(bm);
                    }

                    @Override
                    public void onError() {
                    }
                });

                tvTeamName.setText(_lstTeams.get(position).getName());
                tvTeamSportLevel.setText(_lstTeams.get(position).getSportLevelDesc());

                // On first build only the followed case changes visibility; otherwise both views
                // keep the visibility they were inflated with.
                if (User.getTeamLinks().contains(_lstTeams.get(position).getId())) {
                    tvFollowText.setVisibility(View.GONE);
                    ivFanImage.setVisibility(View.VISIBLE);
                }
                _viewResults.put(position, v);
                v.setTag(_lstTeams.get(position).getName());
                return v;
            }
        }
    }

    private class GetUserTeams extends AsyncTask<Void, Void, ArrayList<Team>>  {

        @Override
        protected ArrayList<Team> doInBackground(Void... backgroundParams) {
            ArrayList<Team> result = null;
            // School mode makes a single call; a null result falls through to the error message in
            // onPostExecute.
            if (_schoolId != -1) {
                   result = Team.getPortalTeams(_schoolId);
            } else {
                result = new ArrayList<Team>();

                // Follow mode looks up each linked team on its own and skips lookups that return
                // null. For example, three links with one failed lookup give two teams.
                for (int i = 0; i < User.getTeamLinks().size();i++) {
                    Team team = Team.getTeamInfo(User.getTeamLinks().get(i));
                    if (team != null)
                        result.add(team);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final ArrayList<Team> result) {
            if (result != null && result.size() > 0) {
                _adapter = new TeamsAdapter (MyTeamsActivity.this , result);

                // The view chosen here matches the layout choice in TeamsAdapter.getView, both
                // keyed on whether the list view exists.
                if (_teamSearchList != null) {
                    _teamSearchList.setVisibility(View.VISIBLE);
                    _teamSearchList.setAdapter(_adapter);
                    _teamSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            long teamId = result.get(position).getId();
                            Sport sport = result.get(position).getSport();
                            String level = TeamLevel.getDisplayNameById(result.get(position).getLevel());
                            // The list path stores the sport's internal name in adSportName, while
                            // the grid path below stores getName().
                            adSportName = sport.getInternalName();
                            adTeamName = result.get(position).getName();

                            Bundle bundle = new Bundle();
                            // The level is passed as its display name from TeamLevel, and "type"
                            // is always 1 from this screen.
                            bundle.putLong("sportId", sport.getSportId());
                            bundle.putInt("genderFilter", sport.getGender().getIntValue());
                            bundle.putInt("type", 1);
                            bundle.putString("level", level);
                            bundle.putLong("teamId", teamId);
                            ActivityLauncher.launchWithBackstack(MyTeamsActivity.this, TeamViewActivity.class, bundle);
                        }
                    });
                } else {
                    _teamSearchGrid.setVisibility(View.VISIBLE);
                    _teamSearchGrid.setAdapter(_adapter);
                    _teamSearchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            long teamId = result.get(position).getId();
                            Sport sport = result.get(position).getSport();
                            String level = TeamLevel.getDisplayNameById(result.get(position).getLevel());
                            adSportName = sport.getName();
                            adTeamName = result.get(position).getName();

                            Bundle bundle = new Bundle();
                            bundle.putLong("sportId", sport.getSportId());
                            bundle.putInt("genderFilter", sport.getGender().getIntValue());
                            bundle.putInt("type", 1);
                            bundle.putString("level", level);
                            bundle.putLong("teamId", teamId);
                            ActivityLauncher.launchWithBackstack(MyTeamsActivity.this, TeamViewActivity.class, bundle);
                        }
                    });

                }
            } else {
                // Shown for a null result and for an empty one, such as a user who follows no
                // teams.
                if (_noTeams != null)
                    _noTeams.setVisibility(View.VISIBLE);
            }
        }
    }
}
