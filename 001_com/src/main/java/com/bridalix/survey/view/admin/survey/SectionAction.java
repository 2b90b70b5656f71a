/*
 * Serves the admin screens that add and edit a survey section, where a section is a TableRow of
 * the survey, fetched by getDataAt, with a question range, title styling, a page-break flag and a
 * random-order flag. execute runs a modify check and a feature-access check, and only then starts
 * the survey and hands the request to the superclass. The two view methods fill a SectionForm,
 * either from an existing row or from computed defaults, and use populateSuperForm to set poll or
 * normal breadcrumbs, page actions and header. editSection and addSection write the form into a
 * TableRow through copyFormToSection and then redirect. The form's title background, colour, font
 * and size map one to one onto the row's label, delimiter, padding and spacing.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *  Controller for adding and editing survey sections.
 * 
 */

public class SectionAction extends SurveyModifyAction {
    public static final String SECTION_ADD_SCREEN = "sectionAdd";
    
    public static final String SECTION_EDIT_SCREEN = "sectionEdit";
    
    /**
     * Format codes passed to populateSuperForm. The view methods pick a poll variant when
     * survey.getCode() returns 2 and the normal variant otherwise.
     */
    private static final int EDIT_SECTION = 1;
    private static final int ADD_SECTION = 2;
    private static final int EDIT_POLL_SECTION = 3;
    private static final int ADD_POLL_SECTION = 4;
    private static final String POLL_SECTION = "pollSection";
    private static final String SURVEY_SECTION = "surveySection";
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
                              throws Exception {
                              	
        User user = AdminViewUtils.getCurrentUser(request);

        // Extract attributes we will need
        SectionForm editForm = (SectionForm) form;
        
		// When checkModifySurvey returns a forward, the survey may not be modified in this
		// request. That forward is returned at once, so neither the access check nor survey.start
		// runs.
		ActionForward actionForward = checkModifySurvey(mapping,editForm,request,response,editForm.getSurveyId(),true);
		if (actionForward != null)
			return actionForward;

        // Pre-condition: user has the required feature access
        if (!AccessControl.hasFeatureAccess(user, 32)) {
            if (AppLog.isInfoEnabled()) {
                AppLog.info(buildUserLabel(user) +
                                 I.I_2.I(426754));
            }
            // A user without the feature access is logged at info level and sent to the tertiary
            // forward instead of the requested action.
            return forwardTertiary(mapping, request, response, editForm);
        }

		// The survey is fetched and started only after both checks pass, so a refused request
		// never starts it. start also runs before the superclass dispatches the request.
		Survey survey = SurveyManager.getSurvey(user, editForm.getSurveyId());
		survey.start();

        return super.execute(mapping, form, request, response);
    }

    /**
     * Action to display the edit section screen.
     */
    public ActionForward viewEditSection(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request, HttpServletResponse response)
                                  throws Exception {
        // Extract attributes we will need
        SectionForm editForm = (SectionForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        int sectionNo = editForm.getSectionNo();
        Survey survey = SurveyManager.getSurvey(user, editForm.getSurveyId());
        // sectionNo selects the row. The setters below copy its fields into the form in the
        // reverse of the mapping that copyFormToSection uses, so the edit screen opens with the
        // row's current values.
        TableRow tableRow = survey.getDataAt(sectionNo);

        // Edit form with data from the table row.
        editForm.setFromQuestion(tableRow.getStartIndex());
        editForm.setToQuestion(tableRow.getEndIndex());
        editForm.setIsPageBreak(tableRow.isPinned());
        editForm.setTitle(tableRow.getHeaderText());
        editForm.setTitleBgColor(tableRow.getLabel());
        editForm.setTitleColor(tableRow.getDelimiter());
        editForm.setTitleFont(tableRow.getPadding());
        editForm.setTitleSize(tableRow.getSpacing());
        editForm.setIsRandomQuestionOrder(tableRow.isWrapped());
        editForm.setConfirmExit(true);
        // isPoll is taken from survey.isDirty(), not from the survey code that the switch below
        // tests.
        editForm.setIsPoll(survey.isDirty());

        // Code 2 gives the poll header and page actions. Any other value, including an unexpected
        // one, falls to the normal section variant.
        switch (survey.getCode()) {
            case 2:
                populateSuperForm(mapping, (AdminActionForm) editForm, request, response, EDIT_POLL_SECTION);
                break;
            default:
                populateSuperForm(mapping, (AdminActionForm) editForm, request, response, EDIT_SECTION);
                break;
        }

        // The message is concatenated only when info logging is enabled, so the joins cost nothing
        // otherwise.
        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(user) +
                    I.I_2.I(426695) +
                            tableRow.getHeaderText() +
                            I.I_2.I(426721) +
                            sectionNo +
                            I.I_2.I(426728) +
                            survey.getSessionOwner() +
                            I.I_2.I(402707) +
                            survey.getSessionId() +
                            I.I_2.I(336143));
        }

