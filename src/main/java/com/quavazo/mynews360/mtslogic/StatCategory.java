/*
 * Holds one stat category: its id, name, display order and the stat descriptions it contains.
 * Categories sort by display order, so a sorted list puts the lowest order first.
 */
package com.quavazo.mynews360.mtslogic;

import java.util.ArrayList;

public class StatCategory implements Comparable<StatCategory> {

    public StatCategory(long id, String name, int displayorder, ArrayList<StatDescription> statDescriptions) {
        mId = id;
        mName = name;
        mDisplayOrder = displayorder;
        mStatDescriptions = statDescriptions;
    }

    public long getStatCategoryId() {
        return mId;
    }
    public String getCategoryName() {
        return mName;
    }
    public Integer getDisplayOrder() {
        return mDisplayOrder;
    }
    public ArrayList<StatDescription> GetStatDescriptions() { return mStatDescriptions; }

    private long mId;
    private String mName = "";
    private Integer mDisplayOrder;
    private ArrayList<StatDescription> mStatDescriptions = null;;

    @Override
    public int compareTo(StatCategory rs) {
        // Compares boxed Integers. The constructor sets the display order from an int, so it is
        // never null here.
        return( mDisplayOrder.compareTo(rs.mDisplayOrder) );
    }
}
