package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.MtsDate;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.EventType;
import com.quavazo.mynews360.mtslogic.FilterGender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event from the portal feed, with team, league, level and gender on top of the shared event
 * fields. Natural order is by start day, newest first.
 */
public class PortalEvent extends EventBase implements Comparable<PortalEvent> {
	
	// STATIC
	private final static String TAG = ":PortEvent:";
	
	// MEMBERS
	private String	mName;
	private long	mPortalId;
	private long	mHomeTeamId;
	private long	mAwayTeamId;
	private long	mHomeEventId;
	private long	mAwayEventId;
	private String	mHomeTeam;
	private String	mAwayTeam;
	private long	mLeagueId;
	private int		mLevelId;
	private FilterGender mGender;
	private String	mRecap;
	
	private int		mTotalRows;
	private boolean	mIsMasterEvent;
	private boolean	mHasLiveCoverage;
	
	
	/**
	 * Used only by the JSON parser, which fills fields in place. Keys absent from the JSON leave
	 * Java defaults: null strings, 0, false and a null gender.
	 */
	private PortalEvent()
	{
		
	}
	
// MAIN CONSTRUCTOR	
	public PortalEvent (
			final String		Name,
			final long			PortalId,
			final long			HomeTeamId,
			final long			AwayTeamId,
			final long			HomeEventId,
			final long			AwayEventId,
			final String		HomeTeam,
			final String		AwayTeam,
			final long			LeagueId,
			final int			LevelId,
			final int			Gender, // index into FilterGender.values()
			final String		Recap,
			final int			TotalRows,
			final boolean		IsMasterEvent,
			final boolean		HasLiveCoverage,
			
			// ALL SUPERCLASS ...
            final long              Id,
            final int               SportId,
            final String            Period,
            final String            Time,
            final boolean          	HasStarted,
            final boolean          	HalftimeNow,
            final boolean          	Finished,
            final boolean          	ExcludeFromStandings,
            final int           	HomeFinal,
            final int           	AwayFinal,
            final ArrayList<Integer>HomeScores,
            final ArrayList<Integer>AwayScores,
            final MtsDate			StartDate,
            final int 				WinCondition,
            final boolean			isScore // is it a score (or a schedule)?
			            
			)
	{
		// SUPERCLASS
		super(Id, SportId, Period, Time, HasStarted, HalftimeNow, Finished, ExcludeFromStandings, HomeFinal, AwayFinal, HomeScores, AwayScores, StartDate, WinCondition, isScore);
				
		// MEMBERS
		mName 				= Name;
		mPortalId 			= PortalId;
		mHomeTeamId 		= HomeTeamId;
		mAwayTeamId 		= AwayTeamId;
		mHomeEventId 		= HomeEventId;
		mAwayEventId 		= AwayEventId;
		mHomeTeam 			= HomeTeam;
		mAwayTeam 			= AwayTeam;
		mLeagueId 			= LeagueId;
		mLevelId 			= LevelId;
		// Gender is an ordinal into FilterGender.values(). An out-of-range value throws
		// ArrayIndexOutOfBoundsException here.
		mGender				= FilterGender.values()[ Gender ];
		mRecap 				= Recap;
		mTotalRows			= TotalRows;
		mIsMasterEvent 		= IsMasterEvent;
		mHasLiveCoverage	= HasLiveCoverage;
	}
	
	
	
	
// ============
// PRIVATE/JSON
// ============
	private static PortalEvent parseFromJson(PortalEvent Event, JSONObject Json, Boolean isScore)
	{
		if (Event==null||Json==null)
			return null;
		
		// The base parser fills the shared fields first. If it yields null, the whole event is
		// dropped.
		Event = (PortalEvent)EventBase.parseFromJson(Event, Json, isScore);
		if (Event==null)
			return null;
		try
		{
			// Every key is optional, and a missing key keeps the current value. A key that is
			// present but has the wrong type throws JSONException, and that discards the whole
			// event, even fields already set.
			if (Json.has("Name"				))
				Event.mName				= Json.getString	("Name");
			if (Json.has("PortalId"			))
				Event.mPortalId			= Json.getLong		("PortalId");
			if (Json.has("HomeTeamId"		))
				Event.mHomeTeamId		= Json.getLong		("HomeTeamId");
			if (Json.has("AwayTeamId"		))
				Event.mAwayTeamId		= Json.getLong		("AwayTeamId");
			if (Json.has("HomeEventId"		))
				Event.mHomeEventId		= Json.getLong		("HomeEventId");
			if (Json.has("AwayEventId"		))
				Event.mAwayEventId		= Json.getLong		("AwayEventId");
			if (Json.has("HomeTeam"			))
				Event.mHomeTeam			= Json.getString	("HomeTeam");
			if (Json.has("AwayTeam"			))
				Event.mAwayTeam			= Json.getString	("AwayTeam");
			if (Json.has("LeagueId"			))
				Event.mLeagueId			= Json.getLong		("LeagueId");
			// The JSON key is "Level", not "LevelId".
			if (Json.has("Level"			))
				Event.mLevelId			= Json.getInt		("Level");
			if (Json.has("Gender"			))
				Event.mGender			= FilterGender.values()[ Json.getInt("Gender") ];
			if (Json.has("Recap"			))
				Event.mRecap			= Json.getString	("Recap");
			if (Json.has("TotalRows"		))
				Event.mTotalRows		= Json.getInt		("TotalRows");
			if (Json.has("IsMasterEvent"	))
				Event.mIsMasterEvent	= Json.getBoolean	("IsMasterEvent");
			if (Json.has("HasLiveCoverage"	))
				Event.mHasLiveCoverage	= Json.getBoolean	("HasLiveCoverage");
			
			return Event;
		}
		catch (JSONException E)
		{
			Utils.log_e(TAG, "" + E.getMessage(), false);
		}
		return null;	
	}
	private static ArrayList<PortalEvent> parseFromJson(JSONArray Json, boolean computeSport, Boolean isScore)
	{
		if (Json==null)
			return null;
		
		ArrayList<PortalEvent> Events = new ArrayList<PortalEvent>();
		try
		{
			PortalEvent Event;
			JSONObject Js;
			// Events that fail to parse are skipped one by one. A non-object element throws
			// instead, and the whole list becomes null.
			for (int i=0;i<Json.length();i++)
			{
				Js = Json.getJSONObject(i);
				Event = parseFromJson(new PortalEvent(), Js, isScore);
				if (Event != null)
					Events.add(Event);
			}
			return Events;
		}
		catch (JSONException E)
		{
			Utils.log_e(TAG, "" + E.getMessage(), false);
		}
		return null;
	}
	
	
	
// ======================== //
// EVENTS_COVERAGE_LIST_API
// -----------------------
// 	 start = MM-dd-yy
// 	 end = MM-dd-yy
// =======================	
	public static ArrayList<PortalEvent> getEventsCoverageList(Calendar startDate, Calendar endDate)
	{
		// BASE URL
		String baseUrl = "portal/events/device/?";
		
		// MAKE API OBJECT (for normal api calls)
		Api api = new ApiMts(baseUrl, false);
		
		// SIMPLE DATE FORMATTER
		final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy");

		// CONTROLLER PARAMTERS
		api.addParam("portal_id", AppMts.getPortalId());
		api.addParam("device", Device.getDeviceId());
		// Two-digit month, day and year, formatted in the device's default time zone.
		api.addParam("start", sdf.format(startDate.getTime()));
		api.addParam("end", sdf.format(endDate.getTime()));

		// CALL IT ...
		JsonArray json = api.downloadAsJsonArray();
		
		// NULL? RETURN NULL
		if (json==null)
			return null;
		
		// PARSE RETURN
		ArrayList<PortalEvent> Events = parseFromJson(json, true, /* isScore? */ null);
		
		// *DONE*
		return Events;
	}
	
	
	
// =====================================
// PORTAL/SCHOOLS/CODE [CHECK PASS CODE]
// -------------------------------------
// 	 type = Android
// 	 user_id = 0 [or the user id when signed in]
// 	 code = pass code
// =====================================
	public static boolean checkPin(final String pin)
	{
		// BASE URL
		String baseUrl = "portal/schools/code";
		
		// MAKE API OBJECT (for normal api calls)
		Api api = new ApiMts(baseUrl, true);
		
		api.addParam("device", Device.getDeviceId());
		api.addParam("type", "Android");
		// -1 means not signed in. The server is sent 0 for that case.
		if (User.getUserId()==-1) // not signed in ?
			api.addParam("user_id", 0);
		else
			api.addParam("user_id",User.getUserId());
		api.addParam("code", pin);
		
		// found ? 
		return api.downloadAsJsonObject() != null;
	}
	
	
	
	
// ===========================================
// USER/TEAMS/SCORES [GET MY TEAM EVENTS API]
// barebasics getMyTeamEvents()
// -------------------------------------------
// 	 user_id: (ie. 15810)
// 	 start:	(mm-dd-yy)
// 	 end:	(mm-dd-yy)
// ===========================================
	public static ArrayList<PortalEvent> getMyTeamEvents(Calendar startDate, Calendar endDate, boolean isScores)
	{
		// Null here looks the same as a failed download, so callers cannot tell the two apart.
		if (!User.isSignedIn())
			return null;
		
		// BASE URL
		String baseUrl = "user/teams/scores/?";
		
		// MAKE API OBJECT (for normal api calls)
		Api api = new ApiMts(baseUrl, false);
		
		// SIMPLE DATE FORMATTER
		final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy");

		// CONTROLLER PARAMTERS
		api.addParam("portal_id", AppMts.getPortalId());
		api.addParam("user_id", User.getUserId());
		api.addParam("start", sdf.format(startDate.getTime()));
		api.addParam("end", sdf.format(endDate.getTime()));

		// CALL IT ...
		JsonArray json = api.downloadAsJsonArray();
		
		// NULL? RETURN NULL
		if (json==null)
			return null;
		
		// PARSE RETURN
		ArrayList<PortalEvent> Events = parseFromJson(json, true, isScores);
		
		// *DONE*
		return Events;
	}
	/**
	 * Null only when not signed in or the download fails. Otherwise a list, possibly empty, sorted
	 * newest day first.
	 */
	public static ArrayList<PortalEvent> getMyTeamScores()
	{
		FilteredResults fr = new FilteredResults();
		
		// ====== //
		// SCORES //
		ArrayList<PortalEvent> Events = getMyTeamEvents(PortalSettings.getScoresStart(), PortalSettings.getScoresEnd(), true);
		// NULL? RETURN NULL
		if (Events==null)
			return null;
		// 'PREFILTERED' EVENTS
		fr.Results = Events;
		// Captured before filtering, so the server's count survives the filter.
		fr.UnfilteredSize = Events.size();
		// SORT BY START DATE, NEWEST FIRST
		Collections.sort(fr.Results);
		// FILTER OUT ANY EVENTS WITHOUT SCORES, OR DATE/TIME > NOW
		fr = filterScores(fr);
		// RETURN IT
		return fr.Results;
	}
	/**
	 * Not sorted, so events stay in server order.
	 */
	public static ArrayList<PortalEvent> getMyTeamSchedules()
	{
		FilteredResults fr = new FilteredResults();
		
		// =========== //
		// SCHEDULES  // 
		ArrayList<PortalEvent> Events = getMyTeamEvents(PortalSettings.getSchedulesStart(), PortalSettings.getSchedulesEnd(), false);
		// NULL? RETURN NULL
		if (Events==null)
			return null;
		// 'PREFILTERED' EVENTS
		fr.Results = Events;
		fr.UnfilteredSize = Events.size();
		// FILTER OUT ANY EVENTS DATE/TIME < NOW
		fr = filterSchedules(fr);
		// RETURN IT
		return fr.Results;
	}
	
	
	
	
// ===================================
// PORTAL/EVENTS/PAGE [SCHEDULES API]
// getPortalSchedules()
// -----------------------------------
//	from = first event
//	to = last event
// ===================================
	public static FilteredResults getPortalSchedules(int from, int to, long sport_id, int FilterGender)
	{
		// Returns the whole FilteredResults. UnfilteredSize is the page size the server returned,
		// and it can exceed Results.size() after filtering.
		FilteredResults fr = new FilteredResults();
		
		// =========== //
		// SCHEDULES  // 
		ArrayList<PortalEvent> Events = getPortalEvents(PortalSettings.getSchedulesStart(), PortalSettings.getSchedulesEnd(), from, to, sport_id, FilterGender, false, false);
		// NULL? RETURN NULL
		if (Events==null)
			return null;
		// 'PREFILTERED' EVENTS
		fr.Results = Events;
		fr.UnfilteredSize = Events.size();
		// FILTER OUT ANY EVENTS DATE/TIME < NOW
		fr = filterSchedules(fr);
		// RETURN IT
		return fr;
	}
	/**
	 * Keeps upcoming events. Any event on an earlier day is dropped. An event today with TBA time
	 * is kept. A timed event is kept only if it starts at or after now. Order is preserved.
	 */
	private static FilteredResults filterSchedules(FilteredResults fr)
	{
		ArrayList<PortalEvent> filteredEvents = new ArrayList<PortalEvent>();	
		final ArrayList<PortalEvent> Events = fr.Results;
		Calendar now=Calendar.getInstance(), startDate, endDate, today=MtsDate.getCalendarDate(now);
		final int size = Events.size();
		for (int x=0;x<size;x++)
		{
			// IF TOO EARLY
			startDate = Events.get(x).getStartDate().getCalendar();
			endDate = MtsDate.getCalendarDate(startDate);
			// This day-level check runs before the TBA test, so TBA events from past days are
			// still dropped.
			if (endDate.compareTo(today)<0)
			{
				continue;
			}
			// IF TBA, GOOD (USE THIS) -- BEFORE WE FILTER OUT PAST TIMED EVENTS
			if (Events.get(x).timeIsTba())
			{
				filteredEvents.add(Events.get(x));	
				continue;
			}
			// IF PAST, NEXT
			if (startDate.compareTo(now)<0)
			{
				continue;
			}
			// IF FUTURE, OR EQUAL NOW, GOOD (USE THIS)
			filteredEvents.add(Events.get(x));
		}
		// SUB IN "FILTERED" EVENTS
		fr.Results = filteredEvents;		
		// *DONE*
		return fr;
	}
	
	
	
// =====================================
// PORTAL/EVENTS/PAGE [SCORES API]
// getPortalScores()
// -------------------------------------
//	from = first event
//	to = last event
// =====================================
	public static FilteredResults getPortalScores(int from, int to, long sport_id, int FilterGender)
	{
		FilteredResults fr = new FilteredResults();
		
		// ====== //
		// SCORES //
		ArrayList<PortalEvent> Events = getPortalEvents(PortalSettings.getScoresStart(), PortalSettings.getScoresEnd(), from, to, sport_id, FilterGender, true, true);
		// NULL? RETURN NULL
		if (Events==null)
			return null;
		// 'PREFILTERED' EVENTS
		fr.Results = Events;
		fr.UnfilteredSize = Events.size();
		// FILTER OUT ANY EVENTS WITHOUT SCORES, OR DATE/TIME > NOW
		fr = filterScores(fr);
		// RETURN IT
		return fr;
	}
	/**
	 * Keeps an event if its start time has passed, it is flagged started, it has a non-empty
	 * period, or any home or away score is positive. Future events with none of these are dropped.
	 * Order is preserved.
	 */
	private static FilteredResults filterScores(FilteredResults fr)
	{
		ArrayList<PortalEvent> filteredEvents = new ArrayList<PortalEvent>();	
		final ArrayList<PortalEvent> Events = fr.Results;
		final Calendar now=Calendar.getInstance();
		final int size = Events.size();
		int HiScore;
		for (int x=0;x<size;x++)
		{
			// IF START TIME REACHED, GOOD (USE THIS)
			if (Events.get(x).getStartDate().getCalendar().compareTo(now)<=0)
			{
				filteredEvents.add(Events.get(x));
				continue;
			}
			// IF STARTED, GOOD (USE THIS)
			if (Events.get(x).hasStarted())
			{
				filteredEvents.add(Events.get(x));
				continue;
			}
			// IF IT HAS A PERIOD (ASSUMED TO HAVE STARTED), GOOD (USE THIS)
			if (Events.get(x).getPeriod().length()>0)
			{
				filteredEvents.add(Events.get(x));
				continue;
			}
			// HAS *ANY* HS ? GOOD (USE THIS)
			HiScore = 0;
			for (int i=0;i<Events.get(x).getHomeScores().size();i++)
			{
				if (Events.get(x).getHomeScores().get(i) > HiScore)
					HiScore = Events.get(x).getHomeScores().get(i);
			}
			if (HiScore!=0)
			{
				filteredEvents.add(Events.get(x));
				continue;
			}
			// HAS *ANY* AS ? GOOD (USE THIS)
			for (int i=0;i<Events.get(x).getAwayScores().size();i++)
			{
				if (Events.get(x).getAwayScores().get(i) > HiScore)
					HiScore = Events.get(x).getAwayScores().get(i);
			}
			if (HiScore!=0)
			{
				filteredEvents.add(Events.get(x));
				continue;
			}
		}
		// SUB IN "FILTERED" EVENTS
		fr.Results = filteredEvents;
		// *DONE*
		return fr;
	}
	
	
	
// =====================================
// PORTAL/EVENTS/PAGE [SCORES API UNFILTERED]
// getPortalEvents()
// -------------------------------------
//	portal_id: (ie. 303)
//	start_date: (MM-dd-yy)
//	end_date: (MM-dd-yy)
//	sport_id:	sport
//	school_id:	(ie. -1)
//	league_id:	(ie. -1)
//	level_id:	default level
//	from:	(ie. 1)
//	to:	(ie. 50)
//	home_team:	(ie. "")
//	away_team:	(ie. "")
//	desc:	(True or False)
//	show_uncovered:	(True or False)
//	gender:	gender filter
//	search_type:	(ie. All)
// =====================================
	// -------------
	// EVENT_WORKER
	// -------------
	public static ArrayList<PortalEvent> getPortalEvents(Calendar startDate, Calendar endDate, int from, int to, long sport_id, int FilterGender, boolean desc, boolean isScores)
	{
		// BASE URL
		String baseUrl = "portal/events/page/?";
		
		// MAKE API OBJECT (for normal api calls)
		Api api = new ApiMts(baseUrl, false);

		// USE THE DEFAULT LEVEL
		long LevelId = -1;
		// Falls back to level 1 when no default level exists.
		TeamLevel level = TeamLevel.getDefault();
		if (level==null)
			LevelId = 1; // no default level, fall back to 1
		else
			LevelId = level.getId();
		
		// AS FROM LACKING/ZERO
		if (from<1)
			from = 1;
		if (to<from)
			to = 50;
		if (to==from) // to needs to be > from
			to=from+1;
		
		// CONTROLLER PARAMTERS
		api.addParam("portal_id", AppMts.getPortalId());
		api.addParam("start_date", 		Utils.formatDate(startDate, "MM-dd-yy"));
		api.addParam("end_date",   		Utils.formatDate(endDate, "MM-dd-yy"));
		api.addParam("sport_id",		sport_id);
		api.addParam("school_id",		-1);
		api.addParam("league_id",		-1);
		api.addParam("level_id",		LevelId);				// DEFAULT LEVEL
		api.addParam("from",			from);					// first event index
		api.addParam("to",				to);					// last event index
		api.addParam("home_team",		"");
		api.addParam("away_team",		"");
		// The server expects the strings "True" and "False". Scores ask for descending order,
		// schedules for ascending.
		api.addParam("desc",desc?"True":"False");
		api.addParam("show_uncovered",	"True");				// even show events with NO_STATS, NO_SCORES, etc ...
		api.addParam("search_type",		"All");	
		api.addParam("gender",		FilterGender);	

		// CALL IT ...
		JsonArray json = api.downloadAsJsonArray();
		
		// NULL? RETURN NULL
		if (json==null)
			return null;
		
		// PARSE RETURN
		ArrayList<PortalEvent> Events = parseFromJson(json, true, isScores);
		
		// *DONE*
		return Events;
	}
	
	
	
	
// ============
// COMPARABLE
// ============
	@Override // descending, newest to oldest
	public int compareTo(PortalEvent event) {
		// Operands are reversed for descending order, and only calendar days are compared. Events
		// on the same day compare as 0, so the stable Collections.sort keeps their server order.
		return event.getStartDate().getCalendarDate().compareTo(getStartDate().getCalendarDate());
	}
	
	
	
	
	
// =======
// GETTERS / UPDATE
// =======
	// OVERRIDES
	@Override
	public EventType getType() {
		return EventType.PORTAL;
	}
	
