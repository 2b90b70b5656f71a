/*
 * Writes a type 7, subtype 14 record of "NAME=WIDTH" entries, one for each map key the dictionary
 * knows as a short name. The byte total is computed first, because the header must carry it before
 * any entry is written.
 */
package com.bridalix.survey.business.report.spss;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * SpssMissingValues is the SPSS very long string record (type 7, subtype 14): for each string variable
 * wider than 32767 bytes its name and width, as "NAME=WIDTH" followed by a zero byte and a tab.
 */
public class SpssMissingValues {

	private HashMap widths; // variable name -> width (String)

	public SpssMissingValues(final HashMap widths) {
		this.widths = widths;
	}

	protected void writeVeryLongStrings(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		if (widths == null || widths.size() == 0)
			return;
		ArrayList entries = new ArrayList();
		int length = 0;
		for (Iterator it = widths.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			// Names the dictionary does not hold are dropped, so they count neither in the length
			// nor in the output.
			if (!report.getDictionary().hasShortName(name))
				continue;
			String width = String.valueOf(widths.get(name));
			// Widths are zero-padded to at least five digits, e.g. 800 becomes "00800", while
			// 40000 stays as it is.
			while (width.length() < 5)
				width = "0" + width;
			String entry = name + "=" + width;
			entries.add(entry);
			// Each entry counts its bytes in the report encoding plus 2 for the zero byte and tab
			// written after it; the header's length must match this sum.
			length += entry.getBytes(report.getEncoding()).length + 2;
		}
		// If no name survived the filter, no header is written either.
		if (entries.size() == 0)
			return;
		ds.writeInt(7);
		ds.writeInt(14);
		ds.writeInt(1);
		ds.writeInt(length);
		for (int i = 0; i < entries.size(); i++) {
			ds.writeString((String) entries.get(i), report.getEncoding());
			ds.writeByte(0);
			ds.writeByte(9);
		}
	}
}
