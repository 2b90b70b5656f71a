/*
 * Collects request parameters into one map. It first takes the servlet's own parameters, then
 * parses the request body as MIME multipart through JavaMail. Form parts whose content type passes
 * a string-table check are stored under their form name, and parts that name a file are stored as
 * UploadedFile objects holding the part's stream. A later put under the same name replaces an
 * earlier one, so callers of getParameter must cast the value, which may be a String, part content
 * or an UploadedFile.
 */
package com.bridalix.survey.view.util;

import com.bridalix.survey.business.SurveyException2;
import com.bridalix.survey.util.Utilities;

import app.strings.StringTable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

/**
 * Storage class for request parameters, including those read from a multipart
 * request body.
 */
public class RequestParameters {

    HashMap parameters;

    public RequestParameters(HttpServletRequest request) throws SurveyException2 {

        parameters = new HashMap();

        // Store all parameters
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            // getParameter returns only the first value, so for a repeated parameter just that
            // value is stored.
            parameters.put(name, request.getParameter(name));
        }

        // Parse the input stream as multipart

        try {

            // The whole body stream is handed to MimeMultipart for parsing; any failure surfaces
            // in the catch below.
            MultipartDataSource mds
                    = new MultipartDataSource(request.getInputStream(), request.getContentType());

            MimeMultipart mmp = new MimeMultipart(mds);

            for (int p = 0; p < mmp.getCount(); p++) {
                BodyPart bp = mmp.getBodyPart(p);
                String type = bp.getContentType();
                Enumeration headers = bp.getAllHeaders();
                while (headers.hasMoreElements()) {
                    Header h = (Header) headers.nextElement();
                    String name = h.getName();
                    String value = h.getValue();

                    // Only the header matching this string-table name is examined, and the part's
                    // parameter name is cut from its value.
                    if (name.equals(StringTable.get(244786) )) {
                        // Takes the text starting 7 characters after where the string-table marker
                        // begins, and ends the name at the next occurrence of another string-table
                        // text.
                        String nameValue = value.substring(value.indexOf(StringTable.get(246836) ) + 7);
                        String parameterName = nameValue.substring(0, nameValue.indexOf(StringTable.get(185709) ));

                        if (type == null || type.equals(StringTable.get(243937) )) {
                            parameters.put(parameterName, bp.getContent());
                        }
                        // When the header also carries the file marker, the UploadedFile put here
                        // replaces any content stored under the same name just above.
                        if (value.indexOf(StringTable.get(500651)) != -1) {

                            String fileNameValue = value.substring(value.indexOf(StringTable.get(500662)) + 11);
                            String fileName = fileNameValue.substring(0, fileNameValue.indexOf(StringTable.get(185709)));

                            UploadedFile uf = new UploadedFile();
                            uf.setFileName(fileName);
                            uf.setContentType(type);
                            uf.setSize(bp.getSize());
                            // The UploadedFile keeps the stream returned by the part, not its
                            // bytes; reading it is left to whoever fetches the parameter.
                            uf.setInputStream(bp.getInputStream());

                            parameters.put(parameterName, uf);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from reading or parsing the body is rethrown as SurveyException2
            // carrying the stack trace as text, so the constructor fails as a whole.
            throw new SurveyException2(Utilities.getStackTraceAsString(e));
        }
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Adapts the request body stream and content type to the DataSource that MimeMultipart's
     * constructor takes; name and output stream are not supported and return null.
     */
    class MultipartDataSource implements DataSource {

        InputStream stream;
        String contentType;

        public MultipartDataSource(InputStream stream, String contentType) {
            this.stream = stream;
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }

        public InputStream getInputStream() {
            return stream;
        }

        public String getName() {
            return null;
        }

        public OutputStream getOutputStream() {
            return null;
        }
    }

}
