package dbf;

import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * The base class for any table column.  A column has a name, an optional
 * comment and numeric specification, and a size, offset, length, minimum
 * value, precision and scale.
 */
public abstract class DbfField
{
    protected static Logger logger =
        Logger.getLogger(Strings.StringTable.get(403267));

    /**
     * Stored as given. getName sanitizes it on each call.
     */
    private String name;
    private String comment = null;
    private NumericSpec extra = null;
    private int size;
    private int offset;
    private int length;
    private int minValue;
    private int precision;
    private int scale;



    /**
     * Creates a DbfField with the specified name.
     *
     * @param name      name of this column
     */
    public DbfField (String name)
    {
        this.name = name;
    }



    /**
     * Returns the name of this column.  The name returned is truncated
     * to 8 characters.
     *
     * @return 	the name of this column
     */
    protected String getName()
    {
        // Truncation counts characters, while writeName pads by bytes of the writer's charset.
        return sanitize(name);
    }



    /**
     * Returns the comment for this column.
     *
     * @return 	a comment for this column
     */
    protected String getComment ()
    {
        return comment;
    }


    /**
     * Sets the comment for this column to the value specified.
     *
     * @param comment	 a comment for this column
     */
    protected void setComment (String comment)
    {
        this.comment = comment;
    }



    /**
     * Returns the numeric specification of this column.
     *
     * @return 	the numeric specification of this column
     */
    protected NumericSpec getExtra ()
    {
        return extra;
    }


    /**
     * Sets the numeric specification for this column to the value specified.
     *
     * @param extra	 a numeric specification for this column
     */
    protected void setExtra (NumericSpec extra)
    {
        this.extra = extra;
    }



    /**
     * Returns the size of this column.
     *
     * @return 	the size of this column
     */
    protected int getSize()
    {
        return size;
    }


    /**
     * Sets the size of this column, limited to 32767.
     *
     * @param size	 size of this column
     */
    protected void setSize (int size)
    {
        // Sizes above 32767 are stored as 32767 and logged.
        if (32767 < size) {
            logger.warn(Strings.StringTable.get(403514) + size +
                Strings.StringTable.get(403570) + 32767);

            this.size = 32767;
        }
        else
            this.size = size;
    }



    /**
     * Returns the offset of this column.
     *
     * @return 	the offset of this column
     */
    protected int getOffset()
    {
        return offset;
    }


    /**
     * Sets the offset of this column.
     *
     * @param offset	 offset of this column
     */
    protected void setOffset (int offset)
    {
        this.offset = offset;
    }



    /**
     * Returns the length of this column.
     *
     * @return 	the length of this column
     */
    protected int getLength()
    {
        return length;
    }


    /**
     * Sets the length of this column.
     *
     * @param length	 length of this column
     */
    protected void setLength (int length)
    {
        this.length = length;
    }



    /**
     * Returns the minimum value of this column.
     *
     * @return 	the minimum value of this column
     */
    protected int getMinValue()
    {
        return minValue;
    }


    /**
     * Sets the minimum value for this column.
     *
     * @param minValue	 minimum value for this column
     */
    protected void setMinValue (int minValue)
    {
        this.minValue = minValue;
    }



    /**
     * Returns the precision of this column.
     *
     * @return 	the precision of this column
     */
    protected int getPrecision()
    {
        return precision;
    }


    /**
     * Sets the precision for this column.
     *
     * @param precision	 precision for this column
     */
    protected void setPrecision (int precision)
    {
        this.precision = precision;
    }



    /**
     * Returns the scale of this column.
     *
     * @return 	the scale of this column
     */
    protected int getScale()
    {
        return scale;
    }


    /**
     * Sets the scale of this column.
     *
     * @param scale	 scale for this column
     */
    protected void setScale (int scale)
    {
        this.scale = scale;
    }



    /**
     * Returns the type of this column.
     *
     * @return 	a flag indicating the type of this column
     */
    protected abstract int getType();



    /**
     * Writes this column to an output stream.
     *
     * @param out       output stream to write this column to
     * @param writer    for this schema
     *
     * @throws IOException          if an I/O error occurs writing this column
     */
    protected abstract void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException ;



    /**
     * Writes a provided string name to the output stream.  The name is
     * sanitized and padded with 0x20 bytes if it is shorter than 8 bytes.
     *
     * @param out           stream to write the name to
     * @param value         name to write
     * @param writer        for this schema
     *
     * @throws IOException  if an I/O error occurs
     */
    protected void writeName (BinaryWriter out, String value, DbfWriter writer)
        throws IOException
    {
        // Sanitizing again means names built by callers, such as continuation names, get the same
        // replacements and the 8-character cap.
        String s = sanitize(value);
        int length = s.getBytes(writer.getCharset()).length;
        out.writeString(s, writer.getCharset());
        // "AB" gets 6 spaces. A name longer than 8 bytes, for example one with multibyte
        // characters, is written whole without padding.
        for (; 8 > length++;)
            out.write(32);
    }



