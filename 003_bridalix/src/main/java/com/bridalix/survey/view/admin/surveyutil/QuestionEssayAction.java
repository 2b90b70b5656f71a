/*
 * Struts dispatch action for creating, editing, inserting and deleting the in-text elements (tag
 * fields) of one survey question. Every request first passes through execute, which checks the
 * survey's content type and two feature permissions, locks the survey, and then hands control to
 * the superclass to reach the named handler. The list, add and edit screens fill a
 * QuestionFieldForm; add and edit then save through saveField, which validates the input, finds or
 * creates a QuestionTagField, and rebuilds its validators from the form by field type. All changes
 * go into the question's temporary tag field list and its temporary validator map, which is keyed
 * by tag name. The populate* methods read those lists back into the form, mirroring the
 * add*Validators methods that write them.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Struts action class for editing question in-text element collection. Permission: feature access to edit question
 * screens and to question in-text elements. <br>
 * <br>
 * Session attributes: none <br>
 * <br>
 *
 */
public class QuestionEssayAction extends QuestionFieldAction
{
   /**
    * Forward names passed to prepareForward. The list screen is the default view, the add and edit
    * screens are returned to when validation fails, and every successful add, edit, insert and
    * delete ends on the copy-tag screen.
    */
   public static final String ESSAY_FIELD_LIST_SCREEN = "questionEssayList";
   public static final String ESSAY_FIELD_EDIT_SCREEN = "questionEssayEdit";
   public static final String ESSAY_FIELD_ADD_SCREEN = "questionEssayAdd";
   public static final String ESSAY_FIELD_COPY_TAG = "questionEssayCopyTag";

   /**
    * Values kept in the form's numType. NUM_TYPE_LONG selects long parsing, the long validator
    * slot and tag field type 4; any other value selects double parsing, the double slot and type
    * 5.
    */
   private static final int NUM_TYPE_LONG = 1;
   private static final int NUM_TYPE_DOUBLE = 2;

