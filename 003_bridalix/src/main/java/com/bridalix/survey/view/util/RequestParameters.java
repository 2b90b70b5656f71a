package com.bridalix.survey.view.util;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.util.Utilities;

import java.util.Enumeration;
import java.util.HashMap;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

/**
 * This class is used for accessing the request parameters from the form data that was delivered via the POST
 * method. It uses "JavaMail" api messaging functionality for accessing the data.
 * 
 *
 */
public class RequestParameters {
	HashMap values = new HashMap();
	
	public RequestParameters (HttpServletRequest request) 
	{
		// Get parameters using the getParameter method (usually they are transfered via the URL)
		Enumeration values = request.getParameterNames();			
		while (values.hasMoreElements()) {
			String name = (String) values.nextElement();
			// URL parameters are stored first, so a multipart field with the same name replaces
			// them.
			this.values.put( 	name, request.getParameter(name)  );
		}
		
		try {
			// Get Multipart form data parameters (used when uploading files!)
			// Uses JAVA MAIL API classes for the job!
			MimeMultipart mimeMultipart = new MimeMultipart(new RequestBodyDataSource(this, request.getInputStream(), request.getContentType()));
	
			// Check all parts
			for (int i =0; i <  mimeMultipart.getCount(); i++) {
				BodyPart bodyPart = mimeMultipart.getBodyPart(i);
				String type = bodyPart.getContentType();
				// Get all headers including also filename and field name
				Enumeration headers = bodyPart.getAllHeaders();
				while (headers.hasMoreElements())	{		
					javax.mail.Header header = (javax.mail.Header) headers.nextElement();
					String headerName = header.getName();
					String headerValue = header.getValue();
					if (headerName.equals("Content-Disposition")) {
						// 7 is the length of ` name="`. The leading space keeps this from matching
						// inside ` filename="`.
						String name = headerValue.substring(headerValue.indexOf(" name=\"")+7);
						name = name.substring(0, name.indexOf("\""));
						// Only parts without a content type, or with exactly "text/plain", are
						// stored as their content.
						if (type == null || type.equals("text/plain"))	{
							this.values.put(name, bodyPart.getContent());
						}
						if (headerValue.indexOf(" filename=") != -1) {
							// 11 is the length of ` filename="`.
							String filename = headerValue.substring(headerValue.indexOf(" filename=\"")+11);
							filename = filename.substring(0, filename.indexOf("\""));
							UploadedFile file = new UploadedFile();
							file.setFileName(filename);
							file.setContentType(type);
							file.setSize(bodyPart.getSize());
							file.setInputStream(bodyPart.getInputStream());							
							// A file part replaces any value already stored under the same field
							// name.
							this.values.put(name, file);
						}		
					}
				}
			}
		} catch (Exception e) {
			// Any parsing failure is rethrown as a BusinessException carrying the stack trace
			// text.
			throw new BusinessException(Utilities.getStackTraceAsString(e));
		}
	}
	
	/**
	 * Returns a String for URL parameters, the part content for text parts, an UploadedFile for
	 * file parts, and null when the name is absent.
	 */
	public Object getParameter(String name) {
		return values.get(name);
	}
}
