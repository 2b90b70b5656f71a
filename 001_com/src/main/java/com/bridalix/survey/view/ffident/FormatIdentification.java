/*
 * Holds the table of file signatures and matches data against it. A static initializer loads the
 * table once, when the class loads, from a classpath text resource through FormatSignatureReader,
 * and records how many leading bytes the longest signature reaches. identify checks a byte array
 * against each signature in the order they were read and returns the first match. The File
 * overload reads just those leading bytes first, and FfidentFileTypeDetector sizes its stream
 * buffer from getMaxMagicNumbersLength.
 */
package com.bridalix.survey.view.ffident;

import strings.StringTable;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormatIdentification
{
    private static final String FORMATS_RESOURCE = "fileformats.txt";
    
    static final Logger LOG = Logger.getLogger(StringTable.getString(244419));
	
	/**
	 * Signatures are kept in resource order, and that order decides which of two matching
	 * signatures wins. The list stays empty if the resource is missing.
	 */
	private static List signatures;
	
	/**
	 * Largest offset plus pattern length over all signatures, and at least 1; for example, offset
	 * 4 with a 4-byte pattern makes it 8.
	 */
	private static int maxMagicNumbersLength;
	
	static
	{
		loadSignatures();
	}
	
    private FormatIdentification()
    {
    }
	
    public static FormatSignature identify(byte[] magicNumbers)
    {
        // Null or empty input matches nothing, so an empty file also yields null.
        if(magicNumbers == null || magicNumbers.length < 1)
            return null;
        
        Iterator iter = signatures.iterator();
        while(iter.hasNext())
        {
        	FormatSignature next = (FormatSignature)iter.next();
            if(next.matches(magicNumbers))
                return next;
        }

        return null;
    }

    public static FormatSignature identify(File file)
        throws IOException
    {
        if(file == null)
            throw new NullPointerException(StringTable.getString(245626));
        if(!file.isFile())
            throw new IllegalArgumentException((new StringBuffer())
                .append(StringTable.getString(245672)).append(file.getAbsolutePath()).toString());
        // Reads min(file length, maxMagicNumbersLength) bytes. With a maximum of 8, a 3-byte file
        // gives a 3-byte array and a 100-byte file an 8-byte one, so readFully never runs past the
        // end of the file.
        long fileLength = file.length();
        int nbBytes;
        if(fileLength > maxMagicNumbersLength)
            nbBytes = maxMagicNumbersLength;
        else
            nbBytes = (int)fileLength;
        byte magicNumbers[] = new byte[nbBytes];
        RandomAccessFile randomAccessFile = null;
        try
        {
            randomAccessFile = new RandomAccessFile(file, StringTable.getString(149865));
            randomAccessFile.readFully(magicNumbers);
            randomAccessFile.close();
        }
        catch(IOException e)
        {
            throw e;
        }
        finally
        {
            // A failing close here is swallowed, so the IOException from the read itself is the
            // one the caller sees.
            try
            {
                if(randomAccessFile != null)
                    randomAccessFile.close();
            }
            catch(IOException e1) { }
        }
        return identify(magicNumbers);
    }

    public static int getMaxMagicNumbersLength()
    {
        return maxMagicNumbersLength;
    }

    private static void loadSignatures()
    {
        signatures = new ArrayList();
        // Set before anything can fail, so a missing or unreadable resource still leaves an empty
        // table with a maximum of 1.
        maxMagicNumbersLength = 1;
        try
        {
            InputStream inStream = FormatIdentification.class.getClassLoader().getResourceAsStream(StringTable.getString(245469));
            if(inStream == null)
            {
                LOG.error(StringTable.getString(245485));
                return;
            }
            FormatSignatureReader reader = new FormatSignatureReader(new InputStreamReader(inStream));
            
            FormatSignature signature;
            while( (signature = reader.read()) != null)
            {
                byte pattern[] = signature.getPattern();
                Integer offset = signature.getOffset();
                // Signatures without a pattern or offset are kept in the list, but they never
                // match and do not affect the maximum.
                if(pattern != null && offset != null)
                {
                    int patternLength = pattern.length;
                    if(offset.intValue() + patternLength > maxMagicNumbersLength)
                        maxMagicNumbersLength = offset.intValue() + patternLength;
                }
                signatures.add(signature);
                LOG.debug((new StringBuffer()).append(StringTable.getString(245548)).append(signature.getDescription())
                	    	.append(StringTable.getString(186523)).append(signature.getContentTypes().toString()).toString());
            }
            
            inStream.close();
        }
        catch(Exception e)
        {
            LOG.error((new StringBuffer()).append(StringTable.getString(245567)).append(Utilities.getStackTraceAsString(e)).toString());
        }
    }
}
