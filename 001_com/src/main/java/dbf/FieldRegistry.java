/*
 * Collects the parts of a binary data file dictionary and writes each part when asked. Fields and
 * lookup sections are kept in the order they are registered; the text, column header, attribute
 * and property sections are kept one of each. The machine info records and the terminator are
 * written from constants. The slots and clampWidth arithmetic maps each field to its 8-byte
 * positions, which getFieldCount, indexOf and typeAt all read.
 */
package dbf;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The dictionary of a schema: the header, the fields (type 0 numeric, type -2 memo), the lookup
 * sections and the optional text, column header, attribute and property sections. Positions of
 * fields count 8-byte slots: a numeric field takes one, a memo field one per started 8 bytes of
 * its width. DbfWriter.writeFields calls the write methods in file order: header, fields, lookups,
 * text, machine integer info, machine float info, column headers, attributes, properties and the
 * terminator.
 */
public class FieldRegistry
{
    /**
     * Created with the registry and never replaced; writeHeader passes its work to it.
     */
    private HeaderWriter header = new HeaderWriter();
    private ArrayList fields = new ArrayList();
    private ArrayList lookups = new ArrayList();
    /**
     * These are single, optional sections: a second register call replaces the first, and a
     * section left null is skipped when writing.
     */
    private TextRecord text;
    private ColumnHeaderSection columnHeaders;
    private AttributeWriter attributes;
    private PropertySection properties;

    /**
     * Returns the live list, so changes a caller makes alter what gets counted and written.
     */
    protected ArrayList getFields ()
    {
        return fields;
    }

    protected void register (DbfField field)
    {
        // The order fields are added is both the order they are written and the order their slots
        // are numbered.
        fields.add(field);
    }

    protected void register (LookupSection lookup)
    {
        lookups.add(lookup);
    }

    protected void register (TextRecord text)
    {
        this.text = text;
    }

    protected void register (ColumnHeaderSection columnHeaders)
    {
        this.columnHeaders = columnHeaders;
    }

    protected void register (AttributeWriter attributes)
    {
        this.attributes = attributes;
    }

    protected void register (PropertySection properties)
    {
        this.properties = properties;
    }

    // slots taken by a field: 1 for a number, ceil(width / 8) for a memo
    private static int slots (DbfField field)
        throws ColumnTypeException
    {
        switch (field.getType()) {
        case 0:
            return 1;
        case -2:
            // The cast relies on every type -2 field being a MemoColumn.
            int width = ((MemoColumn) field).getWidth();
            // Only widths over 32767 are clamped; 32767 itself stays as it is and takes
            // ceil(4095.875) = 4096 slots.
            if (32767 < width)
                width = clampWidth(width);
            // For example, width 20 gives ceil(2.5) = 3 slots, and width 40000 is first clamped to
            // 40008, giving 5001 slots.
            return (int) Math.ceil(width / 8.0);
        default:
            // Any other type fails here, which makes getFieldCount throw and makes indexOf and
            // typeAt stop early.
            throw new ColumnTypeException(String.valueOf(field.getType()));
        }
    }

    /**
     * Case size in slots, as the header gives it.
     */
    protected int getFieldCount ()
        throws ColumnTypeException
    {
        int count = 0;
        for (int i=0; i < fields.size(); i++)
            count += slots((DbfField) fields.get(i));
        return count;
    }

    /**
     * Slot of the named field (case-insensitive), -1 if there is none.
     */
    protected int indexOf (String name)
    {
        int slot = 0;
        try {
            for (int i=0; i < fields.size(); i++) {
                DbfField field = (DbfField) fields.get(i);
                if (field.getName().equalsIgnoreCase(name))
                    return slot;
                // The name is tested before this field's slots are added, so the first field sits
                // at slot 0; in the example above, the second number sits at slot 4.
                slot += slots(field);
            }
        }
        catch (ColumnTypeException e) {
        }
        // Also reached when a field of unknown type comes before the name, because the exception
        // ends the loop.
        return -1;
    }

