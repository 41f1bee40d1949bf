package com.galvilin.monster.jd;

import android.util.Base64;

import java.security.MessageDigest;

public class EncryptHelper {

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String string2MD5(String inStr) {
		StringBuffer hexValue = new StringBuffer();
		try {
			byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(inStr.getBytes("UTF-8"));
			for (int i = 0; i < md5Bytes.length; i++) {
				// & 0xff turns the signed byte into 0..255, and values under 16 get a leading 0,
				// so each byte is two digits: 0x0a gives "0a".
				int val = md5Bytes[i] & 0xff;
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any failure, a null inStr included, this is the empty string.
		return hexValue.toString();
	}

	public static byte[] base64Decode(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}

	/** Each char XOR the key's chars in turn; an empty key leaves the text as it is. */
	public static String xorEncry(String text, String key) {
		if (key == null || key.length() == 0) {
			return text;
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key.charAt(i % key.length()));
		}
		return new String(chars);
	}
}
