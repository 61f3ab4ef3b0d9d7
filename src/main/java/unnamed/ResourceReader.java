/*
 * Opens a classpath resource and reads it through a DataInputStream, as CR LF terminated text
 * lines or as the stream's big-endian primitives.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
	private InputStream stream;
	private DataInputStream dataStream;
	private StringBuffer lineBuffer;

	public ResourceReader(String resName) throws IOException {
		stream = getClass().getResourceAsStream(resName);
		if (stream == null)
			throw new RuntimeException("Couldn't create resource stream for file: " + resName + ".");
		dataStream = new DataInputStream(stream);
		if (dataStream == null) {
			stream.close();
			throw new RuntimeException("Couldn't create data input stream for file: " + resName + ".");
		}
		lineBuffer = new StringBuffer(256);
	}

	/**
	 * Each byte becomes one char with no multibyte decoding. A bare LF also ends a line, but a CR
	 * must be followed by LF or the reader closes and throws. End of stream, even partway through
	 * a line, throws EOFException.
	 */
	public final String readLine() throws IOException {
		int value, nextByte;
		// The buffer is reused between calls, so it is cleared first.
		lineBuffer.delete(0, lineBuffer.length());
		while (true) {
			value = dataStream.readUnsignedByte();
			if (value == 13 || value == 10)
				break;
			lineBuffer.append((char) value);
		}

		if (value == 13)
			if ((nextByte = dataStream.readUnsignedByte()) != 10) {
				close();
				throw new RuntimeException("Expected CR LF format, but after character '\\r' the character with code " + nextByte + " was found.");
			}

		return lineBuffer.toString();
	}

	public final int readInt() throws IOException {
		return dataStream.readInt();
	}

	public final long readLong() throws IOException {
		return dataStream.readLong();
	}

	public final byte readByte() throws IOException {
		return dataStream.readByte();
	}

	public final int readUnsignedByte() throws IOException {
		return dataStream.readUnsignedByte();
	}

	public final short readShort() throws IOException {
		return dataStream.readShort();
	}

	/**
	 * Closing the DataInputStream also closes the resource stream it wraps.
	 */
	public final void close() {
		try {
			if (dataStream != null)
				dataStream.close();
		} catch (IOException e) {
			throw new RuntimeException("IOException was thrown during closing data input stream.");
		}
	}
}
