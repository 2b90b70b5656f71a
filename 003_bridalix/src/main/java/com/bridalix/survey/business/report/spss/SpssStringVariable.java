/*
 * Writes one string variable as one or more variable records, each followed by continuation
 * records for its extra 8-byte slots. Widths over 32767 are split into named segments so that
 * every segment fits one record.
 */
package com.bridalix.survey.business.report.spss;

import java.io.IOException;

/**
 * SpssStringVariable is the SPSS string variable record. Its width is the length in bytes; a width
 * over 8 bytes is followed by one continuation record for each further 8-byte slot, and a width over
 * 32767 bytes is written in segments like SpssDictionary.computeSegmentedSize counts them.
 */
public class SpssStringVariable extends SpssVariable {

	private int length;

	public SpssStringVariable(final String variableShortName, int length) {
		super(variableShortName);
		this.length = length;
	}

	@Override
	protected int getType() {
		return -2;
	}

	protected int getLength() {
		return length;
	}

	protected void setLength(int length) {
		this.length = length;
	}

	/** The width in bytes, the same as the length. */
	protected int getWidth() {
		return length;
	}

	@Override
	protected void writeVariable(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		// The first segment always uses the variable's own short name and label and is at most
		// 32767 bytes wide.
		int first = Math.min(length, 32767);
		writeSegment(ds, getShortName(), first, getLabel(), report);
		if (32767 < length) {
			// Each segment holds 32764 bytes of data; e.g. length 70003 gives (70003 + 32763) /
			// 32764 = 3 segments.
			int segments = (length + 32764 - 1) / 32764;
			for (int s = 1; s < segments; s++) {
				int width = 32767;
				if (s == segments - 1) {
					// The last segment takes the remainder, rounded up to a multiple of 8: for
					// length 70003, 70003 - 65528 = 4475, rounded to 4480.
					width = length - (segments - 1) * 32764;
					if (width % 8 > 0)
						width += 8 - width % 8;
				}
				// Segment names carry the segment number and stay within 8 characters.
				String suffix = String.valueOf(s + 1);
				String name = getShortName();
				// A name too long for its suffix is cut; e.g. "Q1234567" with suffix "2" becomes
				// "Q123456" + "2".
				if (name.length() + suffix.length() > 8)
					name = name.substring(0, 8 - suffix.length());
				writeSegment(ds, name + suffix, width, null, report);
			}
		}
	}

	private void writeSegment(SpssDataOutputStream ds, String name, int width, String label, final SpssWriter report) throws IOException {
		ds.writeInt(2);
		ds.writeInt(width);
		ds.writeInt(label == null || label.equals("") ? 0 : 1);
		ds.writeInt(0); // no missing values
		// Without an explicit format width, the display width is the segment width capped at 255.
		int displayWidth = getFormatWidth() > 0 ? getFormatWidth() : Math.min(width, 255);
		writePrintFormat(ds, getFormatType(), displayWidth, 0);
		writeWriteFormat(ds, getFormatType(), displayWidth, 0);
		writeName(ds, name, report);
		writeLabel(ds, label, report);
		// continuation records for the further 8-byte slots
		int slots = (width + 7) / 8;
		for (int i = 1; i < slots; i++) {
			ds.writeInt(2);
			// A width of -1 marks the record as a continuation, with no label, format or name.
			ds.writeInt(-1);
			ds.writeInt(0);
			ds.writeInt(0);
			ds.writeInt(0);
			ds.writeInt(0);
			writeName(ds, "", report);
		}
	}
}
