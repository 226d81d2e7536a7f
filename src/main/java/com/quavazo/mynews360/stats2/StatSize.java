package com.quavazo.mynews360.stats2;

import java.io.Serializable;

/**
 * This simple class is just to pass data around
 */
public class StatSize implements Serializable {
    /**
     * Pixel widths, rounded up. UseWidth is the larger of DataWidth and the chosen header width.
     */
    public int DataWidth;
    public int NameWidth;
    public int AbbrevWidth;
    public int UseWidth;
    public int ColumnName; // (0:Abbreviation,1:Name)
}
