/*
 * Rebuilds a session's survey answers from submitted request parameters, falling back to values
 * stored in the session, and writes them into the session entry. loadAnswers walks every question
 * of the page and skips those that already hold a non-empty answer. For each remaining question it
 * gathers three raw strings: the main value, the tag-field values and the free text. For questions
 * inside the current page range, the main value goes to the apply method for the question type.
 * That result then passes through applyTagFields and applyText, which may create the answer if the
 * type step produced none. The raw strings are also copied into the session properties.
 */
package com.bridalix.survey.view.survey;

import app.errors.DataAccessException;

import com.bridalix.survey.business.Answer;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.MultipleChoiceAnswer;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.NumericAnswer;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseSlots;
import com.bridalix.survey.business.SurveyPage;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

public class AnswerLoader
{
    /**
     * Shared by all calls; used only for the debug trace written for each question that gets
     * values applied.
     */
    private static final Logger logger = Logger.getLogger(Texts.StringTable.get(523814));
    
    
    /**
     * Returns at once when there is no session entry; otherwise visits question numbers from 1 up
     * to the page's question count, and every answer is created through the page's createAnswer
     * with that same number.
     */
    static void loadAnswers(SurveySessionState state) throws SurveyException
    {
        if (state.getEntry() == null) {
            return;
        }
        
        // Both bounds stay 0 when index is 0 or less; since i starts at 1, the range check below
        // then fails for every question, so no answer is built and only the raw strings are copied
        // into the properties.
        int firstQuestion = 0;
        int lastQuestion = 0;
        
        
        // If the index is > 0 only the questions from the first question of the
        // index page up to the last question of the position page are filled
        // from the submitted values.
        
        int index = state.getIndex();
        int position = state.getPosition();
        
        
        // Example: index 2 and position 3 make the range run from the first question of page 2
        // through the last question of page 3.
        if (index > 0)
        {
            SurveyPage start = state.getPage().getPageAt(index);
            SurveyPage end = state.getPage().getPageAt(position);
            firstQuestion = start.getFirstQuestion();
            lastQuestion = end.getLastQuestion();
        }
        
        
        for (int i = 1; i <= state.getPage().getQuestionCount(); i++) {
            
            String answerName, numericName, textName;
            Answer answer = null;
            
            // A ResponseException is rewrapped into a SurveyException whose message carries the
            // session size, timestamp and question number, so callers of loadAnswers only see
            // SurveyException.
            try {
                answer = state.getEntry().getAnswer(i, state.getPage());
            }
            catch (ResponseException ex) {
                throw new SurveyException(Texts.StringTable.get(531310) 
                        + state.getSize() + Texts.StringTable.get(531394) + state.getTimestamp() 
                        + Texts.StringTable.get(531409) + i);
            }
            
            // A question that already has content keeps it untouched; the continue also skips
            // copying its raw strings into the properties at the end of the loop.
            if (answer != null && ! answer.isEmpty()) {
                continue;
            }
            
         // Load the answer from the request
            
            Question question = null;
            
            try {
                question = state.getPage().getQuestion(i);
            }
            catch (DataAccessException ex) {
                throw new SurveyException(Texts.StringTable.get(531422)
                        + state.getSize() + Texts.StringTable.get(531394) + state.getTimestamp() 
                        + Texts.StringTable.get(531409) + i);
            }
            
            // Type codes 1 to 5 pick the apply method in the switch below; any other code leaves
            // the answer null unless tag fields or text create one.
            int type = question.getQuestionType();
            String value = null;
            
            answerName = AnswerKeys.getAnswerKey(i);
            
         // If there was no input then check the stored values.
            
            value = state.getEntry().getParameter(answerName);
            
            if (Utilities.isNullOrEmpty(value))
            {
                value = Utilities.getValue(state.getValues(), answerName);
            }
            
            
         // If additional answer field values are submitted along with the answer
         // these are filled into the respective fields.
         // They also must be checked in the stored values if they were not submitted.
            
            numericName = AnswerKeys.getFieldsKey(i);
            
            String numerics = state.getEntry().getParameter(numericName);
            
            if (Utilities.isNullOrEmpty(numerics)) {
                numerics = Utilities.getValue(state.getValues(), numericName);
            }
            
            textName = AnswerKeys.getTextKey(i);
            
            String texts = state.getEntry().getParameter(textName);
            
            if (Utilities.isNullOrEmpty(texts)) {
                texts = Utilities.getValue(state.getValues(), textName);
            }
            
            // The value may still be null or empty here when only tag-field or text data exists,
            // and it is passed to the type step anyway.
            if (firstQuestion <= i && i <= lastQuestion) {
                if ((! Utilities.isNullOrEmpty(value)) 
                        || (! Utilities.isNullOrEmpty(numerics)) 
                        || (! Utilities.isNullOrEmpty(texts))) {
                    
                logger.debug(Texts.StringTable.get(531506) + i + Texts.StringTable.get(152685) 
                        + state.getSize() + Texts.StringTable.get(531531) + value + Texts.StringTable.get(531540) + numerics + Texts.StringTable.get(531556) + texts);
                    
                    // Drops the existing null-or-empty answer, so a type step that rejects the
                    // value, or an unknown type, leaves null instead of the old object.
                    answer = null;
                    switch (type) {
                    case 1:
                        answer = applyRating(state, question, value, i);
                        break;
                    case 2:
                        answer = applyNumeric(state, question, value, i);
                        break;
                    case 3:
                        answer = applyMultipleChoice(state, question, value, i);
                        break;
                    case 4:
                        answer = applyMatrix(state, question, value, i);
                        break;
                    case 5:
                        answer = applyDropdown(state, question, value, i);
                        break;
                }

                    // Tag fields are applied first and their result, possibly a newly created
                    // answer, goes to applyText; both return a null answer unchanged when they
                    // have no data, and then nothing is stored for the question.
                    answer = applyText(state, question, applyTagFields(state, question, answer, numerics, i), texts, i);
                    
                if (answer != null) {
                    state.getEntry().setAnswer(i, answer);
                }
                
            }
        }
        
        // Runs for every question that got past the skip above, inside or outside the range, and
        // stores each non-empty raw string under the same key it was read with.
        if (! Utilities.isNullOrEmpty(value))
        {
            state.getProperties().put(AnswerKeys.getAnswerKey(i), value);
        }

        if (! Utilities.isNullOrEmpty(numerics)) {
            state.getProperties().put(AnswerKeys.getFieldsKey(i), numerics);
        }
        
        if (! Utilities.isNullOrEmpty(texts))
        {
            state.getProperties().put(AnswerKeys.getTextKey(i), texts);
        }

        
        }
    }
    
