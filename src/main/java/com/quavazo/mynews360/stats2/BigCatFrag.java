/*
 * Shows one stat category as swipeable tabs, one tab per stat. The arguments carry the serialized
 * roster, category and size, and unbundle restores them into fields. onCreateView builds a
 * one-stat category for each stat, filters the roster to that stat, measures the column widths and
 * adds a CatFrag page to the tab adapter. The child pages are created with their tracking flag
 * set, and this fragment reports the tracker for the whole category.
 */
package com.quavazo.mynews360.stats2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.MyNewsFragment;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;

public class BigCatFrag extends MyNewsFragment {
    public static final String PLAYERS_HEADER_STRING = "Players";

    // Parameter variables
    private ArrayList<RosterStatMin> _roster;
    private StatCategoryMin _statCat;
    private CatSize _catSize;

    // View items
    private PagerSlidingTabStrip _tabStrip;
    private ViewPager _tabStripPager;
    private FragAdapter _tabStripAdapter;

    /**
     * The arguments are stored as serialized byte arrays in the Bundle, so the fragment can be
     * rebuilt from its arguments after recreation.
     */
    public static BigCatFrag newInstance(ArrayList<RosterStatMin> roster, StatCategoryMin statCat, CatSize catSize) {
        BigCatFrag f = new BigCatFrag();

        Bundle args = new Bundle();
        args.putByteArray("roster", Utils.Serialize(roster));
        args.putByteArray("statCategory", Utils.Serialize(statCat));
        args.putByteArray("catSize", Utils.Serialize(catSize));
        f.setArguments(args);

        return f;
    }
    public BigCatFrag() {
        super();

        // No arguments are attached yet when the constructor runs, so getArguments returns null
        // and unbundle's read throws inside its try block. The fields stay null until a later call
        // restores them.
        unbundle(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        unbundle(true);
    }
    /**
     * Each field is restored only while it is still null, so repeated calls keep values that are
     * already set. Any exception, including a missing Bundle, is swallowed and leaves the
     * remaining fields null. Passing anything but true throws.
     */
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
        }
        catch (Exception ex) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.stats2_big_category_frag, container, false);

        _tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.tabStrip);
        _tabStripPager = (ViewPager) v.findViewById(R.id.tabStripPager);
        _tabStripAdapter = new FragAdapter(getChildFragmentManager());

        // Restores the arguments before the loop reads _statCat and _roster.
        unbundle(true);

        StatCategoryMin aStatCat;
        for (Stat aStatDesc : _statCat.getStats()) {
            // Each page gets a single-stat category that reuses the stat's id and name and the
            // parent's display order. A category with three stats gives up to three tabs.
            aStatCat = new StatCategoryMin(aStatDesc.Id, aStatDesc.Name, _statCat.getDisplayOrder());
            aStatCat.addStat(aStatDesc);

            ArrayList<RosterStatMin> _oldRoster = _roster;
            // This local list shadows the field. The filtered list goes to the size calculation
            // and the page, while the field keeps the full roster for the next stat.
            ArrayList<RosterStatMin> _roster = RosterStatMin.filterRoster(_oldRoster, aStatCat);
            // A stat with no matching roster entries gets no tab.
            if (_roster.size() == 0) continue;

            // The unattached text views give the width measurement the same text styling that the
            // real header and column cells use.
            TextView dummyHeaderText = StatsAdapter.createHeaderTextView(getContext());
            TextView dummyColumnText = StatsAdapter.createColumnTextView(getContext());
            CatSize aCatSize = CatSize.calculateStatWidths(_roster, aStatCat, PLAYERS_HEADER_STRING, dummyHeaderText, dummyColumnText);
            // When the measured widths do not fit on the screen, forceFit adjusts them before the
            // page is created.
            if (!aCatSize.FitsOnScreen)
                aCatSize.forceFit();

            // Passing true makes the CatFrag return a placeholder tracker, so tracking comes only
            // from this fragment.
            _tabStripAdapter.addItem(CatFrag.newInstance(_roster, aStatCat, aCatSize, true), aStatCat.getName());
        }
        // Keeps up to two pages on each side of the current page alive instead of recreating them.
        _tabStripPager.setOffscreenPageLimit(2);
        _tabStripPager.setAdapter(_tabStripAdapter);

        // Both tab-strip text sizes are set to 12sp converted to pixels.
        _tabStrip.setTextSize(Device.getPxFromSp(12), Device.getPxFromSp(12));
        _tabStrip.setViewPager(_tabStripPager);
        return v;
    }

    public String getTitle() {
        unbundle(true);
        return _statCat.getName();
    }
    @Override
    public GTracker getTrackingName() {
        // Restores the arguments first, so _statCat is set even when no view has been created.
        unbundle(true);
        Utils.log_d(":Tracking:BigStatCat:", Tracking.Name360.STATS_CATEGORY + " | " + getTitle(), false);
        return _statCat.createTracker();
    }

}
