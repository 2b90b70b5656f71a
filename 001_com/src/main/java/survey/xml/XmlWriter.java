/*
 * Writes a single XML element to an output stream: the prefix, then the opening markup, the value,
 * and the closing markup, all taken from the string table. writeIntElement turns the int into
 * decimal text and delegates to writeElement. writeTextElement places different string-table
 * entries around its text than writeElement does.
 */
package survey.xml;

import strings.StringTable;

import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;

public class XmlWriter {

	protected static void writeElement(OutputStream out, String prefix, String elementName, String value) throws IOException {
		Utilities.write(out, prefix);
		Utilities.write(out, StringTable.get(1726) + elementName + StringTable.get(1728));
		// Concatenating with "" makes a null value come out as the text "null".
		Utilities.write(out, "" + value);
		Utilities.write(out, StringTable.get(276453) + elementName + StringTable.get(276364));
	}

	protected static void writeIntElement(OutputStream out, String prefix, String elementName, int value) throws IOException {
		writeElement(out, prefix, elementName, "" + value);
	}

	protected static void writeTextElement(OutputStream out, String prefix, String elementName, String text) throws IOException {
		Utilities.write(out, prefix);
		Utilities.write(out, StringTable.get(1726) + elementName + StringTable.get(276400));
		Utilities.write(out, text);
		Utilities.write(out, StringTable.get(305718) + elementName + StringTable.get(276364));
	}
}
