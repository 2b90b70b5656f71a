package dbf;

import java.io.IOException;

/**
 * A memo column in a DBF table.  The width written for a memo column is at
 * most 32767 bytes.  For wider columns, additional continuation columns are
 * written with the same name (trimmed so that it fits in 8 bytes) followed by
 * their index in the memo sequence, starting with 2.
 */
public class MemoColumn extends DbfField
{
    /**
     * Raw width as given, which may exceed 32767; writeTo caps the recorded width and writes
     * continuation columns for the rest.
     */
    private int width;



    /**
     * Creates a MemoColumn with the specified name and width.
     *
     * @param name      the column name
     * @param width     the width of the column
     */
    public MemoColumn (String name, int width)
    {
        super(name);
        this.width = width;
    }


    /**
     * Sets the width of this memo column to the specified value.
     *
     * @param width     new width of the column
     */
    protected void setWidth (int width)
    {
        this.width = width;
    }


    /**
     * Returns the width of this memo column.
     *
     * @return          the width of this memo column
     */
    protected int getWidth ()
    {
        return width;
    }



    /**
     * Writes this memo column to an output stream.  The width recorded is
     * at most 32767.  If the memo width is greater than 32767 bytes, then
     * continuation columns are written after this column.
     *
     * @param out       output stream to write this memo column to
     * @param writer    for this schema
     *
     * @throws IOException if there is an I/O error writing this column
     */
    @Override
    protected void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        // Memo entries use type 2, the same as numeric entries; the width field and the
        // continuation entries set them apart.
        out.writeInt(2);                                    // type
        int rawWidth = getWidth();
                                                            // width
        int min = Math.min(rawWidth, 32767);
        out.writeInt(min);
                                                            // comment length
        String comment = getComment();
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
        writePacked(out, 0, min,getLength());
        // Both calls pack the same three values, so the same four bytes appear twice in a row in
        // the entry.
        writePackedValue(out, 0, min, getLength());
                                                            // name
        writeName(out, getName(), writer);
                                                            // comment
        writeValue(out, comment, writer);
                                                            // extra values
        if (getExtra() != null)
            out.writeDoubles(getExtra().getValues());
                                                            // pad
        writePadding(out, min, writer);
                                                            // continuations
        if (32767 < rawWidth) {
            // Ceiling of rawWidth / 32764. For a width of 40000: (40000 + 32763) / 32764 = 2
            // parts, so one continuation is written.
            int partCount = (rawWidth + 32764 - 1) / 32764;
            // Part 0 is this column itself, so only parts 1 to partCount - 1 become continuation
            // entries.
            for (int part=1; part < partCount; part++) {
                if (part == partCount - 1) {
                    // The last continuation gets whatever 32764-byte steps leave over. For 40000
                    // that is 40000 - 32764 = 7236.
                    int remaining =
                        rawWidth - (partCount - 1) * 32764;

                    // Rounds the last part up to a multiple of 8. 7236 % 8 = 4, so 7236 becomes
                    // 7240.
                    int rem = remaining % 8;
                    if (rem > 0)
                        remaining += (8 - rem);

                    // Suffixes start at 2 because this column counts as the first of the sequence.
                    writeContinuation(out, remaining, part + 1, writer);
                }
                else
                    writeContinuation(out, 32767, part + 1, writer);
            }
        }
    }



    /**
     * Writes a single continuation column to the specified output stream with
     * the specified width and name as the next in sequence.
     *
     * @param out       output stream to write this memo column to
     * @param width     the width of this continuation column
     * @param part      number of this memo continuation
     * @param writer    for this schema
     *
     * @throws IOException          if an I/O error occurs writing to this
     *                              output stream
     */
    private void writeContinuation (BinaryWriter out,
                                    int width,
                                    int part,
                                    DbfWriter writer)
        throws IOException
    {
                                                            // type
        out.writeInt(2);
                                                            // width
        out.writeInt(width);
                                                            // comment length
        out.writeInt(0);
                                                            // extra precision
        out.writeInt(0);
                                                            // offset and length
        writePacked(out, 0, width, getLength());
        writePackedValue(out, 0, width, getLength());

        // getName is already sanitized and cut to 8 characters, so the suffix can only fit by
        // trimming the name further.
        String name = getName();
        String partText = String.valueOf(part);

        // The name is measured in bytes of the writer's charset and the suffix in characters. For
        // "ABCDEFGH" and part 2, the excess is 8 + 1 - 8 = 1, which gives "ABCDEFG2".
        int excess = name.getBytes(writer.getCharset()).length +
            partText.length() - 8;

        if (excess > 0)
            name = name.substring(0, 8-excess);

                                                            // name
        writeName(out, name + partText, writer);
                                                            // pad
        writePadding(out, width, writer);
    }



    /**
     * Writes a blank column entry for each further 8-byte block of the
     * specified width.
     *
     * @param out       output stream to write the blank entries to
     * @param width     of this memo column, must match the value written in
     *                  the header for this column
     * @param writer    for this schema
     *
     * @throws IOException          if an I/O error occurs writing to this
     *                              output stream
     */
    private void writePadding (BinaryWriter out, int width, DbfWriter writer)
        throws IOException
    {
        // Widths of 8 or less need no blank entries. Otherwise one blank is written for each
        // 8-byte block after the first, so 16 gives 1 blank and 20 gives 2.
        if (8 < width) {
            int blocks = width / 8;
            if (width % 8 == 0)
                blocks--;

            while (0 < blocks--)
                writeBlank(out, writer);
        }
    }



    /**
     * Writes a single blank column entry to an output stream.
     *
     * @param out       output stream to write the blank entry to
     * @param writer    for this schema
     *
     * @throws IOException          if an I/O error occurs writing to this
     *                              output stream
     */
    private void writeBlank (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
                                                            // type
        out.writeInt(2);
                                                            // width
        out.writeInt(-1);
                                                            // comment length
        out.writeInt(0);
                                                            // extra precision
        out.writeInt(0);
                                                            // offset and length
        out.writeInt(0);
        // Two zero ints stand where a full entry has its two packed ints. The width of -1 marks
        // the entry as blank, and the empty name is padded to 8 spaces.
        out.writeInt(0);
                                                            // name
        writeName(out, "", writer);
    }



    /**
     * Returns the type of this column, which is -2 for a MemoColumn.
     *
     * @return 	a flag indicating the type of this column
     */
    @Override
    protected int getType ()
    {
        // RowSection and LookupSection switch on -2 to treat a field as a memo and cast it to
        // MemoColumn.
        return -2;
    }
}
