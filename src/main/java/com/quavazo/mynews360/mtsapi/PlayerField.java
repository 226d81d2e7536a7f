/*
 * Holds one labelled numeric player statistic with a display position, and instances sort
 * ascending by that position.
 */
package com.quavazo.mynews360.mtsapi;

public class PlayerField implements Comparable<PlayerField>
{
    private Long _Id;
    private String _Label;
    private Integer _ValueNumber;
    private Integer _DisplayOrder;

    public PlayerField(Long id, String label, int valuenumber, int displayorder)
    {
        _Id = id;
        _Label = label;
        _ValueNumber = valuenumber;
        _DisplayOrder = displayorder;
    }

    @Override
    public int compareTo(PlayerField another)
    {
        // Both values are unboxed Integers; equal positions compare as 0, so their relative order
        // is left to the sort.
        return _DisplayOrder.compareTo(another._DisplayOrder);
    }

    public Integer getValueNumber() {
        return _ValueNumber;
    }

    public String getLabel() {
        return _Label;
    }
}
