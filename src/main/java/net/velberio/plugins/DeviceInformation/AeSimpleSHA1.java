/*
 * Computes the SHA-1 digest of a string's ISO-8859-1 bytes and returns it as lowercase
 * hexadecimal. SHA1 does the hashing and hands the 20-byte digest to convertToHex, which turns it
 * into 40 characters.
 */
package net.velberio.plugins.DeviceInformation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1
{
	private static String convertToHex(byte[] data)
	{

		StringBuilder buf = new StringBuilder();
		for( byte b: data ) {
			// Each byte gives two digits, high nibble first: for 0xA3 the loop appends 'a' and
			// then '3'.
			int halfByte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append(((0 <= halfByte) && (halfByte <= 9)) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
				halfByte = b & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 *
	 * @param text String to be hashed
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public static String SHA1(String text)
		throws UnsupportedEncodingException, NoSuchAlgorithmException
	{

		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash;
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		sha1hash = md.digest();
		return convertToHex(sha1hash);
	}
}
