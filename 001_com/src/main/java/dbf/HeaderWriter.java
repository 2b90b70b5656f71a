/*
 * Writes the fixed header that starts the file DbfWriter produces. It holds a string-table string,
 * a title of exactly 60 bytes, counts from the writer's registry and row section, the current time
 * in two formats, and trailing padding. The title always carries the
 * SpssFileConstants.fileHeaderSpss prefix, because setTitle adds it and getTitle sets its default
 * through setTitle.
 */
package dbf;

import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HeaderWriter {

    protected static Logger logger = Logger.getLogger(Strings.StringTable.get(406299));
    private String title;

    //getters and setters
    protected String getTitle(){
        if (this.title==null){
            setTitle(Strings.StringTable.get(205287));
        }
        return this.title;
    }
    protected void setTitle(String title){
        this.title= com.bridalix.survey.constants.SpssFileConstants.fileHeaderSpss+title;
    }

    /**
     * The order is fixed: marker, title, the integer 2, field count, two zeros, row count, the
     * double 100.0, two dates, 64 spaces and 3 zero bytes. Both dates format the same Date, so
     * they cannot disagree, and Locale.US keeps their text independent of the default locale.
     */
    protected void writeHeader(BinaryWriter writer, DbfWriter dbfWriter) throws IOException, ColumnTypeException
    {
        writer.writeString(Strings.StringTable.get(406461));
        writeFixedText(writer, getTitle(), dbfWriter);
        writer.writeInt(2);
        writer.writeInt(dbfWriter.getRegistry().getFieldCount());
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(dbfWriter.getRowSection().getRowCount());
        writer.writeDouble(100.0);
        SimpleDateFormat firstFormat = new SimpleDateFormat(Strings.StringTable.get(406466), Locale.US);
        SimpleDateFormat secondFormat = new SimpleDateFormat(Strings.StringTable.get(406476), Locale.US);
        Date now = new Date();
        writer.writeString(firstFormat.format(now));
        writer.writeString(secondFormat.format(now));
        //padding
        for (int i = 0; i < 64; i++) {
            writer.write(32);
        }
        for (int i = 0; i < 3; i++) {
            writer.write(0);
        }
    }

    // writes the text in exactly 60 bytes, truncating or padding with spaces
    private void writeFixedText(BinaryWriter writer,String historyFragment,DbfWriter dbfWriter) throws IOException {
        byte[] h= historyFragment.getBytes(dbfWriter.getCharset());
        int encodedHistoryFragmentLength=h.length;
        if (60<encodedHistoryFragmentLength){
            logger.warn(Strings.StringTable.get(406361));
            int limitedLength=60;
            do {
                byte[] limitedTitle=new byte[limitedLength];
                System.arraycopy(h,0,limitedTitle,0,limitedLength);
                String titleFragment= new String(limitedTitle,dbfWriter.getCharset());
                historyFragment=titleFragment;
                encodedHistoryFragmentLength=historyFragment.getBytes(dbfWriter.getCharset()).length;
                limitedLength--;
            } while (60<encodedHistoryFragmentLength);
        }
        writer.writeString(historyFragment,dbfWriter.getCharset());
        while (encodedHistoryFragmentLength++<60){
            writer.write(32);
        }
    }
}
