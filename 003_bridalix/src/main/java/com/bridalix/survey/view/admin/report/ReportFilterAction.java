/*
 * Handles the admin screens for a report's filters: a list, a two-step add flow (blank or seeded
 * from a reusable filter), a two-step edit flow, saving, deleting and recalculating every report
 * of a survey. execute first checks edition, feature access, report rights and the survey lock,
 * stores report and survey ids and names on the ReportFilterForm, then hands the request to the
 * superclass; the action strings this class sets on the form match its handler names. The form
 * carries state between steps, with filterPos -1 meaning a new filter and a position meaning an
 * update. Saving reads per-question conditions from request parameters, copies the form into a
 * ReportFilter and reapplies the report's filters.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportFilterProcessor;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.CalendarDateConverter;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Every handler takes the ReportFilterForm and reloads the user, survey and report through the
 * managers on each call, so the class itself declares only constant strings.
 */
public class ReportFilterAction extends AdminViewDispatchAction {
    /**
     * Forward name of the filter list screen; populateSuperForm also uses it as the target of the
     * action menu.
     */
    private static final String REPORT_FILTER_LIST_ACTION = "reportFilterList";
    /**
     * Forward of the first add screen, where name and filter kinds are chosen; back and failed
     * first-step validation return here too.
     */
    private static final String REPORT_FILTER_ADD_ACTION = "reportFilterAdd";
    /**
     * Forward of the second add screen with the filter values; saveReportFilter shows it again
     * when saving fails, also for edits.
     */
    private static final String REPORT_FILTER_ADD_CONTINUE_ACTION = "reportFilterAddContinue";
    /**
     * Forward of the first edit screen, shown again when edit validation fails.
     */
    private static final String REPORT_FILTER_EDIT_ACTION = "reportFilterEdit";
    /**
     * Forward of the second edit screen with the stored filter values filled in.
     */
    private static final String REPORT_FILTER_EDIT_CONTINUE_ACTION = "reportFilterEditContinue";
    /**
     * Splits two numbers packed into one string: the reusable filter key read by
     * loadReusableFilter, for example "42_3" giving 42 and 3, and the matrix answer pairs read by
     * readPairCondition.
     */
    private static final String FILTER_KEY_SEPARATOR = "_";

    
    /**
     * Nothing is saved on cancel; the form's action is switched to the list handler's name and the
     * list is rebuilt from the report stored on the form.
     */
    public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;
        // Change the action.
        reportFilterForm.setAction("viewReportFilterList");
        return viewReportFilterList( mapping, reportFilterForm, request, response);       
    }

    
    @Override
    public ActionForward back(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        
        User2 user = ActionUtil.getUser( request);
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;

        SurveyProxy survey = SurveyManager2.getSurvey( user, reportFilterForm.getSurveyId());
        // The add screens offer a choice of reusable filters, so the list is rebuilt before any of
        // the first screens is shown again.
        reportFilterForm.setReusableFilters( Utilities.getReusableFilters( survey, user));        
        // The form must carry a previous action, since equals is called on it directly.
        String previous = reportFilterForm.getPreviousAction();
        // Each second screen maps back to its own first screen: add continue to add, reusable
        // continue to reusable add, edit continue to edit; the screen id picks the matching page
        // header.
        if ( previous.equals( "viewAddReportFilterContinue")) {
            reportFilterForm.setAction( "viewAddReportFilter");
            populateSuperForm( mapping, reportFilterForm, request, response, -2);
            return prepareForward( mapping, request, REPORT_FILTER_ADD_ACTION);
        }
        else if ( previous.equals( "viewAddReusableFilterContinue")) {
            reportFilterForm.setAction( "viewAddReusableFilter");
            populateSuperForm( mapping, reportFilterForm, request, response, -2);
            return prepareForward( mapping, request, REPORT_FILTER_ADD_ACTION);
        }
        else if ( previous.equals( "viewEditReportFilterContinue")) {
            reportFilterForm.setAction( "viewEditReportFilter");
            // -3 selects the edit header in populateSuperForm, while both add branches use -2.
            populateSuperForm( mapping, reportFilterForm, request, response, -3);
            return prepareForward( mapping, request, REPORT_FILTER_EDIT_ACTION);
        }
 
        // Any other previous action forwards to the first add screen without changing the action
        // or setting page attributes.
        return prepareForward( mapping, request, REPORT_FILTER_ADD_ACTION);
    }

    
    @Override
    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        
        User2 user = ActionUtil.getUser( request);
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;
        
        // The gates run in order edition, feature access, report rights, then lock; each failure
        // renders its own page and the handler is never dispatched.
        if ( SystemGlobals.hasEdition( 1) == false) {
            return prepareLimitedEditionPage( mapping, request, response, (AdminActionForm) form);
        }
        
        if ( AccessControl.hasPluginFeatureAccess( user, 9) == false) {
            log.info( getLogStartText( user) + "does not have report filter feature access");
            return prepareNoAccessPage( mapping, request, response, (AdminActionForm) form);
        }
        
        // Values in the request take precedence, with the form's current values passed as
        // fallback, so the ids survive between steps that do not resend them.
        long surveyId = Util.getRequestLongValue( request, "surveyId", reportFilterForm.getSurveyId());
        long reportId = Util.getRequestLongValue( request, "reportId", reportFilterForm.getReportId());
        Report report = null;
        // With a report id the survey id is taken from the report itself, overriding any survey id
        // sent with it; with 0 or less no report is loaded and report stays null for the checks
        // below.
        if ( reportId > 0) {
            report = ReportManager.getReport( user, reportId, 0);
            surveyId = report.getSurveyId();           
        }
        // The survey is loaded before the rights check because its name goes into the log lines of
        // both the rights and the lock check.
        SurveyProxy survey = SurveyManager2.getSurvey( user, surveyId);
        String surveyName = survey.getSurveyName();

        // Check if user has rights to modify report.
        if ( !ReportManager.hasReportAccess( user, reportId, surveyId, 2)) {
            log.info( getLogStartText( user) +"does not have permission to modify report, report '" +
                    ( report != null ? report.getName() : reportFilterForm.getReportName()) +
                    "' (id " + reportId + "), survey '" + surveyName + "' (id " + surveyId + ").");
            return prepareNoAccessPage( mapping, request, response, (AdminActionForm) form);
        }
                
        // Check if another user has opened this survey/report for editing. 
        if ( ActionUtil.isLockedForUser( user, survey)) {
            log.info( getLogStartText( user) + "is trying to access report filters, but survey is closed by another user. " +
                    "Survey '" + surveyName + "' (id " + surveyId + ").");
            return prepareSurveyLockedPage( mapping, request, response, (AdminActionForm) form);         
        }
        
        // Report id and name are copied only when a report was loaded; survey id and name are
        // always refreshed from the loaded survey.
        if ( report != null) {
            reportFilterForm.setReportId( report.getReportId());
            reportFilterForm.setReportName( report.getName());
        }
        reportFilterForm.setSurveyName( survey.getSurveyName());
        reportFilterForm.setSurveyId( survey.getSurveyId()); 
        
        // Pass action to super class.
        return super.execute( mapping, form, request, response);
    }
    
    
    /**
     * Shows the user all the filters in a report.
     */
    public ActionForward viewReportFilterList( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {      

        ReportFilterForm reportFilterForm = (ReportFilterForm) form;

        User2 user = ActionUtil.getUser( request);
        // The report id on the form was set by execute, either from the request or from the loaded
        // report.
        Report report = ReportManager.getReport( user, reportFilterForm.getReportId(), 0);        
        reportFilterForm.setFilterList( TableListGenerator.getReportFilters( user, report));

        String resourceName = report.getName();
        reportFilterForm.setResourceName( resourceName);       

        ActionMessages messages = new ActionMessages();
        // Both messages are informational only; the list is still built and shown.
        if ( report.isFiltersInProcess() == true) {
            addSystemInfoMessage( messages, "reportFilter.processing");
        }
        if ( report.isValid() == false) {
            addUserWarningMessage( messages, "report.invalid");
        }
        
        log.info( getLogStartText( user) + "goes to view 'report filter list'-screen, report '" + 
                reportFilterForm.getReportName() + "' (id " + reportFilterForm.getReportId() + "), survey id " + 
                reportFilterForm.getSurveyId());        
        // -1 selects the list header, which shows the report name stored as resource name just
        // above.
        populateSuperForm( mapping, reportFilterForm, request, response, -1);        
        return prepareForward( mapping, request, REPORT_FILTER_LIST_ACTION, messages, null);
    }
    
    
    /**
     * Shows the user the first report filter screen where filter name and filter type is entered.
     */
    public ActionForward viewAddReportFilter( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;

        User2 user = ActionUtil.getUser( request);           
        Report report = ReportManager.getReport( user, reportFilterForm.getReportId(), 0);
        
        // if filters are being calculated for report we will not allow user to add new filter.
        ActionMessages messages = new ActionMessages();
        // While filters are being processed no filter may be added; the message is saved on the
        // request and the list screen is shown instead.
        if ( report.isFiltersInProcess() == true) {
            addSystemInfoMessage( messages, "reportFilter.processing");
            saveMessages( request, messages);
            return viewReportFilterList( mapping, form, request, response);
        }
        
        SurveyProxy survey = SurveyManager2.getSurvey( user, reportFilterForm.getSurveyId());
        
        // Set up the form
        reportFilterForm.setFilterPos( -1);
        // The type is kept as a string on the form and parsed back with Integer.parseInt in
        // copyFormToFilter, so it starts as "0".
        reportFilterForm.setFilterType( 0 + "");
        reportFilterForm.setReusableFilters( Utilities.getReusableFilters( survey, user));
        reportFilterForm.setResourceName( Utilities.getMessage( "reportFilter.createBoxTitle", reportFilterForm.getUserLanguage()));
        reportFilterForm.setConfirmExit( true);
        
        log.info( getLogStartText( user) + "goes to 'add report filter'-screen, report '" + reportFilterForm.getReportName() +
                "' (id " + reportFilterForm.getReportId() + "), survey '" + survey.getSurveyName() +  "' (id " + 
                reportFilterForm.getSurveyId() + ").");
        
        populateSuperForm( mapping, reportFilterForm, request, response, -2);
        return prepareForward( mapping, request, REPORT_FILTER_ADD_ACTION);        
    }

        
    /**
     * Checks the input from the first screen where filter name and filter type are entered and
     * presents the next screen.
     */
    public ActionForward viewAddReportFilterContinue( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        ReportFilterForm reportFilterForm = (ReportFilterForm) form;
        User2 user = ActionUtil.getUser( request);                  
        SurveyProxy survey = SurveyManager2.getSurvey( user, reportFilterForm.getSurveyId());
       
        // Only the name and at least one ticked filter kind are checked here; the values
        // themselves are validated on save by validateFilterInput.
        ActionMessages fieldMessages = validateFilterForm( reportFilterForm);
        if ( fieldErrorsExist( fieldMessages)) {
            // Go back to the first screen.
            reportFilterForm.setReusableFilters( Utilities.getReusableFilters( survey, user));
            // The reusable list and the action are restored because the first screen is
            // redisplayed in place of the handler that normally sets them.
            reportFilterForm.setAction( "viewAddReportFilter");
            populateSuperForm( mapping, reportFilterForm, request, response, -2);
            return prepareForward( mapping, request, REPORT_FILTER_ADD_ACTION, null, fieldMessages);
        }
        
        // Each section of the second screen is prepared only for the kinds ticked on the first;
        // the questions are rendered with a null condition list as there are no stored conditions
        // yet.
        if ( reportFilterForm.getQuestionResponses()) {
            reportFilterForm.setQuestionConditionHTML( ReportFilterRenderer.renderQuestions( user, survey, null));
        }
        
        if ( reportFilterForm.getResponseLanguage()) {
            ArrayList surveyLanguages = Utilities.getSurveyLanguageList( survey, user);
            reportFilterForm.setSurveyLanguages( surveyLanguages);
        }
        
        // With null dates applyDateRange sets only the date pattern and calendar format, leaving
        // the millisecond fields as the form has them.
        if ( reportFilterForm.getDateRange()) {
            SimpleDateFormat df = Utilities.getDateFormat( user);
            applyDateRange( reportFilterForm, df, null, null);
        }
        
        String warning = Utilities.getMessage( "reportFilter.processFilterText", reportFilterForm.getUserLanguage());
        reportFilterForm.setSaveWarning( warning);
        
        log.info( getLogStartText( user) + "goes to 'add report filter continue'-screen, report '" + 
                reportFilterForm.getReportName() + "' (id " + reportFilterForm.getReportId() + "), survey '" + 
                survey.getSurveyName() +  "' (id " + reportFilterForm.getSurveyId() + ").");

        populateSuperForm( mapping, reportFilterForm, request, response, -2);
        return prepareForward( mapping, request, REPORT_FILTER_ADD_CONTINUE_ACTION);        
    }

    
    /**
     * Add a filter which is populated with values from a selected reusable filter.
     */
    public ActionForward viewAddReusableFilter( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;

        User2 user = ActionUtil.getUser( request);           
        SurveyProxy survey = SurveyManager2.getSurvey( user, reportFilterForm.getSurveyId());
        // The selected key picks both the report and the filter position to copy from.
        ReportFilter reusableFilter = loadReusableFilter( reportFilterForm, user);
        
        // Set up the form.
        populateFormFromFilter( reportFilterForm, reusableFilter);
        // Only the kind flags and filter type come from the reusable filter at this step; its
        // stored values are filled in by populateFilterEditForm on the next step.
        reportFilterForm.setReusableFilters( Utilities.getReusableFilters( survey, user));
        reportFilterForm.setResourceName( Utilities.getMessage( "reportFilter.createBoxTitle", reportFilterForm.getUserLanguage()));
        // -1 so the save creates a new filter in this report and leaves the reusable filter
        // unchanged.
        reportFilterForm.setFilterPos( -1);
       
        log.info( getLogStartText( user) + "goes to 'add report filter reusable'-screen, report '" + 
                reportFilterForm.getReportName() + "' (id " + reportFilterForm.getReportId() + "), survey '" + 
                survey.getSurveyName() +  "' (id " + reportFilterForm.getSurveyId() + ").");

        populateSuperForm( mapping, reportFilterForm, request, response, -2);
        return prepareForward( mapping, request, REPORT_FILTER_ADD_ACTION);   
    }

    
    /**
     * Checks the input when adding a filter based on a reusable filter and presents the next screen
     * populated with the values of the reusable filter.
     */
    public ActionForward viewAddReusableFilterContinue( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        ReportFilterForm reportFilterForm = (ReportFilterForm) form;
        User2 user = ActionUtil.getUser( request);         
        
        // Make sure all form fields are entered correctly.
        ActionMessages fieldMessages = validateFilterForm( reportFilterForm);

        // On errors the action stays on the reusable first screen, so the flow resumes at the same
        // step.
        if ( fieldErrorsExist( fieldMessages)) {
            reportFilterForm.setAction( "viewAddReusableFilter");
            populateSuperForm( mapping, reportFilterForm, request, response, -2);
            return prepareForward( mapping, request, REPORT_FILTER_ADD_ACTION, null, fieldMessages);
        }

        SurveyProxy survey = SurveyManager2.getSurvey( user, reportFilterForm.getSurveyId());    
        // The reusable filter is loaded again from the key still on the form rather than carried
        // over from the previous request.
        ReportFilter reusableFilter = loadReusableFilter( reportFilterForm, user);
        // Fills the second screen with the reusable filter's values for each kind still ticked on
        // the form.
        populateFilterEditForm( reportFilterForm, user, survey, reusableFilter);
        
        log.info( getLogStartText( user) + "goes to 'add report filter reusable continue'-screen, report '" + 
                reportFilterForm.getReportName() + "' (id " + reportFilterForm.getReportId() + "), survey '" + 
                survey.getSurveyName() +  "' (id " + reportFilterForm.getSurveyId() + ").");

        populateSuperForm( mapping, reportFilterForm, request, response, -2);
        return prepareForward( mapping, request, REPORT_FILTER_ADD_CONTINUE_ACTION);
    }


    /**
     * Shows the dialog where the user can edit an existing filter.
     */
    public ActionForward viewEditReportFilter( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {   
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;
        
        User2 user = ActionUtil.getUser( request);
        long reportId = reportFilterForm.getReportId();           
        Report report = ReportManager.getReport( user, reportId, 0);
        
        // The position comes from the request, defaulting to 0, and is the index into the report's
        // filters that the later edit steps and the save rely on.
        int filterPos = Util.getRequestIntValue( request, "filterPos", 0);
        // The filter is fetched before the processing check; when the report is busy it is not
        // used.
        ReportFilter filter = report.getFilter( filterPos);

        // if filters are being calculated for report we will not allow user to edit filter.
        ActionMessages messages = new ActionMessages();
        if ( report.isFiltersInProcess() == true) {
            addSystemInfoMessage( messages, "reportFilter.processing");
            saveMessages( request, messages);
            return viewReportFilterList( mapping, form, request, response);
        }
        
        // Populate form
        populateFormFromFilter( reportFilterForm, filter);
        // Unlike the reusable path, the stored name is kept, and the page title shows it as
        // resource name.
        reportFilterForm.setFilterName( filter.getFilterName());
        // Storing the position makes saveReportFilter update this filter in place instead of
        // creating one.
        reportFilterForm.setFilterPos( filterPos);
        reportFilterForm.setResourceName( filter.getFilterName());
        reportFilterForm.setConfirmExit( true);
        
        log.info( getLogStartText( user) +"goes to 'edit report filter'-screen, filter '" + 
                filter.getFilterName() + "' (id: " + filter.getFilterId() + "), report '" + 
                reportFilterForm.getReportName() + "' (id " + reportId + "), survey '" + 
                reportFilterForm.getSurveyName() + "' (id " + reportFilterForm.getSurveyId() + ").");
        
        populateSuperForm( mapping, reportFilterForm, request, response, -3);
        return prepareForward( mapping, request, REPORT_FILTER_EDIT_ACTION);
    }
    
    
    /**
     * Shows the screens where the user can edit the filter's different settings.
     */
    public ActionForward viewEditReportFilterContinue( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;
        User2 user = ActionUtil.getUser( request);
        
        // Make sure all form fields are entered correctly.
        ActionMessages fieldMessages = validateFilterForm( reportFilterForm);
        // Errors send the user back to the first edit screen with the edit header rather than the
        // add one.
        if ( fieldErrorsExist( fieldMessages)) {
            reportFilterForm.setAction( "viewEditReportFilter");
            populateSuperForm( mapping, reportFilterForm, request, response, -3);
            return prepareForward( mapping, request, REPORT_FILTER_EDIT_ACTION, null, fieldMessages);
        }
        
        // Get the report filter being edited.
        long reportId = reportFilterForm.getReportId();
        Report report = ReportManager.getReport( user, reportId, 0);
        // Uses the position saved on the form by viewEditReportFilter, not a request parameter.
        ReportFilter filter = report.getFilter( reportFilterForm.getFilterPos());
        
        SurveyProxy survey = SurveyManager2.getSurvey( user, reportFilterForm.getSurveyId());
        // Fills the second screen with the filter's stored values for the kinds ticked on the
        // first screen.
        populateFilterEditForm( reportFilterForm, user, survey, filter);
                       
        log.info( getLogStartText( user) +"goes to 'edit report filter continue'-screen, filter '" + 
                filter.getFilterName() + "' (id: " + filter.getFilterId() + "), report '" + 
                reportFilterForm.getReportName() + "' (id " + reportId + "), survey '" + 
                reportFilterForm.getSurveyName() + "' (id " + reportFilterForm.getSurveyId() + ").");
        
        populateSuperForm( mapping, reportFilterForm, request, response, -3);
        return prepareForward( mapping, request, REPORT_FILTER_EDIT_CONTINUE_ACTION);
    }   
    
    
    /**
     * Reapplies the report filters of all reports in the survey.
     */
    public ActionForward recalculateReportFilters( ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;
        
        User2 user = ActionUtil.getUser( request);
        long surveyId = reportFilterForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey( user, surveyId);
        
        // Entries of the survey's redirect list are read as report ids and each must be a Long; a
        // null list skips the loop.
        ArrayList reportIdList = survey.getRedirectList();
        for ( int i = 0; reportIdList != null && i < reportIdList.size(); i++) {
            long reportId =((Long) reportIdList.get( i)).longValue();
            Report report = ReportManager.getReport( user, reportId, 0);
            if ( report.isFiltersInProcess()) {
                ActionMessages messages = new ActionMessages();
                addSystemInfoMessage( messages, "reportFilter.processing");
            }
            // Filters are reapplied for each report in the list, one after another, before the
            // redirect.
            ReportFilterProcessor.getInstance().applyReportFilters( report, survey);
        }
        
        log.info( getLogStartText( user) + "has reloaded all report filters for survey " + survey.getSurveyId());
        
        // Redirect to report list.
        String uri = Util.createUrl( mapping, "reportList_do", new String[][] { { "action", "viewReportList"},
                { "surveyId", surveyId + ""} });
        // Redirects to the survey's report list with the saved confirmation rather than returning
        // to the filter screens.
        return prepareConfirmSavedRedirect( mapping, request, uri);
    }
    
    
    /**
     * Saves the filter values.
     */
    public ActionForward saveReportFilter( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;  
        User2 user = ActionUtil.getUser( request);
        SurveyProxy survey = SurveyManager2.getSurvey( user, reportFilterForm.getSurveyId());
        // The report is loaded before validation because its processing state decides whether
        // input is checked at all.
        Report report = ReportManager.getReport( user, reportFilterForm.getReportId(), 0);

        ActionMessages messages = new ActionMessages();
        // Stays null when filters are processing; the processing message in messages then blocks
        // the save by itself.
        ActionMessages fieldMessages = null;
        ArrayList conditions = null;
        
        // Filters cannot be saved while they are being processed.
        if ( report.isFiltersInProcess()) {
            addSystemInfoMessage( messages, "reportFilter.processing");
        }
        else {
            // Errors found while reading question conditions go into the same messages object, so
            // the single check below covers both.
            fieldMessages = validateFilterInput( reportFilterForm, user);

            if ( reportFilterForm.getQuestionResponses()) {     
                conditions = readQuestionConditions( request, survey, fieldMessages);
                // Ticking question responses without a condition for any question is an error;
                // readQuestionConditions returns an empty list in that case.
                if ( conditions == null || conditions.size() < 1) {
                    addUserErrorMessage( fieldMessages, "reportFilter.error.conditionsMissing");
                }
            }
        }
                
        // Saves only with no processing message and no field errors; otherwise the second add
        // screen is shown again with the messages.
        if ( messages.isEmpty() && !fieldErrorsExist( fieldMessages)) {
             // Copy the data from the form to the filter.
            int filterPos = reportFilterForm.getFilterPos();

            ReportFilter filter;
            // A position of 0 or more updates the filter stored at that index; -1 from the add
            // flows creates a new filter.
            if ( filterPos >= 0) {
                filter = report.getFilter( filterPos);
            }
            else {
                filter = new ReportFilter();
            }    
           

            // Overwrites name, type, day count and dates on the filter, and the languages only
            // when some were selected.
            copyFormToFilter( reportFilterForm, user, filter);
            // Marked valid before the save, so the report's validation run by the save sees it.
            filter.setValid( true);
           
            // Existing filters merge the new conditions with their stored ones, keeping stored
            // condition values for questions that still have a condition.
            if ( filterPos >= 0) {
                attachConditions( conditions, filter);
                report.updateFilter( filter);
                log.info( getLogStartText( user) + "has modified report filter (id " + filter.getFilterId() + "), report '" + 
                        reportFilterForm.getReportName() + "' (id " + reportFilterForm.getReportId()+ 
                        "), survey '" + reportFilterForm.getSurveyName() + "'(id " + reportFilterForm.getSurveyId() + ").");
            }
            else {
                // A new filter takes the conditions as read; the list is null when question
                // responses are not ticked.
                filter.setQuestions( conditions);
                report.saveNewFilter( filter);
                // Only adding and deleting change whether the survey has filters at all, so only
                // those paths update that flag.
                ReportManager.updateFiltersExist( reportFilterForm.getSurveyId());
                log.info( getLogStartText( user) + "has added a new report filter (id " + filter.getFilterId() + "), report '" + 
                        reportFilterForm.getReportName() + "' (id " + reportFilterForm.getReportId()+ 
                        "), survey '" + reportFilterForm.getSurveyName() + "'(id " + reportFilterForm.getSurveyId() + ").");
            }
            
            // Reapplies all of the report's filters so results reflect the change, then redirects
            // so a browser reload does not post the save again.
            ReportFilterProcessor.getInstance().applyReportFilters( report, survey);
            
            return prepareRedirect( mapping, request, "reportFilter_do", new String[][] { { "action", "viewReportFilterList"}, 
                    { "reportId", reportFilterForm.getReportId() + ""} });            
        }       
        else {
            // Make sure the user-selected question, multichoice, etc. conditions are rendered before going back to the filter page.
            reportFilterForm.setAction( "viewAddReportFilterContinue");    
            // The conditions just read are rendered again so the user's entries reappear; after a
            // processing message they are null.
            if ( reportFilterForm.getQuestionResponses()) {
                reportFilterForm.setQuestionConditionHTML( ReportFilterRenderer.renderQuestions( user, survey, conditions));
            }
            if ( reportFilterForm.getResponseLanguage()) {
                ArrayList surveyLanguages = Utilities.getSurveyLanguageList( survey, user);
                reportFilterForm.setSurveyLanguages( surveyLanguages);
            }
            
            // Uses the add header and the add continue forward even when the failed save came from
            // the edit flow.
            populateSuperForm( mapping, reportFilterForm, request, response, -2);
            return prepareForward( mapping, request, REPORT_FILTER_ADD_CONTINUE_ACTION, messages, fieldMessages);         
        }
    }

    
    /**
     * Deletes the filter.
     */
    public ActionForward deleteReportFilter( ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        
        ReportFilterForm reportFilterForm = (ReportFilterForm) form;   
        User2 user = ActionUtil.getUser( request);
        long surveyId = reportFilterForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey( user, surveyId);
        
        long reportId = reportFilterForm.getReportId();
        Report report = ReportManager.getReport( user, reportId, 0);
        int filterPos = reportFilterForm.getFilterPos();
        
        ActionMessages messages = new ActionMessages();
        // do not allow delete when processing filter.
        if ( report.isFiltersInProcess() == true) {
            addSystemInfoMessage( messages, "reportFilter.processing");
            saveMessages( request, messages);
            return viewReportFilterList( mapping, form, request, response);
        }
       
        // Deletes the filter at the form's filterPos, an index into the report's filters.
        report.deleteFilter( filterPos);
        // Refreshes the survey-wide flag, which may now be false if this was the last filter.
        ReportManager.updateFiltersExist( surveyId);
        
        log.info( getLogStartText( user) + "has deleted filter in report '" + reportFilterForm.getReportName() + "' (id " + reportId + 
                "), survey '" + reportFilterForm.getSurveyName() + "'(id " + surveyId + ").");
        
        // Apply the remaining report filters to the report.
        ReportFilterProcessor.getInstance().applyReportFilters( report, survey);
        
        // Redirect the user back to the filter screen.
        return prepareRedirect( mapping, request, "reportFilter_do", new String[][] { { "action", "viewReportFilterList"}, 
                { "reportId", reportFilterForm.getReportId() + ""} });        
    }
    
    
    /**
     * Sets the states, page attributes and crumbs of the page.
     * 
     */
    @Override
    protected void populateSuperForm( ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int screenId) {
        
        ReportFilterForm reportFilterForm = (ReportFilterForm) form; 
        long surveyId = reportFilterForm.getSurveyId();
        long reportId = reportFilterForm.getReportId();

        // Set the guide and path.
        setContextGuideSurvey( mapping, form, request, surveyId);
        // The action menu links to the filter list with the survey and report ids as parameters,
        // on every screen.
        setCrumbs( mapping, form, request, reportId, 8);    
        setActionMenu( mapping, form, request, REPORT_FILTER_LIST_ACTION, new String[][] { { "surveyId", surveyId + ""}, 
                { "reportId", reportId + ""} });
           
        // -1 is the list, -2 the add screens (also reusable add and failed saves), -3 the edit
        // screens; any other id leaves page attributes unset.
        switch ( screenId) {
            case -1:
                setPageAttributes( form, "images/big/filter_48_48.png", "reportFilter.title",
                        reportFilterForm.getResourceName());
                break;
            case -2:
                setPageAttributes( form, "images/big/filter_add_48_48.png", "reportFilter.createTitle",
                        reportFilterForm.getResourceName());
                break;
            case -3:
                setPageAttributes( form, "images/big/filter_edit_48_48.png", "reportFilter.editTitle",
                        reportFilterForm.getResourceName());
                break;
        }
    }
    
    
    // Loads the reusable filter selected in the form.
    private ReportFilter loadReusableFilter( ReportFilterForm reportFilterForm, User2 user) {
        ReportFilter reusableFilter = null;
        String key = reportFilterForm.getReusableFilter();
        // Key format is number, separator, number, for example "42_3": 42 is the leading number,
        // held in surveyId, and 3 the filter position. A key without the separator or with
        // non-numbers makes substring or parsing throw.
        long surveyId = Long.parseLong( key.substring( 0, key.indexOf( FILTER_KEY_SEPARATOR)));
        int filterPos = Integer.parseInt( key.substring( key.indexOf( FILTER_KEY_SEPARATOR) + 1));
        
        // The leading number of the key is passed to getReport as the report to load.
        Report report = ReportManager.getReport( user, surveyId, 0);
        reusableFilter = report.getFilter( filterPos);
        
        return reusableFilter;
    }

    
    /**
     * Ticks the kind checkboxes a filter uses, reading 0, null or empty as unused; flags are only
     * ever set true here, so a flag already on in the form stays on.
     */
    private void populateFormFromFilter( ReportFilterForm reportFilterForm, ReportFilter filter) {
        reportFilterForm.setFilterType( filter.getFilterType() + "");
        
        if ( filter.getLastNDays() > 0) {
            reportFilterForm.setLastNDays( true);
        }
        
        long startDate = filter.getStartDate();
        long stopDate = filter.getStopDate();
        // Either date being set turns the date range on; for example start 0 with a stop date
        // still ticks it, and the blank side stays open.
        if ( startDate > 0 || stopDate > 0) {
            reportFilterForm.setDateRange( true);
        }
        
        if ( filter.getQuestions() != null && filter.getQuestions().size() > 0) {
            reportFilterForm.setQuestionResponses( true);
        }
        
        if ( filter.getValues() != null && filter.getValues().length > 0) {
            reportFilterForm.setResponseLanguage( true);
        }
    }

    
    private void populateFilterEditForm( ReportFilterForm reportFilterForm, User2 user, SurveyProxy survey, 
            ReportFilter filter) {
        // Each section is filled only when its kind is ticked on the form, so values of kinds the
        // user unticked are not shown; a zero or missing stored value leaves the field as the form
        // had it.
        if ( reportFilterForm.getLastNDays() == true) {
            long lastNDays = filter.getLastNDays();
            if ( lastNDays > 0) {
                reportFilterForm.setNoOfDays( lastNDays + "");
            }
        }
             
        if ( reportFilterForm.getDateRange() == true) {
           SimpleDateFormat df = Utilities.getDateFormat( user);
            long startDate =  filter.getStartDate();
            long stopDate = filter.getStopDate();
            Date start = null;
            Date stop = null;
            
            // Dates are stored as epoch milliseconds with 0 meaning unset, and are shown as text
            // in the user's own date format.
            if ( startDate > 0) {
                start = new Date( startDate);
                reportFilterForm.setStartDate( df.format( start));                
            }
            if ( stopDate > 0) {
                stop = new Date( stopDate);
                reportFilterForm.setStopDate( df.format( stop));
            }
            // Passes the stored dates so the millisecond fields are set as well as the text
            // fields.
            applyDateRange( reportFilterForm, df, start, stop);
        }
               
        if ( reportFilterForm.getQuestionResponses()) {           
            String questionHTML = ReportFilterRenderer.renderQuestions( user, survey, filter.getQuestions());
            reportFilterForm.setQuestionConditionHTML( questionHTML);
        }
        
        if ( reportFilterForm.getResponseLanguage()) {
            ArrayList surveyLanguages = Utilities.getSurveyLanguageList( survey, user);
            reportFilterForm.setSurveyLanguages( surveyLanguages);
            
            String[] selectedLanguages = filter.getValues();
            // Languages are preselected only when the filter stores some; the full survey language
            // list is loaded regardless.
            if ( selectedLanguages != null && selectedLanguages.length > 0) {
                reportFilterForm.setSelectedLanguages( selectedLanguages);
            }
        }
        
        // The processing warning is set on every second screen, as in viewAddReportFilterContinue.
        String warning = Utilities.getMessage( "reportFilter.processFilterText", reportFilterForm.getUserLanguage());
        reportFilterForm.setSaveWarning( warning);
    }

    
    private void applyDateRange( ReportFilterForm reportFilterForm, SimpleDateFormat df, Date start, Date stop) {
        // The localized pattern is for display, while the plain pattern is converted for the
        // calendar widget.
        reportFilterForm.setDatePattern( df.toLocalizedPattern());
        reportFilterForm.setCalendarDateFormat( CalendarDateConverter.toCalendarFormat( df.toPattern()));
        // Milliseconds are read through the formatter's own calendar, and each field is set only
        // for a non-null date; the add flow passes two nulls.
        Calendar calendar = df.getCalendar();
     
        if ( start != null) {                       
            calendar.setTime( start);
            reportFilterForm.setLocalStartDateMillisec( calendar.getTimeInMillis());           
        }
        if ( stop != null) {
            calendar.setTime( stop);
            reportFilterForm.setLocalStopDateMillisec( calendar.getTimeInMillis());
        }
    }
    
    
    private void copyFormToFilter( ReportFilterForm reportFilterForm, User2 user, ReportFilter filter) {
        try {
            // Populate the filter with values from the form.
            DateFormat df = Utilities.getDateFormat( user);
            // The date format comes from the same user setting as in validateFilterInput, so date
            // strings that passed validation parse here.
            filter.setFilterName( reportFilterForm.getFilterName());
            filter.setFilterType( Integer.parseInt( reportFilterForm.getFilterType()));        
            // A null day count stores 0, which populateFormFromFilter reads as the last-N-days
            // kind being unused.
            if ( reportFilterForm.getNoOfDays() != null) {
                filter.setLastNDays( Integer.parseInt( reportFilterForm.getNoOfDays()));
            }
            else {
                filter.setLastNDays( 0);
            }
            String startDateStr = reportFilterForm.getStartDate();
            // A blank date stores 0, the value read everywhere else in this class as no date.
            if ( !Utilities.isNullOrEmpty( startDateStr)) {
                filter.setStartDate( df.parse( startDateStr).getTime());   
            }
            else {
                filter.setStartDate( 0L);
            }
            String stopDateStr = reportFilterForm.getStopDate();
            if ( !Utilities.isNullOrEmpty( stopDateStr)) {
                filter.setStopDate( df.parse( stopDateStr).getTime());
            }
            else {
                filter.setStopDate( 0L);
            }
            
            String[] selectedLanguages = reportFilterForm.getSelectedLanguages();
            // When no languages are selected, the values already on the filter are left in place.
            if ( selectedLanguages != null) {
                filter.setValues( selectedLanguages);
            }
            
            // The invitations flag counts as a filter kind in validateFilterForm but copies
            // nothing to the filter here.
            if ( reportFilterForm.getInvitations() == true) {
            }
        }
        catch ( Throwable t) {
            // Any failure, including a checked ParseException, is rethrown unchanged via
            // sneakyThrow, so the method declares no throws clause.
            throw sneakyThrow( t);
        }       
    }

    
    /**
     * Checks the data in the form.
     */
    private ActionMessages validateFilterForm( ReportFilterForm reportFilterForm) {
        // Example: a filled name with no kind ticked yields only the nonSelectedFilterOn user
        // error, while an empty name adds a field error keyed to filterName.
        ActionMessages messages = new ActionMessages();
  
        if ( Utilities.isNullOrEmpty( reportFilterForm.getFilterName()) == true) {
            addFieldError( messages, "reportFilter.error.nameRequired", "filterName");
        }
      
        // Invitations counts as a filter kind here, so ticking only it passes this check.
        boolean filterOn = reportFilterForm.getLastNDays() || reportFilterForm.getQuestionResponses() ||
                reportFilterForm.getResponseLanguage() || reportFilterForm.getDateRange() || reportFilterForm.getInvitations();
        if ( filterOn == false) {
            addUserErrorMessage( messages, "reportFilter.error.nonSelectedFilterOn");
        }
                
        return messages;
    }
    
    
    /**
     * Checks the date range, number of days and language settings in the form.
     */
    private ActionMessages validateFilterInput( ReportFilterForm reportFilterForm, User2 user) {
        ActionMessages messages = new ActionMessages();
        Date start = null;
        Date stop = null;
        
        DateFormat df = Utilities.getDateFormat( user);
        // Date checks run only when the date range kind is ticked; unticked ranges are not parsed.
        if ( reportFilterForm.getDateRange()) {
            String startDateStr = reportFilterForm.getStartDate();
            String stopDateStr  = reportFilterForm.getStopDate();
            // Only both dates missing is an error; one open end is allowed, and copyFormToFilter
            // stores the blank side as 0.
            if ( Utilities.isNullOrEmpty( startDateStr) && Utilities.isNullOrEmpty( stopDateStr)) {
                addFieldError( messages, "reportFilter.error.StopAndStartMissing", "startDate");
            }

            if ( !Utilities.isNullOrEmpty( startDateStr)) {
                try {
                    start = df.parse( startDateStr);
                }
                catch ( ParseException e) {
                    addFieldError( messages, "reportFilter.error.StartDateWrongFormat", "startDate");
                }
            }
            if ( !Utilities.isNullOrEmpty( stopDateStr)) {
                try {
                    stop = df.parse( stopDateStr);
                }
                catch ( ParseException e) {
                    addFieldError( messages, "reportFilter.error.StopDateWrongFormat", "stopDate");
                }
            }
            // Equal dates pass, since only a start after the stop fails.
            if ( start != null && stop != null) {
                if ( start.compareTo( stop) > 0) {
                    addFieldError( messages, "reportFilter.error.StopBeforeStart", "stopDate");
                }
            }
        }

        // The text is parsed only after isPositiveInt accepts it, through the short-circuit of the
        // or; zero is rejected explicitly, so "0" fails and "7" passes.
        if ( reportFilterForm.getLastNDays()) {
            String noOfDaysStr = reportFilterForm.getNoOfDays();
            if ( Utilities.isNullOrEmpty( noOfDaysStr)) {
                addFieldError( messages, "reportFilter.error.NoOfDaysMissing", "noOfDays");
            }
            else if ( Util.isPositiveInt( noOfDaysStr, false) == false || Integer.parseInt( noOfDaysStr) == 0) {
                addFieldError( messages, "reportFilter.error.NoOfDaysNotValid", "noOfDays");
            }
        }
        
        if ( reportFilterForm.getResponseLanguage()) {
            String[] selectedLanguages = reportFilterForm.getSelectedLanguages(); 
            // Choosing the response language kind requires at least one selected language.
            if ( selectedLanguages == null || selectedLanguages.length == 0) {
                addFieldError( messages, "reportFilter.error.languagesMissing", "selectedLanguages");
            }
        }
        
        return messages;
    }
    
    
    private ArrayList readQuestionConditions( HttpServletRequest request, SurveyProxy survey, ActionMessages messages) {
        ArrayList conditions = new ArrayList( 5);
        // Positions run from 1 to the count, matching getQuestionAt and the field names the
        // renderer builds from the same positions.
        int questionCount = survey.getQuestionCount();
        for ( int i = 1; i <= questionCount; i++) {
            Question question = survey.getQuestionAt( i);
            long questionId = question.getQuestionId();
            QuestionCondition condition = null;
            // Only rating, numeric, multiple, matrix and dropdown questions can carry conditions;
            // questions of other types yield none.
            switch ( question.getQuestionType()) {
                case Question.QUESTION_RATING:
                    condition = readChoiceCondition( request, i);
                    break;
                case Question.QUESTION_NUMERIC:
                    condition = readNumericCondition( request, i, (QuestionNumeric) question, messages);
                    break;
                case Question.QUESTION_MULTIPLE:
                    condition = readMultiChoiceCondition( request, i);
                    break;    
                case Question.QUESTION_MATRIX:
                    condition = readPairCondition( request, i);
                    break;                    
                case Question.QUESTION_DROPDOWN:
                    condition = readTextCondition( request, i);
                    break;    
            }
            // Questions the user left blank return null and are skipped, so the list holds one
            // condition per filled question, tagged with its question id.
            if ( condition != null) {
                condition.setQuestionId( questionId);
                conditions.add( condition);
            }
        }
        
        return conditions;
    }
    
    
    /**
     * Each selected value is an option position, stored both through the constructor and as
     * position1; unlike the other readers no condition type is read. A non-numeric value makes
     * parseInt throw.
     */
    private QuestionCondition readChoiceCondition( HttpServletRequest request, int position) {
        QuestionCondition condition = null;       
        String fieldName = ReportFilterRenderer.questionFieldName( position);
        String[] values = request.getParameterValues( fieldName);
        if ( values != null && values.length > 0) {
            condition = new QuestionCondition();
            for ( int i = 0; i < values.length; i++) {
                int optionPosition = Integer.parseInt( values[i]);
                QuestionConditionOption conditionOption = new QuestionConditionOption( optionPosition);
                conditionOption.setPosition1( optionPosition);
                condition.addOption( conditionOption);
            }
        }
        
        return condition;
    }
    
    
    private QuestionCondition readMultiChoiceCondition( HttpServletRequest request, int position) {
        String fieldName = ReportFilterRenderer.questionFieldName( position);
        String[] values = request.getParameterValues( fieldName);
        // No selected option means no condition for this question, so it is left out of the
        // filter.
        if ( values == null || values.length == 0) {
            return null;
        }
        QuestionCondition condition = new QuestionCondition();
        for ( int i = 0; i < values.length; i++) {
            int optionPosition = Integer.parseInt( values[i]);
            QuestionConditionOption conditionOption = new QuestionConditionOption( optionPosition);
            conditionOption.setPosition1( optionPosition);
            condition.addOption( conditionOption);
        }
        
        if ( condition != null) {
            // Set the condition type.
            String conditionTypeStr = request.getParameter( ReportFilterRenderer.questionTypeFieldName( position));
            // A missing type parameter leaves the condition's default type in place.
            if ( conditionTypeStr != null) {
                condition.setConditionType( Integer.parseInt( conditionTypeStr));                    
            }
        }

        return condition;
    }
    
    
    /**
     * Reads a min and max bound for a numeric question, as longs for integer questions and as
     * doubles otherwise, adding errors to the caller's messages keyed by question position.
     */
    private QuestionCondition readNumericCondition( HttpServletRequest request, int position, 
            QuestionNumeric question, ActionMessages messages) {
        String fieldName = ReportFilterRenderer.questionMinFieldName( position);
        String minValueField = request.getParameter( fieldName);
        fieldName = ReportFilterRenderer.questionMaxFieldName( position);
        String maxValueField = request.getParameter( fieldName);
        // Both bounds blank means no condition; a single bound gives an open range on the other
        // side.
        if ( Utilities.isNullOrEmpty( minValueField) && Utilities.isNullOrEmpty( maxValueField)) {
            return null;
        }
        
        // Create the question condition.
        QuestionCondition condition = new QuestionCondition();
        // Numeric conditions always hold exactly one option carrying both bounds.
        QuestionConditionOption conditionOption = new QuestionConditionOption();
        condition.addOption( conditionOption);

        // Read values from form and store in condition.
        boolean formatError = false;
        if ( question.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
            // Blank sides keep the widest bound, so the comparison below fails only when both are
            // given; for example min "10" and max "5" adds numericMaxGreaterThanMin for that
            // position.
            long minValue = Long.MIN_VALUE;
            long maxValue = Long.MAX_VALUE;
            // Parse the min value.
            if ( !Utilities.isNullOrEmpty( minValueField)) {
                try {
                    minValue = Long.parseLong( minValueField);
                    conditionOption.setLongValue1( minValue);
                }
                catch ( NumberFormatException e) {
                    formatError = true;
                }
            }
            
            // Parse the max value.
            if ( !Utilities.isNullOrEmpty( maxValueField)) {
                try {
                    maxValue = Long.parseLong( maxValueField);
                    conditionOption.setLongValue2( maxValue);
                }
                catch ( NumberFormatException e) {
                    formatError = true;
                }
            }
            
            if ( maxValue < minValue) {
                addMessage( messages, "userErrors", "reportFilter.error.numericMaxGreaterThanMin", position + "");
            }
        }
        else {
            // -Double.MAX_VALUE is the most negative finite double, whereas Double.MIN_VALUE is
            // the smallest positive one.
            double minValue = -Double.MAX_VALUE;
            double maxValue = Double.MAX_VALUE;
            // Parse the min value.
            if ( !Utilities.isNullOrEmpty( minValueField)) {
                try {
                    minValue = Double.parseDouble( minValueField);
                    conditionOption.setDoubleValue1( minValue);
                }
                catch ( NumberFormatException e) {
                    formatError = true;
                }
            }
            
            // Parse the max value.
            if ( !Utilities.isNullOrEmpty( maxValueField)) {
                try {
                    maxValue = Double.parseDouble( maxValueField);
                    conditionOption.setDoubleValue2( maxValue);
                }
                catch ( NumberFormatException e) {
                    formatError = true;
                }
            }
            
            if ( maxValue < minValue) {
                addMessage( messages, "userErrors", "reportFilter.error.numericMaxGreaterThanMin", position + "");
            }
        }
        
        // Add keyed error message if the value could not be parsed.
        if ( formatError) {
            // A bad number still returns the condition with that side unset; the error in messages
            // keeps saveReportFilter from saving it.
            addMessage( messages, "userErrors", "reportFilter.error.numericCondition", position + "");  
        }
                
        return condition;
    }
    
    
    /**
     * Each selected text becomes one option, matched by its text rather than by a position.
     */
    private QuestionCondition readTextCondition( HttpServletRequest request, int position) {    
        QuestionCondition condition = null;
        String fieldName = ReportFilterRenderer.questionFieldName( position);
        String[] values = request.getParameterValues( fieldName);
        if ( values != null && values.length > 0) {
            condition = new QuestionCondition();
            for ( int i = 0; i < values.length; i++) {
                String textValue = values[i];
                QuestionConditionOption conditionOption = new QuestionConditionOption();
                conditionOption.setTextValue( textValue);
                condition.addOption( conditionOption);
            }
        }
        
        if ( condition != null) {
            // Set the condition type.
            String conditionTypeStr = request.getParameter( ReportFilterRenderer.questionTypeFieldName( position));
            if ( conditionTypeStr != null) {
                condition.setConditionType( Integer.parseInt( conditionTypeStr));                    
            }
        }

        return condition;
    }

    
    /**
     * Each value packs two option positions, for example "2_5" giving 2 and 5; a value without the
     * separator makes substring throw.
     */
    private QuestionCondition readPairCondition( HttpServletRequest request, int position) {
        QuestionCondition condition = null;
        String fieldName = ReportFilterRenderer.questionFieldName( position);
        String[] values = request.getParameterValues( fieldName);
        if ( values != null && values.length > 0) {
            condition = new QuestionCondition();
            for ( int i = 0; i < values.length; i++) {
                String value = values[ i];             
                int splitPos = value.indexOf( FILTER_KEY_SEPARATOR);
                int optionPosition1 = Integer.parseInt( value.substring( 0, splitPos));
                int optionPosition2 = Integer.parseInt( value.substring( splitPos+1, value.length()));
                QuestionConditionOption conditionOption = new QuestionConditionOption( optionPosition1, optionPosition2);
                condition.addOption( conditionOption);
            }
        }
        
        if ( condition != null) {
            // Set the condition type.
            String conditionTypeStr = request.getParameter( ReportFilterRenderer.questionTypeFieldName( position));
            if ( conditionTypeStr != null) {
                condition.setConditionType( Integer.parseInt( conditionTypeStr));                    
            }
        }

        return condition;       
    }
    
    
    /**
     * Replaces the filter's conditions with the newly read list, carrying over each stored
     * condition value for questions that still have a condition; conditions of questions not
     * resubmitted are dropped.
     */
    private void attachConditions( ArrayList conditions, ReportFilter reportFilter) {
        ArrayList existingQuestions = reportFilter.getQuestions();

        // With no stored conditions the new list is taken as is, which may be null when question
        // responses are unticked.
        if ( existingQuestions == null || existingQuestions.size() == 0) {
            reportFilter.setQuestions( conditions);
        }
        else {
            if ( conditions != null && conditions.size() != 0) {
                for ( int i = 0; i < conditions.size(); i++) {
                    QuestionCondition condition = (QuestionCondition) conditions.get( i);
                    // Stored and new conditions are matched by question id, not by position.
                    QuestionCondition existingCondition = reportFilter.findQuestion( condition.getQuestionId());
                    if ( existingCondition != null) {
                        condition.setConditionValue( existingCondition.getConditionValue());
                    }
                }
                reportFilter.setQuestions( conditions);
            }
            else {
                // A null or empty new list clears the stored conditions, which happens when
                // question responses are unticked on save.
                reportFilter.setQuestions( null);
            }
        }
    }
    
    
    // Rethrows the throwable unchanged, also when it is a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown) throws T {
        // The cast is erased at runtime, so it never fails, and T is inferred at the call site as
        // RuntimeException, so the compiler demands no throws clause.
        throw (T) thrown;
    }
}
