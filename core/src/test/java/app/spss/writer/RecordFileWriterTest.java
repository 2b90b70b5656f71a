/*
 * Runs RecordFileWriter on a .sav file in a temporary folder and reads the bytes back
 * little-endian to check where each value lands. The second test hands LongNameWriter a map from
 * key to length and checks the text it writes for a key longer than eight characters.
 */
package app.spss.writer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main's sample names its file and charset through hidden strings, so this runs its calls on a
 * file in a temp folder: the entries' length and the rows as main writes them.
 */
public class RecordFileWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesRowsOfTheEntries() throws Exception {
		File f = tmp.newFile("test.sav");
		RecordFileWriter w = new RecordFileWriter(f, "UTF-8");
		w.addSimpleEntry("Model", "Model of car", 20, null);
		w.addShortEntry("Speed", "Top Speed", 5, null);
		assertEquals(4, w.getEntries().computeLength());  // 20 bytes take 3 slots, a number 1
		ArrayList rows = new ArrayList();
		rows.add(new ArrayList(Arrays.asList("BMW car of the year!", "240")));
		w.addListRecords(rows);
		w.writeListRecords();
		w.close();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 32 bytes is the 20-byte string padded to three 8-byte slots, 24 bytes, plus 8 for the
		// number.
		assertEquals(32, b.limit());
		assertEquals("BMW car of the year!", new String(b.array(), 0, 20, "UTF-8"));
		// The number starts at byte 24, right after the string's three slots, and "240" is read
		// back as the double 240.0.
		assertEquals(240.0, b.getDouble(24), 0.0);
	}

	@Test
	public void writesLongStringOfAKeyOverEightCharacters() throws Exception {
		RecordFileWriter w = new RecordFileWriter(tmp.newFile("long.sav"), "UTF-8");
		w.addSimpleEntry("LongValue", "Long value", 40000, null);
		HashMap lengths = new HashMap();
		lengths.put("LongValue", "40000");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new LongNameWriter(lengths).writeLongNames(new ByteOrderOutputStream(bytes, ByteOrder.LITTLE_ENDIAN), w);
		w.close();
		// The text checked here starts after the first 16 bytes of the output.
		String text = new String(bytes.toByteArray(), 16, bytes.size() - 16, "UTF-8");
		// The key is cut to its first eight characters.
		assertEquals("LongValu", text.substring(0, 8));
		// The record ends with the length as text, then a NUL and a tab.
		assertEquals("40000\0\t", text.substring(text.length() - 7));
	}
}
