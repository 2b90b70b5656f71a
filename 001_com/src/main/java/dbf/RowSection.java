package dbf;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Writes the field values of a schema's rows.
 */
public class RowSection
{
    protected static Logger log =
        Logger.getLogger(Strings.StringTable.get(402948));

    /**
     * When rows is null, getRowCount falls back to rowCount.
     */
    private ArrayList rows = null;
    private int rowCount = 0;



    /**
     * Returns the rows of this file section.
     *
     * @return 	the rows of this file section
     */
    protected ArrayList getRows ()
    {
        return rows;
    }


    /**
     * Sets the rows for this dbf file.
     *
     * @param rows      ArrayList of rows for this column file
     */
    protected void setRows (ArrayList rows)
    {
        this.rows = rows;
    }


    /**
     * Returns the number of rows in this section.  Without rows set, the
     * row count set by {@link #setRowCount(int)} is returned.
     *
     * @return  number of rows in this section
     */
    protected int getRowCount ()
    {
        // A set row list, even an empty one, takes precedence over setRowCount.
        if (rows != null)
            return rows.size();
        else
            log.debug(Strings.StringTable.get(407321));

        return rowCount;
    }


    /**
     * Sets the row count of this section, used when no rows are set.
     *
     * @param rowCount      the number of rows in this section
     */
    protected void setRowCount (int rowCount)
    {
        this.rowCount = rowCount;
    }


    /**
     * Writes the provided rows to the specified stream.
     *
     * @param out       output stream to write the rows to
     * @param writer    for this schema
     *
     * @throws IOException          if an I/O error occurs writing to this
     *                              output stream
     * @throws ColumnTypeException  if a field has an unsupported type
     */
    protected void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException, ColumnTypeException
    {
                                                            // check that we have
                                                            // some rows
        if (rows == null || rows.size() == 0) {
            // Missing rows are logged and nothing is written. No exception reaches the caller.
            log.error(Strings.StringTable.get(407235));
            return;
        }
                                                            // write each row
        for (int i=0; i < rows.size(); i++) {
            ArrayList row = new ArrayList();
            row = (ArrayList) rows.get(i);
            writeRow(out, writer, row);
        }
    }


    /**
     * Writes a single row to the specified stream, one value per field of
     * the registry.
     *
     * @param out       output stream to write the row to
     * @param writer    for this schema
     * @param row       string values of the row, in field order
     *
     * @throws IOException          if an I/O error occurs writing to this
     *                              output stream
     * @throws ColumnTypeException  if a field has an unsupported type
     */
    protected void writeRow (BinaryWriter out, DbfWriter writer, ArrayList row)
        throws IOException, ColumnTypeException
    {
        // Fields drive the loop, so each row must hold at least as many strings as there are
        // fields. Extra strings are ignored.
        ArrayList fields = writer.getRegistry().getFields();

        if (fields == null || fields.size() == 0) {
            log.error(Strings.StringTable.get(403002));
            return;
        }

        for (int i=0; i < fields.size(); i++) {
            String s = (String) row.get(i);
                                                            // type of field
            int type = ((DbfField) fields.get(i)).getType();
            switch (type) {
            case 0:
                try {
                    if (!Utilities.isNullOrEmpty(s)) {
                        out.writeDouble(Double.valueOf(s).doubleValue());
                    }
                    else {
                        // A null or empty value is written as -Double.MAX_VALUE, so the field
                        // still takes its 8 bytes.
                        out.writeDouble(-Double.MAX_VALUE);
                    }
                }
                catch (NumberFormatException e) {
                    // The bad value is logged and written as -Double.MAX_VALUE, so the field keeps its 8 bytes.
                    log.warn(Strings.StringTable.get(403091) + s);
                    out.writeDouble(-Double.MAX_VALUE);
                }
                break;
            case -2:
                int width = ((MemoColumn) fields.get(i)).getWidth();

                // Widths above 32767 go through FieldRegistry.clampWidth before padding.
                if (32767 < width) {
                    width = FieldRegistry.clampWidth(width);
                }
                // The value is fitted to exactly width bytes and then padded to a multiple of 8. A
                // width of 10 gives 10 + 6 = 16 bytes.
                s = padOrTruncate(s == null ? "" : s, width, writer);
                out.writeString(s, writer.getCharset());
                padToBoundary(out, s, writer);
                break;
            default:
                log.error(Strings.StringTable.get(403172) + type);
                // Any other type aborts the whole write. Fields of this row written before it stay
                // in the stream.
                throw new ColumnTypeException(Strings.StringTable.get(403225) +
                                              type);
            }
        }
                                                            // flush the stream
        out.flush();
    }


    /* ****************************************************************
     *  UTILITY METHODS
     ******************************************************************/

    /**
     * Pads or truncates the value to the specified width in bytes.
     *
     * @param s         value to pad
     * @param width     total width of write including padding
     * @param writer    for this schema
     */
    private String padOrTruncate (String s, int width, DbfWriter writer)
        throws UnsupportedEncodingException
    {
        // The padding loop counts bytes of the writer's charset and appends one table string for
        // each missing byte.
        StringBuffer buffer = new StringBuffer(s);
        int length = s.getBytes(writer.getCharset()).length;
                                                            // add padding
        if (length < width) {
            for (; length++ < width;)
                buffer.append(Strings.StringTable.get(398885));
        }
                                                            // or truncate
        else if (width < length) {
            // Truncation keeps whole characters up to width bytes and pads the remainder.
            String cut = Utilities.cutToBytes(s, width, writer.getCharset());
            buffer.setLength(cut.length());
            length = cut.getBytes(writer.getCharset()).length;
            for (; length++ < width;)
                buffer.append(Strings.StringTable.get(398885));
        }

        return buffer.toString();
    }


    /**
     * Writes padding out to an 8-byte boundary for a given string
     *
     * @param out       stream to write
     * @param s         string for which to calculate the padding
     * @param writer    for this schema
     */
    private void padToBoundary (BinaryWriter out, String s, DbfWriter writer)
        throws IOException
    {
                                                            // pad bytes
        int i = s.getBytes(writer.getCharset()).length % 8;
        // The padding is counted on the fitted string. 10 bytes gives 10 % 8 = 2, so 6 spaces. An
        // exact multiple of 8 gets none.
        if (i > 0)
            for (; 8 > i++; )
                out.writeByte(32);
    }
}
