/*
 * Fills unanswered survey questions from values posted under pre-question ids. Each value is read
 * from a respondent attribute, or from the context variables when the attribute is empty.
 * prePopulateRespondent walks every question and skips those that already have a non-empty
 * response. For the others inside the current page-to-view section range, it builds a response
 * with the type-specific populate method, layers intext tag values and free text on top, and
 * stores the result. Posted values are split with Utilities.splitEscaped on "-" with a quote
 * character, and a remaining "'-" is turned into a plain dash. Each non-empty posted value is also
 * copied into the context's response map, whether or not prepopulation happened.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

public class RespondentPrepopulator
{
   private static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.RespondentPrepopulator");

   /**
    * Populate a respondent with data from what's already been posted and add
    * it all to the respondent data in the form of a response.
    *
    * @param rc RespondentContext object
    * @throws SurveyException
    */
   static void prePopulateRespondent(RespondentContext rc) throws SurveyException {
      // Without respondent data there is no place to read attributes from or store responses, so
      // the method does nothing.
      if (rc.getRespondentData() == null) {
         return;
      }
      int fromNo = rc.getPageIndex();
      int toNo = rc.getViewIndex();
      int fromQuestion = 0;
      int toQuestion = 0;
      // The range runs from the first question of the page's section to the last question of the
      // view's section, e.g. sections covering 5..8 and 12..14 give questions 5 to 14. With a page
      // index of 0 or below, both bounds stay 0, so no question qualifies and only the response
      // map is filled.
      if (fromNo > 0) {
         SurveySection sectionFrom = rc.getSurvey().getSectionAt(fromNo);
         SurveySection sectionTo = rc.getSurvey().getSectionAt(toNo);
         fromQuestion = sectionFrom.getFromQuestion();
         toQuestion = sectionTo.getToQuestion();
      }
      // Question numbers are 1-based and run up to getQuestionCount inclusive.
      for (int questionNo=1; questionNo<=rc.getSurvey().getQuestionCount(); questionNo++) {
         Response r = null;
         try {
            // A load failure aborts the whole pass with a SurveyException naming the survey,
            // respondent and question.
            r = rc.getRespondentData().loadResponse(questionNo, rc.getSurvey());
         } catch (ResponseException re) {
            throw new SurveyException("RespondentHandler.prePopulateRespondent() failed getting response object. " +
                  "SurveyId=" + rc.getSurveyId() + " RespondentId=" + rc.getRespondentId() +
                  " QuestionNo=" + questionNo);
         }
         // Answered questions keep their stored data, and their posted values are not copied into
         // the response map either.
         if (r==null || r.isEmpty()) {
            // Get the question so we know what to look for
            Question q = null;
            try {
               q = rc.getSurvey().getQuestionAt(questionNo);
            } catch (PersistenceException pe) {
               throw new SurveyException("RespondentHandler.prePopulateRespondent() failed getting question object. " +
                     "SurveyId=" + rc.getSurveyId() + " RespondentId=" + rc.getRespondentId() +
                     " QuestionNo=" + questionNo);
            }

            // Get what was posted in terms of:
            // value, intext value, freetext value
            String preValue = rc.getRespondentData().getAttribute(
                  HTMLSurveyUtils.getPreQuestionId(questionNo));
            // The respondent attribute wins; the context variable is consulted only when the
            // attribute is null or empty, and the same rule applies to all three values.
            if (Utilities.isNullOrEmpty(preValue)) {
               preValue = Utilities.getVariableValue(rc.getVariables(),
                     HTMLSurveyUtils.getPreQuestionId(questionNo));
            }
            String preIntextValue = rc.getRespondentData().getAttribute(
                  HTMLSurveyUtils.getPreQuestionInputId(questionNo));
            if (Utilities.isNullOrEmpty(preIntextValue)) {
               preIntextValue = Utilities.getVariableValue(rc.getVariables(),
                     HTMLSurveyUtils.getPreQuestionInputId(questionNo));
            }
            String preFreetextValue = rc.getRespondentData().getAttribute(
                  HTMLSurveyUtils.getPreQuestionFreeTextId(questionNo));
            if (Utilities.isNullOrEmpty(preFreetextValue)) {
               preFreetextValue = Utilities.getVariableValue(rc.getVariables(),
                     HTMLSurveyUtils.getPreQuestionFreeTextId(questionNo));
            }

            // Only pre-populate questions within the section range
            // and continue if we have anything to do
            if (fromQuestion<=questionNo && questionNo<=toQuestion &&
                (!Utilities.isNullOrEmpty(preValue) ||
                 !Utilities.isNullOrEmpty(preIntextValue) ||
                 !Utilities.isNullOrEmpty(preFreetextValue))) {
               // Reached only for questions inside fromQuestion..toQuestion that have at least one
               // non-empty posted value.
               log.debug("Pre-populating question " + questionNo + " in survey " + rc.getSurveyId() + ": value " + preValue +
                  ", intext value " + preIntextValue +
                  ", freetext value " + preFreetextValue);

               Response respondentData = null;
               // Question types without a case, and populate methods that return null, leave
               // respondentData null; the intext and freetext steps can still create a response on
               // their own.
               switch (q.getQuestionType())
               {
                  case Question.QUESTION_RATING:
                     respondentData = populateResponseRating(rc, q, preValue, questionNo);
                     break;
                  case Question.QUESTION_NUMERIC:
                     respondentData = populateResponseNumeric(rc, q, preValue, questionNo);
                     break;
                  case Question.QUESTION_MULTIPLE:
                     respondentData = populateResponseMultiple(rc, q, preValue, questionNo);
                     break;
                  case Question.QUESTION_MATRIX:
                     respondentData = populateResponseMatrix(rc, q, preValue, questionNo);
                     break;
                  case Question.QUESTION_DROPDOWN:
                     respondentData = populateResponseDropdown(rc, q, preValue, questionNo);
                     break;
                  default:
                     break;
               }
               // Intext runs before free text, and each receives and returns the same response
               // object, so both add to whatever the type-specific step built.
               respondentData = populateResponseIntext(rc, q, respondentData, preIntextValue, questionNo);
               respondentData = populateResponseFreetext(rc, q, respondentData, preFreetextValue, questionNo);

               // Nothing is stored when no step produced a response, e.g. an unparsable rating
               // posted without intext or free text.
               if (respondentData != null) {
                  rc.getRespondentData().setResponse(questionNo, respondentData);
               }
            }

            // Fill posted values into response map. We fill them in regardless
            // of whether prepopulation was done.
            if (!Utilities.isNullOrEmpty(preValue)) {
               // The map is keyed by the same pre-question ids the values were read from.
               rc.getResponseMap().put(
                     HTMLSurveyUtils.getPreQuestionId(questionNo),
                     preValue);
            }
            if (!Utilities.isNullOrEmpty(preIntextValue)) {
               rc.getResponseMap().put(
                     HTMLSurveyUtils.getPreQuestionInputId(questionNo),
                     preIntextValue);
            }
            if (!Utilities.isNullOrEmpty(preFreetextValue)) {
               rc.getResponseMap().put(
                     HTMLSurveyUtils.getPreQuestionFreeTextId(questionNo),
                     preFreetextValue);
            }
         }
      }
   }


  /**
   * Prepopulate RATING question.
   * @throws SurveyException
   */
  static Response populateResponseRating(RespondentContext rc, Question q, String preValue, int questionNo)
     throws SurveyException {
      RatingResponse respondentData = null;
      try {
        // The cast relies on the caller having dispatched on QUESTION_RATING.
        respondentData = (RatingResponse)rc.getSurvey().getResponse(questionNo);
      } catch (ResponseException re) {
        throw new SurveyException("RespondentHandler.populateResponseRating(): could not create empty response. " +
                 "surveyNo=" + rc.getSurveyId() + " questionNo=" + questionNo + "\n" + re.getMessage());
      }

      // Interpret value
      // Rating question. Must be integer or "na"
      int i;
      // A null or non-integer value other than "na" in any case returns null, so no rating
      // response is produced.
      try {
        i = Integer.parseInt(preValue);
      } catch (NumberFormatException e) {
          if (!"na".equalsIgnoreCase(preValue)) {
             return null;
          }
          // "na" sets a -2 marker, and the check below turns it into -1 only when the text really
          // is "na", because a posted "-2" also parses to -2.
          i = -2;
      }
      // "na" is stored as -1
      if (i == -2 && preValue.equalsIgnoreCase("na")) {
         i = -1;
      }

      QuestionRating qr = (QuestionRating)q;
      if (respondentData != null) {
        // A rating is accepted when it is -1 or lies between the start level and the rating level
        // inclusive. An out-of-range value such as "7" on a 1..5 scale still returns the empty
        // response, so the question is stored without a rating.
        boolean valid = (i == -1) | (qr.getRatingStartLevel() <= i && i <= qr.getRatingLevel());
        if (valid) {
           respondentData.setRating(i);
        }
        return respondentData;
      }
      return null;
  }

  /**
   * Prepopulate MULTIPLE question.
   * @throws SurveyException
   */
  static Response populateResponseMultiple(RespondentContext rc, Question q, String preValue, int questionNo)
      throws SurveyException {
    MultipleResponse respondentData = null;
    try {
      respondentData = (MultipleResponse)rc.getSurvey().getResponse(questionNo);
    } catch (ResponseException re) {
      throw new SurveyException("RespondentHandler.populateResponseMultiple(): could not create empty response. surveyNo=" +
            rc.getSurveyId() + " questionNo=" + questionNo + "\n" + re.getMessage());
    }

    // Check all options
    //
    QuestionMultiple qm = (QuestionMultiple)q;
    // Each token is one posted option, for example "1-3" for the first and third options.
    String[] ss = Utilities.splitEscaped(preValue, "-", '\'');
    for (int k=0; k<ss.length; k++) {
      if (!Utilities.isNullOrEmpty(ss[k])) {
        int val = 0;
        // When a token parses, val is its 1-based option number.
        boolean numeric = true;
        // Check if there is an "other" stored here
        try {
           val = Integer.parseInt(ss[k]);
        }
        catch (NumberFormatException e) {
           numeric = false;
        }
        // Non-numeric tokens are examined further only when the question has an other option;
        // otherwise val stays 0, becomes -1 after the decrement and is ignored.
        if (numeric==false && qm.hasOtherOption()) {
           // Check if we have "otheroption(othervalue)".
           // In this case ss[k] is ex. "3(sometext)" and
           // we need to extract both the option and the other option value.
           ss[k] = ss[k].replaceAll("'-", "-");
           // idx1 must be greater than 0, so at least one character has to come before the
           // parenthesis.
           int idx1 = ss[k].indexOf('(');
           if (idx1>0) {
              String presumedOtherInt = ss[k].substring(0, idx1);
              try {
                 val = Integer.parseInt(presumedOtherInt);
                 // The other option is taken to be the last option, so the number must equal
                 // getOptionCount. With 4 options, "4(red)" stores "red" as the other value of
                 // index 3, and the decrement below then ticks index 3. A smaller number such as
                 // "2(x)" stores no text but still ticks index 1.
                 if (val == qm.getOptionCount()) {
                    // This is the right int. Extract the other option value
                    idx1 = ss[k].indexOf('(') + 1;
                    // idx2 is the last character, taken as the closing parenthesis; the text
                    // between must be non-empty, so "4()" stores no other value.
                    int idx2 = ss[k].length()-1;
                    if (0<idx1 && idx1<idx2) {
                       String otherOptionVal = ss[k].substring(idx1, idx2);
                       ResponseValue rv = new ResponseValue(otherOptionVal);
                       respondentData.setOtherOptionValue(val - 1, rv);
                    }
                 }
              } catch (NumberFormatException e) {}
           }
        }
        // Posted option numbers are 1-based; 0, out-of-range numbers and unparsed tokens are
        // dropped here.
        val--;
        if (0<=val && val<qm.getOptionCount()) {
           respondentData.setOptionValue(val, true);
        }
      }
    }
    return respondentData;
  }

  /**
   * Prepopulate NUMERIC question.
   * @throws SurveyException
   */
  static NumericResponse populateResponseNumeric(RespondentContext rc, Question q, String preValue, int questionNo)
      throws SurveyException {
    NumericResponse respondentData = null;
    try {
      respondentData = (NumericResponse)rc.getSurvey().getResponse(questionNo);
    } catch (ResponseException re) {
      throw new SurveyException("RespondentHandler.populateResponseMultiple(): could not create empty response. surveyNo=" +
            rc.getSurveyId() + " questionNo=" + questionNo + "\n" + re.getMessage());
    }

    // Numeric data: type 1 is integer, type 2 is real
    //
    QuestionNumeric qn = (QuestionNumeric)q;
    // Integer-type questions accept only what Integer.parseInt accepts. A bad value returns null,
    // so the type step adds nothing, though intext or free text may still create a response.
    if (respondentData!=null && qn.getNumericType()==QuestionNumeric.INTEGER_TYPE && preValue != null) {
      int i = 0;
      try {
        i = Integer.parseInt(preValue);
      } catch (NumberFormatException e) {
          return null;
      }
      respondentData.setNumericValue(new ResponseValue(i));
    }
    // Decimal values go through Double.parseDouble with the same null-on-failure rule. A numeric
    // type matching neither constant returns the empty response unchanged.
    if (respondentData!=null && qn.getNumericType()==QuestionNumeric.DECIMAL_TYPE && preValue != null) {
      double d = 0;
      try {
        d = Double.parseDouble(preValue);
      } catch (NumberFormatException e) {
          return null;
      }
      respondentData.setNumericValue(new ResponseValue(d));
    }
    // A null posted value also returns the empty response unchanged.
    return respondentData;
  }

  /**
   * Prepopulate DROPDOWN question.
   * @throws SurveyException
   */
  static Response populateResponseDropdown(RespondentContext rc, Question q, String preValue, int questionNo)
      throws SurveyException {
    DropdownResponse respondentData = null;
    try {
      respondentData = (DropdownResponse)rc.getSurvey().getResponse(questionNo);
    } catch (ResponseException re) {
      throw new SurveyException("RespondentHandler.populateResponseDropdown(): could not create empty response. surveyNo=" +
            rc.getSurveyId() + " questionNo=" + questionNo + "\n" + re.getMessage());
    }

    // Check option
    //
    QuestionDropdown qd = (QuestionDropdown)q;
    // Every non-empty token is compared with every dropdown item value.
    String[] ss = Utilities.splitEscaped(preValue, "-", '\'');
    ArrayList dropItems = qd.getDropdown().getItems();

    for (int k=0; k<ss.length; k++) {
      if (Utilities.isNullOrEmpty(ss[k])) {
        continue;
      }
      // The escaped dash is restored before comparing, so a posted "a'-b" can match an item value
      // "a-b".
      ss[k] = ss[k].replaceAll("'-", "-");
      for (int i=0; i<dropItems.size(); i++) {
        DropdownItem item = (DropdownItem)dropItems.get(i);
        // The match is exact and case-sensitive; when several tokens match, the last matching
        // token ends up selected.
        if (ss[k].equals(item.getValue())) {
          respondentData.setSelectedValue(ss[k]);
        }
      }
    }

    // The response is returned even when nothing matched, leaving no selection.
    return respondentData;
 }

 /**
  * Prepopulate MATRIX question.
  * @throws SurveyException
  */
 static Response populateResponseMatrix(RespondentContext rc, Question q, String preValue, int questionNo)
     throws SurveyException {
   MatrixResponse respondentData = null;
   try {
     respondentData = (MatrixResponse)rc.getSurvey().getResponse(questionNo);
   } catch (ResponseException re) {
     throw new SurveyException("RespondentHandler.populateResponseMatrix(): could not create empty response. surveyNo=" +
           rc.getSurveyId() + " questionNo=" + questionNo + "\n" + re.getMessage());
   }
   // The caller reaches here with a null value when only intext or free text was posted, and gets
   // the empty response.
   if (preValue == null) {
      return respondentData;
   }

   // Check all cells
   QuestionMatrix qm = (QuestionMatrix)q;
   // The first index is the column (x) and the second the row (y), so the loops below scan row by
   // row, left to right.
   QuestionMatrixCell[][] cells = qm.getCells();

   // Each matrix group is interpreted as one value.
   // Cell type 3 is a select cell, cell type 5 is a text cell.
   String[] ss = Utilities.splitEscaped(preValue, "-", '\'');
   // ui is the next unread token. Ungrouped non-blank cells and groups consume tokens in scan
   // order, and running out of tokens ends the whole scan.
   int ui = 0;
   outer: for (int j=0; j<cells[0].length; j++) {
      for (int i=0; i<cells.length; i++) {
         if (ss.length <= ui) {
            break outer;
         }

         QuestionMatrixCell qmc = cells[i][j];
         // A non-null group is handled only when this cell is its start cell; the group's other
         // cells are passed over without consuming a token.
         QuestionMatrixGroup qmg = qm.getGroupAt(i, j);
         // Blank ungrouped cells consume no token, but every other ungrouped cell consumes one
         // even when it is empty.
         if (qmg == null) {
            if (PageNavigator.isBlankCell(qmc)) {
               continue;
            }
            if (!Utilities.isNullOrEmpty(ss[ui])) {
               ResponseValue rv = new ResponseValue();
               // A type 3 cell is marked with an empty value only on "1". Other cells store the
               // token as text, with the dash unescaped only for type 5.
               if (qmc.getType() == 3) {
                  if (ss[ui].equals("1")) {
                     respondentData.setCellValue(i, j, rv);
                  }
               }
               else {
                  String value = ss[ui];
                  if (qmc.getType() == 5 && value != null) {
                     value = value.replaceAll("'-", "-");
                  }
                  rv.setTextValue(value);
                  respondentData.setCellValue(i, j, rv);
               }
            }
            ui++;
         } else if (qmg != null && qmg.getStartx() == i && qmg.getStarty() == j) {
            // First cell in a group we haven't seen before. Check what kind of group first...
            int sx = qmg.getStartx();
            int sy = qmg.getStarty();
            int ex = qmg.getEndx();
            int ey = qmg.getEndy();
            // Group types other than 1 to 5 consume no token, so their values shift onto later
            // cells.
            switch (qmg.getGroupType()) {
               // Each group row consumes one token, and invalid numbers still use up their token.
               case 1:
               case 2:
                  // Only one chosen per row of the group. The value is
                  // taken as "column number in group", 1-based.
                  //
                  for (int jj=sy; jj<=ey; jj++) {
                     if (ss.length <= ui) {
                        break outer;
                     }
                     try {
                        int chosenOne = Integer.parseInt(ss[ui]);
                        // The offset counts from the group's start column, e.g. a group starting
                        // at column 2 with token "3" selects column 4 in that row.
                        int chosenX = i + (chosenOne - 1);
                        // containsCell rejects picks outside the group, such as "0", before the
                        // cells array is indexed.
                        if (qmg.containsCell(chosenX, jj) && !PageNavigator.isBlankCell(cells[chosenX][jj])) {
                           ResponseValue rv = new ResponseValue();
                           respondentData.setCellValue(chosenX, jj, rv);
                        }
                     }
                     catch (NumberFormatException e) {}
                     ui++;
                  }
                  break;
               // The whole group consumes a single token; the bounds check at the top of the inner
               // loop already guarantees it exists.
               case 3:
                  // Only one chosen in the group. We take the value as
                  // "cell number in the group". Cell number is 1-based.
                  //
                  try {
                     int chosenOne = Integer.parseInt(ss[ui]);
                     chosenOne--;
                     // Cells are numbered row by row. In a group 3 wide, token "5" gives chosenOne
                     // 4, offsetX 1 and offsetY 1, which is the second cell of the second row.
                     int w = ex - sx + 1;
                     int offsetX = chosenOne % w;
                     int offsetY = chosenOne / w;
                     if (qmg.containsCell(i+offsetX, j+offsetY) && !PageNavigator.isBlankCell(cells[i+offsetX][j+offsetY])) {
                        ResponseValue rv = new ResponseValue();
                        respondentData.setCellValue(i+offsetX, j+offsetY, rv);
                     }
                  }
                  catch (NumberFormatException e) {}
                  ui++;
                  break;
               // The whole group consumes a single token, and every character position maps to one
               // cell, blank cells included.
               case 4:
                  // In a multiple choice group all chosen options are taken
                  // as a string. A zeroOrOne to indicate cell checked,
                  // in the order "left-right-top-down" - that is line by line.
                  //
                  for (int jj=sy; jj<=ey; jj++) {
                     for (int ii=sx; ii<=ex; ii++) {
                        // In a group 3 wide, the first cell of the second row has offset 3, so the
                        // token "0001" selects it.
                        int offset = ((jj-sy)*(ex-sx+1)) + (ii-sx);
                        QuestionMatrixCell cell = cells[ii][jj];
                        // An empty token, a blank cell or a string too short for the offset leaves
                        // the cell unselected.
                        boolean cellSelected =
                            !Utilities.isNullOrEmpty(ss[ui])  &&
                            !PageNavigator.isBlankCell(cell)  &&
                            offset < ss[ui].length()          &&
                            ss[ui].charAt(offset)=='1';
                        if (cellSelected) {
                           ResponseValue rv = new ResponseValue(null);
                           respondentData.setCellValue(ii, jj, rv);
                        }
                     }
                  }
                  ui++;
                  break;
               // One token goes to each non-blank cell in row-by-row order, handled as for
               // ungrouped cells.
               case 5:
                  // Each cell of the group has its own value.
                  // Incoming values come as they are arranged from
                  // left to right and top to bottom.
                  //
                  for (int jj=sy; jj<=ey; jj++) {
                     for (int ii=sx; ii<=ex; ii++) {
                        QuestionMatrixCell cell = cells[ii][jj];
                        // Running out of tokens midway through a group stops the whole matrix
                        // scan.
                        if (ss.length <= ui) {
                           break outer;
                        }
                        // Blank cells inside the group consume no token.
                        if (PageNavigator.isBlankCell(cell)) {
                           continue;
                        }
                        if (!Utilities.isNullOrEmpty(ss[ui])) {
                           ResponseValue rv = new ResponseValue();
                           if (cells[ii][jj].getType() == 3) {
                              if (ss[ui].equals("1")) {
                                 respondentData.setCellValue(ii, jj, rv);
                              }
                           }
                           else {
                              String value = ss[ui];
                              int type = cells[ii][jj].getType();
                              if (type == 5 && value != null) {
                                 value = value.replaceAll("'-", "-");
                              }
                              rv.setTextValue(value);
                              respondentData.setCellValue(ii, jj, rv);
                           }
                        }
                        ui++;
                     }
                  }
                  break;
            }
         }
      }
   }
   // Cells without a usable token keep the empty values from getResponse.
   return respondentData;
}

  /**
   * Prepopulate the intext tag answers.
   * @throws SurveyException
   */
  static Response populateResponseIntext(RespondentContext rc, Question q, Response respondentData,
                                         String preValue, int questionNo)
      throws SurveyException {
    // Questions without tag fields pass the response through untouched, as does an empty posted
    // value.
    if (0<q.getTagFieldCount()) {
      if (Utilities.isNullOrEmpty(preValue)) {
         return respondentData;
      }
      // A fresh response is created when the type step produced none, e.g. for an unsupported
      // question type or a null return.
      if (respondentData == null) {
        try {
          respondentData = rc.getSurvey().getResponse(questionNo);
        } catch (ResponseException re) {
          throw new SurveyException("RespondentHandler.populateResponseIntext(): could not create empty response. surveyNo=" +
                rc.getSurveyId() + " questionNo=" + questionNo + "\n" + re.getMessage());
        }
      }
      // Each token fills one tag field in order.
      String[] ss = Utilities.splitEscaped(preValue, "-", '\'');
      // Tokens beyond the tag field count are ignored, and when fewer tokens are posted the later
      // fields stay unset.
      for (int i=0; i<Math.min(q.getTagFieldCount(), ss.length); i++) {
         if (!Utilities.isNullOrEmpty(ss[i])) {
            ss[i] = ss[i].replaceAll("'-", "-");
            // Types 1 and 3 store the text, and type 2 sets an empty value only on "1". Types 4
            // and 5 store the parsed integer or double with the original text kept. Unparsable
            // numbers and other field types are skipped.
            switch (q.getTagFieldAt(i).getFieldType()) {
               case 1:
                  respondentData.setTagFieldValue(i, new ResponseValue(ss[i]));
                  break;
               case 2:
                  if (ss[i].equals("1")) {
                     respondentData.setTagFieldValue(i, new ResponseValue(null));
                  }
                  break;
               case 3:
                  respondentData.setTagFieldValue(i, new ResponseValue(ss[i]));
                  break;
               case 4:
                  try {
                     int val = Integer.parseInt(ss[i]);
                     ResponseValue rv = new ResponseValue(val);
                     // Keep the supplied string value as well
                     rv.setTextValue(ss[i]);
                     respondentData.setTagFieldValue(i, rv);
                  } catch (NumberFormatException e) {}
                  break;
               case 5:
                  try {
                     double val = Double.parseDouble(ss[i]);
                     ResponseValue rv = new ResponseValue(val);
                     // Keep the supplied string value as well
                     rv.setTextValue(ss[i]);
                     respondentData.setTagFieldValue(i, rv);
                  } catch (NumberFormatException e) {}
                  break;
            }
         }
      }
    }
    return respondentData;
  }

  /**
   * Prepopulate the freetext tag answers.
   * @throws SurveyException
   */
  static Response populateResponseFreetext(RespondentContext rc, Question q, Response respondentData,
                                         String preValue, int questionNo)
      throws SurveyException {
    // Free text is applied only when the question has it switched on, and an empty value returns
    // the response unchanged.
    if (q.isFreeTextOn()) {
      if (Utilities.isNullOrEmpty(preValue)) {
         return respondentData;
      }
      if (respondentData == null) {
        try {
          respondentData = rc.getSurvey().getResponse(questionNo);
        } catch (ResponseException re) {
          throw new SurveyException("RespondentHandler.populateResponseFreetext(): could not create empty response. surveyNo=" +
                rc.getSurveyId() + " questionNo=" + questionNo + "\n" + re.getMessage());
        }
      }
      // Free text is not split. Only the escaped dash is restored, so "a'-b" is stored as "a-b".
      preValue = preValue.replaceAll("'-", "-");
      ResponseValue rv = new ResponseValue(preValue);
      respondentData.setFreeTextValue(rv);
    }
    return respondentData;
  }

}
