/*
 * Models one campaign offer from the 360 API and keeps the app-wide offer state. `downloadOffers`
 * fetches the active list, filters it, loads each advertiser, sets the static availability flags
 * and stores the result in `_offers`. The visibility queries then combine `_offers` with a set of
 * triggered-offer hashes kept in the "offer_settings" preferences, so `downloadOffers` must
 * succeed before any of them return offers. `redeem`, `reserve` and `cancel` post transactions for
 * one offer, and a static prefix, suffix and money flag control how every amount, including
 * transaction values, is formatted.
 */
package com.quavazo.mynews360.logic.offers;

import android.content.SharedPreferences;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class Offer implements Serializable {
	private static final String TAG = ":Offer:";

	/***************************************
	 * Offer availability flags.
	 ***************************************/
	public static boolean HasOffers;

	/**
	 * Static flags are written only by `downloadOffers`, which clears them and then sets each one
	 * when at least one kept offer has the matching type; they stay false until a download
	 * succeeds.
	 */
	public static boolean HasSubscriberPerks;

	public static boolean HasInflux;

	public static boolean HasGeoTargeted;

	/***************************************
	 * Fields.
	 ***************************************/
	protected long _id;

	protected long _advertiserId;

	protected Advertiser _advertiser;

	protected String _name;

	protected Calendar _startDate;

	protected Calendar _endDate;

	/**
	 * When set, this replaces `_endDate` as the effective end of a triggered offer in
	 * `getEndDate`, `getTodaysEndDate` and `getTriggeredOffers`.
	 */
	protected Calendar _offerWindow;

	/**
	 * Holds 0 when the server sends no OfferWindow.
	 */
	protected long _offerWindowEpoch;

	protected Type _type;

	protected String _description;

	protected String _influxPushMessage;

	protected String _passcode;

	protected PassCodeType _passType;

	protected double _redemptionValue;

	protected double _redeemWindow;

	protected boolean _partialCreditRedemption;

	protected double _usedCredit;

	protected double _availableCredit;

	protected long _numberOfRedemptions;

	protected long _usedRedemptions;

	protected String _campaignTypeString;

	protected long _influxPromotionsAllowed;

	protected long _influxPromotionsUsed;

	protected long _influxPromotionsAvailable;

	protected double _geoRadiusMiles;

	/**
	 * Offer-specific venues; `getGeoVenues` falls back to the advertiser's locations when this is
	 * null or empty.
	 */
	protected ArrayList<Location> _venues;

	/***************************************
	 * Private Constructor.
	 ***************************************/
	private Offer()
	{

	}

	/***************************************
	 * Data.
	 ***************************************/
	private static final String OFFER_LIST_URL = "campaign/get/list/";

	private static final String OFFER_SINGLE_URL = "campaign/get/info/";

	private static final String REDEEM_URL = "transaction/create/redeem/";

	private static final String RESERVE_URL = "transaction/create/reserve/";

	/**
	 * Holds the last filtered list from `downloadOffers` and stays null until the first successful
	 * download; every static query returns an empty list or only preference-free results while it
	 * is null.
	 */
	private static ArrayList<Offer> _offers;

	/***************************************
	 * Json functions.
	 ***************************************/
	private static Offer parse(JsonObject o)
	{
		// Every field except OfferWindow is required: any missing or mistyped key, or a type
		// number outside `PassCodeType`, throws inside the try, is logged and yields null. Values
		// go into locals first, so a half-read offer is never returned.
		if (o == null)
			return null;

		Offer offer = new Offer();

		long id;
		long advertiserId;
		String name;
		Calendar startDate;
		Calendar endDate;
		Calendar offerWindow;
		Type type = Type.NONE;
		String description;
		String influxPushMessage;
		String passcode;
		PassCodeType passType = PassCodeType.NONE;
		double redemptionValue;
		double redeemWindow;
		double usedCredit;
		long numberOfRedemptions;
		long usedRedemptions;
		long influxPromotionsAllowed;
		long influxPromotionsUsed;
		double geoRadius;
		boolean partialCreditRedemption;
		String campaignTypeString;
		double availableCredit;
		long influxPromotionsAvailable;
		ArrayList<Location> venues;

		try {
			id = o.getLong("Id");
			advertiserId = o.getLong("AdvertiserId");
			name = o.getString("Name");
			startDate = o.getCalendar("Start");
			endDate = o.getCalendar("End");
			offerWindow = o.optCalendar("OfferWindow");
			type = Type.from(o.getLong("Type"));
			description = o.getString("Description");
			influxPushMessage = o.getString("InfluxPushMessage");
			passcode = o.getString("Passcode");
			passType = PassCodeType.from(o.getLong("PassType"));
			redemptionValue = o.getDouble("RedemptionValue");
			redeemWindow = o.getDouble("RedeemWindow");
			usedCredit = o.getDouble("UsedCredit");
			numberOfRedemptions = o.getLong("NumberOfRedemptions");
			usedRedemptions = o.getLong("UsedRedemptions");
			influxPromotionsAllowed = o.getLong("InfluxPromotionsAllowed");
			influxPromotionsUsed = o.getLong("InfluxPromotionsUsed");
			geoRadius = o.getDouble("GeoRadius");
			partialCreditRedemption = o.getBoolean("PartialCreditRedemption");
			campaignTypeString = o.getString("CampaignTypeString");
			availableCredit = o.getDouble("AvailableCredit");
			influxPromotionsAvailable = o.getLong("InfluxPromotionsAvailable");
			venues = Location.parse(o.getJsonArray("GeoVenues"));
		}
		catch(Exception ex) {
			Utils.log_e(TAG, "parseError: " + ex.getMessage(), false);
			return null;
		}

		offer._id = id;
		offer._advertiserId = advertiserId;
		offer._name = name;
		offer._startDate = startDate;
		offer._endDate = endDate;
		offer._offerWindow = offerWindow;
		// Example: a window of 1 Jan 1970 00:00:10 UTC stores 10000; no window stores 0.
		offer._offerWindowEpoch = offerWindow != null ? offerWindow.getTimeInMillis() : 0;
		offer._type = type;
		offer._description = description;
		offer._influxPushMessage = influxPushMessage;
		offer._passcode = passcode;
		offer._passType = passType;
		offer._redemptionValue = redemptionValue;
		offer._redeemWindow = redeemWindow;
		offer._usedCredit = usedCredit;
		offer._numberOfRedemptions = numberOfRedemptions;
		offer._usedRedemptions = usedRedemptions;
		offer._influxPromotionsAllowed = influxPromotionsAllowed;
		offer._influxPromotionsUsed = influxPromotionsUsed;
		offer._geoRadiusMiles = geoRadius;
		offer._partialCreditRedemption = partialCreditRedemption;
		offer._campaignTypeString = campaignTypeString;
		offer._availableCredit = availableCredit;
		offer._influxPromotionsAvailable = influxPromotionsAvailable;
		offer._venues = venues;

		return offer;
	}

	/**
	 * Returns null for a null array, for any null element, or on any thrown exception, which
	 * discards the whole list. Elements that `parse` rejects are skipped, and an empty array gives
	 * an empty list.
	 */
	private static ArrayList<Offer> parse(JsonArray a)
	{
		if (a == null)
			return null;

		ArrayList<Offer> offers = new ArrayList<Offer>();

		try {
			for (int i = 0; i < a.length(); i++) {
				JsonObject o = a.getJsonObject(i);
				if (o == null)
					return null;

				Offer offer = parse(o);
				if (offer != null)
					offers.add(offer);
			}
		}
		catch(Exception ex) {
			return null;
		}

		return offers;
	}

	/***************************************
	 * Server Calls.
	 ***************************************/
	public static void downloadOffers()
	{
		// Wraps the download in `Utils.performCache`, so the list, flags and `_offers` change only
		// when the performer runs and returns non-null. A null download or parse returns null and
		// leaves the previous state untouched.
		Utils.performCache(19836445L, 20000L, true,
			new Utils.iCachePerformer<ArrayList<Offer>>() {
				@Override
				public ArrayList<Offer> perform()
				{
					Api api = new Api360(OFFER_LIST_URL, true);
					api.addParam("type", 0);
					api.addParam("activeOnly", "true");

					JsonArray a = api.downloadAsJsonArray();
					if (a == null)
						return null;

					ArrayList<Offer> offers = parse(a);
					if (offers == null)
						return null;

					// Remove instant influx and expired redemption/used influx offers.
					for (int i = offers.size() - 1; i >= 0; i--)
						if (offers.get(i)._type == Type.INSTANT_INFLUX)
							offers.remove(i);
						else if (offers.get(i)._type == Type.REDEMPTION || offers.get(i)._type == Type.USED_INFLUX)
							if (offers.get(i)._endDate.getTimeInMillis() < System.currentTimeMillis())
								offers.remove(i);

					HasSubscriberPerks = false;
					HasInflux = false;
					HasGeoTargeted = false;
					// `HasOffers` is computed after filtering, so a list of only instant-influx
					// offers counts as none.
					HasOffers = (offers.size() > 0);

					// Download advertisers into offers.
					for (Offer offer : offers) {
						// Each advertiser download is a separate network call made one after
						// another, before the list is published.
						offer.downloadAdvertiser();

						// Set availability flags for the offer type.
						if (offer.getType() == Type.REDEMPTION)
							HasSubscriberPerks = true;
						if (offer.getType() == Type.USED_INFLUX)
							HasInflux = true;
						if (offer.getType() == Type.GEO_TARGETING)
							HasGeoTargeted = true;
					}

					// `_offers` is assigned only after advertisers and flags are complete, so
					// queries never see a partly filled list.
					_offers = offers;

					return offers;
				}
			});
	}

	/**
	 * Fetches one campaign with its advertiser. The result is not added to `_offers`, so it is not
	 * visible to the triggered or visible queries unless an equal offer is already there. Returns
	 * null on a download or parse failure.
	 */
	public static Offer downloadOffer(long offerId)
	{
		Api api = new Api360(OFFER_SINGLE_URL, true);
		api.addParam("campaign_id", offerId);

		JsonObject j = api.downloadAsJsonObject();
		if (j == null)
			return null;

		Offer offer = parse(j);
		if (offer != null)
			offer.downloadAdvertiser();

		return offer;
	}

	/**
	 * Memoised: once the advertiser loads, later calls return it without a network call. A null
	 * result leaves `_advertiser` null, so the next call tries again.
	 */
	private Advertiser downloadAdvertiser()
	{
		if (_advertiser != null)
			return _advertiser;

		_advertiser = Advertiser.downloadAdvertiser(_advertiserId);
		return _advertiser;
	}

	/***************************************
	 * Overrides for object.
	 ***************************************/
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof Offer))
			return false;

		Offer offer = (Offer)o;

		// Uses the same fields as `hashCode`, so an offer with changed dates or window is no
		// longer equal to the stored one, even with the same id.
		return _id == offer._id
				&& _type.ordinal() == offer._type.ordinal()
				&& Utils.compare(_startDate, offer._startDate)
				&& Utils.compare(_endDate, offer._endDate)
				&& Utils.compare(_offerWindow, offer._offerWindow);
	}

	/**
	 * Stored trigger markers are these hashes as decimal strings, so changing the fields or the
	 * constant here orphans every saved trigger. The int arithmetic wraps on overflow.
	 */
	@Override
	public int hashCode()
	{
		int hash = 8521;
		hash = hash * 8521 + Utils.hashCode(_id);
		hash = hash * 8521 + Utils.hashCode(_startDate);
		hash = hash * 8521 + Utils.hashCode(_endDate);
		hash = hash * 8521 + Utils.hashCode(_offerWindow);
		hash = hash * 8521 + _type.ordinal();
		return hash;
	}

	/***************************************
	 * Functions.
	 ***************************************/
	public OfferResponse redeem(double amount)
	{
		// The amount is always sent negative: abs then a leading "-", so 5 and -5 both become
		// "-5.0". Returns null if the download or `OfferResponse.parse` fails.
		Api api = new Api360(REDEEM_URL, 1, true, DownloadOptions.saveResponse(false));
		api.addParam("user_id", User.getUserId());
		api.addParam("campaign_id", _id);
		api.addParam("amount", "-" + String.valueOf(Math.abs(amount)));

		JsonObject j = api.downloadAsJsonObject();

		return OfferResponse.parse(j);
	}

	/**
	 * Sends the same negated amount as `redeem`, but to the reserve endpoint.
	 */
	public OfferResponse reserve(double amount)
	{
		Api api = new Api360(RESERVE_URL, 1, true, DownloadOptions.saveResponse(false));
		api.addParam("user_id", User.getUserId());
		api.addParam("campaign_id", _id);
		api.addParam("amount", "-" + String.valueOf(Math.abs(amount)));

		JsonObject j = api.downloadAsJsonObject();

		return OfferResponse.parse(j);
	}

	/**
	 * Posts to the reserve endpoint with a positive amount, so 5 and -5 both send "5.0", the
	 * opposite sign of `reserve`.
	 */
	public OfferResponse cancel(double amount)
	{
		Api api = new Api360(RESERVE_URL, 1, true, DownloadOptions.saveResponse(false));
		api.addParam("user_id", User.getUserId());
		api.addParam("campaign_id", _id);
		api.addParam("amount", String.valueOf(Math.abs(amount)));

		JsonObject j = api.downloadAsJsonObject();

		return OfferResponse.parse(j);
	}

	/***************************************
	 * Static functions.
	 * Offer trigger lock needed for pref file.
	 ***************************************/
	private static final Object TRIGGER_OFFERS_LOCK = new Object();

	/**
	 * Starts from every unexpired triggered offer of any type, then adds REDEMPTION and
	 * USED_INFLUX offers whose start is not later than now and whose end is later than now.
	 * `contains` relies on `equals`, so an offer already triggered is not added twice.
	 */
	public static ArrayList<Offer> getAllVisibleOffers()
	{
		ArrayList<Offer> toReturn = getTriggeredOffers(null, false);
		if (_offers == null)
			return toReturn;

		for (Offer offer: _offers)
			if (offer._type == Type.REDEMPTION || offer._type == Type.USED_INFLUX)
				if (!toReturn.contains(offer)
					&& offer._startDate.getTimeInMillis() <= System.currentTimeMillis()
					&& offer._endDate.getTimeInMillis() > System.currentTimeMillis())
					toReturn.add(offer);

		return toReturn;
	}

	/**
	 * Lists geo offers whose start hour and minute have not yet come today and whose campaign has
	 * not ended, excluding triggered ones. Example: start 09:30 and now 08:00 gives inactive.
	 */
	public static ArrayList<Offer> getInactiveGeoOffers()
	{
		if (_offers == null || !HasGeoTargeted)
			return new ArrayList<Offer>();

		ArrayList<Offer> toReturn = new ArrayList<Offer>();
		ArrayList<Offer> triggered = getTriggeredGeoOffers();
		long curTimeMillis = System.currentTimeMillis();

		for (Offer offer: _offers)
			if (offer.getType() == Type.GEO_TARGETING)
				if (curTimeMillis < offer.getTodaysStartDate().getTimeInMillis()
					&& curTimeMillis < offer._endDate.getTimeInMillis())
					if (!triggered.contains(offer))
						toReturn.add(offer);

		return toReturn;
	}

	/**
	 * Lists untriggered geo offers now inside both the overall start and end dates and today's
	 * daily start-to-end span. `getTodaysEndDate` reads preferences again for each geo offer.
	 */
	public static ArrayList<Offer> getActiveGeoOffers()
	{
		if (_offers == null || !HasGeoTargeted)
			return new ArrayList<Offer>();

		ArrayList<Offer> toReturn = new ArrayList<Offer>();
		ArrayList<Offer> triggered = getTriggeredGeoOffers();
		long curTimeMillis = System.currentTimeMillis();

		for (Offer offer: _offers)
			if (offer.getType() == Type.GEO_TARGETING)
				if (curTimeMillis >= offer.getTodaysStartDate().getTimeInMillis()
					&& curTimeMillis >= offer._startDate.getTimeInMillis()
					&& curTimeMillis < offer._endDate.getTimeInMillis())
					if (curTimeMillis < offer.getTodaysEndDate().getTimeInMillis())
						if (!triggered.contains(offer))
							toReturn.add(offer);

		return toReturn;
	}
	/**
	 * Filters `getTriggeredOffers` to GEO_TARGETING, so expired triggers are already gone.
	 */
	public static ArrayList<Offer> getTriggeredGeoOffers()
	{
		ArrayList<Offer> offers = getTriggeredOffers(null, false);
		ArrayList<Offer> toReturn = new ArrayList<Offer>();

		for (Offer offer: offers)
			if (offer._type == Type.GEO_TARGETING)
				toReturn.add(offer);

		return toReturn;
	}

	/**
	 * Reads the stored hash strings and maps each one to the first offer in `_offers` with the
	 * same `hashCode`. It keeps the offer only while its window, or its end date when there is no
	 * window, is later than now. Hashes with no live match go into `invalidSet` when one is given,
	 * but unparseable strings are only logged and skipped. With `removeInvalid`, the stored set is
	 * rewritten to hold only the returned offers' hashes.
	 */
	public static ArrayList<Offer> getTriggeredOffers(Set<Integer> invalidSet, boolean removeInvalid)
	{
		if (_offers == null)
			return new ArrayList<Offer>();

		// The lock serialises this read and rewrite with `triggerGeoOffer`, so two threads cannot
		// each write back a set that drops the other's change.
		synchronized(TRIGGER_OFFERS_LOCK) {

			final String TRIGGERED_OFFERS_KEY = "triggeredOffers";

			SharedPreferences offerSettings = MyNewsApp.getSharedPreferences("offer_settings");
			SharedPreferences.Editor editor = offerSettings.edit();

			// Get the set of triggered offer hashes.
			HashSet<String> hashStrings = new HashSet<String>(offerSettings.getStringSet(TRIGGERED_OFFERS_KEY, new HashSet<String>()));

			ArrayList<Offer> toReturn = new ArrayList<Offer>();

			// Convert all hashes to offers.
			for (String hashString : hashStrings) {
				int hash;
				boolean inner = false;

				try {
					hash = Integer.parseInt(hashString);
				}
				catch(Exception ex) {
					Utils.log_e(TAG, "Invalid trigger hash - " + ex.getMessage(), ex, false);
					continue;
				}

				for (Offer offer: _offers)
					if (offer.hashCode() == hash) {
						Calendar endDate = offer._offerWindow != null ? offer._offerWindow : offer._endDate;
						if (endDate.getTimeInMillis() > System.currentTimeMillis()) {
							toReturn.add(offer);
							inner = true;
						}
						break;
					}

				if (invalidSet != null && !inner)
					invalidSet.add(hash);
			}

			if (removeInvalid) {
				HashSet<String> offerStrings = new HashSet<String>();
				for (Offer offer: toReturn)
					offerStrings.add(Integer.toString(offer.hashCode()));
				editor.putStringSet(TRIGGERED_OFFERS_KEY, offerStrings);
				editor.commit();
			}

			return toReturn;
		}
	}

	/**
	 * Adds this offer's hash to the stored set under the shared lock. Adding the same offer twice
	 * leaves one entry, and `commit` writes synchronously.
	 */
	public static void triggerGeoOffer(Offer offer)
	{
		synchronized(TRIGGER_OFFERS_LOCK) {
			final String TRIGGERED_OFFERS_KEY = "triggeredOffers";

			SharedPreferences offerSettings = MyNewsApp.getSharedPreferences("offer_settings");
			SharedPreferences.Editor editor = offerSettings.edit();

			HashSet<String> offerIds = new HashSet<String>(offerSettings.getStringSet(TRIGGERED_OFFERS_KEY, new HashSet<String>()));
			offerIds.add(Integer.toString(offer.hashCode()));

			editor.putStringSet(TRIGGERED_OFFERS_KEY, offerIds);
			editor.commit();
		}
	}

	/**
	 * Influx triggers share the geo trigger storage and hash scheme, so `getTriggeredOffers`
	 * treats both alike.
	 */
	public static void triggerInfluxOffer(Offer offer)
	{
		triggerGeoOffer(offer);
	}

	public static boolean hasVisibleOffers()
	{
		return getAllVisibleOffers().size() > 0;
	}

	/***************************************
	 * Property functions.
	 ***************************************/
	public ArrayList<Location> getGeoVenues()
	{
		// Returns the internal list itself, not a copy, so callers must not modify it. With no
		// venues and no advertiser locations, a new empty list is returned.
		if (_venues != null && _venues.size() > 0)
			return _venues;
		if (_advertiser != null && _advertiser._locations != null && _advertiser._locations.size() > 0)
			return _advertiser._locations;

		return new ArrayList<Location>();
	}

	/**
	 * Calls `getGeoVenues` and `hashCode`, and assumes both dates are non-null, which holds for
	 * any offer built by `parse`.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("Id: " + _id);
		sb.append(", Hash: " + hashCode());
		sb.append(", Name: " + _name);
		sb.append(", Type: " + _type);
		sb.append(", Advertiser: " + (_advertiser == null ? "N/A" : _advertiser.getName()));
		sb.append(", StartDate: " + _startDate.getTime());
		sb.append(", EndDate: " + _endDate.getTime());
		sb.append(", Window: " + (_offerWindow != null ? _offerWindow.getTime() : "N/A"));
		sb.append(", GeoRadiusMiles: " + _geoRadiusMiles);

		sb.append(", Venues: ");
		for (Location venue : getGeoVenues())
			sb.append("(" + venue.toString() + ")");

		return sb.toString();
	}


	public long getId()
	{
	    return _id;
    }

	public Advertiser getAdvertiser()
	{
		return _advertiser;
	}

	/**
	 * Prefers the advertiser's name unless `Utils.isNEW` reports it, and otherwise falls back to
	 * the campaign name.
	 */
	public String getName()
	{
		if (_advertiser != null && !Utils.isNEW(_advertiser.getName()))
			return _advertiser.getName();
		return _name;
	}

	/**
	 * Cloned so callers cannot change the offer's stored date.
	 */
	public Calendar getStartDate()
	{
	    return (Calendar)_startDate.clone();
    }

	/**
	 * Today's date with the start's hour and minute; seconds and milliseconds come from the
	 * current time. Example: start 09:30 and now 14:12:05 give today 09:30:05.
	 */
	public Calendar getTodaysStartDate() {
		Calendar todaysTime = Calendar.getInstance();
		todaysTime.set(Calendar.HOUR_OF_DAY, _startDate.get(Calendar.HOUR_OF_DAY));
		todaysTime.set(Calendar.MINUTE, _startDate.get(Calendar.MINUTE));
		return todaysTime;
	}

	/**
	 * A triggered offer with a window ends at that window. Otherwise the result is today with the
	 * end's hour and minute, built the same way as `getTodaysStartDate`.
	 */
	public Calendar getTodaysEndDate() {
		if (_offerWindow != null && getTriggeredGeoOffers().contains(this))
			return (Calendar)_offerWindow.clone();

		Calendar todaysTime = Calendar.getInstance();
		todaysTime.set(Calendar.HOUR_OF_DAY, _endDate.get(Calendar.HOUR_OF_DAY));
		todaysTime.set(Calendar.MINUTE, _endDate.get(Calendar.MINUTE));
		return todaysTime;
	}

	/**
	 * Same rule as `getTodaysEndDate`, but checks triggers of any type, and the fallback is the
	 * full end date.
	 */
	public Calendar getEndDate()
	{
		if (_offerWindow != null && getTriggeredOffers(null, false).contains(this))
			return (Calendar)_offerWindow.clone();
		return (Calendar)_endDate.clone();
	}

	public Type getType()
	{
		return _type;
	}

	public String getDescription() {
		return _description;
	}

	public String getInfluxPushMessage() {
		return _influxPushMessage;
	}

	public String getPasscode() {
		return _passcode;
	}

	public PassCodeType getPassType() {
		return _passType;
	}

	public double getRedemptionValue() {
		return _redemptionValue;
	}

	public String getRedemptionValueFormatted()
	{
		return format(_redemptionValue);
	}

	public double getRedeemWindow() {
		return _redeemWindow;
	}

	public double getUsedCredit() {
		return _usedCredit;
	}

	public long getNumberOfRedemptions() {
		return _numberOfRedemptions;
	}

	public long getUsedRedemptions() {
		return _usedRedemptions;
	}

	public long getInfluxPromotionsAllowed() {
		return _influxPromotionsAllowed;
	}

	public long getInfluxPromotionsUsed() {
		return _influxPromotionsUsed;
	}

	public double getGeoRadiusMiles() {
		return _geoRadiusMiles;
	}

	/**
	 * Uses 1609.344 metres per international mile, so 2 miles gives 3218.688.
	 */
	public double getGeoRadiusMeters() {
		return _geoRadiusMiles * 1609.344;
	}

	public boolean allowsPartialCreditRedemption() {
		return _partialCreditRedemption;
	}

	public String getCampaignTypeString() {
		return _campaignTypeString;
	}

	public double getAvailableCredit()
	{
		return _availableCredit;
	}

	public String getAvailableCreditFormatted()
	{
		return format(_availableCredit);
	}

	public long getInfluxPromotionsAvailable()
	{
		return _influxPromotionsAvailable;
	}

	/***************************************
	 * Formatting.
	 ***************************************/
	private static String _prefix = "";

	/**
	 * Prefix, suffix and money flag are shared by every offer and by
	 * `Transaction.getValueFormatted`, and are set only through `setCurrencyFormat`.
	 */
	private static String _suffix = "";

	private static boolean _formatAsMoney;

	/**
	 * A null prefix or suffix becomes an empty string, so `format` never prints "null".
	 */
	public static void setCurrencyFormat(String prefix, String suffix, boolean formatAsMoney)
	{
		_prefix = (prefix == null) ? "" : prefix;
		_suffix = (suffix == null) ? "" : suffix;
		_formatAsMoney = formatAsMoney;
	}

	/**
	 * Example: with prefix "$" and the money format, 1234.5 gives "$1,234.50".
	 */
	public static String format(double amount)
	{
		return _prefix + formatForInput(amount) + _suffix;
	}

	public static String formatForInput(double amount)
	{
		// The money format uses two decimals with grouping in the default locale. Otherwise the
		// value is cast to int, which truncates toward zero, so 12.9 gives "12" and -3.7 gives
		// "-3" with no rounding.
		return _formatAsMoney ? ("" + String.format("%,.2f", amount)) : ("" + (int)amount);
	}

	/***************************************
	 * Enabled.
	 ***************************************/
	private static boolean _enabled = false;

	/**
	 * Starts false, and only `enable` changes it; nothing here turns it off again.
	 */
	public static void enable()
	{
		_enabled = true;
	}

	public static boolean isEnabled()
	{
		return _enabled;
	}
}
