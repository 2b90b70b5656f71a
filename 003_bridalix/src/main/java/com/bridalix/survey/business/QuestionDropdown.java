package com.bridalix.survey.business;

import com.bridalix.survey.database.QuestionDropdownDB;
import com.bridalix.survey.persistence.Persistable;
import com.bridalix.survey.persistence.PersistenceException;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * The class defines a dropdown question. The question type is 5.
 */
public class QuestionDropdown extends Question implements Persistable
{
   private long dropdownId;
   private Dropdown dropdown;

	
   public QuestionDropdown()
   {
	  super();
      // Every constructor creates a Dropdown, so dropdown is non-null unless setDropdown(null) is
      // called.
      dropdown = new Dropdown();
   }


   public QuestionDropdown(long id)
   {
	  super(id);
      dropdown = new Dropdown();
   }


   public QuestionDropdown(Question q)
   {
      super(q);
      dropdown = new Dropdown();
   }
	

   /** The clone method creates a clone of this object with field values
    * copied to the new object and the dropdown cloned.
    */
   @Override
   public Object clone()
   {
      QuestionDropdown q = (QuestionDropdown)super.clone();
      // The copy gets dropdownId 0 and its own Dropdown clone, so changes to it do not reach this
      // question's dropdown.
      q.dropdownId = 0;
      if (dropdown != null)
        q.dropdown = (Dropdown)dropdown.clone();
      return q;
   }


   /** Clears the _question object of label text values
    * and copies the text contents of the labels from 'question'
    * object to matching texts in this 'question'.
    * @param question Question object from which the labels are compared and kept
    * @see remarks in overriden method:
	 * @see com.bridalix.survey.business.Question#compareAndKeepText(Question)
	 */
	@Override
	public void compareAndKeepText(Question question)
	{
		super.compareAndKeepText(question);
		// Dropdown texts are merged only when the types match, because the cast below would fail
		// otherwise.
		if (getQuestionType() == question.getQuestionType())
      {
         Dropdown dropdown2 = ((QuestionDropdown)question).getDropdown();
         dropdown.merge(dropdown2);
      }
   }


   /** Replaces All texts of this question with the 'text' parameter replacing all label texts.
    * */
	@Override
	public void replaceAllLabels(Question question, String text)
	{
		super.replaceAllLabels(question, text);
      // The argument must be a QuestionDropdown. It is cast without a type check.
      Dropdown dd = ((QuestionDropdown)question).getDropdown();
      dropdown.copyValues(dd, text);
   }


   /** Updates the translation status of this question.
    */
   @Override
   public void updateTranslationStatus()
   {
      super.updateTranslationStatus();
      String label;
      // Dropdown labels are checked only when the base question is still up to date. The first
      // label holding the marker string marks the question out of date and stops the scan.
      if (isUpToDate())
      {
         String s = "<@empty@>";
         label = dropdown.getDropdownLabel();
         if (label!=null && label.indexOf(s)!=-1)
         {
            upToDate = false;
            log.debug("QuestionDropdown.setTranslationStatus(): Dropdown label is NOT up to date in question " + questionId);
            return;
         }
         // DROP-DOWN items
         ArrayList items = dropdown.getItems();
         for (int i=0; i<items.size(); i++)
         {
            DropdownItem item = (DropdownItem)items.get(i);
            label = item.getItemName();
            if (label!=null && label.indexOf(s)!=-1)
            {
               upToDate = false;
               log.debug("QuestionDropdown.setTranslationStatus(): Label in dropdown item "
                       + (i+1) + " is NOT up to date in question " + questionId);
               return;
            }
         }
         // Reached only when neither the dropdown label nor any item name contains the marker.
         upToDate = true;
      }
   }


   public void setDropdown(Dropdown dropdown)
   {
      this.dropdown = dropdown;
   }


   public void setDropdownId(long id)
   {
      dropdownId = id;
   }


   public long getDropdownId()
   {
      return dropdownId;
   }


   public Dropdown getDropdown()
   {
      return dropdown;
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
         new QuestionDropdownDB().load(this, connection);
      }
      catch (PersistenceException e)
      {
         e.addMethodCallTrace("QuestionDropdown.loadQuestionType()");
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
         new QuestionDropdownDB().store(this, connection);
      }
      catch (PersistenceException e)
      {
         e.addMethodCallTrace("QuestionDropdown.storeQuestionType()");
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
         // Both ids are passed. A clone has dropdownId 0 until one is set.
         new QuestionDropdownDB().delete(getDropdownId(), getQuestionId(), connection);
      }
      catch (PersistenceException e)
      {
         e.addMethodCallTrace("QuestionDropdown.deleteQuestionType()");
         throw e;
      }
   }


   /**
    * Compares the definitions of this QuestionDropdown to another QuestionDropdown.
    *
    * @param anotherQuestion QuestionDropdown object to compare to
    * @return true/false
    */
   public boolean isEquivalent3(QuestionDropdown anotherQuestion)
   {
      // CHECK EQUALNESS OF THE SUPER OBJECT & CHECK RELATED OBJECTS !!!!
	  if (!super.isEquivalent2(anotherQuestion))
    	   return false;

      // DROP-DOWN
      if (!dropdown.isEquivalentSettings(anotherQuestion.getDropdown()))
      {
         log.debug("QuestionDropdown.isEquivalent(): false (dropdowns equivalency)");
         return false;
      }
      return true;
   }


   @Override
   public boolean isEqual(Question anotherQuestion)
   {
      // The argument must be a QuestionDropdown. Dropdowns are compared before the base question.
      QuestionDropdown q = (QuestionDropdown)anotherQuestion;
		// CHECK EQUALNESS OF THE SUPER OBJECT & CHECK RELATED OBJECTS !!!!
      if (!dropdown.isEquivalent(q.getDropdown()))
      {
         log.debug("QuestionTagField.isEqual(): false (dropdowns equivalency)");
         return false;
      }
      if (!super.isEqual(anotherQuestion))
    	   return false;
      return true;
   }


}
