package com.bridalix.survey.util;

import com.bridalix.survey.business.Answer;
import com.bridalix.survey.business.AnswerItem;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.ChoiceQuestion;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownAnswer;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.NumericAnswer;
import com.bridalix.survey.business.NumericQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.RatingAnswer;
import com.bridalix.survey.business.RatingQuestion;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyDataException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.util.CoreExceptions.BaseException;
import com.bridalix.survey.util.Helpers.RandomUtil;

import java.util.ArrayList;

public class ResponseGenerator
{
    public static final int RANGE_ONE = 1, RANGE_TEN = 10, ADD_LIMIT = 100,
            APPEND_LIMIT = 1000, CONTAINS_LIMIT = 10000, ERROR_LEVEL = 1,
            GET_LEVEL = 2, DROPDOWN_LEVEL = 4, DROPDOWN_ITEMS_MIN = 0,
            ENDX_MIN = 0, ENDY_MAX = 100;
    public static final double GROUP_NAME_MIN = 0.5, GROUP_TYPE_MAX = 100.5;
    private static final Logger logger = Logger.getLogger();
    private final static String[] startValues =
    { Strings.StringTable.lookup(436667), Strings.StringTable.lookup(436684),
     Strings.StringTable.lookup(436713), Strings.StringTable.lookup(436720),
     Strings.StringTable.lookup(436759) };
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

    public static Respondent createResponse(
            Survey survey, int testMode, String language
            )
            throws IllegalArgumentException, BaseException
    {
        Respondent respondent = buildRespondent(survey, testMode, language);
        respondent.setCompleted(true);
        respondent.setTimestamp(ClockThread.getTime());
        com.bridalix.survey.business.BranchEvaluator.applyBranching(survey, respondent);
        RespondentManager.finalizeRespondent(respondent, survey);
        return respondent;
    }

    public static Respondent createResponseFromRandomSource(Survey survey, int testMode)
            throws IllegalArgumentException, BaseException
    {
        return createResponse(survey, testMode, pickRandomLanguage(survey));
    }

    public static void completeRespondent(
            Survey survey, long id
            )
            throws IllegalArgumentException, BaseException
    {
        Respondent respondent = buildRespondent(survey, 0, survey.getDefaultLanguage());
        respondent.setId(id);
        respondent.setCompleted(true);
        respondent.setTimestamp(ClockThread.getTime());
        respondent.setTransient(true);

        TransientRespondentCompleteEvent event = new TransientRespondentCompleteEvent(null);
        event.setSurveyId(survey.getSurveyId());
        event.setRespondentId(respondent.getId());
        EventBusManager.instance().send(event, 0, 7, survey.getSurveyId());

        RespondentManager.evictCachedRespondent(respondent.getId());
        survey.invalidateCache();
    }

    public static void createResponses(
            Survey survey, int count, int mode
            )
            throws IllegalArgumentException, BaseException
    {
        for (int i = 0; i < count; i++) {
            createResponseFromRandomSource(survey, mode);
        }
        SurveyManager.saveSurvey(SystemGlobals.getSystemUser(), survey);
        survey.unlock();
    }

    public static void waitForResponses(User systemUser, Survey survey)
            throws Exception
    {
        RespondentManager.refreshQuotas(systemUser, survey);

        int nrOfLoops = 0;
        do {
            Thread.sleep(1000);
            nrOfLoops++;
        }
        while (survey.getActiveRespondentCount() > 0 && nrOfLoops < 5);
    }

    private static Respondent buildRespondent(
            Survey survey, int testMode, String language
            )
            throws com.bridalix.survey.business.BusinessLockException, DataExceptions.DataException, SurveyDataException
    {
        Respondent respondent = RespondentManager.createRespondent(survey);
        respondent.setLanguage(language);

        ArrayList questions = survey.getQuestions();
        for (int c = 0; c < questions.size(); c++) {
            Question question = (Question) questions.get(c);
            if (!isApplicable(question, testMode)) {
                continue;
            }
            int itemPos = c + 1;
            Answer itemContainer = respondent.getItemContainer(itemPos, survey);
            fillItemText(itemContainer, question);
            fillTagFields(itemContainer, question);
            int itemName = question.getGetItemName();
            switch (itemName) {
            case 0:
                break;
            case 1:
                fillRatingAnswer((RatingAnswer) itemContainer, (RatingQuestion) question);
                break;
            case 2:
                fillNumericAnswer((NumericAnswer) itemContainer, (NumericQuestion) question);
                break;
            case 3:
                fillChoiceAnswer((ChoiceAnswer) itemContainer, (ChoiceQuestion) question);
                break;
            case 4:
                fillMatrixAnswer((MatrixAnswer) itemContainer, (MatrixQuestion) question, testMode);
                break;
            case 5:
                fillDropdownAnswer((DropdownAnswer) itemContainer, (DropdownQuestion) question);
                break;
            default:
                logger.error(Strings.StringTable.lookup(
                        437429) + itemName + Strings.StringTable.lookup(
                        437471));
                throw new SurveyDataException(Strings.StringTable.lookup(
                        437482) + itemName + Strings.StringTable.lookup(
                        437497));
            }
            respondent.setItemContainer(itemPos, itemContainer);
            respondent.finishItem(itemPos);
        }
        return respondent;
    }

