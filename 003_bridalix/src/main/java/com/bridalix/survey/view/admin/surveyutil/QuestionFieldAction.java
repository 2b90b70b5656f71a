/*
 * Builds and checks the admin form used to add or edit a single survey question field, which can
 * be text, numeric, dropdown or image. When a field is added, populateFormEmpty seeds the form
 * with defaults. When the form comes back after an error or warning, prepareFormReturn fills in
 * whatever is missing. Before saving, validateFieldInput sends the form to one per-type validator,
 * and each validator adds keyed messages to a shared ActionMessages. Reusable dropdowns go through
 * ResourceManager: they can be saved to the bank, copied from it into the form, or listed on the
 * form for selection.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.ValidationMessage;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * An abstract base for actions that deal with adding new fields and editing existing ones.
 */

abstract public class QuestionFieldAction extends SurveyModifyAction {
   
   // Input validation limits
   private static final int MAX_TEXT_LENGTH = 255;   
   /**
    * Upper bound on the character length of each dropdown item's text and of its value, checked
    * separately in validateDropdownField.
    */
   private static final int MAX_DROPDOWN_ITEM_LENGTH = 255;
   
   //-------------------------------------------------------------------------
   // Protected methods
   //-------------------------------------------------------------------------

   /**
    * Initializes the specified <code>form</code> with values needed particularly for a subsequent
    * return from an error or a warning condition. The form might have been populated fully or only
    * partially by the user and in particular missing values need to be supplied to provide the
    * screen with the proper default rendering.
    * @param form the form to initialize
    * @param user the user
    */
   
   protected void prepareFormReturn(QuestionFieldForm form, User2 user) {
      // Special treatment for matrix cell
      if (form.getIsMatrixCell()) {
         // A matrix cell has no question name of its own, so its title is built from the localized
         // cell label, the column letters and a one-based row number; for example, rowPos 0 is
         // shown as row 1.
         form.setResourceName(Utilities.getMessage("matrix.cell.title", user.getPreferences().getLanguage())
            + " " + Utilities.toColumnLetters(form.getColPos(), true) + (form.getRowPos()+1));
      }
      // Each block below puts a default localized message back only where the form lacks one, so
      // the page always has text to show even when the user cleared it or never filled it in.
      String language = user.getPreferences().getLanguage();
      // Text
      if(!form.getTextReq() || Utilities.isNullOrEmpty(form.getTextReqError()))
         form.setTextReqError(Util.getEncodedMessage("question.defaultErrorMessage.required", language));
      // When the min-length check is off, a blank error message is replaced and a null limit
      // becomes an empty string, so the page renders an empty box instead of failing on null. A
      // message the user typed is kept.
      if (!form.getTextMinOn()) {
         if (Utilities.isNullOrEmpty(form.getTextMinError()))
             form.setTextMinError(Util.getEncodedMessage("question.defaultErrorMessage.minTextLength", language));
         if (form.getTextMin() == null) form.setTextMin("");
      }
      // Same rule as the min-length block: when the max-length check is off, only a missing
      // message or a null limit is filled in.
      if (!form.getTextMaxOn()) {
         if (Utilities.isNullOrEmpty(form.getTextMaxError()))
            form.setTextMaxError(Util.getEncodedMessage("question.defaultErrorMessage.maxTextLength", language));
         if (form.getTextMax()== null) form.setTextMax("");
      }
      // Unlike the min and max blocks, when the email check is off the default message replaces
      // any message the user typed, not just an empty one.
      if(!form.getTextEmail() || Utilities.isNullOrEmpty(form.getTextEmailError()))
          form.setTextEmailError(Util.getEncodedMessage("question.defaultErrorMessage.email", language));
      if(!form.getTextDate() || Utilities.isNullOrEmpty(form.getTextDateError()))
         form.setTextDateError(Util.getEncodedMessage("question.defaultErrorMessage.date", language));
      // Fills in the must-contain message and value only when that check is off, following the
      // same rule as min and max.
      if (!form.getTextMCOn()) {
         if(Utilities.isNullOrEmpty(form.getTextMCError()))
            form.setTextMCError(Util.getEncodedMessage("question.defaultErrorMessage.mustContain", language));
         if(form.getTextMC()==null) form.setTextMC("");
      }
      if (!form.getTextREOn()) {
         if(Utilities.isNullOrEmpty(form.getTextREError()))
            form.setTextREError(Util.getEncodedMessage("question.defaultErrorMessage.regexp", language));
         if(form.getTextRE()==null) form.setTextRE("");
      }
      // Numeric
      if(!form.getNumReq() || Utilities.isNullOrEmpty(form.getNumReqError()))
         form.setNumReqError(Util.getEncodedMessage("numeric.defaultErrorMessage.answerRequired", language));
      // The numeric min and max checks follow the text min/max pattern: when a check is off, a
      // missing message gets the default and a null limit becomes an empty string.
      if (!form.getNumMinOn()) {
         if(Utilities.isNullOrEmpty(form.getNumMinError()))
            form.setNumMinError(Util.getEncodedMessage("numeric.defaultErrorMessage.minimum", language));
         if(form.getNumMin()==null) form.setNumMin("");
      }
      if (!form.getNumMaxOn()) {
         if(Utilities.isNullOrEmpty(form.getNumMaxError()))
            form.setNumMaxError(Util.getEncodedMessage("numeric.defaultErrorMessage.maximum", language));
         if(form.getNumMax()==null) form.setNumMax("");
      }
      // Automatic value
      if (!Utilities.isNullOrEmpty(form.getFormula())) {
         // The formula switch is derived from the formula text rather than taken from the
         // submitted flag. Any non-empty formula turns it on, and an empty or null formula is
         // stored as "" with the switch off.
         form.setFormulaOn(true);
      } else {
         form.setFormula("");
         form.setFormulaOn(false);
      }
      // Dropdown
      if(!form.getDdReq() || Utilities.isNullOrEmpty(form.getDdReqError()))
         form.setDdReqError(Util.getEncodedMessage("question.defaultErrorMessage.ddRequired", language));
      // Reloads the list of bank dropdowns, because that list is not part of the submitted values.
      setReusableDropdowns(form, user, language);
   }

