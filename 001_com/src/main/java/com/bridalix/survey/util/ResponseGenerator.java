/*
 * Builds synthetic completed respondents for a survey by walking its questions in order and
 * filling each answer container with random values that stay inside any min and max validators
 * found. buildRespondent is the shared core: it gets a new respondent from RespondentManager,
 * skips questions according to testMode, and dispatches on question type to the fill helpers.
 * Those helpers draw from RandomUtil and use pick-and-remove lists so that selected options or
 * columns never repeat. createResponse then marks, branches and saves the result, while
 * completeRespondent publishes a completion event instead, and createResponses batches many and
 * always releases the survey lock.
 */
package com.bridalix.survey.util;

import app.exception.SurveyException;
import com.bridalix.survey.business.BranchEngine;
import com.bridalix.survey.business.Dropdown;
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
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyDataException;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.util.RandomUtil;

import java.util.ArrayList;

public class ResponseGenerator
{
    /**
     * Of these, CONTAINS_LIMIT is the default upper bound for numeric matrix cells and tag fields
     * that have no max validator, and ENDX_MIN starts the index loop in fillRankGroup.
     */
    public static final int RANGE_ONE = 1, RANGE_TEN = 10, ADD_LIMIT = 100,
            APPEND_LIMIT = 1000, CONTAINS_LIMIT = 10000, ERROR_LEVEL = 1,
            GET_LEVEL = 2, DROPDOWN_LEVEL = 4, DROPDOWN_ITEMS_MIN = 0,
            ENDX_MIN = 0, ENDY_MAX = 100;
    public static final double GROUP_NAME_MIN = 0.5, GROUP_TYPE_MAX = 100.5;
    private static final Logger logger = Logger.getLogger();
    /**
     * Pool of five texts that randomStartValue draws from for free text, option fields, tag fields
     * and text matrix cells.
     */
    private final static String[] startValues =
    { Strings.StringTable.lookup(436667), Strings.StringTable.lookup(436684),
     Strings.StringTable.lookup(436713), Strings.StringTable.lookup(436720),
     Strings.StringTable.lookup(436759) };
    /**
     * Pool that randomEndValue draws from; cellValue inserts a validator's text into one of these
     * entries.
     */
    private final static String[] endValues =
    { Strings.StringTable.lookup(436780), Strings.StringTable.lookup(436803),
     Strings.StringTable.lookup(436826), Strings.StringTable.lookup(436849),
     Strings.StringTable.lookup(436872), Strings.StringTable.lookup(436895),
     Strings.StringTable.lookup(436918), Strings.StringTable.lookup(436941),
     Strings.StringTable.lookup(436964), Strings.StringTable.lookup(436987),
     Strings.StringTable.lookup(437011), Strings.StringTable.lookup(437035),
     Strings.StringTable.lookup(437059), Strings.StringTable.lookup(437083),
     Strings.StringTable.lookup(437107), Strings.StringTable.lookup(437131),
     Strings.StringTable.lookup(437155), Strings.StringTable.lookup(437179),
     Strings.StringTable.lookup(437203), Strings.StringTable.lookup(437227) };

    private final static String ON = "on", OFF = "off";

    public ResponseGenerator()
    {
    }

    /**
     * The order matters: the respondent is filled, marked finished and time-stamped, then
     * BranchEngine.prepareBranch runs on the filled answers before the respondent is saved.
     */
    public static Respondent createResponse(
            SurveyProxy survey, int testMode, String language
            )
            throws IllegalArgumentException, SurveyException
    {
        Respondent respondent = buildRespondent(survey, testMode, language);
        respondent.setFinishClicked(true);
        respondent.setCompletedDate(SystemClock.getCurrentTime());
        BranchEngine.prepareBranch(survey, respondent);
        RespondentManager.saveRespondent(survey, respondent);
        return respondent;
    }

    /**
     * Same as createResponse, but the language is drawn from the survey's language list.
     */
    public static Respondent createResponseFromRandomSource(SurveyProxy survey, int testMode)
            throws IllegalArgumentException, SurveyException
    {
        return createResponse(survey, testMode, pickRandomLanguage(survey));
    }

