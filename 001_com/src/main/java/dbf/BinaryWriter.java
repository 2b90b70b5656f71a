package dbf;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * An output stream that understands how to write binary representations of
 * doubles, ints, bytes, and strings.
 */
public class BinaryWriter extends FilterOutputStream
{
    /**
     * A single scratch buffer is reused by every write. Its 8 bytes fit the largest value, a
     * double.
     */
    private byte[] buffer;
    private ByteOrder byteOrder;



    /**
     * Creates a BinaryWriter that writes to the specified OutputStream.
     *
     * @param out       output stream to write binary data to
     * @param order     the order in which to write ints and doubles
     */
    public BinaryWriter (OutputStream out, ByteOrder order)
    {
        super(out);
        // Orders are compared with ==, and anything other than ByteOrder.BIG_ENDIAN is written
        // little endian.
        byteOrder = order;
        buffer = new byte[8];
    }


    /**
     * Creates a BinaryWriter that writes to the specified OutputStream in
     * little endian order.
     *
     * @param out       output stream to write binary data to
     */
    public BinaryWriter (OutputStream out)
    {
        this(out, ByteOrder.LITTLE_ENDIAN);
    }



    /**
     * Returns the byte order in which ints and doubles are written to this
     * stream.
     *
     * @return 	the byte order in which ints and doubles are written
     */
    protected ByteOrder getByteOrder ()
    {
        return byteOrder;
    }



    /**
     * Writes a string to this stream.
     *
     * @param s         string to be written to this stream
     * @param encoding  character encoding to use
     *
     * @throws IOException              if an I/O error occurs writing the
     *                                  string or the specified encoding is
     *                                  not supported
     */
    protected void writeString (String s, String encoding)
        throws IOException
    {
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        write(s.getBytes(encoding));
    }



    /**
     * Writes a string to this stream.
     *
     * @param s         string to be written to this stream
     *
     * @throws IOException if an I/O error occurs writing the string
     */
    protected void writeString (String s)
        throws IOException
    {
        writeString(s, Strings.StringTable.get(402942));
    }



    /**
     * Writes a double to this stream.
     *
     * @param d         double to be written to this stream
     *
     * @throws IOException if an I/O error occurs writing the double
     */
    protected void writeDouble (double d)
        throws IOException
    {
        // Raw bits keep NaN payloads as they are. -Double.MAX_VALUE, which RowSection writes for
        // empty values, encodes like any other double.
        packLong(Double.doubleToRawLongBits(d));
        write(buffer, 0, 8);
    }



    /**
     * Writes a double array to this stream.
     *
     * @param a         an array to be written to this stream
     *
     * @throws IOException if an I/O error occurs writing the array
     */
    protected void writeDoubles (double[] a)
        throws IOException
    {
        for (int i=0; i < a.length; i++)
            writeDouble(a[i]);
    }



    /**
     * Writes an int to this stream.
     *
     * @param i         integer to be written to this stream
     *
     * @throws IOException if an I/O error occurs writing the int
     */
    protected void writeInt (int i)
        throws IOException
    {
        packInt(i);
        // 0x01020304 is written as 04 03 02 01 in little endian and as 01 02 03 04 in big endian.
        write(buffer, 0, 4);
    }



    /**
     * Writes a byte to this stream.
     *
     * @param i         integer to be written to this stream as a byte
     *
     * @throws IOException if an I/O error occurs writing the byte
     */
    protected void writeByte (int i)
        throws IOException
    {
        // Only the low 8 bits are kept, so 300 is written as 44 and -1 as 0xFF.
        packByte(i);
        write(buffer, 0, 1);
    }



    /**
     * Packs the integer value into a byte array according to the current
     * byte order.
     *
     * @param i         the integer value to pack
     */
    private void packInt (int i)
    {
        // Arithmetic shifts are fine here because the (byte) cast drops every bit above the low 8.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            buffer[0] = (byte) (i >> 24);
            buffer[1] = (byte) (i >> 16);
            buffer[2] = (byte) (i >> 8);
            buffer[3] = (byte) i;
        }
        else {
            buffer[0] = (byte) i;
            buffer[1] = (byte) (i >> 8);
            buffer[2] = (byte) (i >> 16);
            buffer[3] = (byte) (i >> 24);
        }
    }



    /**
     * Packs the long value into a byte array according to the current
     * byte order.
     *
     * @param l         the long value to pack
     */
    private void packLong (long l)
    {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            buffer[0] = (byte) (l >> 56);
            buffer[1] = (byte) (l >> 48);
            buffer[2] = (byte) (l >> 40);
            buffer[3] = (byte) (l >> 32);
            buffer[4] = (byte) (l >> 24);
            buffer[5] = (byte) (l >> 16);
            buffer[6] = (byte) (l >> 8);
            buffer[7] = (byte) l;
        }
        else {
            buffer[0] = (byte) l;
            buffer[1] = (byte) (l >> 8);
            buffer[2] = (byte) (l >> 16);
            buffer[3] = (byte) (l >> 24);
            buffer[4] = (byte) (l >> 32);
            buffer[5] = (byte) (l >> 40);
            buffer[6] = (byte) (l >> 48);
            buffer[7] = (byte) (l >> 56);
        }
    }



    /**
     * Packs the byte value into the first byte of the buffer.
     *
     * @param i         the byte value to pack
     */
    private void packByte (int i)
    {
        buffer[0] = (byte) i;
    }
}
