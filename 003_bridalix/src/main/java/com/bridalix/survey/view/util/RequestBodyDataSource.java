/*
 * Wraps a request body stream and its content type as a read-only javax.activation DataSource, so
 * that MimeMultipart can parse multipart form data from it.
 */
package com.bridalix.survey.view.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Read-only data source over the request body, used for parsing multipart form data.
 * 
 */
class RequestBodyDataSource implements javax.activation.DataSource {
	final RequestParameters owner;
	InputStream inputStream;
	String contentType;
	
	public RequestBodyDataSource( RequestParameters owner, InputStream inputStream, String contentType  ) {
		this.owner = owner;
		this.inputStream = inputStream;
		// MimeMultipart takes the part boundary from this content type's boundary parameter.
		this.contentType = contentType;
	}
			
	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getName() {
		
		return null;
	}

	public OutputStream getOutputStream() {
		
		// Null output stream: the source cannot be written to.
		return null;
	}

	
}
