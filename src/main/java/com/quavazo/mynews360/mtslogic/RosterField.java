package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Parses roster column definitions: a label, a value link, a display order, and value and display
 * type codes. The value link is read from "ValueNumber" and is the key that RosterEntry.getValue
 * uses. The array parser skips bad items and sorts the rest by display order.
 */
public class RosterField
{
	private static final String TAG = ":RosterField:";
	private long _id;
	private String _label;
	private int _valueLink,_displayOrder,_valueType,_displayType;

	/**
	 * Any missing or mistyped key is logged and returns null, which the array parser then skips.
	 */
	private static RosterField fromJson(JsonObject jsonObj)
	{
		RosterField field = null;
		try
		{
			field = new RosterField();

			field._id = jsonObj.getLong("Id");
			field._label = jsonObj.getString("Label");
			field._valueLink = jsonObj.getInt("ValueNumber");
			field._displayOrder = jsonObj.getInt("DisplayOrder");
			field._valueType = jsonObj.getInt("ValueType");
			field._displayType = jsonObj.getInt("DisplayType");
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG,"Unable to parse jsonObj: " + ex.getMessage(), ex, false);
			return null;
		}

		return field;
	}

	/**
	 * Null input gives null. An exception outside the per-item parse, such as during iteration,
	 * discards the list and returns null.
	 */
	public static ArrayList<RosterField> fromJson(JsonArray jsonArray)
	{
		ArrayList<RosterField> list = null;
		Comparator<RosterField> comparator = null;

		if (jsonArray == null)
			return null;

		try
		{
			list = new ArrayList<RosterField>();

			for (JsonObject arrayItem : jsonArray)
			{
				RosterField field = null;
				if ((field = RosterField.fromJson(arrayItem)) == null)
					continue;

				list.add(field);
			}

			// Sorts ascending by display order. Equal orders compare as 0, and Collections.sort is
			// stable, so ties keep their JSON order. For example, orders 2, 1, 2 sort to 1, 2, 2,
			// with the two 2s in their original order.
			comparator = new Comparator<RosterField>() {
				@Override
				public int compare(RosterField o1, RosterField o2) {
					if (o1._displayOrder < o2._displayOrder)
						return -1;
					else if (o1._displayOrder > o2._displayOrder)
						return 1;
					return 0;
				}
			};

			Collections.sort(list, comparator);
		}
		catch (Exception ex)
		{
			Utils.log_e(TAG,"Unable to parse jsonArray: " + ex.getMessage(), ex, false);
			return null;
		}
		return list;
	}

	private RosterField()
	{
	}

	public long getId()
	{
		return _id;
	}

    public String getLabel()
	{
		return _label;
	}

    public int getValueLink()
	{
		return _valueLink;
	}

    public int getValueType()
	{
		return _valueType;
	}

	public int getDisplayType() {
		return _displayType;
	}

    /**
     * Returns the label, so a field rendered as a string shows its column label.
     */
    public String toString()
	{
		return _label;
	}
}
