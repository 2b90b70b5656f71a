/*
 * Replaces the piping placeholders inside a survey text with values for one respondent invite.
 * processPiping walks the placeholder names and their start and end offsets from the PipingString.
 * For each name it finds the PipingDetails in the survey, or in the parent survey when the survey
 * is not the main one, then copies the text between placeholders and appends the resolved value.
 * resolveDetail and resolveSource choose the source by type code: a question answer, a respondent
 * attribute or URL parameter, invitee data, or a fixed value. An unresolved value becomes the name
 * in parentheses, and any exception leaves the whole text unchanged.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * This utility class contains all piping replacement methods.
 */
public class PipingProcessor {

   /** Default logger. */
   protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.PipingProcessor");

   /**
    * Wrap a placeholder name that could not be resolved, and the min or max text that
    * formatRatingValue appends after a rating.
    */
   public static final String OPEN_PAREN = "("; //$NON-NLS-1$
   public static final String CLOSE_PAREN = ")"; //$NON-NLS-1$

   /**
    * Returns null only for a null pipingString; without an invite, without placeholders, without a
    * survey or with piping disabled, the plain text comes back unchanged.
    */
   public static String processPiping(RespondentInvite ri, PipingString pipingString) {
      if (pipingString == null) {
         return null;
      }

      if (ri == null || !pipingString.hasPiping()) {
         return pipingString.toString();
      }
      SurveyProxy s2 = ri.getSurvey();
      if (s2 == null) {
         return pipingString.toString();
      }

      if (!Util.isPipingEnabled(s2)) {
         return pipingString.toString();
      }

      try {
         String s = pipingString.toString();
         StringBuffer result = new StringBuffer();
         StringList pipingNames = pipingString.getPipingNames();
         IntegerList startIndexes = pipingString.getStartIndexes();
         IntegerList endIndexes = pipingString.getEndIndexes();
         int currIndex = 0;
         int pipingIndex = 0;

         // Placeholders are taken in list order; currIndex marks how far the source text has been
         // copied, so each pass copies the gap up to the next start offset and then jumps past the
         // placeholder's end offset.
         for (int i = 0; i < pipingNames.size(); i++) {
            String pipingName = pipingNames.get(i);
            PipingDetails pd = null;
            if (s2.isMainSurvey()) {
               pd = s2.getPipingDetailsByKey(pipingName);
            }
            else {
               SurveyProxy completeSurvey = null;
               // The parent survey is loaded again for every placeholder; a PersistenceException
               // here is caught below, so the whole text comes back without any replacement.
               completeSurvey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), SurveyManager2.getParentId(s2.getSurveyId()));
               pd = completeSurvey.getPipingDetailsByKey(pipingName);
            }

            // A name without details is skipped and currIndex stays put, so its placeholder text
            // is copied as is by the next gap or by the final append.
            if (pd != null) {

               pipingIndex = startIndexes.get(i);
               Utilities.appendSubstring(s, currIndex, pipingIndex, result);

               String pipingSourceValue = resolveDetail(s2, ri, pd);
               result.append(pipingSourceValue);
               currIndex = endIndexes.get(i);

            }

         }

         // append any remaining text
         Utilities.appendSubstring(s, currIndex, s.length(), result);

