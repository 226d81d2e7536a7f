package com.quavazo.mynews360.mtslogic;

import java.util.HashMap;

/**
 * Holds one roster member's stat values, keyed by stat id.
 */
public class PlayerEntry
{
    //private variables
    private HashMap<Long, Float> playerStats = null;
    private Long rosterId;

    public PlayerEntry(long RosterId)
    {
        playerStats = new  HashMap<Long, Float>();
        this.rosterId = RosterId;
    }

    /**
     * Adding a value for an existing stat id replaces the earlier value.
     */
    public void AddStat(Long statid, Float val)
    {
        this.playerStats.put(statid, val);
    }

    /**
     * Returns the live map, so a caller's changes alter this entry.
     */
    public HashMap<Long, Float> getPlayerStats()
    {
        return this.playerStats;
    }

    public Long getRosterId()
    {
        return this.rosterId;
    }
}
