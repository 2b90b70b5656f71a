/*
 * Writes one auxiliary record from a map of names to values. Each name must be an entry in the
 * writer's table. Each value is cleaned by sanitize and cut to at most 54 encoded bytes. The pairs
 * are joined as name, separator text and value, with a tab byte between pairs. Byte lengths are
 * summed while the pairs are built, so the count can go out in the record header ahead of the
 * text. getValues only warns on a null or empty map, and writeValues then returns without writing.
 */
package app.spss.writer;

import com.bridalix.survey.util.Logger;
import encoder.StringTable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SharedStringWriter {
	private static final Logger log;


	private HashMap values;


	public SharedStringWriter(HashMap values) {
		this.values = values;
	}

	protected HashMap getValues() {
		if (values == null || values.size() == 0) {
			log.warn(StringTable.text(368928));
		}
		return values;
	}

	protected void writeValues(ByteOrderOutputStream out, RecordFileWriter writer) throws IOException {
		if (getValues() == null || getValues().size() == 0) {
			log.warn(StringTable.text(368854));
			return;
		}
		int totalLength = 0;
		ArrayList <String> pairs = new ArrayList <String> ();
		Set <String> keys = getValues().keySet();
		Iterator <String> itr = keys.iterator();
		while (itr.hasNext()) {
			String next = itr.next();
			// nothing is written when a key is not a known variable name
			if (!writer.getEntries().containsName(next)) {
				return;
			}
			String value = (String) getValues().get(next);
			value = fitValue(value, writer);
			String message = next + StringTable.text(2793) + value;
			pairs.add(message);
			// Each pair adds its name and value byte lengths plus 2, one of which is the tab
			// written between pairs; the last pair gets no tab, hence the decrement below. Two
			// pairs "ab"/"cd" and "e"/"f" give 6 + 4 - 1 = 9.
			totalLength += next.getBytes(writer.getSheetName()).length;
			totalLength += value.getBytes(writer.getSheetName()).length;
			totalLength += 2;
		}
		// The header goes out only after every key has passed the name check, so an unknown key
		// leaves no partial record behind.
		out.writeInt(7);
		out.writeInt(13);
		out.writeInt(1);
		totalLength--;
		out.writeInt(totalLength);
		for (int i = 0; i < pairs.size(); i++) {
			String pair = pairs.get(i);
			out.writeString(pair, writer.getSheetName());
			if (i < (pairs.size() - 1)) {
				out.writeByte(9);
			}
		}
	}

	// Cuts the value down until its encoded form is at most 54 bytes long.
	private String fitValue(String value, RecordFileWriter writer) throws UnsupportedEncodingException {
		value = sanitize(value);
		int byteMax = 54;
		// Example: a 70-byte value is cut to its first 54 bytes and decoded again; if sanitizing
		// and re-encoding still give more than 54 bytes, the next pass cuts to 48, then 42.
		while (54 < value.getBytes(writer.getSheetName()).length) {
			byte[] bytes = value.getBytes(writer.getSheetName());
			byte[] truncated = new byte[byteMax];
			System.arraycopy(bytes, 0, truncated, 0, byteMax);
			value = new String(truncated, writer.getSheetName());
			value = sanitize(value);
			byteMax = byteMax - 6;
		}
		return value;
	}

	// Replaces the listed patterns and trims trailing replacement characters.
	private String sanitize(String value) {
		// replaceAll reads each pattern as a regular expression and each replacement as a
		// replacement string. All but one pattern map to the same replacement text, and that one
		// is deleted.
		String in = value;
		in = in.replaceAll(StringTable.text(363554), StringTable.text(354741)).replaceAll(StringTable.text(363441), StringTable.text(354741)).replaceAll(StringTable.text(363662), StringTable.text(354741)).replaceAll(StringTable.text(193262), StringTable.text(354741)).replaceAll(StringTable.text(2873), StringTable.text(354741)).replaceAll(StringTable.text(2875), StringTable.text(354741)).replaceAll(StringTable.text(192321), StringTable.text(354741)).replaceAll(StringTable.text(192477), StringTable.text(354741)).replaceAll(StringTable.text(192450), "").replaceAll(StringTable.text(363547), StringTable.text(354741)).replaceAll(StringTable.text(76333), StringTable.text(354741)).replaceAll(StringTable.text(368820), StringTable.text(354741)).replaceAll(StringTable.text(368822), StringTable.text(354741)).replaceAll(StringTable.text(2793), StringTable.text(354741)).replaceAll(StringTable.text(252815), StringTable.text(354741)).replaceAll(StringTable.text(368824), StringTable.text(354741)).replaceAll(StringTable.text(368827), StringTable.text(354741)).replaceAll(StringTable.text(368830), StringTable.text(354741)).replaceAll(StringTable.text(368833), StringTable.text(354741)).replaceAll(StringTable.text(368836), StringTable.text(354741)).replaceAll(StringTable.text(368839), StringTable.text(354741)).replaceAll(StringTable.text(368842), StringTable.text(354741)).replaceAll(StringTable.text(83252), StringTable.text(354741)).replaceAll(StringTable.text(368845), StringTable.text(354741)).replaceAll(StringTable.text(368848), StringTable.text(354741)).replaceAll(StringTable.text(368851), StringTable.text(354741)).replaceAll(StringTable.text(367530), StringTable.text(354741));
		// The length check keeps at least one character, so a value made only of these endings is
		// never emptied.
		while ((in.endsWith(StringTable.text(354741)) || in.endsWith(StringTable.text(364196))) && in.length() > 1) {
			in = in.substring(0, in.length() - 1);
		}
		return in;
	}

	static {
		log = Logger.getLogger(StringTable.text(365731));
	}
}