         return result.toString();

      }
      catch (Exception ex) {

         String sname2 = "unknown"; //$NON-NLS-1$
         if (s2 != null) {
            sname2 = s2.getSurveyName() + ", id " + s2.getSurveyId(); //$NON-NLS-1$
         }

         log.error("processPiping(): unable to process piping string '" + PipingString.toLogString(pipingString) + "'. Survey " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               + sname2);

      }

      // Reached only through the catch block, since the try block returns on success.
      return pipingString.toString();
   }

   public static String getSelectedMessage(String lang) {
      return Utilities.getMessage("piping.selected", lang); //$NON-NLS-1$
   }

   public static String getNotSelectedMessage(String lang) {
      return Utilities.getMessage("piping.notSelected", lang); //$NON-NLS-1$
   }

   /**
    * Only piping type 1 is resolved; for any other type, or when the source yields null, the name
    * comes back in parentheses, so a name city gives (city).
    */
   private static String resolveDetail(SurveyProxy keySurvey, RespondentInvite ri, PipingDetails pd) {

      String pipingSourceValue = null;

      switch (pd.getPipingType()) {
      case 1: {
         pipingSourceValue = resolveSource(keySurvey, ri, pd);
         break;
      }

      }

      if (pipingSourceValue == null) {
         return OPEN_PAREN + pd.getPipingName() + CLOSE_PAREN;
      }
      else {
         return pipingSourceValue;
      }

   }

   /**
    * Source type 1 reads a question answer, 2 a respondent attribute or URL parameter, 3 invitee
    * data and 4 the fixed value stored in the details; other codes give null.
    */
   private static String resolveSource(SurveyProxy keySurvey, RespondentInvite ri, PipingDetails pd) {

      switch (pd.getSourceType()) {
      case 1: {
         return resolveQuestionValue(keySurvey, ri.getRespondentId(), pd);
      }
      case 2: {
         return resolveUrlParam(keySurvey, ri, pd);
      }
      case 3: {
         return getInviteeDataValue(ri.getInviteeId(), pd);
      }
      case 4: {
         return pd.getFixedValue();
      }

      }
      return null;
   }

   /**
    * The respondent's stored attribute with the parameter name wins; only without a respondent or
    * such an attribute is the invite's URL map read under the name prefixed with opdata_, so ref
    * is looked up as opdata_ref. If the parent survey cannot be loaded, the given survey is used.
    */
   private static String resolveUrlParam(SurveyProxy s, RespondentInvite ri, PipingDetails pd) {
      String paramName = pd.getURLParamName();
      SurveyProxy completeSurvey = s;
      if (!s.isMainSurvey()) {
         try {
            completeSurvey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), SurveyManager2.getParentId(s.getSurveyId()));
         }
         catch (PersistenceException e) {
            // use the incomplete one
         }
      }

      Respondent respondent = RespondentManager.getOrLoadRespondent(completeSurvey, ri.getRespondentId(), true);
      if (respondent != null) {
         String s0 = respondent.getAttribute(paramName);
         if (s0 != null) {
            return s0;
         }
      }

      Map ops = ri.getURLParams();
      return ops == null ? null : Utilities.getParameter(ops, "opdata_" + paramName); //$NON-NLS-1$

   }

   /**
    * Ids of zero or below give null without loading, and a load failure is logged and also gives
    * null. Data type 1 is the name, 2 the e-mail, 3 the attribute named in the details and 4 the
    * id as text.
    */
   private static String getInviteeDataValue(long inviteeId, PipingDetails pd) {
      if (inviteeId <= 0) {
         return null;
      }

      Invitee invitee = null;
      try {
         invitee = Invitation.loadInvitee(inviteeId);
      }
      catch (PersistenceException pex) {
         log.error("getInviteeDataValue(): Invitee " + inviteeId + " could not be loaded: " + Utilities.getStackTraceAsString(pex)); //$NON-NLS-1$ //$NON-NLS-2$
      }

      if (invitee == null) {
         return null;
      }

      switch (pd.getInviteeDataType()) {
      case 1: {
         return invitee.getInviteeName();
      }
      case 2: {
         return invitee.getInviteeEmail();
      }
      case 3: {
         return invitee.getAttribute(pd.getInviteeDataName());

      }
      case 4: {
         return inviteeId + ""; //$NON-NLS-1$
      }

      }

      return null;
   }

   /**
    * Question indexes are 1-based: zero or below is rejected and the response is read at index
    * minus one, so question 3 reads responses[2] and a respondent with two responses gets null.
    * The respondent is loaded against the parent survey when there is one, while the question
    * comes from keySurvey.
    */
   private static String resolveQuestionValue(SurveyProxy keySurvey, long respondentId, PipingDetails pd) {
      if (keySurvey == null) {
         return null;
      }

      long questionId = pd.getQuestionId();
      if (questionId <= 0) {
         return null;
      }

      int questionIndex = Utilities.getQuestionIndex(keySurvey, questionId);
      if (questionIndex <= 0) {
         return null;
      }
      SurveyProxy completeSurvey = keySurvey;
      if (!keySurvey.isMainSurvey()) {
         try {
            completeSurvey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), SurveyManager2.getParentId(keySurvey.getSurveyId()));
         }
         catch (PersistenceException e) {
            // use the incomplete one
         }
      }

      Respondent respondent = RespondentManager.getOrLoadRespondent(completeSurvey, respondentId, true);
      if (respondent == null) {
         return null;
      }

      Response[] responses = respondent.getResponses();
      if (responses.length < questionIndex) {
         return null;
      }

      Response response = responses[questionIndex - 1];
      if (response == null) {
         return null;
      }

      Question question;
      try {
         question = keySurvey.getQuestionAt(questionIndex);

      }
      catch (PersistenceException ex) {
         log.error("getQuestionResponseValue() unable to load question " + questionId + " in survey " + keySurvey.getSurveyId() //$NON-NLS-1$ //$NON-NLS-2$
               + ": " + Utilities.getStackTraceAsString(ex)); //$NON-NLS-1$
         return null;
      }

      String lang = respondent.getLanguageCode();

      // Question source type 1 reads an in-text field, 2 formats by question type, 3 reads the
      // last option's value and 4 the open value.
      switch (pd.getQuestionSourceType()) {
      case 1: {
         return formatIntextValue(question, response, pd, lang);
      }
      case 2: {
         return resolveByQuestionType(question, response, pd, lang);
      }
      case 3: {
         return getLastOptionValue(response);
      }
      case 4: {
         return valueText(response.getOpenValue());

      }

      }

      return null;
   }

   /**
    * The casts in the formatters assume the response class matches the question type. A
    * ClassCastException from a mismatch reaches processPiping, which returns the raw text.
    */
   private static String resolveByQuestionType(Question question, Response response, PipingDetails pd, String lang) {

      switch (question.getQuestionType()) {
      case Question.QUESTION_RATING: {
         return formatRatingValue(question, response);
      }
      case Question.QUESTION_NUMERIC: {
         return getChoiceValue(response);
      }

      case Question.QUESTION_MULTIPLE: {
         return formatCheckboxValues(question, response, pd);
      }

      case Question.QUESTION_MATRIX: {
         return formatMatrixCell(question, response, pd, lang);
      }
      case Question.QUESTION_DROPDOWN: {
         return formatSelectedValues(response, pd);
      }

      }
      // Other question types give null, which resolveDetail turns into the parenthesised name.
      return null;
   }

   /**
    * An empty response gives null. A rating of -1 returns the NA label only when the question
    * shows NA; otherwise it is treated like any other number.
    */
   private static String formatRatingValue(Question question, Response response) {
      RatingResponse rr = (RatingResponse) response;
      QuestionRating qrating = (QuestionRating) question;
      if (rr.isEmpty()) {
         return null;
      }

      int d = rr.getRating();
      // -1 marks the "not applicable" answer
      if (qrating.getShowNA() && d == -1) {
         return qrating.getNALabel();
      }

      // The number is replaced by its label when an index-matching label exists and is not blank.
      String pipingString = d + ""; //$NON-NLS-1$
      if (d >= 0 && d < qrating.getRatingLabels().size()) {
         String label = qrating.getRatingLabel(d);
         pipingString = Utilities.isNullOrEmpty(label) ? pipingString : label;
      }

      // The start level is checked first, so when it equals the top level only the min text is
      // added. With rating 5, no label at index 5 and top level 5 with max text Best, the result
      // is 5(Best), with no space.
      if (d == qrating.getRatingStartLevel()) {
         pipingString += OPEN_PAREN + qrating.getMinText() + CLOSE_PAREN;
      }
      else if (d == qrating.getRatingLevel()) {
         pipingString += OPEN_PAREN + qrating.getMaxText() + CLOSE_PAREN;
      }

      return pipingString;

   }

   private static String getChoiceValue(Response response) {
      return valueText(((NumericResponse) response).getValue());
   }

   /**
    * Joins the labels of every checked option with the delimiter, and the last option's label goes
    * through formatOtherText. Flags true, false, true over options A, B, C give A, the delimiter,
    * then the formatted C. No checked option gives null.
    */
   private static String formatCheckboxValues(Question question, Response response, PipingDetails pd) {
      MultipleResponse mr = (MultipleResponse) response;
      QuestionMultiple qm = (QuestionMultiple) question;

      StringBuffer selectedValues = new StringBuffer();

      boolean anySelected = false;
      boolean isValueSet[] = mr.getOptionValues();
      for (int i = 0; i < isValueSet.length; i++) {
         if (isValueSet[i]) {
            String optionLabel = qm.getOption(i).getText();
            if (anySelected) {
               selectedValues.append(getDelimiter(pd));
            }

            // the last option is the "other" option
            if (i == qm.getOptionCount() - 1) {
               optionLabel = Utilities.formatOtherText(optionLabel);

            }
            selectedValues.append(optionLabel);
            anySelected = true;
         }
      }

      if (anySelected) {
         return selectedValues.toString();
      }
      else {
         return null;
      }
   }

   /**
    * Joins every selected value with the delimiter; an empty selection gives null.
    */
   private static String formatSelectedValues(Response response, PipingDetails pd) {
      DropdownResponse dr = (DropdownResponse) response;

      StringBuffer selectedValues = new StringBuffer();

      boolean anySelected = false;
      ArrayList values = dr.getSelectedValues();
      for (int i = 0; i < values.size(); i++) {

         if (anySelected) {
            selectedValues.append(getDelimiter(pd));
         }
         selectedValues.append(values.get(i));
         anySelected = true;
      }

      if (anySelected) {
         return selectedValues.toString();
      }
      else {
         return null;
      }
   }

   /**
    * The cell is addressed column first, then row. A missing cell gives null, a text cell its
    * answer text, and a checkbox or radio cell the localized selected message when a value exists,
    * else the not-selected one.
    */
   private static String formatMatrixCell(Question question, Response response, PipingDetails pd, String lang) {
      MatrixResponse mresponse = (MatrixResponse) response;
      QuestionMatrix matrix = (QuestionMatrix) question;

      int col = pd.getMatrixCellCol();
      int row = pd.getMatrixCellRow();
      QuestionMatrixCell qcell = matrix.getCell(col, row);

      ResponseValue rv = mresponse.getCellValue(col, row);

      if (qcell == null) {
         return null;
      }

      if (!qcell.isCheckbox() && !qcell.isRadioButton()) {
         return valueText(rv);
      }

      return (rv == null) ? getNotSelectedMessage(lang) : getSelectedMessage(lang);
   }

   /**
    * Finds the in-text field by the element name in the details, and no such field gives null. A
    * checkbox field yields the selected or not-selected message, any other field its answer text.
    */
   private static String formatIntextValue(Question question, Response response, PipingDetails pd, String language) {
      int tagIndex = question.indexOfTagField(pd.getIntextElementName());

      if (tagIndex < 0) {
         return null;
      }

      ResponseValue rv = response.getTagValue(tagIndex);

      if (question.getTagFieldAt(tagIndex).isCheckbox()) {

         return (rv == null) ? getNotSelectedMessage(language) : getSelectedMessage(language);
      }

      return valueText(rv);

   }

   /**
    * Only multiple-choice responses have a last option, the one formatCheckboxValues treats as
    * other; other responses give null.
    */
   private static String getLastOptionValue(Response r) {
      if (r instanceof MultipleResponse) {
         MultipleResponse mr = (MultipleResponse) r;
         return valueText(mr.getOptionResponseValue(mr.getOptionCount() - 1));
      }
      return null;
   }

   /**
    * Missing answers become null here and end up as the parenthesised name.
    */
   private static String valueText(ResponseValue rv) {
      if (rv == null) {
         return null;
      }

      return rv.getText();
   }

   /**
    * A null delimiter in the details falls back to comma and space.
    */
   private static String getDelimiter(PipingDetails pd) {
      if (pd.getMultipleValueDelimiter() != null) {
         return pd.getMultipleValueDelimiter();
      }
      else {
         return ", "; //$NON-NLS-1$
      }

   }

}