	public String       getName() 	              	{ return mName                  ;}
    public long       	getPortalId()            	{ return mPortalId              ;}   
	public long       	getHomeTeamId()            	{ return mHomeTeamId            ;}
	public long       	getAwayTeamId()            	{ return mAwayTeamId            ;}
	public long       	getHomeEventId()           	{ return mHomeEventId           ;}
	public long       	getAwayEventId()           	{ return mAwayEventId           ;}
	public String       getHomeTeam()              	{ return mHomeTeam              ;}
	public String       getAwayTeam()              	{ return mAwayTeam              ;}
	public long       	getLeagueId()              	{ return mLeagueId              ;}
	public int			getLevel()              	{ return mLevelId               ;}
	public FilterGender getGender()              	{ return mGender                ;}
	public String       getRecap()                 	{ return mRecap                 ;}
	/**
	 * Looked up on every call from the sport id and gender.
	 */
	public Sport 		getSport()					{ return Sport.getSportById(getSportId(), getGender()); }
	
	public int			getTotalRows()				{ return mTotalRows				;}
	
	public boolean      isMasterEvent()            	{ return mIsMasterEvent         ;}
	public boolean      hasLiveCoverage()          	{ return mHasLiveCoverage       ;}
	
	
	/**
	 * Copies only the live fields: scores, period, time, start date, status flags, win condition,
	 * coverage and the score flag. Ids, teams, names and recap are untouched. mStartDate now
	 * refers to the same MtsDate object as me's.
	 */
	public void update(PortalEvent me) {
		mHomeFinal			= me.mHomeFinal;
		mAwayFinal			= me.mAwayFinal;
		mPeriod				= me.mPeriod;
		mStartDate			= me.mStartDate;
		mHasLiveCoverage	= me.mHasLiveCoverage;
		mTime				= me.mTime;
		
		mStarted			= me.mStarted;
		mHalftime			= me.mHalftime;
		mFinished			= me.mFinished;
		mWinCondition		= me.mWinCondition;
		
		mIsScore			= me.mIsScore;
	}

	/**
	 * UnfilteredSize is the count before filtering and may be larger than Results.size().
	 */
	public static class FilteredResults
	{
		public ArrayList<PortalEvent> Results;
		public int UnfilteredSize;
	}
	
}
