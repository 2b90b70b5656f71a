/*
 * Writes one named entry to a stream: the offset, an opening marker built around the entry name,
 * the value, then a closing marker around the same name, all encoded with the given charset;
 * writeFieldEntry uses different marker text.
 */
package survey.export;

import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;

public class ExportEntryWriter
{

	/**
	 * Concatenating with "" turns a null value into the text null instead of passing null on.
	 */
	protected static void writeEntry(OutputStream deliver, String offset, String entry,
			String value, String charset) throws IOException
	{
		Utilities.write(deliver, offset, charset);
		Utilities.write(deliver, I.I_2.I(3209) + entry + I.I_2.I(3211), charset);
		Utilities.write(deliver, "" + value, charset);
		Utilities.write(deliver, I.I_2.I(197488) + entry + I.I_2.I(197399),
				charset);
	}

	protected static void writeEntryInt(OutputStream deliver, String offset, String entry, int value,
			String charset) throws IOException
	{
		writeEntry(deliver, offset, entry, "" + value, charset);
	}

	protected static void writeFieldEntry(OutputStream deliver, String offset, String entry,
			String value, String charset) throws IOException
	{
		Utilities.write(deliver, offset, charset);
		Utilities.write(deliver, I.I_2.I(3209) + entry + I.I_2.I(197435), charset);
		Utilities.write(deliver, value, charset);
		Utilities.write(deliver, I.I_2.I(265219) + entry + I.I_2.I(197399), charset);
	}

}
