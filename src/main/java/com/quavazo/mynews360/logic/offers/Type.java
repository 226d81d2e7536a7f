/*
 * Lists the campaign types the server sends by position, with safe lookup and inverse conversion.
 */
package com.quavazo.mynews360.logic.offers;

public enum Type {
		NONE, REDEMPTION, INSTANT_INFLUX, GEO_TARGETING, USED_INFLUX, PUSH_NOTIFICATION;

		public static Type from(Number n)
		{
			return from(n, null);
		}

		/**
		 * Out-of-range numbers yield `defaultType`, so `from(3)` gives GEO_TARGETING, while
		 * `from(7)` gives null through the one-argument overload.
		 */
		public static Type from(Number n, Type defaultType)
		{
			int i = n.intValue();
			Type[] values = values();
			return (i < 0 || i >= values.length) ? defaultType : values[i];
		}

		/**
		 * Inverse of `from`: null maps to -1, which `from` treats as out of range.
		 */
		public static int toInt(Type type)
		{
			return type == null ? -1 : type.ordinal();
		}
}
