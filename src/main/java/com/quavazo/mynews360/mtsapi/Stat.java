/*
 * One statistic definition (id, name, abbreviation, display order) that sorts by ascending display
 * order and can be serialized along with its category.
 */
package com.quavazo.mynews360.mtsapi;

import java.io.Serializable;

public class Stat implements Comparable<Stat>, Serializable {
    public long Id;
    public String Name;
    public String Abbreviation;
    public Integer DisplayOrder;

    public Stat(long id, String name, String abbreviation, int displayorder) {
        Id = id;
        Name = name;
        Abbreviation = abbreviation;
        DisplayOrder = displayorder;
    }

    @Override
    public int compareTo(Stat s) {
        return DisplayOrder.compareTo(s.DisplayOrder);
    }
}