   /**
    * Runs before every dispatched handler, in a fixed order: content-type check, then both feature
    * permissions, then the lock. Any non-null forward from a check is returned at once, so a
    * refused request never takes the survey lock or reaches a handler.
    */
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);
      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      qfForm.setIsSimpleLayout(true);

      ActionForward fwd = checkModifySurveyByContentType(mapping, qfForm, req, resp, qfForm.getSurveyId(), false);
      if (fwd != null)
      {
         return fwd;
      }

      //check permission: edit question screens (34), question in-text elements (35)
      if (!AccessControl.hasPluginFeatureAccess(user, 34))
      {
         log.info(getLogStartText(user) + "does not have feature access to edit question screens");
         return prepareNoAccessPage(mapping, req, resp, qfForm);
      }
       if (!AccessControl.hasPluginFeatureAccess(user, 35))
       {
           log.info(getLogStartText(user) + "does not have question in-text elements feature access.");
           return prepareNoAccessPage(mapping, req, resp, qfForm);
       }
      long surveyId = qfForm.getSurveyId();
      SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
      // The lock is taken on the survey named by the form before dispatch, because the handlers
      // below change that survey's question lists in place.
      survey.acquireLock();
      return super.execute(mapping, form, req, resp);

   }

   /**
    * Default handler, which shows the list of in-text elements.
    */
   public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      return viewList(mapping, form, req, resp);
   }

   public ActionForward viewList(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);

      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      String currentLanguage = user.getPreferences().getLanguage();
      long surveyId = qfForm.getSurveyId();
      SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
      int qNo = qfForm.getQuestionNo();
      Question question = survey.getQuestionAt(qNo);
      // Refreshed before both the table and the field count read getTempTagFields, so the two come
      // from the same list.
      question.refreshTempLists();

      TableBean tb = TableListGenerator.getQuestionTags(question, currentLanguage);
      qfForm.setFieldCount(question.getTempTagFields().size());
      qfForm.setEssayFields(tb);

      ActionMessages errors = new ActionMessages();
      // Errors found by client-side script arrive in the form as a key plus two parameters and are
      // shown as a system error on the list screen. Both parameters are passed along even when
      // they are null.
      if (qfForm.getJsErrorKey() != null)
      {
         String param1 = qfForm.getJsErrorParam1();
         String param2 = qfForm.getJsErrorParam2();
         String[] errorArgs = new String[] { param1, param2 };
         addMessage(errors, "systemErrors", qfForm.getJsErrorKey(), errorArgs);
      }

      populateSuperForm(mapping, qfForm, req, resp, -1);

      if (log.isInfoEnabled())
      {
         log.info(getLogStartText(user) + "is viewing list of in-text elements in survey '" + survey.getSurveyName()
               + "' (id " + surveyId + "), question " + qNo);
      }

      return prepareForward(mapping, req, ESSAY_FIELD_LIST_SCREEN, errors, null);
   }

   /**
    * Starts from an empty form and marks it as new. The new-field flag later makes saveField and
    * copyReusableDropdown return to the add screen rather than the edit screen.
    */
   public ActionForward viewAddField(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);

      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      long surveyId = qfForm.getSurveyId();
      int qIndex = qfForm.getQuestionNo();
      SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
      populateFormEmpty(qfForm, user, survey);
      qfForm.setIsNewField(true);

      populateSuperForm(mapping, qfForm, req, resp, -2);

      if (log.isInfoEnabled())
      {
         log.info(getLogStartText(user) + "goes to add in-text element screen in survey '" + survey.getSurveyName()
               + "' (id " + surveyId + "), question " + qIndex);
      }

      return prepareForward(mapping, req, ESSAY_FIELD_ADD_SCREEN);
   }

   /**
    * Loads the element at the form's fieldIndex. populateFormEmpty sets the defaults first, and
    * populateFormFromField then overwrites them with the element's stored type, names and
    * validators.
    */
   public ActionForward viewEditField(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);

      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      long surveyId = qfForm.getSurveyId();
      SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
      int qIndex = qfForm.getQuestionNo();
      Question question = survey.getQuestionAt(qIndex);

      populateFormEmpty(qfForm, user, survey);
      populateFormFromField(qfForm, question);
      populateSuperForm(mapping, qfForm, req, resp, -3);

      if (log.isInfoEnabled())
      {
         log.info(getLogStartText(user) + "goes to edit in-text element screen in survey '" + survey.getSurveyName()
               + "' (id " + surveyId + "), question " + qIndex);
      }

      return prepareForward(mapping, req, ESSAY_FIELD_EDIT_SCREEN);
   }

   /**
    * Copies a reusable dropdown into the form and returns to the screen the user came from, chosen
    * by the form's new-field flag.
    */
   public ActionForward copyReusableDropdown(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);
      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      boolean ok = copyReusableDropdown(qfForm, user);
      if (!ok)
      {
         ActionMessages errors = new ActionMessages();
         addSystemWarningMessage(errors, "question.dropdown.notFound");
      }
      prepareFormReturn(qfForm, user);
      populateSuperForm(mapping, qfForm, req, resp, -3);
      String fwdName = (qfForm.getIsNewField()) ? ESSAY_FIELD_ADD_SCREEN : ESSAY_FIELD_EDIT_SCREEN;
      return prepareForward(mapping, req, fwdName);
   }

   /**
    * saveField returns a forward only when validation fails; null means the element was stored.
    * The tag string is then built from the trimmed new name, so the name age gives <<#age#>> for
    * the copy-tag screen.
    */
   public ActionForward addField(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);

      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      ActionForward fwd = saveField(mapping, qfForm, req, user);
      if (fwd != null)
      {
         return fwd;
      }
      qfForm.setTagToInsert("<<#" + qfForm.getNewFieldName() + "#>>");

      if (log.isInfoEnabled())
      {
         String logText = getLogStartText(user);
         log.info(logText + "has added in-text element " + qfForm.getTagToInsert() + " to question "
               + qfForm.getQuestionNo() + " in survey with id " + qfForm.getSurveyId());
      }

      return prepareForward(mapping, req, ESSAY_FIELD_COPY_TAG);
   }

   /**
    * Works like addField but also builds the tag for the old name, so both tags reach the copy-tag
    * screen. Renaming age to years gives the old tag <<#age#>> and the new tag <<#years#>>.
    */
   public ActionForward editField(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);

      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      ActionForward fwd = saveField(mapping, qfForm, req, user);
      if (fwd != null)
      {
         return fwd;
      }

      qfForm.setTagToInsert("<<#" + qfForm.getNewFieldName() + "#>>");
      qfForm.setOldTag("<<#" + qfForm.getOldFieldName() + "#>>");

      if (log.isInfoEnabled())
      {
         String logText = getLogStartText(user);
         log.info(logText + "has changed in-text element " + qfForm.getTagToInsert() + " in question "
               + qfForm.getQuestionNo() + " in survey with id " + qfForm.getSurveyId());
      }

      return prepareForward(mapping, req, ESSAY_FIELD_COPY_TAG);
   }

   /**
    * Changes nothing in the question. It only builds the tag string of an existing element picked
    * by fieldIndex in the temp tag list. An index outside that list makes ArrayList.get throw.
    */
   public ActionForward insertField(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);

      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      SurveyProxy survey = SurveyManager2.getSurvey(user, qfForm.getSurveyId());
      Question question = survey.getQuestionAt(qfForm.getQuestionNo());
      ArrayList tags = question.getTempTagFields();
      QuestionTagField field = (QuestionTagField) tags.get(qfForm.getFieldIndex());
      String iName = field.getTagString();
      qfForm.setTagToInsert("<<#" + iName + "#>>");

      if (log.isInfoEnabled())
      {
         String logText = getLogStartText(user);
         log.info(logText + "has inserted in-text element " + qfForm.getTagToInsert() + " in question "
               + qfForm.getQuestionNo() + " in survey '" + survey.getSurveyName() + "' (id " + qfForm.getSurveyId()
               + ")");
      }

      return prepareForward(mapping, req, ESSAY_FIELD_COPY_TAG);
   }

   /**
    * The name is read before the element is removed, because its validators are keyed by that
    * name. The tag to insert is set empty while the old tag holds the removed name, which is the
    * same pair that editField fills with the new and old tags.
    */
   public ActionForward deleteField(ActionMapping mapping, ActionForm form, HttpServletRequest req,
         HttpServletResponse resp)
   {
      User2 user = ActionUtil.getUser(req);

      QuestionFieldForm qfForm = (QuestionFieldForm) form;
      SurveyProxy survey = SurveyManager2.getSurvey(user, qfForm.getSurveyId());
      Question question = survey.getQuestionAt(qfForm.getQuestionNo());
      ArrayList tags = question.getTempTagFields();
      QuestionTagField field = (QuestionTagField) tags.get(qfForm.getFieldIndex());
      String iName = field.getTagString();

      tags.remove(qfForm.getFieldIndex());
      question.removeTempValidators(iName);
      qfForm.setTagToInsert("");
      qfForm.setOldTag("<<#" + iName + "#>>");

      if (log.isInfoEnabled())
      {
         String logText = getLogStartText(user);
         log.info(logText + "has removed in-text element " + qfForm.getOldTag() + " in question "
               + qfForm.getQuestionNo() + " in survey '" + survey.getSurveyName() + "' (id " + qfForm.getSurveyId()
               + ")");
      }

      return prepareForward(mapping, req, ESSAY_FIELD_COPY_TAG);
   }

   /**
    * Reverse of saveField: reads the element's type, and its validator list from the temp
    * validator map keyed by tag name, back into the form's flags and values.
    */
   private void populateFormFromField(QuestionFieldForm qfForm, Question question)
   {
      // populate: common field fields
      qfForm.setIsNewField(false);
      ArrayList tags = question.getTempTagFields();
      QuestionTagField field = (QuestionTagField) tags.get(qfForm.getFieldIndex());
      String iName = field.getTagString();
      // The names are HTML-encoded for display. Old and new names start out equal, so saving sees
      // no rename unless the user edits the name.
      qfForm.setNewFieldName(Util.htmlEncode(iName));
      qfForm.setOldFieldName(Util.htmlEncode(iName));
      qfForm.setDataVar(Util.getEncodedString(field.getDataVar()));

      Map vMap = question.getTempValidatorMap();
      // When the map has no entry for the name this gives null, and each populate method treats
      // null as meaning there are no validators.
      List list = (ArrayList) vMap.get(iName);

      // All four type flags are cleared first so that only the matching branch below sets one. A
      // type outside the five cases leaves all four flags false.
      qfForm.setIsText(false);
      qfForm.setIsNumeric(false);
      qfForm.setIsDropdown(false);
      qfForm.setIsCheckbox(false);
      // tag field types: 1 dropdown, 2 checkbox, 3 text, 4 numeric long, 5 numeric double
      switch (field.getTagFieldType())
      {
      case QuestionTagField.TEXT:
         populateTextFields(qfForm, field, list);
         break;
      case QuestionTagField.NUMERIC_INT:
         populateNumericFields(qfForm, field, list, NUM_TYPE_LONG);
         break;
      case QuestionTagField.NUMERIC_DEC:
         populateNumericFields(qfForm, field, list, NUM_TYPE_DOUBLE);
         break;
      case QuestionTagField.DROPDOWN:
         populateDropdownFields(qfForm, field, list);
         break;
      case QuestionTagField.CHECKBOX:
         qfForm.setIsCheckbox(true);
         break;
      }
   }

   /**
    * Sets only the options whose validators are present. Each validator type refills the same form
    * setting that addTextValidators builds it from: type 10 refills the minimum with its long
    * value, type 6 the maximum, and types 19, 23 and 27 their text value. Any other type is
    * skipped.
    */
   private void populateTextFields(QuestionFieldForm qfForm, QuestionTagField field, List list)
   {
      qfForm.setIsText(true);
      // The field size is copied as a string, so a size of 10 becomes "10".
      qfForm.setTextFieldSize("" + field.getFieldSize());
      if (list == null)
      {
         return;
      }

      for (int i = 0; i < list.size(); i++)
      {
         Validator v = (Validator) list.get(i);
         String err = Util.getEncodedString(v.getErrorMessage());
         switch (v.getValidatorType())
         {
         case 2:
            qfForm.setTextReq(true);
            qfForm.setTextReqError(err);
            break;
         case 10:
            qfForm.setTextMinOn(true);
            qfForm.setTextMinError(err);
            qfForm.setTextMin("" + v.getLongValue1());
            break;
         case 6:
            qfForm.setTextMaxOn(true);
            qfForm.setTextMaxError(err);
            qfForm.setTextMax("" + v.getLongValue1());
            break;
         case 15:
            qfForm.setTextEmail(true);
            qfForm.setTextEmailError(err);
            break;
         case 19:
            qfForm.setTextDate(true);
            qfForm.setTextDateError(err);
            qfForm.setDatePattern(Util.getEncodedString(v.getTextValue()));
            break;
         case 23:
            qfForm.setTextMCOn(true);
            qfForm.setTextMCError(err);
            qfForm.setTextMC(Util.getEncodedString(v.getTextValue()));
            break;
         case 27:
            qfForm.setTextREOn(true);
            qfForm.setTextREError(err);
            qfForm.setTextRE(Util.getEncodedString(v.getTextValue()));
            break;
         }
      }
   }

   /**
    * A type-2 validator fills only the general error message; addNumericValidators always creates
    * it. Minimum and maximum values come from the long or double slot chosen by nType. A double
    * element with maximum 2.5 shows "2.5", and a long element with maximum 100 shows "100".
    */
   private void populateNumericFields(QuestionFieldForm qfForm, QuestionTagField field, List list, int nType)
   {
      qfForm.setIsNumeric(true);
      qfForm.setNumType(nType);
      qfForm.setNumFieldSize("" + field.getFieldSize());

      if (list == null)
      {
         return;
      }

      for (int i = 0; i < list.size(); i++)
      {
         Validator v = (Validator) list.get(i);
         String err = Util.getEncodedString(v.getErrorMessage());
         switch (v.getValidatorType())
         {
         case 2:
            qfForm.setNumError(err);
            break;
         case 6:
            qfForm.setNumReq(true);
            qfForm.setNumReqError(err);
            break;
         case 10:
            qfForm.setNumMaxOn(true);
            qfForm.setNumMaxError(err);
            if (nType == NUM_TYPE_LONG)
            {
               qfForm.setNumMax("" + v.getLongValue1());
            }
            else
            {
               qfForm.setNumMax("" + v.getDoubleValue1());
            }
            break;
         case 14:
            qfForm.setNumMinOn(true);
            qfForm.setNumMinError(err);
            if (nType == NUM_TYPE_LONG)
            {
               qfForm.setNumMin("" + v.getLongValue1());
            }
            else
            {
               qfForm.setNumMin("" + v.getDoubleValue1());
            }
            break;
         }
      }
   }

   /**
    * Dropdown settings come from the element's own Dropdown object, with its items joined into one
    * text by the system field separator. Only a type-5 validator, the only kind
    * addDropdownValidators creates, is read back.
    */
   private void populateDropdownFields(QuestionFieldForm qfForm, QuestionTagField field, List list)
   {
      qfForm.setIsDropdown(true);
      Dropdown dd = field.getDropdownOptions();
      qfForm.setDdSortOn(dd.getSortOn());
      qfForm.setDdLabel(Util.getEncodedString(dd.getDropdownLabel()));
      qfForm.setDdItems(Util.getEncodedString(dd.getItemsAsText(SystemGlobals.getFieldSeparator())));
      if (list == null)
      {
         return;
      }

      for (int i = 0; i < list.size(); i++)
      {
         Validator v = (Validator) list.get(i);
         switch (v.getValidatorType())
         {
         case 5:
            qfForm.setDdReq(true);
            qfForm.setDdReqError(Util.getEncodedString(v.getErrorMessage()));
            break;
         }
      }
   }

   /**
    * Builds one validator for each checked text option, each one targeted at the element's tag
    * name, and appends it to the caller's fresh list. The order of the checks sets the order of
    * the validators in the list.
    */
   private void addTextValidators(QuestionFieldForm qfForm, QuestionTagField field, List list)
   {
      field.setTagFieldType(3);
      field.setFieldSize(Utilities.parseInt(qfForm.getTextFieldSize(), 10));
      Validator v = null;
      if (qfForm.getTextReq())
      {
         v = new ValidatorText(2, 2);
         v.setErrorMessage(qfForm.getTextReqError());
         v.setTargetId(field.getTagString());
         list.add(v);
      }
      if (qfForm.getTextMinOn())
      {
         v = new ValidatorText(2, 10);
         v.setErrorMessage(qfForm.getTextMinError());
         v.setLongValue1(Utilities.parseInt(qfForm.getTextMin(), 0));
         v.setTargetId(field.getTagString());
         list.add(v);
      }
      if (qfForm.getTextMaxOn())
      {
         v = new ValidatorText(2, 6);
         v.setErrorMessage(qfForm.getTextMaxError());
         v.setLongValue1(Utilities.parseInt(qfForm.getTextMax(), 0));
         v.setTargetId(field.getTagString());
         list.add(v);
      }
      if (qfForm.getTextEmail())
      {
         v = new ValidatorText(2, 15);
         v.setErrorMessage(qfForm.getTextEmailError());
         v.setTargetId(field.getTagString());
         list.add(v);
      }
      if (qfForm.getTextDate())
      {
         v = new ValidatorText(2, 19);
         v.setErrorMessage(qfForm.getTextDateError());
         v.setTextValue(qfForm.getDatePattern());
         v.setTargetId(field.getTagString());
         list.add(v);
      }
      if (qfForm.getTextMCOn())
      {
         v = new ValidatorText(2, 23);
         v.setErrorMessage(qfForm.getTextMCError());
         v.setTextValue(qfForm.getTextMC());
         v.setTargetId(field.getTagString());
         list.add(v);
      }

      if (qfForm.getTextREOn())
      {
         v = new ValidatorText(2, 27);
         v.setErrorMessage(qfForm.getTextREError());
         v.setTextValue(qfForm.getTextRE());
         v.setTargetId(field.getTagString());
         list.add(v);
      }
   }

   /**
    * Unlike the text case, a type-2 validator is always added first, even when no option is
    * checked, and it carries the general numeric error message. Minimum and maximum values go into
    * the long slot or the double slot depending on numType, which is how populateNumericFields
    * reads them back.
    */
   private void addNumericValidators(QuestionFieldForm qfForm, QuestionTagField field, List list)
   {
      int nType = qfForm.getNumType();
      field.setFieldSize(Utilities.parseInt(qfForm.getNumFieldSize(), 10));
      if (nType == NUM_TYPE_LONG)
      {
         field.setTagFieldType(4);
      }
      else
      {
         field.setTagFieldType(5);
      }

      Validator v = new ValidatorNumeric(1, 2);
      v.setErrorMessage(qfForm.getNumError());
      v.setTargetId(field.getTagString());
      list.add(v);
      if (qfForm.getNumReq())
      {
         v = new ValidatorNumeric(1, 6);
         v.setErrorMessage(qfForm.getNumReqError());
         v.setTargetId(field.getTagString());
         list.add(v);
      }
      if (qfForm.getNumMinOn())
      {
         v = new ValidatorNumeric(1, 14);
         v.setErrorMessage(qfForm.getNumMinError());
         if (nType == NUM_TYPE_LONG)
         {
            v.setLongValue1(Utilities.parseLong(qfForm.getNumMin(), 0L));
         }
         else
         {
            v.setDoubleValue1(Utilities.parseDouble(qfForm.getNumMin(), 0.0));
         }
         v.setTargetId(field.getTagString());
         list.add(v);
      }
      if (qfForm.getNumMaxOn())
      {
         v = new ValidatorNumeric(1, 10);
         v.setErrorMessage(qfForm.getNumMaxError());
         if (nType == NUM_TYPE_LONG)
         {
            v.setLongValue1(Utilities.parseLong(qfForm.getNumMax(), 0L));
         }
         else
         {
            v.setDoubleValue1(Utilities.parseDouble(qfForm.getNumMax(), 0.0));
         }
         v.setTargetId(field.getTagString());
         list.add(v);
      }
   }

   /**
    * Replaces the element's dropdown options with a new Dropdown built from the form's label, sort
    * flag and separator-joined item text. A validator is added only when the required option is
    * checked.
    */
   private void addDropdownValidators(QuestionFieldForm qfForm, QuestionTagField field, List list)
   {
      Dropdown dd = new Dropdown();
      dd.setSortOn(qfForm.getDdSortOn());
      dd.setDropdownLabel(qfForm.getDdLabel());
      dd.setItemsFromText(qfForm.getDdItems(), SystemGlobals.getFieldSeparator());
      field.setTagFieldType(1);
      field.setDropdownOptions(dd);

      Validator v;
      if (qfForm.getDdReq())
      {
         v = new ValidatorDropdown(7, 5);
         v.setErrorMessage(qfForm.getDdReqError());
         v.setTargetId(field.getTagString());
         list.add(v);
      }
   }

   /**
    * Adds checks on the element's name to the superclass's field validation. The name must be
    * present, must contain none of the listed characters, must pass the forbidden-character check,
    * and must not clash with another element.
    */
   private ActionMessages validateEssayFieldInput(QuestionFieldForm qfForm, Question question, String language)
   {
      ActionMessages errors = super.validateFieldInput(qfForm, question, language);

      String newFieldName = qfForm.getNewFieldName();
      if (Utilities.isNullOrEmpty(newFieldName))
      {
         addFieldErrorKeyParam(errors, "global.error.requiredInput", "intext.name", "newFieldName", language);
      }
      else
      {
         // indexOfAny returns -1 when none of the characters occurs, so any index of 0 or above
         // means a disallowed character. The generic forbidden-character check runs only when this
         // one passes, so a name gets at most one of the two errors.
         if (-1 < StringUtils.indexOfAny(newFieldName, "#\\%<>+&\";\'"))
         {
            addFieldError(errors, "global.error.charactersNotAllowed", "#, \\, %, <, >, +, &, \", ;, '", "newFieldName");
         }
         else
         {
            checkForbiddenChars(errors, newFieldName, "newFieldName", language);
         }

         // Both comparisons ignore case. Renaming Age to age therefore counts as unchanged and
         // skips the uniqueness test, while adding age when Age already exists fails it.
         boolean isNameChanged = !newFieldName.equalsIgnoreCase(qfForm.getOldFieldName());
         boolean isOpenName = isIntextNameOpen(question, newFieldName);

         if (isNameChanged && !isOpenName)
         {
            addFieldError(errors, "intext.error.nameUnique", "newFieldName");
         }

         // On error, the trimmed name is HTML-encoded because it is shown again on the form, just
         // as populateFormFromField encodes the names it loads. On success it stays raw so it can
         // be saved.
         if (fieldErrorsExist(errors))
         {
            qfForm.setNewFieldName(Util.htmlEncode(newFieldName.trim()));
         }
         else
         {
            qfForm.setNewFieldName(newFieldName.trim());
         }
      }
      return errors;
   }

   /**
    * Returns the add or edit screen with errors when validation fails, and null on success. On
    * success it finds the element by its old name or creates one under the new name, then rebuilds
    * the validators into a new list and stores them under the new name, so any option left
    * unchecked drops out.
    */
   private ActionForward saveField(ActionMapping mapping, QuestionFieldForm qfForm, HttpServletRequest req, User2 user)
   {
      SurveyProxy survey = SurveyManager2.getSurvey(user, qfForm.getSurveyId());
      Question question = survey.getQuestionAt(qfForm.getQuestionNo());
      String language = user.getPreferences().getLanguage();

      ActionMessages errors = validateEssayFieldInput(qfForm, question, language);
      if (fieldErrorsExist(errors))
      {
         prepareFormReturn(qfForm, user);
         String fwdName = qfForm.getIsNewField() ? ESSAY_FIELD_ADD_SCREEN : ESSAY_FIELD_EDIT_SCREEN;
         return prepareForward(mapping, req, fwdName, null, errors);
      }

      String oldName = qfForm.getOldFieldName().trim();
      String newName = qfForm.getNewFieldName().trim();

      // The lookup uses the old name. When nothing matches, the element is treated as new and
      // appended to the question's temp tag list.
      QuestionTagField field = question.getTempTagField(oldName);
      if (field == null)
      {
         field = new QuestionTagField();
         field.setTagString(newName);
         question.addTempTagField(field);
      }
      else
      {
         // This comparison is case-sensitive, unlike the one in validation. A rename that changes
         // only case therefore still updates the tag string and removes the validators stored
         // under the old key.
         boolean isNameChanged = !(newName.equals(oldName));
         if (isNameChanged)
         {
            field.setTagString(newName);
            question.removeTempValidators(oldName);
         }
      }

      // populate: common field fields
      field.setDataVar(qfForm.getDataVar());
      ArrayList list = new ArrayList();

      // Only the first type flag that is set is used. With no flag set, the field type is left as
      // it was and an empty validator list is stored.
      if (qfForm.getIsText())
      {
         addTextValidators(qfForm, field, list);
      }
      else if (qfForm.getIsNumeric())
      {
         addNumericValidators(qfForm, field, list);
      }
      else if (qfForm.getIsDropdown())
      {
         addDropdownValidators(qfForm, field, list);
      }
      else if (qfForm.getIsCheckbox())
      {
         field.setTagFieldType(2);
      }

      question.putTempValidators(newName, list);
      // The reusable dropdown is saved only after the element and its validators are stored, and
      // only for dropdown elements.
      if (qfForm.getIsDropdown())
      {
         saveReusableDropdown(qfForm, user);
      }
      return null;
   }

   /**
    * Returns true when no element in the temp tag list has the name, ignoring case, so an empty
    * list always gives true. The element being edited is part of the scan, which is why validation
    * consults this only when the name has changed.
    */
   public boolean isIntextNameOpen(Question question, String name)
   {
      ArrayList tags = question.getTempTagFields();
      for (int i = 0; i < tags.size(); i++)
      {
         QuestionTagField field = (QuestionTagField) tags.get(i);
         if (name.equalsIgnoreCase(field.getTagString()))
         {
            return false;
         }
      }
      return true;
   }

}
