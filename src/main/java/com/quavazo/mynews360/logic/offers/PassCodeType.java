/*
 * Lists the ways an offer's passcode is presented; the server sends the constant's position as a
 * number.
 */
package com.quavazo.mynews360.logic.offers;

public enum PassCodeType {

	NONE, CODE, PICTURE, BAR_CODE;

	/**
	 * Indexes by position, so a number outside 0–3 throws, and reordering the constants changes
	 * every mapping.
	 */
	public static PassCodeType from(Number n)
	{
		return values()[n.intValue()];
	}

}
