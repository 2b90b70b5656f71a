package app.spss.writer;

import com.bridalix.survey.util.Logger;
import text.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes long variable names for those associated with short names in the 
 * <code>varname</code> -> <code>longname</code> mapping. Values shorter 
 * than 5 characters are padded on the left. The data is 
 * associated with a single Type 7 record.
 */
public class LongNameWriter {
	private static final Logger logger = Logger.getLogger(Strings.get(365731));
	private HashMap longNames;
	
	/**
	 * The map is kept by reference.
	 */
	public LongNameWriter (HashMap longNames) {
		this.longNames = longNames;
	}
	
	protected HashMap getLongNames () {
		if (longNames == null || longNames.size() == 0) {
			logger.debug(Strings.get(368673));
		}
		return longNames;		
	}
	
	/**
	 * Writes out short and long name association as a Type 7, Subtype 14 record.
	 * Each entry is followed by the bytes 0 and 9. Names are normalized to 8 chars.
	 */
	protected void writeLongNames (ByteOrderOutputStream byteStream, RecordFileWriter rfw) 
         throws IOException {
		HashMap longNames = getLongNames();
		if (longNames == null || longNames.size() == 0) {
			logger.debug(Strings.get(367960));
			return;
		}
		String name = null; 
		String value = null;	
		
		// Validate the name-value pairs and collect the entries to write
		int totalLen = 0;
		ArrayList dictionary = new ArrayList();
		Set keys = longNames.keySet();
		Iterator itr = keys.iterator();
	
		while (itr.hasNext()) {
			String key = (String) itr.next();
			// Entries hold normalized names; the value is looked up by the original key.
			name = normalizeName(key, 8);
			if (!rfw.getEntries().containsName(name)) {
				logger.error(Strings.get(368091));
				// One unknown name aborts the whole record. Nothing is written, because writing
				// happens only after the loop.
				return;	
			}
			value = (String) longNames.get(key);
			// values that are integers below 32767 are skipped with a warning
			try {
    			// Values that parse below 32767 are skipped, so "100" is dropped while "40000" and
    			// non-numeric values are kept.
    			if (Integer.parseInt(value) < 32767) {
    				logger.warn(Strings.get(368272)
    				    + name + Strings.get(368327));
    				continue;
    			} 
			} catch (NumberFormatException ne) {
			    // isn't a number, continue
			}
	
			if (5 < value.length()) {
				logger.error(Strings.get(368424));
				// Any value longer than 5 characters aborts the whole record.
				return;
			}
			value = padLeft(value);
			if (value == null) {
				logger.error(Strings.get(368573));
				return ;
			}				
			dictionary.add(name + Strings.get(2793) + value);
			// totalLen is written as the record count with a cell size of 1. It must equal the
			// bytes the loop below writes.
			totalLen += name.length() + value.length() + 3;
		}
		// If every entry was skipped, no header is written.
		if (dictionary.size() > 0) {
        	// write the type 7 header for long names
    		byteStream.writeInt( 7 );
    		byteStream.writeInt( 14 );  // subtype = 14 for long name record
    		byteStream.writeInt( 1 );  // size of map cell is always 1
    		byteStream.writeInt( totalLen );
			// now write out the entries
			for (int i=0; i<dictionary.size(); i++) {
				byteStream.writeString((String) dictionary.get(i), rfw.getSheetName());
				// write the list separator
				byteStream.writeByte(0);
				byteStream.writeByte(9);
			}			
		} // end dictionary size > 0
    } // end writeLongNames
	
	// cleans a name and truncates it to maxLen characters
	private String normalizeName(String s, int maxLen) {
		String newS =  s.replaceAll(Strings.get(363554), Strings.get(354741) );
		newS = newS.replaceAll(Strings.get(363441), Strings.get(354741) );
		newS = newS.replaceAll(Strings.get(363662), Strings.get(354741) );
		newS = newS.replaceAll(Strings.get(367530), Strings.get(354741) );
		if (maxLen < newS.length())
			newS = newS.substring(0, maxLen);	
		return newS;
	}
	
	// pads the value on the left to 5 characters; null if it is longer
	private String padLeft(String s) {
		StringBuffer buffer = new StringBuffer();
		int len = s.length();
		if (len > 5) {
			logger.warn(Strings.get(367893) + len
					+ Strings.get(367948));
			return null;
		}
		 // For example, "12" gets three copies of the pad string in front of it.
		 while (len++ < 5) 
			 buffer.append(Strings.get(365868));
		 buffer.append(s);
		 return buffer.toString();
	}

} // end class LongNameWriter