   /**
    * Populates the specified <code>form</code> with default values used when a field is newly added.
    * @param form the form
    * @param user the user
    * @param dmServices datamodel services
    */
   
   protected void populateFormEmpty(QuestionFieldForm form, User2 user, SurveyProxy dmServices) {
      // The defaults below make a new field a text field with a maximum length of 100, no minimum,
      // and all other checks off.
      String language = user.getPreferences().getLanguage();
      // Overall
      form.setPipingEnabled(Util.isPipingEnabled(dmServices));
      form.setNewFieldName("");
      form.setOldFieldName("");
      form.setIsText(true);	// default type
      form.setBgColor("");
      form.setHelpText("");
      form.setDataVar("");
      // Text
      form.setTextFieldSize("10");
      form.setTextReqError("");
      form.setTextMin("");
      form.setTextMax("100");
      form.setDatePattern("");
      form.setTextMC("");
      form.setTextRE("");
      // This call replaces the empty required-error message set a few lines above with the
      // localized default.
      form.setTextReqError(Util.getEncodedMessage("question.defaultErrorMessage.required", language));
      form.setTextMaxOn(true);
      form.setTextMinError(Util.getEncodedMessage("question.defaultErrorMessage.minTextLength", language));
      // The default max-length message has "..." replaced with "100" so that the message matches
      // the default limit set on textMax.
      form.setTextMaxError(StringUtils.replace(Util.getEncodedMessage("question.defaultErrorMessage.maxTextLength", 
            language), "...", "100"));
      form.setTextEmailError(Util.getEncodedMessage("question.defaultErrorMessage.email", language));
      form.setTextDateError(Util.getEncodedMessage("question.defaultErrorMessage.date", language));
      form.setTextMCError(Util.getEncodedMessage("question.defaultErrorMessage.mustContain", language));
      form.setTextREError(Util.getEncodedMessage("question.defaultErrorMessage.regexp", language));
      // Numeric
      form.setNumType(1);
      form.setNumFieldSize("10");
      form.setNumMin("");
      form.setNumMax("");
      form.setNumError(Util.getEncodedMessage("numeric.defaultErrorMessage.notAValidNumber", language));
      form.setNumReqError(Util.getEncodedMessage("numeric.defaultErrorMessage.answerRequired", language));
      form.setNumMinError(Util.getEncodedMessage("numeric.defaultErrorMessage.minimum", language));
      form.setNumMaxError(Util.getEncodedMessage("numeric.defaultErrorMessage.maximum", language));
      // Dropdown
      form.setDdLabel("");
      form.setDdItems("");
      form.setDdReqError(Util.getEncodedMessage("question.defaultErrorMessage.ddRequired", language));
      form.setDdSaveName("");
      setReusableDropdowns(form, user, language);
      // Label	
      form.setLabel("");
      form.setLabelColor("");
      // Image
      form.setImage("");
   }

