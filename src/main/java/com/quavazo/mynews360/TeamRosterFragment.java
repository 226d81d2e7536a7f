/*
 * Lists a team's roster: a number, last name and first name for each player, followed by the
 * remaining fields stacked two per cell, with a spinner to re-sort the list by any field. Each
 * onResume starts a GetRoster task that downloads the roster for the team id in the arguments, and
 * onPause cancels it. On success the task stores the roster, binds a TeamRosterAdapter and fills
 * the spinner; choosing a spinner item sorts the roster and refreshes the list. Column widths are
 * measured once into the static _valueWidths, which onCreateView clears. Tapping a row opens
 * PlayerActivity for that player.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.mtsapi.TeamRoster;
import com.quavazo.mynews360.mtslogic.RosterEntry;
import com.quavazo.mynews360.mtslogic.RosterField;

import java.util.ArrayList;

public class TeamRosterFragment extends MyNewsFragment {
    // Background AsyncTask Objects
    private GetRoster _getRoster;


    // Background Task Acceptors
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // A fresh task is made on every resume because an AsyncTask instance can be executed only
        // once; onPause cancels it and drops the reference.
        _getRoster = new GetRoster();
        _getRoster.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        if (_getRoster != null) {
            _getRoster.cancel(true);
        }
        _getRoster = null;

        super.onPause();
    }

    // Private Layout Variables
    private ProgressBar _pbProgressbar;
    private TextView _tvNoStandingsMessage;
    private ListView _lvItemsList;
    private Spinner _filterSpinner;
    private TextView _filterLabel;
    private View _filterLayout;


    // Define any external parameters to this Fragment
    public static TeamRosterFragment newInstance(
            long teamId,
            String teamName
    )
    {
        TeamRosterFragment fragment = new TeamRosterFragment();
        Bundle args = new Bundle();
        args.putLong("teamId", teamId);
        args.putString("teamName", teamName);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the two-argument Html.fromHtml with legacy mode from Android N on, and the one-argument
     * form on older versions.
     */
    private static Spanned fromHtml(String htmlString) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(htmlString);
        }
        return result;
    }

    // UI Handlers
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps fields such as _teamRoster across configuration changes.
        super.setRetainInstance(true);
        View view = inflater.inflate(R.layout.team_roster_fragment, container, false);

        _pbProgressbar = (ProgressBar) view.findViewById(R.id.pbProgressbar);
        _tvNoStandingsMessage = (TextView) view.findViewById(R.id.tvNoStandingsMessage);
        _lvItemsList = (ListView) view.findViewById(R.id.lvItemsList);
        _filterSpinner = (Spinner) view.findViewById(R.id.filterSpinner);
        _filterLabel = (TextView) view.findViewById(R.id.filterLabel);
        _filterLayout = view.findViewById(R.id.filterLayout);

        // The widths are static and shared by every adapter, so clearing them here makes the first
        // row built for this view measure them again.
        _valueWidths.clear();

        // Tapping the underlined label opens the spinner's dropdown, which lets the label work as
        // the visible sort control.
        _filterLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_filterSpinner == null) return;
                _filterSpinner.performClick();
            }
        });
        return view;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_ROSTER);
    }

    // Define any helper classes

    private static class ViewHolder {
        public TextView txtNumber;
        public TextView txtLastName;
        public TextView txtFirstName;
        /**
         * Reset on every getView call, so the row's click handler opens the entry the recycled row
         * currently shows.
         */
        public RosterEntry Entry;
        /**
         * Tops is keyed by field index i, and Bots by i times the field count; getView builds and
         * reads both with the same keys, e.g. with 8 fields the bottom of the pair starting at 3
         * is under 24.
         */
        public SparseArray<TextView> Tops = new SparseArray<TextView>();
        public SparseArray<TextView> Bots = new SparseArray<TextView>();
    }

    /**
     * Downloads the roster on a background thread and builds the list and sort spinner on the UI
     * thread, showing the progress bar in between.
     */
    private class GetRoster extends AsyncTask<Void, Void, TeamRoster> {

        @Override protected void onPreExecute() {
            _pbProgressbar.setVisibility(View.VISIBLE);
        }

        @Override protected TeamRoster doInBackground(Void... voids) {
            return TeamRoster.downloadTeamRoster(getArguments().getLong("teamId"));
        }

        @Override protected void onPostExecute(final TeamRoster result) {
            _pbProgressbar.setVisibility(View.GONE);

            // A missing roster, no entries or no fields shows the empty message instead of the
            // list and skips the adapter and filter setup.
            if (result == null || result.getEntries().isEmpty() || result.getFields().isEmpty()) {
                _lvItemsList.setVisibility(View.GONE);
                _tvNoStandingsMessage.setVisibility(View.VISIBLE);
                return;
            }

            // The result is adopted only if onPause has not cancelled the task.
            if (isCancelled()) return;
            _teamRoster = result;
            final TeamRosterAdapter adapter = new TeamRosterAdapter(
                    getContext(),
                    _teamRoster,
                    getArguments().getLong("teamId"),
                    getArguments().getString("teamName")
            );
            _lvItemsList.setAdapter(adapter);

            _filterLayout.setVisibility(View.VISIBLE);

            // The spinner shows the roster's own field list, so spinner position i matches
            // getFields().get(i) in the listener below.
            ArrayAdapter<RosterField> filterAdapter = new ArrayAdapter<RosterField>(getContext(), android.R.layout.simple_spinner_item, _teamRoster.getFields());
            filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            _filterSpinner.setAdapter(filterAdapter);
            _filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    RosterField field = _teamRoster.getFields().get(i);
                    // The chosen field's label is shown underlined, built as HTML through
                    // fromHtml.
                    _filterLabel.setText(fromHtml("<u>" + field.getLabel() + "</u>"));
                    // Re-sorts the roster by the chosen field, then notifyDataSetChanged makes the
                    // list rebuild its visible rows.
                    _teamRoster.sort(field, true);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Finds the position of the default sort field by comparing ids, e.g. if it is the
            // third field, selectedIndex stops at 2. Setting that selection lets the spinner
            // report it to the listener above, which applies the first sort.
            int selectedIndex = 0;
            RosterField selectedField = _teamRoster.getDefaultSortField();
            for (RosterField f : _teamRoster.getFields()) {
                if (f.getId() == selectedField.getId()) break;
                selectedIndex++;
            }
            _filterSpinner.setSelection(selectedIndex);
        }
    }

    /**
     * Maps the field index that ends each column pair to the widest text measured for that column;
     * it is filled by the first getView call that inflates a row.
     */
    private static SparseArray<Integer> _valueWidths = new SparseArray<Integer>();

    private static class TeamRosterAdapter extends ArrayAdapter<RosterEntry> {
        private Context _context = null;

        private ArrayList<RosterEntry> _entries;
        private ArrayList<RosterField> _fields;

        private long _teamId = -1;
        private String _teamName = "";

        public TeamRosterAdapter(Context context, TeamRoster data, long teamId, String teamName) {
            // The fields and entries are cast to ArrayList; the adapter keeps its own references
            // and reads rows from _entries by position.
            super(context, -1, (ArrayList<RosterEntry>) data.getEntries());
            _context = context;
            _entries = (ArrayList<RosterEntry>) data.getEntries();
            _fields = (ArrayList<RosterField>) data.getFields();

            _teamId = teamId;
            _teamName = teamName;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Without a context no row can be inflated, so the given row is returned unchanged.
            if(_context == null){return row;}

            final RosterEntry rosterEntry =  _entries.get(position);
            final LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder;

            // A new row and holder are built unless the recycled row already carries a ViewHolder
            // tag.
            if(row == null|| row.getTag() == null || !(row.getTag() instanceof ViewHolder))
            {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.team_roster_item, parent, false);


                holder.txtNumber = (TextView)row.findViewById(R.id.number);
                holder.txtLastName = (TextView)row.findViewById(R.id.lastName);
                holder.txtFirstName = (TextView)row.findViewById(R.id.firstName);

                ViewGroup vwValues = (ViewGroup) row.findViewById(R.id.values);

                // Measure the widest value of each column pair once, across all entries
                if (_valueWidths.size() == 0) {
                    View tmp = inflater.inflate(R.layout.team_roster_value, vwValues, false);
                    TextView top = (TextView) tmp.findViewById(R.id.top);
                    TextView bot = (TextView) tmp.findViewById(R.id.bottom);

                    for (RosterEntry r : _entries) {
                        // Fields 0 to 2 are the name columns. From field 3 on, the inner i++ pairs
                        // field i with i+1 and the loop's own increment moves on to the next pair.
                        // With 8 fields, pairs (3,4) and (5,6) store widths under 4 and 6, and the
                        // lone field 7 stores its width under 7.
                        for (int i = 3; i < _fields.size(); i++) {
                            top.setText(r.getValue(_fields.get(i)));
                            // A measure(0, 0) call passes unspecified specs, so the measured width
                            // is the text's natural width.
                            top.measure(0, 0);
                            int currWidth = top.getMeasuredWidth();
                            if (i < _fields.size() - 1) {
                                i++;
                                bot.setText(r.getValue(_fields.get(i)));
                                bot.measure(0, 0);
                                currWidth = Math.max(currWidth, bot.getMeasuredWidth());
                            }
                            // Keeping the maximum across all entries gives every row of a column
                            // the same width.
                            _valueWidths.put(i, Math.max(currWidth, _valueWidths.get(i, 0)));
                        }
                    }
                }

                // Each value frame shows two fields: one on top, the next one below
                for (int i = 3; i < _fields.size(); i += 2) {
                    View vwFrame = inflater.inflate(R.layout.team_roster_value, vwValues, false);

                    holder.Tops.put(i, (TextView) vwFrame.findViewById(R.id.top));
                    // Each pair gets one frame; a last unpaired field gets no bottom view, so
                    // nothing is put in Bots for it.
                    if (i < _fields.size() - 1) {
                        holder.Bots.put(_fields.size() * i, (TextView) vwFrame.findViewById(R.id.bottom));
                    }

                    vwValues.addView(vwFrame);
                }

                // The handler reads the holder from the clicked row's tag instead of capturing
                // rosterEntry, because the row is reused for other positions.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null || view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                            return;
                        }

                        ViewHolder holder = (ViewHolder)view.getTag();

                        Bundle args = new Bundle();
                        // The player id comes from the entry last bound to this row and is sent
                        // along with the adapter's team id.
                        args.putLong("playerId", holder.Entry.getPlayerId());
                        args.putLong("teamId", _teamId);

                        ActivityLauncher.launchWithBackstack(_context, PlayerActivity.class, args);
                    }
                });

                row.setTag(holder);
            }

            holder = (ViewHolder)row.getTag();
            holder.Entry = rosterEntry;

            // Fields 0, 1 and 2 always fill the number, last name and first name views.
            holder.txtNumber.setText(rosterEntry.getValue(_fields.get(0)));
            holder.txtLastName.setText(rosterEntry.getValue(_fields.get(1)));
            holder.txtFirstName.setText(rosterEntry.getValue(_fields.get(2)));

            // Walks the same pairs the frames were built for, stepping by two through the inner
            // i++ and the loop increment. The width is read under i+1 for a pair and falls back to
            // i for a lone last field, matching the measuring keys; e.g. with 8 fields, i=7 finds
            // no key 8 and reads key 7.
            for (int i = 3; i < _fields.size(); i++) {

                holder.Tops.get(i).setText(rosterEntry.getValue(_fields.get(i)));
                int width = _valueWidths.get(i + 1, _valueWidths.get(i));
                holder.Tops.get(i).setWidth(width);

                if (i < _fields.size() - 1) {
                    holder.Bots.get(i * _fields.size()).setWidth(width);
                    holder.Bots.get(i * _fields.size()).setText(rosterEntry.getValue(_fields.get(i + 1)));
                    i++;
                }
            }

            return row;
        }
    }

    /**
     * Set only by a successful GetRoster run, and sorted in place by the spinner listener.
     */
    private TeamRoster _teamRoster;

}
