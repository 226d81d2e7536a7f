package com.quavazo.mynews360.logic;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One ad unit: where it goes, its unit id, its size and the custom targeting sent with its request.
 * The unit id and the targeting values may hold %KEY% placeholders that filter() fills in.
 */
public class Ad
{
	private static final String TAG = ":Ad:";

	private String _location;
	private String _unitId;
	private AdSize _size;
	private Map<String, String> _targets;

	public Ad(String unitId, AdSize size)
	{
		this(null, unitId, size, new LinkedHashMap<String, String>());
	}

	private Ad(String location, String unitId, AdSize size, Map<String, String> targets)
	{
		_location = location;
		_unitId = unitId;
		_size = size;
		_targets = targets;
	}

	/**
	 * Parses an element of config.json's "ad_settings", e.g.
	 * {"location": "BannerView", "unit_id": "/1234/app/%CURRENT_TAB%", "width": 320, "height": 50,
	 *  "targets": {"tab": "%CURRENT_TAB%", "team": "%TEAM_NAME%"}}
	 * ("targets" is optional).
	 * @return the ad, or null if the element is not a valid ad
	 */
	public static Ad fromJson(JsonObject json)
	{
		try
		{
			String location = json.getString("location");
			String unitId = json.getString("unit_id");
			if (location == null || unitId == null)
			{
				return null;
			}
			AdSize size = new AdSize(json.getInt("width"), json.getInt("height"));

			Map<String, String> targets = new LinkedHashMap<String, String>();
			JsonObject jsonTargets = json.optJsonObject("targets");
			if (jsonTargets != null)
			{
				Iterator<String> keys = jsonTargets.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					targets.put(key, jsonTargets.optString(key));
				}
			}

			return new Ad(location, unitId, size, targets);
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "Invalid ad: " + ex.getMessage(), false);
			return null;
		}
	}

	/**
	 * @param attrs placeholder (e.g. "%TEAM_NAME%") to value; may be null
	 * @return a copy of this ad with the placeholders in its unit id and targeting values replaced
	 */
	public Ad filter(Map<String, String> attrs)
	{
		Map<String, String> targets = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> target : _targets.entrySet())
		{
			targets.put(target.getKey(), fill(target.getValue(), attrs));
		}

		return new Ad(_location, fill(_unitId, attrs), _size, targets);
	}

	private static String fill(String text, Map<String, String> attrs)
	{
		if (attrs == null)
		{
			return text;
		}

		for (Map.Entry<String, String> attr : attrs.entrySet())
		{
			text = text.replace(attr.getKey(), attr.getValue() == null ? "" : attr.getValue());
		}

		return text;
	}

	/**
	 * @return the request to load this ad with, carrying its targeting
	 */
	public PublisherAdRequest getRequest()
	{
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		for (Map.Entry<String, String> target : _targets.entrySet())
		{
			builder.addCustomTargeting(target.getKey(), target.getValue());
		}

		return builder.build();
	}

	public String getLocation()
	{
		return _location;
	}

	public String getUnitId()
	{
		return _unitId;
	}

	public AdSize getSize()
	{
		return _size;
	}

	public Map<String, String> getTargets()
	{
		return _targets;
	}
}