    /**
     * Fills every question (testMode 0) in the survey's own language and tags the respondent with
     * the panelist id. Instead of saving through RespondentManager, it sends a
     * TransientRespondentCompleteEvent carrying the survey and respondent ids. It then evicts the
     * respondent from the cache and lowers the survey's in-progress count.
     */
    public static void completeRespondent(
            SurveyProxy survey, long id
            )
            throws IllegalArgumentException, SurveyException
    {
        Respondent respondent = buildRespondent(survey, 0, survey.getLanguageCode());
        respondent.setPanelistId(id);
        respondent.setFinishClicked(true);
        respondent.setCompletedDate(SystemClock.getCurrentTime());
        respondent.setMarked(true);

        TransientRespondentCompleteEvent event = new TransientRespondentCompleteEvent(null);
        event.setSurveyId(survey.getSurveyId());
        event.setRespondentId(respondent.getRespondentId());
        EventBusManager.instance().send(event, 0, 7, survey.getSurveyId());

        RespondentManager.evictRespondentFromCache(respondent.getRespondentId());
        survey.decrementInProgressRespondentCount();
    }

    /**
     * The survey is updated only after all count responses have been created; if one throws, the
     * update is skipped but the finally block still releases the lock, so the caller must hold it
     * on entry. A count of zero or less only updates and unlocks.
     */
    public static void createResponses(
            SurveyProxy survey, int count, int mode
            )
            throws IllegalArgumentException, SurveyException
    {
        try {
            for (int i = 0; i < count; i++) {
                createResponseFromRandomSource(survey, mode);
            }
            SurveyManager2.updateSurvey(SystemGlobals.getSystemUser(), survey);
        } finally {
            survey.releaseLock();
        }
    }

    /**
     * Deletes all respondents, then polls once per second until the total count reaches zero. It
     * gives up silently after five checks, roughly five seconds, so the caller can't tell whether
     * the deletion finished.
     */
    public static void waitForResponses(User2 systemUser, SurveyProxy survey)
            throws Exception
    {
        RespondentManager.deleteAllRespondents(systemUser, survey);

        int nrOfLoops = 0;
        // A do-while, so the method always sleeps at least once, even if the count is already
        // zero.
        do {
            Thread.sleep(1000);
            nrOfLoops++;
        }
        while (survey.getTotalRespondentCount() > 0 && nrOfLoops < 5);
    }

    /**
     * Returns the respondent without saving it; callers finish and persist it. The casts in the
     * switch rely on loadResponse returning the response subclass that matches each question type.
     */
    private static Respondent buildRespondent(
            SurveyProxy survey, int testMode, String language
            )
            throws com.bridalix.survey.business.BusinessLockException, SurveyDataException
    {
        Respondent respondent = RespondentManager.createRespondentForSurvey(survey);
        respondent.setLanguageCode(language);

        ArrayList questions = survey.getQuestions();
        for (int c = 0; c < questions.size(); c++) {
            Question question = (Question) questions.get(c);
            if (!isApplicable(question, testMode)) {
                continue;
            }
            // Response positions are 1-based, so the first question is item 1.
            int itemPos = c + 1;
            Response itemContainer = respondent.loadResponse(itemPos, survey);
            fillItemText(itemContainer, question);
            fillTagFields(itemContainer, question);
            // Type 0 gets only its item text and tag fields. An unknown type logs and throws,
            // which aborts the whole respondent rather than skipping one question.
            int itemName = question.getQuestionType();
            switch (itemName) {
            case 0:
                break;
            case 1:
                fillRatingAnswer((RatingResponse) itemContainer, (QuestionRating) question);
                break;
            case 2:
                fillNumericAnswer((NumericResponse) itemContainer, (QuestionNumeric) question);
                break;
            case 3:
                fillChoiceAnswer((MultipleResponse) itemContainer, (QuestionMultiple) question);
                break;
            case 4:
                fillMatrixAnswer((MatrixResponse) itemContainer, (QuestionMatrix) question, testMode);
                break;
            case 5:
                fillDropdownAnswer((DropdownResponse) itemContainer, (QuestionDropdown) question);
                break;
            default:
                logger.error(Strings.StringTable.lookup(
                        437429) + itemName + Strings.StringTable.lookup(
                        437471));
                throw new SurveyDataException(Strings.StringTable.lookup(
                        437482) + itemName + Strings.StringTable.lookup(
                        437497));
            }
            respondent.setResponse(itemPos, itemContainer);
            // After the loop, the current response is the last applicable item that was filled.
            respondent.setCurrentResponse(itemPos);
        }
        return respondent;
    }

