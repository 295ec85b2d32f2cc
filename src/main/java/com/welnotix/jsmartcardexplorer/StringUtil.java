package com.welnotix.jsmartcardexplorer;

import java.util.HexFormat;

/**
 * Hex helpers for the card commands: APDU fields are written as hex strings.
 */
public class StringUtil {

	/** The low byte as two upper-case hex digits: 0x90 gives "90". */
	public static String byteToHex(int b) {
		return HexFormat.of().withUpperCase().toHexDigits((byte) b);
	}

	/** Every byte as two upper-case hex digits, joined by the separator. */
	public static String byteArrToString(byte[] data, String separator) {
		return HexFormat.ofDelimiter(separator).withUpperCase().formatHex(data);
	}

	/** The hex value, or null for null or "", which mark an absent Lc or Le. */
	public static Integer parseHex(String hex) {
		if ((hex == null) || (hex.length() == 0)) {
			return null;
		}
		return Integer.valueOf(hex, 16);
	}

	/** Hex digits to bytes; "" gives an empty array. */
	public static byte[] stringToByteArr(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
