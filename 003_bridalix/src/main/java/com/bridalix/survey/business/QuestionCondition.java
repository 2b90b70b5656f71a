package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * This class is used to define question conditions on the options of a question.
 * <p>
 * The QuestionCondition object has options for defining between which values/options the conditions
 * are valid. These options are defined and represented with the QuestionConditionOption objects.
 */
public class QuestionCondition implements Cloneable
{
   /**
    * Numeric condition value; this class only stores and returns it.
    */
   private long conditionValue;

   private String conditionName;

   /**
    * Compared against CONDITION_TYPE_2 in isValidCondition for multiple-choice and dropdown
    * questions.
    */
   private int conditionType;

   /**
    * Deep-copied in clone, so a cloned condition never shares this BitSet.
    */
   private BitSet filterArray;

   /** The ArrayList of QuestionConditionOption objects defining condition options. */
   private ArrayList options;

   /** The id of the question owning the QuestionCondition object.  */
   private long questionId;

   /**
    * Only CONDITION_TYPE_2 has a rule here: it is rejected unless the question allows several
    * selections.
    */
   public static final int CONDITION_TYPE_0 = 0;

   public static final int CONDITION_TYPE_1 = 1;

   public static final int CONDITION_TYPE_2 = 2;


   public QuestionCondition()
   {
   }


   public QuestionCondition(long id)
   {
      this.questionId = id;
   }
	

   /** The clone method creates a clone of this object with the filter array
    * and the condition options cloned to the new object.
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // super.clone copies references only. The BitSet and the option list are replaced below so
      // edits to the copy stay out of this condition.
      QuestionCondition o = (QuestionCondition)super.clone();
      // Clone all child objects that have to be unique in the copy
      if (filterArray != null)
        o.filterArray = (BitSet)filterArray.clone();
      if (options!=null)
      {
         // ArrayList.clone copies the list but not its elements, so each option is cloned in place
         // next.
         ArrayList ar = (ArrayList)options.clone();    
         for (int i=0; i<ar.size(); i++)
         {
            QuestionConditionOption oo = (QuestionConditionOption)ar.get(i);
            ar.set(i, oo.clone());
         }
         o.options = ar;
      }
      return o;
   }


   public void setConditionValue(long value)
   {
      this.conditionValue = value;
   }


   public void setConditionName(String name)
   {
      this.conditionName = name;
   }


   public void setConditionType(int value)
   {
      this.conditionType = value;
   }


   public void setFilterArray(BitSet array)
   {
      this.filterArray = array;
   }


	/**
	 * Always throws, whatever the arguments.
	 */
	public void setFilterArrayUnsupported(String funcName, int arraySize)
   {
      throw new IllegalStateException("QuestionCondition:  setFilterArray() is not yet implemented.");
    }


   public void setOptions(ArrayList aArray)
   {
      this.options = aArray;
   }


   public void setQuestionId(long questionId)
   {
      this.questionId = questionId;
   }


   public long getConditionValue()
   {
      return this.conditionValue;
   }


   public String getConditionName()
   {
      return this.conditionName;
   }


   public int getConditionType()
   {
      return this.conditionType;
   }


   /** Returns the filter array of the condition, or null if none is set.
    *
    * @return the filterArray of condition options
    */
   public BitSet getFilterArray()
   {
      return this.filterArray;
   }


   /**
    * Returns the ArrayList of condition options.
    *
    * @return the QuestionConditionOption object ArrayList
    */
   public ArrayList getOptions()
   {
      return this.options;
   }


   /**
    * Returns the QuestionConditionOption object at index.
    *
    * @return The QuestionConditionOption
    */
   public QuestionConditionOption getOptionAt(int index)
   {
    	// Array positions start from 0 ...
	   if (options == null)
	      return null;
		// An index outside 0..size-1 throws IndexOutOfBoundsException from ArrayList.get.
		return(QuestionConditionOption)options.get(index);
   }


