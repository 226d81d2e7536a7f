/*
 * Pairs a date string and a zone id with a Calendar parsed from that string by
 * MyNewsApp.DATE_FORMAT. It converts both ways between this and JSON objects with "Date" and
 * "ZoneId" keys. Parse failures are printed rather than thrown, and the calendar keeps the current
 * time; the streaming reader instead returns null.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.MyNewsApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MtsDate {
	private String mDate;
	private String mZoneId;
	private Calendar mCal;
	
	public MtsDate(String date, String zoneId, Calendar cal){
		mDate = date;
		mZoneId = zoneId;
		mCal = cal;
	}
	
	public MtsDate(String date, String zoneId){
		mDate = date;
		mZoneId = zoneId;
		mCal = Calendar.getInstance();
		try {
			// If parsing fails, mCal keeps the current time while mDate keeps the unparsed text.
			mCal.setTime(MyNewsApp.DATE_FORMAT.parse(date));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static MtsDate fromJson(JSONObject dateObj) {
		Calendar c = Calendar.getInstance();
		String date = "",
			zoneId = "";
		if(dateObj.has("Date")) {
			try {
				date = dateObj.getString("Date");
				c.setTime(MyNewsApp.DATE_FORMAT.parse(date));
				// ZoneId is read only after Date parses, so a bad date leaves zoneId empty.
				// Without a Date key both strings stay empty and the calendar holds the current
				// time.
				if(dateObj.has("ZoneId"))
					zoneId = dateObj.getString("ZoneId");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new MtsDate(date, zoneId, c); 
	}
	
	public static MtsDate fromJson(JsonParser parser) {
		if(parser == null)
			return null;
		// The caller must already have consumed the object's START_OBJECT. Depth counts nested
		// objects, so only the END_OBJECT of the outer object ends the loop. Date and ZoneId
		// fields are picked up at any depth.
		int depth = 0;
		String dateStr = "",
			zoneIdStr = "";
		Calendar c = Calendar.getInstance();
		try {
			while (!parser.isClosed()) {
				JsonToken token = parser.nextToken();
				if (JsonToken.START_OBJECT.equals(token)) {
					depth++;
				}
				else if (JsonToken.END_OBJECT.equals(token)) {
					if (depth == 0) {
						break;
					} else {
						depth--;
					}
				}
				else if (token.isScalarValue()) {
					String name = parser.getCurrentName();
					if(name == null)
						continue;
					if("Date".equals(name)) {
						dateStr = parser.getValueAsString();
						c.setTime(MyNewsApp.DATE_FORMAT.parse(dateStr));
					} else if("ZoneId".equals(name)) {
						zoneIdStr = parser.getValueAsString();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an unparsable date, yields null rather than a partial
			// MtsDate.
			return null;
		}
		return new MtsDate(dateStr, zoneIdStr, c);
	}
	
	public static MtsDate MtsDateFromString(String dateStr, String zoneId) {
		if(dateStr == null || dateStr.isEmpty())
			return null;
		return new MtsDate(dateStr, zoneId);
	}
	
	public JSONObject toJsonObj() {
		JSONObject obj = null;
		try{
			obj = new JSONObject();
			obj.put("Date", mDate);
			obj.put("ZoneId", mZoneId);
		} catch(Exception e) {}
		return obj;
	}
	
	public String toJsonString() {
		String str = "";
		// Values are inserted verbatim; for example, Date x and ZoneId Z give {"Date":
		// "x","ZoneId": "Z"}.
		str = "\"Date\": \"" + mDate + "\",";
		str += "\"ZoneId\": \"" + mZoneId + "\"";
		str = "{" + str + "}";
		return str;
	}
	
	public Calendar getCalendar() {
		// Returns a copy, so callers cannot change this date's calendar.
		return (Calendar) mCal.clone();
	}
	
	public Calendar getCalendarDate() {
		return getCalendarDate(mCal); 
	}
	
	public String getDateStr() {
		return mDate;
	}
	
	public String getDateStr(String format) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		return f.format(mCal.getTime());
	}
	
	 public String getZoneId() {
		 return mZoneId;
	 }
	
	 public static Calendar getCalendarDate(Calendar c) {
		 Calendar cClone = (Calendar) c.clone();
		 // Keeps the day but sets the time to 12:00:00.000, so 23:45:10.5 becomes noon on the same
		 // date; the input calendar is left unchanged.
		 cClone.set(Calendar.HOUR_OF_DAY, 12);
		 cClone.set(Calendar.MINUTE, 0);
		 cClone.set(Calendar.SECOND, 0);
		 cClone.set(Calendar.MILLISECOND, 0);
		 return cClone;
	 }
}
