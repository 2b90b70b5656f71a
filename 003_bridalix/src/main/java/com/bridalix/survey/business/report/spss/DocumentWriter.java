package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * DocumentWriter is the SPSS document record writer.
 */
public class DocumentWriter {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.DocumentWriter");

    // // Private Member Fields // //
    private int recordCount;
    private File file;
    private String text;
    private boolean fromFile;

    /**
     * Constructor using a text string as document.
     * 
     * @param documentText
     *            The string that contains documents information
     * @throws UnsupportedEncodingException
     */
    public DocumentWriter(final String documentText, final SpssWriter report) throws UnsupportedEncodingException {
        // Record count is based on encoded bytes, not characters: 170 bytes give ceil(2.125) = 3
        // records, and padToRecord pads the last one.
        this.text = documentText;
        // one record per started block of 80 bytes
        this.recordCount = (int) Math.ceil(documentText.getBytes(report.getEncoding()).length / 80.0);
        this.fromFile = false;
    }

    /**
     * Constructor using a file as document.
     * 
     * @param documentFile
     *            The file that contains documents information
     */
    public DocumentWriter(final File documentFile, final SpssWriter report) {
        // Verify that the input file is a "normal" file
        if (!documentFile.isFile()) {
            log.error("DocumentWriter constructor: input parameter is not a normal file.");
            // A non-regular file leaves recordCount at 0 and fromFile false, so writeDocument
            // later writes nothing.
            return;
        }
        this.file = documentFile;

        int lineNum = 0;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            // Open the file
            fr = new FileReader(documentFile);
            br = new BufferedReader(fr);

            // Check that no line exceeds 80 bytes
            String line;
            while ((line = br.readLine()) != null) {
                lineNum++;
                byte[] byteForm = line.getBytes(report.getEncoding());
                int size = byteForm.length;
                if (80 < size) {
                    log.warn("DocumentWriter: Line number " + lineNum + " in the file " + documentFile + " exceeds " + 80 + " bytes. Only the first 80 bytes will be read");
                }
            }
            // One record per line: writeDocument cuts longer lines to 80 bytes and pads shorter
            // ones, so this count matches the lines written.
            this.recordCount = lineNum;
            this.fromFile = true;
        } catch (FileNotFoundException e) {
            log.error("DocumentWriter constructor: File " + documentFile + " inaccessable");
        } catch (IOException e1) {
            log.error("DocumentWriter constructor: I/O exception while reading file " + documentFile);
            e1.printStackTrace();
        } finally { // clean up
            try {
                if (fr != null) fr.close();
                if (br != null) br.close();
            } catch (IOException e2) {
                log.warn("DocumentWriter constructor: I/O exception while closing file " + documentFile);
            }
        }
    }

    /**
     * Getter for the input document information.
     */
    protected int getRecordCount() {
        return this.recordCount;
    }

    protected String getText() {
        return this.text;
    }

    /**
     * write the document record to output
     * 
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    protected void writeDocument(final SpssDataOutputStream ds, final SpssWriter report) throws IOException {
        if (getRecordCount() > 0) {
            // Document record header: the type code, then the number of 80-byte lines that follow.
            ds.writeInt(6);
            ds.writeInt(getRecordCount());

            // The file must hold the same lines as when the constructor counted them, because that
            // count has already been written above.
            if (this.fromFile) {
                // Create a BufferedReader
                String line = null;
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);

                // Read each line and insert to output
                while ((line = br.readLine()) != null) {
                    byte[] byteForm = line.getBytes(report.getEncoding());
                    int size = byteForm.length;
                    if (size <= 80) {
                        ds.writeString(line, report.getEncoding());
                        padToRecord(ds, size);
                    } else {
                        // Only the first 80 bytes go out, which keeps one record per line.
                        ds.write(byteForm, 0, 80);
                    }
                }

                // Close the input stream
                fr.close();
                br.close();
            } else {
                ds.writeString(getText(), report.getEncoding());
                padToRecord(ds, getText().getBytes(report.getEncoding()).length);
            }
        }
    }

    /**
     * write one or more blank bytes to pad sequence random length of content to an 80-byte record
     * 
     * @param ds
     *            -the SPSS file outpu stream
     * @param length
     *            -current length of current record counted
     * @throws IOException
     */
    private void padToRecord(SpssDataOutputStream ds, int length) throws IOException {
        // Pads to the next 80-byte boundary: 170 bytes leave 10, so 70 spaces follow, a non-zero
        // exact multiple of 80 gets none, and an empty record gets 80 spaces.
        int len = length % 80;
        if (len > 0 || length == 0) {
            while (len++ < 80) {
                ds.writeByte(32);
            }
        }
    }
}