   /**
    * Returns the QuestionConditionOption object with position1 matching the parameters value
    * and no position2 value.
    *
    * @return The QuestionConditionOption
    */
   public QuestionConditionOption getOptionByPosition(int option1Value)
   {
		QuestionConditionOption tcond;
		if (options == null)
			return null;
		for (int i=0;i<options.size();i++)
		{
			tcond = (QuestionConditionOption)options.get(i);
			// position2 of -1 marks a single-position option, as built by the one-int constructor.
			// The first match is returned.
			if (tcond.getPosition1()==option1Value && tcond.getPosition2()==-1)
				return tcond;
		}
		return null;
   }


   /**
    * Returs the QuestionConditionOption object with value matching the parameter text value.
    *
    * @see QuestionConditionOption
    * @return The QuestionConditionOption object
    */
   public QuestionConditionOption getOptionByText(String optionValue)
	{
		QuestionConditionOption tcond;
		String str;
		if (options == null)
			return null;
		for (int i=0; i<options.size();i++)
		{
			tcond = (QuestionConditionOption)options.get(i);
			str = tcond.getTextValue();
			// Options with null text are skipped. A null argument never matches, since
			// equals(null) is false.
			if (str!=null && str.equals(optionValue))
				return tcond;
		}
		return null;
   }



   /**
    * Returs the QuestionConditionOption object with position1 and position2 values matching the parameters
    * row and column options.
    *
    * @see QuestionConditionOption
    * @return The QuestionConditionOption object
    */
   public QuestionConditionOption getOptionByPositions(int position1, int position2)
   {
		QuestionConditionOption tcond;
		if (options == null)
			return null;
		for (int i=0;i<options.size();i++)
		{
			tcond = (QuestionConditionOption)options.get(i);
			if (tcond.getPosition1()==position1 && tcond.getPosition2()==position2)
				return tcond;
		}
		return null;
   }


   public long getQuestionId()
   {
     return this.questionId;
   }


   /**
    * Adds a QuestionConditionOption object to the condition options ArrayList.
    */
   public void addOption(QuestionConditionOption aOption)
   {
   	// The list is created on first add, so a condition with no options keeps options null.
   	if (options == null)
	   	options = new ArrayList(5);
		options.add(aOption);
   }


