package com.zenlavex.smartpoint.utils;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Pattern;

/**
 * Text and number conversions of the "hd" packets. Only the packet length (bytes 2-3) is
 * big-endian; every other number in a packet is little-endian. A uid or local password is kept as
 * the hex text of its bytes, so it goes back into a packet unchanged.
 */
public final class StringUtil {
	private static final Charset GBK = Charset.forName("GBK");
	/**
	 * U+4E00 to U+9FA5, the basic CJK ideographs. Chinese punctuation does not count.
	 */
	private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StringUtil() {
	}

	public static String getStringByStringId(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/**
	 * 检查非法字符：控制字符和GBK无法表示的字符（设备按GBK保存文字）
	 *
	 * @return 0 合法，1 含非法字符
	 */
	public static int checkInvalidChars(String s) {
		// null counts as valid.
		if (s == null) {
			return 0;
		}
		CharsetEncoder encoder = GBK.newEncoder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Characters are checked one char at a time, so a character outside the BMP, held as
			// two surrogates, counts as invalid.
			if (Character.isISOControl(c) || !encoder.canEncode(c)) {
				return 1;
			}
		}
		return 0;
	}

	public static boolean containsChinese(String s) {
		return s != null && CHINESE.matcher(s).find();
	}

	/** length bytes from offset as hex text, two upper-case digits a byte. */
	public static String bytesToHexString(byte[] src, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// & 0x0f drops the sign bits. Byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is 10,
			// giving "AB".
			sb.append(HEX[(src[i] >> 4) & 0x0f]).append(HEX[src[i] & 0x0f]);
		}
		return sb.toString();
	}

	/** Note the order: length, then offset. */
	public static String bytesToString(byte[] src, int length, int offset) {
		// Bytes that are not valid GBK decode to the replacement character.
		return new String(src, offset, length, GBK);
	}

	/** Whole packet as spaced hex, for logs. */
	public static String bytes2HexString(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(i == 0 ? "" : " ").append(bytesToHexString(b, i, 1));
		}
		return sb.toString();
	}

	public static int binaryToDecimal(String bits) {
		// Throws NumberFormatException on an empty or non-binary string, or on more than 31
		// significant bits.
		return Integer.parseInt(bits, 2);
	}

	/** 8 characters, most significant bit first. */
	public static String byte2BinaryString(byte b) {
		// The 0x100 bit keeps the leading zeros: 5 gives "100000101", and dropping the first char
		// leaves "00000101".
		return Integer.toBinaryString((b & 0xff) | 0x100).substring(1);
	}

	/** Unsigned 16 bits, big-endian (the packet length). */
	public static int byte2Int(byte[] b, int offset) {
		// E.g. 0x01 0x2C gives 300.
		return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
	}

	/** Unsigned 16 bits, little-endian. */
	public static int byte2Int2(byte[] b, int offset) {
		// E.g. 0x2C 0x01 gives 300.
		return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
	}

	/** 32 bits, little-endian. */
	public static int bytes2Int2(byte[] b, int offset) {
		// The cast keeps the low 32 bits, so FF FF FF FF gives -1.
		return (int) bytes2Int2(b, offset, 4);
	}

	/** Unsigned, little-endian, length bytes. */
	public static long bytes2Int2(byte[] b, int offset, int length) {
		long v = 0;
		// Reading runs from the last byte back, so the first byte ends lowest: 01 02 03 gives
		// 0x030201 = 197121. With more than 8 bytes, the high ones are lost.
		for (int i = length - 1; i >= 0; i--) {
			v = (v << 8) | (b[offset + i] & 0xff);
		}
		return v;
	}

	/** Unsigned 32 bits, little-endian: the device clock, seconds since 1900. */
	public static long byteTolong(byte[] b, int offset) {
		// A long, since seconds since 1900 pass Integer.MAX_VALUE for any date after 1968.
		return bytes2Int2(b, offset, 4);
	}

	/** Hex text to bytes, two digits a byte; anything not a hex digit counts as 0. */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		// With an odd length, the last digit is dropped: "ABC" gives {0xAB}.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			b[i] = (byte) ((Math.max(hi, 0) << 4) | Math.max(lo, 0));
		}
		return b;
	}

	/** As hexStringToBytes(hex), cut or padded with zeros to exactly length bytes. */
	public static byte[] hexStringToBytes(String hex, int length) {
		byte[] b = hexStringToBytes(hex);
		byte[] r = new byte[length];
		// E.g. 3 bytes of hex at length 12 give those 3 bytes, then 9 zeros.
		System.arraycopy(b, 0, r, 0, Math.min(length, b.length));
		return r;
	}

	/** A packet of length bytes with the 18-byte prefix filled: head, length, cmd, uid. */
	public static byte[] getCmdBytes(String head, int length, String cmd, String uid) {
		// length must be at least 18. It is also written as the packet length, e.g. 24 gives 0x00
		// 0x18.
		byte[] buf = new byte[length];
		// Only the first two chars of head and of cmd are used, each cut to its low 8 bits.
		buf[0] = (byte) head.charAt(0);
		buf[1] = (byte) head.charAt(1);
		intTobyte(buf, length, 2);
		buf[4] = (byte) cmd.charAt(0);
		buf[5] = (byte) cmd.charAt(1);
		// The uid fills bytes 6 to 17.
		System.arraycopy(hexStringToBytes(uid, 12), 0, buf, 6, 12);
		return buf;
	}

	/** 16 bits big-endian at offset. */
	public static void intTobyte(byte[] buf, int value, int offset) {
		// Bits above the low 16 are lost.
		buf[offset] = (byte) (value >> 8);
		buf[offset + 1] = (byte) value;
	}

	/** 16 bits little-endian at offset. */
	public static void intTobyte2(byte[] buf, int value, int offset) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
	}
}
