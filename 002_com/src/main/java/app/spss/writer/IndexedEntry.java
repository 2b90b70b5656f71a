/*
 * Writes a variable whose width is its index. The main record caps that width at 32767 and is
 * followed by blank records for each further 8-byte segment. When the index exceeds 32767,
 * numbered chunk records cover the rest. Chunk and blank records reuse writeName and the format
 * writers inherited from VariableWriter. getRecordType returns -2, which is how
 * RecordFileWriter.applyOverrides finds these entries to change their index.
 */
package app.spss.writer;

import java.io.IOException;

public class IndexedEntry extends VariableWriter {
	private int index;


	public IndexedEntry(String name, int index) {
		super(name);
		this.index = index;
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	protected int getIndex() {
		return index;
	}

	protected void writeRecord(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		out.writeInt(2);
		int i = getIndex();
		int j = Math.min(i, 32767);
		out.writeInt(j);
		String label = getLabel();
		boolean hasLabel = true;
		// An empty label is treated like a missing one, so the flag is 0, though writeStringValue
		// below still receives the label.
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
		int fieldWidth = j;
		int fieldLength = getLength();
		writePrintFormat(out, 0, fieldWidth, fieldLength);
		writeWriteFormat(out, 0, fieldWidth, fieldLength);
		String name = getName();
		writeName(out, name, writer);
		writeStringValue(out, label, writer);
		if (getFormat() != null) {
			double[] bounds = getFormat().getBounds();
			out.writeDoubles(bounds);
		}
		writePadding(out, j, writer);
		// widths above 32767 continue in further numbered chunks
		if (32767 < i) {
			// Ceiling division by 32764: for i = 70003, (70003 + 32763) / 32764 = 3 chunks. Chunk
			// 2 is written at 32767, and the last gets 70003 - 65528 = 4475, rounded up to the
			// next multiple of 8, which is 4480.
			int totalChunks = (i + 32764 - 1) / 32764;
			for (int count = 1; count < totalChunks; count++) {
				int exponent = 8;
				if (count == (totalChunks - 1)) {
					int remainder = i - (32764 * (totalChunks - 1));
					int leftover = remainder % exponent;
					if (leftover > 0) {
						remainder += exponent - leftover;
					}
					writeChunk(out, remainder, count + 1, writer);
				} else {
					writeChunk(out, 32767, count + 1, writer);
				}
			}
		}
	}

	private void writeChunk(ByteOrderOutputStream out, int width, int part, RecordFileWriter writer) throws IOException {
		out.writeInt(2);
		out.writeInt(width);
		out.writeInt(0);
		out.writeInt(0);
		int fieldWidth = width;
		int fieldLength = getLength();
		writePrintFormat(out, 0, fieldWidth, fieldLength);
		writeWriteFormat(out, 0, fieldWidth, fieldLength);
		String name = getName();
		String appendage = String.valueOf(part);
		int maxChars = 8;
		// keep name plus chunk number within 8 characters
		int overflow = (name.getBytes(writer.getSheetName()).length + appendage.length()) - maxChars;
		// Example: an 8-byte name with part "2" overflows by 1, so its first 7 characters are kept
		// and "2" is appended.
		if (overflow > 0) {
			name = name.substring(0, maxChars - overflow);
		}
		name = name + appendage;
		writeName(out, name, writer);
		writePadding(out, width, writer);
	}

	// One blank record for each further 8-byte segment of the width.
	private void writePadding(ByteOrderOutputStream out, int width, RecordFileWriter writer) throws IOException {
		int exponent = 8;
		if (exponent < width) {
			// Width 20 gives 2 blanks (segments 2 and 3); width 16 gives 1 because the division is
			// exact; a width of 8 or less gives none.
			int blanks = width / exponent;
			if (width % exponent == 0) {
				blanks--;
			}
			while (blanks-- > 0) {
				writeBlankChunk(out, writer);
			}
		}
	}

	private void writeBlankChunk(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		out.writeInt(2);
		// A width of -1 together with an empty name sets these filler records apart from the named
		// ones.
		out.writeInt(-1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		writeName(out, "", writer);
	}

	protected int getRecordType() {
		return -2;
	}
}
