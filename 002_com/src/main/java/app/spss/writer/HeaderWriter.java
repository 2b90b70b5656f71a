/*
 * Writes the fixed header that opens the output file: a leading string, a title fitted to 60
 * bytes, four ints and a double built from constants and from the writer's entry table and case
 * count, then the current date and time and a tail of blanks and zeros. The title is set lazily
 * from a string-table default, and every title carries the ExportConstants.lineSeparatorText
 * prefix.
 */
package app.spss.writer;

import com.bridalix.survey.util.Logger;
import encoder.StringTable;
import survey.export.ExportConstants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HeaderWriter {
	private static final Logger log;


	private String header;


	protected String getHeader() {
		if (header == null) {
			setHeader(StringTable.text(286748));
		}
		return header;
	}

	protected void setHeader(String title) {
		// The prefix counts toward the 60 bytes writePaddedString allows, so it shortens the room
		// left for the title itself.
		header = ExportConstants.lineSeparatorText + title;
	}

	protected void writeFileHeader(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException, WriterException {
		out.writeString(StringTable.text(370350));
		writePaddedString(out, getHeader(), writer);
		out.writeInt(2);
		// Derived from the entries already added to the writer, so all entries must be in place
		// before the header is written.
		out.writeInt(writer.getEntries().computeLength());
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(writer.getListRecords().getRowCount());
		out.writeDouble(100.0);
		SimpleDateFormat dateFormat = new SimpleDateFormat(StringTable.text(370355), Locale.US);
		SimpleDateFormat timeFormat = new SimpleDateFormat(StringTable.text(370365), Locale.US);
		Date now = new Date();
		out.writeString(dateFormat.format(now));
		out.writeString(timeFormat.format(now));
		int blanks = 64;
		for (int i = 0; i < blanks; i++) {
			out.write(32);
		}
		out.write(0);
		out.write(0);
		out.write(0);
	}

	// Writes the text cut or space-padded to 60 bytes.
	private void writePaddedString(ByteOrderOutputStream out, String text, RecordFileWriter writer) throws IOException {
		int len = 60;
		byte[] bytes = text.getBytes(writer.getSheetName());
		// Example: a 70-byte title logs a warning and is cut to its first 60 bytes with no
		// padding, while a 20-byte title is followed by 40 spaces.
		int currentlen = bytes.length;
		if (len < currentlen) {
			log.warn(StringTable.text(370250));
			byte[] truncated = new byte[len];
			System.arraycopy(bytes, 0, truncated, 0, len);
			text = new String(truncated, writer.getSheetName());
		}
		out.writeString(text, writer.getSheetName());
		while (currentlen++ < len) {
			out.write(32);
		}
	}

	static {
		log = Logger.getLogger(StringTable.text(365731));
	}
}
