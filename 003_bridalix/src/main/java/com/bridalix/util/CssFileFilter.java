/*
 * A java.io.FileFilter for File.listFiles; the name is lower-cased before the suffix test, so
 * "STYLE.CSS" passes while a folder named "x.css" does not.
 */
package com.bridalix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets of a folder: files (not folders) whose extension is css, in any case.
 */
public class CssFileFilter implements FileFilter {
	public boolean accept(File f) {
		return !f.isDirectory() && f.getName().toLowerCase().endsWith(".css");
	}
}
