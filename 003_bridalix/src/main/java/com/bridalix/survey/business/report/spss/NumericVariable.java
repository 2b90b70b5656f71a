package com.bridalix.survey.business.report.spss;

import java.io.IOException;

/**
 * NumericVariable is the SPSS numeric variable type record, inherits from SpssVariable superclass. <br/>
 */
public class NumericVariable extends SpssVariable {

	/**
	 * Constructor of NumericVariable
	 * 
	 * @param variableShortName
	 *            - The new short name of this NumericVariable
	 */
	public NumericVariable(final String variableShortName) {
		super(variableShortName);
	}

	/**
	 * Return this variable data type code
	 */
	@Override
	protected int getType() {
		// Type 0 marks numeric; SpssData and SpssDictionary switch on 0 and -2.
		return 0;
	}

	/**
	 * Write the NumericVariable information to the SPSS file
	 * 
	 * @throws IOException
	 */
	@Override
	protected void writeVariable(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		// Output the record type, the width and whether there is a label
		ds.writeInt(0x0002);
		// Width 0 marks a numeric variable in this record.
		ds.writeInt(0);
		String label = getLabel();
		// The label flag must agree with writeLabel, which is given the same label.
		if (label == null || label.equals("")) ds.writeInt(0);
		else ds.writeInt(1);

		// Output the missing values (if any)
		if (getMissingValues() != null) ds.writeInt(getMissingValues().getType());
		else ds.writeInt(0);

		// Output print and write format
		writePrintFormat(ds, this.getFormatType(), this.getFormatWidth(), this.getFormatDecimals());
		writeWriteFormat(ds, this.getFormatType(), this.getFormatWidth(), this.getFormatDecimals());

		// Output variable's short name
		writeName(ds, getShortName(), report);
		// Output variable label
		writeLabel(ds, label, report);

		// Output missing values (if any)
		if (getMissingValues() != null) ds.writeDoubles(getMissingValues().getValues());
	}
}
