/*
 * Describes one known file format: its name, comment, description, content types, extensions, a
 * byte pattern, the offset where that pattern must occur, and a priority. FormatSignatureReader
 * fills one per resource line through the setters and add methods, and setPattern(String) turns
 * the textual pattern into bytes. FormatIdentification then calls matches against a file's leading
 * bytes and reads getOffset and getPattern to size its buffer.
 */
package com.bridalix.survey.view.ffident;

import strings.StringTable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormatSignature implements Comparable
{
    /**
     * The extension and content type lists are created on the first add, so their getters return
     * null until something has been added.
     */
    private List extensions;
    private String name;
    private String description;
    private byte pattern[];
    private List contentTypes;
    private Integer priority;
    private Integer offset;
    private String comment;
    
    public void addExtension(String extension)
    {
        if(extension == null || extension.length() < 1)
            return;
        if(extensions == null)
            extensions = new ArrayList();
        extensions.add(extension);
    }

    /**
     * A value without a comma is added whole. Otherwise it is split with the separator string from
     * StringTable, and addExtension drops empty pieces.
     */
    public void addExtensions(String extensions)
    {
        if(extensions == null)
            return;
        if(extensions.indexOf(',') == -1)
        {
            addExtension(extensions);
        } else
        {
            String extensionArray[] = extensions.split(StringTable.getString(185580));
            for(int i = 0; i < extensionArray.length; i++)
                addExtension(extensionArray[i]);

        }
    }

    public void addContentType(String contentType)
    {
        if(contentType == null || contentType.length() < 1)
            return;
        if(contentTypes == null)
            contentTypes = new ArrayList();
        contentTypes.add(contentType);
    }

    /**
     * Uses the same splitting rule as addExtensions, applied to content types.
     */
    public void addContentTypes(String contentTypes)
    {
        if(contentTypes == null)
            return;
        if(contentTypes.indexOf(',') == -1)
        {
            addContentType(contentTypes);
        } else
        {
            String contentTypeArray[] = contentTypes.split(StringTable.getString(185580));
            for(int i = 0; i < contentTypeArray.length; i++)
                addContentType(contentTypeArray[i]);

        }
    }
    
    /**
     * Orders by name, then by description. Both names must be non-null, and both descriptions too
     * when the names tie, since String.compareTo is called on them.
     */
    public int compareTo(Object obj)
    {
        FormatSignature o = (FormatSignature)obj;
        
        int byName = getName().compareTo(o.getName());
        if(byName != 0)
            return byName;
        else
            return getDescription().compareTo(o.getDescription());
    }

    public List getExtensions()
    {
        return extensions;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public byte[] getPattern()
    {
        return pattern;
    }

    public String getContentType()
    {
        return getContentType(0);
    }

    /**
     * Returns null instead of throwing when no content types were added or the index is out of
     * range.
     */
    public String getContentType(int i)
    {
        String s;
        if(contentTypes == null || i < 0 || i >= contentTypes.size())
            s = null;
        else
            s = (String)contentTypes.get(i);
        return s;
    }

    public List getContentTypes()
    {
        return contentTypes;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public Integer getOffset()
    {
        return offset;
    }

    public String getComment()
    {
        return comment;
    }

    /**
     * Compares the pattern byte for byte against bytes starting at offset. For example, offset 2
     * with a 2-byte pattern needs at least 4 input bytes and checks bytes[2] and bytes[3]. The
     * do-while always compares at least one byte, so the pattern must be non-empty. A null array
     * is not checked here; FormatIdentification.identify filters it out before calling.
     */
    public boolean matches(byte bytes[])
    {
        if(pattern == null || offset == null)
            return false;
        int i = offset.intValue();
        int j = pattern.length;
        // Data too short to hold the pattern at its offset is a non-match, not an error.
        if(i + j > bytes.length)
            return false;
        int k = 0;
        do
        {
            if(pattern[k++] != bytes[i++])
                return false;
        } while(--j > 0);
        return true;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setPattern(byte pattern[])
    {
        this.pattern = pattern;
    }

    /**
     * Accepts two forms: text in double quotes, stored as its bytes in the charset named by
     * StringTable, or an even-length hex string.
     */
    public void setPattern(String pattern)
    {
        if(pattern == null || pattern.length() < 1)
        {
            this.pattern = null;
            return;
        }
        // Requires more than two characters, so a bare pair of quotes falls through to the hex
        // branch. There the quote is not a hex digit, so the old pattern is kept.
        if(pattern.length() > 2 && pattern.charAt(0) == '"' && pattern.charAt(pattern.length() - 1) == '"')
        {
            String text = pattern.substring(1, pattern.length() - 1);
            try
            {
                this.pattern = text.getBytes(StringTable.getString(245400));
            }
            catch(UnsupportedEncodingException e)
            {
                this.pattern = null;
            }
            return;
        }
        // An odd-length unquoted value leaves the pattern as it was.
        if(pattern.length() % 2 == 0)
        {
            pattern = pattern.toLowerCase();
            byte bytes[] = new byte[pattern.length() / 2];
            int j = 0;
            for(int i1 = 0; i1 < pattern.length(); i1++)
            {
                char c = pattern.charAt(i1);
                int i;
                // After lowercasing, digits map to 0-9 and a-f to 10-15. Any other character
                // returns at once without assigning, which keeps the previous pattern.
                if(c >= '0' && c <= '9')
                    i = c - 48;
                else
                if(c >= 'a' && c <= 'f')
                    i = 10 + c - 97;
                else
                    return;
                // Even positions hold the high digit times 16 and odd positions add the low digit;
                // for example, "4a" gives 4*16 = 64, then 64+10 = 74.
                if(i1 % 2 == 0)
                    j = 16 * i;
                else
                    bytes[i1 / 2] = (byte)(j + i);
            }

            this.pattern = bytes;
        }
    }

    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

    public void setOffset(Integer offset)
    {
        this.offset = offset;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Joins name, comment, description, content types, extensions and offset with the field
     * separator from StringTable. Each list item is followed by the item separator, and a null
     * list is written as one extra field separator.
     */
    public String toString()
    {
    	String fieldSeparator = StringTable.getString(78263);
    	String itemSeparator = StringTable.getString(185580);
        StringBuffer stringbuffer = new StringBuffer(80);
        stringbuffer.append(getName());
        stringbuffer.append(fieldSeparator);
        stringbuffer.append(getComment());
        stringbuffer.append(fieldSeparator);
        stringbuffer.append(getDescription());
        stringbuffer.append(fieldSeparator);
        if(getContentTypes() != null)
        {
            Object obj;
            for(Iterator iterator = getContentTypes().iterator(); iterator.hasNext(); stringbuffer.append(itemSeparator))
            {
                obj = iterator.next();
                stringbuffer.append(obj);
            }

        } else
        {
            stringbuffer.append(fieldSeparator);
        }
        stringbuffer.append(fieldSeparator);
        if(getExtensions() != null)
        {
            Object obj;
            for(Iterator iterator = getExtensions().iterator(); iterator.hasNext(); stringbuffer.append(itemSeparator))
            {
                obj = iterator.next();
                stringbuffer.append(obj);
            }

        } else
        {
            stringbuffer.append(fieldSeparator);
        }
        stringbuffer.append(getOffset());
        stringbuffer.append(fieldSeparator);
        stringbuffer.append(fieldSeparator);
        return stringbuffer.toString();
    }
}
