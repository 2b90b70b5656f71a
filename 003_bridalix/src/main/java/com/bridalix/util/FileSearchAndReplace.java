/*
 * Rewrites a text file line by line, either replacing each occurrence of a search string or
 * replacing whole lines that contain it. Output goes to a sibling temporary file, which then takes
 * the original's place. main passes the path, search string, replacement and mode from the command
 * line. Errors are printed, not thrown.
 */
package com.bridalix.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileSearchAndReplace {

    /**
     * Mode 1 replaces each occurrence inside a matching line.
     */
    private static final int REPLACE_MATCHES = 1;
    /**
     * Mode 2 replaces the whole matching line; any other mode copies lines unchanged but still
     * rewrites the file.
     */
    private static final int REPLACE_LINE = 2;
    private String filePath;

    public FileSearchAndReplace(String filePath) {
        this.filePath = filePath;
    }

    public void replace(String string, String replace, int replaceType) {

        File file = null;
        FileInputStream fis = null;
        BufferedReader br = null;

        File tempFile = null;
        FileOutputStream fos = null;
        BufferedWriter bw = null;

        try {

            file = new File(filePath);
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));

            // For "a.txt" the temporary file is "a.txtTemp"; an existing file there is
            // overwritten.
            tempFile = new File(filePath + "Temp");
            fos = new FileOutputStream(tempFile);
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            String line = "";

            while ((line = br.readLine()) != null) {

                if (contains(line, string)) {
                    // Skips lines already equal to the replacement: with search "x" and
                    // replacement "x=1", mode 1 would turn "x=1" into "x=1=1".
                    if (!line.equals(replace)) {
                        switch (replaceType) {
                            case REPLACE_MATCHES:
                                line = line.replace(string, replace);
                                break;
                            case REPLACE_LINE:
                                line = replace;
                        }
                    }
                }
                // Every line, including the last, ends with the platform line separator.
                bw.write(line);
                bw.newLine();
            }

            // Closed before the delete and rename so the temporary file is fully written; the
            // finally block also closes them on the failure path.
            br.close();
            bw.close();

            file.delete();
            tempFile.renameTo(file);
        } catch (Exception notIgnorable) {
            // If the failure comes before the delete, the original file is left in place.
            System.out.println("SearchAndReplace.replace(): " + notIgnorable.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception notIgnorable) {
                    System.out.println("SearchAndReplace.replace(): could not close reader: " + notIgnorable.toString());
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception notIgnorable) {
                    System.out.println("SearchAndReplace.replace(): could not close writer: " + notIgnorable.toString());
                }
            }
        }
    }

    private boolean contains(String str, String substr) {
        // An empty search string matches every line, since indexOf returns 0.
        if (str.indexOf(substr) != -1) {
            return true;
        }
        return false;
    }

    public static void main(String[] args) {

        // Fewer than four arguments, or a mode that is not an integer, throws before any file is
        // touched.
        String filePath = args[0];
        String string = args[1];
        String replace = args[2];
        int replaceType = Integer.parseInt(args[3]);

        FileSearchAndReplace fsr = new FileSearchAndReplace(filePath);
        fsr.replace(string, replace, replaceType);
    }
}
