/*
 * A java.io.FileFilter that looks at the name suffix only.
 */
package com.bridalix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the HTML templates of a folder: files (not folders) whose extension is html or htm, in
 * any case.
 */
public class TemplateFileFilter implements FileFilter {
	public boolean accept(File f) {
		String name = f.getName().toLowerCase();
		// Two tests are needed because neither suffix covers the other: "index.html" fails the
		// ".htm" test and "index.htm" fails the ".html" test.
		return !f.isDirectory() && (name.endsWith(".html") || name.endsWith(".htm"));
	}
}
