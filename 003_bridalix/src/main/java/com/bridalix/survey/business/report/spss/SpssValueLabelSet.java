/*
 * Writes one value label record followed by the index record that names the variables sharing
 * those labels. Indexes are 1-based 8-byte slot positions, resolved against the dictionary to
 * check each variable's type and width before anything is written.
 */
package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * SpssValueLabelSet is the SPSS value label record (type 3) with its variable index record (type 4):
 * one set of value labels shared by the variables at the given (1-based) dictionary indexes.
 */
public class SpssValueLabelSet {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.SpssValueLabelSet");

	private HashMap valueLabels; // value (String) -> label
	private ArrayList varIndexList; // Integer, 1-based

	public SpssValueLabelSet(final HashMap valueLabels, final ArrayList varIndexList) {
		this.valueLabels = valueLabels;
		this.varIndexList = varIndexList;
	}

	protected void writeValueLabel(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		// Indexes of unknown variables (0) and of strings wider than 8 bytes cannot carry value labels.
		ArrayList indexes = new ArrayList();
		int type = 0;
		for (int i = 0; varIndexList != null && i < varIndexList.size(); i++) {
			int index = ((Integer) varIndexList.get(i)).intValue();
			// Indexes count 8-byte slots, not list positions, so variableAt walks the list to find
			// the variable starting at slot index - 1.
			SpssVariable variable = variableAt(report.getDictionary().getVariables(), index - 1);
			if (variable == null || (variable.getType() == -2 && ((SpssStringVariable) variable).getWidth() > 8))
				continue;
			// Only variables of the same type as the first accepted one are kept, so one set never
			// mixes numeric and string values.
			if (indexes.isEmpty() || variable.getType() == type) {
				indexes.add(new Integer(index));
				type = variable.getType();
			}
		}
		// Nothing is written if no value labels or no usable variables remain; only a warning is
		// logged.
		if (valueLabels == null || valueLabels.size() == 0 || indexes.size() == 0) {
			log.warn("SpssValueLabelSet.writeValueLabel(): no value labels or variables, record not written.");
			return;
		}

		ds.writeInt(3);
		ds.writeInt(valueLabels.size());
		for (Iterator it = valueLabels.keySet().iterator(); it.hasNext();) {
			String value = (String) it.next();
			if (type == 0) {
				// For numeric variables every key must parse as a number, or NumberFormatException
				// escapes.
				ds.writeDouble(Double.parseDouble(value));
			} else {
				byte[] bytes = value.getBytes(report.getEncoding());
				// String values fill exactly 8 bytes, cut or padded with spaces.
				int len = Math.min(bytes.length, 8);
				ds.write(bytes, 0, len);
				while (len++ < 8)
					ds.write(32);
			}
			byte[] label = String.valueOf(valueLabels.get(value)).getBytes(report.getEncoding());
			// Labels longer than 120 bytes are cut, so the length byte always fits.
			int len = Math.min(label.length, 120);
			ds.writeByte(len);
			ds.write(label, 0, len);
			// the length byte and the label fill a multiple of 8 bytes
			while (++len % 8 != 0)
				ds.write(32);
		}

		ds.writeInt(4);
		ds.writeInt(indexes.size());
		for (int i = 0; i < indexes.size(); i++)
			ds.writeInt(((Integer) indexes.get(i)).intValue());
	}

	/** The variable whose first 8-byte slot is the given 0-based slot, or null. */
	private static SpssVariable variableAt(ArrayList varList, int slot) {
		int pos = 0;
		// The loop stops once pos has passed slot, so an index in the middle of a wide string
		// returns null.
		for (int i = 0; varList != null && i < varList.size() && pos <= slot; i++) {
			SpssVariable variable = (SpssVariable) varList.get(i);
			if (pos == slot)
				return variable;
			if (variable.getType() == -2) {
				int width = ((SpssStringVariable) variable).getWidth();
				// Very long strings take the slots of all their segments, as computeSegmentedSize
				// gives them.
				if (32767 < width)
					width = SpssDictionary.computeSegmentedSize(width);
				// Example: a width-20 string takes (20 + 7) / 8 = 3 slots, so the next variable
				// starts 3 slots further on.
				pos += (width + 7) / 8;
			} else {
				pos++;
			}
		}
		return null;
	}
}
