package dbf;

import java.io.IOException;

/**
 * A numeric column in a DBF table.
 */
public class NumberColumn extends DbfField
{
    /**
     * Creates a NumberColumn with the specified name.
     *
     * @param name      the column name
     */
    public NumberColumn (String name)
    {
        // A numeric column carries no width. Its size and offset come from the setters in
        // DbfField.
        super(name);
    }



    /**
     * Writes this numeric column to an output stream.
     *
     * @param out       output stream to write this numeric column to
     * @param writer    for this schema
     *
     * @throws IOException          if an I/O error occurs writing to this
     *                              output stream
     */
    @Override
    protected void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
                                                            // type
        out.writeInt(2);
                                                            // width
        out.writeInt(0);
                                                            // comment length
        String comment = getComment();
        // The flag is 1 only when writeValue below will actually write comment bytes, so the flag
        // and the comment body stay in step.
        if (comment == null || comment.equals(""))
            out.writeInt(0);
        else
            out.writeInt(1);
                                                            // extra precision
        if (getExtra() != null)
            out.writeInt(getExtra().getKind());
        else
            out.writeInt(0);
                                                            // offset and length
        writePacked(out, getOffset(), getSize(), getLength());
        // Only the low byte of the offset, the size and the length survives packing. A size of
        // 300, for example, is stored as 44.
        writePackedValue(out, getOffset(), getSize(), getLength());
                                                            // name
        writeName(out, getName(), writer);
                                                            // comment
        writeValue(out, comment, writer);
                                                            // extra values
        if (getExtra() != null)
            out.writeDoubles(getExtra().getValues());
    }



    /**
     * Returns the type of this column, which is 0 for a NumberColumn.
     *
     * @return 	a flag indicating the type of this column
     */
    @Override
    protected int getType ()
    {
        // Type 0 makes RowSection and LookupSection write values as 8-byte doubles.
        return 0;
    }
}
