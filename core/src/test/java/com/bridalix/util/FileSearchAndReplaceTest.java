/*
 * Runs FileSearchAndReplace.main on a temp file and checks that every occurrence of the search
 * text is replaced, not only the first. It also checks that for a file that does not exist, main
 * returns without creating that file or a side file named after it with Temp appended.
 */
package com.bridalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSearchAndReplaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void replacesEveryMatch() throws Exception {
		File f = tmp.newFile("settings.txt");
		Files.write(f.toPath(), "host=old.example.org\nport=25\nmirror=old.example.org\n".getBytes("UTF-8"));
		FileSearchAndReplace.main(new String[] {f.getPath(), "old.example.org", "localhost", "1"});
		// The expected text converts each \n to the platform line separator, so on Windows the
		// rewritten file must contain \r\n.
		assertEquals("host=localhost\nport=25\nmirror=localhost\n".replace("\n", System.lineSeparator()),
				new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	@Test
	public void missingFileIsOnlyReported() {
		File f = new File(tmp.getRoot(), "missing.txt");
		FileSearchAndReplace.main(new String[] {f.getPath(), "a", "b", "1"});
		assertFalse(f.exists());
		assertFalse(new File(f.getPath() + "Temp").exists());
	}
}
