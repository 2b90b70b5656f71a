/*
 * Holds a text and writes it for a RecordFileWriter as whole 80-byte lines, encoding it with the
 * charset name that getSheetName returns.
 */
package app.spss.writer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The document record: record type 6, the number of 80-byte lines, then the text padded with
 * spaces to a whole number of lines.
 */
public class LineText {
	private String text;
	private int lineCount;

	public LineText(String text, RecordFileWriter writer) throws UnsupportedEncodingException {
		this.text = text;
		// counted in encoded bytes: 170 bytes make 3 lines
		lineCount = (int) Math.ceil(text.getBytes(writer.getSheetName()).length / 80.0);
	}

	protected void writeText(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		// Text that encodes to no bytes writes nothing.
		if (lineCount > 0) {
			out.writeInt(6);
			out.writeInt(lineCount);
			out.writeString(text, writer.getSheetName());
			int len = text.getBytes(writer.getSheetName()).length % 80;
			if (len > 0) {
				// 10 trailing bytes get 70 spaces. A length that is a multiple of 80 gets none.
				while (len++ < 80) {
					out.writeByte(32);
				}
			}
		}
	}
}
