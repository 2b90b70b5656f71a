package com.bridalix.survey.business;

import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Choices are numbered from 1 and stored at bit choice - 1. parseSelection sets the parsed numbers
 * unshifted.
 */
public abstract class ChoiceSelection implements Cloneable {


	/** 
	Label.
	*/
	protected String label;
	/** 
	Index - this index number 
	*/
	protected int index;
	/** 
	BitSet - Selection of the question object.
	*/
	protected BitSet selection;
	/** 
	Cleared - whether the selection was cleared.
	*/
	protected boolean cleared;

	{
		// Runs for every subclass, so selection is never null after construction.
		selection= new BitSet();
		cleared= false;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The copy gets its own BitSet, so selecting on it leaves the original unchanged.
		ChoiceSelection copy= (ChoiceSelection) super.clone();
		//  selection - BitSet
		copy.selection= (BitSet) selection.clone();

		return copy; 
	}

    /**
     * Set the label
     */
    public void setLabel(String label)
        {this.label= label;}

    /**
     * Set the index
     */
    public void setIndex(int index)
        {this.index= index;}

    /**
     * Set the selection
     */
    public void setSelection(BitSet selection)
        {this.selection= selection;}

    /**
     * Parse the selection
     */
    public void parseSelection(String selected) throws InvalidBranchException
    {
        // Drops the first and last character. Null or a one-character input throws here, outside
        // the try, so the error is not wrapped. Parsed bits are added to the current selection,
        // not put in its place.
        String t= selected.substring(1,
                    selected.length()-1);

        StringTokenizer st= new StringTokenizer(t,
                        StringTable.getString(91943));



        try {
            while (st.hasMoreTokens())
            {
                String slust= st.nextToken();
                // A non-numeric or negative token ends parsing with InvalidBranchException. Tokens
                // set before it stay set.
                int value= new Integer(slust).intValue();
                selection.set(value);
            }
        }
        catch (Exception e)
        {
            throw new InvalidBranchException(StringTable.getString(161932)+e.toString());
        }


    }

	/**
	 * Set selected/not.
	 *	@param choice Index of the selection OI
	 *	@param selected if it was selected or not
	 *	@exception IllegalArgumentException
    */
    public void setSelected(int choice, boolean selected) throws IllegalArgumentException {
        try {
            // Choice 1 maps to bit 0. Choice 0 or less gives a negative index, rethrown as
            // IllegalArgumentException.
            if (selected)
                selection.set(choice-1);
            else
                selection.clear(choice-1);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(StringTable.getString(161873)+choice);
        }
    }


	
    /**
     * Get the label
     */
    public String getLabel()
        {return label;}

    /**
     * Get the index
     */
    public int getIndex()
        {return index;}

    /**
     * Get the selection
     */
    public BitSet getSelection()
        {return selection;}


	/**
	 * Get if it was selected
	 *	@param choice Index of the selection OI
	 *	@exception IllegalArgumentException
    */
    public boolean isSelected(int choice)  throws IllegalArgumentException {
        try {
            // Same 1-based mapping as setSelected. Choices past the last set bit read as false.
            return selection.get(choice-1);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(StringTable.getString(161814)+choice);
        }
    }




	/**
	 * Mark this item as cleared.
	 */
	public void setCleared(boolean cleared)
		{this.cleared= cleared;}


    /**
     * Get cleared
     */
	public boolean isCleared()
		{return cleared;}

	/**
	* Get the value held by this position.
	* @return long 
	*/
	public abstract long getValue();	

	/**
	  Set the value.
	  @param l Value
	*/
	public abstract void setValue(long l);


}
