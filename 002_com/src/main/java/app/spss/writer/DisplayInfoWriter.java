package app.spss.writer;

import com.bridalix.survey.util.Logger;
import text.Strings;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the type 7, subtype 11 record holding display information
 * for each variable.
 */
public class DisplayInfoWriter {
	private static final Logger logger = Logger.getLogger(Strings.get(365731));
	
	/**
	 * When set, this also adds the alignment integer for each variable, which changes the count
	 * field.
	 */
	private boolean includeMissing;
	
	public DisplayInfoWriter(boolean includeMissing) {
		this.includeMissing = includeMissing;
	}
	
	/**
	 * Get whether the alignment value is written for each variable
	 */
	protected boolean isIncludeMissing() {
		return includeMissing;
	}
	
	/**
	 * Set whether the alignment value is written for each variable
	 */
	protected void setIncludeMissing(boolean val) {
		this.includeMissing = val;
	}
	
	/**
     * Iterates over each variable record and writes display 
     * settings for each.
     * 
     * Type	 Component	 Description
     *
     *	7	 Subtype	An integer equal to 11
     *	⋮	 Size	An integer equal to 4
     *	⋮	 Count	3 or 2 integers per variable
     *	⋮	 Measure	One 32-bit integer per variable
     *	⋮	 Alignment	One 32-bit integer per variable, only if includeMissing is set
     *	⋮	 Role	One 32-bit integer per variable
     * 
     */
	protected void writeVariableInfo(ByteOrderOutputStream byteStream, RecordFileWriter rfw) throws IOException {
		ArrayList entries = rfw.getEntries().getItems();
		// The count field counts integers, not variables. With 10 variables it is 30 when the flag
		// is set and 20 otherwise.
		int count = entries.size();	
		
		byteStream.writeInt(7);
		byteStream.writeInt(11);
		// 4 is the size in bytes of each integer that follows.
		byteStream.writeInt(4);
		if (isIncludeMissing()) 
			byteStream.writeInt(count * 3);
		else
			byteStream.writeInt(count * 2);
		
		// The order per variable is measure, optional alignment, then role. It must agree with the
		// count written above.
		for (int i=0; i<count; i++) {
			VariableWriter vw = (VariableWriter) entries.get(i);
			// result unused; getName logs names longer than 8 characters
			vw.getName();
			byteStream.writeInt(vw.getMeasure());
			if (isIncludeMissing()) 
				byteStream.writeInt(vw.getAlignment());
			byteStream.writeInt(vw.getRole());
		}
	} // end writeVariableInfo
}
