package com.bridalix.survey.plugin.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks file types, either by reading content or by file name alone. getContentType reads from
 * the caller's stream. The stream may have advanced by the time it returns, so callers needing the
 * bytes afterwards must allow for that.
 */
public interface IFileTypeDetector {
    /**
     * Returns the content type of the data contained in the given stream.
     * @param is the input stream from which to read data bytes
     * @return the content type of the data
     */
    public String getContentType(InputStream is) throws IOException;
    /**
    * Returns true if the specified filename represents a CSS file, false otherwise.
    * @param filename file name of a file in the resources manager
    * @return true if the specified filename represents a CSS file, false otherwise.
    */ 
    public boolean isCSS(String filename);
    /**
    * Returns true if the specified filename represents an image file, false otherwise.
    * @param filename file name of a file in the resources manager
    * @return true if the specified filename represents an image file, false otherwise.
    */ 
    public boolean isImage(String filename);
    /**
    * Returns true if the specified filename represents an HTML file, false otherwise.
    * @param filename file name of a file in the resources manager
    * @return true if the specified filename represents an HTML file, false otherwise.
    */ 
    public boolean isHtml(String filename);
    /**
    * Returns true if the specified content type is a ZIP archive, false otherwise.
    * @param contentType content type of a file
    * @return true if the content type is a ZIP archive, false otherwise.
    */ 
    public boolean isZip(String contentType);
}