    /**
     * Creates a fresh ChoiceAnswer and sets the parsed choice when it lies from 0 to the
     * question's maximum, both inclusive; a null or non-numeric value returns null. Example: with
     * maximum 5, "3" selects choice 3, while "7" returns null.
     */
    static Answer applyRating(SurveySessionState state, Question question, String value, int i) throws SurveyException
    {
        ChoiceAnswer ovalsAns = null;
        int ovalsChoiceIdx = -1;
        try
        {
            ovalsAns = (ChoiceAnswer)state.getPage().createAnswer(i);
        }
        catch (ResponseException ex)
        {
            throw new SurveyException(Texts.StringTable.get(531220) 
                    + state.getSize() + Texts.StringTable.get(530852) + i 
                    + Texts.StringTable.get(363437) + ex.getMessage());
        }
        
        try {
            ovalsChoiceIdx = Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            return null;
        }
        
        // This branch can only be reached when the parsed value is -1; that maps to choice 0 only
        // if the value also equals the table string, otherwise -1 fails the range check below and
        // null is returned.
        if (ovalsChoiceIdx == -1 && value.equalsIgnoreCase(Texts.StringTable.get(531307))) {
            ovalsChoiceIdx = 0;
        }
        
        QuestionRating ovals = (QuestionRating)question;
        
        
        if (ovalsAns != null && 
                ((-1 < ovalsChoiceIdx) && (ovalsChoiceIdx <= ovals.getMaxChoice())))
        {
            ovalsAns.setChoice(ovalsChoiceIdx);
            
            return ovalsAns;
        }
        return null;
    }
    
