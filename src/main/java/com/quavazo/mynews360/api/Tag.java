package com.quavazo.mynews360.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.quavazo.mynews360.logic.TagType;
import com.quavazo.mynews360.logic.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A story tag: links the story to a category, subcategory, publication, access type...
 * JSON: {"Id": 1, "LinkId": 77, "LinkType": 90}
 */
public class Tag
{
	private static final String TAG = ":Tag:";

	private long _id = 0;
	private long _linkId = 0;
	TagType _linkType = null;

	/**
	 * Parses a TagList. The parser must be on the list's START_ARRAY; it is left on the list's END_ARRAY.
	 */
	public static ArrayList<Tag> parse(JsonParser jp)
	{
		if (jp == null)
			return null;

		ArrayList<Tag> tags = new ArrayList<Tag>();
		try
		{
			while (!jp.isClosed())
			{
				JsonToken jsonToken = jp.nextToken();

				if (JsonToken.END_ARRAY.equals(jsonToken))
					break;
				else if (JsonToken.START_OBJECT.equals(jsonToken))
					tags.add(parseTag(jp));
			}
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG, "Invalid TagList: " + ex.getMessage(), false);
		}

		return tags;
	}

	/**
	 * Parses one tag object. The parser must be on its START_OBJECT; it is left on its END_OBJECT.
	 */
	private static Tag parseTag(JsonParser jp) throws IOException
	{
		Tag tag = new Tag();

		while (!jp.isClosed())
		{
			JsonToken jsonToken = jp.nextToken();

			if (JsonToken.END_OBJECT.equals(jsonToken))
				break;
			else if (JsonToken.START_OBJECT.equals(jsonToken) || JsonToken.START_ARRAY.equals(jsonToken))
				jp.skipChildren();
			else if (jsonToken.isScalarValue())
			{
				String fieldName = jp.getCurrentName();

				if ("Id".equals(fieldName)) tag._id = jp.getValueAsLong();
				else if ("LinkId".equals(fieldName)) tag._linkId = jp.getValueAsLong();
				else if ("LinkType".equals(fieldName))
				{
					// TagType.from throws on a type it doesn't know; such a tag keeps a null type
					try { tag._linkType = TagType.from(jp.getValueAsInt()); }
					catch (RuntimeException ex) { Utils.log_e(TAG, "Unknown LinkType: " + jp.getValueAsString(), false); }
				}
			}
		}

		return tag;
	}

	public long getId()
	{
		return _id;
	}

	public long getLinkId()
	{
		return _linkId;
	}
}
