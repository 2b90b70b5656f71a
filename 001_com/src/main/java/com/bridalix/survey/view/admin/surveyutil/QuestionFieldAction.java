/*
 * Base for the Struts admin actions that edit one input field of a survey question, where the
 * field is text, numeric, dropdown or image. A new field starts from populateFormEmpty.
 * prepareFormReturn refills default messages before the form is shown again. validateFieldInput
 * sends the form to the checker for its one field kind, which adds errors to an ActionMessages.
 * The dropdown helpers read, save and list reusable dropdowns through the SurveyResourceService
 * singleton. Every method reads or writes the same QuestionFieldForm, and user-facing defaults are
 * StringTable entries localized to the user's language with Util.getEncodedMessage.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.StatusMessage;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Superclass for all actions that implement question field operations.
 */
public abstract class QuestionFieldAction extends SurveyModifyAction {
    
    private static final int maxLabelLength = 255;
    /**
     * Upper bound on the characters in one dropdown value or label; validateDropdownField adds an
     * error when a value or label is longer than this, so 255 passes and 256 fails.
     */
    private static final int maxItemLength = 255;
    
    /**
     * Fills in localized defaults before the form is shown again, then reloads the reusable
     * dropdown list, so it needs the user's language and may throw whatever the dropdown listing
     * throws.
     */
    protected void prepareFormReturn(QuestionFieldForm form,
            User user) throws Exception {
        
        // Fill in default error messages for options that are off or have no message yet.
        final String language = user.getUserInfo().getLanguage();
        // The required, email and date messages are reset whenever the option is off or the
        // message is blank, so an enabled option with a blank message also gets the default.
        if (!form.getTextReq() || Utilities.isNullOrEmpty(
                form.getTextReqError())) {
            form.setTextReqError( Util.getEncodedMessage( 
                    StringTable.INSTANCE.get( 413008 ), language ) );
        }
        // For the limit options (min, max, multiple-choice, regular expression), nothing changes
        // while the option is on, so a blank message the user entered stays blank. A null limit
        // value becomes "" only when the option is off.
        if (!form.getTextMinOn()) {
            if (Utilities.isNullOrEmpty( form.getTextMinError() )) {
                form.setTextMinError( Util.getEncodedMessage( 
                        StringTable.INSTANCE.get( 413046 ), language ) );
            }
            if (form.getTextMin() == null) {
                form.setTextMin( "" );
            }
        }
        if (!form.getTextMaxOn()) {
            if (Utilities.isNullOrEmpty( form.getTextMaxError() )) {
                form.setTextMaxError( Util.getEncodedMessage( 
                        StringTable.INSTANCE.get( 413089 ), language ) );
            }
            if (form.getTextMax() == null) {
                form.setTextMax( "" );
            }
        }
        if (!form.getTextEmail() || Utilities.isNullOrEmpty( form.getTextEmailError() )) {
            form.setTextEmailError( Util.getEncodedMessage( 
                    StringTable.INSTANCE.get( 413132 ), language ) );
        }
        if (!form.getTextDate() || Utilities.isNullOrEmpty( form.getTextDateError() )) {
            form.setTextDateError( Util.getEncodedMessage( 
                    StringTable.INSTANCE.get( 413167 ), language ) );
        }
        if (!form.getTextMCOn()) {
            if (Utilities.isNullOrEmpty( form.getTextMCError() )) {
                form.setTextMCError( Util.getEncodedMessage( 
                        StringTable.INSTANCE.get( 413201 ), language ) );
            }
            if (form.getTextMC() == null) {
                form.setTextMC( "" );
            }
        }
        if (!form.getTextREOn()) {
            if (Utilities.isNullOrEmpty( form.getTextREError() )) {
                form.setTextREError( Util.getEncodedMessage( 
                        StringTable.INSTANCE.get( 413242 ), language ) );
            }
            if (form.getTextRE() == null) {
                form.setTextRE( "" );
            }
        }
        if (!form.getNumReq() || Utilities.isNullOrEmpty( form.getNumReqError() )) {
            form.setNumReqError( Util.getEncodedMessage( 
                    StringTable.INSTANCE.get( 413322 ), language ) );
        }
        if (!form.getNumMinOn()) {
            if (Utilities.isNullOrEmpty( form.getNumMinError() )) {
                form.setNumMinError( Util.getEncodedMessage( 
                        StringTable.INSTANCE.get( 413365 ), language ) );
            }
            if (form.getNumMin() == null) {
                form.setNumMin( "" );
            }
        }
        if (!form.getNumMaxOn()) {
            if (Utilities.isNullOrEmpty( form.getNumMaxError() )) {
                form.setNumMaxError( Util.getEncodedMessage( 
                        StringTable.INSTANCE.get( 413401 ), language ) );
            }
            if (form.getNumMax() == null) {
                form.setNumMax( "" );
            }
        }
        if (!form.getDdReq() || Utilities.isNullOrEmpty( form.getDdReqError() )) {
            form.setDdReqError( Util.getEncodedMessage( 
                    StringTable.INSTANCE.get( 413437 ), language ) );
        }
        // Always runs last, so a returning form lists the current bank of dropdowns even when no
        // message above changed.
        setReusableDropdowns( form, user, language );
    }
    
