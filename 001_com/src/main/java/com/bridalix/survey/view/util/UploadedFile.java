/*
 * Holds the name, content type, size and input stream of one uploaded file part, so it can be
 * passed around as a single parameter value. Fields are filled by the four-argument constructor
 * or, as RequestParameters does, one setter at a time after the no-argument constructor; nothing
 * is validated.
 */
package com.bridalix.survey.view.util;

import java.io.InputStream;

public class UploadedFile {

    String contentType;
    String fileName;
    /**
     * An int, so sizes above Integer.MAX_VALUE cannot be held.
     */
    int size;
    InputStream inputStream;

    public UploadedFile() {
    }

    public UploadedFile(String name, String type, int size, InputStream is) {
        contentType = type;
        fileName = name;
        this.size = size;
        inputStream = is;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setInputStream(InputStream is) {
        inputStream = is;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSize() {
        return size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }


}