        return forwardTo(mapping,request,I.I_2.I(426742));
    }

    /**
     * Action to display the add section screen.
     */
    public ActionForward viewAddSection(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response)
                                 throws Exception {

        // Extract interesting attributes.
        SectionForm addForm = (SectionForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        Survey survey = SurveyManager.getSurvey(user, addForm.getSurveyId());
        // The new section starts at the question the form already holds. The code below derives
        // only its end and its number.
        int fromQuestion = addForm.getFromQuestion();
        int toQuestion = 0;
        long surveyId = addForm.getSurveyId();

        // Locate this question's index in the table. From this index we can derive
        // the from- and toQuestion values
        int questionIndex = survey.getValueAt(fromQuestion);
        // getValueAt maps the question to a table index. A value of 0 or less means the question
        // has no usable index, and the method throws a ViewException naming the question, the user
        // label and the survey id.
        if (questionIndex > 0) {
            // If the question was not the last question, then toQuestion is the question
            // just before the first question of the next section,
            // otherwise we set it to the survey length
            if (questionIndex < survey.getSessionSize()) {
                // Example: question 5 at index 2, with a getSessionSize of 4, looks at row 3. If
                // row 3 starts at question 9, toQuestion becomes 8. At index 4 there is no next
                // row, so the else branch uses getSessionCount instead.
                toQuestion = survey.getDataAt(questionIndex + 1).getStartIndex() - 1;
            }
            else {
                toQuestion = survey.getSessionCount();
            }
        }
        else {
            throw new ViewException(
                    I.I_2.I(426519),
                    I.I_2.I(426538) +
                            fromQuestion +
                            I.I_2.I(426595) +
                            buildUserLabel(user) +
                            I.I_2.I(85691) +
                            surveyId);
        }

        // Load form fields
        addForm.setFromQuestion(fromQuestion);
        addForm.setToQuestion(toQuestion);
        addForm.setSurveyId(surveyId);
        addForm.setIsPageBreak(true);
        // The number is cleared and then overwritten below with questionIndex + 1, which places
        // the new section right after the one holding fromQuestion. In the example above that is
        // section 3.
        addForm.setSectionNo(0);
        // A new section starts with a page break, a fixed title font and a title size of 12.
        // Colours and title stay as the form holds them.
        addForm.setTitleFont(I.I_2.I(95494));
        addForm.setTitleSize(12);
        addForm.setConfirmExit(true);
        addForm.setSectionNo(questionIndex + 1);
        addForm.setIsPoll(survey.isDirty());

        switch (survey.getCode()) {
            case 2:
                populateSuperForm(mapping, (AdminActionForm) addForm, request, response, ADD_POLL_SECTION);
                break;
            default:
                populateSuperForm(mapping, (AdminActionForm) addForm, request, response, ADD_SECTION);
                break;
        }

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(user) +
                            I.I_2.I(426611) +
                            fromQuestion +
                            I.I_2.I(426659) +
                            toQuestion +
                            I.I_2.I(426669) +
                            survey.getSessionOwner() +
                            I.I_2.I(402707) +
                            survey.getSessionId() +
                            I.I_2.I(336143));
        }


        return forwardTo(mapping,request,I.I_2.I(426684));
    }

    /**
     * Edits a section, coming from the edit section screen.
     */
    public ActionForward editSection(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response)
                              throws Exception {
        // Extract interesting attributes.
        SectionForm editForm = (SectionForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        long surveyId = editForm.getSurveyId();
        int sectionNo = editForm.getSectionNo();
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        TableRow tableRow = null;

    	// The branching check runs before the row is touched, so its work precedes any change to
    	// the survey.
    	AdminViewUtils.hasBranching(user, survey);

        // Update the table row with the form data.
        tableRow = survey.getDataAt(sectionNo);
        // Only the display fields are overwritten. The question range of an existing section is
        // not changed here, even though the form carries fromQuestion and toQuestion.
        copyFormToSection(editForm, tableRow);

        // The survey is told which section changed only after the row has been updated.
        survey.markSectionChanged(sectionNo);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(user) +
                            I.I_2.I(426494) +
                            sectionNo +
                            I.I_2.I(411199) +
                            survey.getSessionOwner() +
                            I.I_2.I(402707) +
                            surveyId +
                            I.I_2.I(336143));
        }

        // The redirect carries an extra leading pair that addSection does not send, then the
        // survey id, then a select URL built from sectionNo. Util.createUrl turns these into the
        // URL that createSuccessRedirect sends.
        String[][] attributes = {{I.I_2.I(256486), I.I_2.I(405648)},
                                 {I.I_2.I(-23318), surveyId + ""},
                                 {I.I_2.I(414024), AdminViewUtils.toSelectUrl(sectionNo)}
        };
        return createSuccessRedirect(mapping,
                                     request,
                                     Util.createUrl(mapping,
                                                    I.I_2.I(405632),
                                                    attributes));
    }

    /**
     * Adds a section, coming from the add section screen.
     */
    public ActionForward addSection(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request, HttpServletResponse response)
                             throws Exception {
        // Extract interesting attributes.
        SectionForm editForm = (SectionForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        long surveyId = editForm.getSurveyId();
        // Here sectionNo is the number that viewAddSection proposed. It is used only in the log
        // line and the select URL, and addEntry does not receive it.
        int sectionNo = editForm.getSectionNo();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

    	AdminViewUtils.hasBranching(user, survey);

        // Create and update the table row with the form data.
        TableRow tableRow =
            new TableRow(editForm.getFromQuestion(), editForm.getToQuestion());
        // The range comes from the form values that viewAddSection computed. The display fields
        // are filled before addEntry, so the row joins the survey complete.
        copyFormToSection(editForm, tableRow);
        survey.addEntry(tableRow);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(user) +
                            I.I_2.I(426465) +
                            sectionNo +
                            I.I_2.I(411199) +
                            survey.getSessionOwner() +
                            I.I_2.I(402707) +
                            surveyId +
                            I.I_2.I(336143));
        }

        String[][] attributes = {{I.I_2.I(-23318), "" + surveyId},
                                 {I.I_2.I(414024), AdminViewUtils.toSelectUrl(sectionNo)}
        };
        // A plain redirect with the attribute pairs is used here, whereas editSection builds its
        // URL first and sends a success redirect.
        return createRedirect(mapping,
                              request,
                              I.I_2.I(405632),
                              attributes);
    }

    // Helper methods.

    /**
     * Copies a section form to a table row.
     */
    private void copyFormToSection(SectionForm form, TableRow tableRow) {
        // Exactly seven display fields are copied. fromQuestion, toQuestion, sectionNo and isPoll
        // are not copied, so callers set the range themselves, as addSection does through the
        // TableRow constructor.
        tableRow.setPinned(form.getIsPageBreak());
        tableRow.setHeaderText(form.getTitle());
        tableRow.setLabel(form.getTitleBgColor());
        tableRow.setDelimiter(form.getTitleColor());
        tableRow.setPadding(form.getTitleFont());
        tableRow.setSpacing(form.getTitleSize());
        tableRow.setWrapped(form.getIsRandomQuestionOrder());
    }

    /**
     * Populates the super class' breadcrumb and page actions.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     int format)
                              throws Exception {

        // Extract interesting attributes
        SectionForm sectionForm = (SectionForm) form;
        long surveyId = sectionForm.getSurveyId();
        String language = AdminViewUtils.getUserLanguage(request);
        // surveyName holds the section title from the form, not the name of the survey.
        String surveyName = sectionForm.getTitle();

        // Breadcrumbs and object navigation are loaded for every format, including one the switch
        // below does not match.
        loadBreadcrumbsWithIndex(mapping,form,request,surveyId,2,1);
        loadObjectNavigation(mapping,form,request,surveyId);

        // When the title is null or empty, the edit header falls back to a localized label, a
        // separator and the section number, for example the label followed by 3 for section 3.
        // Otherwise the title itself is used.
        String sectionTitle =
          (Utilities.isNullOrEmpty(surveyName)) ? Utilities.formatString(
            I.I_2.I(426234), language) + I.I_2.I(1594) + sectionForm.getSectionNo() : surveyName;

        // Every branch passes the survey id as the only page-action attribute.
        String[][] attributes = {{I.I_2.I(-23318), surveyId + ""}};

        // ADD formats show a localized fixed caption, and EDIT formats show sectionTitle. Poll
        // formats use a different page-action name from normal ones. A format matching no case
        // sets neither page actions nor a header.
        switch (format) {
            case ADD_SECTION:
                loadPageActions(mapping, (AdminActionForm) form, request, I.I_2.I(426250), attributes);
                setPageHeader((AdminActionForm) form,
                        I.I_2.I(426264),
                        I.I_2.I(426297),
                        Utilities.formatString(I.I_2.I(426317), language));
                break;
            case EDIT_SECTION:
                loadPageActions(mapping, (AdminActionForm) form, request, I.I_2.I(426250), attributes);
                setPageHeader((AdminActionForm) form,
                        I.I_2.I(426336),
                        I.I_2.I(426370),
                        sectionTitle);
                break;
            case ADD_POLL_SECTION:
                loadPageActions(mapping, (AdminActionForm) form, request, I.I_2.I(426388), attributes);
                setPageHeader((AdminActionForm) form,
                        I.I_2.I(426264),
                        I.I_2.I(426400),
                        Utilities.formatString(I.I_2.I(426425), language));
                break;
            case EDIT_POLL_SECTION:
                loadPageActions(mapping, (AdminActionForm) form, request, I.I_2.I(426388), attributes);
                setPageHeader((AdminActionForm) form,
                        I.I_2.I(426336),
                        I.I_2.I(426442),
                        sectionTitle);
                break;
        }
    }
}
