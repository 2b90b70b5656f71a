/*
 * Turns a text into whole 80-byte lines for a DbfWriter, counting and padding the lines in the
 * bytes of the writer's charset.
 */
package dbf;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The document record of a schema: record type 6, the number of 80-byte lines, then the text
 * padded with spaces to a whole number of lines.
 */
public class TextRecord
{
    private String text;
    private int lineCount;

    public TextRecord (String text, DbfWriter writer)
        throws UnsupportedEncodingException
    {
        this.text = text;
        // counted in encoded bytes: 170 bytes make 3 lines
        this.lineCount = (int) Math.ceil(text.getBytes(writer.getCharset()).length / 80.0);
    }

    protected void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        // Text that encodes to no bytes writes nothing, not even the record type.
        if (lineCount > 0) {
            out.writeInt(6);
            out.writeInt(lineCount);
            out.writeString(text, writer.getCharset());
            // Pads the last line. 170 bytes leave 10, so 70 spaces follow and 240 bytes fill the 3
            // lines counted.
            int i = text.getBytes(writer.getCharset()).length % 80;
            if (i > 0)
                for (; i < 80; i++)
                    out.write(32);
        }
    }
}
