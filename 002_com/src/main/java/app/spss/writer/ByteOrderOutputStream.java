package app.spss.writer;

import text.Strings;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Output stream that writes numbers in a configurable byte order.
 */
public class ByteOrderOutputStream extends FilterOutputStream {
	/**
	 * Byte array to use for output
	 */
	private byte[] buffer;
	
	/**
	 * Byte order for this stream
	 */
	private ByteOrder byteOrder;
		
	/**
	 * Create new output stream with given byte order
	 * @param out output stream
	 * @param byteOrder byte order of numbers written into the stream
	 */
	public ByteOrderOutputStream(OutputStream out, ByteOrder byteOrder) {
		super(out);
		this.byteOrder = byteOrder;
		// One 8-byte scratch buffer is reused by every number write. Eight bytes is enough for a
		// double.
		this.buffer = new byte[8];
	}

	/**
	 * Create new output stream with little endian byte ordering. 
	 * @param out output stream
	 */
	public ByteOrderOutputStream(OutputStream out) {
		// Little endian is the default order.
		this(out, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Get the byte order used in this stream
	 * @return Byte order used in this stream
	 */
	protected ByteOrder getByteOrder() {
		return byteOrder;
	}
	
	/**
	 * Write a string
	 * @param text String to write
	 * @param charset name of the charset used to encode the string
	 */
	protected void writeString(String text, String charset) throws IOException {
		// No length prefix or padding is written here. Callers handle alignment themselves.
		write(text.getBytes(charset));
	}
	
	protected void writeString(String text) throws IOException {
		writeString(text, Strings.get(367259));
	}	

	/**
	 * Write 64-bit floating point number to output stream
	 * @param num Number to write
	 */
	protected void writeDouble(double num) throws IOException {
		// The raw bits are used, so NaN payloads are written exactly as given, without being
		// canonicalized.
		encodeLong(Double.doubleToRawLongBits(num));
		write(buffer, 0, 8);
	}

    /**
     * Write double array to output stream
     * @param num Array to write
     */
    protected void writeDoubles(double[] num) throws IOException {
        for (int i = 0; i < num.length; i++) {
            writeDouble(num[i]);
        }
    }

	/**
	 * Write 32-bit integer to output stream using the byte order in use
	 * @param num Number to write
	 */
	protected void writeInt(int num) throws IOException {
		encodeInt(num);
		write(buffer, 0, 4);
	}

	/**
	 * Write 8bits to an output stream.
	 * @param num Number to write
	 */
	protected void writeByte(int num) throws IOException {
		encodeByte(num);
		// Only the low 8 bits of num reach the stream.
		write(buffer, 0, 1);
	}

	/**
	 * Encode integer into buffer.
	 */
	private void encodeInt(int i) {
		// ByteOrder constants are singletons, so comparing by identity works. Any order other than
		// BIG_ENDIAN is encoded little endian. For example, 0x01020304 becomes 01 02 03 04 in big
		// endian and 04 03 02 01 in little endian.
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			buffer[0] = (byte) (i >> 24);
			buffer[1] = (byte) (i >> 16);
			buffer[2] = (byte) (i >> 8);
			buffer[3] = (byte) i;
		} else {
			buffer[0] = (byte) i;
			buffer[1] = (byte) (i >> 8);
			buffer[2] = (byte) (i >> 16);
			buffer[3] = (byte) (i >> 24);
		}
	}
	
	/**
	 * Encode long into buffer
	 */
	private void encodeLong(long l) {
		// The same byte layout as encodeInt, extended to 8 bytes.
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			buffer[0] = (byte) (l >> 56);
			buffer[1] = (byte) (l >> 48);
			buffer[2] = (byte) (l >> 40);
			buffer[3] = (byte) (l >> 32);
			buffer[4] = (byte) (l >> 24);
			buffer[5] = (byte) (l >> 16);
			buffer[6] = (byte) (l >> 8);
			buffer[7] = (byte) l;
		} else {
			buffer[0] = (byte) l;
			buffer[1] = (byte) (l >> 8);
			buffer[2] = (byte) (l >> 16);
			buffer[3] = (byte) (l >> 24);
			buffer[4] = (byte) (l >> 32);
			buffer[5] = (byte) (l >> 40);
			buffer[6] = (byte) (l >> 48);
			buffer[7] = (byte) (l >> 56);
		}
	}

	/**
	 * Encode byte into buffer, bypassing byte order.
	 */
	private void encodeByte(int i) {
		buffer[0] = (byte) i;
	}
}
