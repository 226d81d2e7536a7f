/*
 * Encodes a gender filter as codes 0 to 3. It converts from boy/girl flags or from a code, and
 * yields display text.
 */
package com.quavazo.mynews360.mtslogic;

public enum FilterGender {
	NOT_FILTERED (0),
	BOYS (1),
	GIRLS (2),
	COED (3); 

	private int mType = 0;
	
	FilterGender(int val) {
		mType = val;
	}
	
	/**
	 * Both flags true gives COED, and both false gives NOT_FILTERED. Note that the girls flag
	 * comes first in the argument list.
	 */
	public static FilterGender from(boolean isGirls, boolean isBoys) {
		FilterGender ret = FilterGender.NOT_FILTERED;
		if (isGirls == true && isBoys == true) {
			ret = FilterGender.COED;
		}
		else if (isGirls == true && isBoys == false) {
			ret = FilterGender.GIRLS;
		}
		else if (isGirls == false && isBoys == true) {
			ret = FilterGender.BOYS;
		}
		
		return ret;
	}
	
	/**
	 * Works by ordinal, so only 0 to 3 are valid; any other value throws.
	 */
	public static FilterGender from(int val) {
		return FilterGender.values()[val];
	}
	
	public int getIntValue() {
		return mType;
	}
		
	/**
	 * NOT_FILTERED falls through to the empty string. Callers that concatenate the result then get
	 * nothing in its place.
	 */
	public String toString() {
		String ret = "";
		if (mType == BOYS.getIntValue()) {
			ret = "Boys";
		}
		else if (mType == GIRLS.getIntValue()) {
			ret = "Girls";
		}
		else if (mType == COED.getIntValue()) {
			ret = "COED";
		}
		
		return ret;
	}
	
}
