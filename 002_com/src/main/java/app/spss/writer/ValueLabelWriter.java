package app.spss.writer;

import com.bridalix.survey.util.Logger;
import text.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes the type 3 record holding the value labels, followed by the
 * type 4 record which contains the variable indices.
 */
public class ValueLabelWriter {

	/**
	 * Every writer class in this package logs under the same logger name.
	 */
	private static final Logger logger = Logger.getLogger(Strings.get(365731));
	
	// value -> label map
	private HashMap valueLabels;
	// list of indices
	private ArrayList indices;

	/**
	 * Both collections are kept by reference, not copied. validIndices removes entries from the
	 * caller's index list.
	 */
	public ValueLabelWriter (HashMap valueLabels, ArrayList indices) {
		this.valueLabels = valueLabels;
		this.indices = indices;
	}

	/**
	 * Gets the label list
	 */
	protected HashMap getValueLabels () {
		if (valueLabels == null || valueLabels.size() == 0)
			logger.warn(Strings.get(370127));
		return valueLabels;
	}

	/**
	 * Returns the index list after removing the indices whose entry type is -1,
	 * scratch variables (-3) and string variables wider than 8 bytes.
	 * Indices start at one.
	 */
	protected ArrayList validIndices (RecordFileWriter rfw) {
		if (indices == null || indices.size() == 0) {
			logger.warn(Strings.get(369833));
			return indices;
		}
		
		// Remove indices whose entry type is -1 or a scratch variable (-3).
		// Var indices can be 1..n
		final int SCRATCH_VARIABLE_INDEX = -3;
		for (int i=0; i<indices.size(); i++) {
			// Variable indices start at 1 and entry offsets start at 0, so index 1 maps to offset
			// 0.
			int offset = ((Integer) indices.get(i)).intValue() - 1;
			int type= rfw.getEntries().offsetAt(offset);
			if (type == -1 || type == SCRATCH_VARIABLE_INDEX) {
				logger.warn(Strings.get(369888) + 
					                 (Integer) indices.get(i) +
					                 Strings.get(369933));
				// Stepping i back after a removal makes the element that shifted into position i
				// get checked too.
				indices.remove(i);
				i--;
			}
		}

		// Remove the indices of string variables (-2) wider than 8 bytes.
		ArrayList items = rfw.getEntries().getItems();
		if (items == null || items.size() == 0) {
			logger.error(Strings.get(369971));
			// A null return makes writeValueLabels skip both records.
			return null;
		}

		for (int i=0; i<items.size(); i++) {
			VariableWriter vw = (VariableWriter) items.get(i);
			int type = vw.getRecordType();
			if (type != -2)
				continue;
			// For string entries (type -2), getIndex holds the width in bytes. This cast assumes
			// every such entry implements IndexedEntry.
			int width = ((IndexedEntry) vw).getIndex(); 

			if (width > 8) {
				String longName = vw.getName();
				int offset = rfw.getEntries().findNameOffset(longName);
				for (int j=0; j<indices.size(); j++) {
					if (offset == ((Integer) indices.get(j)).intValue() - 1) {
						logger.warn(Strings.get(370030));
						indices.remove(j);
						j--;
					}
				}
			}
		}
		return indices;
	}

	  /**
     * Writes the value/label pairs for each valid variable index, followed by
     * the index record. Nothing is written when the label map or the index
     * list is missing or empty.
     * 
     * @param byteStream output stream
     * @param rfw the file writer containing the record list
     * @throws IOException if can't write to file.
     */
	protected void writeValueLabels(ByteOrderOutputStream byteStream, RecordFileWriter rfw) throws IOException {
		// Both collections are checked before any byte is written, so a skipped call leaves the
		// stream untouched.
		HashMap valueLabels = getValueLabels();
		ArrayList indices = validIndices(rfw);
		if (valueLabels == null || valueLabels.size() == 0 || indices == null || indices.size() == 0) {
			// return without writing value label records.
			logger.warn(Strings.get(369701));
			return;
		}

		// Format of value label data
		//		 Record type(3)
		//		 Label_count (number of labels)
		//		 Labels: value, label length, label
		//		 Record type(4)
		int label_count = valueLabels.size();
		
		// write label information: Initial record type
		byteStream.writeInt( 3 ); 
		// The count is the number of map entries. It is written once, as are the pairs below.
		byteStream.writeInt( label_count );
		
		// write labels out for available indices
		// for each index, -1 because index starts at 1
		for (int i=0; i<indices.size(); i++) {
			// The value/label map is written once, encoded by the type of the first valid index.
			int index = ((Integer)indices.get(i)).intValue() - 1;
			// access by variable index, offset into the entries list
			int type = rfw.getEntries().offsetAt(index);

			// write every value/label pair for this variable
			Set keys = valueLabels.keySet();
			Iterator itr = keys.iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();

				// numeric variables (0) write the value as a double,
				// string variables (-2) as bytes padded to 8
				switch (type) {
					case 0:
						// A key that is not numeric throws NumberFormatException here, and nothing
						// catches it.
						byteStream.writeDouble( Double.valueOf(key).doubleValue() );
						break;
					case -2:
						// The sheet name is passed as the charset name wherever strings are
						// encoded.
						byte[] keyBytes = key.getBytes(rfw.getSheetName());
						int ncar = Math.min(keyBytes.length, 8);
						for (int k=0; k<ncar; k++)
							byteStream.write( keyBytes[k] );
						// pad to 8 bytes
						while (ncar++ < 8)
							byteStream.write( 0x20 );
						break;
					default:
						break;
				}
				// write the label for the given value
				String label = (String) valueLabels.get(key);
				// The length prefix is a single byte, so labelLen is limited to 255.
				byte[] labelBytes = label.getBytes(rfw.getSheetName());
				int labelLen = Math.min(labelBytes.length, 255);
				byteStream.writeByte( labelLen );
				for (int k=0; k<labelLen; k++)
					byteStream.write( labelBytes[k] );
				
				// pad length byte and label to a multiple of 8 bytes
				int rem = (labelLen + 1) % 8;
				if (rem > 0) {
					while (rem++ < 8)
						byteStream.write( 0x20 );
				}
			}			
			// the pairs are written once; record 4 lists every index sharing them
			break;
		}
		// write out the indices for these labels
		writeIndices(byteStream, rfw);
	}

	private void writeIndices(ByteOrderOutputStream byteStream, RecordFileWriter rfw) throws IOException {
		//   Record type(4)
		//	 number of indices to follow
		//   index 1, index 2, ..., index n
		final int VARIABLE_INDEX_RECORD = 4;
		// validIndices runs again here and once more for each element. It returns the same list
		// object each time.
		int nLabels = validIndices(rfw).size();
		if (nLabels == 0) {
			// return without writing out index labels
			logger.warn(Strings.get(369577));
			return;
		}
		byteStream.writeInt( VARIABLE_INDEX_RECORD );
		byteStream.writeInt( nLabels );
		for (int i=0; i<nLabels; i++) {
			byteStream.writeInt( ((Integer)validIndices(rfw).get(i)).intValue() );
		}
	} // end writeIndices
	
} // end class ValueLabelWriter
