/*
 * Accepts file names ending in zip regardless of case, such as data.ZIP, when the failed
 * interviewer data folder is listed.
 */
package com.bridalix.survey.business.d;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter to select only failed interviewer zip files 
 */
class ZipFileFilter implements FilenameFilter {

    final RespondentCleanerThread cleanerThread;

    ZipFileFilter(RespondentCleanerThread cleanerThread) {
        this.cleanerThread = cleanerThread;
    }

    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith("zip");
    }
}
