/*
 * Three text sizes, each with a stored int code and a fixed size in sp. Codes serve as indexes
 * into values(), and sp values map back to a size.
 */
package com.quavazo.mynews360.logic;

public enum FontSize
{
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    private int _thisValue;

    private FontSize(int type)
    { _thisValue = type; }

    public int toInt()
    { return _thisValue; }

    //must follow given order: SMALL, MEDIUM, LARGE
    public static FontSize from(int type)
    {
        // Example: from(2) gives LARGE; any value below 0 or above 2 throws
        // ArrayIndexOutOfBoundsException.
        return FontSize.values()[type];
    }

    public static FontSize fromSP(int SP)
    {
        for(FontSize size: FontSize.values())
        {
            if(size.toSp() == SP)
                return size;
        }

        // Any sp other than 12, 16 or 20 falls back to MEDIUM.
        return MEDIUM;
    }

    public int toSp()
    {
        switch(this)
        {
            case SMALL:
                return 12;
            case MEDIUM:
                return 16;
            case LARGE:
                return 20;
            default:
                return 14;
        }
    }

    public String toString()
    {
        switch(this)
        {
            case SMALL:
                return "Small";
            case LARGE:
                return "Large";
            default:
                return "Medium";
        }
    }
}
