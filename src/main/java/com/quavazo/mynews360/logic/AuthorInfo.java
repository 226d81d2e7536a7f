/*
 * Builds an author id and name from a streaming Jackson parser, and cleans up the name when it is
 * read.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class AuthorInfo {
	private static final String TAG = ":AuthorInfo:";
	
	private long mId;
	private String mName;
	
	/**
	 * Expects the parser to sit just inside the author object. It reads tokens until the
	 * END_OBJECT at depth zero, counting nested objects so their ends do not stop the loop. Scalar
	 * fields named Id and Name are taken at any depth; if either is missing, id stays 0 and name
	 * stays empty. Any exception is logged and returns null.
	 */
	public static AuthorInfo fromJackson(JsonParser jp) {
		if (jp == null)
			return null;
		
		long id = 0;
		String name = "";
		
		int depth = 0;
		try {
			while (!jp.isClosed()) {
				JsonToken jsonToken = jp.nextToken();
				
				if (JsonToken.START_OBJECT.equals(jsonToken))
					depth++;
				else if (JsonToken.END_OBJECT.equals(jsonToken)) {
					if (depth == 0)
						break;
					depth--;
				}
				else if (jsonToken.isScalarValue()) {
					String fieldName = jp.getCurrentName();
					if (fieldName == null)
						continue;
					
					if ("Id".equals(fieldName)) id = jp.getValueAsLong();
					else if ("Name".equals(fieldName)) name = jp.getValueAsString();
				}
			}
		} catch (Exception ex) {
			Utils.log_e(TAG, "Invalid Tag: " + ex.getMessage(), false);
			return null;
		}
		
		return new AuthorInfo(id, name);
	}
	
	public AuthorInfo(long id, String name) {
		mId = id;
		mName = name;
	}
	
	public long getId() {
		return mId;
	}
	
	/**
	 * Returns null for a blank name or the literal text "null", checked both before and after
	 * decoding, unescaping and trimming.
	 */
	public String getName(){
		if (Utils.isNullEmptyOrWhiteSpace(mName) ||
				mName.trim().equalsIgnoreCase("null"))
			return null;
		
		String answer = Utils.decodeAndUnescape(mName).trim();
		if (Utils.isNullEmptyOrWhiteSpace(answer) || answer.equalsIgnoreCase("null"))
			return null;
		
		return answer;
	}
}
