/*
 * Encrypts and decrypts strings with Triple DES in ECB mode with PKCS5 padding, taking the key as
 * raw bytes or as a UTF-8 string and encoding ciphertext as Base64 without line wraps or as
 * lowercase hex. The Base64 and hex methods wrap decrypt and encrypt, which return null on any
 * cipher failure, so every wrapper also returns null then.
 */
package com.quavazo.mynews360.logic;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TripleDes
{
	public static String decryptFromBase64(String encryptedText, String key)
	{
		// The key string is converted outside any try block, so a null key throws instead of
		// returning null.
		byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
		byte[] encryptedTextBytes = Base64.decode(encryptedText, Base64.NO_WRAP);
		byte[] decryptedTextBytes = decrypt(encryptedTextBytes, keyBytes);
		if(decryptedTextBytes == null) return null;
		// The decrypted bytes are turned into text with the platform default charset.
		String decryptedText = new String(decryptedTextBytes);
		return decryptedText;
	}
	
	public static String encryptToBase64(String unEncryptedText, String key)
	{
		byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
		byte[] encryptedTextBytes = encrypt(unEncryptedText, keyBytes);
		if(encryptedTextBytes == null) return null;
		encryptedTextBytes = Base64.encode(encryptedTextBytes, Base64.NO_WRAP);
		String encryptedText = new String(encryptedTextBytes);
		return encryptedText;
	}
	
	public static String encryptToHex(String unEncryptedText, byte[] keyBytes)
	{
		StringBuilder sb = new StringBuilder();
		byte[] encryptedTextBytes = encrypt(unEncryptedText, keyBytes);
		if(encryptedTextBytes == null) return null;
		// Each byte becomes two hex digits, so a byte of -16 prints as f0 and the output is twice
		// the ciphertext length.
		for(int b = 0; b < encryptedTextBytes.length; b++)
			sb.append(String.format("%02x", encryptedTextBytes[b]));
		return sb.toString();
	}
	
	public static byte[] decrypt(byte[] encryptedTextBytes, byte[] keyBytes)
	{
		byte[] decryptedTextBytes = null;
		try
		{
			SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			// A key of invalid length makes init throw; the catch turns that into a null result.
			cipher.init(Cipher.DECRYPT_MODE, key);
			decryptedTextBytes = cipher.doFinal(encryptedTextBytes);
		} catch(Exception e){ e.printStackTrace(); }
		return decryptedTextBytes;
	}
	
	public static byte[] encrypt(String unEncryptedText, byte[] keyBytes)
	{
		byte[] encryptedTextBytes = null;
		try
		{
			SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Padding rounds up to whole 8-byte blocks: a 5-byte input gives 8 bytes of
			// ciphertext, and an 8-byte input gives 16.
			encryptedTextBytes = cipher.doFinal(unEncryptedText.getBytes("UTF-8"));
		} catch(Exception e){ e.printStackTrace(); }
		return encryptedTextBytes;
	}
}
