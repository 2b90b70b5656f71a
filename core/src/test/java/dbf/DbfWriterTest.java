/*
 * Builds a DbfWriter on a temp file and registers a 20-byte text field and a 5-wide number field.
 * It checks the slot layout that FieldRegistry reports, writes one row, and reads the file back as
 * little-endian bytes. The row takes 3 × 8 = 24 bytes for the text's three slots plus 8 for the
 * number stored as a double, which makes 32.
 */
package dbf;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * main's sample names its file and charset through hidden strings, so this runs its calls on a
 * file in a temp folder: the fields' slots and the rows as main writes them.
 */
public class DbfWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesRowsOfTheRegisteredFields() throws Exception {
		File f = tmp.newFile("test.sav");
		DbfWriter w = new DbfWriter(f, "UTF-8");
		w.addSimpleField("Model", "Model of car", 20, null);
		w.addShortField("Speed", "Top Speed", 5, null);
		FieldRegistry fields = w.getRegistry();
		assertEquals(4, fields.getFieldCount());  // 20 bytes take 3 slots, a number 1
		// Found under lower case although it was added as Speed. Its index 3 comes right after the
		// text field's slots 0 to 2.
		assertEquals(3, fields.indexOf("speed"));
		assertEquals(-2, fields.typeAt(0));
		ArrayList rows = new ArrayList();
		// The number is given as the text 240, and the reader below expects the double 240.0 at
		// byte 24.
		rows.add(new ArrayList(Arrays.asList("BMW car of the year!", "240")));
		w.setRecords(rows);
		w.writeRowSection();
		w.close();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Only the row section was written, so the whole file is the single 32-byte row.
		assertEquals(32, b.limit());
		assertEquals("BMW car of the year!", new String(b.array(), 0, 20, "UTF-8"));
		assertEquals(240.0, b.getDouble(24), 0.0);
	}
}
