/*
 * A java.io.FileFilter that looks at the name suffix only and never at the file's contents, so any
 * file renamed to .png passes.
 */
package com.bridalix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the images of a folder: files (not folders) with one of the image extensions of
 * UploadTypes (jpg, jpeg, gif, png, bmp), in any case.
 */
public class ImageFileFilter implements FileFilter {
	public boolean accept(File f) {
		// Lower-cased once so every suffix test below matches any case: "Photo.JPEG" becomes
		// "photo.jpeg" and passes the ".jpeg" test.
		String name = f.getName().toLowerCase();
		return !f.isDirectory() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")
				|| name.endsWith(".png") || name.endsWith(".bmp"));
	}
}
