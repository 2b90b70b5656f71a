package dbf;

import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Writes the column properties of a schema.
 */
public class PropertySection
{
    protected static Logger log =
        Logger.getLogger(Strings.StringTable.get(403750));

    /**
     * Values keyed by column name. Keys are sanitized and cut to 8 characters before lookup.
     */
    private HashMap entries;

    /**
     * Creates a PropertySection using the specified entries.
     *
     * @param entries   the property values keyed by column name
     */
    public PropertySection (HashMap entries)
    {
        this.entries = entries;
    }



    /**
     * Returns the entries of this section.
     *
     * @return  the entries of this section
     */
    protected HashMap getEntries ()
    {
        if (entries == null || entries.size() == 0)
            log.debug(Strings.StringTable.get(404596));

        return entries;
    }



    /**
     * Writes the property section to the specified output stream.
     *
     * @param out       output stream to write this property section to
     * @param writer    for this schema
     *
     * @throws IOException if an I/O error occurs
     */
    protected void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
                                                            // bail if nothing
                                                            // to write out
        if (getEntries() == null || getEntries().size() == 0) {
            log.debug(Strings.StringTable.get(403883));
            return;
        }

        // Sums characters rather than encoded bytes, adding 3 per entry beyond its name and padded
        // value.
        int i = 0;
        ArrayList list = new ArrayList();
        for (String key : (Set<String>) getEntries().keySet()) {
            // Cut to 8 characters to match the names the registry holds.
            String s = sanitizeName(key, 8);
                                                            // the column must
                                                            // exist
            if (!writer.getRegistry().hasField(s)) {
                // One unknown column aborts the whole section. Nothing has been written yet,
                // because the header is written after the loop.
                log.error(Strings.StringTable.get(404014));
                return;
            }

            String value = (String) getEntries().get(key);
                                                            // skip numeric
                                                            // values below
                                                            // 32767
            try {
                // Numeric values below 32767, negatives included, are skipped. Non-numeric values
                // fall through to the length check.
                if (Integer.parseInt(value) < 32767) {
                    log.warn(Strings.StringTable.get(404195) + s +
                        Strings.StringTable.get(404250));
                    continue;
                }
            }
            catch (NumberFormatException e) {
                // non-numeric values are written as they are
            }
                                                            // check value for too long
            if (5 < value.length()) {
                log.error(Strings.StringTable.get(404347) );
                return;
            }
                                                            // pad the property value
            String padded = padLeft(value);
            // padLeft returns null only above 5 characters, which the check above has already
            // ruled out.
            if (padded == null) {
                log.error(Strings.StringTable.get(404496));
                return;
            }

            list.add(s + Strings.StringTable.get(3100) + padded);

            i += s.length() + padded.length() + 3;
        }

        // If every entry was skipped, no header is written either.
        if (list.size() > 0) {

            out.writeInt(7);                                            //  write flag
            out.writeInt(14);
            out.writeInt(1);
            out.writeInt(i);                                            //  write total length of the entries

                                                            // write each of the
                                                            // column properties
            for (int j=0; j < list.size(); j++) {
                out.writeString((String) list.get(j), writer.getCharset());
                // Each entry ends with the two bytes 0 and 9, part of the per-entry 3 counted in
                // i.
                out.writeByte(0);                                           //  write terminating values
                out.writeByte(9);
            }
        }
    }



    /**
     * Replaces a fixed set of character sequences in a provided name and
     * truncates it to the specified length.
     *
     * @param s                         name to transform
     * @param max                       length of the name
     */
    private String sanitizeName (String s, int max)
    {
        String result = s.replaceAll(Strings.StringTable.get(398885),
            Strings.StringTable.get(389712));
        result = result.replaceAll(Strings.StringTable.get(398560),
            Strings.StringTable.get(389712));
        result = result.replaceAll(Strings.StringTable.get(399102),
            Strings.StringTable.get(389712));
        result = result.replaceAll(Strings.StringTable.get(403327),
            Strings.StringTable.get(389712));

        if (max < result.length())
            result = result.substring(0, max);

        return result;
    }




    /**
     * Left-pads the provided string to a length of 5 characters.
     *
     * @param   s		value to transform
     * @return the padded value, or null if the value is longer than 5
     *         characters
     */
    private String padLeft (String s)
    {
        StringBuffer buffer = new StringBuffer();
        int length = s.length();
                                                            // no up-padding
                                                            // allowed
        if (5 < length) {
            log.warn(Strings.StringTable.get(403816) + length +
                Strings.StringTable.get(403871));
            return null;
        }

        // Pads on the left up to 5 characters. "40000" gets no padding and "abc" gets 2 table
        // strings.
        for (; length++ < 5;)
            buffer.append(Strings.StringTable.get(401544));

        buffer.append(s);

        return buffer.toString();
    }
}
