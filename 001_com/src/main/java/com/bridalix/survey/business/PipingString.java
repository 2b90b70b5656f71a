/*
 * Wraps a possibly null string and, once in the constructor, finds every match of a piping
 * pattern. For each match it records the captured name, the start offset and the end offset in
 * three parallel lists. The lists are then made immutable, and the hasPiping flag says whether any
 * match was found. The remaining methods are null-aware helpers that compare, test and convert the
 * wrapped text. The many static aliases at the end all delegate to createPipingString,
 * toString(PipingString), equals(PipingString, PipingString) or isNullOrEmpty.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PipingString implements Serializable 
{
	public static final String PIPING_START = "${"; //$NON-NLS-1$

	public static final String PIPING_STOP = "}"; //$NON-NLS-1$

	private static final String PIPING_REGEX = "\\$\\{(.+?)\\}"; //$NON-NLS-1$

    static final Logger log = Logger.getLogger(I.I_2.I(1698));
    
    /**
     * May be null: the public constructor wraps null, while createPipingString returns null for
     * it.
     */
    final String string;
	
	final boolean hasPiping;

    final StringList pipingNames;

    final IntegerList pipingStartIndices;
	
    final IntegerList pipingStopIndices;

	public PipingString(final String string)
	{
		this.string = string;	
		
		// The three lists are kept in step: entry i of each describes the same piping tag
		
		pipingNames = new StringList();
		pipingStartIndices = new IntegerList();
		pipingStopIndices = new IntegerList();
		
		boolean found = false;

		try
		{
		    if (string != null)
		    {
		        Pattern p = Pattern.compile(I.I_2.I(76482));
	            Matcher matcher = p.matcher(string);
	            
	            // The first find decides hasPiping; the do-while then records that first match
	            // before searching on.
	            if (matcher.find())
	            {
	                found = true;
		            
	                do
	                {	                    
	                    pipingNames.add(matcher.group(1));
	                    // start() is the offset of the match's first character and end() is the
	                    // offset after its last, so substring(start, end) returns the whole tag.
	                    pipingStartIndices.add(matcher.start());
	                    pipingStopIndices.add(matcher.end());
	                }
	                while (matcher.find());

	            }
		    }        
		}
		catch(Throwable t)
		{
			// Any failure clears hasPiping and logs the text. Entries added to the lists before
			// the failure remain in them.
			found = false;
			log.error(I.I_2.I(76494) + string + I.I_2.I(76542) + Utilities.getStackTraceAsString(t));
		}
		
		hasPiping = found;
		
		// The lists are frozen only after all matches have been added, so callers of the getters
		// cannot change them.
		this.pipingNames.makeImmutable();
		this.pipingStartIndices.makeImmutable();
		this.pipingStopIndices.makeImmutable();
	}
	
	/**
	 * Returns null for null input rather than a wrapper around null. The static aliases below all
	 * route through here.
	 */
	public static PipingString createPipingString(final String string)
	{
		if (string == null)
		{
			return null;
		}
		
		return new PipingString(string);
	}
	
	public boolean hasPiping()
	{
		return hasPiping;
	}
	
	/**
	 * Returns -1 for a wrapped null; otherwise the result follows String.indexOf.
	 */
	public int indexOf(final String string)
	{
		if (this.string == null)
		{
			return -1;
		}
		
		return this.string.indexOf(string);
	}
	
    /**
     * Returns null for a wrapped null; otherwise the bounds rules of String.substring apply and a
     * bad range throws.
     */
    public String substring(final int beginIndex, final int endIndex)
    {
    	if (string == null)
		{
			return null;
		}
    	
        return string.substring(beginIndex, endIndex);
    }
    
    /**
     * Only checks whether the wrapped string is null, not whether it is empty. 
     * Compare to the public static boolean method {@link #isNullOrEmpty(PipingString)} which tests for all these cases.
     */
    public boolean isNull()
    {
    	return string == null;
    }
    
    
    /**
     * Two nulls count as equal and one null counts as unequal; otherwise the comparison is an
     * ordinary case-sensitive string comparison.
     */
    public boolean equals(final String object)
    {
        if (object == null && this.string == null)
        {
            return true;           
        }
        else if (this.string == null || object == null)
        {
            return false;
        }
        else
        {
            return this.string.equals(object.toString());
        }
    }
    
    /**
     * Delegates to ps.equals(String) with this object's text, so two wrappers around null are
     * equal, while a null ps is not.
     */
    public boolean equalsPipingString(final PipingString ps)
    {
    	if (ps == null)
    	{
    		return false;
    	}
    	else
    	{
    		return ps.equals(this.string);
    	}
    }
    
	public StringList getPipingNames()
	{
		return pipingNames;
	}

	/**
	 * This method and getStartIndexes return the same list object; getPipingStopIndices and
	 * getEndIndexes do the same for the end offsets.
	 */
	public IntList getPipingStartIndices()
	{
		return pipingStartIndices;
	}

	public IntList getPipingStopIndices()
	{
		return pipingStopIndices;
	}

	public IntegerList getStartIndexes()
	{
		return pipingStartIndices;
	}

	public IntegerList getEndIndexes()
	{
		return pipingStopIndices;
	}

	/** True for a wrapped null and whatever Utilities.isNullOrEmpty treats as empty. */
	public boolean isEmpty()
	{
		return isNullOrEmpty(this);
	}

	public boolean textEquals(final String object)
	{
		return equals(object);
	}

	public boolean equalsText(final String object)
	{
		return equals(object);
	}

	/**
	 * Returns the wrapped text as it is, so it can be null for a wrapper built by the constructor.
	 */
	public String toString()
	{
		return string;
	}
	
	public static String toString(final PipingString pipingString)
	{
		if (pipingString == null)
		{
			return null;
		}
		
		return pipingString.toString(); 
	}

	// The names this version's callers use for createPipingString, toString(PipingString),
	// equals(PipingString, PipingString) and isNullOrEmpty.

	public static PipingString fromString(final String string) { return createPipingString(string); }

	public static PipingString fromText(final String string) { return createPipingString(string); }

	public static PipingString create(final String string) { return createPipingString(string); }

	public static PipingString valueOf(final String string) { return createPipingString(string); }

	public static PipingString parse(final String string) { return createPipingString(string); }

	public static String stringOf(final PipingString pipingString) { return toString(pipingString); }

	public static String toText(final PipingString pipingString) { return toString(pipingString); }

	public static String toStringOrNull(final PipingString pipingString) { return toString(pipingString); }

	public static String asString(final PipingString pipingString) { return toString(pipingString); }

	public static String toLogString(final PipingString pipingString) { return toString(pipingString); }

	public static boolean areEqual(final PipingString string1, final PipingString string2) { return equals(string1, string2); }

	public static boolean isEqual(final PipingString string1, final PipingString string2) { return equals(string1, string2); }

	public static boolean isEmpty(final PipingString string) { return isNullOrEmpty(string); }
	
	/**
	 * Two null references are equal and one null is not; otherwise the wrapped texts are compared
	 * through equalsPipingString.
	 */
	public static boolean equals(final PipingString string1, final PipingString string2)
	{
        if (string1 == null && string2 == null)
        {
            return true;
        }
        else if (string1 == null || string2 == null)
        {
            return false;
        }
        else
        {
            return string1.equalsPipingString(string2);
        }
	}

	/**
	 * True for a null reference and for a wrapped null; any other text is judged by
	 * Utilities.isNullOrEmpty.
	 */
	public static boolean isNullOrEmpty(final PipingString string)
	{
		if (string == null || string.isNull())
		{
			return true;
		}
		else
		{
			return Utilities.isNullOrEmpty(string.toString());
		}
	}



} //public final class PipingString implements Serializable