    /**
     * Splits the value into tokens, each a 1-based choice position, and marks each valid position
     * as selected on a fresh ResponseSlots answer, which is returned even when nothing was
     * selected. Tokens that are not plain numbers count only as free-text entries.
     */
    static Answer applyMultipleChoice(SurveySessionState state, Question question, String value, int i) throws SurveyException
    {
        ResponseSlots multAns = null;
        try
        {
            multAns = (ResponseSlots)state.getPage().createAnswer(i);
        }
        catch (ResponseException ex)
        {
            throw new SurveyException(Texts.StringTable.get(531131) 
                    + state.getSize() + Texts.StringTable.get(530852) + i 
                    + Texts.StringTable.get(363437) + ex.getMessage());
        }
        
        OptionQuestion choice = (OptionQuestion)question;
        
        String[] sel = Utilities.split(value, Texts.StringTable.get(525214), '\'');
        
        for (int j = 0; j < sel.length; j++)
        {
            
            if (Utilities.isNullOrEmpty(sel[j])) {
                continue;
            }
            
            boolean skipText = false;
            
            
            int position = 0;
            try {
                position = Integer.parseInt(sel[j]);
            }
            catch (NumberFormatException ex) {
                // Check whether there is a free-text entry that is tied to a
                // free-text selection without checking the checkbox for this position
                // i.e., '8(text)' where 8 is the position of the free-text item
                skipText = true;
            }
            
            
            
            // Example with 8 choices and free text: token "8(abc)" gives start 1, and the text
            // between '(' and the final character, "abc", becomes the free text of slot 7;
            // position 8 then selects slot 7 below. Token "3(x)" sets no text but still selects
            // slot 2, because position is assigned before the count check.
            if (skipText) {
                if (choice.hasFreeText()) {
                    // One table string is replaced by the separator string before parsing;
                    // dropdown tokens, tag-field tokens and free text get the same replacement.
                    sel[j] = sel[j].replaceAll(Texts.StringTable.get(530865), Texts.StringTable.get(525214));
                    int start = sel[j].indexOf('(');
                    // start > 0 needs at least one character before the bracket; a token that
                    // begins with '(' keeps position 0.
                    if (start > 0) {
                        String pos = sel[j].substring(0, start);
                        try {
                            position = Integer.parseInt(pos);
                            if (position == choice.getChoiceCount()) {
                    int end = sel[j].indexOf('(') + 1;
                                int last = sel[j].length() - 1;
                                // end < last needs at least one character between the bracket and
                                // the final character, so "8()" stores no free text.
                                if (0 < end && end < last) {
                                    String text = sel[j].substring(end, last);
                                    multAns.setFreeText(position - 1, new PipingValue(text));
                                }
                            }
                        }
                        // the text before the bracket is not a position
                        catch (NumberFormatException ex) {
                        }
                    }
                }
            }
            
            
                
                
                // select the position
                position--;
            // Position is now 0-based. A token that never parsed leaves position 0, which became
            // -1 and is ignored, as is any number below 1 or above the choice count.
            if (0 <= position && position < choice.getChoiceCount()) {
                    multAns.setSelected(position, true);
            }
        }
        
        return multAns;
    }
    
    /**
     * Creates a NumericAnswer and fills it by the question's numeric type: 1 parses an int, 2 a
     * double. A value that does not parse returns null, so no answer is stored unless tag fields
     * or text create one. Any other numeric type returns the created answer without a value.
     */
    static NumericAnswer applyNumeric(SurveySessionState state, Question question, String value, int i) throws SurveyException
    {
        NumericAnswer numAns = null;
        try
        {
            numAns = (NumericAnswer)state.getPage().createAnswer(i);
        }
        catch (ResponseException ex)
        {
            throw new SurveyException(Texts.StringTable.get(531131) 
                    + state.getSize() + Texts.StringTable.get(530852) + i 
                    + Texts.StringTable.get(363437) + ex.getMessage());
        }
        
        QuestionNumeric num = (QuestionNumeric)question;
        
        // numeric type 1: integer values
        if (numAns != null && num.getNumericType() == 1)
        {
            int intVal = 0;
            
            try {
                // Integer.parseInt also throws NumberFormatException for null, so a missing value
                // returns null as well.
                intVal = Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
                return null;
            }
            
            numAns.setValue(new PipingValue(intVal));
        }
        
        // numeric type 2: decimal values
        if (numAns != null && num.getNumericType() == 2)
        {
            double dblVal = 0;
            
            try {
                dblVal = Double.parseDouble(value);
            }
            catch (NumberFormatException | NullPointerException ex) {
                return null;
            }
            
            numAns.setValue(new PipingValue(dblVal));
        }
        
        return numAns;
    }
    
