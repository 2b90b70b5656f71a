/*
 * Holds a constraint on what response a question accepts: a type code, a lower bound, a selection
 * count, a selected BitSet, a label and a list of QuestionConditionOption items. Items are added
 * through addItem or setItems and looked up by code, by code and column, or by text value, using
 * linear scans that return the first match or null. The static isValidFor checks the items against
 * the structure of a given question, based on its question type code, and returns false on any
 * mismatch or exception. clone copies the BitSet and each item, so a clone can be edited on its
 * own.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;
import messages.MessageCatalog;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Encapsulates constraint on a question and defines what kind of a response to that question will
 * be accepted. Used together with any Question to check that the constraint is compatible with
 * the question.
 */
public class ResponseConstraint implements Cloneable
{

    public static final int MODE_NONE = 0;
    public static final int MODE_ADD = 1;
    public static final int MODE_CLONE = 2;

    /**
     * Set by the constructor or setType and read back by getType; nothing in this class interprets
     * it.
     */
    private long type;
    private long lowerBound;
    /**
     * isValidFor treats the value 2 as a multiple selection and rejects it for dropdown and
     * multiple-choice questions that do not allow multiple selection.
     */
    private int selectionCount;
    private BitSet selectedBits;
    private String label;
    /**
     * Raw list of QuestionConditionOption that stays null until addItem or setItems is called;
     * while it is null, the lookups return null and isValidFor accepts any question.
     */
    private ArrayList items;

    public ResponseConstraint() { }

    /**
     * Creates a new response constraint of the given type. Additional constraint
     * details have to be set before this object can be used.
     * @param type the type of this constraint
     */
    public ResponseConstraint(long type)
    {
        this.type = type;
    }

    /**
     * Makes a clone of this ResponseConstraint object.
     * @return an identical object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Deep copy: selectedBits and each QuestionConditionOption get their own copies, so editing the
        // clone leaves this object unchanged.
        ResponseConstraint result = (ResponseConstraint)super.clone();
        if (selectedBits != null)
        {
            result.selectedBits = (BitSet)selectedBits.clone();
        }
        if (items != null)
        {
            // ArrayList.clone copies only the list, so each element is replaced with its own clone
            // in the loop below; an element that is not a QuestionConditionOption throws
            // ClassCastException.
            ArrayList newItems = (ArrayList)items.clone();
            for (int i = 0; i < newItems.size(); i++)
            {
                newItems.set(i, ((QuestionConditionOption)newItems.get(i)).clone());
            }
            result.items = newItems;
        }
        return result;
    }

    public void setLowerBound(long lowerBound)
    {
        this.lowerBound = lowerBound;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setSelectionCount(int selectionCount)
    {
        this.selectionCount = selectionCount;
    }

    /**
     * Stores the given reference as is, so later changes the caller makes to that BitSet also
     * appear in this constraint.
     */
    public void setSelectedBits(BitSet selectedBits)
    {
        this.selectedBits = selectedBits;
    }

    public void reject(String msg, int type)
    {
        // Ignores msg and type and always throws IllegalStateException.
        throw new IllegalStateException(MessageCatalog.get(332980));
    }

    public void setItems(ArrayList items)
    {
        this.items = items;
    }

    public void setType(long type)
    {
        this.type = type;
    }

    public long getLowerBound()
    {
        return lowerBound;
    }

    public String getLabel()
    {
        return label;
    }

    public int getSelectionCount()
    {
        return selectionCount;
    }

    public BitSet getSelectedBits()
    {
        return selectedBits;
    }

    public ArrayList getItems()
    {
        return items;
    }

