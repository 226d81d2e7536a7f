/*
 * Models one credit transaction against a campaign, parsed from server JSON. It exposes the value
 * as a magnitude, so the negative amounts sent by `Offer.redeem` and `Offer.reserve` read as
 * positive, and it formats that value with the shared currency settings in `Offer`. Instances are
 * only filled through `parse`.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;

public class Transaction {
	private static final String TAG = ":Offers:Trans:";

	protected long _id;

	protected long _offerId;

	protected TransactionType _type;

	protected double _value;

	protected Calendar _completedDate;

	/**
	 * All five keys are required: a missing key, or a type number outside `TransactionType`,
	 * throws inside the try and gives null.
	 */
	public static Transaction parse(JsonObject o)
	{
		if (o == null)
			return null;

		Transaction t = new Transaction();

		long id;
		long offerId;
		double value;
		Calendar completedDate;
		TransactionType type = TransactionType.NONE;

		try {
			id = o.getLong("Id");
			offerId = o.getLong("CampaignId");
			value = o.getDouble("Value");
			completedDate = o.getCalendar("Completed");
			type = TransactionType.from(o.getLong("Type"));
		}
		catch(Exception ex) {
			return null;
		}

		t._id = id;
		t._offerId = offerId;
		t._value = value;
		t._completedDate = completedDate;
		t._type = type;

		return t;
	}

	/**
	 * Same policy as `Offer.parse(JsonArray)`: a null element or any exception discards the whole
	 * list, while rejected items are just skipped.
	 */
	public static ArrayList<Transaction> parse(JsonArray a)
	{
		if (a == null)
			return null;

		ArrayList<Transaction> trans = new ArrayList<Transaction>();

		try {
			for (int i = 0; i < a.length(); i++) {
				JsonObject o = a.getJsonObject(i);
				if (o == null)
					return null;

				Transaction t = parse(o);

				if (t != null)
					trans.add(t);
			}
		}
		catch(Exception ex) {
			return null;
		}

		return trans;
	}

	public long getId()
	{
		return _id;
	}

	public long getOfferId()
	{
		return _offerId;
	}

	/**
	 * Example: a stored -25.0 returns 25.0.
	 */
	public double getValue()
	{
		return Math.abs(_value);
	}

	public String getValueFormatted()
	{
		return Offer.format(Math.abs(_value));
	}

	public Calendar getCompletedDate()
	{
		return (Calendar)_completedDate.clone();
	}

	public TransactionType getType()
	{
		return _type;
	}
}
