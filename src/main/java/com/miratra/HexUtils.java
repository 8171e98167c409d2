/*
 * Renders each byte as two lower-case hex digits, high nibble first, so output length is twice the
 * input.
 */
package com.miratra;

public class HexUtils {
	// lower-case hex, two digits a byte
	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
