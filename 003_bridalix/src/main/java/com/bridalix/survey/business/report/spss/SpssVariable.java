/*
 * Holds what every SPSS variable record needs and the byte-level writers the subclasses share.
 * Subclasses write their record in writeVariable, using writePrintFormat, writeWriteFormat,
 * writeName and writeLabel in record order. Measure, columns and alignment are not written here;
 * SpssFileInfo reads them later for the display record.
 */
package com.bridalix.survey.business.report.spss;

import java.io.IOException;

/**
 * SpssVariable is the superclass of the SPSS variable records (record type 2): the numeric and the
 * string variable. It holds the name, label, display format, missing values and the display
 * parameters written by SpssFileInfo.
 */
public abstract class SpssVariable {

	private String shortName;
	private String label;
	private int formatType;
	/**
	 * Zero means the string variable derives its display width from its own width.
	 */
	private int formatWidth;
	private int formatDecimals;
	private MissingValues missingValues;
	/**
	 * Measure, columns and alignment stay 0 unless set, and SpssFileInfo writes them as they are.
	 */
	private int measure;
	private int columns;
	private int alignment;

	public SpssVariable(final String variableShortName) {
		this.shortName = variableShortName;
	}

	/** 0 for a numeric variable, -2 for a string variable. */
	protected abstract int getType();

	/** Writes the variable record(s) to the dictionary. */
	protected abstract void writeVariable(SpssDataOutputStream ds, final SpssWriter report) throws IOException;

	protected String getShortName() {
		return shortName;
	}

	/**
	 * Returns the same short name as getShortName.
	 */
	protected String getName() {
		return shortName;
	}

	protected String getLabel() {
		return label;
	}

	protected void setLabel(String label) {
		this.label = label;
	}

	protected int getFormatType() {
		return formatType;
	}

	protected void setFormatType(int formatType) {
		this.formatType = formatType;
	}

	protected int getFormatWidth() {
		return formatWidth;
	}

	protected void setFormatWidth(int formatWidth) {
		this.formatWidth = formatWidth;
	}

	protected int getFormatDecimals() {
		return formatDecimals;
	}

	protected void setFormatDecimals(int formatDecimals) {
		this.formatDecimals = formatDecimals;
	}

	protected MissingValues getMissingValues() {
		return missingValues;
	}

	protected void setMissingValues(MissingValues missingValues) {
		this.missingValues = missingValues;
	}

	protected int getMeasure() {
		return measure;
	}

	protected void setMeasure(int measure) {
		this.measure = measure;
	}

	protected int getColumns() {
		return columns;
	}

	protected void setColumns(int columns) {
		this.columns = columns;
	}

	protected int getAlignment() {
		return alignment;
	}

	protected void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/** Print format: type, width and decimals packed in one int (type in bits 16-23). */
	protected void writePrintFormat(SpssDataOutputStream ds, int type, int width, int decimals) throws IOException {
		// Each part is masked to its low 8 bits; e.g. type 5, width 8, decimals 2 packs to
		// 0x050802.
		ds.writeInt(((type & 0xFF) << 16) | ((width & 0xFF) << 8) | (decimals & 0xFF));
	}

	/** Write format, packed like the print format. */
	protected void writeWriteFormat(SpssDataOutputStream ds, int type, int width, int decimals) throws IOException {
		// The write format is always identical to the print format.
		writePrintFormat(ds, type, width, decimals);
	}

	/** Writes the name in 8 bytes: cut to 8 bytes or padded with spaces. */
	protected void writeName(SpssDataOutputStream ds, String name, final SpssWriter report) throws IOException {
		// A null name is written as eight spaces; the name is cut by bytes in the report encoding,
		// not by characters.
		byte[] bytes = (name == null ? "" : name).getBytes(report.getEncoding());
		int len = Math.min(bytes.length, 8);
		ds.write(bytes, 0, len);
		while (len++ < 8)
			ds.write(32);
	}

	/** Writes the label length and at most 255 bytes of the label, padded to a multiple of 4. Nothing for no label. */
	protected void writeLabel(SpssDataOutputStream ds, String label, final SpssWriter report) throws IOException {
		if (label == null || label.equals(""))
			return;
		byte[] bytes = label.getBytes(report.getEncoding());
		int len = Math.min(bytes.length, 255);
		ds.writeInt(len);
		ds.write(bytes, 0, len);
		// Example: a 5-byte label is followed by 3 spaces to reach 8; a 4-byte label gets none.
		while (len++ % 4 != 0)
			ds.write(32);
	}
}
