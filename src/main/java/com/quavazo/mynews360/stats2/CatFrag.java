/*
 * Shows one stat category as a table. A players header sits on the left, one header per stat sits
 * on the right, and the roster rows are listed below, with widths taken from the CatSize argument.
 * Tapping a header sorts the roster list by that column, flips the direction on repeated taps,
 * redraws the sort arrow and refreshes the adapter. After the first layout, the first stat column
 * is sorted automatically. Arguments are restored through unbundle, as in BigCatFrag, along with a
 * flag that turns off this fragment's own tracking.
 */
package com.quavazo.mynews360.stats2;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.quavazo.mynews360.MyNewsFragment;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CatFrag extends MyNewsFragment {
    public static final String PLAYERS_HEADER_STRING = "Players";

    // Parameter variables
    private ArrayList<RosterStatMin> _roster;
    private StatCategoryMin _statCat;
    private CatSize _catSize;
    private boolean _bigCatTracks;

    // View items
    private ViewGroup _catHeaderLeft;
    private ViewGroup _catHeaderRight;
    private CatFragHeaderView _catHeader;
    private ListView _statsView;
    private StatsAdapter _statsAdapter;

    // Temporary items
    private long _sortedCol;
    private boolean _sortAsc;

    public static CatFrag newInstance(ArrayList<RosterStatMin> roster, StatCategoryMin statCat, CatSize catSize, boolean bigCatTracks) {
        CatFrag f = new CatFrag();

        Bundle args = new Bundle();
        args.putByteArray("roster", Utils.Serialize(roster));
        args.putByteArray("statCategory", Utils.Serialize(statCat));
        args.putByteArray("catSize", Utils.Serialize(catSize));
        args.putBoolean("bigCatTracks", bigCatTracks);
        f.setArguments(args);

        return f;
    }
    public CatFrag() {
        super();

        unbundle(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        unbundle(true);
    }
    private void unbundle(boolean boom) {
        if (boom != true)
            throw new IllegalArgumentException("Fragments Bad!");
        try {
            Bundle bundle = getArguments();
            if (_roster == null)
                _roster = (ArrayList<RosterStatMin>) Utils.Deserialize(bundle.getByteArray("roster"));
            if (_statCat == null)
                _statCat = (StatCategoryMin) Utils.Deserialize(bundle.getByteArray("statCategory"));
            if (_catSize == null)
                _catSize = (CatSize) Utils.Deserialize(bundle.getByteArray("catSize"));
            // Unlike the other fields, this flag is read again on every call and defaults to
            // false.
            _bigCatTracks = bundle.getBoolean("bigCatTracks", false);
        }
        catch (Exception ex) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.stats2_category_frag, container, false);

        _catHeader = (CatFragHeaderView) v.findViewById(R.id.categoryHeader);
        _catHeaderLeft = (ViewGroup) v.findViewById(R.id.categoryHeaderLeft);
        _catHeaderRight = (ViewGroup) v.findViewById(R.id.categoryHeaderRight);
        _statsView = (ListView) v.findViewById(R.id.stats);

        unbundle(true);

        // The header reads _catSize and _statCat, so it must be built after unbundle.
        setupHeader();
        _statsAdapter = new StatsAdapter(getContext(), _roster, _statCat, _catSize);
        _statsView.setAdapter(_statsAdapter);

        return v;
    }
    private void setupHeader() {
        View.OnClickListener handler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerClick(v, _roster);
            }
        };
        // the players column uses id -1
        TextView mainHeaderText = StatsAdapter.createHeaderTextView(getContext(), PLAYERS_HEADER_STRING,
                _catSize.RosterUseWidth, Gravity.NO_GRAVITY, -1L, handler);
        _catHeaderLeft.addView(mainHeaderText);

        for (Stat s : _statCat.getStats()) {
            // A ColumnName of 1 uses the stat's full name as the header text, and any other value
            // uses its abbreviation. Sizes are looked up by stat id, so every stat in the category
            // needs an entry in StatSizes.
            TextView statHeaderText = StatsAdapter.createHeaderTextView(getContext(), _catSize.StatSizes.get(s.Id).ColumnName == 1 ? s.Name : s.Abbreviation,
                    _catSize.StatSizes.get(s.Id).UseWidth, Gravity.RIGHT, s.Id, handler);
            _catHeaderRight.addView(statHeaderText);
        }

        // The first sort waits for the global layout because headerClick reads view positions
        // through getLeft and getRight, and those are zero before layout.
        _catHeader.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed before sorting so the first sort runs only once.
                        Utils.removeGlobalListener(_catHeader, this);

                        // Sorts by the first stat header. This needs at least one stat in the
                        // category, because getChildAt returns null when there is no child.
                        headerClick(_catHeaderRight.getChildAt(0), _roster);
                    }
                });
    }
    private void headerClick(View control, final ArrayList<RosterStatMin> roster) {
        // Every header tag must have the form id_offset. For example, "12_8.5" gives column 12
        // with an arrow offset of 8.5, and "-1_20.0" selects the players column.
        String[] splitTag = ((String) control.getTag()).split("_");

        final long tagId = Long.parseLong(splitTag[0]);
        float arrowOffset = Float.parseFloat(splitTag[1]);
        // Tapping the same column flips the direction. A new column starts ascending for players
        // and descending for stats, so the first tap on stat 12 sorts high to low and the second
        // tap sorts low to high.
        if (tagId == _sortedCol)
            _sortAsc = !_sortAsc;
        else {
            _sortAsc = tagId == -1L;
        }
        _sortedCol = tagId;
        sortRosterStats(roster, tagId, _sortAsc);

        // The players arrow is placed from the left edge plus MARGIN. A stat arrow is measured
        // back from its header's right edge and shifted by the right header group's left edge.
        if (tagId == -1L)
            _catHeader.drawArrow(arrowOffset + CatSize.MARGIN, false, _sortAsc);
        else {
            float baseOffset = ((View) control.getParent()).getLeft();
            _catHeader.drawArrow(baseOffset + control.getRight() - arrowOffset, true, _sortAsc);
        }

        // Skipped until onCreateView has created the adapter.
        if (_statsAdapter != null)
            _statsAdapter.notifyDataSetChanged();
    }
    private static void sortRosterStats(final ArrayList<RosterStatMin> arr, final long statId, final boolean asc) {
        // Names are compared with String.compareTo, which is case-sensitive, so "adams" sorts
        // after "Zimmer" when ascending.
        if (statId == -1L) {
            Collections.sort(arr, new Comparator<RosterStatMin>() {
                @Override
                public int compare(RosterStatMin lhs, RosterStatMin rhs) {
                    if (asc)
                        return lhs.LastName.compareTo(rhs.LastName);
                    else
                        return -(lhs.LastName.compareTo(rhs.LastName));
                }
            });
        }
        else {
            // Descending order negates the ascending comparison of the two values getStat returns
            // for statId.
            Collections.sort(arr, new Comparator<RosterStatMin>() {
                @Override
                public int compare(RosterStatMin lhs, RosterStatMin rhs) {
                    if (asc)
                        return lhs.getStat(statId, 0F).compareTo(rhs.getStat(statId, 0F));
                    else
                        return -(lhs.getStat(statId, 0F).compareTo(rhs.getStat(statId, 0F)));
                }
            });
        }
    }

    public String getTitle() {
        // Restores the arguments first, so the title works before any view exists.
        unbundle(true);
        return _statCat.getName();
    }
    /**
     * Clears the roster list in place, which also empties it for any other holder of the same
     * list, and sets the category to null. A later unbundle restores _statCat from the arguments
     * but not _roster, which is now empty rather than null.
     */
    public void dispose() {
        if (_roster != null)
            _roster.clear();
        if (_statsAdapter != null)
            _statsAdapter.dispose();
        _statCat = null;
    }
    @Override
    public GTracker getTrackingName() {
        unbundle(true);
        // When the page is a tab inside BigCatFrag, it returns a placeholder tracker so that only
        // the parent category is tracked.
        if (_bigCatTracks) {
            return GTracker.doNotUseThis("NoTracky!");
        }
        Utils.log_d(":Tracking:StatCat:", Tracking.Name360.STATS_CATEGORY + " | " + getTitle(), false);
        return _statCat.createTracker();
    }
}
