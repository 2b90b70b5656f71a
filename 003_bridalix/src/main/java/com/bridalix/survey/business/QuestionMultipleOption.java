/*
 * Defines one answer option of a multiple question: its text, kept as a PipingString, layout
 * codes, data-variable fields and an optional tag field. The public hasField flag marks an option
 * that carries a free-text "Other" field, which is marked in the text by OTHER_FIELD_TAG.
 * QuestionMultiple reads the flag directly, for example from the last option in hasOtherOption.
 * isEquivalent compares the layouts, the flag and, when it is set, the tag fields, and then calls
 * checkOtherField to test where the tag sits in the other option's text.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;

/**
 * This class defines a multiple question's single option.
 *
 */
public class QuestionMultipleOption implements Serializable, Cloneable
{
   protected static Logger log = Logger.getLogger("com.bridalix.survey.business.QuestionMultipleOption");

   public boolean hasField = false;
   private PipingString text;
   private String dataVar;
   private String image;
   private String dataVarLabel;
   private int imageLayout;
   private int layout;
   private QuestionTagField tagField;

   public static final int LAYOUT_1 = 1;
   public static final int LAYOUT_2 = 2;
   public static final int LAYOUT_3 = 3;
   public static final int LAYOUT_4 = 4;

   public static final int IMAGE_LAYOUT_1 = 1;
   public static final int IMAGE_LAYOUT_2 = 2;
   public static final int IMAGE_LAYOUT_3 = 3;
   public static final int IMAGE_LAYOUT_4 = 4;

   public static final int DEFAULT_LAYOUT = LAYOUT_1;

   /**
    * Marker for the "Other" text field inside option text; QuestionMultiple.compareAndKeepText
    * appends it to the last option's text.
    */
   public static final String OTHER_FIELD_TAG = "<<#TXT10#>>";


   public QuestionMultipleOption()
   {
      layout = DEFAULT_LAYOUT;
      imageLayout = IMAGE_LAYOUT_1;
	   hasField = false;
   }


   @Override
   public Object clone()
   {
      try {
        // The field copy shares the text PipingString reference, while tagField is cloned so that
        // copies do not share one tag field.
        QuestionMultipleOption o = (QuestionMultipleOption)super.clone();
        if (tagField != null)
          o.tagField = (QuestionTagField)tagField.clone();
        return o;
      } catch (final CloneNotSupportedException e) {
        // The class implements Cloneable, so this branch cannot be reached.
        throw new InternalError();
      }
   }


   public void setLayout(int value)
   {
      this.layout = value;
   }


	public void setHasField(boolean hasField)
   {
	   this.hasField = hasField;
   }


   public void setText(String value)
   {
      // The text is stored as a PipingString; getText turns it back into a plain String with
      // PipingString.toText.
      this.text = PipingString.fromString(value);
   }


   public void setImage(String value)
   {
      this.image = value;
   }


   public void setImageLayout(int value)
   {
      this.imageLayout = value;
   }


   public void setTagField(QuestionTagField value)
   {
      this.tagField = value;
   }


   public int getLayout()
   {
      return this.layout;
   }


   public String getText()
   {
      return PipingString.toText(text);
   }


   public PipingString getPipingText()
   {
      return text;
   }


   public String getImage()
   {
      return this.image;
   }


   public int getImageLayout()
   {
      return this.imageLayout;
   }


	public boolean getHasField()
	{
		return this.hasField;
	}


   public QuestionTagField getTagField()
   {
      return this.tagField;
   }


   public boolean isEquivalent(QuestionMultipleOption option)
   {
      // Compare each attribute
      if (layout != option.getLayout())
      {
         log.debug("QuestionMultipleOption.isEquivalent(): false (layout)");
         return false;
      }

      if (imageLayout != option.getImageLayout())
      {
         log.debug("QuestionMultipleOption.isEquivalent(): false (imageLayout)");
         return false;
      }
	
      if (hasField != option.getHasField())
      {
         log.debug("QuestionMultipleOption.isEquivalent(): false (hasField)");
         return false;
      }

      // TagField, only compare if needed
      if (hasField && !tagField.isEquivalent(option.getTagField()))
      {
         // Reached only when both options have a field, so an option with hasField set is expected
         // to hold a tagField.
         log.debug("QuestionMultipleOption.isEquivalent(): false (tagFields equivalency)");
         return false;
      }

      // Other than tag field -- check if 'OTHER' field has been moved
      if (!checkOtherField(option.getText()))
         return false;

      return true;
	}


	public boolean checkOtherField(String text2)
   {
      if (text2==null || text2.equals("<@empty@>") ||
             (!getHasField()))
         return true;

      // If this option's own text has no tag, text2 is not checked at all.
      if (getText().indexOf(QuestionMultipleOption.OTHER_FIELD_TAG) >= 0)
      {
         // Check for tagfield existence and ending position
         int l = text2.indexOf(QuestionMultipleOption.OTHER_FIELD_TAG);
         // check first for existence:
         if (l<0)
         {
            log.debug("QuestionMultipleOption.checkOtherFieldEquivalent(): DON'T MATCH, missing other tagfield ");
            return false;
         }
         // check ending position
         if (text2.length()!= (l+QuestionMultipleOption.OTHER_FIELD_TAG.length()))
         {
            log.debug("QuestionMultipleOption.checkOtherFieldEquivalent(): DON'T MATCH, other tagfield is not at the end of the text.");
            return false;
         }
      }
      return true;
   }


   public String getDataVar() {
	    return dataVar;
	}

	public void setDataVar(String dataVar) {
	    this.dataVar = dataVar;
	}


	public String getDataVarLabel() {
	    return dataVarLabel;
	}

	public void setDataVarLabel(String dataVarLabel) {
	    this.dataVarLabel = dataVarLabel;
	}

} // end of class QuestionMultipleOption
