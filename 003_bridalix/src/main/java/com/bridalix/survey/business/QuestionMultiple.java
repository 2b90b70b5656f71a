package com.bridalix.survey.business;

import com.bridalix.survey.database.QuestionMultipleDB;
import com.bridalix.survey.persistence.Persistable;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * The class defines a creation of a multiple question. The question type is 3.
 * <p>
 * NOTE: this implementation uses ArrayList objects for options.
 */
public class QuestionMultiple extends Question implements Persistable
{
   public static final int OPTION_CAPACITY = 5;
   private long storageId;
   private boolean multipleOn;
   private int columnCount;

   /**
    * Never null after construction or setOptions, since null is replaced with an empty list.
    */
   private ArrayList options;
   private String extraText;

	public QuestionMultiple()
   {
		super();
      options = new ArrayList(OPTION_CAPACITY);
   }


   public QuestionMultiple(long id)
   {
		super(id);
      options = new ArrayList(OPTION_CAPACITY);
   }


   public QuestionMultiple(Question q)
   {
      super(q);
      options = new ArrayList(OPTION_CAPACITY);
   }
	

   /** The clone method creates a clone of this object with field values
    * copied to the new object and the option objects cloned.
    */
   @Override
   public Object clone()
   {
      QuestionMultiple q = (QuestionMultiple)super.clone();
      // The option objects are cloned too, so editing the copy's options leaves this question's
      // options unchanged.
      if (options != null)
      {
         // Call arraylist clone to clone the options
          ArrayList a = (ArrayList)options.clone();
         // Make the option objects unique copies
         for (int i=0; i<a.size(); i++)
         {
            QuestionMultipleOption o = (QuestionMultipleOption)a.get(i);
            a.set(i, o.clone());
         }
         q.options = a;
      }
      return q;
   }


   /** Clears the _question object of label text values
    * and copies the text contents of the labels from 'question'
    * object to matching texts in this 'question'.
    * The "Other" field tag is kept at the end of the last option.
    *
    * @param question Question object from which the labels are compared and kept
    * @see remarks in overriden method:
	 * @see com.bridalix.survey.business.Question#compareAndKeepText(Question)
	 */
	@Override
	public void compareAndKeepText(Question question)
	{
		super.compareAndKeepText(question);
		// Option texts are copied only between questions of the same type. The cast below depends
		// on this check.
		if (getQuestionType() != question.getQuestionType())
			return;

		QuestionMultiple q2 = (QuestionMultiple)question;
      // Update label values
      QuestionMultipleOption o;
      QuestionMultipleOption o2;
		ArrayList options2 = q2.getOptions();
      String s;
      for (int i=0; i<options.size(); i++)
      {
         // Index-by-index copy. Indexes past the end of the other list, and null or empty texts,
         // leave this option unchanged.
         if (i >= options2.size()) continue;

         o2 = (QuestionMultipleOption)options2.get(i);
         if (o2==null) continue;

         s = o2.getText();
         if (s==null || s.equals("")) continue;

         o = (QuestionMultipleOption)options.get(i);
         // Options without a field get cleaned text. If the last option has a field and the source
         // option does not, OTHER_FIELD_TAG is appended so the tag stays at the end.
         if (!o.hasField)
            s = Utilities.cleanText(s);
         else if (i==(options.size()-1) &&
                  !o2.hasField)
            s += QuestionMultipleOption.OTHER_FIELD_TAG;
         o.setText(s);
         options.set(i, o);
      }
      setOptions(options);
   }


   @Override
   public void replaceAllLabels(Question question, String newValue)
   {
		super.replaceAllLabels(question, newValue);
      // The argument must be a QuestionMultiple with at least as many options as this one.
      // Otherwise get(i) throws.
      QuestionMultiple q2 = (QuestionMultiple)question;
      
      // Update label values ...
      ArrayList options2 = q2.getOptions();
      String s;
      for (int i=0; i<options.size(); i++)
      {
         QuestionMultipleOption o2 = (QuestionMultipleOption)options2.get(i);
         QuestionMultipleOption o = (QuestionMultipleOption)options.get(i);
         s = o2.getText();
         if (s==null || s.equals("")) continue;

         // The tag is kept only on the last option, and only when the source has an other option
         // and its text contains the tag.
         if (q2.hasOtherOption() && (s.indexOf(QuestionMultipleOption.OTHER_FIELD_TAG)> -1) &&
             i==options.size()-1)
            o.setText(newValue+QuestionMultipleOption.OTHER_FIELD_TAG);
         else
            o.setText(newValue);
      }
   }


   /** Updates the translation status of this question.
    */
   @Override
   public void updateTranslationStatus()
   {
      super.updateTranslationStatus();
      String s;
      String label;
      if (isUpToDate())
      {
         s = "<@empty@>";
         // The first option text containing the marker string marks the question out of date and
         // ends the scan.
         for (int i=0; i<options.size(); i++)
         {
            QuestionMultipleOption o = (QuestionMultipleOption)options.get(i);
            label = o.getText();
            if (label!=null && label.indexOf(s)!=-1)
            {
               upToDate = false;
               log.debug("QuestionMultiple.setTranslationStatus(): Option text in option "
                        + (i+1) + " is NOT up to date in question " + questionId);
               return;
            }
         }
         upToDate = true;
      }
   }


   /** Sets new option values for this question.
    */
   public void setOptions(ArrayList aArray)
   {
      // Null is replaced with an empty list, so getOptionCount and the loops never see null.
      if (aArray==null)
         aArray = new ArrayList(OPTION_CAPACITY);
		options = aArray;
   }


   public void setStorageId(long id)
   {
      storageId = id;
   }


