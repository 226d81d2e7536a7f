/*
 * Holds the stats parsed from one response: categories, per-roster values and, for a player view,
 * profile fields, info values, an image id and a team name. While parsing, roster values collect
 * in a map keyed by roster id so repeated ids merge into one entry. FinalizeStructure must be
 * called last: it sorts categories, copies the map values into RosterStats and drops the map.
 * Before it RosterStats is null, so getRosterStat cannot be used; after it addRosterStat,
 * updatePlayer and addPlayerName cannot be used.
 */
package com.quavazo.mynews360.mtsapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class StatsMin
{
	public ArrayList<StatCategoryMin> StatCats;

	public ArrayList<RosterStatMin> RosterStats;
	/**
	 * Working map used only during parsing; null after FinalizeStructure.
	 */
	private HashMap<Long, RosterStatMin> _rosterHash;
	private Long _imageId;
	public ArrayList<PlayerField> PlayerFields;
	private String _teamName;
	public HashMap<Integer, String> PlayerInfo;
	
	
	public StatsMin()
	{
		StatCats = new ArrayList<StatCategoryMin>();
		_rosterHash = new HashMap<Long, RosterStatMin>();
		PlayerFields  = new ArrayList<PlayerField>();
		PlayerInfo = new HashMap<Integer, String>();
	}
	
	public void setImageId(Long l)
	{		
		_imageId = l;
	}
	
	public void setTeamName(String tName)
	{
		_teamName = tName;
	}
	
	public String getTeamName()
	{
		return _teamName;
	}
	
	public Long getPlayerImageId()
	{
		return _imageId;
	}
		
	public void addCat(StatCategoryMin cat)
	{
		StatCats.add(cat);
	}
	
	/**
	 * The first value for a roster creates its entry, and later values for the same roster are
	 * added to it.
	 */
	public void addRosterStat(long rosterId, long statId, float value)
	{
		if (_rosterHash.containsKey(rosterId))
			_rosterHash.get(rosterId).addStat(statId, value);
		else
			_rosterHash.put(rosterId, new RosterStatMin(rosterId, statId, value));
	}
	
	public RosterStatMin getRosterStat(long rosterId)
	{
		for (RosterStatMin stat : RosterStats) {
			if (stat.Id == rosterId)
				return stat;
		}
		return null;
	}
	
	public void updatePlayer(long rosterId, long imageId, long teamId, String teamName)
	{
		if (!_rosterHash.containsKey(rosterId)) return;
		_rosterHash.get(rosterId).ImageId = imageId;
		_rosterHash.get(rosterId).TeamId = teamId;
		_rosterHash.get(rosterId).TeamName = teamName;
	}
	
	/**
	 * Splits on single spaces: the first word becomes FirstName and the rest LastName, so "A B C"
	 * gives FirstName "A" and LastName "B C"; a single word sets only LastName. Ids with no stats
	 * are ignored.
	 */
	public void addPlayerName(long rosterId, String name)
	{
		if (!_rosterHash.containsKey(rosterId)) return;
		_rosterHash.get(rosterId).Name = name;
		
		String[] names = name.split(" ");
		if (names.length > 1) {
			_rosterHash.get(rosterId).FirstName = names[0];
			_rosterHash.get(rosterId).LastName = names[1];
			if (names.length > 2) {
				for (int i = 2; i < names.length; i++)				
					_rosterHash.get(rosterId).LastName = _rosterHash.get(rosterId).LastName + " " + names[i];
			}
		}
		else {
			_rosterHash.get(rosterId).LastName = name;
		}
	}
	
	public void addField(PlayerField field)
	{
		PlayerFields.add(field);
	}
	
	public void addPlayerInfo(Integer number, String value)
	{
		PlayerInfo.put(number, value);
	}
	
	public void sortFields()
	{
		Collections.sort(PlayerFields);
	}
	
	public String getPlayerInfobyField(Integer r)
	{
		if (PlayerInfo.containsKey(r))
			return PlayerInfo.get(r);
		return null;
	}
	
	public void FinalizeStructure()
	{
		Collections.sort(StatCats);
		// The list follows HashMap iteration order, not roster id order.
		RosterStats = new ArrayList<RosterStatMin>(_rosterHash.values());
		_rosterHash.clear();
		_rosterHash = null;		
	}
}