    /**
     * Resets every field setting for a brand-new field. The text kind is the default, all limits
     * are blank, and every error message is the localized default. Unlike prepareFormReturn, it
     * also fills the numeric format message (setNumError).
     */
    protected void populateFormEmpty( QuestionFieldForm form,
        User user, Survey survey ) throws Exception {
        
        final String language = user.getUserInfo().getLanguage();
        // Piping support depends on the survey, which is why this method needs the Survey while
        // prepareFormReturn does not.
        form.setPipingEnabled( Util.isPipingEnabled( survey ) );
        form.setNewFieldName( "" );
        form.setOldFieldName( "" );
        form.setIsText( true );  
        form.setBgColor( "" );  
        // Text and numeric display sizes start from the same StringTable entry.
        form.setTextFieldSize( StringTable.INSTANCE.get( 185034 ) );
        form.setTextReqError( "" );
        form.setTextMin( "" );  
        form.setTextMax( "" );  
        form.setDatePattern( "" );
        form.setTextMC( "" );
        form.setTextRE( "" );
        form.setTextReqError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413008 ), language ) );
        form.setTextMinError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413046 ), language ) );
        form.setTextMaxError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413089 ), language ) );
        form.setTextEmailError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413132 ), language ) );
        form.setTextDateError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413167 ), language ) );
        form.setTextMCError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413201 ), language ) );
        form.setTextREError( Util.getEncodedMessage( 
                StringTable.INSTANCE.get( 413242 ), language ) );

        // Type 1 makes validateNumericField check limits with Util.isLong; any other value
        // switches it to Util.isDouble.
        form.setNumType( 1 );  // Integer.
        form.setNumFieldSize( StringTable.INSTANCE.get( 185034 ) );
        form.setNumMin( "" );  
        form.setNumMax( "" );  
        form.setNumError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413278 ), language ) );
        form.setNumReqError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413322 ), language ) );
        form.setNumMinError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413365 ), language ) );
        form.setNumMaxError( Util.getEncodedMessage( 
            StringTable.INSTANCE.get( 413401 ), language ) );

        form.setDdLabel( "" );
        form.setDdItems( "" );
        form.setDdReqError( Util.getEncodedMessage(
            StringTable.INSTANCE.get( 413437 ), language ));
        form.setDdSaveName( "" );
        // Loads the bank of saved dropdowns so the empty form can offer one to copy.
        setReusableDropdowns( form, user, language );
        
        form.setLabel( "" );
        form.setLabelColor( "" );
        form.setImage( "" );
    }

    /**
     * Returns an empty ActionMessages when the input is acceptable. Only the first set kind flag
     * is checked, in the order text, numeric, dropdown, image, and a form with no flag set returns
     * no errors. The question argument is not read here.
     */
    protected ActionMessages validateFieldInput( QuestionFieldForm form,
        Question question, String fieldName ) {
        
        // Check the validity of the input.
        ActionMessages errors = new ActionMessages();
        if (form.getIsText()) {
            validateTextField( form, errors, fieldName );
        } else if (form.getIsNumeric()) {
            validateNumericField( form, errors, fieldName );
        } else if (form.getIsDropdown()) {
            validateDropdownField( form, errors, fieldName );
        } else if (form.getIsImage()) {
            validateImageField( form, errors, fieldName );
        }
        return errors;
    }
    
    /**
     * An image field only needs a non-blank image value. The error text is built by substituting
     * fieldName into a StringTable template.
     */
    private void validateImageField( QuestionFieldForm form,
            ActionMessages errors, String fieldName ) {

        final String image = form.getImage();
        if (Utilities.isNullOrEmpty( image )) {
            final String placeholderStr = 
                Utilities.substitute( StringTable.INSTANCE.get( 362422 ), fieldName );
            addPropertyMessage( errors, StringTable.INSTANCE.get( 389472 ),
                (Object) placeholderStr, StringTable.INSTANCE.get( 413002 ) );
        }
    }
    
    /**
     * Each enabled option is checked on its own, so one submission can collect several errors. For
     * example, min on, textMin "abc" and a blank min message add both the not-a-positive-int error
     * and the missing-message error.
     */
    protected void validateTextField( QuestionFieldForm form,
        ActionMessages errors, String fieldName ) {

        // Check the display size.
        if (!Util.isPositiveInt( form.getTextFieldSize(), false )) {
            addReversedMessage( errors, StringTable.INSTANCE.get( 412616 ), StringTable.INSTANCE.get( 412866 ) );
        }
        
        // Check the minimum character count.
        if (form.getTextMinOn()) {
            final String subStr = form.getTextMin();
            // A blank limit gives the "missing" error and a non-numeric one the format error,
            // never both, because of the else-if.
            if (Utilities.isNullOrEmpty( subStr )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 412675 ), StringTable.INSTANCE.get( 391093 ), StringTable.INSTANCE.get( 412880 ), fieldName );
            } else if (!Util.isPositiveInt( subStr, false )) {
                addReversedMessage( errors, StringTable.INSTANCE.get( 412719 ), StringTable.INSTANCE.get( 412880 ) );
            }
            // The message check does not depend on the limit value, so it can fire alongside
            // either limit error.
            if (Utilities.isNullOrEmpty( form.getTextMinError() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391093 ), StringTable.INSTANCE.get( 412888 ), fieldName );
            }
        }
        
        // Check the character maximum.
        if (form.getTextMaxOn()) {
            final String subStr = form.getTextMax();
            if (Utilities.isNullOrEmpty( subStr )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 412675 ), StringTable.INSTANCE.get( 391127 ), StringTable.INSTANCE.get( 412901 ), fieldName );
            } else if (!Util.isPositiveInt( subStr, false )) {
                addReversedMessage( errors, StringTable.INSTANCE.get( 412796 ), StringTable.INSTANCE.get( 412901 ) );
            }
            if (Utilities.isNullOrEmpty( form.getTextMaxError() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391127 ), StringTable.INSTANCE.get( 412909 ), fieldName );
            }
        }
        
        // Check that there are error message where appropriate.
        if (form.getTextReq() && Utilities.isNullOrEmpty( form.getTextReqError() )) {
            addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391077 ), StringTable.INSTANCE.get( 412922 ), fieldName );
        }
        if (form.getTextEmail() && Utilities.isNullOrEmpty( form.getTextEmailError() )) {
            addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391161 ), StringTable.INSTANCE.get( 412935 ), fieldName );
        }
        if (form.getTextDate() && Utilities.isNullOrEmpty( form.getTextDateError() )) {
            addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391174 ), StringTable.INSTANCE.get( 412950 ), fieldName );
        }
        // Multiple-choice and regular-expression contents are checked only for presence here;
        // their syntax is not examined in this class.
        if (form.getTextMCOn()) {
            if (Utilities.isNullOrEmpty( form.getTextMC() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 412675 ), StringTable.INSTANCE.get( 391186 ), StringTable.INSTANCE.get( 412964 ), fieldName );
            }                
            if (Utilities.isNullOrEmpty( form.getTextMCError() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391186 ), StringTable.INSTANCE.get( 412971 ), fieldName );
            }
        }
        if (form.getTextREOn()) {
            if (Utilities.isNullOrEmpty( form.getTextRE() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 412675 ), StringTable.INSTANCE.get( 391218 ), StringTable.INSTANCE.get( 412983 ), fieldName );
            }                
            if (Utilities.isNullOrEmpty( form.getTextREError() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391218 ), StringTable.INSTANCE.get( 412990 ), fieldName );
            }
        }
    }

    /**
     * Same pattern as validateTextField. The display size uses isPositiveInt with true, and the
     * general numeric message is always required, even when no option is on.
     */
    protected void validateNumericField( QuestionFieldForm form, 
        ActionMessages errors, String fieldName ) {
        
        // Check the display size.
        if (!Util.isPositiveInt( form.getNumFieldSize(), true )) {
            addReversedMessage( errors, StringTable.INSTANCE.get( 412616 ), StringTable.INSTANCE.get( 412641 ) );
        }
        
        // Check that there is an error message.
        if (Utilities.isNullOrEmpty( form.getNumError() )) {
            addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 411101 ), StringTable.INSTANCE.get( 412654 ), fieldName );
        }
        if (form.getNumReq() && Utilities.isNullOrEmpty( form.getNumReqError() )) {
            addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391077 ), StringTable.INSTANCE.get( 412663 ), fieldName );
        }
        
        // Check that the minima and maxima represent correct numbers and are
        // of the correct type.
        final int numType = form.getNumType();
        if (form.getNumMinOn()) {
            final String subStr = form.getNumMin();
            if (Utilities.isNullOrEmpty( subStr )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 412675 ), StringTable.INSTANCE.get( 391245 ), StringTable.INSTANCE.get( 412712 ), fieldName );
            } else if (numType == 1 ) {  // integer
                if (!Util.isLong( subStr, true )) {
                    addReversedMessage( errors, StringTable.INSTANCE.get( 412719 ), StringTable.INSTANCE.get( 412712 ) );
                }
            } else if (!Util.isDouble( subStr, true )) {
                addReversedMessage( errors, StringTable.INSTANCE.get( 412748 ), StringTable.INSTANCE.get( 412712 ) );
            }
            if (Utilities.isNullOrEmpty( form.getNumMinError() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391245 ), StringTable.INSTANCE.get( 412777 ), fieldName );
            }
        }
        // No comparison between min and max is made here; each limit is checked only by itself.
        if (form.getNumMaxOn()) {
            final String subStr = form.getNumMax();
            if (Utilities.isNullOrEmpty( subStr )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 412675 ), StringTable.INSTANCE.get( 391262 ), StringTable.INSTANCE.get( 412789 ), fieldName );
            } else if (numType == 1) {  // integer
                if (!Util.isLong( subStr, true )) {
                    addReversedMessage( errors, StringTable.INSTANCE.get( 412796 ), StringTable.INSTANCE.get( 412789 ) );
                }
            } else if (!Util.isDouble( subStr, true )) {
                addReversedMessage( errors, StringTable.INSTANCE.get( 412825 ), StringTable.INSTANCE.get( 412789 ) );
            }
            if (Utilities.isNullOrEmpty( form.getNumMaxError() )) {
                addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391262 ), StringTable.INSTANCE.get( 412854 ), fieldName );
            }
        }
    }
    
    protected void validateDropdownField( QuestionFieldForm form, 
        ActionMessages errors, String fieldName ) {
        
        // Validate the dropdown items.
        final String items = form.getDdItems();
        // A null list or a list that is only blanks gives a single error and skips the per-item
        // loop.
        if (items == null || items.trim().equals( "" )) {
            addReversedMessage( errors, StringTable.INSTANCE.get( 412467 ), StringTable.INSTANCE.get( 412496 ) );
        } 
        else {
            // The HTML check covers the whole items text at once, so it adds at most one error
            // however many lines contain such characters.
            if (Util.containsHtmlCharacters( items )) {
                addReversedMessage( errors, StringTable.INSTANCE.get( 412510 ), StringTable.INSTANCE.get( 412496 ) );
            }
            // Blank tokens are skipped and each token is trimmed before it is split.
            final StringTokenizer stValues = 
                new StringTokenizer( items, StringTable.INSTANCE.get( 68806 ) );
            // Each item may hold a value and a label split by this separator.
            final String equal = SystemGlobals.getFieldSeparator();
            while (stValues.hasMoreTokens()) {
                final String line = stValues.nextToken().trim();
                if (!line.equals( "" )) {
                    String value = line;
                    String label = line;
                    // Only a separator after the first character splits the line. If the separator
                    // is at index 0, or is absent, the whole line serves as both value and label.
                    // With separator S, the line "xSy" gives value "x" and label "y". The value is
                    // not trimmed again, so spaces before S stay in it.
                    int sepIndex = line.indexOf( equal );
                    if (sepIndex > 0) {
                        value = line.substring( 0, sepIndex );
                        label = line.substring( sepIndex + equal.length() ).trim();
                    }
                    if (value.length() > maxItemLength) {
                        addPropertyArrayMessage( errors, StringTable.INSTANCE.get( 280244 ),
                            new String[] { value, StringTable.INSTANCE.get( 280268 ) },
                            StringTable.INSTANCE.get( 412496 ) );
                        // The loop stops at the first item that is too long, so at most one length
                        // error is added however many items exceed maxItemLength.
                        break;
                    }
                    if (label.length() > maxItemLength) {
                        addPropertyArrayMessage( errors, StringTable.INSTANCE.get( 280244 ),
                            new String[] { label, StringTable.INSTANCE.get( 280268 ) },
                            StringTable.INSTANCE.get( 412496 ) );
                        break;
                    }
                }
            }
        }

        // Validate the name of a fresh save.
        
        final String saveName = form.getDdSaveName();
        if (!Utilities.isNullOrEmpty( saveName )) {
            if (Util.containsHtmlCharacters( saveName )) {
                addReversedMessage( errors, StringTable.INSTANCE.get( 412552 ), StringTable.INSTANCE.get( 412594 ) );
            }
        }
            
        // Check that there is a required error message if one should be set.
        
        if (form.getDdReq() && Utilities.isNullOrEmpty( form.getDdReqError() )) {
            addUtilisedMessage( errors, StringTable.INSTANCE.get( 411739 ), StringTable.INSTANCE.get( 391077 ), StringTable.INSTANCE.get( 412605 ), fieldName );
        }
    }
    
    /**
     * Adds one error for each of the three forbidden strings that appears anywhere in inString, so
     * a string with two of them yields two errors. inString must not be null, since indexOf is
     * called on it directly. nextField is not read.
     */
    protected void checkForbiddenChars( ActionMessages errors, 
        String inString, String fieldName, String nextField ) {
        
        final String forbidden[] = {
            StringTable.INSTANCE.get( 376058 ),
            StringTable.INSTANCE.get( 375939 ),
            StringTable.INSTANCE.get( 412442 ),
        };
        for (int i = 0; i < forbidden.length; i++) {
            final String bad = forbidden[ i ];
            if (inString.indexOf( bad ) >= 0) {
                addPropertyMessage( errors, StringTable.INSTANCE.get( 412446 ),
                    (Object) bad, fieldName );  
            }
        }
    }
    
    /**
     * Saves the dropdown under the form's save name only when one was given, so calling this with
     * a blank name does nothing.
     */
    protected void saveReusableDropdown( QuestionFieldForm form, User user ) {
        final String saveName = form.getDdSaveName();
        if (Utilities.isNullOrEmpty( saveName )) {
            return;
        }
        final Dropdown dropdown = new Dropdown();
        dropdown.setSortOn( form.getDdSortOn() );
        // Items are parsed with the same field separator that validateDropdownField used to split
        // value and label, so validated text and stored items match.
        dropdown.setDropdownItems( form.getDdItems(), SystemGlobals.getFieldSeparator() );
        dropdown.setDropdownLabel( form.getDdLabel() );
        // Banked dropdowns are always stored with size 1, single selection and the in-bank flag,
        // whatever the form says, and only sort order, items and label come from the form.
        dropdown.setDropdownSize( 1 );
        dropdown.setMultipleOn( false );
        dropdown.setInBank( true );
        dropdown.setDropdownName( saveName );
        
        // A failed save does not stop the caller. It is logged and reported to the user as a
        // status message (code 2, with the save name as argument) through
        // UserManager.onListItemChanged.
        try {
            SurveyResourceService.getInstance().addDropdown( user, dropdown );
        } catch (Exception e) {
            Utilities.logError( user, e, StringTable.INSTANCE.get( 412346 ) );
            final String[] args = new String[] { saveName };
            final StatusMessage r = new StatusMessage( 2, StringTable.INSTANCE.get( 412422 ), args );
            UserManager.onListItemChanged( user.getUserId(), r );
        }
    }

    /**
     * Returns true only when the form names a dropdown id above zero and the service finds it. In
     * that case the sort flag, label and items are copied into the form; otherwise the form is
     * left unchanged.
     */
    protected boolean copyReusableDropdown( QuestionFieldForm form, User user ) {
        try {
            long dropdownId = form.getDropdownId();
            if (dropdownId <= 0) {
                return false;
            }
            Dropdown dropdown =
                SurveyResourceService.getInstance().getDropdown( user, dropdownId );
            if (dropdown == null) {
                return false;
            }
            form.setDdSortOn( dropdown.getSortOn() );
            // Label and items are passed through Util.getEncodedString before reaching the form,
            // and the items are joined with the same field separator that validation and saving
            // split on.
            form.setDdLabel( Util.getEncodedString( dropdown.getDropdownLabel() ) );
            form.setDdItems( Util.getEncodedString( 
                dropdown.getDropdownItems( SystemGlobals.getFieldSeparator() ) ) );
            return true;
            
        } catch (Exception e) {
            Utilities.logError( user, e, StringTable.INSTANCE.get( 412303 ) );
        }
        return false;
    }
    
    /**
     * Unlike the save and copy helpers, this one does not catch exceptions; a failed listing
     * propagates to the caller.
     */
    protected void setReusableDropdowns( QuestionFieldForm form, 
        User user, String language ) throws Exception {
        
        final ArrayList list = 
            SurveyResourceService.getInstance().listDropdowns( user, 1 );
        
        // When there is nothing to offer, only the label is set to a localized message and
        // setDdList is not called. A non-empty list clears the label so the page shows the list
        // instead.
        if (list == null || list.size() == 0) {
            form.setDdListLabel( Util.getEncodedMessage( 
                StringTable.INSTANCE.get( 403989 ), language ) );
        } else {
            form.setDdListLabel( "" );
            form.setDdList( list );
        }
    }
    
    /**
     * Sets the resource name to the form's own question number as text, so question 3 gives "3",
     * and turns on the exit confirmation. The questionNo argument is not read.
     */
    protected void populateSuperForm( ActionMapping mapping, AdminActionForm form, 
        HttpServletRequest request, HttpServletResponse response, 
        int questionNo ) throws Exception {
        
        final QuestionFieldForm qForm = (QuestionFieldForm) form;
        qForm.setResourceName( "" + qForm.getQuestionNo() );
        qForm.setConfirmExit( true );
    }
    
}
