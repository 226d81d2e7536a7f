/*
 * A stat category that owns a list of stats and sorts among other categories by display order.
 * Stats are added one at a time with addStat, SortStats puts them in their own display order, and
 * getStat finds one by id with a linear scan. createTracker reports the category for analytics,
 * combining its name, its stat names and the current sport filter name into tracker dimensions.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class StatCategoryMin implements Comparable<StatCategoryMin>, Serializable {
    private long _id;
    private String _name;
    private Integer _displayOrder;
    private ArrayList<Stat> _stats;

    public StatCategoryMin(long id, String name, int displayorder) {
        _id = id;
        _name = name;
        _displayOrder = displayorder;
        _stats = new ArrayList<>();
    }

    public void addStat(Stat stat) {
        _stats.add(stat);
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public int getDisplayOrder() {
        return _displayOrder;
    }

    public Stat getStat(long statId) {
        for (Stat stat : _stats) {
            if (stat.Id == statId)
                return stat;
        }

        return null;
    }

    public ArrayList<Stat> getStats() {
        // Returns the live list, so changes made by the caller alter this category.
        return _stats;
    }

    public void SortStats() {
        // Uses Stat.compareTo, so stats end up in ascending display order.
        Collections.sort(_stats);
    }

    @Override
    public int compareTo(StatCategoryMin s) {
        return _displayOrder.compareTo(s._displayOrder);
    }

    // tracker with category name, stat names and sport filter name as dimensions
    public GTracker createTracker() {
        String strStats = "";
        for (Stat s : getStats())
            strStats = strStats + s.Name + ", ";
        // Drops the trailing ", "; stats Points and Rebounds give "Points, Rebounds", and with no
        // stats the string stays empty.
        if (strStats.length() > 2)
            strStats = strStats.substring(0, strStats.length() - 2);

        ArrayList<String> dims = new ArrayList<>();
        // String.valueOf turns a null name into the text "null" instead of throwing.
        dims.add(String.valueOf(getName()));
        dims.add(String.valueOf(strStats));
        dims.add(String.valueOf(MyNewsApp.getSportFilter().getName()));

        GTracker tracker = GTracker.for360(Tracking.Name360.STATS_CATEGORY);
        tracker.addDims(dims);
        return tracker;
    }
}
