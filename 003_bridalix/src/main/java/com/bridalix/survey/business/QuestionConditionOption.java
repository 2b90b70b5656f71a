/*
 * Holds one option of a question condition: a position pair, a text value, long and double ranges
 * and a tag-field position. Each constructor fills only the fields its kind of option uses. Unset
 * positions stay -1 and unset ranges keep their default bounds, which
 * QuestionCondition.isValidCondition compares against to reject a numeric condition with no range
 * set.
 */
package com.bridalix.survey.business;

/**
 * Object of class QuestionConditionOption is used to define option defining question conditions.
 * The class defines option conditions for all question types.
 */
public class QuestionConditionOption implements Cloneable
{
   private long optionId;
   private double doubleValue1;
   private double doubleValue2;
   private long longValue1;
   private long longValue2;
   private int position1;
   private int position2;
   private String textValue;
   // The tagfield position in tagfield question
   private int tagFieldPosition;


   /**
    * A position of -1 means "not set". getOptionByPosition relies on this, since it matches only
    * options whose position2 is -1.
    */
   public QuestionConditionOption()
   {
      position1 = -1;
      position2 = -1;
      tagFieldPosition = -1;
      longValue1 = Long.MIN_VALUE;
      longValue2 = Long.MAX_VALUE;
      doubleValue1 = Double.MIN_VALUE;
      doubleValue2 = Double.MAX_VALUE;
   }


	/**
	 * Single-position option, used for rating and multiple questions; position2 is reset to -1 so
	 * that getOptionByPosition finds it.
	 */
	public QuestionConditionOption (int value1)
   {
		this();
		this.position1 = value1;
		this.position2 = -1;
   }


	/**
	 * Text option, found by getOptionByText; both positions stay -1.
	 */
	public QuestionConditionOption (String option)
   {
		this();
      this.textValue = option;
   }


	/**
	 * Two-position option. isValidCondition checks position1 against the matrix column count and
	 * position2 against the row count.
	 */
	public QuestionConditionOption (int option1, int option2)
   {
		this();
		this.position1 = option1;
		this.position2 = option2;
   }
	

   /** The clone method creates a clone of this object with field values
    * copied to the new object.
    */
   @Override
   protected Object clone() throws CloneNotSupportedException
   {
      // super.clone copies every field, and the only reference field is the String textValue, so
      // nothing more needs copying.
      return (QuestionConditionOption)super.clone();
   }


   public void setOptionId(long id)
   {
      this.optionId = id;
   }


   public void setDoubleValue1(double value)
   {
      this.doubleValue1 = value;
   }


   public void setDoubleValue2(double value)
   {
      this.doubleValue2 = value;
   }


   public void setLongValue1(long value)
   {
      this.longValue1 = value;
   }


   public void setLongValue2(long value)
   {
      this.longValue2 = value;
   }


   public void setPosition1(int position)
   {
      this.position1 = position;
   }


   public void setPosition2(int position)
   {
      this.position2 = position;
   }


   public void setTagFieldPosition(int position)
   {
      this.tagFieldPosition = position;
   }


   public void setTextValue(String value)
   {
     this.textValue = value;
   }


   public long getOptionId()
   {
      return this.optionId;
   }


   public double getDoubleValue1()
   {
      return this.doubleValue1;
   }


   public double getDoubleValue2()
   {
      return this.doubleValue2;
   }


   public long getLongValue1()
   {
      return this.longValue1;
   }


   public long getLongValue2()
   {
      return this.longValue2;
   }


   public int getPosition1()
   {
     return this.position1;
   }


   public int getPosition2()
   {
     return this.position2;
   }


   public int getTagFieldPosition()
   {
     return this.tagFieldPosition;
   }


   public String getTextValue()
   {
     return this.textValue;
   }


}  // End of class QuestionConditionOption
