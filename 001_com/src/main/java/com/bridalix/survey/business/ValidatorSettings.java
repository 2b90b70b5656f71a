package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Holds one validator rule: mode, chosen bits and the cell value ranges it applies to.
 */
public class ValidatorSettings implements Cloneable {

    public static final int MODE_NONE = 0;
    public static final int MODE_ANY = 1;
    public static final int MODE_EXACT = 2;

    private long ruleId;
    private String text;
    /**
     * Holds one of the MODE_ constants.
     */
    private int comparison;    // validator modes.
    private BitSet bits;
    private ArrayList items;
    private long flag;
     

    public ValidatorSettings() {
    }


    public ValidatorSettings(long flag) {
        this.flag = flag;
    }

    /**
     * Deep copy: the bits and every CellValueRange are cloned, so edits to the copy never reach
     * the original. Every element of items must be a CellValueRange, or the cast fails.
     */
    public Object clone() throws CloneNotSupportedException
    {
        ValidatorSettings settings= (ValidatorSettings) super.clone();

        if(bits != null) 
        {
            settings.bits= (BitSet) bits.clone();
        }

        if(items != null) {
            ArrayList tmp= (ArrayList) items.clone();
            for(int i= 0; i < tmp.size(); i++)
            {
                tmp.set( i, ((CellValueRange) tmp.get(i)).clone());
            }
            settings.items= tmp;
        }

        return settings;
    }

    
 	/**
	 * Set the rule ID.
	 *
	 * @param id rule ID
	 */
    public void setRuleId(long id)
        {ruleId= id;}

 	/**
	 * Set the text
	 *
	 * @param t Text
	 */
    public void setText(String t)
        {text= t;}


 	/**
	 * Set the rule comparison mode
	 *
	 * @param c comparison mode
	 */
    public void setComparison(int c)
        {comparison= c;}

 	/**
	 * Set the chosen bits
	 *
	 * @param b Bits
	 */
    public void setBits(BitSet b)
        {bits= b;}


 	/**
	 * Set unsupported setter.
	 */
    public void unsupportedSetter(String method, int rule)
        {throw new IllegalStateException( StringTable.getString(184869) );}


 	/**
	 * Set Items
	 *
	 * @param o List of items
	 */
    public void setItems(ArrayList o)
        {items= o;}

	/**
	 * Set flag
	 *
	 * @param flag flag
 	 */
	public void setFlag(long flag)
		{this.flag= flag;}

 	// Accessors.

 	/**
	 * Get the rule ID
	 *
	 * @return long Rule Id
	 */
    public long getRuleId()
        {return ruleId;}

 	/**
	 * Get the text
	 *
	 * @return String Text
	 */
    public String getText()
        {return text;}

 	/**
	 * Get the comparison mode.
	 *
	 * @return Comparison
	 */
    public int getComparison()
        {return comparison;}

 	/**
	 * Get the bits.
	 *
	 * @return Bits
	 */
    public BitSet getBits()
        {return bits;}

 	/**
	 * Get the ArrayList of Items
	 *
	 * @return ArrayList 
	 */
    public ArrayList getItems()
        {return items;}


  	/**
	 * Get the item specified.
	 *
	 * @return CellValueRange e
	 */
    public CellValueRange getItem(int index)
    {
        // Null when there are no items. An index outside the list still throws from ArrayList.
        return (items==null)
            ?null
            :(CellValueRange)items.get(index);
    }

  	/**	 
	 * Get the item with this row and no column
	 */
    public CellValueRange findItemByIndex(int row)
    {
        if (items == null) {
            return null;
        }
		CellValueRange curr;
        for (int i= 0; i < items.size(); i++) {
			curr= (CellValueRange)items.get(i);
            // A column of -1 marks an item with a row only. The first match wins.
            if (curr.getRow() == row && curr.getColumn() == -1)
                return curr;
        }
        return null;
    }

  	/**
	 * Find the CellValueRange with value.
	 *
	 * @return CellValueRange e
	 */
	public CellValueRange findItemByValue(String value)
    {
        if (items == null) {return null;}
        CellValueRange curr;
        for (int i= 0; i < items.size(); i++) {
             curr= (CellValueRange)items.get(i);
             String t= curr.getText();
             // Items without text are skipped, so a null value never matches.
             if (t==null)
               continue;
             else if (t.equals(value))
               return curr;
        }
        return null;
    }

     
  
  	/**
	 * Find the CellValueRange at this row and column.
	 *
	 * @return CellValueRange e 
	 */
	public CellValueRange findItem(int row, int column)
    {
        if (items == null) {return null;}
        CellValueRange curr;
        for (int i= 0; i < items.size(); i++) {
             curr= (CellValueRange)items.get(i);
            if (curr.getRow() == row && curr.getColumn() == column)
                return curr;
        }
        return null;
    }

