/*
 * Holds one statistic's id, name, abbreviation, display order and the roster stats recorded for
 * it, and sorts by display order the same way categories do. Only the longer constructor also
 * records the team flag and the owning category id.
 */
package com.quavazo.mynews360.mtslogic;

import java.util.ArrayList;

public class StatDescription implements Comparable<StatDescription>
{
    public StatDescription(long id, String name, String abbrev, int displayorder, ArrayList<RosterStat> rosterStats) {
        mId = id;
        mName = name;
        mAbbrev = abbrev;
        mDisplayOrder = displayorder;
        mRosterStats = rosterStats;
    }
    public StatDescription(long id, String name, String abbrev, int displayorder, boolean isTeam, long categoryid, ArrayList<RosterStat> rosterStats) {
        mId = id;
        mName = name;
        mAbbrev = abbrev;
        misTeam = isTeam;
        mDisplayOrder = displayorder;
        mRosterStats = rosterStats;
        mCategoryid = categoryid;
    }

    public long getStatDescriptionId() {
        return mId;
    }
    public long getCategoryId(){return mCategoryid;}

    public String getDescriptionName() {
        return mName;
    }
    public String getDescriptionAbbrev() {
        return mAbbrev;
    }
    public Integer mDisplayOrder() {return  mDisplayOrder;}
    /**
     * After the shorter constructor, misTeam stays null and mCategoryid stays 0. Unboxing this
     * result into a boolean would then throw NullPointerException.
     */
    public Boolean getIsTeam(){return misTeam;}

    public ArrayList<RosterStat> GetRosterStats() { return mRosterStats; }

    private long mId;
    private long mCategoryid;
    private String mName = "";
    private String mAbbrev = "";
    private Integer mDisplayOrder;
    private Boolean misTeam;
    private ArrayList<RosterStat> mRosterStats = null;;

    @Override
    public int compareTo(StatDescription rs) {
        // Sorting puts the lowest display order first. For example, orders 3, 1 and 2 sort to 1,
        // 2, 3.
        return( mDisplayOrder.compareTo(rs.mDisplayOrder) );
    }
}
