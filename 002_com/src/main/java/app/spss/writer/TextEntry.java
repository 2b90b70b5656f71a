/*
 * Writes a variable's single record in the same field order as IndexedEntry's main record, but
 * with its own decimals and width in the print and write formats and 0 in the second int. No blank
 * or chunk records follow, and getRecordType returns 0, so applyOverrides skips these entries.
 */
package app.spss.writer;

import java.io.IOException;

public class TextEntry extends VariableWriter {
	public TextEntry(String name) {
		super(name);
	}

	protected void writeRecord(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		out.writeInt(2);
		out.writeInt(0);
		String label = getLabel();
		boolean hasLabel = true;
		if (label == null || label.equals("")) {
			hasLabel = false;
		}
		if (hasLabel) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}
		if (getFormat() != null) {
			out.writeInt(getFormat().getDimensionCount());
		} else {
			out.writeInt(0);
		}
		writePrintFormat(out, getDecimals(), getWidth(), getLength());
		writeWriteFormat(out, getDecimals(), getWidth(), getLength());
		String name = getName();
		writeName(out, name, writer);
		writeStringValue(out, label, writer);
		if (getFormat() != null) {
			double[] bounds = getFormat().getBounds();
			out.writeDoubles(bounds);
		}
	}

	protected int getRecordType() {
		return 0;
	}
}
