/*
 * Enumerates content kinds, each with a fixed integer code: news 0, schedule 1, score 2.
 */
package com.quavazo.mynews360.logic.mtslogic;

public enum ContentType {
	NEWS(0),
	SCHEDULE(1),
	SCORE(2);
	
	private int mType;
	private ContentType(int type)
	{
		this.mType = type;
	}
	
	public int getIntValue()
	{
		return this.mType;
	}
}
