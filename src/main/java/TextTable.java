/*
 * Loads a text resource into string arrays. The resource starts with a header of a payload byte
 * count and an entry count, each followed by a comma, and then holds entries that each end with
 * '#'. readHeaderLength finds how many bytes the header spans; loadTable parses both numbers,
 * reopens the resource to read header plus payload, and splits the text on '#'. In paired mode
 * entries alternate between keys and values, and any read or parse failure leaves count 0 and both
 * arrays null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class TextTable {

	public String[] keys;
	public String[] values;

	/**
	 * Number of entries from the header; in paired mode each array holds count/2 of them.
	 */
	public int count;

	public final int[] toIntArray() {
		// Parses the first count keys, each of which must be a decimal integer or parseInt throws.
		int[] arr = new int[count];
		for (int i = 0; i < count; i++)
			arr[i] = Integer.parseInt(keys[i]);
		return arr;
	}

	public final byte[] toByteArray() {
		byte[] arr = new byte[count];
		// Values outside -128..127 wrap on the cast, so 200 becomes -56.
		for (int i = 0; i < count; i++)
			arr[i] = (byte) Integer.parseInt(keys[i]);
		return arr;
	}

	public final void release() {
		// count is not touched here, so callers reset it themselves, as the load failure path
		// does.
		if (values != null) values = null;
		if (keys != null) keys = null;
		System.gc();
	}

	// Reads the header byte by byte and returns the number of bytes up to and
	// including the second comma, or 0 if none is found or the read fails.
	private byte readHeaderLength(String filename) {
		byte headerLen = 0;
		byte commaCount = 0;
		byte available = 0;
		byte chunkSize = 1;

		InputStream in = null;
		in = GameCanvas.loadResource(getClass(), "/" + filename);
		DataInputStream dis = new DataInputStream(in);

		byte b = 0;
		// the byte limit wraps around, so at most 127 bytes are scanned
		while (b < (byte) (available + chunkSize)) {
			try {
				// Each byte is decoded on its own; a comma is a single ASCII byte, so it is still
				// matched.
				byte[] buf = new byte[1];
				// The length is counted before the read, so the result includes the second comma;
				// "120,6," gives 6.
				headerLen += chunkSize;
				dis.read(buf);
				String s = new String(buf, "UTF-8");
				for (byte i = 0; i < s.length(); i++)
					if (s.substring(i, i + 1).equals(",")) commaCount++;
				if (commaCount == 2) {
					dis.close();
					dis = null;
					return headerLen;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
			b++;
			available++;
		}
		try {
			dis.close();
		} catch (Exception e) {
		}
		return 0;
	}

	// If paired mode is true, alternates: even entries go to keys[], odd to values[].
	// Format: a header "<payload length>,<entry count>," followed by entries,
	//         each terminated by a '#' marker.
	public final void loadTable(String filename, boolean paired) {
		byte headerLen = readHeaderLength(filename);

		StringBuffer buf = new StringBuffer();
		InputStream in = null;
		in = GameCanvas.loadResource(getClass(), "/" + filename);
		DataInputStream dis = new DataInputStream(in);

		this.count = 0;
		values = null;
		keys = null;

		try {
			// Reads exactly the header bytes. With a length of 0 nothing is read, and the count
			// parse below fails into the catch.
			byte[] buf2 = new byte[headerLen];
			dis.readFully(buf2);
			String headerStr = new String(buf2, "UTF-8");
			buf = new StringBuffer();
			int payloadLen = 0;
			int firstLen = 0;
			int secondLen = 0;

			// Collects digits. The first comma fixes firstLen and payloadLen, and the second fixes
			// secondLen; "120,6," gives 3, 120 and 1.
			for (byte i = 0; i < headerStr.length(); i++) {
				if (secondLen == 0) {
					if (!headerStr.substring(i, i + 1).equals(",")) {
						buf.append(headerStr.charAt(i));
					} else {
						if (firstLen != 0 && secondLen == 0)
							secondLen = buf.length();
						if (firstLen == 0)
							firstLen = buf.length();
						if (payloadLen == 0)
							payloadLen = Integer.parseInt(headerStr.substring(0, firstLen));
						buf = new StringBuffer();
					}
				}
			}
			dis.close();

			in = GameCanvas.loadResource(getClass(), "/" + filename);
			dis = new DataInputStream(in);

			// The header is firstLen+secondLen+2 bytes, so this reads header plus payload; a
			// 120-byte payload with "120,6," gives 126.
			byte[] buf3 = new byte[payloadLen + firstLen + secondLen + 2];
			dis.readFully(buf3);
			String body = new String(buf3, "UTF-8");
			buf = new StringBuffer();
			// The count is the digits between the two commas.
			count = Integer.parseInt(body.substring(firstLen + 1, firstLen + secondLen + 1));

			if (paired) {
				keys = new String[count / 2];
				values = new String[count / 2];
			} else {
				keys = new String[count];
			}

			int headerEnd = firstLen + secondLen;
			// Starts one character past the one that follows the second comma, so that character
			// is skipped.
			int i = headerEnd + 3;
			int entry = 0;

			while (i < body.length()) {
				// Characters accumulate until '#'; any text after the final '#' is dropped.
				if (!body.substring(i, i + 1).equals("#")) {
					buf.append(body.charAt(i));
				} else {
					if (paired) {
						// Entry 0 goes to keys[0], entry 1 to values[0], entry 2 to keys[1], and
						// so on.
						if (entry % 2 == 0)
							keys[entry / 2] = buf.toString();
						else
							values[entry / 2] = buf.toString();
					} else {
						keys[entry] = buf.toString();
					}
					buf = new StringBuffer();
					entry++;
				}
				i++;
			}
			dis.close();
			return;
		} catch (Exception e) {
			System.out.println("WRONG:readStr");
			e.printStackTrace();
			count = 0;
			release();
			try {
				dis.close();
			} catch (Exception e2) {
			}
			return;
		}
	}
}
