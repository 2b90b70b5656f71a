package com.bridalix.survey.business.report.spss;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * A simple binary output stream for writing data to files.
 */
public class SpssDataOutputStream extends FilterOutputStream {
  
  /** The byte order (endianess). */
  private ByteOrder byteOrder;
  
  /** A reusable buffer for writing. */
  private byte[] buffer;
  
  
  
  
  /**
   * Constructs a data output stream chained to the specified 
   * output stream, writing data in the specifed byte order.
   * 
   * @param  out        the output stream to chain to.
   * @param  byteOrder  the bute order.
   */
  public SpssDataOutputStream(OutputStream out, ByteOrder byteOrder) {
    super(out);
    this.byteOrder = byteOrder;
    // Eight bytes hold the widest value written, a double. Every write reuses this buffer, so one
    // instance must not be written from two threads at once.
    buffer = new byte[8];
  }
  
  
  
  
  /**
   * Constructs a data output stream chained to the specified 
   * output stream, writing data in the little endian order.
   */
  public SpssDataOutputStream(OutputStream out) {
    // The default byte order is little-endian.
    this(out, ByteOrder.LITTLE_ENDIAN);
  }
  
  
  
  
  /**
   * Returns the byte order.
   */
  protected ByteOrder getByteOrder() {
    return byteOrder;
  }
  
  
  
  
  /**
   * Writes a string to the output stream.
   * 
   * @param    str  the string to write.
   * @param    charsetName  the encoding charset.
   * 
   * @exception  IOException  if I/O error occurs.
   */
  protected void writeString(String str, String charsetName)
      throws IOException {
    // Bytes are written raw, with no length prefix or padding. Their count depends on the charset
    // and can differ from str.length(). An unknown charset throws UnsupportedEncodingException,
    // which is an IOException.
    byte[] bytes = str.getBytes(charsetName);
    write(bytes);
  }
  
  
  
  
  /**
   * Writes an ASCII string to the output stream.
   * 
   * @param    str  the string to write.
   * 
   * @exception  IOException  if I/O error occurs.
   */
  protected void writeAsciiString(String str) 
      throws IOException {
    this.writeString(str, "ASCII");
  }
  
  
  
  
  /**
   * Writes 8 bytes of a double to the output stream.
   * 
   * @param    dval  the double to write.
   * 
   * @exception  IOException  if I/O error occurs.
   */
  protected void writeDouble(double dval) throws IOException {
    // Raw bits keep NaN payloads unchanged. For example, 1.0 is 0x3FF0000000000000, written
    // little-endian as 00 00 00 00 00 00 F0 3F.
    long lval = Double.doubleToRawLongBits(dval);
    this.putLongBytes(lval);
    write(buffer, 0, 8);
  }
  
  
  
  
  /**
   * Writes each double of an array to the output stream.
   * 
   * @param    dvals  the {@code double} array to write.
   * 
   * @exception  IOException  if I/O error occurs.
   */
  protected void writeDoubles(double[] dvals) throws IOException {
    // A null array throws NullPointerException, and an empty one writes nothing.
    for(int i = 0; i < dvals.length; i++) {
      this.writeDouble(dvals[i]);
    }
  }
  
  
  
  
  /**
   * Writes 4 bytes of an int to the output stream.
   * 
   * @param    ival  the int to write.
   * 
   * @exception  IOException  if I/O error occurs.
   */
  protected void writeInt(int ival) throws IOException {
    this.putIntBytes(ival);
    write(buffer, 0, 4);
  }
  
  
  
  
  /**
   * Writes a byte to the output stream.
   * 
   * @param    ival  the int to write.
   * 
   * @exception  IOException  if I/O error occurs.
   */
  protected void writeByte(int ival) throws IOException {
    // Only the low 8 bits are kept, so 256 writes 0x00 and -1 writes 0xFF.
    this.putByteValue(ival);
    write(buffer, 0, 1);
  }
  
  
  
  
	/**
	 * Create byte array according to required byte order and int value param.
	 * 
	 * @param iValue The integer value to be converted into bytes array.
	 */
	private void putIntBytes(int iValue) {
		// Check byte order
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			// The most significant byte goes first, so 0x01020304 becomes 01 02 03 04; the other
			// branch gives 04 03 02 01. Each (byte) cast keeps only the low 8 bits of the shifted
			// value.
			buffer[0] = (byte) (iValue >> 24);
			buffer[1] = (byte) (iValue >> 16);
			buffer[2] = (byte) (iValue >> 8);
			buffer[3] = (byte) (iValue);
		} else {
			// Any order other than BIG_ENDIAN, including null, takes this little-endian branch.
			buffer[0] = (byte) (iValue);
			buffer[1] = (byte) (iValue >> 8);
			buffer[2] = (byte) (iValue >> 16);
			buffer[3] = (byte) (iValue >> 24);
		}
	}
	
  
  
  
	/**
	 * Create byte array according to required byte order and long value param.
	 * 
	 * @param lvalue The long value to be converted into bytes array.
	 */
	private void putLongBytes(long lvalue) {
		// Check byte order
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			// This is the same pattern over 8 bytes. In big-endian order 1.0 comes out as 3F F0 00
			// 00 00 00 00 00.
			buffer[0] = (byte) (lvalue >> 56);
			buffer[1] = (byte) (lvalue >> 48);
			buffer[2] = (byte) (lvalue >> 40);
			buffer[3] = (byte) (lvalue >> 32);
			buffer[4] = (byte) (lvalue >> 24);
			buffer[5] = (byte) (lvalue >> 16);
			buffer[6] = (byte) (lvalue >> 8);
			buffer[7] = (byte) (lvalue);
		} else {
			buffer[0] = (byte) (lvalue);
			buffer[1] = (byte) (lvalue >> 8);
			buffer[2] = (byte) (lvalue >> 16);
			buffer[3] = (byte) (lvalue >> 24);
			buffer[4] = (byte) (lvalue >> 32);
			buffer[5] = (byte) (lvalue >> 40);
			buffer[6] = (byte) (lvalue >> 48);
			buffer[7] = (byte) (lvalue >> 56);
		}
	}
	
  
  
  
	/**
	 * Save a byte.
	 * 
	 * @param iValue The integer value representing the byte.
	 */
	private void putByteValue(int iValue) {
			buffer[0] = (byte) iValue;
	}
	
}
