/*
 * Implements IFileTypeDetector by sniffing the leading bytes of a stream. getContentType reads as
 * many bytes as FormatIdentification's longest signature needs, asks it for the first matching
 * FormatSignature, and returns that signature's first content type. The is* methods then classify
 * such a content type by its prefix.
 */
package com.bridalix.survey.view.ffident;

import strings.StringTable;

import com.bridalix.survey.plugin.interfaces.IFileTypeDetector;
import com.bridalix.survey.view.util.FileTypeManager;

import java.io.IOException;
import java.io.InputStream;

public class FfidentFileTypeDetector implements IFileTypeDetector
{
    private final static String TEXT_PREFIX="text/";
    private final static String IMAGE_PREFIX="image/";
    private final static String CSS_CONTENT_TYPE="text/css";

	public FfidentFileTypeDetector()
	{
	}
	
	/**
	 * Expects the caller to have marked the stream when mark is supported, because reset returns
	 * to that mark both before and after the read, leaving the stream ready to be read again. A
	 * single read may fill fewer bytes than the buffer holds; the rest stay zero and still take
	 * part in matching. Returns null when nothing matches or the match has no content type.
	 */
	public String getContentType(InputStream inStream) throws IOException {
		if (inStream.markSupported()) 
			inStream.reset();
		byte bytes[] = new byte[FormatIdentification.getMaxMagicNumbersLength()];
		inStream.read(bytes);
		if (inStream.markSupported())
			inStream.reset();
		FormatSignature signature = FormatIdentification.identify(bytes);
		if (signature == null)
			return null;
		return signature.getContentType();
	}

	/**
	 * Each check is a null-safe prefix test against a string from StringTable, so the null that
	 * getContentType returns for unknown data is always false.
	 */
	public boolean isCSS(String contentType) {
		return (contentType != null && contentType.startsWith(StringTable.getString(245391)));		
	}

	public boolean isImage(String contentType) {
		return (contentType != null && contentType.startsWith(StringTable.getString(245384)));
	}

	public boolean isHtml(String contentType) {
		return (contentType != null && contentType.startsWith(StringTable.getString(245378)));
	}

	/**
	 * Compares only against the first entry of FileTypeManager.zipTypes.
	 */
	public boolean isZip(String contentType) {
		return (contentType != null && contentType.startsWith(FileTypeManager.zipTypes[0]));
	}
}
