// Stand-in for the maker's utility library (axs.util), which is not published: a read cursor over a byte array.
package axs.util;

import java.nio.charset.StandardCharsets;

public class ByteStore {
	private byte[] bytes;
	private int position = 0;

	public ByteStore(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Reads 4 bytes, big-endian. */
	public int getInt() {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (bytes[position++] & 0xFF);
		}
		return value;
	}

	/** Reads the next length bytes as UTF-8 text. */
	public String getString(int length) {
		String value = new String(bytes, position, length, StandardCharsets.UTF_8);
		position += length;
		return value;
	}

	public byte[] array() {
		return bytes;
	}

	public int getPosition() {
		return position;
	}

	/** The count of bytes not read yet. */
	public int available() {
		return bytes.length - position;
	}
}