    /**
     * Each token is compared with the item values of the question's dropdown list and added once
     * for each equal item; tokens matching no item are dropped. Example: tokens "a" and "z" with
     * items "a" and "b" add only "a". The answer is returned even when empty.
     */
    static Answer applyDropdown(SurveySessionState state, Question question, String value, int i) throws SurveyException
    {
        MultipleChoiceAnswer ddlAns = null;
        try
        {
            ddlAns = (MultipleChoiceAnswer)state.getPage().createAnswer(i);
        }
        catch (ResponseException ex)
        {
            throw new SurveyException(Texts.StringTable.get(531042) 
                    + state.getSize() + Texts.StringTable.get(530852) + i 
                    + Texts.StringTable.get(363437) + ex.getMessage());
        }
        
        DropdownQuestion ddl = (DropdownQuestion)question;
        
        String[] sel = Utilities.split(value, Texts.StringTable.get(525214), '\'');
        
        ArrayList<DropdownItem> items = ddl.getDropdown().getDropdownItems();
        
        for (int j = 0; j < sel.length; j++)
        {
            if (Utilities.isNullOrEmpty(sel[j]))
            {
                continue;
            }
            
            sel[j] = sel[j].replaceAll(Texts.StringTable.get(530865), Texts.StringTable.get(525214));
             
            for (int k = 0; k < items.size(); k++)
            {
                DropdownItem item = items.get(k);
                
                if (sel[j].equals(item.getItemValue()))
                {
                    ddlAns.addValue(sel[j]);
                }
                
                }
            
        }
        
        return ddlAns;
    }
    
