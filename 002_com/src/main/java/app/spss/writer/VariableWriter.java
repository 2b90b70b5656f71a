package app.spss.writer;

import com.bridalix.survey.util.Logger;
import text.Strings;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Base class for variable record writers. Holds a variable's name, label,
 * format and display settings and provides shared write helpers.
 */
public abstract class VariableWriter {
	
	protected static final Logger logger = Logger.getLogger(Strings.get(365731));
	
	/**
	 * Variable record values
	 */
	private String name;
	private String label = null;
	private RangeBounds format = null;
	private int width;
	private int decimals;
	private int length;  
	private int measure;   // display data measurement
	private int alignment; // display data align
	private int role;      // display data role
	
	public VariableWriter (String name) {
		this.name = name;	
	}
	
	/*----
	 * Gets the cleaned name, at most 8 characters.
	 */
	protected String getName() {
		// The name is re-sanitized on every call, so a name longer than 8 characters is logged
		// again each time.
		return sanitizeName(name);
	}

	protected String getLabel() {
		return label;
	}

	protected void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Get the format
	 */
	protected RangeBounds getFormat() {
		return format;
	}
	
	protected void setFormat(RangeBounds f) {
		this.format = f;
	}

	/*---
	 * Gets the variable width; values above 32767 are limited to 32767.
	 */
	protected int getWidth() {
		return width;
	}
	
	protected void setWidth(int w) {
		// Widths are clamped, so 40000 is stored as 32767.
		if (w > 32767) {
			logger.warn(Strings.get(367717) + w
					+ Strings.get(367773) + 32767);
			this.width = 32767;
		} else {
			this.width = w;
		}
	}
	
	/**
	 * Get # number of decimals
	 */
	protected int getDecimals() {
		return decimals;
	}
	
	protected void setDecimals(int d) {
		this.decimals = d;
	}
	
	/**
	 * Get the length
	 */
	protected int getLength() {
		return length;
	}
	
	protected void setLength(int l) {
		this.length = l;
	}
	
	protected int getMeasure() {
		return measure;
	}
	
	protected void setMeasure(int v) {
		measure = v;
	}
	
	protected int getAlignment() {
		return alignment;
	}
	
	protected void setAlignment(int v) {
		alignment = v;
	}
	
	protected int getRole() {
		return role;
	}
	
	protected void setRole(int v) {
		role = v;
	}
	
	/**
	 * Write a variable name, cleaned and truncated to 8 characters,
	 * padded with spaces to 8 bytes.
	 * @param byteStream output stream
	 * @param name String to write
	 * @param rfw the file writer supplying the charset
	 */
	protected void writeName(ByteOrderOutputStream byteStream, String name, RecordFileWriter rfw) throws IOException {
		name = sanitizeName(name);
		// The byte length is measured before writing. At most 8 bytes of the encoded name are written.
		byte[] nameBytes = name.getBytes(rfw.getSheetName());
		int ncar = Math.min(nameBytes.length, 8);
		byteStream.write(nameBytes, 0, ncar);
		// pad to 8 bytes
		while (ncar++ < 8)
			// pad with space if necessary
			byteStream.write( 0x20 );			
	} // end writeName
	
	/**
	 * Write a string value: first write the data length in bytes (at most 255)
	 * and then the value padded with spaces to a multiple of 4 bytes.
	 * Null or empty values are not written.
	 */
	protected void writeStringValue(ByteOrderOutputStream byteStream, String val, RecordFileWriter rfw) throws IOException {
		if (val == null || val.equals("")) {
			logger.debug(Strings.get(367642) + getName() + Strings.get(367707));
			return; // do not write length of 0
		}
		byte[] bytes = val.getBytes(rfw.getSheetName());
		// At most 255 bytes are written, and the rest are dropped. For example, 300 bytes gives
		// len 255 with 1 pad byte, and 5 bytes gives 3 pad bytes.
		int len = Math.min(bytes.length, 255);
		byteStream.writeInt(len);
			
		byteStream.write(bytes, 0, len);
			
		// pad to a multiple of 4 bytes
		int remainder = len % 4;
		if (remainder != 0) {
			for (int i = remainder; i < 4; i++) {
				byteStream.write( 0x20 );
			}
		}
	}
	

	/**
	 * Packs three bytes and a zero byte into an int in the stream's byte order
	 * and writes it.
	 */
	protected void writePrintFormat(ByteOrderOutputStream byteStream, int b0, int b1, int b2) throws IOException {
		// This does exactly the same as writeWriteFormat.
		writePackedBytes(byteStream, b0, b1, b2);
	}
	
	/**
	 * Packs three bytes and a zero byte into an int in the stream's byte order
	 * and writes it.
	 */
	protected void writeWriteFormat(ByteOrderOutputStream byteStream, int b0, int b1, int b2) throws IOException {
		writePackedBytes(byteStream, b0, b1, b2);
	}
	
	/**
	 * Writes this record to the output stream. Implemented by each
	 * record type writer.
	 */
	protected abstract void writeRecord(ByteOrderOutputStream byteStream, RecordFileWriter rfw) throws IOException;
	protected abstract int getRecordType();
	
	// Apply the replacement patterns and truncate to 8 characters.
	private String sanitizeName(String name) {
	
		// replaceAll treats each pattern as a regular expression.
		String newName =  name.replaceAll(Strings.get(363554), Strings.get(354741) );
		newName = newName.replaceAll(Strings.get(363441), Strings.get(354741) );
		newName = newName.replaceAll(Strings.get(363662), Strings.get(354741) );
		newName = newName.replaceAll(Strings.get(367530), Strings.get(354741) );
		
		// truncate the variable name to 8 when necessary
		if (8 < newName.length()) {
			logger.warn(Strings.get(367533) + name + Strings.get(367584) + 8 + Strings.get(367601));
			newName = newName.substring(0, 8);
		}
		
		return newName;
	}
	
	// Packs b0, b1, b2 and a zero byte into an int following the stream's byte order.
	private void writePackedBytes(ByteOrderOutputStream byteStream, int b0, int b1, int b2) 
	       throws IOException {
		byte[] bytes = new byte[4];
		bytes[0] = (byte)b0;
		bytes[1] = (byte)b1;
		bytes[2] = (byte)b2;
		bytes[3] = (byte) 0;
		// Masking to 0..255 keeps the sign extension of negative bytes out of the neighbouring
		// bytes.
		long b0L = bytes[0] & 0xFF;   
		long b1L = bytes[1] & 0xFF;
		long b2L = bytes[2] & 0xFF;
		long b3L = bytes[3] & 0xFF;

		int value;
		// The value is assembled in the stream's own order, so after writeInt the bytes appear as
		// b0, b1, b2, 0 in either order. For example, 1, 2, 3 is written as 01 02 03 00.
		if (byteStream.getByteOrder() == ByteOrder.BIG_ENDIAN)
			value = (int) (((((b0L << 8) | b1L) << 8) | b2L) << 8 | b3L);
		else 
			value = (int) (((((b3L << 8) | b2L) << 8) | b1L) << 8 | b0L);
		byteStream.writeInt(value);
		
	}
}
