/*
 * Parses signature definitions from a text reader, returning one FormatSignature per call to read
 * and null at end of input. Each non-blank line that does not start with '#' is split into eight
 * fields: name, comment, description, content types, extensions, offset, pattern and priority.
 */
package com.bridalix.survey.view.ffident;

import strings.StringTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class FormatSignatureReader
{
    private BufferedReader reader;

    public FormatSignatureReader(Reader reader)
    {
        this.reader = new BufferedReader(reader);
    }

    public FormatSignature read()
        throws IOException
    {
        do
        {
            String line;
            do
            {
                line = reader.readLine();
                if(line == null)
                    return null;
            } while(line.length() < 1 || line.charAt(0) == '#');
            // String.split drops trailing empty fields, so a line ending in empty fields can fall
            // below eight and be rejected. Fields beyond the eighth are ignored.
            String fields[] = line.split(StringTable.getString(245597));
            if(fields == null || fields.length < 8)
                throw new IOException((new StringBuffer()).append(StringTable.getString(245599)).append(line).toString());
            FormatSignature signature = new FormatSignature();
            signature.setName(fields[0]);
            signature.setComment(fields[1]);
            signature.setDescription(fields[2]);
            signature.addContentTypes(fields[3]);
            signature.addExtensions(fields[4]);
            // Offset and priority must be decimal integers. Otherwise the Integer constructor
            // throws NumberFormatException, which is not an IOException.
            signature.setOffset(new Integer(fields[5]));
            signature.setPattern(fields[6]);
            signature.setPriority(new Integer(fields[7]));
            return signature;
        } while(true);
    }
}