    /**
     * Returns null when no list exists; otherwise an index outside the list throws
     * IndexOutOfBoundsException from ArrayList.get.
     */
    public QuestionConditionOption getItem(int index)
    {
        if (items == null)
        {
            return null;
        }
        return (QuestionConditionOption)items.get(index);
    }
    /**
     * finds item by code
     * @param code item code
     * @return QuestionConditionOption item or null if not found
     */
    public QuestionConditionOption findItemByCode(int code)
    {
        if (items == null)
        {
            return null;
        }
        QuestionConditionOption item;
        for (int i = 0; i < items.size(); i++)
        {
            item = (QuestionConditionOption)items.get(i);
            // A match also needs position2 to be -1: an item (3, -1) is found by code 3, but an
            // item (3, 0) is not and needs findItemByCodes(3, 0).
            if (item.getPosition1() == code && item.getPosition2() == -1)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * finds item by value
     * @param value item value
     * @return QuestionConditionOption item or null if not found
     */
    public QuestionConditionOption findItemByValue(String value)
    {
        if (items == null)
        {
            return null;
        }
        QuestionConditionOption item;
        String itemValue;
        for (int i = 0; i < items.size(); i++)
        {
            item = (QuestionConditionOption)items.get(i);
            itemValue = item.getTextValue();
            // Items with null text are skipped, and a null argument never matches, because
            // equals(null) is false.
            if (itemValue != null && itemValue.equals(value))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * finds item by code and column
     * @param code item code
     * @param colum column
     * @return QuestionConditionOption item or null if not found
     */
    public QuestionConditionOption findItemByCodes(final int code, final int colum)
    {
        if (items == null)
        {
            return null;
        }
        QuestionConditionOption item;
        for (int i = 0; i < items.size(); i++)
        {
            item = (QuestionConditionOption)items.get(i);
            // Passing -1 as the column makes this behave like findItemByCode.
            if (item.getPosition1() == code && item.getPosition2() == colum)
            {
                return item;
            }
        }
        return null;
    }

    public long getType()
    {
        return type;
    }

    public void addItem(QuestionConditionOption item)
    {
        // The list is created on first use with an initial capacity of 5.
        if (items == null)
        {
            items = new ArrayList(5);
        }
        items.add(item);
    }

    public static boolean isValidFor(ResponseConstraint constraint, Question q)
    {
        ArrayList items = constraint.getItems();
        // With no items there is nothing to check against the question.
        if (items == null)
        {
            return true;
        }
        Dropdown dropdown = null;
        try
        {
            // Each type code casts q to a matching subclass; a wrong subclass throws
            // ClassCastException, which the catch below turns into false. Type codes not listed
            // here fall through and pass.
            switch (q.getQuestionType())
            {
                case 1:

                    QuestionRating sq = (QuestionRating)q;
                    // Each item's position1 must lie in the inclusive range from start to level,
                    // or be -1 when N/A is shown: with start 1, level 5 and no N/A, positions 1 to
                    // 5 pass while 0 and -1 fail.
                    int minValue = sq.getRatingStartLevel();
                    int maxValue = sq.getRatingLevel();
                    QuestionConditionOption ci;
                    for (int i = 0; i < items.size(); i++)
                    {
                        ci = (QuestionConditionOption)items.get(i);
                        if (!((ci.getPosition1() >= minValue && ci.getPosition1() <= maxValue)
                            | (sq.getShowNA() && ci.getPosition1() == -1)))
                        {
                            return false;
                        }
                    }
                    break;

                case 2:
                    QuestionNumeric nq = (QuestionNumeric)q;
                    // An empty item list makes get(0) throw, which is caught and gives false. For
                    // numeric type 1, only a first item spanning Long.MIN_VALUE to Long.MAX_VALUE
                    // is rejected; any narrower bound passes.
                    QuestionConditionOption fi = (QuestionConditionOption)items.get(0); // Only the first item is checked
                    if (nq.getNumericType() == 1)
                    {
                        if (fi.getLongValue1() <= Long.MIN_VALUE && fi.getLongValue2() >= Long.MAX_VALUE)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if (fi.getDoubleValue1() == Double.MIN_VALUE && fi.getDoubleValue2() == Double.MAX_VALUE)
                        {
                            return false;
                        }
                    }
                    break;

                case 5:

                    QuestionDropdown dd = (QuestionDropdown)q;
                    dropdown = dd.getDropdown();

                    // A selection count of 2 means that multiple items are selected,
                    // which requires dropdown.getMultipleOn() == true.
                    // Every constrained value must also be one of the dropdown's item values.
                    if( dropdown.getMultipleOn() == false && constraint.getSelectionCount() == 2 ) return false;
                    
                    // A null item text fails at once, and matching uses exact, case-sensitive
                    // String.equals; the inner loop keeps scanning after a match, which does not
                    // change the result.
                    ArrayList ddItems = dropdown.getDropdownItems();
                    QuestionConditionOption fi1;
                    String val;
                    boolean valueFound = false;
                    for (int i = 0; i < items.size(); i++)
                    {
                        fi1 = (QuestionConditionOption)items.get(i);
                        val = fi1.getTextValue();
                        if (val == null)
                        {
                            return false;
                        }
                        valueFound = false;
                        for (int j = 0; j < ddItems.size(); j++)
                        {
                            if (val.equals(((DropdownItem)ddItems.get(j)).getItemValue()))
                            {
                                valueFound = true;
                            }
                        }
                        if (!valueFound)
                        {
                            return false;
                        }
                    }
                    break;

                case 3:

                    QuestionMultiple mcq = (QuestionMultiple)q;
                    if( mcq.getMultipleOn() == false && constraint.getSelectionCount() == 2 ) return false;
                    
                    // position1 must be a valid option index: with 4 options, 0 to 3 pass, while 4
                    // or -1 fail.
                    int timf = mcq.getOptionCount();
                    fi1 = null;
                    int ch;
                    for (int i = 0; i < items.size(); i++)
                    {
                        fi1 = (QuestionConditionOption)items.get(i);
                        ch = fi1.getPosition1();
                        if (ch >= timf || ch < 0)
                        {
                            return false;
                        }
                    }
                    break;

                case 4:

                    QuestionMatrix matrix = (QuestionMatrix)q;
                    // position1 is the row and position2 the column; both must be inside the
                    // matrix, the cell must exist, and its type must be 3 or 4.
                    int rowCount = matrix.getRowCount();
                    int colCount = matrix.getColumnCount();
                    int row, col, itemType;
                    fi1 = null;
                    QuestionMatrixCell cell = null;
                    for (int i = 0; i < items.size(); i++)
                    {
                        fi1 = (QuestionConditionOption)items.get(i);
                        row = fi1.getPosition1();
                        col = fi1.getPosition2();
                        if (row < 0 || row >= rowCount || col < 0 || col >= colCount)
                        {
                            return false;
                        }
                        cell = matrix.getCell(row, col);
                        if (cell == null)
                        {
                            return false;
                        }
                        itemType = cell.getType();
                        if (itemType != 3
                            && itemType != 4)
                        {
                            return false;
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a failed cast or an empty list in the numeric case, is logged
            // and reported as an invalid constraint instead of being thrown.
            Utilities.logError(null, e,
                    MessageCatalog.get(85974));
            return false;
        }
        return true;
    }

  
}
