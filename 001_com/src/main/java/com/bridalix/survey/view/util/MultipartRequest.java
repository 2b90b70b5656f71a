package com.bridalix.survey.view.util;

import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.util.Utilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

/*
 * Utility class, wrapper for HttpRequest data. Used to retrieve request
 * parameters and files included in the request data.
 *
 */
public class MultipartRequest {

    /**
     * Maps a parameter or part name to its value: a String from the servlet parameters, the parsed
     * content of a body part, or an UploadedFile for a file part. A later put under the same
     * name replaces the earlier value.
     */
    HashMap values;

    /*
     * Constructor
     *
     * Stores the request parameters and the multipart body parts in the HashMap.
     */
    public MultipartRequest(HttpServletRequest request) throws DetailedException {

        values = new HashMap();

        // Load servlet parameters.
        Enumeration names = request.getParameterNames();
        // Servlet parameters are loaded first, so a multipart body part with the same name
        // overwrites them.
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            values.put(name, request.getParameter(name));
        }

        // Load multipart contents using MIME parser.
        try {
            // The whole request body and its content type go to the MIME parser, which splits the
            // parts using the boundary in that content type.
            MultipartDataSource source = new MultipartDataSource(request.getInputStream(), request.getContentType());
            MimeMultipart multipart = new MimeMultipart(source);
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                String contentType = part.getContentType();
                Enumeration headers = part.getAllHeaders();
                while (headers.hasMoreElements()) {
                    Header header = (Header)headers.nextElement();
                    String name = header.getName();
                    String value = header.getValue();
                    if (name.equals(StringTable.get(314999))) {
                        // The name starts a fixed 7 characters after the located marker and ends
                        // at the next closing marker. If there is no closing marker, substring
                        // throws and the catch below rethrows it.
                        String field = value.substring(value.indexOf(StringTable.get(317235)) + 7);
                        String n = field.substring(0, field.indexOf(StringTable.get(333343)));
                        // Content is stored only when the part has no content type or has exactly
                        // the listed one.
                        if (contentType == null || contentType.equals(StringTable.get(145063))) {
                            values.put(n, part.getContent());
                        }
                        // When the header also holds the file marker, the part is wrapped and
                        // stored under the same name. This replaces any content stored just above.
                        // The file name starts a fixed 11 characters after its marker.
                        if (value.indexOf(StringTable.get(596117)) != -1) {
                            String file = value.substring(value.indexOf(StringTable.get(596128)) + 11);
                            String ff = file.substring(0, file.indexOf(StringTable.get(333343)));
                            UploadedFile cp = new UploadedFile();
                            cp.setFileName(ff);
                            cp.setContentType(contentType);
                            cp.setSize(part.getSize());
                            cp.setInputStream(part.getInputStream());
                            values.put(n, cp); // Use wrapper to store object.
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every exception from reading or parsing is rethrown with its stack trace as text, so
            // nothing partial is returned.
            throw new DetailedException(Utilities.getStackTraceAsString(e));
        }
    }


    /*
     * Look up parameter based on name and return value.
     */
    public Object lookup(String name) {
        // Returns null for an unknown name. Callers must check the runtime type of a non-null
        // result.
        return values.get(name);
    }

    /*
     * A helper class that is used to wrap MIME body in a DataSource.
     */
    class MultipartDataSource implements DataSource {

        /**
         * Read-only DataSource over the request stream. getName and getOutputStream always return
         * null.
         */
        InputStream stream;
        String contentType;

        // Constructor.
        public MultipartDataSource(InputStream stream, String contentType) {
            this.stream = stream;
            this.contentType = contentType;
        }

        // Standard implementation.
        @Override
        public String getContentType() {
            return contentType;
        }
        @Override
        public InputStream getInputStream() {
            return stream;
        }
        @Override
        public String getName() {
            return null;
        }
        @Override
        public OutputStream getOutputStream() {
            return null;
        }
    }
}
