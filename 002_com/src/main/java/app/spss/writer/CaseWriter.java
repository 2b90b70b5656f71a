package app.spss.writer;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import text.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Writes one data record per row. Cell i of a row belongs to entry i of the record file writer.
 */
public class CaseWriter {
	private static final Logger logger = Logger.getLogger(Strings.get(365731));

	// each row is a list of cell values as strings
	private ArrayList rows = null;

	private int rowCount = 0;
	
	public CaseWriter () {
	}

	/**
	 * Gets the row list
	 */
	protected ArrayList getRows () {
		return rows;
	}

	/**
	 * Sets the row list
	 * @param rowList
	 */
	protected void setRows(ArrayList rowList) {
		rows = rowList;
	}

	/**
	 * Gets the number of rows, or the set row count when there is no row list.
	 */
	protected int getRowCount() {
		if (rows != null)
			return rows.size();
		else
			logger.debug(Strings.get(371270));
		// rowCount is returned only when no row list has been set.
		return rowCount;
	}
	
	protected void setRowCount(int num) {
		rowCount = num;
	}
	/**
	 *	Write out every row to the byte stream.
	 */
	protected void writeRows (ByteOrderOutputStream byteStream, RecordFileWriter rfw) throws IOException, WriterException {
		if (rows == null || rows.size() == 0) {
			logger.error( Strings.get(371184));
			return;
		}

		// for each row write all of the column data
		for (int i=0; i < rows.size(); i++) {
			ArrayList vals = new ArrayList();
			vals = (ArrayList) rows.get(i);
			writeRow(byteStream, rfw, vals);
		}
	} // end writeRows
	
	/**
	 * Writes the row data to the output stream based upon the type (num or string)
	 * of record. 
	 * @param byteStream the output byte stream.
	 * @param rfw independent variable properties like names, type, etc.
	 * @param cells values for the record
	 * @throws IOException if can't write to file.
	 * @throws WriterException if an entry has an unsupported type.
	 */
	protected void writeRow(ByteOrderOutputStream byteStream, RecordFileWriter rfw,
				ArrayList cells) throws IOException, WriterException {
		// prepare to iterate through the rfw entries
		ArrayList entries = rfw.getEntries().getItems();
		if (entries == null || entries.size() == 0) {
			logger.error( Strings.get(367265));
			return;
		}
		
		// Write out the value cell for the given variable entry.
		// Entries and cells should be in the same order. For variables,
		// the value is always a string representation of a value.
		for (int i=0; i < entries.size(); i++) {
			// cells must hold at least one value per entry, otherwise get(i) throws
			// IndexOutOfBoundsException. Extra cells are ignored.
			String value = (String) cells.get(i);
			// now write out the value for the given type
			int type = ((VariableWriter) entries.get(i)).getRecordType();
			
			switch (type) {	
				case 0: // double
					// values that are not numbers are written as -1.7976931348623157E308
					try {
						byteStream.writeDouble( Double.valueOf(value).doubleValue());
					} catch (NumberFormatException e) {
						logger.warn(Strings.get(367354) + value );
						// -1.7976931348623157E308 is -Double.MAX_VALUE, the most negative finite
						// double.
						byteStream.writeDouble( -1.7976931348623157E308 );
					}
					break;
				case -2:  // string
					int width =  ((IndexedEntry)entries.get(i)).getIndex();

					// widths above 32767 are converted before fitting
					if (width > 32767) {
						// Widths above 32767 go through Table.alignedSize before the value is
						// fitted.
						value = fitToWidth(value, Table.alignedSize(width), rfw);
					} else {
						// pad or truncate it to the width
						value = fitToWidth(value, width, rfw );
					}
					byteStream.writeString( value, rfw.getSheetName() );
					// now pad to integral multiple of 8 bytes
					padToEightBytes(byteStream, value, rfw);
					break;
				default:
					logger.error( Strings.get(367435) + type );
					// Any type other than 0 or -2 throws, after the earlier cells of this row have
					// already been written.
					throw		
						new WriterException( Strings.get(367488) + type);
			} /* end switch on output record type */ 
		}	// end for each entry (column)
		// The stream is flushed once per row.
		byteStream.flush();
		
	}
	
	// for a specified width, 
	// truncates or pads a value to the width in num bytes of a string; not num chars 
	private String fitToWidth(String value, int width, RecordFileWriter rfw) throws UnsupportedEncodingException {
		StringBuffer valBuffer = new StringBuffer(value);
		// check the width of the string in bytes;
		int widthBytes = value.getBytes(rfw.getSheetName()).length;
		// One copy of the pad string is appended for each missing byte.
		if (widthBytes < width) {
			while (widthBytes++ < width) {
				valBuffer.append(Strings.get(363554));
			}
			value = valBuffer.toString();
		} else if (width < widthBytes) {
			byte[] bytes = value.getBytes(rfw.getSheetName());
			byte[] dest = new byte[width];
			// The cut is made by bytes, so the result holds exactly width bytes before decoding.
			System.arraycopy(bytes, 0, dest, 0, width);
			value = new String(dest, rfw.getSheetName());
			// drop a character cut part way, then pad back up to the width
			value = Utilities.cutToBytes(value, width, rfw.getSheetName());
			widthBytes = value.getBytes(rfw.getSheetName()).length;
			valBuffer = new StringBuffer(value);
			while (widthBytes++ < width) {
				valBuffer.append(Strings.get(363554));
			}
			value = valBuffer.toString();
		}
		return value;
	}
	
	// pad a string value with spaces to a multiple of 8 bytes
	private void padToEightBytes(ByteOrderOutputStream byteStream, String value, RecordFileWriter rfw) throws IOException {
		// pad to multiple of 8 bytes.
		int rem = (value.getBytes(rfw.getSheetName()).length) % 8;
		if (rem > 0) {
			while (rem++ < 8)
				byteStream.writeByte( 0x20 );
		}		
	}
	
}
