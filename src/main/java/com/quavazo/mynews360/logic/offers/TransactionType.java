/*
 * Lists the kinds of transaction; the server sends the constant's position.
 */
package com.quavazo.mynews360.logic.offers;

public enum TransactionType {

	NONE, RESERVED, REDEEMED;

	/**
	 * Throws for numbers outside 0–2, which `Transaction.parse` turns into null.
	 */
	public static TransactionType from(Number n)
	{
		return values()[n.intValue()];
	}
}