    private static boolean isApplicable(Question question, int testMode)
    {
        if (testMode == 0) {
            return true;
        }
        int itemName = question.getGetItemName();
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

    private static boolean shouldAnswer(
            Question question, int type, int name, int testMode
            )
    {
        if (testMode == 0) {
            return true;
        }
        if (question.findValidatorByTypes(type, name) == null) {
            if (testMode == 1) {
                return false;
            }
            if (RandomUtil.randomBetween(1, testMode) == 1) {
                return false;
            }
        }
        return true;
    }

    private static void fillMatrixAnswer(
            MatrixAnswer answer, MatrixQuestion question, int testMode
            )
    {
        // Names of the groups that have already been handled
        ArrayList passedGroups = new ArrayList();
        for (int y = 0; y < question.getRowCount(); y++) {
            for (int x = 0; x < question.getColumnCount(); x++) {
                QuestionMatrixGroup group = question.findGroup(y, x);
                if (group == null) {
                    fillCell(answer, question, y, x);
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
            MatrixAnswer answer, MatrixQuestion question, QuestionMatrixGroup group
            )
    {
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

    private static void fillAllCells(
            MatrixAnswer answer, MatrixQuestion question, QuestionMatrixGroup group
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

    private static void fillEmptyGroup(
            MatrixAnswer answer, MatrixQuestion question, QuestionMatrixGroup group
            )
    {
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        int y = RandomUtil.randomBetween(starty, endy);
        int x = RandomUtil.randomBetween(startx, endx);
        answer.setCell(x, y, new AnswerItem());
    }

    private static void fillRankGroup(MatrixAnswer answer, QuestionMatrixGroup group)
    {
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        for (int y = starty; y < endy + 1; y++) {
            int arraySize = endx - startx + 1;
            ArrayList list = new ArrayList(arraySize);
            for (int i = ENDX_MIN; i < arraySize; i++) {
                list.add(i, new Integer(i + 1));
            }
            int rand = RandomUtil.randomBetween(1, arraySize);
            for (int x = 0; x < rand; x++) {
                answer.setCell(removeRandomInt(list), y, new AnswerItem());
            }
        }
    }

    private static void fillTextGroup(MatrixAnswer answer, QuestionMatrixGroup group)
    {
        int startx = group.getStartx();
        int endx = group.getEndx();
        int starty = group.getStarty();
        int endy = group.getEndy();
        for (int y = starty; y <= endy; y++) {
            int x = RandomUtil.randomBetween(startx, endx);
            AnswerItem item = new AnswerItem();
            item.setText(Strings.StringTable.lookup(437303));
            answer.setCell(x, y, item);
        }
    }

    private static void fillCell(
            MatrixAnswer answer, MatrixQuestion question, int startx, int starty
            )
    {
        AnswerItem newCell = new AnswerItem();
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
                ArrayList list = new ArrayList(items.size());
                for (int i = 0; i < items.size(); i++) {
                    list.add(i, ((DropdownItem) items.get(i)).getItemValue());
                }
                newCell.setText(removeRandomString(list));
                break;
            case 3:
                boolean zot = randomBoolean();
                if (!zot) {
                    newCell = null;
                }
                break;
            case 4:
                newCell.setText(randomBoolText());
                break;
            case 5:
                newCell.setText(cellValue(question, startx, starty));
                break;
            case 6:
                QuestionValidator min = question.findDependency(
                        1, 15,
                        startx, starty
                        );
                QuestionValidator max = question.findDependency(
                        1, 11,
                        startx, starty
                        );
                long minValue = 0, maxValue = CONTAINS_LIMIT;
                if (min != null) {
                    minValue = min.getLongValue();
                }
                if (max != null) {
                    maxValue = max.getLongValue();
                }
                newCell.setNumber(RandomUtil.randomBetween(minValue, maxValue));
                break;
            case 7:
                QuestionValidator min1 = question.findDependency(
                        1, 15,
                        startx, starty
                        );
                QuestionValidator max1 = question.findDependency(
                        1, 11,
                        startx, starty
                        );
                double minValue1 = 0.0, maxValue1 = CONTAINS_LIMIT;
                if (min1 != null) {
                    minValue1 = min1.getDoubleValue();
                }
                if (max1 != null) {
                    maxValue1 = max1.getDoubleValue();
                }
                newCell.setNumber(RandomUtil.randomBetween(minValue1, maxValue1));
                break;
            default:
                logger.error(Strings.StringTable.lookup(
                        437310) + cell.getType());
                break;
            }
            answer.setCell(startx, starty, newCell);
        }
    }

    private static String cellValue(
            MatrixQuestion question, int startx, int starty
            )
    {
        QuestionValidator add = question.findDependency(
                2, 25,
                startx, starty
                );
        QuestionValidator append = question.findDependency(
                2, 21,
                startx, starty
                );
        QuestionValidator containsT = question.findDependency(
                2, 17,
                startx, starty
                );

        if (add != null) {
            String sv = randomStartValue();
            int rand = RandomUtil.randomBetween(0, sv.length() - 1);
            return sv.substring(0, rand) + add.getText() + sv.substring(rand);
        } else if (append != null) {
            long curTime = ClockThread.getTime();
            long offset = 221184000000L;
            return Utilities.formatValue(
                    RandomUtil.randomBetween(
                    curTime - offset, curTime + offset
                    ), append.getText()
                    );
        } else if (containsT != null) {
            String sv = randomEndValue();
            if (add != null) {
                int rand = RandomUtil.randomBetween(
                        0, sv.indexOf(Strings.StringTable.lookup(167582))
                        );
                return sv.substring(0, rand) + add.getText() + sv.substring(rand);
            }
        }
        return randomStartValue();
    }

    private static boolean randomBoolean()
    {
        return RandomUtil.randomBoolean();
    }

    private static String randomBoolText()
    {
        if (RandomUtil.randomBoolean()) {
            return Strings.StringTable.lookup(437303);
        } else {
            return Strings.StringTable.lookup(437306);
        }
    }

    private static void fillChoiceAnswer(ChoiceAnswer answer, ChoiceQuestion question)
    {
        boolean isMultiple = question.isMultiple();
        int options = question.getOptionCount();
        int count = 1;
        if (isMultiple) {
            count = RandomUtil.randomBetween(1, options);
        }
        ArrayList list = new ArrayList(options);
        for (int i = 0; i < options; i++) {
            list.add(i, new Integer(i));
        }
        for (int i = 0; i < count; i++) {
            int rand = removeRandomInt(list);
            answer.setFlag(rand, true);
        }
        //check if multi option with text alternative
        QuestionMultipleOption opt = question.getOption(options - 1);
        boolean on = answer.getFlag(options - 1);
        if (opt.hasField && on) {
            AnswerItem addItem = new AnswerItem();
            addItem.setText(randomStartValue());
            answer.setItem2(options - 1, addItem);
        }
    }

    private static String randomStartValue()
    {
        int rand = RandomUtil.randomBetween(0, startValues.length - 1);
        return startValues[rand];
    }

    private static String randomEndValue()
    {
        int rand = RandomUtil.randomBetween(0, startValues.length - 1);
        return endValues[rand];
    }

    private static int removeRandomInt(ArrayList list)
    {
        int rnd = RandomUtil.randomBetween(0, list.size() - 1);
        int val = (Integer) list.get(rnd);
        list.remove(rnd);
        return val;
    }

    private static void fillDropdownAnswer(
            DropdownAnswer answer, DropdownQuestion question
            )
    {
        Dropdown dd = question.getDropdown();
        boolean isMultiple = dd.getMultipleOn();
        ArrayList allItems = dd.getDropdownItems();
        int count = 1;
        if (isMultiple) {
            count = RandomUtil.randomBetween(1, allItems.size());
        }
        ArrayList list = new ArrayList(allItems.size());
        for (int i = 0; i < allItems.size(); i++) {
            list.add(i, ((DropdownItem) allItems.get(i)).getItemValue());
        }

        for (int i = 0; i < count; i++) {
            answer.addItem(removeRandomString(list));
        }
    }

    private static String removeRandomString(ArrayList list)
    {
        int rnd = RandomUtil.randomBetween(0, list.size() - 1);
        String val = (String) list.get(rnd);
        list.remove(rnd);
        return val;
    }

    private static void fillRatingAnswer(RatingAnswer answer, RatingQuestion question)
    {
        int max = question.getMaxValue();
        int min = question.getMinValue();
        if (question.hasNoneOption()) {
            min--;
        }
        int rnd = RandomUtil.randomBetween(min, max);
        if (question.hasNoneOption() && rnd == min) {
            rnd = -1;
        }
        answer.setValue(rnd);
    }

    private static void fillNumericAnswer(NumericAnswer answer, NumericQuestion question)
    {
        QuestionValidator max = question.findValidatorByTypes(
                1, 9
                );
        QuestionValidator min = question.findValidatorByTypes(
                1, 13
                );
        int type = question.getNumericType();
        AnswerItem item = new AnswerItem();
        switch (type) {
        case 1:
            long minl = 0;
            long maxl = 100;
            if (max != null) {
                maxl = max.getLongValue();
            }
            if (min != null) {
                minl = min.getLongValue();
            }
            item.setNumber(RandomUtil.randomBetween(minl, maxl));
            answer.setOption(item);
            break;
        case 2:
            double mind = 0.5;
            double maxd = 100.5;
            if (max != null) {
                maxd = max.getDoubleValue();
            }
            if (min != null) {
                mind = min.getDoubleValue();
            }
            item.setNumber(RandomUtil.randomBetween(mind, maxd));
            answer.setOption(item);
            break;
        default:
            break;
        }
    }

    private static String pickRandomLanguage(Survey survey)
    {
        ArrayList sourceIds = survey.getLanguages();
        String sourceId = (String) sourceIds.get(
                RandomUtil.randomBetween(0, sourceIds.size() - 1)
                );
        return sourceId;
    }

    private static void fillTagFields(Answer itemContainer, Question question)
    {
        if (question.getTagFieldCount() == 0) {
            return;
        }

        ArrayList fields = question.getTagFields();
        for (int i = 0; i < fields.size(); i++) {
            QuestionTagField field = (QuestionTagField) fields.get(i);
            AnswerItem newCell = new AnswerItem();
            int type = field.getTagFieldType();

            switch (type) {
            case 1:
                Dropdown dd = field.getDropdown();
                ArrayList items = dd.getDropdownItems();
                newCell.setText(
                        ((DropdownItem) items.get(
                                RandomUtil.randomBetween(
                                0, items.size() - 1
                                )
                        )).getItemValue()
                        );
                break;
            case 2:
                boolean zot = randomBoolean();
                if (!zot) {
                    newCell = null;
                }
                break;
            case 3:
                newCell.setText(randomStartValue());
                break;
            case 4:
                QuestionValidator min = question.findValidator(
                        1, 14,
                        field.getTagId()
                        );
                QuestionValidator max = question.findValidator(
                        1, 10,
                        field.getTagId()
                        );
                long minValue = 0, maxValue = CONTAINS_LIMIT;
                if (min != null) {
                    minValue = min.getLongValue();
                }
                if (max != null) {
                    maxValue = max.getLongValue();
                }
                newCell.setNumber(RandomUtil.randomBetween(minValue, maxValue));
                break;
            case 5:
                QuestionValidator min1 = question.findValidator(
                        1, 14,
                        field.getTagId()
                        );
                QuestionValidator max1 = question.findValidator(
                        1, 10,
                        field.getTagId()
                        );
                double minValue1 = 0.0, maxValue1 = CONTAINS_LIMIT;
                if (min1 != null) {
                    minValue1 = min1.getDoubleValue();
                }
                if (max1 != null) {
                    maxValue1 = max1.getDoubleValue();
                }
                newCell.setNumber(RandomUtil.randomBetween(minValue1, maxValue1));
                break;
            default:
                logger.error(Strings.StringTable.lookup(
                        437251) + field.getTagFieldType());
                break;
            }
            itemContainer.setItem(i, newCell);
        }
    }

    private static void fillItemText(
            Answer itemContainer, Question question
            )
    {
        if (question.isGet()) {
            AnswerItem item = new AnswerItem();
            item.setText(randomStartValue());
            itemContainer.setDefaultItem(item);
        }
    }
}
