package dbf;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the portion of the DBF file describing the fields of the table.
 */
public class ColumnHeaderSection
{
    /**
     * When set, each field contributes a precision value as well as a minimum and a scale.
     */
    private boolean withExtra;



    /**
     * Creates a ColumnHeaderSection.
     *
     * @param extra     if set to true, then the precision is recorded in the
     *                  column header for each column
     */
    public ColumnHeaderSection (boolean extra)
    {
        withExtra = extra;
    }



    /**
     * Returns true if the precision is to be written to the column headers.
     *
     * @return  true if the precision is to be written to the column headers
     */
    protected boolean isWithExtra ()
    {
        return withExtra;
    }


    /**
     * Sets the flag for writing the precision of each of the columns to the
     * value specified.
     *
     * @param withExtra	 true if the precision should be written to the
     * 					 column header
     */
    protected void setWithExtra (boolean withExtra)
    {
        this.withExtra = withExtra;
    }



    /**
     * Writes this section to an output stream.
     *
     * @param out       output stream to write this section to
     * @param writer    for this schema
     *
     * @throws IOException if an I/O error occurs writing this section
     */
    protected void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        ArrayList list = writer.getRegistry().getFields();
        int size = list.size();
                                                            // header type
        out.writeInt(7);
        // These leading ints are written whatever the number of fields.
        out.writeInt(11);
        out.writeInt(4);
                                                            // number of values
        if (isWithExtra()) {
            // This is a count of ints, not fields: 3 per field with precision and 2 without. Four
            // fields give 12 or 8, and the count must match the loop below.
            out.writeInt(size * 3);
        }
        else {
            out.writeInt(size * 2);
        }

        for (int i=0; i < size; i++) {
            DbfField field = (DbfField) list.get(i);
            out.writeInt(field.getMinValue());
            // The precision sits between the minimum and the scale, so the order of values per
            // field changes with the flag.
            if (isWithExtra())
                out.writeInt(field.getPrecision());
            out.writeInt(field.getScale());
        }
    }
}
