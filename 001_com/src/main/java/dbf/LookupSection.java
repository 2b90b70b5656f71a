package dbf;

import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * A lookup section: a table of key/value entries written for each of the
 * listed fields, followed by the field indices.  Indices are offset by 1.
 * Thus to lookup field 0, use the index value 1.
 */
public class LookupSection
{
    protected static Logger log =
        Logger.getLogger(Strings.StringTable.get(405563));

    /**
     * Keys are field values and values are the strings written after each key. The same key set is
     * written once for each index.
     */
    private HashMap values;
    /**
     * 1-based Integer positions in the field registry. filterIndices removes entries from this
     * list in place.
     */
    private ArrayList indices;



    /**
     * Creates a lookup section with the specified values and indices.
     *
     * @param values    a HashMap of lookup values keyed by field value
     * @param indices   an ArrayList of 1-based indices into the field registry
     *                  that allow lookups on the field values
     */
    public LookupSection (HashMap values, ArrayList indices)
    {
        this.values = values;
        this.indices = indices;
    }


    /**
     * Returns the values of this section.
     *
     * @return  the values of this section
     */
    protected HashMap getValues ()
    {
        // Only logs. A null or empty map is still returned, and writeTo checks for it.
        if (values == null || values.size() == 0)
            log.warn(Strings.StringTable.get(406176));

        return values;
    }


    /**
     * Removes the indices of fields that cannot be used for lookups and
     * returns the remaining indices.
     *
     * @param writer    for this schema
     * @return  the remaining indices, or null if the registry has no fields
     */
    protected ArrayList filterIndices (DbfWriter writer)
    {
        // A null or empty list is returned unchanged and may be null.
        if (indices == null || indices.size() == 0) {
            log.warn(Strings.StringTable.get(405882));
            return indices;
        }

        for (int k=0; k < indices.size(); k++) {
            // Converts the stored 1-based index to the 0-based registry position.
            int fieldIndex = ((Integer) indices.get(k)).intValue() - 1;
            int type = (writer.getRegistry().typeAt(fieldIndex));
            if (type == -1 || type == -3) {
                log.warn(Strings.StringTable.get(405937) +
                         (Integer) indices.get(k) +
                         Strings.StringTable.get(405982));
                indices.remove(k);
                // Steps back after a removal so the element that moved into slot k is still
                // checked.
                k--;
            }
        }

                                                            // drop memo fields
                                                            // wider than 8
        ArrayList list = writer.getRegistry().getFields();
        // With no registry fields, null is returned, and writeTo treats that as nothing to write.
        if (list == null || list.size() == 0) {
            log.error(Strings.StringTable.get(406020));
            return null;
        }
        for (int k=0; k < list.size(); k++) {
            DbfField field = (DbfField) list.get(k);
            // Memo keys are written into an 8-byte slot in writeTo, so only memo columns at most 8
            // wide are kept.
            if (field.getType() == -2 &&
                8 <
                    ((MemoColumn) field).getWidth()) {

                String name = field.getName();
                int fieldIndex = writer.getRegistry().indexOf(name);
                for (int j=0; j < indices.size(); j++) {
                    if (fieldIndex == ((Integer) indices.get(j)).intValue() - 1) {
                        log.warn(Strings.StringTable.get(406079));
                        indices.remove(j);
                        // Steps back so that every index naming this field is removed, duplicates
                        // included.
                        j--;
                    }
                }
            }
        }

        return indices;
    }



    /**
     * Writes the lookup section to the specified output stream.
     *
     * @param out       output stream to write this lookup section to
     * @param writer    for this schema
     *
     * @throws IOException if an I/O error occurs
     */
    protected void writeTo (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
                                                            // check values
        HashMap map = getValues();
                                                            // get valid indices
        ArrayList list = filterIndices(writer);
                                                            // bail if nothing
                                                            // to write out
        if (map == null || map.size() == 0 ||
            list == null || list.size() == 0) {

            // Nothing is written at all, neither the tag 3 table nor the tag 4 index block.
            log.warn(Strings.StringTable.get(405750));
            return;
        }

        // The count is the number of keys, while the loop below writes the whole key set once for
        // each remaining index.
        int size = map.size();
                                                            // write table
        out.writeInt(3);
                                                            // write size
        out.writeInt(size);
                                                            // write entries
        for (int i=0; i < list.size(); i++) {
                                                            // offset
            int offset = ((Integer) list.get(i)).intValue() - 1;
                                                            // type
            int type = writer.getRegistry().typeAt(offset);
                                                            // iterate thru keys
            for (String s : (Set<String>) map.keySet()) {
                switch (type) {
                case -2: {
                    // Memo keys are padded with spaces to 8 bytes, so "ABC" gets 5 spaces. A key
                    // longer than 8 bytes is written whole with no padding.
                    int length =  s.getBytes(writer.getCharset()).length;
                    out.writeString(s, writer.getCharset());
                    for (; 8 > length++;)
                        out.write(32);
                    break;
                }
                case 0:
                    // A non-numeric key throws NumberFormatException, which is not caught here and
                    // ends writeTo.
                    out.writeDouble(Double.valueOf(s).doubleValue());
                    break;
                // For other types no key bytes are written, only the value that follows.
                default:
                }
                                                            // write value length
                String value = (String) map.get(s);
                // The length is a single byte, so the value is shortened until it fits in 255 bytes.
                while (value.getBytes(writer.getCharset()).length > 255)
                    value = value.substring(0, value.length() - 1);
                                                            // write value
                int length = value.getBytes(writer.getCharset()).length;
                out.writeByte(length);
                out.writeString(value, writer.getCharset());
                                                            // write padding
                int pad = (length + 1) % 8;  //  don't forget the length
                if (pad > 0)
                    for (; 8 > pad++; )
                        out.write(32);
            }
        }

        // The index block always follows the table and is written only when the table itself was
        // written.
        writeIndices(out, writer);
    }



    /**
     * Writes the indices portion of this lookup section.
     *
     * @param out           stream to write the indices to
     * @param writer        for this schema
     *
     * @throws IOException  if an I/O error occurs
     */
    private void writeIndices (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        // Each call filters the same list again. The list was already filtered, so every call
        // returns the same entries.
        int size = filterIndices(writer).size();

                                                            // bail if nothing
                                                            // to write out
        if (size == 0) {
            log.warn(Strings.StringTable.get(405626));
            return;
        }

        // Tag 4 starts the index block, followed by the count and the 1-based indices.
        out.writeInt(4);
        out.writeInt(size);
        for (int i=0; i < size; i++)
            out.writeInt(((Integer) filterIndices(writer).get(i)).intValue());
    }
}
