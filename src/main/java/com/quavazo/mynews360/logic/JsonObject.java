/*
 * Parses JSON text through JsonTokener into a map whose nested values are meant to be read back as
 * JsonObject and JsonArray. The typed getters throw when a value has another class, while strings
 * and longs are read leniently with defaults. Two iterators pair each key with its value, read as
 * an array or as an object.
 */
package com.quavazo.mynews360.logic;

import androidx.core.util.Pair;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose getters return JsonObject and JsonArray values, and whose
 * string getters return a fallback for values that aren't strings
 */
public class JsonObject extends JSONObject implements Iterable<Pair<String, JsonArray>>
{
	public JsonObject()
	{
	}

	/**
	 * Parses one value with JsonTokener and copies its top-level entries in; anything other than
	 * an object, such as a top-level array, throws the exception built by JsonArray.typeMismatch.
	 * Nested values are stored as the tokener produced them, so the typed getters below see
	 * whatever classes it built.
	 */
	public JsonObject(JsonTokener readFrom) throws JSONException
	{
		Object object = readFrom.nextValue();
		if (object instanceof JSONObject)
		{
			JSONObject jsonObject = (JSONObject) object;
			Iterator<String> i = jsonObject.keys();
			while (i.hasNext())
			{
				String key = i.next();
				super.put(key, jsonObject.get(key));
			}
		}
		else
		{
			throw JsonArray.typeMismatch(object, "JSONObject");
		}
	}

	public JsonObject(String json) throws JSONException
	{
		this(new JsonTokener(json));
	}

	/**
	 * A missing key throws JSONException from super.get; a non-string value reaches
	 * Utils.parseDate as null.
	 */
	public Calendar getCalendar(String name) throws JSONException, ParseException
	{
		String s = getString(name, null);
		return Utils.parseDate(s);
	}

	public Calendar optCalendar(String name)
	{
		String s = optString(name, null);
		return (s == null) ? null : Utils.tryParseDate(s);
	}
	
	@Override
	public String getString(String name) throws JSONException
	{
		// The base getString turns numbers into text, but here a non-string value gives null, so
		// {"n": 5} yields null for "n"; a missing key still throws.
		return getString(name, null);
	}
	
	public String getString(String name, String defaultValue) throws JSONException
	{
		// Get the object
		Object value = super.get(name);
		
		String result;
		if (value instanceof String)
		{
			result = (String) value;
		}
		else
		{
			// Not null, but not of a type that makes sense
			result = null;
		}
		
		// JSON null is stored as JSONObject.NULL, which is not a String, so it also falls back to
		// defaultValue.
		return (result == null) ? defaultValue : result;
	}
	
	/**
	 * Accepts any Number, truncated by longValue, and numeric strings parsed as a double and then
	 * cast, so "12.9" gives 12 and "1e3" gives 1000. Unparseable strings and other types give
	 * defaultValue, while a missing key throws.
	 */
	public Long getLong(String name, long defaultValue) throws JSONException
	{
		// Get the object
		Object value = get(name);
		Long result;
		
		if (value instanceof Long)
		{
			result = (Long) value;
		}
		else if (value instanceof Number)
		{
			result = ((Number)value).longValue();
		}
		else if (value instanceof String)
		{
			try
			{
				result = (long) Double.parseDouble((String) value);
			}
			catch (Exception e)
			{
				result = null;
			}
		}
		else
		{
			// Not null, but not of a type that makes sense
			result = null;
		}
		
		return (result == null) ? defaultValue : result;
	}
	
	@Override
	public String optString(String name)
	{
		return optString(name, "");
	}
	
	@Override
	public String optString(String name, String fallback)
	{
		// A missing key or JSON null returns fallback; any other value goes to the base optString.
		return (has(name) && !isNull(name)) ? super.optString(name, fallback) : fallback;
	}
	
	public JsonArray getJsonArray(String name) throws JSONException
	{
		return getJSONArray(name);
	}

	@Override
	public JsonArray getJSONArray(String name) throws JSONException
	{
		// Get the object
		Object value = get(name);

		if (!(value instanceof JsonArray))
		{
			// Also thrown for a plain JSONArray, since only JsonArray instances pass this check.
			throw JsonArray.typeMismatch(name, value, "JsonArray");
		}

		return (JsonArray) value;
	}

	public JsonObject getJsonObject(String name) throws JSONException
	{
		return getJSONObject(name);
	}

	@Override
	public JsonObject getJSONObject(String name) throws JSONException
	{
		// Get the object
		Object value = get(name);

		if (!(value instanceof JSONObject))
		{
			throw JsonArray.typeMismatch(name, value, "JsonObject");
		}

		return (JsonObject) value;
	}

	public JsonObject optJsonObject(String name)
	{
		return optJSONObject(name);
	}

	@Override
	public JsonObject optJSONObject(String name)
	{
		Object object = opt(name);
		// opt gives null for a missing key; any value that is not a JsonObject, including a plain
		// JSONObject, also gives null.
		return object instanceof JsonObject ? (JsonObject) object : null;
	}

	public JsonArray optJsonArray(String name)
	{
		return optJSONArray(name);
	}

	@Override
	public JsonArray optJSONArray(String name)
	{
		Object object = opt(name);
		return object instanceof JsonArray ? (JsonArray) object : null;
	}

	public float getFloat(String name) throws JSONException
	{
		// Narrows getDouble, so digits beyond float precision are lost.
		return (float) getDouble(name);
	}

	@Override
	public Iterator<Pair<String, JsonArray>> iterator()
	{
		// A for-each over a JsonObject walks its keys as (key, array) pairs; a key whose value is
		// not a JsonArray makes next() throw a RuntimeException that wraps the JSONException.
		return arrayIterator();
	}

	public Iterator<Pair<String, JsonArray>> arrayIterator()
	{
		return new Iterator<Pair<String, JsonArray>>()
		{
			// Each iterator gets its own key iterator, so separate loops do not share a position.
			Iterator<String> _keys = JsonObject.super.keys();

			@Override
			public boolean hasNext()
			{
				return _keys.hasNext();
			}

			@Override
			public Pair<String, JsonArray> next()
			{
				try
				{
					String key = this._keys.next();
					return new Pair<String, JsonArray>(key, getJsonArray(key));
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

	/**
	 * Works like arrayIterator but pairs each key with getJsonObject, and fails the same way for
	 * values that are not objects.
	 */
	public Iterator<Pair<String, JsonObject>> objectIterator()
	{
		return new Iterator<Pair<String, JsonObject>>()
		{
			Iterator<String> _keys = JsonObject.super.keys();

			@Override
			public boolean hasNext()
			{
				return _keys.hasNext();
			}

			@Override
			public Pair<String, JsonObject> next()
			{
				try
				{
					String key = this._keys.next();
					return new Pair<String, JsonObject>(key, getJsonObject(key));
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