    /**
     * Consumes tokens in order while walking the grid, with the second index j in the outer loop
     * and the first index k inner, so tokens follow each j line from k 0 upward. Returns as soon
     * as the tokens run out, leaving later cells unset. Ungrouped cells and group type 5 take one
     * token per non-skippable cell, group types 1 and 2 one token per line, and types 3 and 4 one
     * token per group.
     */
    static Answer applyMatrix(SurveySessionState state, Question question, String value, int i) throws SurveyException
    {
        MatrixAnswer matAns = null;
        try
        {
            matAns = (MatrixAnswer)state.getPage().createAnswer(i);
        }
        catch (ResponseException ex)
        {
            throw new SurveyException(Texts.StringTable.get(530955) 
                    + state.getSize() + Texts.StringTable.get(530852) + i 
                    + Texts.StringTable.get(363437) + ex.getMessage());
        }
        
        MatrixQuestion matrix = (MatrixQuestion)question;
        
        QuestionMatrixCell[][] cells = matrix.getCells();
        
        String[] sel = Utilities.split(value, Texts.StringTable.get(525214), '\'');
        
        int sidx = 0;
        
        for (int j = 0; j < cells[0].length; j++)
        {
            for (int k = 0; k < cells.length; k++)
            {
                // This check guarantees that sel[sidx] exists for group types 3 and 4, which read
                // the token without checking again.
                if (sel.length <= sidx) {
                    return matAns;
                }
                QuestionMatrixCell cell = cells[k][j];
                
                QuestionMatrixGroup mgroup = matrix.getGroup(k, j);
                
                // An ungrouped skippable cell consumes no token, but a non-skippable one consumes
                // its token even when the token is empty.
                if (mgroup == null) {
                    
                    if (QuestionNavigator.isSkippableCell(cell)) {
                        continue;
                    }
                        
                    if (! Utilities.isNullOrEmpty(sel[sidx])) {
                        PipingValue answer = new PipingValue();
                        
                        // cell type 3 is only selected by the check value
                        if (cell.getType() == 3) {
                            if (sel[sidx].equals(Texts.StringTable.get(504247))) {
                                matAns.setCell(k, j, answer);
                            }
                        }
                        else {
                            answer.setString(sel[sidx]);
                            matAns.setCell(k, j, answer);
                        }
                    }
                    sidx++;
                
                } else if (mgroup != null && mgroup.getStartx() == k && mgroup.getStarty() == j) {
                    
                    // A group is handled only once, at its start cell; its other cells match
                    // neither branch and consume no token.
                    int sx = mgroup.getStartx();
                    int sy = mgroup.getStarty();
                    int ex = mgroup.getEndx();
                    int ey = mgroup.getEndy();
                    
                    switch (mgroup.getGroupType()) {
                        case 1:
                        case 2:
                            // Types 1 and 2 read one token per line ww as a 1-based offset from
                            // the start k. Example: start k 2 and token "3" give t 4 on that line;
                            // a non-numeric token is skipped but still consumed.
                            for (int ww = sy; ww <= ey; ww++) {
                                
                                if (sel.length <= sidx) {
                                    return matAns;
                                }
                                
                                try {
                                    int idx = Integer.parseInt(sel[sidx]);
                                    idx--;

                                    int t = k + idx;
                                    
                                        // contains is tested first, and && skips the array access
                                        // whenever it is false.
                                        if (mgroup.contains(t, ww) && ! QuestionNavigator.isSkippableCell(cells[t][ww])) {
                                        matAns.setCell(t, ww, new PipingValue());
                                        }
                                    }
                                catch (NumberFormatException nfe) {}
                                
                                sidx++;
                                }
                            						
                            break;
                            
                        case 3:
                            
                            try {
                                int idx = Integer.parseInt(sel[sidx]);
                                idx--;
                                
                                // Type 3 uses one token that counts through the whole group line
                                // by line, starting at 1. Example: group width 3 and token "5"
                                // give idx 4, rx 1 and ry 1, so cell (k+1, j+1) is set.
                                int w = ex - sx + 1;
                                
                                int rx = idx % w;
                                int ry = idx / w;
                                
                                int t = k + rx;
                                int ww = j + ry;
                                
                                        if (mgroup.contains(t, ww) && ! QuestionNavigator.isSkippableCell(cells[t][ww])) {
                                    matAns.setCell(t, ww, new PipingValue());
                                }
                            }
                            catch (NumberFormatException nfe) {
                            }
                            sidx++;
                            break;
                            
                        case 4:
                            // one value of '0' and '1' characters for the whole group
                            for (int yy = sy; yy <= ey; yy++) {
                                for (int xx = sx; xx <= ex; xx++) {
                                    // ii is the line-major offset of the cell within the group, so
                                    // with width 3 the cell (sx+2, sy+1) reads character 5.
                                    // Characters beyond the token's length leave cells unset, and
                                    // skippable cells still occupy their character position.
                                    int ii = (yy - sy) * (ex - sx + 1) + (xx - sx);
                                    QuestionMatrixCell c = cells[xx][yy];
                                    
                                    boolean okCond1 = (! Utilities.isNullOrEmpty(sel[sidx])) && (! QuestionNavigator.isSkippableCell(c));
                                    boolean okCond2 = okCond1 && ii < sel[sidx].length();
                                    boolean isSelected = okCond2 && (sel[sidx].charAt(ii) == '1');
                                    
                                    if (isSelected) {
                                        matAns.setCell(xx, yy, new PipingValue(null));
                                    }
                                }
                                
                            }
                            
                            sidx++;
                            
                            break;
                            
                        case 5:
                            
                            // Type 5 gives every non-skippable cell of the group its own token,
                            // like ungrouped cells, and skippable cells consume none.
                            for (int yy = sy; yy <= ey; yy++) {
                                for (int xx = sx; xx <= ex; xx++) {
                                    QuestionMatrixCell c = cells[xx][yy];
                                    
                                    if (sel.length <= sidx) {
                                        return matAns;
                                    }
                                    
                                    
                                    if (! QuestionNavigator.isSkippableCell(c)) {
                                        if (! Utilities.isNullOrEmpty(sel[sidx])) {
                                            PipingValue answer = new PipingValue();
                                            
                                            if (cells[xx][yy].getType() == 3) {
                                                if (sel[sidx].equals(Texts.StringTable.get(504247))) {
                                                            matAns.setCell(xx, yy, answer);
                                                    }
                                            }
                                            else {
                                                answer.setString(sel[sidx]);
                                                        matAns.setCell(xx, yy, answer);
                                            }
                                                }
                                        sidx++;
                                            }
                                }
                            }
                            
                            break;
                    }
                    
                }
            }
        }
        
        return matAns;
        
            }
    