    /**
     * Writes the value to the output stream.  The byte length, at most 255,
     * is written first as an int value (4 bytes), followed by that many bytes
     * of the value, padded with 0x20 bytes to a 4-byte boundary.  A null or
     * empty value is not written.
     *
     * @param  out          stream to write the value to
     * @param  s            value to write
     * @param  writer       for this schema
     *
     * @throws IOException  if an I/O error occurs
     */
    protected void writeValue (BinaryWriter out, String s, DbfWriter writer)
        throws IOException
    {
        // A null or empty value writes nothing, not even a zero length. Callers write comment flag
        // 0 for exactly this case.
        if (s == null || s.equals("")) {
            logger.debug(Strings.StringTable.get(403439) + this.getName() +
                Strings.StringTable.get(403504));
            return;
        }

        byte[] bytes = s.getBytes(writer.getCharset());
        // The length is capped at 255. A 300-byte value writes 255 bytes and then 1 pad byte,
        // since 255 % 4 = 3.
        int length = Math.min(bytes.length, 255);
        out.writeInt(length);
        out.write(bytes, 0, length);
                                                            // pad
        int i = length % 4;
        if (i != 0)
            for (; i < 4; i++)
                out.write(32);
    }



    /**
     * Writes the provided values to the output stream as 3 packed bytes.
     *
     * @param out       stream to write stuff to
     * @param first     first value
     * @param second    second value
     * @param third     third value
     *
     * @throws IOException  if an I/O error occurs
     */
    protected void writePacked (BinaryWriter out, int first, int second,
                                int third)
        throws IOException
    {
        // Shares packThreeBytes with writePackedValue, so both produce identical bytes for the
        // same arguments.
        packThreeBytes(out, first, second, third);
    }



    /**
     * Writes the provided values to the output stream as 3 packed bytes.
     *
     * @param out       stream to write stuff to
     * @param first     first value
     * @param second    second value
     * @param third     third value
     *
     * @throws IOException  if an I/O error occurs
     */
    protected void writePackedValue (BinaryWriter out, int first, int second,
                                     int third)
        throws IOException
    {
        packThreeBytes(out, first, second, third);
    }



    /**
     * Replaces a fixed set of character sequences in the specified name and
     * truncates it to 8 characters.
     *
     * @param s                     the name to sanitize
     * @return  the sanitized name
     */
    private String sanitize (String s)
    {
        // replaceAll treats each table string as a regular expression. All four patterns map to
        // the same replacement.
        String result = s.replaceAll(Strings.StringTable.get(398885),
            Strings.StringTable.get(389712));
        result = result.replaceAll(Strings.StringTable.get(398560),
            Strings.StringTable.get(389712));
        result = result.replaceAll(Strings.StringTable.get(399102),
            Strings.StringTable.get(389712));
        result = result.replaceAll(Strings.StringTable.get(403327),
            Strings.StringTable.get(389712));
                                                            // truncate to 8
                                                            // characters
        if (8 < result.length()) {
            logger.warn(Strings.StringTable.get(403330) + s +
                Strings.StringTable.get(403381) + 8 +
                Strings.StringTable.get(403398));

            // Cut to 8 characters after the replacements, so a replacement can still change which
            // characters survive.
            result = result.substring(0, 8);
        }

        return result;
    }



    /**
     * Writes the low bytes of the three provided values followed by a zero
     * byte to the output stream, in that order for either byte order.
     *
     * @param out           stream to write stuff to
     * @param first         first value
     * @param second        second value
     * @param third         third value
     *
     * @throws IOException  if an I/O error occurs
     */
    private void packThreeBytes (BinaryWriter out, int first, int second,
                                 int third)
        throws IOException
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) first;
        bytes[1] = (byte) second;
        bytes[2] = (byte) third;
        bytes[3] = (byte) 0;

        // Masking with 0xFF stops sign extension when the bytes are combined into one int.
        long b0 = bytes[0] & 0xFF;
        long b1 = bytes[1] & 0xFF;
        long b2 = bytes[2] & 0xFF;
        long b3 = bytes[3] & 0xFF;

        int value = 0;
        // The value is built in the stream's own order, and writeInt undoes it. The bytes
        // therefore always appear as first, second, third, 0; for example 0, 8, 3 gives 00 08 03
        // 00.
        if (out.getByteOrder() == ByteOrder.BIG_ENDIAN)
            value = (int) (((b0 << 8 | b1) << 8 | b2) << 8 | b3);
        else
            value = (int) (((b3 << 8 | b2) << 8 | b1) << 8 | b0);
                                                            // write out bytes
        out.writeInt(value);
    }
}
