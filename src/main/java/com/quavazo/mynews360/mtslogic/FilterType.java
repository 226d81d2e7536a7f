/*
 * Assigns numeric codes to filter kinds. Codes 0 to 7 match declaration order, but Advertiser's
 * code is 65, so its ordinal and its code differ.
 */
package com.quavazo.mynews360.mtslogic;

public enum FilterType {
	NONE			(0),
	SPORT			(1),
	REGION			(2),
	LEAGUE			(3),
	SCHOOL			(4),
	CUSTOM			(5),
	CATEGORY		(6),
	SUB_CATEGORY	(7),
	Advertiser		(65); 

	private int mType = 0;
	
	FilterType(int val) {
		mType = val;
	}
	
	public int getIntValue() {
		return mType;
	}
}
