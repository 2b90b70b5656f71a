/*
 * Writes small data sets with SpssWriter into a temporary folder, then reads the bytes back
 * little-endian to check header fields and the case data at the end of the file. The calls come in
 * a fixed order: declare the variables, set the case rows, call writeDictionary before writeCases,
 * and close last. Each case row is a list of strings in variable order.
 */
package com.bridalix.survey.business.report.spss;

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
 * main writes its sample to a fixed path; this runs the same calls on a file in a temp folder.
 */
public class SpssWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesDictionaryAndCases() throws Exception {
		File f = tmp.newFile("cars.sav");
		SpssWriter w = new SpssWriter(f);
		w.addSimpleStringVariable("Model", "Model of car", 8, null);
		w.addDefaultNumericVariable("Speed", "Top Speed", 5, null);
		ArrayList cases = new ArrayList();
		// Numbers are passed as text in the row and stored as doubles in the file.
		cases.add(new ArrayList(Arrays.asList("BMW", "240.00")));
		cases.add(new ArrayList(Arrays.asList("Passat", "220.00")));
		w.setCaseData(cases);
		w.writeDictionary();
		w.writeCases();
		w.close();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("$FL2", new String(b.array(), 0, 4, "ASCII"));
		assertEquals(2, b.getInt(68));  // nominal case size: one string slot, one number
		assertEquals(2, b.getInt(80));  // number of cases
		// The last 8 bytes belong to the last case, so the second row's speed must read back as
		// the double 220.
		assertEquals(220.0, b.getDouble(b.limit() - 8), 0.0);
	}

	@Test
	public void keepsEveryValueInItsSlot() throws Exception {
		File f = tmp.newFile("slots.sav");
		SpssWriter w = new SpssWriter(f, "UTF-8");
		w.addSimpleStringVariable("Model", "Model of car", 8, null);
		w.addDefaultNumericVariable("Speed", "Top Speed", 5, null);
		ArrayList cases = new ArrayList();
		// The string variable is 8 bytes wide, and in UTF-8 the last character takes two bytes
		// that would straddle that limit. The test expects it dropped whole and the slot padded
		// with a space.
		cases.add(new ArrayList(Arrays.asList("Corolla\u00fc", "240")));  // 9 bytes, cut inside the \u00fc
		// A value that does not parse is expected to be written as -Double.MAX_VALUE in its
		// numeric slot.
		cases.add(new ArrayList(Arrays.asList("BMW", "fast")));  // not a number
		cases.add(new ArrayList(Arrays.asList("Golf", "220")));
		w.setCaseData(cases);
		w.writeDictionary();
		w.writeCases();
		w.close();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// each case takes 16 bytes: 8 for the string, 8 for the number
		assertEquals("Corolla ", new String(b.array(), b.limit() - 48, 8, "UTF-8"));
		assertEquals(240.0, b.getDouble(b.limit() - 40), 0.0);
		assertEquals(-Double.MAX_VALUE, b.getDouble(b.limit() - 24), 0.0);
		assertEquals(220.0, b.getDouble(b.limit() - 8), 0.0);
	}
}
