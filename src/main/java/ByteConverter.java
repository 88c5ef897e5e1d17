/**
 * Converts ints and float arrays to and from big-endian 4-byte groups; the float methods pass raw
 * float bits through intToBytes and bytesToInt.
 */
final class ByteConverter {
	public static final byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		for (byte i = 0; i <= 3; i++)
			bytes[i] = (byte) (value >>> (3 - i << 3));
		return bytes;
	}

	public static final int bytesToInt(byte bytes[]) {
		int result = 0;
		for (byte i = 0; i <= 3; i++) {
			if (bytes[i] < 0) {
				// Clears the sign bit in the caller's array, then 0x80 restores it as an unsigned
				// value, avoiding sign extension.
				bytes[i] &= 0x7F;
				result |= bytes[i] | 0x80;
			} else
				result |= bytes[i];
			if (i < 3)
				result <<= 8;
		}
		return result;
	}

	public static final byte[] floatsToBytes(float[] arr) {
		byte[] result = new byte[arr.length << 2];
		for (int i = 0; i < arr.length; i++) {
			byte intBits[] = intToBytes(Float.floatToIntBits(arr[i]));
			result[i << 2] = intBits[0];
			result[(i << 2) + 1] = intBits[1];
			result[(i << 2) + 2] = intBits[2];
			result[(i << 2) + 3] = intBits[3];
		}
		return result;
	}

	public static final float[] bytesToFloats(byte[] arr) {
		// Leftover bytes past a multiple of four are dropped: 10 bytes give 2 floats.
		float[] result = new float[arr.length / 4];
		byte[] bytes;
		for (int i = 0; i < result.length; i++) {
			(bytes = new byte[4])[0] = arr[i << 2];
			bytes[1] = arr[(i << 2) + 1];
			bytes[2] = arr[(i << 2) + 2];
			bytes[3] = arr[(i << 2) + 3];
			result[i] = Float.intBitsToFloat(bytesToInt(bytes));
		}
		return result;
	}
}