    /**
     * Only rating, numeric, choice and dropdown questions are filtered here, each against its own
     * validator type pair. Matrix questions always pass and are thinned per group in
     * fillMatrixAnswer, and other types are always answered.
     */
    private static boolean isApplicable(Question question, int testMode)
    {
        if (testMode == 0) {
            return true;
        }
        int itemName = question.getQuestionType();
        switch (itemName) {
        case 1:
            return shouldAnswer(question, 4, 1, testMode);
        case 2:
            return shouldAnswer(question, 1, 5, testMode);
        case 3:
            return shouldAnswer(question, 3, 1, testMode);
        case 5:
            return shouldAnswer(question, 7, 1, testMode);
        }
        return true;
    }

    /**
     * A question that carries the given validator is always answered. Without one, testMode 1
     * always skips it, and a larger testMode skips it when a draw from 1 to testMode gives 1. For
     * example, testMode 4 skips on a draw of 1 out of 1 to 4.
     */
    private static boolean shouldAnswer(
            Question question, int type, int name, int testMode
            )
    {
        if (testMode == 0) {
            return true;
        }
        if (question.getValidatorByTypes(type, name) == null) {
            if (testMode == 1) {
                return false;
            }
            if (RandomUtil.randomInt(1, testMode) == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the grid row by row. Cells outside any group are filled one by one, and each group is
     * handled once, at the first cell found for it, keyed by group name. The name is recorded even
     * when shouldAnswer declines, so the group is not tried again at its other cells. Two groups
     * with the same name are treated as one.
     */
    private static void fillMatrixAnswer(
            MatrixResponse answer, QuestionMatrix question, int testMode
            )
    {
        // Names of the groups that have already been handled
        ArrayList passedGroups = new ArrayList();
        for (int y = 0; y < question.getRowCount(); y++) {
            for (int x = 0; x < question.getColumnCount(); x++) {
                QuestionMatrixGroup group = question.findGroup(x, y);
                if (group == null) {
                    fillCell(answer, question, x, y);
                } else {
                    if (!passedGroups.contains(group.getGroupName())) {
                        if (shouldAnswer(question, 5, 1, testMode)) {
                            fillGroup(answer, question, group);
                        }
                        passedGroups.add(group.getGroupName());
                    }
                }
            }
        }
    }

    private static void fillGroup(
            MatrixResponse answer, QuestionMatrix question, QuestionMatrixGroup group
            )
    {
        // Types 1 and 2 share the text filler. An unknown type only logs, so that group's cells
        // stay unset.
        switch (group.getGroupType()) {
        case 1:
        case 2:
            fillTextGroup(answer, group);
            break;
        case 3:
            fillEmptyGroup(answer, question, group);
            break;
        case 4:
            fillRankGroup(answer, group);
            break;
        case 5:
            fillAllCells(answer, question, group);
            break;
        default:
            logger.error(Strings.StringTable.lookup(
                    437371) + group.getGroupType());
            break;
        }
    }

    /**
     * Group bounds are inclusive on both axes: startx 1 and endx 3 fill columns 1, 2 and 3 in
     * every row from starty to endy.
     */
    private static void fillAllCells(
            MatrixResponse answer, QuestionMatrix question, QuestionMatrixGroup group
            )
    {
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        for (int y = starty; y < endy + 1; y++) {
            for (int x = startx; x < endx + 1; x++) {
                fillCell(answer, question, x, y);
            }
        }
    }

    /**
     * Only one cell of the whole group, drawn at random within its bounds, gets an empty
     * ResponseValue.
     */
    private static void fillEmptyGroup(
            MatrixResponse answer, QuestionMatrix question, QuestionMatrixGroup group
            )
    {
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        int y = RandomUtil.randomInt(starty, endy);
        int x = RandomUtil.randomInt(startx, endx);
        answer.setCellValue(x, y, new ResponseValue());
    }

    /**
     * For each row, builds the list of column numbers startx..endx, draws how many to mark (1 to
     * arraySize), and removes that many distinct columns from the list. For example, startx 2 and
     * endx 4 give the list [2, 3, 4]; a draw of 2 marks two different columns of the three.
     */
    private static void fillRankGroup(MatrixResponse answer, QuestionMatrixGroup group)
    {
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        for (int y = starty; y < endy + 1; y++) {
            int arraySize = endx - startx + 1;
            ArrayList list = new ArrayList(arraySize);
            for (int i = ENDX_MIN; i < arraySize; i++) {
                list.add(i, new Integer(startx + i));
            }
            int rand = RandomUtil.randomInt(1, arraySize);
            for (int x = 0; x < rand; x++) {
                answer.setCellValue(removeRandomInt(list), y, new ResponseValue());
            }
        }
    }

    /**
     * Exactly one random column per row, inclusive bounds, receives the fixed text value.
     */
    private static void fillTextGroup(MatrixResponse answer, QuestionMatrixGroup group)
    {
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        for (int y = starty; y <= endy; y++) {
            int x = RandomUtil.randomInt(startx, endx);
            ResponseValue item = new ResponseValue();
            item.setTextValue(Strings.StringTable.lookup(437303));
            answer.setCellValue(x, y, item);
        }
    }

    /**
     * Nothing is stored when there is no cell at this position. Types 1 and 8, and unknown types
     * after logging, still store an empty value. Numeric types use a min or max validator for a
     * bound when one exists; otherwise the range is 0 to CONTAINS_LIMIT.
     */
    private static void fillCell(
            MatrixResponse answer, QuestionMatrix question, int startx, int starty
            )
    {
        ResponseValue newCell = new ResponseValue();
        QuestionMatrixCell cell = question.getCell(startx, starty);
        if (cell != null) {
            int type = cell.getType();
            switch (type) {
            case 1:
            case 8:
                break;
            case 2:
                Dropdown dd = cell.getDropdown();
                ArrayList items = dd.getDropdownItems();
                // Copies the item values so that the pick-and-remove helper never changes the
                // dropdown's own item list.
                ArrayList list = new ArrayList(items.size());
                for (int i = 0; i < items.size(); i++) {
                    list.add(i, ((DropdownItem) items.get(i)).getItemValue());
                }
                newCell.setTextValue(removeRandomString(list));
                break;
            case 3:
                // With even odds, the cell gets either an empty value or null.
                boolean zot = randomBoolean();
                if (!zot) {
                    newCell = null;
                }
                break;
            case 4:
                newCell.setTextValue(randomBoolText());
                break;
            case 5:
                newCell.setTextValue(cellValue(question, startx, starty));
                break;
            case 6:
                Validator min = question.findValidator(
                        1, 15,
                        startx, starty
                        );
                Validator max = question.findValidator(
                        1, 11,
                        startx, starty
                        );
                long minValue = 0, maxValue = CONTAINS_LIMIT;
                if (min != null) {
                    minValue = min.getLongValue1();
                }
                if (max != null) {
                    maxValue = max.getLongValue1();
                }
                newCell.setLongValue(RandomUtil.randomLong(minValue, maxValue));
                break;
            case 7:
                Validator min1 = question.findValidator(
                        1, 15,
                        startx, starty
                        );
                Validator max1 = question.findValidator(
                        1, 11,
                        startx, starty
                        );
                double minValue1 = 0.0, maxValue1 = CONTAINS_LIMIT;
                if (min1 != null) {
                    minValue1 = min1.getDoubleValue1();
                }
                if (max1 != null) {
                    maxValue1 = max1.getDoubleValue1();
                }
                newCell.setDoubleValue(RandomUtil.randomDouble(minValue1, maxValue1));
                break;
            default:
                logger.error(Strings.StringTable.lookup(
                        437310) + cell.getType());
                break;
            }
            answer.setCellValue(startx, starty, newCell);
        }
    }

    /**
     * When several text validators apply, only one is used, in the order add, then append, then
     * containsT. With none of them, a plain start value is returned.
     */
    private static String cellValue(
            QuestionMatrix question, int startx, int starty
            )
    {
        Validator add = question.findValidator(
                2, 25,
                startx, starty
                );
        Validator append = question.findValidator(
                2, 21,
                startx, starty
                );
        Validator containsT = question.findValidator(
                2, 17,
                startx, starty
                );

        if (add != null) {
            String sv = randomStartValue();
            // Splits the start value at a random point and inserts the validator text there. For a
            // value "abcde", the draw is 0 to 4; a draw of 2 gives "ab" + text + "cde".
            int rand = RandomUtil.randomInt(0, sv.length() - 1);
            return sv.substring(0, rand) + add.getTextValue() + sv.substring(rand);
        } else if (append != null) {
            // The append validator's text serves as the date format. It is applied to a random
            // time within the fixed offset before or after the current time.
            long curTime = SystemClock.getCurrentTime();
            long offset = 221184000000L;
            return Utilities.formatDate(
                    RandomUtil.randomLong(
                    curTime - offset, curTime + offset
                    ), append.getTextValue()
                    );
        } else if (containsT != null) {
            String sv = randomEndValue();
            if (containsT != null) {
                // The insertion point is drawn from 0 up to the index of the looked-up marker in
                // the chosen value, so the text lands before that marker.
                int rand = RandomUtil.randomInt(
                        0, sv.indexOf(Strings.StringTable.lookup(167582))
                        );
                return sv.substring(0, rand) + containsT.getTextValue() + sv.substring(rand);
            }
        }
        return randomStartValue();
    }

    private static boolean randomBoolean()
    {
        return RandomUtil.randomBoolean();
    }

    /**
     * Returns one of two fixed text entries, with even odds.
     */
    private static String randomBoolText()
    {
        if (RandomUtil.randomBoolean()) {
            return Strings.StringTable.lookup(437303);
        } else {
            return Strings.StringTable.lookup(437306);
        }
    }

    /**
     * A single-choice question always gets exactly one option selected. A multiple-choice question
     * gets 1 to options distinct options, because each pick removes its index from the list. For
     * example, with 4 options and a draw of 3, three different indexes out of 0 to 3 are set.
     */
    private static void fillChoiceAnswer(MultipleResponse answer, QuestionMultiple question)
    {
        boolean isMultiple = question.getMultipleOn();
        int options = question.getOptionCount();
        int count = 1;
        if (isMultiple) {
            count = RandomUtil.randomInt(1, options);
        }
        ArrayList list = new ArrayList(options);
        for (int i = 0; i < options; i++) {
            list.add(i, new Integer(i));
        }
        for (int i = 0; i < count; i++) {
            int rand = removeRandomInt(list);
            answer.setOptionValue(rand, true);
        }
        //check if multi option with text alternative
        QuestionMultipleOption opt = question.getOption(options - 1);
        boolean on = answer.getOptionValue(options - 1);
        if (opt.hasField && on) {
            ResponseValue addItem = new ResponseValue();
            addItem.setTextValue(randomStartValue());
            answer.setOptionFieldValue(options - 1, addItem);
        }
    }

    private static String randomStartValue()
    {
        int rand = RandomUtil.randomInt(0, startValues.length - 1);
        return startValues[rand];
    }

    private static String randomEndValue()
    {
        int rand = RandomUtil.randomInt(0, startValues.length - 1);
        return endValues[rand];
    }

    /**
     * rnd is a primitive int, so list.remove takes it as a position, not as an Integer value.
     * Removing the pick makes repeated calls on the same list return distinct values, and the list
     * must not be empty.
     */
    private static int removeRandomInt(ArrayList list)
    {
        int rnd = RandomUtil.randomInt(0, list.size() - 1);
        int val = (Integer) list.get(rnd);
        list.remove(rnd);
        return val;
    }

    /**
     * Works like fillChoiceAnswer but on dropdown item values: one selection, or 1 to n distinct
     * ones when multiple selection is on, and setSelectedValue is called once for each.
     */
    private static void fillDropdownAnswer(
            DropdownResponse answer, QuestionDropdown question
            )
    {
        Dropdown dd = question.getDropdown();
        boolean isMultiple = dd.getMultipleOn();
        ArrayList allItems = dd.getDropdownItems();
        int count = 1;
        if (isMultiple) {
            count = RandomUtil.randomInt(1, allItems.size());
        }
        ArrayList list = new ArrayList(allItems.size());
        for (int i = 0; i < allItems.size(); i++) {
            list.add(i, ((DropdownItem) allItems.get(i)).getItemValue());
        }

        for (int i = 0; i < count; i++) {
            answer.setSelectedValue(removeRandomString(list));
        }
    }

    /**
     * String version of removeRandomInt: removes the picked element so later picks on the same
     * list differ.
     */
    private static String removeRandomString(ArrayList list)
    {
        int rnd = RandomUtil.randomInt(0, list.size() - 1);
        String val = (String) list.get(rnd);
        list.remove(rnd);
        return val;
    }

    /**
     * When N/A is shown, the range is widened by one below the start level, and a draw of that
     * extra level becomes -1. For example, start 1, level 5 and N/A give a draw from 0 to 5, and 0
     * is stored as -1.
     */
    private static void fillRatingAnswer(RatingResponse answer, QuestionRating question)
    {
        int max = question.getRatingLevel();
        int min = question.getRatingStartLevel();
        if (question.getShowNA()) {
            min--;
        }
        int rnd = RandomUtil.randomInt(min, max);
        if (question.getShowNA() && rnd == min) {
            rnd = -1;
        }
        answer.setRating(rnd);
    }

    /**
     * Type 1 draws a long, with default bounds 0 to 100; type 2 draws a double, with default
     * bounds 0.5 to 100.5. Each validator replaces only its own bound. Other numeric types leave
     * the answer unset.
     */
    private static void fillNumericAnswer(NumericResponse answer, QuestionNumeric question)
    {
        Validator max = question.getValidatorByTypes(
                1, 9
                );
        Validator min = question.getValidatorByTypes(
                1, 13
                );
        int type = question.getNumericType();
        ResponseValue item = new ResponseValue();
        switch (type) {
        case 1:
            long minl = 0;
            long maxl = 100;
            if (max != null) {
                maxl = max.getLongValue1();
            }
            if (min != null) {
                minl = min.getLongValue1();
            }
            item.setLongValue(RandomUtil.randomLong(minl, maxl));
            answer.setNumericValue(item);
            break;
        case 2:
            double mind = 0.5;
            double maxd = 100.5;
            if (max != null) {
                maxd = max.getDoubleValue1();
            }
            if (min != null) {
                mind = min.getDoubleValue1();
            }
            item.setDoubleValue(RandomUtil.randomDouble(mind, maxd));
            answer.setNumericValue(item);
            break;
        default:
            break;
        }
    }

    /**
     * Draws a uniform index into the survey's language list, which must not be empty.
     */
    private static String pickRandomLanguage(SurveyProxy survey)
    {
        ArrayList sourceIds = survey.getSurveyLanguages();
        return (String) sourceIds.get(
                RandomUtil.randomInt(0, sourceIds.size() - 1)
                );
    }

    /**
     * Each field's value is stored at its list index i. Dropdown fields pick one item without
     * removing it, since only one pick is made. Numeric fields look up min and max validators by
     * the field's tag string and default to 0 to CONTAINS_LIMIT. Unknown types log and still store
     * an empty value.
     */
    private static void fillTagFields(Response itemContainer, Question question)
    {
        if (question.getTagFieldCount() == 0) {
            return;
        }

        ArrayList fields = question.getTagFields();
        for (int i = 0; i < fields.size(); i++) {
            QuestionTagField field = (QuestionTagField) fields.get(i);
            ResponseValue newCell = new ResponseValue();
            int type = field.getFieldType();

            switch (type) {
            case 1:
                Dropdown dd = field.getDropdownOptions();
                ArrayList items = dd.getDropdownItems();
                newCell.setTextValue(
                        ((DropdownItem) items.get(
                                RandomUtil.randomInt(
                                0, items.size() - 1
                                )
                        )).getItemValue()
                        );
                break;
            case 2:
                // With even odds, the field gets either an empty value or null, as for type 3
                // matrix cells.
                boolean zot = randomBoolean();
                if (!zot) {
                    newCell = null;
                }
                break;
            case 3:
                newCell.setTextValue(randomStartValue());
                break;
            case 4:
                Validator min = question.findValidator(
                        1, 14,
                        field.getTagString()
                        );
                Validator max = question.findValidator(
                        1, 10,
                        field.getTagString()
                        );
                long minValue = 0, maxValue = CONTAINS_LIMIT;
                if (min != null) {
                    minValue = min.getLongValue1();
                }
                if (max != null) {
                    maxValue = max.getLongValue1();
                }
                newCell.setLongValue(RandomUtil.randomLong(minValue, maxValue));
                break;
            case 5:
                Validator min1 = question.findValidator(
                        1, 14,
                        field.getTagString()
                        );
                Validator max1 = question.findValidator(
                        1, 10,
                        field.getTagString()
                        );
                double minValue1 = 0.0, maxValue1 = CONTAINS_LIMIT;
                if (min1 != null) {
                    minValue1 = min1.getDoubleValue1();
                }
                if (max1 != null) {
                    maxValue1 = max1.getDoubleValue1();
                }
                newCell.setDoubleValue(RandomUtil.randomDouble(minValue1, maxValue1));
                break;
            default:
                logger.error(Strings.StringTable.lookup(
                        437251) + field.getFieldType());
                break;
            }
            itemContainer.setTagFieldValue(i, newCell);
        }
    }

    private static void fillItemText(
            Response itemContainer, Question question
            )
    {
        // Free text is filled only when the question turns it on; otherwise the container's free
        // text is left as loadResponse gave it.
        if (question.isFreeTextOn()) {
            ResponseValue item = new ResponseValue();
            item.setTextValue(randomStartValue());
            itemContainer.setFreeTextValue(item);
        }
    }
}