    /**
     * Type of the field starting at the slot: 0 or -2, -1 if none starts there, -3 when a field of
     * another type comes first.
     */
    protected int typeAt (int index)
    {
        int slot = 0;
        try {
            for (int i=0; i < fields.size(); i++) {
                DbfField field = (DbfField) fields.get(i);
                // Only a field's first slot matches. In the example above, index 2 falls inside
                // the memo and gives -1. A field of unknown type sitting exactly at the index
                // still returns its type, because slots is called only after this test.
                if (slot == index)
                    return field.getType();
                slot += slots(field);
            }
        }
        catch (ColumnTypeException e) {
            return -3;
        }
        return -1;
    }

    protected boolean hasField (String name)
    {
        // Unlike indexOf, this never computes slots, so an unknown field type cannot make it fail.
        for (int i=0; i < fields.size(); i++)
            if (((DbfField) fields.get(i)).getName().equalsIgnoreCase(name))
                return true;
        return false;
    }

    /**
     * Width of a memo over 32767 bytes split into parts of 32764 bytes, each full part taking
     * 32768, the last rounded up to 8 bytes.
     */
    protected static int clampWidth (int width)
    {
        // This is ceiling division: width 40000 gives parts = 2, and last becomes 40000 - 32764 =
        // 7236.
        int parts = (width + 32764 - 1) / 32764;
        int last = width - (parts - 1) * 32764;
        if (last % 8 > 0)
            last += 8 - last % 8;
        // Each earlier part counts 32767 plus one byte: 32767 + 7240 + 1 = 40008.
        return (parts - 1) * 32767 + last + (parts - 1);
    }

    protected void writeHeader (BinaryWriter out, DbfWriter writer)
        throws IOException, ColumnTypeException
    {
        header.writeHeader(out, writer);
    }

    // the field records
    protected void writeLookups (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        for (int i=0; i < fields.size(); i++)
            ((DbfField) fields.get(i)).writeTo(out, writer);
    }

    // the lookup sections
    protected void writeAttributes (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        for (int i=0; i < lookups.size(); i++)
            ((LookupSection) lookups.get(i)).writeTo(out, writer);
    }

    // the text record
    protected void writeMetadata (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        if (text != null)
            text.writeTo(out, writer);
    }

    /**
     * Machine integer info: record type 7, subtype 3, eight ints of 4 bytes.
     */
    protected void writeTextRecords (BinaryWriter out)
        throws IOException
    {
        // After type 7 and subtype 3 come the element size 4 and the count 8, followed by the
        // eight values written as given.
        int[] values = {7, 3, 4, 8, 17, 0, 0, -1, 1, 1, 2, 3};
        for (int i=0; i < values.length; i++)
            out.writeInt(values[i]);
    }

    /**
     * Machine float info: record type 7, subtype 4, three doubles: lowest, highest and the
     * missing value.
     */
    protected void writeEmptyRecords (BinaryWriter out)
        throws IOException
    {
        out.writeInt(7);
        out.writeInt(4);
        // Element size 8 and a count of 3, matching the three doubles that follow.
        out.writeInt(8);
        out.writeInt(3);
        out.writeDouble(-Double.MAX_VALUE);
        out.writeDouble(Double.MAX_VALUE);
        out.writeDouble(com.bridalix.survey.constants.SpssFileConstants.sysmisSpss);
    }

    protected void writeColumnHeaders (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        if (columnHeaders != null)
            columnHeaders.writeTo(out, writer);
    }

    // the attribute section
    protected void writeColumns (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        if (attributes != null)
            attributes.writeEntries(out, writer);
    }

    // the property section
    protected void writeRecordMarkers (BinaryWriter out, DbfWriter writer)
        throws IOException
    {
        if (properties != null)
            properties.writeTo(out, writer);
    }

    /**
     * Record type 999 and a zero end the dictionary; the rows follow.
     */
    protected void writeTerminator (BinaryWriter out)
        throws IOException
    {
        out.writeInt(999);
        out.writeInt(0);
    }
}
