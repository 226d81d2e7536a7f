package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;

/**
 * Severe weather alerts for a zip code, from the publisher server.
 */
public class WeatherAlert
{
	private static final String ALERTS_URL = "weather/alerts/list/";
	private static final String ALERTS_ZIP_URL = "weather/alerts/zip/update/";

	private long _id = -1;
	private String _title = "";
	private String _description = "";

	private static WeatherAlert parse(JsonObject json)
	{
		if(json == null)
			return null;

		WeatherAlert alert = new WeatherAlert();
		try
		{
			alert._id = json.getLong("Id");
			alert._title = json.getString("Title", "");
			alert._description = json.getString("Description", "");
		}
		catch (Exception e)
		{
			return null;
		}

		return alert;
	}

	private static ArrayList<WeatherAlert> parse(JsonArray jsonArray)
	{
		ArrayList<WeatherAlert> alerts = new ArrayList<WeatherAlert>();
		if(jsonArray == null)
			return alerts;

		try
		{
			for (int index = 0; index < jsonArray.length(); index++)
			{
				WeatherAlert alert = parse(jsonArray.getJsonObject(index));

				if(alert != null)
					alerts.add(alert);
			}
		}
		catch (Exception e)
		{
			return alerts;
		}

		return alerts;
	}

	/**
	 * Downloads the active alerts for a zip code. Never null: no alerts or an error give an empty list.
	 */
	public static ArrayList<WeatherAlert> getAlertByZip(String zip)
	{
		Api360 api = new Api360(ALERTS_URL, 1, false, null);
		api.addParam("zip", zip);

		return parse(api.downloadAsJsonArray());
	}

	/**
	 * Tells the server which zip code this user/device wants severe weather pushes for.
	 */
	public static void updateZipCodeForWeatherAlerts(String zip, long userId, String deviceId)
	{
		Api api = new Api360(ALERTS_ZIP_URL, 1, true, DownloadOptions.saveResponse(false));
		api.addParam("zip", zip);
		api.addParam("user_id", userId);
		api.addParam("device_id", deviceId);

		api.download();
	}

	public long getId()
	{
		return _id;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getDescription()
	{
		return _description;
	}
}
