package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.constants.SpssFileConstants;
import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * FileHeaderWriter holds file header information for a SPSS file. Responsible for writing file header records.
 */
public class FileHeaderWriter {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.FileHeaderWriter");

    // // Private Member Fields // //
    private String productName; //offset 4, length 60

    /**
     * Properties initialization.
     */
    protected String getProductName() {
        if (productName == null) setProductName("Opinio");
        return productName;
    }

    /**
     * Properties setters.
     */
    protected void setProductName(final String productName) {
        // Every stored name carries the SpssFileConstants prefix, including the default set by
        // getProductName.
        this.productName = SpssFileConstants.fileHeaderSpss + productName;
    }

    /**
     * write file header
     * 
     * @param ds
     *            - output stream
     * @throws SpssException
     * @throws IOException
     */
    protected void writeHeader(SpssDataOutputStream ds, final SpssWriter report) throws SpssException, IOException {
        // Field order and sizes are fixed and add up to 176 bytes: 4 + 60 + 5*4 + 8 + 9 date + 8
        // time + 64 + 3.
        ds.writeAsciiString("$FL2"); //magic string
        writeProductName(ds, getProductName(), report);     //program name
        ds.writeInt(2);            //endianess indicator
        ds.writeInt(report.getDictionary().getNominalCaseSize()); //nominal case size
        ds.writeInt(0);         //compression switch
        ds.writeInt(0);         //weight index
        ds.writeInt(report.getCaseList().getNumCases());    //number of cases
        ds.writeDouble(100.0);             //compresion bias

        // Locale.US keeps the month abbreviation to three ASCII letters, so the date is always 9
        // bytes and the time 8.
        final SimpleDateFormat DATE_BUILDER = new SimpleDateFormat("dd MMM yy", Locale.US);
        final SimpleDateFormat TIME_BUILDER = new SimpleDateFormat("HH:mm:ss", Locale.US);
        final Date DATE_NOW = new Date();
        ds.writeAsciiString(DATE_BUILDER.format(DATE_NOW)); //date
        ds.writeAsciiString(TIME_BUILDER.format(DATE_NOW)); //time
        // 64 blank bytes, then 3 zero bytes, bring the header to 176 bytes.
        for (int i = 0; i < 64; i++)
            ds.write(32); //padding
        for (int i = 0; i < 3; i++)
            ds.write(0);  //padding
    }

    /**
     * write product name to file, add blank byte to fill up to 60 bytes, if beyond it, will be truncated to 60
     * 
     * @param ds
     *            - output stream
     * @param productName
     * @param report
     * @throws IOException
     */
    private void writeProductName(SpssDataOutputStream ds, String productName, final SpssWriter report) throws IOException {
        // Convert data into byte array
        byte[] byteArray = productName.getBytes(report.getEncoding());
        int length = byteArray.length;
        if (60 < length) {
            log.warn("FileHeaderWriter.writeProductName(): ProductName field longer than 60 bytes, and will be truncated.");
            byte[] truncatedArray = new byte[60];
            System.arraycopy(byteArray, 0, truncatedArray, 0, 60);
            productName = new String(truncatedArray, report.getEncoding());
        }
        ds.writeString(productName, report.getEncoding());

        // Fill the blank bytes
        while (length++ < 60) {
            ds.write(32);
        }
    }
}
