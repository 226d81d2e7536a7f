/*
 * Fetches current conditions and a forecast for a US zip code from the weather URL in MyNewsApp,
 * in imperial units. parseConditions reads the fields that both responses share. setPlace then
 * adds the city, sunrise, sunset and the place's UTC offset, and the time strings are formatted in
 * that offset, so they show local time at the place. _enabled is a static switch that this class
 * only ever turns on.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Current conditions and 3-hour forecast from the weather service (OpenWeatherMap 2.5).
 */
public class Weather
{
	private static final String TAG = ":Weather:";

	private static final String CURRENT_URL = "weather";
	private static final String FORCAST_URL = "forecast";

	/** Weather service icon code -> drawable name. */
	public static Map<String, String> hmWeatherIcons = new HashMap<String, String>();

	static
	{
		hmWeatherIcons.put("01d", "weather_clear");
		hmWeatherIcons.put("01n", "weather_moon");
		hmWeatherIcons.put("02d", "weather_few");
		hmWeatherIcons.put("02n", "weather_few_night");
		hmWeatherIcons.put("03d", "weather_broken");
		hmWeatherIcons.put("03n", "weather_broken");
		hmWeatherIcons.put("04d", "weather_broken");
		hmWeatherIcons.put("04n", "weather_broken");
		hmWeatherIcons.put("09d", "weather_shower");
		hmWeatherIcons.put("09n", "weather_shower");
		hmWeatherIcons.put("10d", "weather_rain");
		hmWeatherIcons.put("10n", "weather_rain_night");
		hmWeatherIcons.put("11d", "weather_tstorm");
		hmWeatherIcons.put("11n", "weather_tstorm");
		hmWeatherIcons.put("13d", "weather_snow");
		hmWeatherIcons.put("13n", "weather_snow");
		hmWeatherIcons.put("50d", "weather_mist");
		hmWeatherIcons.put("50n", "weather_mist");
	}

	private static boolean _enabled = false;

	private String _name = "";
	private Date _date = null;
	private float _temp = 0;
	private float _minTemp = 0;
	private float _maxTemp = 0;
	private String _description = "";
	private String _icon = "";
	private Date _sunrise = null;
	private Date _sunset = null;
	/**
	 * Stays the device's zone unless setPlace finds a "timezone" value.
	 */
	private TimeZone _timeZone = TimeZone.getDefault();

	public static void setEnabled()
	{
		_enabled = true;
	}

	public static boolean isEnabled()
	{
		return _enabled;
	}

	private static String buildUrl(String path, String zip)
	{
		// For example, zip "10001" with path "weather" gives the base URL followed by
		// "weather?zip=10001,us&units=imperial". The zip is added as given.
		return MyNewsApp.getWeatherURLFormatted() + path + "?zip=" + zip + ",us&units=imperial";
	}

	/**
	 * Reads the fields shared by current conditions and forecast entries: dt, main, weather[0].
	 */
	private static Weather parseConditions(JsonObject json) throws Exception
	{
		Weather weather = new Weather();

		JsonObject main = json.getJsonObject("main");
		// Only the first entry of the "weather" array is read. An empty array throws, and the
		// whole parse fails.
		JsonObject conditions = json.getJsonArray("weather").getJsonObject(0);

		// "dt" is in seconds and Date needs milliseconds, so for example 60 becomes 60000.
		weather._date = new Date(json.getLong("dt") * 1000);
		weather._temp = main.getFloat("temp");
		weather._minTemp = main.getFloat("temp_min");
		weather._maxTemp = main.getFloat("temp_max");
		weather._description = conditions.getString("description", "");
		weather._icon = conditions.getString("icon", "");

		return weather;
	}

	/**
	 * Reads city name, sunrise, sunset and time zone from "sys" (current) or "city" (forecast).
	 */
	private void setPlace(String name, JsonObject sun, JsonObject zoneHolder) throws Exception
	{
		// A null name is stored as "", so getName never returns null.
		_name = name == null ? "" : name;
		_sunrise = new Date(sun.getLong("sunrise") * 1000);
		_sunset = new Date(sun.getLong("sunset") * 1000);
		if (zoneHolder.has("timezone"))
		{
			// The offset is given in seconds, so -18000 becomes -18,000,000 ms, five hours behind
			// UTC. SimpleTimeZone with only a raw offset keeps that offset fixed all year.
			_timeZone = new SimpleTimeZone(zoneHolder.getInt("timezone") * 1000, "");
		}
	}

	public static Weather getCurrentConditions(String zip)
	{
		JsonObject json = Download.streamAsJsonObject(buildUrl(CURRENT_URL, zip), null);
		// A failed download returns null, the same as a parse error.
		if (json == null)
			return null;

		try
		{
			Weather weather = parseConditions(json);
			// In the current-conditions response, sunrise and sunset are under "sys", while "name"
			// and "timezone" are at the top level.
			weather.setPlace(json.getString("name"), json.getJsonObject("sys"), json);
			return weather;
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "Unable to parse current conditions: " + e.getMessage(), false);
			// Any missing required field gives null, never a partly filled object.
			return null;
		}
	}

	/**
	 * Downloads the forecast in 3-hour steps for the coming days.
	 */
	public ArrayList<Weather> getForcast(String zip)
	{
		JsonObject json = Download.streamAsJsonObject(buildUrl(FORCAST_URL, zip), null);
		if (json == null)
			return null;

		ArrayList<Weather> forcast = new ArrayList<Weather>();
		try
		{
			// In the forecast, "city" holds the name, the sun times and the timezone. Every entry
			// gets the same place from it.
			JsonObject city = json.getJsonObject("city");
			JsonArray list = json.getJsonArray("list");

			for (int index = 0; index < list.length(); index++)
			{
				Weather weather = parseConditions(list.getJsonObject(index));
				weather.setPlace(city.getString("name"), city, city);
				forcast.add(weather);
			}
		}
		catch (Exception e)
		{
			Utils.log_e(TAG, "Unable to parse forecast: " + e.getMessage(), false);
			// One unreadable entry throws away the whole forecast and returns null, not the
			// entries already parsed.
			return null;
		}

		return forcast;
	}

	private String format(String pattern, Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// The place's offset is applied here. With -18000, an instant at 20:00 UTC is shown as "3
		// PM" by getTimeString.
		sdf.setTimeZone(_timeZone);
		return sdf.format(date);
	}

	public String getName()
	{
		return _name;
	}

	public Date getDate()
	{
		return _date;
	}

	public float getTemp()
	{
		return _temp;
	}

	public float getMinTemp()
	{
		return _minTemp;
	}

	public float getMaxTemp()
	{
		return _maxTemp;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getIcon()
	{
		return _icon;
	}

	/** Time of this reading at the place, e.g. "3 PM". */
	public String getTimeString()
	{
		return format("h a", _date);
	}

	public String getSunriseString()
	{
		return format("h:mm a", _sunrise);
	}

	public String getSunsetString()
	{
		return format("h:mm a", _sunset);
	}

	public boolean isBeforeSunrise(Date date)
	{
		// Compares instants, so the time zone does not affect the result. Both sun times are set
		// by setPlace before either public factory returns an object.
		return date.before(_sunrise);
	}

	public boolean isBeforeSunset(Date date)
	{
		return date.before(_sunset);
	}
}
