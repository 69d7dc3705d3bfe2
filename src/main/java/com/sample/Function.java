/*
 * Conversions and input checks shared by the tag and settings screens: bytes to hex text, hex text
 * to bytes, and whether a field holds only decimal or only hex digits.
 */
package com.sample;

public class Function {

	/**
	 * The first len bytes of b as hex, two lowercase digits a byte: {0x0A, 0xFF} gives "0aff".
	 */
	public static String bytesToHexString(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02x", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * True for a non-empty string of the digits 0-9 only.
	 */
	public static boolean isDecimal(String str) {
		return str.matches("[0-9]+");
	}

	/**
	 * True for a non-empty string of hex digits only, in either case.
	 */
	public static boolean isHex(String str) {
		return str.matches("[0-9a-fA-F]+");
	}

	/**
	 * One byte for each two hex digits, in order: "3000e2" gives {0x30, 0x00, 0xE2}.
	 */
	public static byte[] HexStringToBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
