/*
 * Filters files by extension: accept rejects directories, takes the extension from getExtension,
 * lower-cases it, and accepts the file only when it equals a string-table entry.
 */
package app.filter;

import app.strings.StringTable;

import java.io.File;
import java.io.FileFilter;

public class CssFileFilter implements FileFilter {

    public final static String EXTENSION = "css";

    // Accepts non-directory files with a matching extension.
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return false;
        }

        String extension = getExtension(f);
        if (extension != null) {
            if (extension.toLowerCase().equals(StringTable.get(76316))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    // the description of this filter
    public String getDescription() {
        return StringTable.get(76301);
    }

    public String getExtension(File f) {

        String ext = null;
        String s = f.getName();
        // Only the last dot counts, and a dot at index 0 or at the end yields null, so "a.b.CSS"
        // gives "css" while ".css" and "name." give null.
        int i = s.lastIndexOf('.');

        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }


}
