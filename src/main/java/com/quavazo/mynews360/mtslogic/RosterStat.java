package com.quavazo.mynews360.mtslogic;

/**
 * One numeric stat value for a roster member within an entry. Instances order naturally by that
 * value.
 */
public class RosterStat implements Comparable<RosterStat>
{
	//private variables
	private long mEntryId;
	private long mRosterId;
	private long mStatId;
	private Float mValue;
	
	public RosterStat(long entry, long rosterid, long statid, float value)
	{
		mEntryId = entry;
		mRosterId = rosterid;
		mStatId = statid;
		mValue = value;
	}

	public long getEntryId()
	{
		return mEntryId;
	}

	public long getRosterId()
	{
		return mRosterId;
	}

	public long getStatId()
	{
		return mStatId;
	}

	public Float getValue()
	{
		return mValue;
	}

	/**
	 * Compares by Float.compareTo, ascending. For example, 3.5 against 7.0 is negative. Under this
	 * ordering NaN sorts after every number, and -0.0 sorts before 0.0.
	 */
	public int compareTo(RosterStat rs)
	{
		return (this.mValue.compareTo(rs.mValue));
	}

	

}