    /**
     * Acts only when the question has tag fields and the value is non-empty; it then creates an
     * answer if none was passed, so an answer may hold only tag fields. Token j fills tag field j,
     * and tokens beyond the field count are ignored.
     */
    static Answer applyTagFields(SurveySessionState state, Question question, Answer answer, String value, int i) throws SurveyException
    {
        if (0 < question.getTagFieldCount() && ! Utilities.isNullOrEmpty(value)) {
            if (answer == null) {
                try {
                    answer = state.getPage().createAnswer(i);
                }
                catch (ResponseException ex) {
                    throw new SurveyException(Texts.StringTable.get(530868) 
                            + state.getSize() + Texts.StringTable.get(530852) + i 
                            + Texts.StringTable.get(363437) + ex.getMessage());
                }
            }
            
            String[] sel = Utilities.split(value, Texts.StringTable.get(525214), '\'');
            
            for (int j = 0; j < question.getTagFieldCount() && j < sel.length; j++) {
                if (! Utilities.isNullOrEmpty(sel[j])) {
                    sel[j] = sel[j].replaceAll(Texts.StringTable.get(530865), Texts.StringTable.get(525214));
                    int type = question.getTagFieldAt(j).getTagFieldType();
                    
                    // Types 1 and 3 store the text, and type 2 stores a PipingValue built from
                    // null only when the token equals the table string. Types 4 and 5 store the
                    // parsed number and keep the original text via setString, skipping unparsable
                    // tokens silently. Example: a type 4 field stores "12" as 12, but stores
                    // nothing for "1.5".
                    switch (type) {
                    case 1:
                        answer.setField(j, new PipingValue(sel[j]));
                        break;
                        
                    case 2:
                        if (sel[j].equals(Texts.StringTable.get(504247))) {
                            answer.setField(j, new PipingValue(null));
                        }
                        break;
                        
                    case 3:
                        answer.setField(j, new PipingValue(sel[j]));
                        break;
                        
                    case 4:
                        try {
                            int num = Integer.parseInt(sel[j]);
                            PipingValue answ = new PipingValue(num);
                            answ.setString(sel[j]);
                            answer.setField(j, answ);
                        }
                        catch (NumberFormatException ex) {
                            
                        }                            
                        break;
                        
                    case 5:
                        try {
                            double num = Double.parseDouble(sel[j]);
                            PipingValue answ = new PipingValue(num);
                            answ.setString(sel[j]);
                            answer.setField(j, answ);
                        }
                        catch (NumberFormatException ex) {
                        }
                        break;
                        
                    default:
                        break;
                    }
                }
            }
        }
        
        return answer;
    
    }
    
    /**
     * Sets the free text, after the separator replacement, when the question allows text and the
     * value is non-empty, creating the answer if earlier steps returned null; otherwise the answer
     * passes through unchanged.
     */
    static Answer applyText(SurveySessionState state, Question question, Answer answer, String value, int i) throws SurveyException {
        if (question.hasText() && ! Utilities.isNullOrEmpty(value)) {
            if (answer == null) {
                try {
                    answer = state.getPage().createAnswer(i);
                }
                catch (ResponseException ex) {
                    throw new SurveyException(Texts.StringTable.get(530763) 
                            + state.getSize() + Texts.StringTable.get(530852) + i 
                            + Texts.StringTable.get(363437) + ex.getMessage());
                }
            }
            
            value = value.replaceAll(Texts.StringTable.get(530865), Texts.StringTable.get(525214));
            
            answer.setText(new PipingValue(value));
        }
        
        return answer;
    }
    
}
