/*
 * Static constants only: a newline pair and three tables of upload file types and icon extensions.
 */
package com.bridalix.survey.util;

/**
 * File types a respondent may upload, and two text constants. A FILE_TYPES row holds a type name
 * (the token used in the property bridalix.files.allowedRespondentUploadTypes and in a
 * question's upload types) followed by the file extensions of that type.
 */
public class UploadTypes {

	public static final String NEWLINE = "\n";

	/**
	 * Put before each entry of an exception's method call trace.
	 */
	public static final String SEPARATOR = NEWLINE;

	public static final String[][] FILE_TYPES = {
		{ "pdf", "pdf" },
		{ "doc", "doc", "docx", "odt", "rtf" },
		{ "xls", "xls", "xlsx", "ods", "csv" },
		{ "ppt", "ppt", "pptx", "odp" },
		{ "txt", "txt" },
		{ "image", "jpg", "jpeg", "gif", "png", "bmp" },
		{ "zip", "zip" },
	};

	/**
	 * Lists the first element of each FILE_TYPES row in the same order; a row added there needs a
	 * matching entry here.
	 */
	public static final String[] SUPPORTED_TYPES = { "pdf", "doc", "xls", "ppt", "txt", "image", "zip" };

	/**
	 * Extensions that have their own icon, images/filetypes/[extension]52.png.
	 */
	public static final String[] ICON_EXTENSIONS = { "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "jpg",
			"gif", "png", "zip" };
}
