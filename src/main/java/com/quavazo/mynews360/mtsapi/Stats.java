/*
 * Fetches sports statistics from the portal API and parses the JSON into categories of stat
 * descriptions, each holding per-roster values, plus a map from roster id to name. The Stats path
 * keeps its results in static fields shared across the app: parseFromJson replaces them on each
 * call, and getStatCategories, getStatCategoriesForTable, getPlayers and getPlayerName read them
 * afterwards, so they hold nothing before the first parse. A second path, through getSportStatsMin
 * and getPlayerStatsMin, builds a self-contained StatsMin instead and leaves the static fields
 * untouched. When a download returns null, every public fetch method returns null.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.mtslogic.RosterStat;
import com.quavazo.mynews360.mtslogic.StatCategory;
import com.quavazo.mynews360.mtslogic.StatDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stats
{
    private static final String PLAYER_STATS = "player/stats/list";
    /**
     * Categories from the most recent parseFromJson, in sorted order; null until that runs.
     */
    private static ArrayList<StatCategory> mStatCategories = null;
    /**
     * Cached result of getStatCategoriesForTable, valid only for mStatsForTableColCount columns;
     * parseFromJson sets it to null so a new parse forces a rebuild.
     */
    private static ArrayList<StatCategory> mStatsForTable = null;
    private static int mStatsForTableColCount = 0;
    /**
     * Roster id to display name, filled from the rosterIdToName object of the last parseFromJson.
     */
    private static HashMap<Long, String> players = null;
    private final static String MTS_GET_STATS_LIST_PATH = "portal/stats/list/";
    private final static String MTS_GET_TEAM_STATS_PATH = "portal/teams/stats/";



    public static ArrayList<StatCategory> getStatCategories()
    {
        return mStatCategories;
    }


    /**
     * Splits each category with more than mColCount descriptions into consecutive categories of at
     * most mColCount, each copying the original id, name and display order, and adds smaller
     * categories unchanged. Example: 7 descriptions with mColCount 3 give chunks of 3, 3 and 1,
     * while exactly 3 stays one category.
     */
    public static ArrayList<StatCategory> getStatCategoriesForTable(int mColCount)
    {
        // Reuse the cached split only when the same column count was asked for since the last
        // parse.
        if (mStatsForTable != null && mStatsForTableColCount == mColCount)
            return mStatsForTable;

        mStatsForTable = new ArrayList<StatCategory>();
        mStatsForTableColCount = mColCount;
        StatCategory tmpStatCategory;
        for (StatCategory statCategory : getStatCategories())
        {
            if (statCategory.GetStatDescriptions().size() > mColCount)
            {
                ArrayList<StatDescription> tmpStatDesriptions = new ArrayList<StatDescription>();
                for (int i = 0; i < statCategory.GetStatDescriptions().size(); i++)
                {
                    StatDescription statDescription = statCategory.GetStatDescriptions().get(i);
                    tmpStatDesriptions.add(statDescription);
                    // A chunk is stored as soon as it reaches mColCount, and a fresh list is
                    // started so no two chunks share a list.
                    if (tmpStatDesriptions.size() % mColCount == 0)
                    {
                        tmpStatCategory = new StatCategory(statCategory.getStatCategoryId(),
                        		statCategory.getCategoryName(),
                        		statCategory.getDisplayOrder(),
                        		tmpStatDesriptions);

                        mStatsForTable.add(tmpStatCategory);
                        tmpStatDesriptions = new ArrayList<StatDescription>();
                    }
                }

                // Store the shorter remainder as the last chunk, e.g. the single description left
                // from 7 in columns of 3.
                if (tmpStatDesriptions.size() > 0)
                {
                    tmpStatCategory = new StatCategory(statCategory.getStatCategoryId(),
                    		statCategory.getCategoryName(),
                    		statCategory.getDisplayOrder(),
                    		tmpStatDesriptions);

                    mStatsForTable.add(tmpStatCategory);
                }
            }
            else
            {
                mStatsForTable.add(statCategory);
            }
        }

        return mStatsForTable;
    }


   
    /*
     * Get Player name from Id
     */
    public static String getPlayerName(long id)
    {
    	// Returns null for an unknown id; the map is only filled by parseFromJson.
    	return players.get(id);
    }
    
    public static HashMap<Long, String> getPlayers()
    {
    	return players;
    }
    
    
    
    /**
     * Downloads the team's stats for this portal and parses them into the static fields; null when
     * the download gives nothing or parsing fails.
     */
    public static Stats getTeamStats(long teamId)
    {
    	Api api = new ApiMts(MTS_GET_TEAM_STATS_PATH, false);
    	api.addParam("portal_id", AppMts.getPortalId());
    	api.addParam("team_id", Long.toString(teamId));

    	JsonObject jsonObj = api.downloadAsJsonObject();
    
    	if (jsonObj == null)
    		return null;
    	
    	return Stats.parseFromJson(jsonObj);
    }
    
    /**
     * Builds the one stats-list request shared by getSportStats and getSportStatsMin, so both send
     * the same parameters and differ only in how the response is parsed.
     */
    private static JsonObject getSportStatsJson(long sportId, int genderFilter, int type)
    {
    	Api api = new ApiMts(MTS_GET_STATS_LIST_PATH, false);
    	api.addParam("portal_id", AppMts.getPortalId());
    	api.addParam("gender", Integer.toString(genderFilter));
    	api.addParam("level", Integer.toString(type));
    	api.addParam("sport", Long.toString(sportId));
    	return api.downloadAsJsonObject();
    }
    
    
 	/*
 	 * Method used to get stats for a specific sport, and optional gender
 	 */

 	public static Stats getSportStats(long sportId, int genderFilter, int type)
 	{
 		JsonObject jsonObj = getSportStatsJson(sportId, genderFilter, type);
 		if (jsonObj == null) return null;
 		return Stats.parseFromJson(jsonObj);
 	}
 	
 	/**
 	 * Same request as getSportStats, but parsed into a standalone StatsMin rather than the static
 	 * fields.
 	 */
 	public static StatsMin getSportStatsMin(long sportId, int genderFilter, int type)
 	{
 		JsonObject jsonObj = getSportStatsJson(sportId, genderFilter, type);
 		if (jsonObj == null) return null;
 		return parse(jsonObj);
 	}
 	
 	/*
 	 * Gets stat info for player 
 	 * This is any stat entered for a single player, as well as any stats from events
 	 */
 	
 	public static StatsMin getPlayerStatsMin(long playerId)
    {
 		// The player request sends only the player id, without the portal id used by the sport and
 		// team requests.
 		Api api = new ApiMts(PLAYER_STATS, false);
 		api.addParam("player_id", playerId);
 		JsonObject jsonObj = api.downloadAsJsonObject();		
 		if (jsonObj == null) return null;
 		return parsePlayer(jsonObj);
    } 	
 	
 	/**
 	 * Builds a StatsMin for one player: categories from categories, the player's own totals from
 	 * rosterStats, per-event values from eventStats stored in the same roster map under event ids,
 	 * event names from idToEvent, and optional profile data from rosterData. Any exception, such
 	 * as a missing key, makes the whole result null.
 	 */
 	private static StatsMin parsePlayer(JsonObject jsonObj) 
 	{
 		StatsMin stats = new StatsMin();
 		try 
 		{
 			StatCategoryMin category = null;
 			Iterator<JsonObject> it2 = jsonObj.getJsonArray("categories").iterator();
 			while (it2.hasNext()) 
 			{
 				JsonObject jsonCat = it2.next();
 				category = new StatCategoryMin(jsonCat.getLong("id"), jsonCat.getString("name"), jsonCat.getInt("order"));
 				for (JsonObject jsonStat : jsonCat.getJsonArray("statList"))
 					category.addStat(new Stat(jsonStat.getLong("id"), jsonStat.getString("name"), jsonStat.getString("abbrev"), jsonStat.getInt("order")));
 				category.SortStats();
 				stats.addCat(category);
 			}

 			// roster ends as the RosterId of the last entry, and that roster is then named
 			// Overall; with no entries it stays 0, and addPlayerName ignores ids without stats, so
 			// nothing is named.
 			long roster = 0;
 			it2 = jsonObj.getJsonArray("rosterStats").iterator();
 			while (it2.hasNext()) 
 			{
 				JsonObject jsonRoster = it2.next();
 				roster = jsonRoster.getLong("RosterId");
 				stats.addRosterStat(roster, jsonRoster.getLong("StatId"), jsonRoster.getFloat("Value"));
 			}
 			stats.addPlayerName(roster, "Overall");
 			
 			// Event ids share the roster map, so an event id equal to a roster id would merge its
 			// values into that roster's entry.
 			for (JsonObject jsonEvent : jsonObj.getJsonArray("eventStats")) {
 				stats.addRosterStat(jsonEvent.getLong("EventId"), jsonEvent.getLong("StatId"), jsonEvent.getFloat("Value"));
 			}
 			
 			
 			// Names are attached after every value is in, because addPlayerName skips ids not yet
 			// in the map.
 			JsonObject jsonObjLst = jsonObj.getJsonObject("idToEvent");
 			Iterator<String> it = jsonObjLst.keys();
 			while (it.hasNext()) 
 			{
 				String key = it.next();
 				String name = jsonObjLst.getString(key);
 				stats.addPlayerName(Long.parseLong(key), name);
 			}
 			
 			
 			
 			if (jsonObj.has("rosterData"))
 			{
 				JsonObject rosterData = jsonObj.getJsonObject("rosterData");
 				for (JsonObject jsonField : rosterData.getJsonArray("Fields")) {
 					stats.addField(new PlayerField(jsonField.getLong("Id"),
 												   jsonField.getString("Label"),
 												   jsonField.getInt("ValueNumber"),
 												   jsonField.getInt("DisplayOrder")));
 				}
 				
 				stats.sortFields(); //get fields in the right order
 				
 				// Each roster entry overwrites the single image id, so the last one wins; its
 				// values go into PlayerInfo keyed by ValueNumber, the number PlayerField entries
 				// also carry, and a repeated number keeps the later value.
 				for (JsonObject jsonRoster : rosterData.getJsonArray("Roster")) {
 					stats.setImageId(jsonRoster.getLong("ImageId"));
 					for (JsonObject jsonValue : jsonRoster.getJsonArray("Values"))
 						stats.addPlayerInfo(jsonValue.getInt("ValueNumber"), jsonValue.getString("Value"));
 				}
 			}
 			
 			if (jsonObj.has("teamName"))
 				stats.setTeamName(jsonObj.getString("teamName"));
 		} catch (Exception e) {
 			return null;
 		}
 		// Reached only after a complete parse; it sorts categories and turns the roster map into
 		// the RosterStats list.
 		stats.FinalizeStructure();
 		return stats;
 	}
 	
 	
 	/**
 	 * Parses the sport stats-list response: every stat in every category carries its own
 	 * rosterStats array, and all of them merge into one roster map; names from rosterIdToName and
 	 * image and team details from rosterIdToPlayer are then attached. Any exception returns null.
 	 */
 	private static StatsMin parse(JsonObject jsonObj)
 	{
 		StatsMin stats = new StatsMin();
 		try 
 		{
 			StatCategoryMin category = null;
 			for (JsonObject jsonCat : jsonObj.getJsonArray("allStats")) 
 			{
 				category = new StatCategoryMin(jsonCat.getLong("id"), jsonCat.getString("name"), jsonCat.getInt("order"));
 				for (JsonObject jsonStat : jsonCat.getJsonArray("statList")) 
 				{
 					category.addStat(new Stat(jsonStat.getLong("id"), jsonStat.getString("name"), jsonStat.getString("abbrev"), jsonStat.getInt("order")));
 					for (JsonObject jsonRoster : jsonStat.getJsonArray("rosterStats"))
 					{
 						stats.addRosterStat(jsonRoster.getLong("RosterId"), jsonRoster.getLong("StatId"), jsonRoster.getFloat("Value"));
 					}
 				}
 				category.SortStats();
 				stats.addCat(category);
 			}
 			
 			// Both lookups run after every stat is added, since addPlayerName and updatePlayer
 			// drop ids that have no stats.
 			JsonObject jsonObjLst = jsonObj.getJsonObject("rosterIdToName");
 			Iterator<String> it = jsonObjLst.keys();
 			while (it.hasNext()) 
 			{
 				String key = it.next();
 				String name = jsonObjLst.getString(key);
 				stats.addPlayerName(Long.parseLong(key), name);
 			}
 			
 			JsonObject jsonObjPlayers = jsonObj.getJsonObject("rosterIdToPlayer");
 			Iterator<String> it2 = jsonObjPlayers.keys();
 			while (it2.hasNext()) 
 			{
 				String key = it2.next();
 				JsonObject player = jsonObjPlayers.getJsonObject(key);
 				stats.updatePlayer(Long.parseLong(key), player.getLong("imageId"), player.getLong("teamId"), player.getString("teamName"));
 			}  
 		} catch (Exception e) {
 			return null;
 		}
 		stats.FinalizeStructure();
 		return stats;
 	}

    /**
     * Replaces the static categories and players map from a stats response in one of two shapes:
     * nested allStats, where each stat carries its rosterStats, or flat rosterStats, statDescList
     * and catList lists joined by StatId and CategoryId. The returned Stats carries no data of its
     * own and serves only as a success marker, since results are read through the static getters.
     * A JSONException prints its trace and returns null.
     */
    public static Stats parseFromJson(JSONObject jObj)
    {
    	Stats rosterIdToName = null;
    	if (jObj == null)
    		return null;
    	
    	// Reset before parsing, so a failed parse leaves empty or partial statics instead of the
    	// previous ones, and the table cache is dropped so it is rebuilt for the new categories.
    	mStatCategories = new ArrayList<StatCategory>();
    	mStatsForTable = null;
    	players = new HashMap<Long, String>();
    	
        try
        {
        	 if (jObj.has("allStats")) {
        		JSONArray jArrayStats = jObj.getJSONArray("allStats");
        		rosterIdToName = new Stats();
        		for (int i = 0; i < jArrayStats.length(); i++) {
        		  
        		  JSONObject jStatCat = jArrayStats.getJSONObject(i);
        		  long categoryId = jStatCat.getLong("id");
        		  String categoryName = jStatCat.getString("name");
        		  int order = jStatCat.getInt("order");
        		  JSONArray jStatsArray = jStatCat.getJSONArray("statList");
        		  ArrayList<StatDescription> statDescrList = new ArrayList<StatDescription>();
        		  
      			  for (int x = 0; x < jStatsArray.length(); x++)
      			  {
      				  JSONObject jStat = jStatsArray.getJSONObject(x);
      				  long id = jStat.getLong("id");
      				  String name = jStat.getString("name");
      				  String abbrev = jStat.getString("abbrev");
      				  int iOrder = jStat.getInt("order");
      				  
      				  JSONArray jRosterArray = jStat.getJSONArray("rosterStats");
      				  ArrayList<RosterStat> rosterStats = new ArrayList<RosterStat>();
      				  
      				  for (int z = 0; z < jRosterArray.length(); z++)
      				  {
      					JSONObject jRosterStat = jRosterArray.getJSONObject(z);
      					long rId = jRosterStat.getLong("Id");
      					long rRosterId = jRosterStat.getLong("RosterId");
      					long rStatId = jRosterStat.getLong("StatId");
      					float value = (float) jRosterStat.getDouble("Value");
      					rosterStats.add(new RosterStat(rId,rRosterId, rStatId, value));
      				  }
      				  // Sort then reverse leaves each stat's roster values in the reverse of
      				  // RosterStat's natural order.
      				  Collections.sort(rosterStats);
      				  Collections.reverse(rosterStats);
      				  statDescrList.add(new StatDescription(id, name, abbrev, iOrder, rosterStats));
      			  }
      			  // Descriptions within each category, and then the categories themselves, are put
      			  // in their natural order.
      			  Collections.sort(statDescrList);
      			  mStatCategories.add(new StatCategory(categoryId, categoryName, order, statDescrList));
        		}
        		
        		Collections.sort(mStatCategories);
        	}
           else {
        		// Flat shape: group roster values by StatId first so each description can pick up
        		// its own list in one lookup.
        		JSONArray jRosterStats = jObj.getJSONArray("rosterStats");
        		
        		HashMap<Long,ArrayList<RosterStat>> rosterStats = new HashMap<Long,ArrayList<RosterStat>>();
        		
        		for (int i = 0; i < jRosterStats.length(); i++)
        		{
        			JSONObject jStats = jRosterStats.getJSONObject(i);
        			long id = jStats.getLong("Id");
        			long rosterId = jStats.getLong("RosterId");
        			long statId = jStats.getLong("StatId");
        			float value = (float) jStats.getDouble("Value");
        			
        			RosterStat rs = new RosterStat(id, rosterId, statId, value);
        			if (!rosterStats.containsKey(statId))
        			{
        				rosterStats.put(statId, new ArrayList<RosterStat>());
        			}
        			rosterStats.get(statId).add(rs);
        		}
        		
        		JSONArray jStatDescList = jObj.getJSONArray("statDescList");
        		HashMap<Long,ArrayList<StatDescription>> statDescrList = new HashMap<Long,ArrayList<StatDescription>>();
        		
        		for (int i = 0; i < jStatDescList.length(); i++)
        		{
        			JSONObject jStatDesc = jStatDescList.getJSONObject(i);
        			long id = jStatDesc.getLong("Id");
        			
        			String displayName = jStatDesc.getString("DisplayName");
        			String abbrevName = jStatDesc.getString("AbbrevName");
        			Boolean isTeam = jStatDesc.getBoolean("IsTeam");
        			int displayOrder = jStatDesc.getInt("DisplayOrder");
        			long categoryId = jStatDesc.getLong("CategoryId");
        			// A description with no roster values keeps a null list rather than an empty
        			// one, and lists in this shape stay in arrival order, unlike the nested shape.
        			ArrayList<RosterStat> rStats = null;
        			if(rosterStats.containsKey(id)){
        				rStats = rosterStats.get(id);
        			}
        			
        			StatDescription sd = new StatDescription(id, displayName, abbrevName, displayOrder, isTeam, categoryId, rStats);
        			
        			if(!statDescrList.containsKey(categoryId)){
        				statDescrList.put(categoryId, new ArrayList<StatDescription>());
        			}
        			
        			statDescrList.get(categoryId).add(sd);
        		}
        		
        		JSONArray jCatList = jObj.getJSONArray("catList");
                
                if(jCatList != null)
                {
                    rosterIdToName = new Stats();
                    for (int i = 0; i < jCatList.length(); i++)
                    {
                        JSONObject jCat = jCatList.getJSONObject(i);
        			    long catId = jCat.getLong("Id");
        			    String displayName = jCat.getString("DisplayName");
        			    int displayOrder = jCat.getInt("DisplayOrder");
        			    // A category that no description points to gets a null statList.
        			    ArrayList<StatDescription> statList = null;
        			    
        			    if(statDescrList.containsKey(catId)){
        			    	statList = statDescrList.get(catId);
        			    	Collections.sort(statList);
        			    }
        			    
        			    StatCategory sc = new StatCategory(catId, displayName, displayOrder, statList);
        			    mStatCategories.add(sc);
                    }
                    Collections.sort(mStatCategories);
                }
        	}
        	
        	// Read in both shapes; org.json's getJSONObject throws JSONException when the key is
        	// absent, which ends in the null return.
        	JSONObject jsonObjLst = jObj.getJSONObject("rosterIdToName");
	        if (jsonObjLst == null) return null;
	        Iterator<String> it = jsonObjLst.keys();
	        while (it.hasNext())
	        {
	            String key = it.next();
	            String name = jsonObjLst.getString(key);
	            // A key that is not a number makes Long.parseLong throw NumberFormatException,
	            // which the JSONException catch does not handle.
	            players.put(Long.parseLong(key), name);
	        }
	        
	        return rosterIdToName;
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        return null;
    }   

}
