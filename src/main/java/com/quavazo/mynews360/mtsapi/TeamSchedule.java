/*
 * Downloads a team's season schedule and converts it into TeamScheduleEntry objects ordered by
 * start date. The results live in static fields, not in the returned TeamSchedule, so callers read
 * them through getScheduleTitle and getScheduleEntries after a download, and each parse replaces
 * the previous entries for every caller. Only the first element of the response array is read.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.MtsDate;
import com.quavazo.mynews360.mtslogic.TeamScheduleEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamSchedule 
{
	private static final String MTS_GET_TEAM_SCHEDULE_PATH = "portal/teams/schedule/";

	private static String scheduleTitle = "";
	private static ArrayList<TeamScheduleEntry> lstScheduleEntries;

	public static TeamSchedule getTeamSchedule(long teamId)
	{
		Api api = new ApiMts(MTS_GET_TEAM_SCHEDULE_PATH, false);
        api.addParam("portal_id", AppMts.getPortalId());
        api.addParam("team_id", Long.toString(teamId));

        JsonArray jsonSchedule = api.downloadAsJsonArray();
        if (jsonSchedule == null) return null;
        
        return TeamSchedule.parseFromJson(jsonSchedule);
	}
		
	public static String getScheduleTitle()
	{
		return scheduleTitle;
	}
	
	public static ArrayList<TeamScheduleEntry> getScheduleEntries()
	{
		return lstScheduleEntries;
	}
	
	public static TeamSchedule parseFromJson(JSONArray jsonArray)
	{
		if (jsonArray == null) return null;
		
		TeamSchedule teamSchedule = new TeamSchedule();
		// Replaced before parsing, so even a failed parse leaves a fresh, possibly partial list
		// rather than the previous team's entries.
		lstScheduleEntries = new ArrayList<TeamScheduleEntry>();
		
		try 
		{
			// An empty response array throws here, leaving an empty entry list and the old title.
			JSONObject jsonTeamSchedule = jsonArray.getJSONObject(0);
			if (jsonTeamSchedule.has("Title"))
				scheduleTitle = jsonTeamSchedule.getString("Title");
			JSONArray jsonTeamScheduleEntries = jsonTeamSchedule.getJSONArray("Entries");
			for (int i = 0; i < jsonTeamScheduleEntries.length(); i++)
			{
				JSONObject jsonScheduleEntry = jsonTeamScheduleEntries.getJSONObject(i);
				// Only entries whose Weeks value is zero or negative become schedule entries;
				// positive values are skipped.
				if (jsonScheduleEntry.getInt("Weeks") <= 0) 
				{
					String opponent = jsonScheduleEntry.getString("Opponent");
					String venue = jsonScheduleEntry.getString("Venue");
					int teamScore = jsonScheduleEntry.getInt("TeamScore");
					int opponentScore = jsonScheduleEntry.getInt("OpponentScore");
					boolean hasScores = jsonScheduleEntry.getBoolean("HasScores");
					int awayGame = jsonScheduleEntry.getInt("AwayGame");
			
		   			// Without a StartDate the entry keeps this placeholder with a null calendar,
		   			// which the sort below puts last.
		   			MtsDate date = new MtsDate("", "", null);
		   			if (jsonScheduleEntry.has("StartDate")) {
			   			JSONObject jsonStartDate = jsonScheduleEntry.getJSONObject("StartDate");
			   			Calendar cal = Calendar.getInstance();
			   			String dateStr = "";
			   			if (jsonStartDate.has("Date")) {
			   				dateStr = jsonStartDate.getString("Date");
				   			try {
								// An unparseable date is printed and cal keeps the current time,
								// while dateStr still holds the raw text.
								cal.setTime(MyNewsApp.DATE_FORMAT.parse(dateStr));
							} catch (ParseException e) {
								e.printStackTrace();
							}
		   				}

			   			String zoneId = "";
			   			if (jsonStartDate.has("ZoneId"))
			   				zoneId = jsonStartDate.getString("ZoneId");
			   			
			   			date = new MtsDate(dateStr, zoneId, cal);
		   			}
		   			
		   			int winCondition = jsonScheduleEntry.getInt("WinCondition");
		   			long portalEventId = jsonScheduleEntry.getLong("PortalEventId");
		   			
		   			// The AwayGame flag is inverted here: 1 is passed as 0 and any other value as
		   			// 1.
		   			TeamScheduleEntry newEntry = new TeamScheduleEntry(opponent, teamScore, opponentScore, date, winCondition, awayGame == 1 ? 0 : 1, portalEventId, hasScores, venue);
		   			lstScheduleEntries.add(newEntry);					
				} 		
			}
			
			Collections.sort(lstScheduleEntries, new Comparator<TeamScheduleEntry>() {

				@Override
				public int compare(TeamScheduleEntry lhs, TeamScheduleEntry rhs) {
					Calendar lhsCal = lhs.getStartDate().getCalendar();
					Calendar rhsCal = rhs.getStartDate().getCalendar();
					// Null calendars sort after non-null ones and two nulls compare equal;
					// otherwise entries run from earliest to latest.
					if (lhsCal == null || rhsCal == null)
						return lhsCal == rhsCal ? 0 : (lhsCal == null ? 1 : -1);
					return lhsCal.compareTo(rhsCal);
				}
				
			});

		} catch (JSONException e) 
		{
			// A JSON error stops parsing but still returns the instance, with the entries
			// collected so far left unsorted if the error came before the sort.
			e.printStackTrace();
		}
		
		return teamSchedule;
	}
	
}
