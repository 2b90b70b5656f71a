/*
 * A static check on a path.
 */
package com.bridalix.survey.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File system helpers.
 */
public class FileUtil
{
	/**
	 * True when the path is a directory that holds no entries.
	 */
	public static boolean isEmptyDirectory(Path path) throws IOException
	{
		// A missing path or a regular file gives false without opening anything.
		if (!Files.isDirectory(path))
			return false;
		// Only the first entry is requested, and the stream is closed even when iteration throws.
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(path))
		{
			return !entries.iterator().hasNext();
		}
	}
}