   /**
    * Checks if the condition is valid in relation to the question it owns.
    *
    * @param condition QuestionCondition object
    * @param question Question object
    */
   public static boolean isValidCondition(QuestionCondition condition, Question question)
   {
	   int i,k,l, startValue;
	   ArrayList options = condition.getOptions();
	   QuestionRating questionRating = null;
	   QuestionNumeric questionNumeric = null;
	   QuestionMultiple questionMultiple = null;
	   QuestionMatrix questionMatrix = null;
	   QuestionMatrixCell questionMatrixCell = null;
	   QuestionConditionOption tcond = null;
	   QuestionConditionOption conditionOption = null;
	   int questionType = question.getQuestionType();
	   boolean foundOption = false;

      // A condition without options puts no limits on the question, so it counts as valid.
      if (options==null)
	      return true;

      // Any exception in the checks, such as a failed cast when the type code and class differ or
      // get(0) on an empty list, is logged and reported as invalid.
      try
      {
	      switch (questionType)
	      {
			   case Question.QUESTION_RATING: // 1 == Rating question
              questionRating = (QuestionRating)question;
				   startValue = questionRating.getRatingStartLevel();
				   for (i=0; i<options.size(); i++)
				   {
            		conditionOption = (QuestionConditionOption)options.get(i);
				   	// Valid positions are startValue..ratingLevel inclusive, plus -1 when N/A is
				   	// shown. Example: start 1, level 5, N/A shown gives 1..5 and -1.
				   	foundOption =  (conditionOption.getPosition1()>= startValue && conditionOption.getPosition1()<=questionRating.getRatingLevel()) |
						(questionRating.getShowNA() && conditionOption.getPosition1()==-1);
				   	if (!foundOption)
					   	return false;
			   	}
               break;
			   case Question.QUESTION_NUMERIC: // 2 == Numeric question
               questionNumeric = (QuestionNumeric)question;
               // Only the first option is checked for numeric questions. An empty list throws here
               // and ends as false.
               conditionOption = (QuestionConditionOption)options.get(0);
				   if (questionNumeric.getNumericType()==1) // Integer
               {
                  // Both bounds still at the constructor defaults means the range was never
                  // narrowed, so the condition is rejected.
                  if (conditionOption.getLongValue1()<=Long.MIN_VALUE && conditionOption.getLongValue2()>=Long.MAX_VALUE)
                     return false;
               }
				   else
				   {
               	if (conditionOption.getDoubleValue1()==Double.MIN_VALUE && conditionOption.getDoubleValue2()==Double.MAX_VALUE)
                     return false;
               }
               break;
			   case Question.QUESTION_MULTIPLE: // 3 == Multiple question
               questionMultiple = (QuestionMultiple)question;
				   // CONDITION_TYPE_2 is allowed only when the question accepts multiple
				   // selections.
				   if (!questionMultiple.getMultipleOn() && condition.getConditionType()==QuestionCondition.CONDITION_TYPE_2)
					   return false;
				   k = questionMultiple.getOptionCount();
				   for (i=0;i<options.size();i++)
				   {
					   tcond = (QuestionConditionOption)options.get(i);
					   l = tcond.getPosition1();
					   // Positions are 0-based option indexes, so 0..optionCount-1 is valid.
					   // Example: 4 options allow 0..3.
					   if (l>=k|| l<0)
						   return false;
			    	}
               break;
			   case Question.QUESTION_MATRIX: // 4 == Matrix question
              questionMatrix = (QuestionMatrix)question;
				  k = questionMatrix.getColumnCount();
				  l = questionMatrix.getRowCount();
				  for (i=0;i<options.size();i++)
				  {
					 tcond = (QuestionConditionOption)options.get(i);
					 startValue = tcond.getPosition1();
					 // position1 is checked against the column count and position2 against the row
					 // count.
					 if (startValue<0 || startValue>=k)
						 return false;
					 startValue = tcond.getPosition2();
					 if (startValue<0 || startValue>=l)
						 return false;
					 questionMatrixCell = questionMatrix.getCell(tcond.getPosition1(), tcond.getPosition2());
					 // The cell must exist and have type 3 or 4. Any other cell type rejects the
					 // condition.
					 if (questionMatrixCell==null || 
						 (questionMatrixCell.getType()!=QuestionMatrixCell.CHECKBOX && questionMatrixCell.getType()!=QuestionMatrixCell.RADIO))
					{
						 return false;
					}
			  	}
               break;
			   case Question.QUESTION_DROPDOWN: // 5 == Dropdown question
              Dropdown dd = ((QuestionDropdown)question).getDropdown();
              // Same selection rule as for multiple-choice questions, taken from the dropdown's
              // own setting.
              if (!dd.getMultipleOn() && condition.getConditionType()==QuestionCondition.CONDITION_TYPE_2)
			      return false;
				   ArrayList tagFieldOptions = dd.getItems();
				   for (i=0;i<options.size();i++)
				   {
					   tcond = (QuestionConditionOption)options.get(i);
					   String condText = tcond.getTextValue();
					   if (condText==null)
                  return false;
					   // Each condition text has to match one of the dropdown items
					   foundOption = false;
					   for (k=0; k<tagFieldOptions.size();k++)
					   {
						   DropdownItem opt = (DropdownItem)tagFieldOptions.get(k);
						   // Matching is exact and case-sensitive against item labels.
						   if (condText.equals(opt.getItemName()))
						   {
							   foundOption = true;
							   break;
						   }
					   }
					   if (!foundOption)
						   return false;
				   }
               break;
			   default:
				   return true;
         }
      }
      catch (Exception e)
      {
        Utilities.logException(null, e, "QuestionCondition: checkValidCondition()");
        return false;
	   }
      return true;
	}


}  // End of class QuestionCondition
