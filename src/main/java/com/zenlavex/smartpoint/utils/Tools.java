package com.zenlavex.smartpoint.utils;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Fixed-size fields of the table packets: numbers (little-endian unless said) and GBK text.
 */
public class Tools {
	private static final Charset GBK = Charset.forName("GBK");

	/** s in GBK, cut or padded with zeros to exactly length bytes; null counts as empty. */
	public static byte[] StringToBytes(String s, int length) {
		// Zero-filled, so text shorter than length is padded with zero bytes; null gives all
		// zeros.
		byte[] r = new byte[length];
		if (s != null) {
			byte[] b = s.getBytes(GBK);
			System.arraycopy(b, 0, r, 0, Math.min(length, b.length));
		}
		return r;
	}

	/** GBK text of a fixed-size field, without its trailing padding. */
	public static String bytesToString(byte[] b) {
		int end = b.length;
		// Trailing spaces count as padding too, so text ending in spaces loses them.
		while (end > 0 && (b[end - 1] == 0 || b[end - 1] == ' ')) {
			end--;
		}
		return new String(b, 0, end, GBK);
	}

	/** length bytes, low byte first. */
	public static byte[] itoReverseb(int value, int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			// Example: 0x1234 in 2 bytes is {0x34, 0x12}. Java masks shift counts to 5 bits, so
			// past 4 bytes the low bytes repeat.
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/** length bytes, high byte first. */
	public static byte[] itob(int value, int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			// Example: 0x1234 in 2 bytes is {0x12, 0x34}; a short length drops the high bytes.
			b[length - 1 - i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/** Lowest timing number from 1 up that is not in usedNumbers. */
	public static int getAvailableIndex(List<Integer> usedNumbers) {
		int i = 1;
		// Null or empty gives 1; {1, 2, 4} gives 3.
		while (usedNumbers != null && usedNumbers.contains(i)) {
			i++;
		}
		return i;
	}
}
