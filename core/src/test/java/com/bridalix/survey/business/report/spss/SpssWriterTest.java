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
		assertEquals(220.0, b.getDouble(b.limit() - 8), 0.0);
	}
}
