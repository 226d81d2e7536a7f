/*
 * Immutable width-and-height pair that can be written to and rebuilt from a JSON object using the
 * keys "Width" and "Height".
 */
package com.quavazo.mynews360.logic;

import org.json.JSONObject;

public final class Dimensions implements IJsonable
{
	private final int mWidth;

	private final int mHeight;

	public Dimensions(final int width, final int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	@Override
	public String toString()
	{
		// A 1920 by 1080 size prints as "1920x1080".
		return getWidth() + "x" + getHeight();
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject root = null;
		try
		{
			root = new JSONObject();
			root.put("Width", mWidth);
			root.put("Height", mHeight);
		}
		catch (final Exception ignore)
		{
		}

		return root;
	}

	public static Dimensions fromJson(final JSONObject json)
	{
		// Returns null, not an exception, when json is null, a key is missing or a value is not an
		// integer, so callers must check the result.
		try
		{
			final int width = json.getInt("Width");
			final int height = json.getInt("Height");
			return new Dimensions(width, height);
		}
		catch (final Exception ignore)
		{
		}
		return null;
	}
}
