// Stand-in for the publisher's local offers: campaigns with their advertisers and venues (stubs/server/data/offers.json), and per user the offer credit with its reservations and redemptions, which reserve, cancel and redeem change. A user's credit is what a test's own call grants (Accounts.grant(user, "Credit", amount)); nobody has any otherwise.
package com.quavazo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps an in-memory offer ledger and answers the offer apis from it through route. The list, info
 * and credit calls only read. Reserve, redeem and cancel parse an amount and change the per-user
 * transaction lists. Each campaign is rebuilt on every read by campaign(), with its defaults, its
 * dates moved to today's clock and its used credit totalled from all users' transactions. A user's
 * credit is what Accounts has granted, plus the negative values of that user's open reservations
 * and redemptions. Every route call first drops expired reservations, so no answer counts one
 * whose redeem window has closed.
 */
final class Offers
{
	/**
	 * No zone or fraction, so the same pattern both writes and parses the Start, End and Completed
	 * strings.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final int RESERVED = 1;
	private static final int REDEEMED = 2;

	private final StubServer _server;
	private final JSONArray _campaigns;
	private final JSONArray _advertisers;
	private final JSONObject _defaults;
	// Per user id: the open reservations, and the redemptions (each keeps its reservation's id)
	private final Map<Long, List<JSONObject>> _reservations = new HashMap<>();
	private final Map<Long, List<JSONObject>> _redemptions = new HashMap<>();
	/**
	 * Ids for new reservations only; a redemption keeps the id of the reservation it came from.
	 */
	private long _nextId = 9001;

	Offers(StubServer server, JSONObject data) throws JSONException
	{
		_server = server;
		_campaigns = data.getJSONArray("Campaigns");
		_advertisers = data.getJSONArray("Advertisers");
		_defaults = data.getJSONObject("CampaignDefaults");
	}

	synchronized StubServer.Response route(StubServer.Request request, JSONObject portal) throws JSONException
	{
		LocalDateTime now = LocalDateTime.now();
		dropExpired(now);
		long userId = request.longParam("user_id", -1);
		// campaign_id is looked up once for every api; when it is missing, -1 is searched for.
		JSONObject campaign = find(_campaigns, request.longParam("campaign_id", -1));
		switch (request._api)
		{
			case "campaign/get/list":
			{
				// Type 0, the default, keeps campaigns of every type.
				long type = request.longParam("type", 0);
				boolean activeOnly = Boolean.parseBoolean(request.param("activeOnly", "false"));
				JSONArray list = new JSONArray();
				for (int i = 0; i < _campaigns.length(); i++)
				{
					JSONObject shown = campaign(_campaigns.getJSONObject(i), now);
					if (shown.getLong("PortalId") == portal.getLong("PortalId") && (type == 0 || type == shown.getLong("Type"))
						&& (!activeOnly || LocalDateTime.parse(shown.getString("End"), DATE).isAfter(now)))
					{
						list.put(shown);
					}
				}
				return StubServer.json(list);
			}
			case "campaign/get/info":
				return campaign == null ? null : StubServer.json(campaign(campaign, now));
			case "advertiser/get/info":
			{
				JSONObject advertiser = find(_advertisers, request.longParam("advertiser_id", -1));
				return advertiser == null ? null : StubServer.json(advertiser);
			}
			case "credit/get/available":
				// An unknown user id gives null rather than a zero credit; a known user with no
				// grants gets Available 0.
				return _server._accounts.granted(userId, "Credit") == null ? null : StubServer.json(credit(userId, now));
			default:
				break;
		}

		// Reserve (a negative amount), cancel (positive) and redeem (negative) change the user's credit
		double amount;
		try
		{
			// Every call that gets this far needs a numeric amount; a missing one fails here.
			amount = Double.parseDouble(request.param("amount", ""));
		}
		catch (NumberFormatException e)
		{
			return failure("Invalid amount.");
		}
		if (_server._accounts.granted(userId, "Credit") == null)
		{
			return failure("Please sign in to use your credit.");
		}
		// Only campaigns of Type 1 can be reserved, cancelled or redeemed.
		if (campaign == null || campaign.getInt("Type") != 1)
		{
			return failure("This offer can not be reserved.");
		}
		List<JSONObject> reservations = _reservations.computeIfAbsent(userId, id -> new ArrayList<>());
		JSONObject reservation = null;
		for (JSONObject r : reservations)
		{
			if (r.getLong("CampaignId") == campaign.getLong("Id"))
			{
				reservation = r;
			}
		}
		if (request._api.equals("transaction/create/reserve") && amount < 0)
		{
			if (reservation != null)
			{
				return failure("This offer is already reserved.");
			}
			// Example: a user granted 50 who holds a reservation of -20 has 30 available, so
			// reserving -40 on another campaign fails here and -30 succeeds.
			if (-amount > credit(userId, now).getDouble("Available"))
			{
				return failure("You do not have enough credit for this offer.");
			}
			reservations.add(transaction(_nextId++, campaign, amount, now, RESERVED));
			return success();
		}
		if (reservation == null)
		{
			return failure("You have no reservation for this offer.");
		}
		if (request._api.equals("transaction/create/redeem"))
		{
			// A reservation's Value is negative, so -Value is the reserved amount. With -20
			// reserved, a redeem of -15 passes, while -25 or any amount of 0 or more fails.
			if (amount >= 0 || -amount > -reservation.getDouble("Value"))
			{
				return failure("The amount is more than your reserved credit.");
			}
			// What is not redeemed of the reservation goes back to the credit
			_redemptions.computeIfAbsent(userId, id -> new ArrayList<>()).add(transaction(reservation.getLong("Id"), campaign, amount, now, REDEEMED));
		}
		// Every other call that reaches here, cancel among them, only drops the reservation. For a
		// redeem, the redemption now holds the spent part, so in the -20/-15 example the other 5
		// returns to the credit.
		reservations.remove(reservation);
		return success();
	}