 	/**
	 * Get the flag
	 *
	 * @return flag 
	 */
	public long getFlag()	
		{return flag;}

	/**
	 * Append the specified element to the end of this list.
	 * 
	 * @param o Add the item
	 */
    public void addItem(CellValueRange o)
    {
        if (items == null)
            items= new ArrayList(5);
        items.add(o);
    }



	/**
	 * Checks that these settings fit the question. No items means valid. Any exception, such as a
	 * wrong cast or an empty list, is logged and counts as invalid.
	 */
	public static boolean isValidFor(ValidatorSettings v, Question question)
	{
		ArrayList l= v.getItems();
		
		if(l == null) return true;

		CellValueRange ci= null;
		try
		{
			switch( question.getQuestionType() )
			{
				case 2:
					QuestionNumeric t= (QuestionNumeric) question;
					ci= (CellValueRange)l.get(0); // Only the first item is checked.

					if( t.getNumericType() == 1)
					{
						// Valid only if at least one bound differs from its default extreme, so an
						// unbounded range is rejected.
						if( ci.getMinLong() > Long.MIN_VALUE || ci.getMaxLong() < Long.MAX_VALUE )
						{
							return true;
						}
					}
					else
					{
						if( ci.getMinDouble() != Double.MIN_VALUE || ci.getMaxDouble() != Double.MAX_VALUE )
						{
							return true;
						}
					}
					return false;

				case 3:
					QuestionMultiple o= (QuestionMultiple) question;

					// Exact mode is refused unless the multiple choice question allows several answers (getMultipleOn).
					if(!o.getMultipleOn() && v.getComparison() == ValidatorSettings.MODE_EXACT)	
						return false;

					int optionCount= o.getOptionCount();

					ci= null;

					for(int j= 0; j < l.size(); j++)
					{
						ci= (CellValueRange) l.get(j);
						// Each row must be an option index from 0 to optionCount - 1.
						if( ci.getRow() >= optionCount || ci.getRow() < 0 )
						{
							return false;
						}
					}
					return true;

				case 4:

					QuestionMatrix m= (QuestionMatrix) question;
					// The row is bounded by getColumnCount and the column by getRowCount.
					int rows= m.getColumnCount();
					int cols= m.getRowCount();
					ci= null;
					QuestionMatrixCell qmc= null;
					for(int j= 0; j < l.size(); j++)
					{
						ci= (CellValueRange) l.get(j);
						if( ci.getRow() < 0 || ci.getRow() >= rows || ci.getColumn() < 0 || ci.getColumn() >= cols)	
						{
							return false;
						}

						qmc= m.getCell(ci.getRow(),ci.getColumn());

						if( qmc == null )
						{
							return false;
						}
						// The cell must exist and be of type 3 or 4.
						if( qmc.getType() != 3 && qmc.getType() != 4 )
						{
							return false;
						}
					}
					return true;

				case 5:

					Dropdown d= ((QuestionDropdown) question).getDropdown();

					// Exact mode needs multiple selection on the dropdown.
					if( !d.getMultipleOn() && v.getComparison() == ValidatorSettings.MODE_EXACT)	
						return false;
					
					ArrayList items= d.getDropdownItems();
					DropdownItem di= null;
					boolean found= false;
					for(int j= 0; j < l.size(); j++)
					{
						ci= (CellValueRange) l.get(j);
						// Every item's text must equal some dropdown item value. Null text fails
						// the whole check.
						String lookFor= ci.getText();
						if(lookFor == null) return false;
						found= false;
						for(int c= 0; c < items.size(); c++)
						{	
							di= (DropdownItem) items.get(c);
							if(lookFor.equals(di.getItemValue())) 
								found= true;
						}
						if(!found) return false;
					}
					return true;

				case 1:
					QuestionRating e= (QuestionRating) question;
					// Rows must lie in min..max inclusive. Example: rating level 4 with no N/A
					// allows 1 to 4.
					int min= e.getShowNA()?0:1;
					int max= e.getRatingLevel();
					ci= null;
					for(int j= 0; j < l.size(); j++)
					{
						ci= (CellValueRange) l.get(j);
						if(ci.getRow() < min || ci.getRow() > max)	
						{
							return false;
						}
					}
					return true;

				default:
					// Other question types are always accepted.
					return true;
			}
		}catch(Exception e)
		{
			Utilities.logException(null,e, StringTable.getString(76441));
			return false;
		}

	}
}
