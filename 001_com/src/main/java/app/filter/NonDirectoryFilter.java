package app.filter;

import app.strings.StringTable;

import java.io.File;
import java.io.FileFilter;

public class NonDirectoryFilter implements FileFilter {

    /**
     * Tests if a specified file should be included in a file list.
     *
     * @param pathname The abstract pathname to be tested
     * @return <code>true</code> if and only if <code>pathname</code> should be included
     */
    public boolean accept(File pathname) {
        // Paths that do not exist are accepted too, since isDirectory returns false for them.
        if (pathname.isDirectory() == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is the description of this filter.
     */
    public String getDescription() {
        return StringTable.get(1772);
    }

}
