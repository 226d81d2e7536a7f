package com.quavazo.mynews360.logic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hash of a string, e.g. to name cache entries
 */
public class Hasher
{
	private final byte[] _hash;

	private Hasher(byte[] hash)
	{
		_hash = hash;
	}

	public static Hasher sha256(String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return new Hasher(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform has SHA-256
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the hash as lower case hex digits
	 */
	public String asHex()
	{
		StringBuilder hex = new StringBuilder(_hash.length * 2);
		for (byte b : _hash)
		{
			hex.append(Character.forDigit((b >> 4) & 0xF, 16));
			hex.append(Character.forDigit(b & 0xF, 16));
		}

		return hex.toString();
	}
}
