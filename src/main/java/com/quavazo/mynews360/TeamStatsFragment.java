/*
 * Loads one team's statistics on a background thread and shows them as team totals, with a lower
 * section below that the user can switch between one leader per statistic and a sortable
 * per-player table per category. onCreateView starts the load, and onPostExecute builds the
 * team-total rows and wires the switch that toggles mSwitchLeaders and calls DrawView. In table
 * mode, DrawView works out how many statistic columns fit the screen and stores that in
 * mTableColCount, then builds one TableLayout per category through createTable. createTable asks
 * GetPlayerValues for one PlayerEntry per player, sorted by the chosen column. Stats data is read
 * through static Stats accessors once getTeamStats has run, and every view is built on the main
 * thread.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Stats;
import com.quavazo.mynews360.mtslogic.PlayerEntry;
import com.quavazo.mynews360.mtslogic.RosterStat;
import com.quavazo.mynews360.mtslogic.StatCategory;
import com.quavazo.mynews360.mtslogic.StatDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class TeamStatsFragment extends MyNewsFragment {
    /**
     * Container that DrawView clears and refills; it is assigned in onCreateView, and DrawView
     * does nothing while it is still null.
     */
    LinearLayout llPlayerStats = null;
    /**
     * Background load started in onCreateView, kept here so onDetach can cancel it.
     */
    private AsyncTask<Void, Void, Stats> createViewTask = null;
    private Stats mStats = null;
    /**
     * Current mode of the switch: true shows one leader per statistic, false shows the per-player
     * tables. It starts true to match the DrawView(true) call made after loading.
     */
    private boolean mSwitchLeaders = true;
    /**
     * Number of 70dp statistic columns that fit beside the 125dp name column. DrawView sets it in
     * table mode; createTable and GetPlayerValues pass it back to Stats.getStatCategoriesForTable
     * and must see the same value so that a category index points to the same category.
     */
    private int mTableColCount;
    private ArrayList<ImageView> lstArrows;
    /**
     * Display metrics cached by DrawView when it computes the column count.
     */
    private DisplayMetrics dm;

    /**
     * Stores the team id under "teamid"; onCreateView reads it back with
     * getArguments().getLong("teamid") to request that team's stats.
     */
    public static TeamStatsFragment newInstance(long teamid) {
        TeamStatsFragment leaguesTeamStatsFragment = new TeamStatsFragment();

        Bundle args = new Bundle();
        args.putLong("teamid", teamid);
        leaguesTeamStatsFragment.setArguments(args);

        return leaguesTeamStatsFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Cancels the load, allowing interruption, so its result is not turned into views once the
     * fragment is detached.
     */
    @Override
    public void onDetach() {
        if (createViewTask != null) {
            createViewTask.cancel(true);
        }

        super.onDetach();
    }


    /**
     * Rebuilds llPlayerStats for the given mode. When showleaders is true, it lists each
     * category's statistics with the player and integer value of the first roster entry. When
     * false, it builds one sortable table per category. container supplies the Context for every
     * created view.
     */
    private void DrawView(boolean showleaders, final ViewGroup container) {
        if (llPlayerStats == null) return;
        llPlayerStats.removeAllViews();

        ArrayList<StatCategory> lstCats = Stats.getStatCategories();
        // In table mode, the column count decides which list of categories and descriptions is
        // used.
        if (!showleaders) {
            dm = container.getContext().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            // The 125dp reserved here matches the player-name column width in createTable, so only
            // the remaining width is split into statistic columns.
            int widthpx = (int) TypedValue.applyDimension(1  /*dip*/,
                    125  /*dp*/,
                    dm);
            width = width - widthpx;
            float cellwidth = TypedValue.applyDimension(1  /*dip*/,
                    70  /*dp*/,
                    dm);
            // Example: a screen 1080px wide at density 3 gives 125dp = 375px, leaving 705px; 70dp
            // = 210px, and 705 / 210 = 3 columns after integer division.
            mTableColCount = width / (int) cellwidth;
            lstCats = Stats.getStatCategoriesForTable(mTableColCount);
        }

        for (int i = 0; i < lstCats.size(); i++) {
            StatCategory cat = lstCats.get(i);
            // Categories with no descriptions get neither a header nor content.
            if (cat.GetStatDescriptions().size() > 0) {
                TextView txCat = new TextView(container.getContext());
                txCat.setText(cat.getCategoryName());
                txCat.setTextColor(Color.parseColor("#FFFFFF"));
                txCat.setBackgroundColor(Color.parseColor("#666666"));
                txCat.setPadding(15, 15, 0, 15);
                txCat.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                llPlayerStats.addView(txCat);
                if (showleaders) {

                    for (StatDescription desc : cat.GetStatDescriptions()) {
                        // Statistics with no roster entries are skipped, so get(0) below always
                        // finds an element.
                        if (desc.GetRosterStats() == null || desc.GetRosterStats().size() <= 0) continue;
                        TextView txDesc = new TextView(container.getContext());
                        txDesc.setText(desc.getDescriptionName());
                        txDesc.setTextColor(Color.parseColor("#b30000"));
                        txDesc.setPadding(15, 15, 0, 15);
                        txDesc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        llPlayerStats.addView(txDesc);

                        LinearLayout llplayerStat = new LinearLayout(container.getContext());
                        llplayerStat.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        llplayerStat.setOrientation(LinearLayout.HORIZONTAL);

                        // The first roster entry is shown as the leader. Its value is cut to an
                        // int, so 12.7 shows as 12.
                        RosterStat stat = desc.GetRosterStats().get(0);
                        String name = Stats.getPlayerName(stat.getRosterId());
                        TextView txPlayer = new TextView(container.getContext());
                        txPlayer.setText(name);
                        txPlayer.setTextColor(Color.parseColor("#000000"));
                        txPlayer.setPadding(15, 15, 0, 15);
                        txPlayer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        llplayerStat.addView(txPlayer);

                        TextView txValue = new TextView(container.getContext());
                        int value = stat.getValue().intValue();
                        txValue.setText(String.valueOf(value));
                        txValue.setTextColor(Color.parseColor("#000000"));
                        txValue.setPadding(0, 0, 25, 5);
                        txValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                        llplayerStat.addView(txValue);

                        llPlayerStats.addView(llplayerStat);


                        // A 1dp-high black view placed under each leader row as a separator.
                        View view = new View(container.getContext());
                        float cellwidth = TypedValue.applyDimension(1  /*dip*/,
                                1  /*dp*/,
                                getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) cellwidth);
                        view.setLayoutParams(lp);
                        view.setBackgroundColor(Color.parseColor("#000000"));
                        llPlayerStats.addView(view);
                    }
                } else {
                    // The tag records this category's index i in the table-mode list; the header
                    // click listener reads it back to rebuild the same table. The first build
                    // sorts descending (0) on column 0.
                    TableLayout tl = new TableLayout(container.getContext());
                    tl.setTag(i);
                    createTable(tl, i, container, 0, 0);
                    llPlayerStats.addView(tl);
                }

            }
        }
    }

    /**
     * Fills tl with a header row and one row per player for category catPosition of the table-mode
     * list. sort 0 orders descending, any other value ascending, by description index sortCol.
     * Removing all views first lets a header click rebuild the same table in place.
     */
    private void createTable(TableLayout tl, int catPosition, final ViewGroup parentGroup, int sort, int sortCol) {
        tl.removeAllViews();
        tl.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Every cell is 25dp high and statistic cells are 70dp wide; the 125dp name column below
        // matches the width DrawView reserved.
        int height = (int) TypedValue.applyDimension(1  /*dip*/,
                25  /*dp*/,
                getResources().getDisplayMetrics());

        float width = TypedValue.applyDimension(1  /*dip*/,
                70  /*dp*/,
                getResources().getDisplayMetrics());

        TableRow.LayoutParams trlp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams statdesclp = new LinearLayout.LayoutParams((int) width, height, 1);
        float tlinewidth = TypedValue.applyDimension(1  /*dip*/,
                1  /*dp*/,
                getResources().getDisplayMetrics());
        TableLayout.LayoutParams tablelinelp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) tlinewidth);
        TableRow trheader = new TableRow(parentGroup.getContext());
        trheader.setLayoutParams(trlp);
        float namewidth = TypedValue.applyDimension(1  /*dip*/,
                125  /*dp*/,
                getResources().getDisplayMetrics());
        // Empty cell above the name column, so the header cells line up with the statistic
        // columns.
        TextView t = new TextView(parentGroup.getContext());
        t.setLayoutParams(new TableRow.LayoutParams((int) namewidth, height));
        t.setPadding(10, 0, 10, 0);
        trheader.addView(t);
        trheader.setBackgroundColor(Color.parseColor("#FFFFFF"));

        ArrayList<StatCategory> lstCategories = Stats.getStatCategoriesForTable(mTableColCount);
        // catPosition indexes the same list DrawView iterated, because both calls pass
        // mTableColCount to getStatCategoriesForTable.
        final ArrayList<StatDescription> lstDescriptions = lstCategories.get(catPosition).GetStatDescriptions();

        for (int k = 0; k < lstDescriptions.size(); k++) {
            final StatDescription desc = lstDescriptions.get(k);
            //create cat desc view
            final int idx = k;
            final LinearLayout llCatDesc = new LinearLayout(parentGroup.getContext());
            llCatDesc.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            llCatDesc.setOrientation(LinearLayout.HORIZONTAL);
            llCatDesc.setBackgroundColor(Color.parseColor("#FFFFFF"));
            llCatDesc.setPadding(0, 0, 5, 0);
            TextView tcellValue = new TextView(parentGroup.getContext());
            tcellValue.setText(desc.getDescriptionAbbrev());
            tcellValue.setTextColor(Utils.getColor(getResources(), R.color.main_menu_header_text_color));
            tcellValue.setBackgroundColor(Utils.getColor(getResources(), R.color.main_menu_header_background_color));
            tcellValue.setGravity(Gravity.CENTER);
            tcellValue.setLayoutParams(statdesclp);
            llCatDesc.addView(tcellValue);

            ImageView img = new ImageView(parentGroup.getContext());

            // Every arrow shows the current direction, but only the arrow in the sorted column is
            // made visible.
            if (sort == 0) {
                img.setImageResource(R.drawable.sortarrow_desc);

            } else {

                img.setImageResource(R.drawable.sortarrow_asc);
            }
            img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
            img.setBackgroundColor(Utils.getColor(getResources(), R.color.main_menu_header_background_color));
            img.setPadding(0, 0, 3, 0);

            // The direction is kept on the arrow's tag, so the click listener can read the table's
            // current order without extra fields.
            img.setTag(sort);
            if (k == sortCol) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.GONE);
            }

            // clicking a header toggles the sort direction and redraws the table sorted by that column
            llCatDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The header LinearLayout sits in the header TableRow, whose parent is the
                    // TableLayout, so two getParent calls reach the table to redraw.
                    TableLayout tl = (TableLayout) llCatDesc.getParent().getParent();
                    int catpos = (Integer) tl.getTag();
                    // Child 1 is the arrow added after the abbreviation cell. All arrows carry the
                    // same tag, so the direction flips whichever column is clicked: a table sorted
                    // descending on column 0 becomes ascending on column 2 when column 2 is
                    // clicked.
                    int sort = (Integer) ((ImageView) llCatDesc.getChildAt(1)).getTag();
                    sort = sort == 0 ? 1 : 0;
                    createTable(tl, catpos, parentGroup, sort, idx);


                }
            });
            llCatDesc.addView(img);
            trheader.addView(llCatDesc);
        }

        tl.addView(trheader);
        // Players arrive already sorted, so rows are added in display order.
        final ArrayList<PlayerEntry> pnames = GetPlayerValues(catPosition, sort, sortCol);
        for (int i = 0; i < pnames.size(); i++) {
            PlayerEntry p = pnames.get(i);
            //create player row
            TableRow tr = new TableRow(parentGroup.getContext());
            tr.setLayoutParams(trlp);
            tr.setBackgroundColor(Color.parseColor("#FFFFFF"));
            TextView tplayer = new TextView(parentGroup.getContext());
            tplayer.setPadding(10, 0, 10, 0);
            tplayer.setMaxLines(1);
            tplayer.setEllipsize(TextUtils.TruncateAt.END);
            tplayer.setLayoutParams(new TableRow.LayoutParams((int) namewidth, height));
            tplayer.setTextColor(Color.BLACK);

            tplayer.setText(Stats.getPlayerName(p.getRosterId()));
            tr.addView(tplayer);
            // A row is added only if at least one of its values is above zero; players with all
            // zeros in this category are left out.
            boolean hide = true;
            for (int k = 0; k < lstDescriptions.size(); k++) {
                StatDescription desc = lstDescriptions.get(k);

                //create player stat cell view

                TextView tcellValue = new TextView(parentGroup.getContext());
                tcellValue.setLayoutParams(new TableRow.LayoutParams((int) width, height));
                tcellValue.setGravity(Gravity.CENTER);
                tcellValue.setTextColor(Color.BLACK);
                // Each cell is looked up by its column's description id. The text uses the float's
                // default form, so 5 shows as "5.0".
                Float val = p.getPlayerStats().get(desc.getStatDescriptionId());
                if (val > 0) hide = false;
                tcellValue.setText(String.valueOf(val));
                tr.addView(tcellValue);

            }

            if (!hide)
                tl.addView(tr, tlp);// if all values are zero then hide
        }
    }

    /**
     * Builds one PlayerEntry per player id from Stats.getPlayers(), filled for every description
     * of category catpos. It then sorts the list on column sortCol: sort 0 gives descending order,
     * any other value ascending. A player with no roster entry for a description gets 0 under that
     * description's id.
     */
    private ArrayList<PlayerEntry> GetPlayerValues(int catpos, int sort, int sortCol) {
        ArrayList<PlayerEntry> lstPlayers = new ArrayList<PlayerEntry>();
        ArrayList<StatDescription> lstStateDescriptions = Stats.getStatCategoriesForTable(mTableColCount).get(catpos).GetStatDescriptions();
        HashMap<Long, String> players = Stats.getPlayers();
        Set<Long> playeridset = players.keySet();

        // The iteration order of the HashMap key set is unspecified. Because Collections.sort is
        // stable, players with equal values keep that order after sorting.
        for (Long id : playeridset) {
            PlayerEntry p = new PlayerEntry(id);
            for (int k = 0; k < lstStateDescriptions.size(); k++) {
                StatDescription desc = lstStateDescriptions.get(k);
                Boolean hadservice = false;
                if (desc.GetRosterStats() != null) {
                    for (int i = 0; i < desc.GetRosterStats().size(); i++) {
                        RosterStat stat = desc.GetRosterStats().get(i);
                        // Only the first roster entry that matches this player is used, and its
                        // value is stored under the entry's stat id.
                        if (id == stat.getRosterId()) {
                            p.AddStat(stat.getStatId(), stat.getValue());
                            hadservice = true;
                            break;
                        }
                    }

                }
                if (!hadservice) p.AddStat(desc.getStatDescriptionId(), 0f);
            }
            lstPlayers.add(p);
        }

        // sortCol indexes lstStateDescriptions, so it must be below that list's size; the
        // comparator is keyed by that column's description id.
        if (sort == 0)
            sortDscPlayersByDescId(lstPlayers, lstStateDescriptions.get(sortCol).getStatDescriptionId());
        else sortAscPlayersByDescId(lstPlayers, lstStateDescriptions.get(sortCol).getStatDescriptionId());
        return lstPlayers;
    }

    private void sortDscPlayersByDescId(ArrayList<PlayerEntry> lstPlayerStats, long statid) {


        Collections.sort(lstPlayerStats, new SortDscByVal(statid));
    }

    private void sortAscPlayersByDescId(ArrayList<PlayerEntry> lstPlayerStats, long statid) {

        Collections.sort(lstPlayerStats, new SortAscByVal(statid));
    }


    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_STATS);
    }

    /**
     * Inflates the layout, keeps llPlayerStats for DrawView and starts the load. The views
     * captured as final locals are filled in later by onPostExecute on the main thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.team_stats_fragment, container, false);
        final ProgressBar pbProgressbar = (ProgressBar) convertView.findViewById(R.id.pbProgressbar);
        TextView tvNoStandingsMessage = (TextView) convertView.findViewById(R.id.tvNoStandingsMessage);
        final ScrollView lvItemsList = (ScrollView) convertView.findViewById(R.id.lvItemsList);
        final LinearLayout llStats = (LinearLayout) convertView.findViewById(R.id.statslayout);
        final long teamId = getArguments().getLong("teamid");
        final TextView txleader = (TextView) convertView.findViewById(R.id.tx_leader);
        final TextView txall = (TextView) convertView.findViewById(R.id.tx_all);
        final ImageView imgSwitch = (ImageView) convertView.findViewById(R.id.imgswitch);
         llPlayerStats = (LinearLayout) convertView.findViewById(R.id.llPlayerStats);
        final LinearLayout llswitchholder = (LinearLayout) convertView.findViewById(R.id.llswitchholder);


        // Runs on THREAD_POOL_EXECUTOR, so this load can run alongside other AsyncTasks instead of
        // queuing on the serial default executor.
        createViewTask = new AsyncTask<Void, Void, Stats>() {
            @Override
            protected Stats doInBackground(Void... voids) {

                // Skips the request if the task was cancelled before the background work began.
                if (isCancelled()) return null;

                return Stats.getTeamStats(teamId);
            }

            @Override
            protected void onPostExecute(final Stats teamStats) {
                if (isCancelled()) {
                    return;
                }
                pbProgressbar.setVisibility(View.GONE);


                // With no result or no categories, the scroll view is hidden and the empty-state
                // message is shown; the switch is then never wired or made visible.
                if (teamStats == null || Stats.getStatCategories() == null || Stats.getStatCategories().size() == 0) {
                    lvItemsList.setVisibility(View.GONE);
                    tvNoStandingsMessage.setVisibility(View.VISIBLE);

                    return;
                }
                float textPaddingTB = TypedValue.applyDimension(1  /*dip*/, 15  /*dp*/, getResources().getDisplayMetrics());
                mStats = teamStats;
                Stats s = mStats;
                ArrayList<StatCategory> fullcat = Stats.getStatCategories();
                // Team totals are drawn once into llStats; the switch redraws only llPlayerStats.
                for (StatCategory cat : fullcat) {
                    if (isCancelled()) {
                        return;
                    }
                    if (cat.GetStatDescriptions().size() > 0) {
                        TextView txCat = new TextView(container.getContext());
                        txCat.setText(cat.getCategoryName());
                        txCat.setTextColor(Color.parseColor("#b30000"));
                        txCat.setPadding(15, 15, 0, 15);
                        txCat.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        // The category header is added lazily, just before its first team
                        // statistic, so a category without any team statistic shows no header.
                        boolean addcat = false;
                        for (StatDescription desc : cat.GetStatDescriptions()) {
                            if (isCancelled()) {
                                return;
                            }
                            if (desc.getIsTeam()) {
                                LinearLayout llplayerStat = new LinearLayout(container.getContext());
                                llplayerStat.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                llplayerStat.setOrientation(LinearLayout.HORIZONTAL);

                                TextView txPlayer = new TextView(container.getContext());
                                txPlayer.setText(desc.getDescriptionName());
                                txPlayer.setPadding(15, 0, 0, 5);
                                txPlayer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                txPlayer.setTextColor(Color.BLACK);
                                llplayerStat.addView(txPlayer);

                                // The team value is the sum of all roster values, shown cut to an
                                // int: 3.5 + 2.0 + 4.0 = 9.5 shows as "9".
                                float calcstat = 0f;
                                if (desc.GetRosterStats() != null) {
                                    for (RosterStat rst : desc.GetRosterStats()) {
                                        calcstat = calcstat + rst.getValue();
                                    }
                                }

                                TextView txStatvalue = new TextView(container.getContext());
                                txStatvalue.setText(String.valueOf((int) calcstat));
                                txStatvalue.setPadding(0, 0, 25, 5);
                                txStatvalue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
                                txStatvalue.setTextColor(Color.BLACK);
                                llplayerStat.addView(txStatvalue);

                                if (!addcat) {
                                    llStats.addView(txCat);
                                    addcat = true;
                                }
                                llStats.addView(llplayerStat);

                            }
                        }
                    }
                }
                // Each tap flips the mode, swaps the switch image and redraws the lower section,
                // while the team totals stay as they are.
                llswitchholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSwitchLeaders = !mSwitchLeaders;

                        imgSwitch.setImageDrawable(ContextCompat.getDrawable(getActivity(),mSwitchLeaders ? R.drawable.switch1 : R.drawable.switch2));
                        DrawView(mSwitchLeaders, container);
                    }
                });
                llswitchholder.setVisibility(View.VISIBLE);
                // First drawing of the lower section in leaders mode, matching the starting value
                // of mSwitchLeaders.
                DrawView(true, container);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        return convertView;
    }

    /**
     * Orders PlayerEntry objects by the value stored under statId, smallest first. Float.compareTo
     * ranks NaN above every other value and -0.0 below 0.0.
     */
    static class SortAscByVal implements Comparator<PlayerEntry> {
        private Long statId;

        public SortAscByVal(Long statid) {
            statId = statid;
        }

        @Override
        public int compare(PlayerEntry c1, PlayerEntry c2) {
            Float p1 = c1.getPlayerStats().get(statId);
            Float p2 = c2.getPlayerStats().get(statId);
            return p1.compareTo(p2);

        }
    }

    /**
     * Same comparison with the arguments swapped, so the largest value comes first.
     */
    static class SortDscByVal implements Comparator<PlayerEntry> {
        private Long statId;

        public SortDscByVal(Long statid) {
            statId = statid;
        }

        @Override
        public int compare(PlayerEntry c1, PlayerEntry c2) {

            Float p1 = c1.getPlayerStats().get(statId);
            Float p2 = c2.getPlayerStats().get(statId);
            return p2.compareTo(p1);

        }
    }
}
