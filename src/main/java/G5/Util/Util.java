package G5.Util;

import java.util.Arrays;

/**
 * Static helpers for bit fields, byte arrays, timestamps and coloured console output.
 */
public class Util {

	/**
	 * @return the largest value that fits in the given number of bits
	 */
	public static int getMaxSizeFromBitLength(int bitLength) {
		return (1 << bitLength) - 1;
	}

	/**
	 * Reads a bit field of a byte.
	 * 
	 * @param value the byte holding the field
	 * @param bits width of the field
	 * @param shift position of the field's lowest bit
	 * @return the field's value
	 */
	public static int getBitsValue(byte value, int bits, int shift) {
		return ((value & 0xFF) >> shift) & getMaxSizeFromBitLength(bits);
	}

	/**
	 * Places a value in a bit field of a byte.
	 * 
	 * @param value the field's value
	 * @param bits width of the field
	 * @param shift position of the field's lowest bit
	 * @return a byte holding only that field
	 */
	public static byte calcBitsValue(int value, int bits, int shift) {
		return (byte) ((value & getMaxSizeFromBitLength(bits)) << shift);
	}

	public static int byteToInt(byte value) {
		return value & 0xFF;
	}

	public static byte unsignedIntToByte(int value) {
		return (byte) value;
	}

	/**
	 * @return the given arrays joined in order
	 */
	public static byte[] byteArrayCat(byte[]... arrays) {
		byte[] ret = new byte[0];
		for (byte[] array : arrays) {
			int length = ret.length;
			ret = Arrays.copyOf(ret, length + array.length);
			System.arraycopy(array, 0, ret, length, array.length);
		}
		return ret;
	}

	public static byte[] getSubarray(byte[] array, int from) {
		return getSubarray(array, from, array.length);
	}

	public static byte[] getSubarray(byte[] array, int from, int to) {
		return Arrays.copyOfRange(array, from, to);
	}

	/**
	 * @return the current time in seconds
	 */
	public static int getCurrentTimestamp() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * @return the seconds from then to now
	 */
	public static int getTimestampDifference(int now, int then) {
		return now - then;
	}

	/**
	 * Prints a line in the given ANSI colour.
	 */
	public static void printColorln(String color, String text) {
		System.out.println(color + text + "\u001b[0m");
	}
}