   public void setMultipleOn(boolean isMultipleOn)
   {
      multipleOn = isMultipleOn;
   }


   public void setColumnCount(int cout)
   {
      columnCount = cout;
   }


	public ArrayList getOptions()
   {
		return options;
   }


   public QuestionMultipleOption getOption(int index)
   {
      try
      {
         // Index errors are reported as IllegalArgumentException naming the index.
         return (QuestionMultipleOption)options.get(index);
      }
      catch (IndexOutOfBoundsException ex)
      {
         throw new IllegalArgumentException("QuestionMultiple.getOption(): Invalid index: " + index);
      }
   }


   public long getStorageId()
   {
     return storageId;
   }


   public boolean getMultipleOn()
   {
      return multipleOn;
   }


   public int getColumnCount()
   {
      return columnCount;
   }


   public int getOptionCount()
   {
		return options.size();
   }


   public void addOption(QuestionMultipleOption o)
   {
	  options.add(o);
   }


	public void insertOption(int index, QuestionMultipleOption o)
   {
	   try
      {
         // The index may equal the current size, which appends. Later options shift up by one.
         options.add(index, o);
      }
      catch (IndexOutOfBoundsException ex)
      {
         throw new IllegalArgumentException("QuestionMultiple.addOption(): Invalid index: " + index);
      }
   }


   public void removeOption(int index)
   {
	   try
      {
		   // Later options shift down by one, so their indexes change.
		   options.remove(index);
	   }
      catch (IndexOutOfBoundsException ex)
      {
         throw new IllegalArgumentException("QuestionMultiple.removeOption(): Invalid index: " + index);
      }
   }


	/**
	 * The array length equals the option count, in list order.
	 */
	public String[] getOptionTexts()
	{
		String[] s = new String[getOptionCount()];
		for (int i=0;i<getOptionCount();i++)
			s[i] = ((QuestionMultipleOption)options.get(i)).getText();
		return s;
	}


   /** Allows a Question to load type specific details from the database.
    *
    * @throws PersistenceException if a database problem occurs
    */
   @Override
   public void load(Survey2 survey, Connection connection)
           throws PersistenceException
   {
      try
      {
         new QuestionMultipleDB().load(this, connection);
      }
      catch (PersistenceException e)
      {
         e.addMethodCallTrace("QuestionMultiple.loadQuestionType()");
         throw e;
      }
   }


   /** Allows a Question to store type specific details to the database.
    *
    * @throws PersistenceException if a database problem occurs
    */
   @Override
   public void store(Connection connection) throws PersistenceException
   {
      try
      {
         new QuestionMultipleDB().store(this, connection);
      }
      catch (PersistenceException e)
      {
         e.addMethodCallTrace("QuestionMultiple.storeQuestionType()");
         throw e;
      }
   }


   /** Deletes the question and it's type specific details from the database.
    *
    * @throws PersistenceException if a database problem occurs
    */
   @Override
   public void delete(Connection connection) throws PersistenceException
   {
      try
      {
         new QuestionMultipleDB().delete(getStorageId(), getQuestionId(), connection);
      }
      catch (PersistenceException e)
      {
         e.addMethodCallTrace("QuestionMultiple.deleteQuestionType()");
         throw e;
      }
   }


   /**
    * Compares the definitions of this QuestionMultiple to another QuestionMultiple.
    *
    * @param anotherQuestion QuestionMultiple object to compare to
    * @return true/false
    */
   public boolean isEquivalent5(QuestionMultiple anotherQuestion)
   {
	   // CHECK EQUALNESS OF THE SUPER OBJECT & CHECK RELATED OBJECTS !!!!
	   if (!super.isEquivalent2(anotherQuestion))
   		return false;
	
	   // OPTIONS
	   if (options.size()!=anotherQuestion.getOptionCount())
	   {
		   log.debug("QuestionMultiple.isEquivalent(): false (multipleOptions size)");
		   return false;
	   }

	   // COLUMN COUNT
	   if (columnCount != anotherQuestion.getColumnCount())
	   {
		   log.debug("QuestionMultiple.isEquivalent(): false (columnCount)");
		   return false;
	   }

	   // MULTIPLE ON
	   if (multipleOn != anotherQuestion.getMultipleOn())
	   {
		   log.debug("QuestionMultiple.isEquivalent(): false (multipleOn)");
		   return false;
	   }

	   return true;
   }


   @Override
   public boolean isEqual(Question anotherQuestion)
   {
	   // OPTIONS
      QuestionMultiple q2 = (QuestionMultiple)anotherQuestion;
	   if (options.size() != q2.getOptionCount())
		   return false;
	   for (int i=0; i<options.size(); i++)
	   {
		   QuestionMultipleOption o1 = getOption(i);
		   QuestionMultipleOption o2 = q2.getOption(i);
		   // Option texts are compared before the base question.
		   if (!PipingString.isEqual(o1.getPipingText(), o2.getPipingText()))
			   return false;
	   }

		// CHECK EQUALNESS OF THE SUPER OBJECT & CHECK RELATED OBJECTS !!!!
	   if (!super.isEqual(anotherQuestion))
   		return false;

	   return true;
   }


   public boolean hasOtherOption()
   {
      // Only the last option can count as the other option. An empty or null list has none.
      if (options == null || options.isEmpty())
         return false;
      int s = options.size();
      QuestionMultipleOption o = (QuestionMultipleOption)options.get(s - 1);
      return o.hasField;
   }


	public String getExtraText()
	{
		// Never returns null. An unset value comes back as an empty string.
		if (extraText==null)
			return "";
		else
			return extraText;
	}


	public void setExtraText(String extraText)
	{
		this.extraText = extraText;
	}


} // end of class QuestionMultiple