   /**
    * Validates the field the user is attempting to add.
    * @param form the form with values
    * @param question the question
    * @param language the language to use for translating error messages
    * @return the validation messages found
    */

   protected ActionMessages validateFieldInput(QuestionFieldForm form, Question question, String language) {
      // Only one validator runs, and the order of the checks below decides which. A form flagged
      // as both text and numeric is checked only as text, and a form with none of the four flags
      // returns an empty set of messages.
      ActionMessages errors = new ActionMessages();

      if (form.getIsText())
         validateTextField(form, errors, language);
      else if (form.getIsNumeric())
         validateNumericField(form, errors, language);
      else if (form.getIsDropdown())
         validateDropdownField(form, errors, language);
      else if (form.getIsImage())
         validateImageField(form, errors, language);
      
      return errors;
   }

   /**
    * Only checks that an image has been chosen. The error names the localized word for image and
    * is attached to the "image" property.
    */
   private void validateImageField(QuestionFieldForm form, ActionMessages errors, String language) {
	   
	   // Image must be selected
	   
	   if (Utilities.isNullOrEmpty(form.getImage()))
		   addFieldError(errors, "global.error.requiredInput", Utilities.getMessage("global.image", language), "image");

   }

   protected void validateTextField(QuestionFieldForm form, ActionMessages errors, String language) {
      // Holds
      String min, max;
      // Field size
      if (!Util.isPositiveInt(form.getTextFieldSize(), false))
         addFieldError(errors, "question.error.fieldSize", "textFieldSize");
      // Min length
      if (form.getTextMinOn()) {
         // When minimum length is on, the value must be present and pass Util.isPositiveInt, and
         // its own error message must not be empty. Each failure adds a separate message.
         min = form.getTextMin();
         if (Utilities.isNullOrEmpty(min))
            addFieldErrorKeyParam(errors, "question.error.missingComparingValue", "question.validation.minTextLength", "textMin", language);
         else if (!Util.isPositiveInt(min, false))
            addFieldError(errors, "question.error.invalidMinInt", "textMin");
         if (Utilities.isNullOrEmpty(form.getTextMinError()))
            addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "question.validation.minTextLength", "textMinError", language);
      }
      // Max length
      if (form.getTextMaxOn()) {
         max = form.getTextMax();
         // A missing max value adds only the missing-value message. A present value goes through
         // both checks below.
         if (Utilities.isNullOrEmpty(max)) {
            addFieldErrorKeyParam(errors, "question.error.missingComparingValue", "question.validation.maxTextLength", "textMax", language);
         } else {
            if (!Util.isPositiveInt(max, false))
               addFieldError(errors, "question.error.invalidMaxInt", "textMax");
            // The value is parsed again so that it can be compared with the 255 ceiling. For a
            // value such as "abc", the positive-int check above adds one message and this parse
            // adds a second, global.error.invalidNumber, through the catch below.
            try {
                if (255 < Integer.parseInt(max))
                   addFieldError(errors, "question.validation.maxTextLengthValue", "textMax");
            }
            catch(NumberFormatException nfe) {
                addFieldError(errors, "global.error.invalidNumber", "textMax");
            }
         }
         // The max-length error message is required only while the max-length check is on.
         if (Utilities.isNullOrEmpty(form.getTextMaxError()))
            addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "question.validation.maxTextLength", "textMaxError", language);
      }
      else if (!form.getTextEmail() && !form.getTextDate())
      {
          // NOTE: max is required unless this is an email or date field.
          addFieldError(errors, "question.validation.maxTextLengthRequired", "textMax");
      }
      // Type-based validation
      if (form.getTextReq() && Utilities.isNullOrEmpty(form.getTextReqError()))
         addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "global.required", "textReqError", language);
      // Email and date checks need only a non-empty error message, because they have no value to
      // compare.
      if (form.getTextEmail() && Utilities.isNullOrEmpty(form.getTextEmailError()))
         addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "global.email", "textEmailError", language);
      if (form.getTextDate() && Utilities.isNullOrEmpty(form.getTextDateError()))
         addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "global.date", "textDateError", language);
      // Must contain
      if (form.getTextMCOn()) {
         // Must-contain needs both the text to look for and a message. Either one missing adds its
         // own error.
         if (Utilities.isNullOrEmpty(form.getTextMC()))
            addFieldErrorKeyParam(errors, "question.error.missingComparingValue", "question.validation.mustContain", "textMC", language);
         if (Utilities.isNullOrEmpty(form.getTextMCError()))
            addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "question.validation.mustContain", "textMCError", language);
      }
      // Regular expression
      if (form.getTextREOn()) {
         // The pattern itself is not compiled here; only its presence and its error message are
         // checked.
         if (Utilities.isNullOrEmpty(form.getTextRE()))
            addFieldErrorKeyParam(errors, "question.error.missingComparingValue", "question.validation.regExp", "textRE", language);
         if (Utilities.isNullOrEmpty(form.getTextREError()))
            addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "question.validation.regExp", "textREError", language);
      }
   }

   protected void validateNumericField(QuestionFieldForm form, ActionMessages errors, String language) {
      // Holds
      String min, max;
      // Holds the numeric subtype, so that min and max are checked as longs when it is 1 and as
      // doubles otherwise.
      int numType;
      // Field size
      if (!Util.isPositiveInt(form.getNumFieldSize(), true))
         addFieldError(errors, "question.error.fieldSize", "numFieldSize");
      // Not-a-number error check
      if(Utilities.isNullOrEmpty(form.getNumError()))
         addFieldErrorKeyParam(errors, "question.error.missingErrorMsg",
               "numeric.validationMsg.notNumeric", "numError", language);
      // Required test
      if (form.getNumReq() && Utilities.isNullOrEmpty(form.getNumReqError()))
         addFieldErrorKeyParam(errors,
               "question.error.missingErrorMsg", "global.required", "numReqError", language);
      // Determine which validation this is for (1 = integer)
      numType = form.getNumType();
      // Min value
      if (form.getNumMinOn()) {
         // For an integer field, "2.5" fails the isLong check and is reported as an invalid
         // integer minimum. The same text would pass for a decimal field.
         min = form.getNumMin();
         if (Utilities.isNullOrEmpty(min))
            addFieldErrorKeyParam(errors, "question.error.missingComparingValue", "numeric.minValue", "numMin", language);
         else if (numType == 1) {
            if (!Util.isLong(min, true))
               addFieldError(errors, "question.error.invalidMinInt", "numMin");
         }
         else if (!Util.isDouble(min, true))
            addFieldError(errors, "question.error.invalidMinDec", "numMin");
         if (Utilities.isNullOrEmpty(form.getNumMinError()))
            addFieldErrorKeyParam(errors, "question.error.missingErrorMsg",
            "numeric.minValue", "numMinError", language);
      }
      // Max value
      if (form.getNumMaxOn()) {
         // The maximum is checked by the same rules as the minimum. Min and max are not compared
         // with each other here.
         max = form.getNumMax();
         if (Utilities.isNullOrEmpty(max))
            addFieldErrorKeyParam(errors, "question.error.missingComparingValue", "numeric.maxValue", "numMax", language);
         else if (numType == 1) {
            if (!Util.isLong(max, true))
               addFieldError(errors, "question.error.invalidMaxInt", "numMax");
         }
         else if (!Util.isDouble(max, true))
            addFieldError(errors, "question.error.invalidMaxDec", "numMax");
         if (Utilities.isNullOrEmpty(form.getNumMaxError()))
            addFieldErrorKeyParam(errors, "question.error.missingErrorMsg",
            "numeric.maxValue", "numMaxError", language);
      }
   }

   protected void validateDropdownField(QuestionFieldForm form, ActionMessages errors, String language) {
      // Retrieve the items
      String items = form.getDdItems();
      // A blank or whitespace-only item list is rejected, and the per-item checks are then
      // skipped.
      if (items == null || items.trim().equals("")) {
         addFieldError(errors, "dropdown.error.itemsRequired", "dropdownItems");
      }
      else {
         // Check if the text contains HTML characters
         if(Util.containsHtmlCharacters(items))
           addFieldError(errors, "dropdown.error.itemsContainHTMLCharacters", "dropdownItems");
         // Check the field separator
         StringTokenizer st = new StringTokenizer(items, "\n");
         // Each line of the item text is one item. A line may hold display text and a stored
         // value, split at the first occurrence of the system field separator.
         String separator = SystemGlobals.getFieldSeparator();
         while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            // Lines that are blank after trimming are skipped and are not counted as items.
            if (!item.equals("")) {
                String text = item, value = item;
                // Look for the separator
                int pos = item.indexOf(separator);
                // The split happens only when the separator comes after at least one character. A
                // separator at position 0 leaves the whole line as both text and value.
                if (pos > 0) {
                    // There's a field separator, assume there's also a value
                    text = item.substring(0, pos);
                    value = item.substring(pos + separator.length()).trim();
                }
                // Text and value are each limited to MAX_DROPDOWN_ITEM_LENGTH. The break stops the
                // scan at the first item that is too long, so at most one length error is reported
                // per list.
                if (text.length() > MAX_DROPDOWN_ITEM_LENGTH) {
                    addFieldError(errors, "global.error.textLength", new String[] { text, Integer.toString( MAX_DROPDOWN_ITEM_LENGTH) }, "dropdownItems");
                    break;
                }
                if (value.length() > MAX_DROPDOWN_ITEM_LENGTH) {
                    addFieldError(errors, "global.error.textLength", new String[] { value, Integer.toString( MAX_DROPDOWN_ITEM_LENGTH) }, "dropdownItems");
                    break;
                }
            }
         }
      }
      // Save name
      String savename = form.getDdSaveName();
      // The save name is optional. When given, it is checked only for HTML characters here, and
      // saveReusableDropdown uses it later as the bank entry's name.
      if (!Utilities.isNullOrEmpty(savename)) {
    	  if(Util.containsHtmlCharacters(savename))
    		  addFieldError(errors, "dropdown.error.nameContainsHTMLCharacters", "ddSaveName");
      }
      // Error message
      if (form.getDdReq() && Utilities.isNullOrEmpty(form.getDdReqError()))
         addFieldErrorKeyParam(errors, "question.error.missingErrorMsg", "global.required", "ddReqError", language);
   }

   /**
    * Adds one global.forbiddenChar error for each of the three marker sequences found in str, so
    * up to three errors may be added. str must not be null, because indexOf is called on it
    * directly.
    */
   protected void checkForbiddenChars(ActionMessages errors, String str, String property, String language) {
      String[] forbiddenChars = new String[] { // !!! Internationalize these somehow.
         "<<#", "#>>", "]]>"
      };
      for (int i = 0; i < forbiddenChars.length; i++) {
         String forbiddenChar = forbiddenChars[i];
         if (str.indexOf(forbiddenChar) >= 0)
            addFieldError(errors, "global.forbiddenChar", forbiddenChar, property);
      }
   }

   protected void saveReusableDropdown(QuestionFieldForm form, User2 user) {
      // Saving to the bank happens only when the user gave a save name; otherwise this method does
      // nothing.
      String saveName = form.getDdSaveName();
      if (Utilities.isNullOrEmpty(saveName)) return;
      // Fill in the object
      Dropdown dd = new Dropdown();
      dd.setSortOn(form.getDdSortOn());
      dd.setItemsFromText(form.getDdItems(), SystemGlobals.getFieldSeparator());
      dd.setDropdownLabel(form.getDdLabel());
      // Bank dropdowns saved from here are always single-select with a display size of 1, whatever
      // the question uses.
      dd.setDropdownSize(1);
      dd.setMultipleOn(false);
      dd.setDirty(true);
      // Whether the label or item text has been modified, this item requires saving
      dd.setName(saveName);
      // A failed save does not reach the caller. It is logged and then sent to the user as an
      // event message that names the dropdown, so the rest of the action continues.
      try {
         // Save the object
         ResourceManager.getInstance().createDropdown(user, dd);
      }
      catch (Exception e) {
         Utilities.logException(user, e,
               "QuestionFieldAction.saveReusableDropdown(): unable to save dropdown to bank");
         // Report the error to the user
         String[] params = new String[] {saveName };
         ValidationMessage vm = new ValidationMessage(2, "dropdown.error.save", params);
         UserManager.onUserEvent(user.getUserId(), vm);
      }
   }

   /**
    * Copies a reusable dropdown from the dropdown bank into the specified form.
    * @param form the form to copy to
    * @param user the user doing the operation
    * @return true if successful
    */

   protected boolean copyReusableDropdown(QuestionFieldForm form, User2 user) {
      // Returns false when no dropdown is selected (an id of zero or less), when the bank has no
      // entry with that id, or when the lookup throws. The form changes only on success.
      long id;
      Dropdown dd;
      boolean copied;
      try {
         id = form.getDropdownId();
         if (id <= 0) return false;
         dd = ResourceManager.getInstance().getDropdown(user, id);
         if (dd == null) return false;
         form.setDdSortOn(dd.getSortOn());
         // The label and the items are encoded before they go on the form, and the items are
         // joined with the same field separator that validateDropdownField and
         // saveReusableDropdown split on.
         form.setDdLabel(Util.getEncodedString(dd.getDropdownLabel()));
         form.setDdItems(Util.getEncodedString(dd.getItemsAsText(SystemGlobals.getFieldSeparator())));
         copied = true;
      }
      catch (Exception e) {
         Utilities.logException(user, e, "QuestionFieldAction.copyReusableDropdown()");
         copied = false;
      }
      return copied;
   }

   /**
    * Called from both prepareFormReturn and populateFormEmpty, so the dropdown selector is filled
    * on every render of the field page.
    */
   protected void setReusableDropdowns(QuestionFieldForm form, User2 user, String language) {
      // Retrieve the dropdown list
         ArrayList ddList = ResourceManager.getInstance().getDropdownList(user, 1);
      // The list is sorted before it goes on the form, so the bank dropdowns appear in a stable
      // order.
      Utilities.sortList(ddList, 0);
      // Set the values in the form
      if (ddList == null || ddList.size() == 0) {
         // When the bank is empty, the list label shows the localized "no items" text and
         // setDdList is not called, so the form keeps whatever list it held before.
         form.setDdListLabel(Util.getEncodedMessage("global.noItemsInList", language));
      }
      else {
         form.setDdListLabel("");
         form.setDdList(ddList);
      }
   }
   
   /**
    * Fills the header of the shared admin page for a question field. The resource name is the
    * form's own question number, not the questionNo argument.
    */
   @Override
   protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response,
         int questionNo)
   {
      QuestionFieldForm fieldForm = (QuestionFieldForm)form;
      fieldForm.setResourceName(""+fieldForm.getQuestionNo());
      // Turns on the exit confirmation for this page.
      fieldForm.setConfirmExit(true);
   }   
}
