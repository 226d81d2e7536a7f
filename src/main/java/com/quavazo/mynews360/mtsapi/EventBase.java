/*
 * Holds the shared state of a sports event (ids, period, clock, status flags, per-period and final
 * scores, start date) and turns it into display strings. A subclass passes an empty instance to
 * parseFromJson, which fills fields from the JSON keys that are present and returns that same
 * object, or null. The mIsScore flag set there decides whether getHomeFinal, getAwayFinal and
 * getDisplayTime show scores and period or a date and time. The static formatters are shared by
 * every instance.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.MtsDate;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.EventType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventBase
{
	protected static final String MTS_PORTAL_SCORES_FEED_PATH        = "portal/events/page/?";
	protected static final String MTS_PORTAL_SCORES_LOGGED_FEED_PATH = "portal/scores/get/?";
	protected static final String MTS_TEAM_SCORES_FEED_PATH          = "user/teams/scores/?";
	protected static final String MTS_PORTAL_EVENTSCOVERAGELIST      = "portal/events/device/?";
    protected static final String MTS_PORTAL_EVENTCOVERAGEPIN = "portal/schools/code";

	@SuppressWarnings("unused")
	private static final String                TAG                     = ":EventBase:";
	/**
	 * These use the default locale and time zone; DATE_TBA_CHECK_FORMAT renders 24-hour time, so a
	 * midnight start formats as "00:00:00" for timeIsTba.
	 */
	public static final  SimpleDateFormat      DATE_FORMAT             = new SimpleDateFormat("MMM dd, yyyy");
	public static final  SimpleDateFormat      TIME_FORMAT             = new SimpleDateFormat("h:mm aa");
	public static final  SimpleDateFormat      DATE_TBA_CHECK_FORMAT   = new SimpleDateFormat("HH:mm:ss");

	protected            long              mId;
	protected            int               mSportId;
	protected            String            mPeriod;
	protected            String            mTime;
	protected            boolean           mStarted;
	protected            boolean           mHalftime;
	protected            boolean           mFinished;
	protected            boolean           mExcludeStanding;
	protected            int               mHomeFinal;
	protected            int               mAwayFinal;
	protected            ArrayList<Integer> mHomeScores;
	protected            ArrayList<Integer> mAwayScores;
	protected            MtsDate           mStartDate;
	protected            int               mWinCondition;
	/**
	 * Boxed, so it has three states: true or false forces score or schedule display, and null lets
	 * the getters decide from whether the final scores are zero.
	 */
	protected            Boolean           mIsScore;

	/**
	 * The lists must start non-null because parseFromJson appends to them rather than replacing
	 * them.
	 */
	protected EventBase()
	{
		mHomeScores = new ArrayList<>();
		mAwayScores = new ArrayList<>();
		mIsScore    = false;
	}

	/**
	 * The score lists are stored as given, so later changes by the caller show through the
	 * getters.
	 */
	protected EventBase(long id, int sportId, String period, String time, boolean started, boolean halftime, boolean finished, boolean excludeStanding, int homeFinal, int awayFinal, ArrayList<Integer> homeScores, ArrayList<Integer> awayScores, MtsDate startDate, int winCondition, Boolean isScore)
	{
		mId = id;
		mSportId = sportId;
		mPeriod = period;
		mTime = time;
		mStarted = started;
		mHalftime = halftime;
		mFinished = finished;
		mExcludeStanding = excludeStanding;
		mHomeFinal = homeFinal;
		mAwayFinal = awayFinal;
		mHomeScores = homeScores;
		mAwayScores = awayScores;
		mStartDate = startDate;
		mWinCondition = winCondition;
		mIsScore = isScore;
	}

	public abstract EventType getType();

	/**
	 * retObj must already have non-null score lists. A missing key leaves that field at its
	 * previous value. A JSONException, such as a key holding the wrong type, logs the error and
	 * returns null, although fields written before the failure stay set on retObj.
	 */
	protected static EventBase parseFromJson(EventBase retObj, JSONObject json, Boolean isScore) {
		if (json == null)
		{
			return null;
		}
		try
		{
			retObj.mIsScore = isScore;

			if (json.has("Id")) retObj.mId = json.getLong("Id");
			if (json.has("SportId")) retObj.mSportId = json.getInt("SportId");
			if (json.has("Period")) {
				retObj.mPeriod = json.getString("Period");
				// "final" in any letter case becomes "F", so later period checks see one form.
				if (retObj.mPeriod.equalsIgnoreCase("final")) {
					retObj.mPeriod = "F";
				}
			}
			if (json.has("Time")) retObj.mTime = json.getString("Time");
			if (json.has("Started")) retObj.mStarted = json.getBoolean("Started");
			if (json.has("Halftime")) retObj.mHalftime = json.getBoolean("Halftime");
			if (json.has("Finished")) retObj.mFinished = json.getBoolean("Finished");
			if (json.has("ExcludeStanding")) retObj.mExcludeStanding = json.getBoolean("ExcludeStanding");
			if (json.has("HomeFinal")) retObj.mHomeFinal = json.getInt("HomeFinal");
			if (json.has("AwayFinal")) retObj.mAwayFinal = json.getInt("AwayFinal");

			// Values are appended, so parsing twice into the same object doubles both lists.
			if (json.has("HomeScores"))
			{
				JSONArray scoresArray = json.getJSONArray("HomeScores");
				for (int i = 0; i < scoresArray.length(); ++i)
				{
					retObj.mHomeScores.add(scoresArray.getInt(i));
				}
			}
			if (json.has("AwayScores"))
			{
				JSONArray scoresArray = json.getJSONArray("AwayScores");
				for (int i = 0; i < scoresArray.length(); ++i)
				{
					retObj.mAwayScores.add(scoresArray.getInt(i));
				}
			}
			if (json.has("StartDate"))
			{
				JSONObject startDateObject = json.getJSONObject("StartDate");
				// If "Date" is absent or fails to parse, cal keeps the current time from
				// getInstance, and the event shows as starting now.
				Calendar cal = Calendar.getInstance();
				String dateString = "";
				if (startDateObject.has("Date")) {
					dateString = startDateObject.getString("Date");
					try {
						cal.setTime(MyNewsApp.DATE_FORMAT.parse(dateString));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				String zoneIdString = "";
				if (startDateObject.has("ZoneId")) zoneIdString = startDateObject.getString("ZoneId");
				retObj.mStartDate = new MtsDate(dateString, zoneIdString, cal);
			} else
			{
				// Here the calendar is null, unlike the parsed branch, which always supplies one.
				retObj.mStartDate = new MtsDate("", "", null);
			}
			if (json.has("WinCondition")) retObj.mWinCondition = json.getInt("WinCondition");
		}
		catch (JSONException e)
		{
			Utils.log_e(":EventBase:", "" + e.getMessage(), false);
			retObj = null;
		}
		return retObj;
	}


	public long getId() {
		return mId;
	}

	public int getSportId() {
		return mSportId;
	}

	public String getPeriod() {
		return mPeriod;
	}

	public String getTime() {
		return mTime;
	}

	public boolean hasStarted() {
		return mStarted;
	}

	public boolean isHalftime() {
		return mHalftime;
	}

	public boolean hasFinished() {
		return mFinished;
	}

	public boolean excludeStanding() {
		return mExcludeStanding;
	}

	/**
	 * With mIsScore null, both finals must be nonzero; for example, 3 and 0 gives "". With
	 * mIsScore true, 0 shows as "0"; with false, the result is always "".
	 */
	public String getHomeFinal() {
		if ((mIsScore == null && (mHomeFinal == 0 || mAwayFinal == 0)) || (mIsScore!=null && !mIsScore) ) {
			return "";
		} else {
			return mHomeFinal + "";
		}
	}

	public String getAwayFinal() {
		if ((mIsScore == null && (mHomeFinal == 0 || mAwayFinal == 0)) || (mIsScore!=null && !mIsScore)) {
			return "";
		} else {
			return mAwayFinal + "";
		}
	}

	public ArrayList<Integer> getHomeScores() {
		return mHomeScores;
	}

	public ArrayList<Integer> getAwayScores() {
		return mAwayScores;
	}

	public MtsDate getStartDate() {
		return mStartDate;
	}

	/**
	 * Midnight in the default time zone is treated as an unannounced start time.
	 */
	public boolean timeIsTba() {
		if (DATE_TBA_CHECK_FORMAT.format(this.getStartDate().getCalendar().getTime()).equals("00:00:00")) {
			return true;
		} else {
			return false;
		}
	}

	public String getDisplayDateTime() {
		return this.getDisplayDate() + " " + this.getDisplayTime();
	}

	public String getDisplayDate() {
		// e.g. Sep 28, 2014
		return DATE_FORMAT.format(this.getStartDate().getCalendar().getTime());
	}

	public String getDisplayTime() {
		// 7:20 PM or "TBA"
		// Half or the period followed by its cardinal suffix
		if ((mIsScore == null && (mAwayFinal > 0 || mHomeFinal > 0)) || (mIsScore != null && mIsScore)) {
			String period = mPeriod;
			if (period.toLowerCase().equals("half time") || period.toLowerCase().equals("halftime")) {
				period = "Half";
			}
			// The suffix is computed from the original mPeriod, not from the "Half" replacement.
			return period + Utils.getCardinal(mPeriod);
		} else if (timeIsTba()) { // time is midnight
			return "TBA";
		}
		return TIME_FORMAT.format(this.getStartDate().getCalendar().getTime());
	}


	/**
	 * A null flag counts as false here.
	 */
	public boolean isScore () {
		return Boolean.TRUE.equals(mIsScore);
	}

	public int getWinCondition() {
		return mWinCondition;
	}

}
