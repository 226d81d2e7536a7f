package com.quavazo.mynews360.logic;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSONArray whose nested objects and arrays are JsonObject and JsonArray values,
 * iterable over its JsonObject elements
 */
public class JsonArray extends JSONArray implements Iterable<JsonObject>
{
	public JsonArray()
	{
	}

	public JsonArray(JsonTokener readFrom) throws JSONException
	{
		Object object = readFrom.nextValue();
		if (object instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray) object;
			for (int i = 0; i < jsonArray.length(); i++)
			{
				super.put(jsonArray.get(i));
			}
		}
		else
		{
			throw typeMismatch(object, "JSONArray");
		}
	}

	public JsonArray(String json) throws JSONException
	{
		this(new JsonTokener(json));
	}

	/**
	 * The exception to throw when a value isn't of the required type
	 */
	public static JSONException typeMismatch(Object actual, String requiredType)
	{
		if (actual == null)
		{
			return new JSONException("Value is null.");
		}

		return new JSONException("Value " + actual
			+ " of type " + actual.getClass().getName()
			+ " cannot be converted to " + requiredType);
	}

	/**
	 * The exception to throw when the value at an index or name isn't of the required type
	 */
	public static JSONException typeMismatch(Object indexOrName, Object actual, String requiredType)
	{
		if (actual == null)
		{
			return new JSONException("Value at " + indexOrName + " is null.");
		}

		return new JSONException("Value " + actual + " at " + indexOrName
			+ " of type " + actual.getClass().getName()
			+ " cannot be converted to " + requiredType);
	}

	public JsonObject getJsonObject(int index) throws JSONException
	{
		// Get the object
		Object value = get(index);

		if (!(value instanceof JsonObject))
		{
			throw typeMismatch(index, value, "JsonObject");
		}

		return (JsonObject) value;
	}

	/**
	 * @return every element as a string
	 */
	public ArrayList<String> toList() throws JSONException
	{
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < length(); i++)
		{
			list.add(getString(i));
		}

		return list;
	}

	@Override
	public Iterator<JsonObject> iterator()
	{
		return new Iterator<JsonObject>()
		{
			int _index = 0;

			@Override
			public boolean hasNext()
			{
				return _index < length();
			}

			@Override
			public JsonObject next()
			{
				try
				{
					return getJsonObject(_index++);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}
}
