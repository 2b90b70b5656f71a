package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * LongVariableNamesWriter is the SPSS subtype 13 record writer. <br/>
 * Note: This record is optional.
 */
public class LongVariableNamesWriter {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.LongVariableNamesWriter");

    // // Private Member Fields // //
    private HashMap longVarNames; //short names mapped to their long names

    public LongVariableNamesWriter(final HashMap longVarNames) {
        this.longVarNames = longVarNames;
    }

    /**
     * Getter for long variable names map
     */
    protected HashMap getLongVarNamesMap() {
        // Only logs; a null or empty map is still returned as is.
        if (longVarNames == null || longVarNames.size() == 0) log.warn("LongVariableNamesWriter.getLongVarNamesMap(): long variable names not set yet.");

        return longVarNames;
    }

    /**
     * Write long variable names list to SPSS Variable Dictionary
     * 
     * @param ds
     *            -output stream
     * @param report
     *            -the report object
     * @throws IOException
     */
    protected void writeLongVarNames(final SpssDataOutputStream ds, final SpssWriter report) throws IOException {
        if (getLongVarNamesMap() == null || getLongVarNamesMap().size() == 0) {
            log.warn("LongVariableNamesWriter.writeLongVarNames(): long variable names not set.");
            return;
        } else {
            int dataLength = 0;
            Set coll = getLongVarNamesMap().keySet();
            Iterator iter = coll.iterator();
            ArrayList varNamesList = new ArrayList();

            // Loop through each variable, change the long name, and calculate the output data length
            while (iter.hasNext()) {
                String shortName = (String) iter.next();
                // Check to ensure the short name exist in SAV file
                if (!(report.getDictionary().hasShortName(shortName))) continue;

                // "Shorten" the variable names first, if it's too long
                String longName = shortenName((String) getLongVarNamesMap().get(shortName), report);
                // HashMap order is unspecified, so entries do not follow insertion order.
                varNamesList.add(shortName + "=" + longName);

                // Compute and sum the length of all variable names
                int shortNameSize = shortName.getBytes(report.getEncoding()).length;
                int longNameSize = longName.getBytes(report.getEncoding()).length;
                // Each entry adds 2 bytes for the '=' and the tab separator: "V1" and "Age" give 2
                // + 3 + 2 = 7.
                dataLength += (shortNameSize + longNameSize + 2);
            }
            if (varNamesList.size() == 0) return;

            // Output record header information
            ds.writeInt(7); //record type
            ds.writeInt(13); //subtype
            ds.writeInt(1); //size
            // The last entry has no trailing tab, hence the decrement: two 7-byte entries give a
            // count of 13.
            ds.writeInt(--dataLength); //count

            // Output data
            for (int i = 0; i < varNamesList.size(); i++) {
                ds.writeString((String) varNamesList.get(i), report.getEncoding());
                if (i < (varNamesList.size() - 1)) ds.writeByte(9);
            }
        }
    }

    /**
     * shorten the variable names
     * 
     * @throws UnsupportedEncodingException
     */
    private String shortenName(final String longName, final SpssWriter report) throws UnsupportedEncodingException {
        // First sanitize the string
        String newName = sanitizeName(longName);
        // Cut width in bytes; the loop test always compares against 54 while this width shrinks.
        int max = 54;
        // If it's still too long, then truncate it until its length is at most 54 bytes
        while (54 < newName.getBytes(report.getEncoding()).length) {
            byte[] byteForm = newName.getBytes(report.getEncoding());
            byte[] resultForm = new byte[max];
            System.arraycopy(byteForm, 0, resultForm, 0, max);
            String temp = new String(resultForm, report.getEncoding());
            newName = sanitizeName(temp);
            // If decoding a cut multi-byte character makes the name longer than 54 bytes again,
            // the next pass cuts 6 bytes shorter.
            max = max - 6; //remove 6 bytes, approx. 2 multi-bytes(3byte per char) characters
        }
        return newName;
    }

    /**
     * sanitize the names
     * 
     * @param longName
     * @return
     */
    private String sanitizeName(String longName) {
        // First, replace spaces and particulare invalid characters with underscore
        longName = longName.replaceAll(" ", "_");
        // replaceAll takes a regex; metacharacters further down are escaped, while these
        // characters are literal already.
        longName = longName.replaceAll("-", "_");
        longName = longName.replaceAll("/", "_");
        longName = longName.replaceAll("]", "_");
        longName = longName.replaceAll("<", "_");
        longName = longName.replaceAll(">", "_");
        longName = longName.replaceAll(",", "_");
        longName = longName.replaceAll("'", "_");
        // Double quotes, like tabs below, are dropped instead of replaced.
        longName = longName.replaceAll("\"", "");
        longName = longName.replaceAll(":", "_");
        longName = longName.replaceAll("&", "_");
        longName = longName.replaceAll("!", "_");
        longName = longName.replaceAll("\u00a3", "_");
        longName = longName.replaceAll("=", "_");
        longName = longName.replaceAll(";", "_");
        longName = longName.replaceAll("\\{", "_");
        longName = longName.replaceAll("\\}", "_");
        longName = longName.replaceAll("\\^", "_");
        longName = longName.replaceAll("\\(", "_");
        longName = longName.replaceAll("\\)", "_");
        longName = longName.replaceAll("\\[", "_");
        longName = longName.replaceAll("\\+", "_");
        longName = longName.replaceAll("\\?", "_");
        longName = longName.replaceAll("\\|", "_");
        longName = longName.replaceAll("\\*", "_");
        longName = longName.replaceAll("\\%", "_");
        longName = longName.replaceAll("\\\\", "_");
        longName = longName.replaceAll("\\t", "");

        // Second, remove trailing _ or . while more than one character is left
        while ((longName.endsWith("_") || longName.endsWith(".")) && longName.length() > 1) {
            longName = longName.substring(0, longName.length() - 1);
        }

        return longName;
    }
}
