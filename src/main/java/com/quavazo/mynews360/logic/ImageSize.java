/*
 * Names the image sizes the app requests, each with an int code used for storage and JSON and a
 * dpi value from toDpi. from maps a code back to its constant, and toJson and fromJson round-trip
 * a size as an object holding that code under "Type".
 */
package com.quavazo.mynews360.logic;

import org.json.JSONObject;

public enum ImageSize
{
	/**
	 * Codes are not in dpi order: the two thumbnails use -1 and -2, and getType and toInt both
	 * return the code.
	 */
	THUMB_10(-1), THUMB_16(-2), SMALL_48(0), MEDIUM_96(1), LARGE_144(2);

	private int					mType;
	/**
	 * Cached because values() builds a new array on every call.
	 */
	private static ImageSize[]	_values	= null;

	ImageSize(int type)
	{
		mType = type;
	}

	public int getType()
	{
		return mType;
	}

	public static ImageSize from(int intValue)
	{
		// Linear search over the cached values
		if (_values == null)
		{
			_values = ImageSize.values();
		}

		for (ImageSize value : _values)
		{
			if (value.mType == intValue)
			{
				return value;
			}
		}

		throw new RuntimeException("Invalid ImageSize: " + intValue); //$NON-NLS-1$
	}

	public int toInt()
	{
		return mType;
	}

	public int toDpi()
	{
		switch (this)
		{
			case THUMB_10:
				return 10;
			case THUMB_16:
				return 16;
			case SMALL_48:
				return 48;
			case MEDIUM_96:
				return 96;
			case LARGE_144:
				return 144;
			default:
				break;
		}

		return 1;
	}

	@Override
	public String toString()
	{
		switch (this)
		{
			case THUMB_10:
				return "10dpi Thumbnail"; //$NON-NLS-1$
			case THUMB_16:
				return "16dpi Thumbnail"; //$NON-NLS-1$
			case SMALL_48:
				return "48dpi Small"; //$NON-NLS-1$
			case MEDIUM_96:
				return "96dpi Medium"; //$NON-NLS-1$
			case LARGE_144:
				return "144dpi Large"; //$NON-NLS-1$
			default:
				break;
		}

		return ""; //$NON-NLS-1$
	}

	public JSONObject toJson()
	{
		JSONObject json = null;
		try
		{
			json = new JSONObject();
			json.put("Type", mType); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			// This won't happen
		}

		return json;
	}

	public static ImageSize fromJson(JSONObject json)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			// A missing key, a non-integer value, or an unknown code that makes from throw all end
			// in a null result.
			return from(json.getInt("Type")); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			// Missing or invalid type
		}

		return null;
	}
}
