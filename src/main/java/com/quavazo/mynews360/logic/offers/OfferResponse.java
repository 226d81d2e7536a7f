/*
 * Holds the server's result for a redeem, reserve or cancel request as a success flag and an error
 * message read from a JSON reply.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

public class OfferResponse {
	private static final String TAG = ":Offer:Resp:";

	public boolean Success;

	public String ErrorMsg;

	/**
	 * Both "Success" and "Error" are required; a null object or any missing key gives null, so
	 * callers must handle null.
	 */
	public static OfferResponse parse(JsonObject o)
	{
		if (o == null)
			return null;

		OfferResponse resp = new OfferResponse();

		try {
			resp.Success = o.getBoolean("Success");
			resp.ErrorMsg = o.getString("Error");
		}
		catch(Exception ex) {
			Utils.log_e(TAG, "parseError: " + ex.getMessage(), false);
			return null;
		}

		return resp;
	}
}
