/*
 * Struts admin action that shows and saves the data-variable names attached to each question of a
 * survey. viewEditDataVariables checks access, then fills the form with one
 * DataVarQuestIteratorBean per question and with the survey's last-modified time.
 * saveDataVariables first compares that time with the stored survey and refuses the save if the
 * survey changed since. It then reads request parameters whose names are built from the 1-based
 * question number plus item positions, writes them into a clone of each question, and puts each
 * clone back into the survey. The survey is saved once, after all questions are processed.
 */
package com.bridalix.survey.view.admin.report;

import DataAccess.SurveyException;

import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.MultipleChoiceQuestion;
import com.bridalix.survey.business.NumericQuestion;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.RatingQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminBaseAction;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class DataVariablesAction
        extends AdminBaseAction {

    private static final String MODULE_NAME = "dataVariables";

    /**
     * Context guide and breadcrumbs are set on every call. Page actions and the header are set
     * only when formAction is -1, the value both handlers here pass.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm superForm, HttpServletRequest request, HttpServletResponse response, int formAction)
            throws Exception {

        User user = AdminRequestHelper.getCurrentUser(request);
        DataVariablesForm form = (DataVariablesForm) superForm;
        // The survey id is read from the form, so the form must already hold it.
        // viewEditDataVariables therefore calls this only after populateFormState.
        long surveyId = form.getSurveyId();
        Survey survey = SurveyService.getSurvey(user, surveyId);

        setContextGuideForId(mapping, superForm, request, surveyId);
        setCrumbsForClassPair(mapping, superForm, request, surveyId, 2, 8);

        switch (formAction) {
            case -1:
                String[][] actionParams = {{I.I_2.I(535284), surveyId + ""}};
                // The set of page actions differs by whether the survey is published.
                setPageActions(mapping, superForm, request, survey.isPublished() ? I.I_2.I(560168) : I.I_2.I(560183), actionParams);
                setPageHeader(superForm, I.I_2.I(570899), I.I_2.I(570935), form.getResourceName());
                break;
        }
    }

    /**
     * Access is checked before any form state is written; a denied user is sent to the main page
     * with the form untouched.
     */
    public ActionForward viewEditDataVariables(ActionMapping mapping, ActionForm superForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        DataVariablesForm form = (DataVariablesForm) superForm;
        User user = AdminRequestHelper.getCurrentUser(request);
        String language = form.getUserLanguage();
        // The survey id comes from a request parameter, with 0 passed as the fallback when it is
        // absent.
        long surveyId = Util.getRequestLongValue(request, I.I_2.I(535284), 0L);
        Survey survey = SurveyService.getSurvey(user, surveyId);
        String name = survey.getName();
        if (AdminRequestHelper.isDenied(user, survey)) {
            AppLogger.info(describeSurvey(user) + I.I_2.I(531897) + survey.getName() + I.I_2.I(481906) + surveyId + I.I_2.I(531940));
            return forwardMain(mapping, request, response, form);
        }

        form.setResourceName(name);
        // Sets the survey id, the question beans and the last-modified timestamp that
        // saveDataVariables later compares against.
        populateFormState(request, form, survey, survey, language);
        form.setConfirmExit(true);

        if (AppLogger.isInfoEnabled()) {
            AppLogger.info(describeSurvey(user) + I.I_2.I(570852) + name + I.I_2.I(481906) + surveyId + I.I_2.I(214637));
        }

        // Must follow populateFormState, because populateSuperForm reads the survey id from the
        // form.
        populateSuperForm(mapping, form, request, response, -1);
        return forwardTo(mapping, request, I.I_2.I(570766));
    }

    /**
     * Same access check as the view handler, then a staleness check, then the per-question update
     * loop.
     */
    public ActionForward saveDataVariables(ActionMapping mapping, ActionForm superForm, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        DataVariablesForm form = (DataVariablesForm) superForm;
        long surveyId = Util.getRequestLongValue(request, I.I_2.I(535284), 0L);
        User user = AdminRequestHelper.getCurrentUser(request);
        Survey survey = SurveyService.getSurvey(user, surveyId);
        if (AdminRequestHelper.isDenied(user, survey)) {
            AppLogger.info(describeSurvey(user) + I.I_2.I(531897) + survey.getName() + I.I_2.I(481906) + surveyId + I.I_2.I(531940));
            return forwardMain(mapping, request, response, form);
        }
        // A form older than the survey means someone else edited it after this page was loaded.
        // For example, a form stamped 1000 against a survey at 1005 gives changed = true, and
        // nothing is saved.
        boolean changed = hasSurveyChanged(form.getLastUpdateTimestamp(), survey.getLastModified());
        ActionMessages messages = new ActionMessages();

        if (changed) {
            AppLogger.info(describeSurvey(user) + I.I_2.I(570687) + surveyId + I.I_2.I(530147));
            addMessageArray(messages, I.I_2.I(430386), I.I_2.I(570732), (Object[]) null);
        }

        // Only the staleness check adds a message, so this branch runs exactly when changed is
        // true. The edit page is redisplayed with that message.
        if (hasErrors(messages)) {
            form.setAnchor("");
            populateSuperForm(mapping, form, request, response, -1);
            return forwardWithMessages(mapping, request, I.I_2.I(570766), messages, null);
        }

        Question question;
        int count = survey.getQuestionCount();
        for (int i = 0; i < count; i++) {
            try {
                // Questions are fetched by 1-based position. Each is edited as a clone, and the
                // stored question's id is set explicitly on the clone.
                Question internalQuestion = survey.getQuestion(i + 1);
                question = (Question) internalQuestion.clone();
                question.setQuestionId(internalQuestion.getQuestionId());
            } catch (SurveyException e) {
                // Rethrown with a detail set, which aborts the whole save before saveSurvey runs.
                // Questions already replaced earlier in this loop are not saved by this call.
                e.setDetail(I.I_2.I(528290));
                throw e;
            } catch (CloneNotSupportedException e) {
                // A clone failure becomes an unchecked exception carrying the stack trace as text.
                throw new IllegalArgumentException(I.I_2.I(95337) + Utilities.getStackTraceAsString(e));
            }
            // Tag Fields
            int fieldCount = question.getTagFieldCount();
            // Tag field j reads the parameter named from the fixed prefix, the question number
            // i+1, a separator, j and a suffix. Through append, a parameter that was not posted
            // sets the data variable to the empty string, so unposted items are cleared rather
            // than kept.
            if (fieldCount > 0) {
                QuestionTagField tagField = null;
                for (int j = 0; j < fieldCount; j++) {
                    tagField = question.getTagField(j);
                    tagField.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570780) + j + I.I_2.I(570784)));
                }
            }
            // Type codes match createIteratorBeans: 1 rating, 2 numeric, 3 multiple choice, 4
            // matrix, 5 dropdown. Other types get only tag fields and the free-text variable.
            switch (question.getQuestionType()) {
                case 3:   // Multiple Choice
                    MultipleChoiceQuestion mcQuestion = (MultipleChoiceQuestion) question;
                    if (mcQuestion != null) {
                        int optionCount = mcQuestion.getOptionCount();
                        QuestionMultipleOption optionItem = null;
                        for (int j = 0; j < optionCount; j++) {
                            optionItem = mcQuestion.getOption(j);
                            // Option j's parameter name is the question-level name with j
                            // appended.
                            optionItem.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570784) + j));
                        }
                        // The question-level variable uses the same name as the options, without
                        // an index.
                        mcQuestion.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570784)));
                    }
                    break;
                case 4:  // Matrix Questions
                    QuestionMatrix gridQuestion = (QuestionMatrix) question;
                    if (gridQuestion != null) {
                        // Process Cells
                        QuestionMatrixGroup[] groups = gridQuestion.getGroups();
                        QuestionMatrixCell[][] cells = gridQuestion.getCells();
                        // Groups are numbered by their array position j, and that j is part of
                        // every parameter name. Changing the group order would change which posted
                        // value each group receives.
                        for (int j = 0; j < groups.length; j++) {
                            QuestionMatrixGroup group = groups[j];
                            String dataVars = "";
                            // Types 1 and 2 store one value per row of the group in a single
                            // string. Type 3 stores one value for the whole group. Types 4 and 5
                            // write to each cell instead of the group.
                            switch (group.getGroupType()) {
                                case 1:
                                case 2:
                                    // Rows run inclusively from starty to endy. For example,
                                    // starty 2 and endy 4 gives k = 0, 1, 2, three parameters,
                                    // each value followed by a separator in dataVars.
                                    for (int k = 0; k <= group.getEndy() - group.getStarty(); k++) {
                                        dataVars += append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570793) + j + I.I_2.I(570784) + k) + I.I_2.I(86589);
                                    }
                                    group.setDataVar(dataVars);
                                    // updateGroup is called only for group-level types; for types
                                    // 4 and 5 only the cells change.
                                    survey.updateGroup(gridQuestion, group);
                                    break;
                                case 3:
                                    group.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570793) + j + I.I_2.I(570784)));
                                    survey.updateGroup(gridQuestion, group);
                                    break;
                                case 4:
                                case 5:
                                    for (int k = 0; k <= group.getEndy() - group.getStarty(); k++) {
                                        for (int l = 0; l <= group.getEndx() - group.getStartx(); l++) {
                                            // The grid is indexed by column and then row. k and l
                                            // are offsets within the group, so the parameter names
                                            // use positions relative to the group, not to the
                                            // whole grid. Null cells are skipped.
                                            QuestionMatrixCell cell = cells[l + group.getStartx()][k + group.getStarty()];
                                            if (cell != null) {
                                                cell.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570793) + j + I.I_2.I(570796) + k + I.I_2.I(570799) + l + I.I_2.I(570784)));
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A second pass over the whole grid for cells that belong to no group.
                        // cells[0] is read, so the grid needs at least one column. Here the
                        // parameter names use the absolute row j and column k.
                        for (int j = 0; j < cells[0].length; j++) {     // process independent cells
                            for (int k = 0; k < cells.length; k++) {
                                if (gridQuestion.findGroup(k, j) == null) {    // only cells outside any group
                                    QuestionMatrixCell cell = cells[k][j];
                                    if (cell != null) {
                                        cell.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570796) + j + I.I_2.I(570799) + k + I.I_2.I(570784)));
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 5:   // Dropdown
                    DropdownQuestion dQuestion = (DropdownQuestion) question;
                    if (dQuestion != null) {   // Process Dropdown Items
                        Dropdown newDropdown = dQuestion.getDropdown();
                        // Items are updated in place, and the same list is set back on the
                        // dropdown.
                        ArrayList dropdownItems = newDropdown.getDropdownItems();
                        for (int j = 0; j < dropdownItems.size(); j++) {
                            DropdownItem optionItem = (DropdownItem) dropdownItems.get(j);
                            optionItem.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570784) + j));
                        }
                        newDropdown.setDropdownItems(dropdownItems);
                    }
                    break;
                case 1:  // Rating Questions
                    RatingQuestion rQuestion = (RatingQuestion) question;
                    if (rQuestion != null) {   // Process Rating Values
                        // Rating and numeric questions each get a single question-level variable
                        // named from the question number and suffix.
                        rQuestion.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570784)));
                    }
                    break;
                case 2:  // Numeric Questions
                    NumericQuestion nQuestion = (NumericQuestion) question;
                    if (nQuestion != null) {   // Process Numeric Values
                        nQuestion.setDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570784)));
                    }
                    break;
                default:
                    break;
            }
            // Every question gets the free-text variable, whatever its type and whether or not
            // free text is on. An absent parameter stores the empty string.
            question.setFreeTextDataVar(append(request, I.I_2.I(3028) + (i + 1) + I.I_2.I(570802)));
            // Save Question
            survey.updateQuestion(question, i + 1);
        }
        // The one persist point for every question updated in the loop.
        SurveyService.saveSurvey(user, survey);

        // Save-and-return goes back to this page with the form's anchor. Otherwise the redirect
        // goes through redirectWithReturn to a URL built from the action parameters.
        if (form.getSaveAndReturn()) {
            String[][] actionParams = {{I.I_2.I(167193), I.I_2.I(570813)}, {I.I_2.I(535284), surveyId + ""}, {I.I_2.I(494072), form.getAnchor()}};
            return buildRedirect(mapping, request, I.I_2.I(570835), actionParams);
        } else {
            String[][] actionParams = {{I.I_2.I(167193), I.I_2.I(485861)}, {I.I_2.I(535284), surveyId + ""}};
            return redirectWithReturn(mapping, request, Util.createUrl(mapping, I.I_2.I(485847), actionParams));
        }

    }

    private void populateFormState(
            HttpServletRequest request,
            DataVariablesForm form,
            Survey survey,
            Survey assignmentContainerSurvey,
            String language)
            throws SurveyException, ViewException {

        form.setSurveyId(survey.getId());
        form.setIteratorBeans(createIteratorBeans(request, survey));
        form.setLastUpdateTimestamp(survey.getLastModified());
    }

    /**
     * Builds one bean per question, in survey order, from the values currently stored. Options,
     * dropdown items and groups are added in the same index order saveDataVariables uses when it
     * reads parameters.
     */
    private ArrayList createIteratorBeans(HttpServletRequest request, Survey survey) throws ViewException, SurveyException {
        Locale locale = getLocale(request);
        ArrayList questionBeans = new ArrayList();
        int count = survey.getQuestionCount();
        for (int i = 0; i < count; i++) {
            DataVarQuestIteratorBean questIteratorBean = new DataVarQuestIteratorBean();
            // The heading is a localized message, a separator and the 1-based question number.
            String heading = Utilities.getMessage(I.I_2.I(189927), locale) + I.I_2.I(405107) + (i + 1);
            Question question = survey.getQuestion(i + 1);
            questIteratorBean.setQuestionHeading(heading);
            // The question text is converted to display text and then sanitized before it reaches
            // the view.
            String sanitizedText = Utilities.sanitize(Utilities.toDisplayText(question.getQuestionText()));
            questIteratorBean.setQuestionText(sanitizedText);
            // Tag fields
            ArrayList fieldBeans = question.getTagFields();
            ArrayList fieldBeansList = new ArrayList();
            for (int j = 0; j < fieldBeans.size(); j++) {
                DataVarRowBean rIteratorBean = new DataVarRowBean();
                QuestionTagField tfBean = (QuestionTagField) fieldBeans.get(j);
                rIteratorBean.setName(tfBean.getTagId());
                rIteratorBean.setDataVar(tfBean.getDataVar());
                fieldBeansList.add(rIteratorBean);
            }
            questIteratorBean.setFieldDataVariables(fieldBeansList);
            questIteratorBean.setFreeTextOn(question.isFreeTextOn());
            questIteratorBean.setFreeTextDataVar(question.getFreeTextDataVar());
            int qItem = question.getQuestionType();
            questIteratorBean.setQuestionType(question.getQuestionType());
            switch (qItem) {
                case 3:   // Multiple Choice
                    MultipleChoiceQuestion mcQuestion = (MultipleChoiceQuestion) question;
                    // The question-level variable is copied only when hasDataVar reports one;
                    // otherwise the bean's dataVar stays null.
                    if (mcQuestion.hasDataVar()) {
                        questIteratorBean.setDataVar(mcQuestion.getDataVar());
                    }
                    ArrayList questionOptions = mcQuestion.getOptions();
                    ArrayList optionIteratorBeans = new ArrayList();
                    for (int j = 0; j < questionOptions.size(); j++) {
                        DataVarRowBean rIteratorBean = new DataVarRowBean();
                        QuestionMultipleOption option = (QuestionMultipleOption) questionOptions.get(j);
                        // The display name is the option text with every match of a regular
                        // expression removed.
                        rIteratorBean.setName(option.getOptionText().replaceAll(I.I_2.I(151478), ""));
                        rIteratorBean.setDataVar(option.getDataVar());
                        optionIteratorBeans.add(rIteratorBean);
                    }
                    questIteratorBean.setRowDataVariables(optionIteratorBeans);
                    questIteratorBean.setMultipleOn(mcQuestion.isMultiple());
                    break;
                case 4:  // Matrix Questions
                    QuestionMatrix gridQuestion = (QuestionMatrix) question;
                    QuestionMatrixGroup[] gridGroups = gridQuestion.getGroups();
                    ArrayList gridIteratorBeans = new ArrayList();
                    for (int j = 0; j < gridGroups.length; j++) {
                        DataVarRowBean rIteratorBean = new DataVarRowBean();
                        QuestionMatrixGroup group = gridGroups[j];
                        rIteratorBean.setName(group.getGroupName());
                        // The group's data variable is derived by the group from the full cell
                        // grid.
                        rIteratorBean.setDataVar(group.getDataVar(gridQuestion.getCells()));
                        // Cell types are gathered over the group's inclusive rectangle.
                        rIteratorBean.setCellTypes(gridQuestion.getCellTypes(group.getStartx(), group.getStarty(), group.getEndx(), group.getEndy()));
                        rIteratorBean.setType(group.getGroupType());
                        rIteratorBean.setStartx(group.getStartx());
                        rIteratorBean.setStarty(group.getStarty());
                        rIteratorBean.setEndx(group.getEndx());
                        rIteratorBean.setEndy(group.getEndy());
                        gridIteratorBeans.add(rIteratorBean);
                    }
                    questIteratorBean.setRowDataVariables(gridIteratorBeans);
                    // Cells outside any group
                    ArrayList bptmCells = new ArrayList();
                    QuestionMatrixCell[][] cells = gridQuestion.getCells();
                    // Scans by column and then by row, the opposite order from the save pass. Each
                    // bean keeps its own column and row index.
                    for (int j = 0; j < cells.length; j++) {
                        for (int k = 0; k < cells[0].length; k++) {
                            if (gridQuestion.getGroupAt(j, k) == null) {
                                DataVarRowBean rIteratorBean = new DataVarRowBean();
                                QuestionMatrixCell cell = cells[j][k];
                                if (cell != null) {
                                    int cellType = cell.getType();
                                    // Only ungrouped, non-null cells of types 2, 3, 5, 6 and 7
                                    // become rows; all other cells are left out.
                                    if (cellType == 2 || cellType == 3 || cellType == 5 || cellType == 6 || cellType == 7) {
                                        rIteratorBean.setName(cell.getName());
                                        rIteratorBean.setDataVar(cell.getDataVar());
                                        rIteratorBean.setCellCol(j);
                                        rIteratorBean.setCellRow(k);
                                        bptmCells.add(rIteratorBean);
                                    }
                                }
                            }
                        }
                    }
                    questIteratorBean.setCellDataVariables(bptmCells);
                    break;
                case 5:   // Dropdown
                    DropdownQuestion dQuestion = (DropdownQuestion) question;
                    ArrayList questionDropdownItems = dQuestion.getDropdown().getDropdownItems();
                    ArrayList dropdownIteratorBeans = new ArrayList();
                    for (int j = 0; j < questionDropdownItems.size(); j++) {
                        DataVarRowBean rIteratorBean = new DataVarRowBean();
                        DropdownItem dropdownItem = (DropdownItem) questionDropdownItems.get(j);
                        rIteratorBean.setName(dropdownItem.getItemName());
                        rIteratorBean.setDataVar(dropdownItem.getDataVar());
                        dropdownIteratorBeans.add(rIteratorBean);
                    }
                    questIteratorBean.setRowDataVariables(dropdownIteratorBeans);
                    // The multiple flag comes from the dropdown itself, not from the question.
                    questIteratorBean.setMultipleOn(dQuestion.getDropdown().getMultipleOn());
                    break;
                case 1:  // Rating Questions
                    RatingQuestion rQuestion = (RatingQuestion) question;
                    questIteratorBean.setDataVar(rQuestion.getDataVar());
                    break;
                case 2:  // Numeric Questions
                    NumericQuestion nQuestion = (NumericQuestion) question;
                    questIteratorBean.setDataVar(nQuestion.getDataVar());
                    break;
                default:
                    break;
            }
            questionBeans.add(questIteratorBean);
        }
        return questionBeans;
    }

    /**
     * Returns the named request parameter trimmed, or the empty string when it is absent. For
     * example, " Q1 " gives "Q1".
     */
    private static String append(HttpServletRequest request, String param) {
        String s = request.getParameter(param);
        if (s == null) {
            return "";
        } else {
            return s.trim();
        }
    }

    /**
     * True only when the form's timestamp is strictly older. Equal timestamps, or a form timestamp
     * newer than the survey's, count as unchanged.
     */
    public static boolean hasSurveyChanged(long timeStampForm, long timeStampSurvey) {
        if (timeStampForm < timeStampSurvey) {
            AppLogger.info(I.I_2.I(570615));
            return true;
        } else {
            return false;
        }
    }
}
