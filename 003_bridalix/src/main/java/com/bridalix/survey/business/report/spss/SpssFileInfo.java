/*
 * Writes the SPSS variable display record for every dictionary variable, in dictionary order. The
 * header's item count must match what the loop writes: two ints per variable (measure, alignment),
 * or three when column widths are included.
 */
package com.bridalix.survey.business.report.spss;

import java.io.IOException;
import java.util.ArrayList;

/**
 * SpssFileInfo is the SPSS variable display parameter record (type 7, subtype 11): measure, column
 * width (when withColumns is set) and alignment of each variable.
 */
public class SpssFileInfo {

	private boolean withColumns;

	public SpssFileInfo(boolean withColumns) {
		this.withColumns = withColumns;
	}

	protected void writeVarDisplay(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		ArrayList varList = report.getDictionary().getVariables();
		// A null or empty variable list writes nothing at all, not even the four-int header.
		int count = varList == null ? 0 : varList.size();
		if (count == 0)
			return;
		ds.writeInt(7);
		ds.writeInt(11);
		ds.writeInt(4);
		// Item count example: 10 variables give 30 items with columns and 20 without; the loop
		// below writes exactly that many ints.
		ds.writeInt(count * (withColumns ? 3 : 2));
		for (int i = 0; i < count; i++) {
			SpssVariable variable = (SpssVariable) varList.get(i);
			ds.writeInt(variable.getMeasure());
			if (withColumns)
				ds.writeInt(variable.getColumns());
			ds.writeInt(variable.getAlignment());
		}
	}
}
