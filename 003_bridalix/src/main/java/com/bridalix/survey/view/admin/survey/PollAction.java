/*
 * Handles two poll screens on top of SurveyModifyAction: converting a poll into a regular survey,
 * and a quick editor for the poll report's chart. Quick edit reads the report's first element into
 * PollForm through loadChartSettings. On save it validates width and height, then writes the
 * heading, chart type and size back through applyChartSettings, creating an element if the report
 * has none. populateSuperForm picks the menu and title by one of two mode constants, and each
 * completed change ends in a confirmation redirect to another screen.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PollAction extends SurveyModifyAction {
    
    /**
     * Mode values for populateSuperForm; any other value sets only the crumbs and context guide.
     */
    private static final int MODE_POLL_TO_SURVEY = 1;
    private static final int MODE_QUICK_CHART_EDIT = 2;
    private static final String POLL_TO_SURVEY_ACTION = "pollToSurvey";
    private static final String QUICK_CHART_EDIT_ACTION = "quickChartEdit";
    private static final String POLL_SETUP_ACTION = "pollSetup";
    private static final String POLL_LOOK_FEEL_ACTION = "pollLookFeel";

    public ActionForward viewPollToSurvey(ActionMapping mapping, ActionForm form, 
                                            HttpServletRequest request, HttpServletResponse response) {
            
        User2 user = ActionUtil.getUser(request);
        PollForm pollForm = (PollForm)form;
        long surveyId = pollForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The resource name must be set before populateSuperForm, because the page title is read
        // from it.
        pollForm.setResourceName(survey.getSurveyName());
        log.info(getLogStartText(user) + "is viewing poll to survey screen, poll '" +  survey.getSurveyName() + 
                        "' (id " + surveyId + ").");
        populateSuperForm(mapping, (AdminActionForm)form, request, response, MODE_POLL_TO_SURVEY);
        return prepareForward(mapping, request, POLL_TO_SURVEY_ACTION);
    }
    
    public ActionForward viewQuickChartEdit(ActionMapping mapping, ActionForm form, 
                                              HttpServletRequest request, HttpServletResponse response) {
            
        User2 user = ActionUtil.getUser(request);
        PollForm pollForm = (PollForm)form;
        long surveyId = pollForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // Runs before populateSuperForm because loadChartSettings also sets the resource name that
        // the title uses.
        loadChartSettings(pollForm, user, survey);
        log.info(getLogStartText(user) + "is viewing quick poll chart edit screen, poll '" + 
                 survey.getSurveyName() + "' (id " + surveyId + ").");
        populateSuperForm(mapping, (AdminActionForm)form, request, response, MODE_QUICK_CHART_EDIT);
        return prepareForward(mapping, request, QUICK_CHART_EDIT_ACTION);
    }
    
    /**
     * Converts the poll to a regular survey.
     */
     public ActionForward pollToSurvey(ActionMapping mapping, ActionForm form, 
                                         HttpServletRequest request, HttpServletResponse response) {
                    
        User2 user = ActionUtil.getUser(request);
        PollForm pollForm = (PollForm)form;
        long surveyId = pollForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The conversion itself is done by ActionUtil.resetSurveyState; this method then only logs
        // and redirects to the survey admin page with a success message.
        ActionUtil.resetSurveyState(user, survey);
        log.info(getLogStartText(user) + "has converted poll to survey, survey '" +  survey.getSurveyName() + 
                        "' (id " + surveyId + ").");
        return 
            prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "surveyAdmin_do", 
                new String[][] {{"action", "viewSurveyAdmin"},
                    {"surveyId", "" + surveyId}}), "global.confirm.operationSuccessful");
     }
     
     public ActionForward saveQuickChartEdit(ActionMapping mapping, ActionForm form, 
                                       HttpServletRequest request, HttpServletResponse response) {
                    
       User2 user = ActionUtil.getUser(request);
       PollForm pollForm = (PollForm)form;
       long surveyId = pollForm.getSurveyId();
       SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
       // Validation runs before anything touches the report, so an invalid submit changes nothing
       // and returns to the edit screen with field errors.
       ActionMessages userMessages = validateChartForm(pollForm);
       if(fieldErrorsExist(userMessages)) {
           populateSuperForm(mapping, pollForm, request, response, MODE_QUICK_CHART_EDIT);
           return prepareForward(mapping, request, QUICK_CHART_EDIT_ACTION, null, userMessages); 
       }
       applyChartSettings(pollForm, user, survey);
       log.info(getLogStartText(user) + "has changed poll chart values from quick edit screen, poll '" + 
                       survey.getSurveyName() + "' (id " + surveyId + ").");
       // After saving, control goes to the poll look-and-feel screen rather than back to quick
       // edit.
       return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, 
               "surveyLookFeel_do", new String[][] {
               {"action", "viewPollLookFeel"},
               {"surveyId", surveyId + ""}}));
     }

    /**
     * Initializes menu links and tabs depending on mode.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
                                   HttpServletRequest request, HttpServletResponse response, int mode) {

        PollForm pollForm = (PollForm)form;
        long surveyId = pollForm.getSurveyId();
        // Crumbs and the context guide are set in every mode, before the mode switch.
        setCrumbs(mapping, form, request, surveyId, 2);
        setContextGuideSurvey(mapping, form, request, surveyId);
        
        String [][]paramNames = new String[][] {{"surveyId", surveyId + ""}};
        switch(mode) {
        
            case MODE_POLL_TO_SURVEY:
                setActionMenu(mapping, form, request, POLL_SETUP_ACTION, paramNames);
                setPageAttributes(form, "images/big/poll_to_survey_48_48.png", 
                        "survey.pollToSurvey", pollForm.getResourceName());
                break;
            case MODE_QUICK_CHART_EDIT:
              setActionMenu(mapping, form, request, POLL_LOOK_FEEL_ACTION, paramNames);
              setPageAttributes(form, "images/big/report_edit_48_48.png", "poll.quickChartEdit", pollForm.getResourceName());
              break;
        }
    }

    /**
     * Validates the chart width and height entered on the quick chart edit screen.
     */
    private ActionMessages validateChartForm(PollForm pollForm) {
        String language = pollForm.getUserLanguage();
        ActionMessages errors = new ActionMessages();
        // The positive-number check runs only when validateRequired returns true, so each field
        // gets at most one of the two checks' outcomes from this pair.
        if(ActionUtil.validateRequired(errors, PollForm.FIELD_CHART_WIDTH, pollForm.getChartWidth(), "poll.chart.width", language)) {
            ActionUtil.validatePositiveNumber(errors, PollForm.FIELD_CHART_WIDTH, pollForm.getChartWidth(), "poll.chart.width", language);
        }
        if(ActionUtil.validateRequired(errors, PollForm.FIELD_CHART_HEIGHT, pollForm.getChartHeight(), "poll.chart.height", language)) {
            ActionUtil.validatePositiveNumber(errors, PollForm.FIELD_CHART_HEIGHT, pollForm.getChartHeight(), "poll.chart.height", language);
        }
        return errors;
    }
    
    private void applyChartSettings(PollForm form, User2 user, SurveyProxy survey) {
        
        // fetch the poll report
        Report report = ReportManager.getReport(user, survey.getPollReportId(), 0);
        // The heading is copied from the form unconditionally, so an empty submitted heading
        // replaces the stored one.
        report.setHeading(form.getReportHeading());

        // this form only supports one report element, the first one is used
        ReportElement reportElement = null;
        // With a null or empty element list, a new element named by the localized
        // "report.mainElement" text, covering all questions, is added to the report.
        if((report.getElementList() == null) || (report.getElementList().size() == 0)) {
    
            // no element, add a new one as default
            reportElement = new ReportElement( report.getReportId() );
            reportElement.setName( Utilities.getMessage( "report.mainElement", user.getPreferences().getLanguage() ) );
            reportElement.setAllQuestions(true);
            report.addElement(reportElement);
        } else {
            
            // use report element list (there should only be one)
            reportElement = report.getElement(0);
        }
        
        // fetch element attributes if any
        CloneableStringMap elementAttributes = reportElement.getElementAttributes();
        // Default attributes are created only when the element has none, and before the size
        // attributes are set, so the defaults cannot overwrite the submitted width and height.
        if((elementAttributes == null) || (elementAttributes.size() == 0)) {
          reportElement.createUserDefaultAttributes(user.getPreferences().getExtraData());
        }

        // set element report types
        reportElement.setReportType(8, false);
        // Types 8, 9 and 10 are cleared before the chosen one is set, so that of these three only
        // the form's type remains. For example, stored 9 and chosen 10 ends with only 10 set.
        reportElement.setReportType(9, false);
        reportElement.setReportType(10, false);
            
        // set form selected report type
        reportElement.setReportType(form.getChartType(), true);
          
        // set chart height and width
        reportElement.setElementAttribute("com_chartHeight", form.getChartHeight());
        // The sizes are stored as the form's raw strings under the same keys that
        // loadChartSettings reads back.
        reportElement.setElementAttribute("com_chartWidth", form.getChartWidth());

        // update element and report
        report.updateElement(reportElement);
        // The report is read as the requesting user but saved as the system user.
        ReportManager.updateReport(SystemGlobals.getSystemUser(), report);
    }
    
    /**
     * Loads the poll report settings into the form and fills the list of possible chart types.
     * @param pollForm
     * @param user
     * @param survey
     */
    private void loadChartSettings(PollForm pollForm, User2 user, SurveyProxy survey) {
        long reportId = survey.getPollReportId();
        // Without a positive poll report id, only a warning is logged and the chart fields keep
        // their current form values.
        if(reportId > 0) {       //  if has it, report already exists in db
          Report surveyReport = ReportManager.getReport(user, reportId, 0);   
          pollForm.setReportHeading(surveyReport.getHeading());
          if((surveyReport.getElementList() != null) && (surveyReport.getElementList().size() > 0)) {
    
              // set user report settings saved in ReportElement
              ReportElement element = surveyReport.getElement(0);
              if(element != null) {
                // The chart type is the first report type set from index 0 upward in the element's
                // types.
                pollForm.setChartType(element.getReportTypes().nextSetBit(0));
                CloneableStringMap elementAttributes = element.getElementAttributes();
                if(elementAttributes != null) {
                  // These attributes are copied as stored, so a missing key leaves that field
                  // null.
                  pollForm.setChartHeight(elementAttributes.get("com_chartHeight"));
                  pollForm.setChartWidth(elementAttributes.get("com_chartWidth"));
                }
              }
          }
        } else {
            log.warn(getLogStartText(user) + "poll report not found, poll '" +  survey.getSurveyName() + "', " + "id " + survey.getSurveyId());
        }

        pollForm.setResourceName(survey.getSurveyName());
        String language = pollForm.getUserLanguage();
        // create option list of possible chart types
        ArrayList reportTypes = new ArrayList(3);
        reportTypes.add(new OptionBean(Utilities.getMessage(
                "reportElement.reporttype.barchartHorizontal", language), "8"));
        reportTypes.add(new OptionBean(Utilities.getMessage(
                "reportElement.reporttype.barchartVertical", language), "9"));
        reportTypes.add(new OptionBean(Utilities.getMessage(
                "reportElement.reporttype.piechart", language), "10"));
        pollForm.setChartTypes(reportTypes);
    }

}
