/*
 * Pairs the event kinds with their integer codes, 0 for PORTAL and 1 for TEAM.
 */
package com.quavazo.mynews360.mtslogic;

public enum EventType {
	PORTAL(0),
	TEAM(1) ;

	private int mType = 0;
	
	EventType(int val) {
		mType = val;
	}
	
	/**
	 * Looks the value up by ordinal, which equals the code here. Any value other than 0 or 1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static EventType from(int val) {
		return EventType.values()[val];
	}
	
	public int getIntValue() {
		return mType;
	}
}