	/** A campaign as the app gets it: its dates from today's clock, and the credit that users hold on it. */
	private JSONObject campaign(JSONObject data, LocalDateTime now) throws JSONException
	{
		// Copies the defaults through their text, so the campaign's own keys override them without
		// changing _defaults or the data.
		JSONObject campaign = new JSONObject(_defaults.toString());
		for (Iterator<String> keys = data.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			campaign.put(key, data.get(key));
		}
		// The daily hours are all day, or given in hours from the current hour
		JSONArray hours = data.optJSONArray("Hours");
		// Example: at 14:37 with Hours [2, 5], the campaign opens at 16:00 and closes at 19:00;
		// without Hours it runs from 00:00 to 23:59. Only the time of day is kept, so an offset
		// past midnight wraps round.
		LocalDateTime hour = now.withMinute(0).withSecond(0).withNano(0);
		LocalDateTime opens = hours == null ? hour.withHour(0) : hour.plusHours(hours.getLong(0));
		LocalDateTime closes = hours == null ? hour.withHour(23).withMinute(59) : hour.plusHours(hours.getLong(1));
		LocalDate today = now.toLocalDate();
		// StartDays and EndDays count days from today.
		campaign.put("Start", today.plusDays(data.getLong("StartDays")).atTime(opens.toLocalTime()).format(DATE));
		campaign.put("End", today.plusDays(data.getLong("EndDays")).atTime(closes.toLocalTime()).format(DATE));

		double used = 0;
		long redemptions = 0;
		// Sums the transactions of all users on this campaign. Values are negative, so subtracting
		// them gives a positive used amount, and only redemptions raise the count.
		for (Map<Long, List<JSONObject>> transactions : List.of(_reservations, _redemptions))
		{
			for (List<JSONObject> list : transactions.values())
			{
				for (JSONObject transaction : list)
				{
					if (transaction.getLong("CampaignId") == data.getLong("Id"))
					{
						used -= transaction.getDouble("Value");
						redemptions += transaction.getInt("Type") == REDEEMED ? 1 : 0;
					}
				}
			}
		}
		// Example: with Budget 100, one reservation of -20 and one redemption of -15, UsedCredit
		// is 35, AvailableCredit 65 and UsedRedemptions 1.
		return campaign.put("UsedCredit", used).put("AvailableCredit", data.optDouble("Budget", 0) - used).put("UsedRedemptions", redemptions);
	}

	/** The user's credit for this calendar year: what was granted, less what is reserved and redeemed. */
	private JSONObject credit(long userId, LocalDateTime now) throws JSONException
	{
		double available = 0;
		// The user must exist, since a null here would throw; route checks granted before each
		// call.
		JSONArray granted = _server._accounts.granted(userId, "Credit");
		for (int i = 0; i < granted.length(); i++)
		{
			available += granted.getDouble(i);
		}
		JSONArray reservations = new JSONArray(_reservations.getOrDefault(userId, List.of()));
		JSONArray redemptions = new JSONArray(_redemptions.getOrDefault(userId, List.of()));
		for (JSONArray transactions : new JSONArray[] { reservations, redemptions })
		{
			for (int i = 0; i < transactions.length(); i++)
			{
				available += transactions.getJSONObject(i).getDouble("Value");
			}
		}
		// The reported period runs from 1 January 00:00:00 to 31 December 23:59:59 of the current
		// year, but the transactions summed above are not filtered by it.
		LocalDate year = now.toLocalDate().withDayOfYear(1);
		return new JSONObject()
			.put("Available", available)
			.put("Start", year.atStartOfDay().format(DATE))
			.put("End", year.plusYears(1).atStartOfDay().minusSeconds(1).format(DATE))
			.put("Reservations", reservations)
			.put("Transactions", redemptions);
	}

	/** A reservation that outlives its campaign's redeem window is dropped, which gives its credit back. */
	private void dropExpired(LocalDateTime now) throws JSONException
	{
		for (List<JSONObject> reservations : _reservations.values())
		{
			for (Iterator<JSONObject> i = reservations.iterator(); i.hasNext(); )
			{
				JSONObject reservation = i.next();
				// RedeemWindow is in hours and may be fractional; 1.5 gives 5400 seconds. A
				// reservation whose Completed time plus the window is not after now is removed.
				long window = (long) (find(_campaigns, reservation.getLong("CampaignId")).getDouble("RedeemWindow") * 3600);
				if (!LocalDateTime.parse(reservation.getString("Completed"), DATE).plusSeconds(window).isAfter(now))
				{
					i.remove();
				}
			}
		}
	}

	private static JSONObject transaction(long id, JSONObject campaign, double value, LocalDateTime now, int type) throws JSONException
	{
		// Value keeps the sign it is given, which is negative for reservations and redemptions.
		return new JSONObject().put("Id", id).put("CampaignId", campaign.getLong("Id")).put("Value", value).put("Completed", now.format(DATE)).put("Type", type);
	}

	private static JSONObject find(JSONArray items, long id) throws JSONException
	{
		// Returns the first item whose Id matches, or null if there is none.
		for (int i = 0; i < items.length(); i++)
		{
			if (items.getJSONObject(i).getLong("Id") == id)
			{
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private static StubServer.Response success() throws JSONException
	{
		return StubServer.json(new JSONObject().put("Success", true).put("Error", JSONObject.NULL));
	}

	private static StubServer.Response failure(String error) throws JSONException
	{
		return StubServer.json(new JSONObject().put("Success", false).put("Error", error));
	}
}
