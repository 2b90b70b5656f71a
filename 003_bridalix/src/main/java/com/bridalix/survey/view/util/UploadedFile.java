package com.bridalix.survey.view.util;

import java.io.InputStream;

/**
 * Enveloping an uploaded file.
 * 
 */
public class UploadedFile {

	/**
	 * Type of the file.
	 */
	String contentType;
	/**
	 * Name of the file.
	 */
	String fileName;
	/**
	 * Size in bytes.
	 */
	int size;
	/**
	 * Input stream.
	 */
	InputStream inputStream;

	/**
	 * Default constructor.
	 */
	public UploadedFile() {
	}
	
	
	/**
	 * Constructor.
	 */
	public UploadedFile(String fileName, String contentType, int size, InputStream is) {
		// The stream is stored as given and is not read or closed here; whoever consumes the file
		// reads its content from it.
		this.contentType = contentType;
		this.fileName = fileName;
		this.size = size;
		this.inputStream = is;
	}	
	
	
	/** 
	 * @param contentType The type of the file.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	
	/**
	 * @param fileName Name of the file.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	
	/**
	 * @param size Size of the file in bytes.
	 */
	public void setSize(int size) {
		// When filled from a multipart part, size comes from BodyPart.getSize, which is -1 when
		// the size cannot be determined.
		this.size = size;
	}
	
	
	/**
	 * @param inputStream InputStream from which the content of the file can be read.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	
	/**
	 * @return Content type of the file.
	 */
	public String getContentType() {
		return contentType;
	}
	

	/**
	 * @return Name of the file.
	 */
	public String getFileName() {
		return fileName;
	}
	
	
	/**
	 * @return Size of the file in bytes.
	 */
	public int getSize() {
		return size;
	}
	
	
	/**
	 * @return InputStream from which the file can be read.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}
	
}
