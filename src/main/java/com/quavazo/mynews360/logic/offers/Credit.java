/*
 * Models a user's credit balance over a start and end date, together with its reservations and
 * completed transactions. The data is built from JSON by parse or fetched by downloadCredit with a
 * user_id request. Lookups scan the instance's lists by offer id or transaction id. Redemptions
 * recorded by makeTransactionRedeemed go into a static list shared by every Credit, and
 * getTransaction searches that list after the instance's own lists. Parse failures give null, not
 * an exception.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;

public class Credit
{
	///////////////////////////////////////////////////////////////////////////
	// Private Data.
	///////////////////////////////////////////////////////////////////////////
	private static final String CREDIT_URL = "credit/get/available/";

	
	///////////////////////////////////////////////////////////////////////////
	// Data.
	///////////////////////////////////////////////////////////////////////////
	protected Calendar _startDate;
	protected Calendar _endDate;
	protected double _available;
	protected ArrayList<Transaction> _transactions;
	/**
	 * Static, so it outlives any one parsed Credit and is shared by all instances; in this class
	 * only makeTransactionRedeemed adds to it.
	 */
	protected static ArrayList<Transaction> _redeemedReservations = new ArrayList<Transaction>();
	protected ArrayList<Transaction> _reservations;

	
	///////////////////////////////////////////////////////////////////////////
	// Parse methods.
	///////////////////////////////////////////////////////////////////////////
	public static Credit parse(JsonObject jsonCredit)
	{
		if (jsonCredit == null)
			return null;
		
		Credit credit = new Credit();
		
		// Any exception while reading, including from Transaction.parse, makes the whole result
		// null, and the failure is not logged.
		try
		{
			double available = jsonCredit.getDouble("Available");
			Calendar startDate = jsonCredit.getCalendar("Start");
			Calendar endDate = jsonCredit.getCalendar("End");
			JsonArray jsonReservationArray = jsonCredit.getJsonArray("Reservations");
			ArrayList<Transaction> reservations = Transaction.parse(jsonReservationArray);
			JsonArray jsonTransactionArray = jsonCredit.getJsonArray("Transactions");
			ArrayList<Transaction> transactions = Transaction.parse(jsonTransactionArray);
			
			credit._available = available;
			credit._startDate = startDate;
			credit._endDate = endDate;
			credit._reservations = reservations;
			credit._transactions = transactions;
		}
		catch (Exception e)
		{
			return null;
		}
		
		return credit;
	}

	
	///////////////////////////////////////////////////////////////////////////
	// Factory methods.
	///////////////////////////////////////////////////////////////////////////
	public static Credit downloadCredit(long userId)
	{
		Api api = new Api360(CREDIT_URL, true);
		
		api.addParam("user_id", Long.valueOf(userId));
		
		JsonObject jsonCredit = api.downloadAsJsonObject();
		
		if (jsonCredit == null)
			return null;
		
		return Credit.parse(jsonCredit);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Getters and lookups.
	///////////////////////////////////////////////////////////////////////////
	public double getAvailable() {
		return _available;
	}

	public String getAvailableFormatted() {
		// Math.abs drops the sign before formatting, so an available value of -12.5 is formatted
		// exactly like 12.5.
		return Offer.format(Math.abs(_available));
	}
	
	public Calendar getStartDate() {
		// Returns a clone, so callers can change the returned Calendar without altering this
		// credit's stored date.
		return (Calendar)_startDate.clone();
	}

	public Calendar getEndDate() {
		return (Calendar)_endDate.clone();
	}
	
	public boolean isReserved(long offerId)
	{
		// Returns true as soon as any reservation has this offer id; redeeming does not remove the
		// reservation, so this stays true after makeTransactionRedeemed.
		for (Transaction t : _reservations)
		{
			if (t._offerId == offerId)
				return true;
 		}
		return false;
	}

	public void makeTransactionRedeemed(double priceToTransact, Transaction reservationTransaction) {
		// Builds a REDEEMED copy that keeps the reservation's id and offer id but takes
		// priceToTransact as its value and the current time as its completion date; the
		// reservation itself stays in _reservations.
		Transaction redeemedReservation = new Transaction();
		redeemedReservation._id = reservationTransaction._id;
		redeemedReservation._offerId = reservationTransaction._offerId ;
		redeemedReservation._value = priceToTransact;
		redeemedReservation._completedDate = Calendar.getInstance();
		redeemedReservation._type = TransactionType.REDEEMED;
		
		_redeemedReservations.add(redeemedReservation);
	}
	
	public Transaction getReservation(long offerId) {
		// Returns the first reservation for the offer, or null when none matches.
		for (Transaction t : _reservations)
		{
			if (t._offerId == offerId)
				return t;
		}
		return null;
	}

	public ArrayList<Transaction> getRedemptionHistory(long offerId) {
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();
		
		// Only the parsed transactions are scanned, never the shared redeemed list; the result is
		// an empty list, not null, when nothing matches.
		for (Transaction t : _transactions)
		{
			if (t._offerId == offerId)
				transactions.add(t);
		}
		
		return transactions;
	}

	public Transaction getTransaction(long transactionId) {
		// Searches transactions, then reservations, then the shared redeemed list, and returns the
		// first id match. A redeemed copy reuses its reservation's id, so looking up that id while
		// the reservation is still listed returns the reservation, not the copy.
		for (Transaction t : _transactions)
		{
			if (t.getId() == transactionId)
				return t;
		}
		for (Transaction t : _reservations)
		{
			if (t.getId() == transactionId)
				return t;
		}
		for (Transaction t : _redeemedReservations)
		{
			if (t.getId() == transactionId)
				return t;
		}
		return null;
	}
}
