/*
 * A java.io.FileFilter that passes every entry that is not a directory, whatever its name or
 * extension.
 */
package com.bridalix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the uploaded files of a folder: every file that is not a folder.
 */
public class UploadedFileFilter implements FileFilter {
	public boolean accept(File f) {
		return !f.isDirectory();
	}
}
