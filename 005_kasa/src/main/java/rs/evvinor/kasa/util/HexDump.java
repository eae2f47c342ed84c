package rs.evvinor.kasa.util;

/**
 * Bytes as contiguous upper-case hex pairs with no separators, e.g. "01255A03"; the log viewer
 * splits the frames it reads back by these positions.
 */
public class HexDump {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toString(byte[] data) {
		return toString(data, 0, data.length);
	}

	public static String toString(byte[] data, int offset, int length) {
		// Two chars per byte.
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The mask after the shift keeps a negative byte's sign bits out, so 0xA5 gives "A5".
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}
}
