package com.quavazo.mynews360.logic;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSONTokener whose objects and arrays are read as JsonObject and JsonArray values
 */
public class JsonTokener extends JSONTokener
{
	public JsonTokener(String in)
	{
		super(in);
	}

	/**
	 * The values inside an object or array are read through this method too, so nested
	 * objects and arrays are converted before their parent is.
	 */
	@Override
	public Object nextValue() throws JSONException
	{
		Object value = super.nextValue();

		if (value instanceof JSONObject)
		{
			JSONObject jsonObject = (JSONObject) value;
			JsonObject result = new JsonObject();
			Iterator<String> i = jsonObject.keys();
			while (i.hasNext())
			{
				String key = i.next();
				result.put(key, jsonObject.get(key));
			}
			return result;
		}

		if (value instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray) value;
			JsonArray result = new JsonArray();
			for (int i = 0; i < jsonArray.length(); i++)
			{
				result.put(jsonArray.get(i));
			}
			return result;
		}

		return value;
	}
}
