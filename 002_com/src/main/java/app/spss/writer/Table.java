/*
 * Collects the entries of a record file's dictionary and writes each section on request. The order
 * of the addItem calls fixes every entry's slot offset. computeLength, findNameOffset and offsetAt
 * all walk items and add up slots. When they meet a record type other than 0 or -2, they throw,
 * return -1 or return -3 respectively. Each optional section stays null until its setter runs and
 * is skipped when writing.
 */
package app.spss.writer;

import survey.export.ExportConstants;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The dictionary of a record file: the header, the variable entries (type 0 numeric, type -2
 * string whose width is its index), the value label records and the optional text, display,
 * shared string and long name sections. RecordFileWriter.writeRecords calls the write methods in
 * file order.
 */
public class Table {
	private HeaderWriter header = new HeaderWriter();
	/**
	 * Entries in file order. getItems hands out this list itself, so changes made through it
	 * change the layout.
	 */
	private ArrayList <VariableWriter> items = new ArrayList <VariableWriter> ();
	/**
	 * Value label writers, written in the order they were added.
	 */
	private ArrayList <ValueLabelWriter> extras = new ArrayList <ValueLabelWriter> ();
	private LineText text;
	private DisplayInfoWriter binary;
	private SharedStringWriter bytes;
	private LongNameWriter chunks;

	protected ArrayList <VariableWriter> getItems() {
		return items;
	}

	protected void addItem(VariableWriter item) {
		items.add(item);
	}

	protected void addExtra(ValueLabelWriter extra) {
		extras.add(extra);
	}

	protected void setText(LineText text) {
		this.text = text;
	}

	protected void setBinary(DisplayInfoWriter binary) {
		this.binary = binary;
	}

	protected void setBytes(SharedStringWriter bytes) {
		this.bytes = bytes;
	}

	protected void setChunks(LongNameWriter chunks) {
		this.chunks = chunks;
	}

	// 8-byte slots taken by an entry: 1 for a number, ceil(width / 8) for a string
	private static int slots(VariableWriter item) throws WriterException {
		switch (item.getRecordType()) {
		case 0:
			return 1;
		case -2:
			// A string entry's width is its getIndex value. A width of 20 takes ceil(20 / 8) = 3
			// slots.
			int width = ((IndexedEntry) item).getIndex();
			// Wider strings are first widened by alignedSize. 40000 becomes 40008, which takes
			// 5001 slots.
			if (width > 32767) {
				width = alignedSize(width);
			}
			return (int) Math.ceil(width / 8.0);
		default:
			throw new WriterException(String.valueOf(item.getRecordType()));
		}
	}

	/**
	 * Case size in 8-byte slots, as the header gives it.
	 */
	protected int computeLength() throws WriterException {
		int length = 0;
		for (int i = 0; i < items.size(); i++) {
			length += slots(items.get(i));
		}
		return length;
	}

	/**
	 * Slot offset of the named entry (case-insensitive), -1 if there is none.
	 */
	protected int findNameOffset(String name) {
		int offset = 0;
		try {
			for (int i = 0; i < items.size(); i++) {
				// The first match wins, so a later entry whose name differs only in case is never
				// found.
				if (items.get(i).getName().equalsIgnoreCase(name)) {
					return offset;
				}
				offset += slots(items.get(i));
			}
		} catch (WriterException we) {
		}
		return -1;
	}

	/**
	 * Type of the entry starting at the slot offset: 0 or -2, -1 if none starts there, -3 when an
	 * entry of another type comes first.
	 */
	protected int offsetAt(int offset) {
		int start = 0;
		try {
			for (int i = 0; i < items.size(); i++) {
				// Only an entry that starts exactly at the offset counts. An offset inside a
				// string's slots is passed over and gives -1.
				if (start == offset) {
					return items.get(i).getRecordType();
				}
				start += slots(items.get(i));
			}
		} catch (WriterException we) {
			return -3;
		}
		return -1;
	}

	protected boolean containsName(String name) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Width of a string over 32767 bytes split into segments of 32764 bytes, each full segment
	 * taking 32768, the last rounded up to 8 bytes.
	 */
	protected static int alignedSize(int width) {
		// For 40000 bytes: 2 segments, with the last one 40000 - 32764 = 7236, rounded up to 7240.
		// The result is 32767 + 7240 + 1 = 40008.
		int segments = (width + 32764 - 1) / 32764;
		int last = width - (segments - 1) * 32764;
		if (last % 8 > 0) {
			last += 8 - last % 8;
		}
		return (segments - 1) * 32767 + last + (segments - 1);
	}

	protected void writeHeader(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException, WriterException {
		header.writeFileHeader(out, writer);
	}

	protected void writeItems(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).writeRecord(out, writer);
		}
	}

	protected void writeExtras(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		for (int i = 0; i < extras.size(); i++) {
			extras.get(i).writeValueLabels(out, writer);
		}
	}

	protected void writeText(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		// Each optional section is written only when its setter has supplied one.
		if (text != null) {
			text.writeText(out, writer);
		}
	}

	/**
	 * Machine integer info: record type 7, subtype 3, eight ints of 4 bytes.
	 */
	protected void writeInfo(ByteOrderOutputStream out) throws IOException {
		// The first four ints are the record type, the subtype, the size of each value and the
		// count. The eight values follow as they stand.
		int[] values = {7, 3, 4, 8, 17, 0, 0, -1, 1, 1, 2, 3};
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	/**
	 * Machine floating point info: record type 7, subtype 4, three doubles of 8 bytes: lowest,
	 * highest and the system missing value.
	 */
	protected void writeLimits(ByteOrderOutputStream out) throws IOException {
		out.writeInt(7);
		out.writeInt(4);
		out.writeInt(8);
		out.writeInt(3);
		out.writeDouble(ExportConstants.minDoubleValue);
		out.writeDouble(ExportConstants.maxDoubleValue);
		out.writeDouble(ExportConstants.negativeZeroBits);
	}

	protected void writeBinary(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		if (binary != null) {
			binary.writeVariableInfo(out, writer);
		}
	}

	protected void writeBytes(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		if (bytes != null) {
			bytes.writeValues(out, writer);
		}
	}

	protected void writeChunks(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		if (chunks != null) {
			chunks.writeLongNames(out, writer);
		}
	}

	/**
	 * Record type 999 and a zero end the dictionary; the rows follow.
	 */
	protected void writeEnd(ByteOrderOutputStream out) throws IOException {
		out.writeInt(999);
		out.writeInt(0);
	}
}
