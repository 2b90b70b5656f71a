/*
 * Handles the admin pages for editing a report's general texts, general labels, statistic labels
 * and per-question response value labels, all as Struts dispatch operations. execute first runs a
 * chain of license, feature, permission and survey-access checks, copies the report and survey ids
 * and names into the form, and then lets super.execute call the operation named by the request.
 * View operations reopen the report, copy data into the form (through loadFormFromReport for the
 * three general pages, or populateQuestionLabels and its helpers for one question), set the page
 * header through populateSuperForm and forward. Save operations reopen the report, write the form
 * back (applyFormToReport, or saveConclusion into the question's ValueStore), persist it and
 * redirect. The mode string passed to loadFormFromReport and applyFormToReport is also used as the
 * forward name, so one value ties the page, its loader and its writer together.
 */
package com.bridalix.survey.view.admin.report;

import errors.SurveyException;

import app.filter.TypedArray;

import app.report.LocaleMessages;
import app.report.ReportManager;
import app.report.SurveyDocument;
import app.report.ValueStore;

import com.bridalix.survey.bean.ResponseValueLabelBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TextItem;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.TableRowBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
  * This Action handles editing of report texts and labels.
  * <p>
  * Operations:
  * <ul>
  *   <li> viewEditGeneralReportTexts - view report texts that can be edited for the report in general.
  *   <li> viewEditGeneralReportLabels - view report labels that can be edited for the report in general.
  *   <li> viewEditStatisticLabels - view statistic labels that can be edited for the report.
  *   <li> viewEditResponseValueLabels - view the survey questions whose response value labels can be edited.
  *   <li> viewContinueEditResponseValueLabels - view the response value labels of one question.
  *   <li> viewReportTextsRefreshed - refreshes the form with the report texts after a header or footer from the text bank has been selected.
  *   <li> saveGeneralReportTexts - save the report texts.
  *   <li> saveGeneralReportLabels - save the report labels.
  *   <li> saveResponseValueLabels - save the response value labels of one question.
  *   <li> saveStatisticLabels - save the statistic labels.
  * </ul>
*/
public class ReportTextsAction extends AdminDispatchAction {

	
    private static final String REPORT_TEXTS = "reportTexts";
    private static final String REPORT_LABELS = "reportLabels";
    private static final String RESPONSE_VALUE_LABELS = "responseValueLabels";
    private static final String RESPONSE_VALUE_LABELS_CONTINUE = "responseValueLabelsContinue";
    private static final String STATISTIC_LABELS = "statisticLabels";
    private static final String REPORT_TEXTS_AND_LABELS = "reportTextsAndLabels";
    
    private static final int ABSOLUTE_FREQUENCY_LABEL = 1;
    private static final int ADJUSTED_RELATIVE_FREQUENCY_LABEL = 2;
    private static final int AVERAGE = 3;
    private static final int CHECKBOX_CELL_ELEMENT_TITLE = 4;
    private static final int CHECKBOX_CHECKED_LABEL = 5;
    private static final int CHECKBOX_NOT_CHECKED_LABEL = 0;
    private static final int CODE_LABEL = 1; 
    private static final int COLUMN = 2;
    
    /**
     * Checks the access to the report and loads the report and survey info into the form
     * before the requested operation is dispatched.
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     *
     * @return ActionForward
     */
    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
	
        String path;
        ReportTextsForm actionForm = (ReportTextsForm) form;
	    User user = AdminViewUtils.getCurrentUser( request );
        
        // Check for required license
        if ( !SystemGlobals.hasLicenseLevel( 1 )) {
            // Without license level 1 nothing else is checked and the form gets no report or
            // survey data; the request goes to the alternate forward.
            return forwardAlternate( mapping, request, response, (AdminActionForm) form );  
        }
        
        // Check for required feature
        else if ( !AccessControl.hasFeatureAccess( user, 11 )) {
            // The log line names the user and the missing feature; the user is sent to the
            // tertiary forward, the same one used for a failed report permission below.
            path = buildUserLabel( user ) + I.I_2.I( 467743 );
            AppLog.info( path );
            return forwardTertiary( mapping, request, response, (AdminActionForm) form );
        }
        
        // Check for required parent access.
        long reportId = Util.getRequestLongValue( request, I.I_2.I( 407268 ), actionForm.getReportId());
	    // The report is opened before any permission check because the survey id needed by that
	    // check is read from the opened document. The report id comes from the request parameter,
	    // with the form's current id as the fallback.
	    SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
	    long surveyId = surveyDocument.getDefinitionId();
	    // Both names come from the lookup cache by type code and id; they serve the log messages
	    // below and are stored in the form for later pages.
	    String surveyName = LookupCache.lookup( 3, surveyId );
        String reportName = LookupCache.lookup( 4, reportId );
        // Permission level 2 is checked against both the report and its survey; on failure the
        // request is logged with both names and ids and goes to the tertiary forward.
        if ( ! checkPermission( user, reportId, surveyId, 2 )) {
            path = buildUserLabel( user ) + I.I_2.I( 467788 ) + reportName + I.I_2.I( 402707 ) + reportId + I.I_2.I( 359170 ) + surveyName + I.I_2.I( 402707 ) + surveyId + I.I_2.I( 387539 );
            AppLog.info( path );
            return forwardTertiary( mapping, request, response, actionForm );
        }
        
        Survey survey = SurveyManager.getSurvey( user, surveyId );
        
        // A second, survey-level access check follows; unlike the two earlier failures, this one
        // leads to the primary forward.
        if ( AdminViewUtils.isAccessDenied( user, survey )) {
            path = buildUserLabel( user ) + I.I_2.I( 467840 ) + reportName + I.I_2.I( 402707 ) + reportId + I.I_2.I( 359170 ) + surveyName + I.I_2.I( 402707 ) + surveyId + I.I_2.I( 387539 );
            AppLog.info( path );
            return forwardPrimary( mapping, request, response, actionForm );
        }
        
        // Make sure the report has a template.
        if ( null == surveyDocument.getTemplate()){
        	surveyDocument.setTemplate( new LocaleMessages(new Locale( I.I_2.I( 74851 ) )));
        }
        
        // Every dispatched method reads ids and names from the form rather than from the request,
        // so these setters must run before super.execute.
        actionForm.setReportId( reportId );
        actionForm.setResourceName( reportName );
        actionForm.setSurveyId( surveyId );
        actionForm.setSurveyName( surveyName );
        // This second setResourceName call overwrites the report name set three lines up, so the
        // resource name shown in page headers ends up as the document's own name.
        actionForm.setResourceName( surveyDocument.getName());
	    
        // The dispatch base class chooses the operation method from the request; when none is
        // named, unspecified runs and shows the general texts page.
        return super.execute( mapping, form, request, response );
    }

    /**
      * Displays the general report texts by default.
     *
     * @param actionMapping the ActionMapping used to select this instance
     * @param form the ActionForm used to hold attribute values
     * @param httpRequest the HTTP request we are processing
     * @param httpResponse the HTTP response we are creating
     *
     * @return ActionForward
      */
    public ActionForward unspecified( ActionMapping actionMapping, ActionForm form, HttpServletRequest httpRequest, HttpServletResponse httpResponse ) throws Exception {
        
        return viewEditGeneralReportTexts( actionMapping, form, httpRequest, httpResponse );
    }

    /**
      * Displays the general report labels for editing.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form the ActionForm used to hold attribute values
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     *
     * @return ActionForward
     */
    public ActionForward viewEditGeneralReportLabels( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
	    User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467694 ) + actionForm.getReportName() +
    	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
	    
	    // The report is opened again because the document opened in execute is not kept; the copy
	    // read here reflects what ReportManager returns for this id.
	    SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
	    
	    // The confirm-exit flag is set on every editing page but not on the question list page.
	    actionForm.setConfirmExit( true );
	    
	    // The same mode value selects the label fields in loadFormFromReport and names the forward
	    // below; changing one without the other would show a page with unfilled fields.
	    loadFormFromReport( user, actionForm, surveyDocument, I.I_2.I( 466817 ) );
	    // Menu number 2 selects the labels page header in populateSuperForm.
	    populateSuperForm( mapping, actionForm, request, response, 2 );
	    
        return forwardTo( mapping, request, I.I_2.I( 466817 ) );
    }
    
    /**
      * Displays the general report texts for editing.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form the ActionForm used to hold attribute values
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     *
     * @return ActionForward
     */
    public ActionForward viewEditGeneralReportTexts( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
        User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467646 ) + actionForm.getReportName() +
        	I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
		
		// As with the labels page, the report is reopened here; mode 466805 selects the text
		// fields, including heading, header, footer and the text banks.
		SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
		
		actionForm.setConfirmExit( true );
		
		loadFormFromReport( user, actionForm, surveyDocument, I.I_2.I( 466805 ) );
		// Menu number 1 selects the texts page header.
		populateSuperForm( mapping, actionForm, request, response, 1 );
        
        return forwardTo( mapping, request, I.I_2.I( 466805 ) );
    }

    /**
      * Called after a header or footer from the text bank has been selected.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form the ActionForm used to hold attribute values
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     *
     * @return ActionForward
     */
    public ActionForward viewReportTextsRefreshed( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
	    User user = AdminViewUtils.getCurrentUser( request );
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
        // A header id above 0 means the user picked a header from the text bank; 0 is the "nothing
        // picked" value that loadFormFromReport and this method both set.
        if ( actionForm.getHeaderId() > 0 ) {
        	
        	// Headers are read with getPanelItem while footers below are read with getGroupItem.
        	TextItem headerItem = SurveyResourceService.getInstance().getPanelItem( user, actionForm.getHeaderId());

        	if ( actionForm.getHeader() != null ) {
        		// The chosen bank text is appended to the header being edited, after a separator,
        		// so typed text is kept; only a null header is replaced outright.
        		actionForm.setHeader( actionForm.getHeader() + I.I_2.I( 68806 ) + headerItem.getText());
        	} else {
        		actionForm.setHeader( headerItem.getText());
        	}
        }
        
        // Footers follow the same append-or-replace rule as the header above.
        if ( actionForm.getFooterId() > 0 ) {
        	
        	TextItem footerItem = SurveyResourceService.getInstance().getGroupItem( user, actionForm.getFooterId());

        	if ( actionForm.getFooter() != null ) {
        		actionForm.setFooter( actionForm.getFooter() + I.I_2.I( 68806 ) + footerItem.getText());
        	} else {
        		actionForm.setFooter( footerItem.getText());
        	}
        }        
        
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467586 ) + actionForm.getReportName() +
	    	I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
        // No report is opened here; the page is rebuilt only from the posted form, so unsaved
        // edits survive, and only the two bank lists are reloaded.
        actionForm.setHeaderBank( SurveyResourceService.getInstance().listPanelItems( user, 1 ));
        actionForm.setFooterBank( SurveyResourceService.getInstance().listGroupItems( user, 1 ));
        // Resetting both ids to 0 keeps a later refresh from appending the same bank item a second
        // time.
        actionForm.setHeaderId( 0 );
        actionForm.setFooterId( 0 );
        // Menu number -1 hits the default branch in populateSuperForm, so no page header is set,
        // while navigation, breadcrumbs and page actions are still loaded.
        populateSuperForm( mapping, actionForm, request, response, -1 );
        
        return forwardTo( mapping, request, I.I_2.I( 466805 ) );
    }
    
    /**
      * Displays the survey questions whose response value labels can be edited.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form the ActionForm used to hold attribute values
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     *
     * @return ActionForward
     */
    public ActionForward viewEditResponseValueLabels( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
	    User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467510 ) + actionForm.getReportName() +
    	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
		
		// Only the survey definition is needed to list questions; the report is not opened for
		// this page.
		Survey definitionSurvey = SurveyManager.getSurvey( user, actionForm.getSurveyId());
		
		// Builds the selectable question table; its rows link to
		// viewContinueEditResponseValueLabels through the value set as attribute2.
		populateSelectQuestions( mapping, actionForm, definitionSurvey, reportId );
		populateSuperForm( mapping, actionForm, request, response, 3 );
        
        return forwardTo( mapping, request, I.I_2.I( 467566 ) );
    }
    
    
    /**
      * Response value labels for one question.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form the ActionForm used to hold attribute values
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     *
     * @return ActionForward
     */
    public ActionForward viewContinueEditResponseValueLabels( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
	    User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        // The question number comes from the request with 0 as default; it is a position in the
        // survey, not the question's id.
        int questionNo = Util.getRequestIntValue( request, I.I_2.I( 269513 ), 0 );
        
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467443 ) + actionForm.getReportName() +
    	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
        
        Survey definitionSurvey = SurveyManager.getSurvey( user, actionForm.getSurveyId());
        // The question is looked up by number, and its id then keys the ValueStore read from the
        // report document.
        Question question = definitionSurvey.getQuestion( questionNo );
        SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
        
        // Fills the form from the stored ValueStore (fromRequest false); a question with no stored
        // values still gets default labels and blank interval rows.
        populateQuestionLabels( actionForm, definitionSurvey, surveyDocument, question );
        
        actionForm.setQuestionNo( questionNo );
        // Both number and id are kept in the form because saveResponseValueLabels needs the number
        // to reload the question and the id to find its ValueStore.
        actionForm.setQuestionId( question.getId());
        actionForm.setConfirmExit( true );
        // The total count lets the page offer next and previous navigation.
        actionForm.setQuestionNoTotal( definitionSurvey.getQuestionCount());
        populateSuperForm( mapping, actionForm, request, response, 5 );
        
        return forwardTo( mapping, request, I.I_2.I( 467177 ) );
    }
    
    
    /**
      * Displays the statistic labels for editing.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form the ActionForm used to hold attribute values
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     *
     * @return ActionForward
     */
    public ActionForward viewEditStatisticLabels( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
	    User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467392 ) + actionForm.getReportName() +
    	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
	    
	    // Mode 466830 selects the statistic label fields in loadFormFromReport and names the
	    // forward.
	    SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
	
	    actionForm.setConfirmExit( true );
	    
	    loadFormFromReport( user, actionForm, surveyDocument, I.I_2.I( 466830 ) );
	    // Menu number 4 selects the statistic labels page header.
	    populateSuperForm( mapping, actionForm, request, response, 4 );
        
        return forwardTo( mapping, request, I.I_2.I( 466830 ) );
    }
    
    
    /**
     * Saves changes made to the report document's texts.
      *
      * @param mapping the ActionMapping used to select this instance
      * @param form the ActionForm used to hold attribute values
      * @param request the HTTP request we are processing
      * @param response the HTTP response we are creating
      *
      * @return ActionForward
     */
    public ActionForward saveGeneralReportTexts( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
	    User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        
        // The report is reopened so only the text fields posted by this form are written over the
        // stored document before it is saved.
        SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
        applyFormToReport( actionForm, surveyDocument, I.I_2.I( 466805 ) );
        ReportManager.saveReport( user, surveyDocument );
        // Runs after the report is saved; it adds bank entries only for a header or footer that
        // has both a reusable name and text.
        saveReusableTexts( user, actionForm );
        
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467342 ) + actionForm.getReportName() +
    	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
        
        // Redirect parameters: the dispatch value for the texts page and the report id, so the
        // redirect shows the saved texts again.
        String[][] params = {
        	{ I.I_2.I( 256486 ), I.I_2.I( 407257 ) },
        	{ I.I_2.I( 407268 ), reportId + "" },
        };
        
        return createSuccessRedirect( mapping, request, Util.createUrl( mapping, I.I_2.I( 407247 ), params ));
    }
    
    
    /**
     * Saves changes made to the report document's labels.
      *
      * @param mapping the ActionMapping used to select this instance
      * @param form the ActionForm used to hold attribute values
      * @param request the HTTP request we are processing
      * @param response the HTTP response we are creating
      *
      * @return ActionForward
     */
    public ActionForward saveGeneralReportLabels( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
	    User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        
        // Mode 466817 writes only the label fields; the other template fields keep their stored
        // values.
        SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
        applyFormToReport( actionForm, surveyDocument, I.I_2.I( 466817 ) );
        ReportManager.saveReport( user, surveyDocument );
        // The labels page calls saveReusableTexts as well, so a reusable header or footer name
        // posted with it is also stored in the text bank.
        saveReusableTexts( user, actionForm );
        
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467291 ) + actionForm.getReportName() +
    	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
        
        // The redirect goes through a different mapping path than the texts save, with the
        // dispatch value 467135, which the statistic save also uses.
        String[][] params = {
           	{ I.I_2.I( 256486 ), I.I_2.I( 467135 ) },
           	{ I.I_2.I( 407268 ), reportId + "" },
       };
        
        return createSuccessRedirect( mapping, request, Util.createUrl( mapping, I.I_2.I( 467162 ), params ));
    }

    
    /**
     * Saves the response value labels of one question.
      *
      * @param mapping the ActionMapping used to select this instance
      * @param form the ActionForm used to hold attribute values
      * @param request the HTTP request we are processing
      * @param response the HTTP response we are creating
      *
      * @return ActionForward
     */
    public ActionForward saveResponseValueLabels( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
   
   	    ReportTextsForm actionForm = (ReportTextsForm) form;
        
        User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        long questionId = actionForm.getQuestionId();
        int questionNumber = actionForm.getQuestionNo();
        Survey definitionSurvey = SurveyManager.getSurvey( user, actionForm.getSurveyId());
        // The question is reloaded by number from the survey definition; the posted question id is
        // used only to find the report's value store.
        Question question = definitionSurvey.getQuestion( questionNumber );
        SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
        // A question with no stored labels gets a new, empty ValueStore registered in the
        // document, so saveConclusion always has a store to write into.
        ValueStore valueStore = surveyDocument.getQuestion( questionId );
        
        if ( valueStore == null ) {
        	
        	valueStore = new ValueStore();
        	surveyDocument.putQuestion( questionId, valueStore );
        }
        
        //validating drilldown info.        
        ActionMessages errors = validateDrilldownInfo( request, actionForm, question );
        
        // On any validation error nothing is saved: the page is rebuilt from the request
        // (fromRequest true, store null) so the user sees what they typed next to the errors.
        if ( hasAnyMessages( errors )) {
        	
    	    populateQuestionTypeLabels( request, actionForm, question, null, surveyDocument.getTemplate(), true );
    	    populateTagLabels( request, actionForm, question, null, surveyDocument.getTemplate(), true );
        	
    	    // Type 4 is the matrix type in this class; only it is cast to MatrixQuestion and has
    	    // group and cell labels.
    	    if ( question.getType() == 4 ) {
        		populateMatrixLabels( request, actionForm, question, surveyDocument.getTemplate(), null, true );
        	}
    	    
        	// The form action is set to the same dispatch value used for the next-question
        	// redirect below.
        	actionForm.setAction( I.I_2.I( 466769 ) );
        	populateSuperForm( mapping, actionForm, request, response, 5 );
    	    
    	    return forwardWithMessages( mapping, request, I.I_2.I( 467177 ), null, errors );
    	    
        } else {
        
	        // saveConclusion writes into the ValueStore that is already registered in the
	        // document, so updateReportData sees the changes through the document.
	        saveConclusion( request, actionForm, user, question, valueStore );
	        ReportManager.updateReportData( user, surveyDocument, questionId );
	        // The value -1 means "no neighbour chosen". If both flags are set, the
	        // previous-question step runs last and wins. With question 5, next gives 6 and
	        // previous gives 4.
	        int nextQuestion = -1;
	        
	        if ( actionForm.getGoToNext()) {
	        	nextQuestion =  actionForm.getQuestionNo() + 1;
	        }
	        
	        if ( actionForm.getGoToLast()) {
	        	nextQuestion = actionForm.getQuestionNo() - 1;
	        }
	        
	        // Only positive numbers redirect to another question: at question 1, previous gives 0,
	        // which falls through to the success redirect instead.
	        if ( nextQuestion > 0 ) {
	        	
	            String[][] params = {
	            	{ I.I_2.I( 256486 ), I.I_2.I( 466769 ) },
	        	    { I.I_2.I( 407268 ), reportId + "" },
	            	{ I.I_2.I( 269513 ), nextQuestion + "" },
	            };
	            
	            // Moving between questions uses a plain redirect, so no success message is shown
	            // until the user leaves the question pages.
	            return createRedirect( mapping, request, I.I_2.I( 467162 ), params );
	        }
	        
            AppLog.info( buildUserLabel( user ) + I.I_2.I( 467205 ) + actionForm.getReportName() +
        	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
            
            // Redirect parameters for returning to the question list after saving.
            String[][] params = {
            	{ I.I_2.I( 256486 ), I.I_2.I( 467263 ) },
            	{ I.I_2.I( 407268 ), reportId + "" },
            };
            
            return createSuccessRedirect( mapping, request, Util.createUrl( mapping, I.I_2.I( 467162 ), params ));
        }
    }
   
    
    /**
     * Saves the statistic labels.
      *
      * @param mapping the ActionMapping used to select this instance
      * @param form the ActionForm used to hold attribute values
      * @param request the HTTP request we are processing
      * @param response the HTTP response we are creating
      *
      * @return ActionForward
     */
    public ActionForward saveStatisticLabels( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ReportTextsForm actionForm = (ReportTextsForm) form;
        
	    User user = AdminViewUtils.getCurrentUser( request );
        long reportId = actionForm.getReportId();
        
        // Unlike the texts and labels saves, this one does not call saveReusableTexts.
        SurveyDocument surveyDocument = ReportManager.openReport( user, reportId, 0 );
        applyFormToReport( actionForm, surveyDocument, I.I_2.I( 466830 ) );
        ReportManager.saveReport( user, surveyDocument );
        
        AppLog.info( buildUserLabel( user ) + I.I_2.I( 467082 ) + actionForm.getReportName() +
    	    I.I_2.I( 387533 ) + actionForm.getReportId() + I.I_2.I( 359170 ) + actionForm.getSurveyId() + I.I_2.I( 402707 ) + ( actionForm.getSurveyId()) + I.I_2.I( 387539 ) );
        
        String[][] params = {
        	{ I.I_2.I( 256486 ), I.I_2.I( 467135 ) },
        	{ I.I_2.I( 407268 ), reportId + "" },
        };
        
        return createSuccessRedirect( mapping, request, Util.createUrl( mapping, I.I_2.I( 467162 ), params ));
    }    
    
    /**
     * Sets the shared parts of every page: object navigation by survey, breadcrumbs by report at
     * level 8, page actions with survey and report ids, and a header chosen by menuEnum.
     */
    protected void populateSuperForm( ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int menuEnum ) throws Exception {
        
    	ReportTextsForm actionForm = (ReportTextsForm) form;
        
        long surveyId = actionForm.getSurveyId();
        long reportId = actionForm.getReportId();
        
        loadObjectNavigation( mapping, form, request, surveyId );
        loadBreadcrumbs( mapping, form, request, reportId, 8 );
        
        String[][] params = {
        	{ I.I_2.I( -23318 ), surveyId + "" },
        	{ I.I_2.I( 407268 ), reportId + "" },
        };
            
        loadPageActions( mapping, form, request, I.I_2.I( 466940 ), params );
        
        // Menus 3 and 5 (question list and single question) share one header key; any number
        // outside 1 to 5, such as -1 from the refresh, sets no header.
        switch ( menuEnum ) {
        
        	case 1: setPageHeader( form, I.I_2.I( 429123 ), I.I_2.I( 466961 ), actionForm.getResourceName()); break;
        	case 2: setPageHeader( form, I.I_2.I( 429123 ), I.I_2.I( 466986 ), actionForm.getResourceName()); break;
        	case 3: setPageHeader( form, I.I_2.I( 429123 ), I.I_2.I( 467012 ), actionForm.getResourceName()); break;
        	case 4: setPageHeader( form, I.I_2.I( 429123 ), I.I_2.I( 467054 ), actionForm.getResourceName()); break;
        	case 5: setPageHeader( form, I.I_2.I( 429123 ), I.I_2.I( 467012 ), actionForm.getResourceName()); break;
        	default: break;
        }
    }
    
    
    /**
     * Stores the edited header or footer as a new text bank item, but only when both its reusable
     * name and its text are non-empty; a name with an empty text adds nothing.
     */
    private void saveReusableTexts( User user, ReportTextsForm form ) throws SurveyException, com.bridalix.survey.business.SurveyException {
    	
    	if ( !Utilities.isNullOrEmpty( form.getReusableHeaderName()) && !Utilities.isNullOrEmpty( form.getHeader())) {
    		
    		// The header item is built with type 1 and the footer item with type 2; both are added
    		// through addPanelItem.
    		TextItem headerItem = new TextItem( 1 );
    		headerItem.setName( form.getReusableHeaderName());
    		headerItem.setText( form.getHeader());
    		SurveyResourceService.getInstance().addPanelItem( user, headerItem );
    		AppLog.info( buildUserLabel( user ) + I.I_2.I( 466879 ) + ( form.getReusableHeaderName()) + I.I_2.I( 466898 ) );
    	}
    	
    	if ( !Utilities.isNullOrEmpty( form.getReusableFooterName()) && !Utilities.isNullOrEmpty( form.getFooter())) {
    		
    		TextItem footerItem = new TextItem( 2 );
    		footerItem.setName( form.getReusableFooterName());
    		footerItem.setText( form.getFooter());
    		SurveyResourceService.getInstance().addPanelItem( user, footerItem );
    		AppLog.info( buildUserLabel( user ) + I.I_2.I( 466921 ) + ( form.getReusableFooterName()) + I.I_2.I( 466898 ) );
    	}
    }
    
    
    /**
     * Maps a tag field type to the template's default label: 1 checkbox, 2 radio button, 3 text
     * input, 4 and 5 both input; any other type gives null.
     */
    private String getDefaultTagLabel( LocaleMessages messages, int tagType ) {
    	
    	switch ( tagType ) {
    	
    		case 1: return messages.getCheckboxLabel();
    		case 2: return messages.getRadioButtonLabel();
    		case 3: return messages.getTextInputLabel();
    		case 4: return messages.getInputLabel();
    		case 5: return messages.getInputLabel();
    	}
    	
    	return null;
    }
    
    
    /**
     * Only question types 1, 2, 3 and 5 have a default type label; any other type, including the
     * matrix type 4, returns null, and populateQuestionTypeLabels then sets neither the default
     * nor the custom label.
     */
    private static String getQuestionTypeLabel( LocaleMessages messages, int question_type ) {
    	
    	switch ( question_type ) {
    	
    		case 1: return messages.getChoiceLabel();
    		case 2: return messages.getInputLabel();
    		case 3: return messages.getMultipleChoiceLabel();
    		case 5: return messages.getCheckboxLabel();
    	}
    	
    	return null;
    }
    
    
    /**
     * Default label by matrix cell type: 2 checkbox, 3 radio button, 5 text input, 6 and 7 input;
     * a null cell or any other type gives null.
     */
    private String getCellLabel( LocaleMessages messages, QuestionMatrixCell cell ) {
    	
    	if ( cell == null ) {
    		return null;
    	}
    	
    	switch ( cell.getType()) {
    	
    		case 2: return messages.getCheckboxLabel();
    		case 3: return messages.getRadioButtonLabel();
    		case 5: return messages.getTextInputLabel();
    		case 6: return messages.getInputLabel();
    		case 7: return messages.getInputLabel();
    	}
    	
    	return null;
    }
    
    
    /**
     * Builds the label row for one matrix group, keyed by the group's start row then start column;
     * saveGroupValues derives the same key, so what is shown and what is saved line up.
     */
    private ResponseValueLabelBean createGroupLabelBean( HttpServletRequest request, ReportTextsForm actionForm, MatrixQuestion question, ValueStore valueStore, QuestionMatrixGroup group, boolean fromRequest ) {
    	
    	String cellKey = Utilities.getCellKey( group.getStarty(), group.getStartx());
    	// The request field name is the cell key with a prefix, which keeps group fields apart
    	// from the plain cell-key fields used by single cells.
    	String formKey = I.I_2.I( 466744 ) + cellKey;
    	String defaultText = group.getGroupName();
    	String customText = "";
    	
    	// Posted text wins when the page is re-shown after errors; otherwise a stored label is
    	// used only if the key is present, and the custom text stays empty when there is none.
    	if ( fromRequest ) {
    		customText = Util.getRequestStringValue( request, formKey + "", "" );
    	} else if ( valueStore != null ) {
    		
    		if ( valueStore.getGroupLabels().containsKey( cellKey )) {
    			customText = valueStore.getGroupLabel( cellKey );
    		}
    	}
    	
    	ResponseValueLabelBean labelBean = new ResponseValueLabelBean();
    	labelBean.setCustomLabel( customText );
    	labelBean.setDefaultLabel( defaultText );
    	labelBean.setName( formKey );
    	
		return labelBean;
    }
    
    
    private ResponseValueLabelBean createCellLabelBean(
    	HttpServletRequest request,
    	ReportTextsForm actionForm,
    	QuestionMatrixCell cell,
    	int x,
    	int y,
    	ValueStore valueStore,
    	String defaultText,
    	boolean fromRequest ) {
    	
    	// The key takes row then column (y, x); callers pass the matrix indices i and j as x and
    	// y, matching saveMatrixCellValues, which calls getCellKey(j, i).
    	String cellKey = Utilities.getCellKey( y, x );
    	int cell_type = cell.getType();
    	
    	// Cells of types 8 and 1 get no label row and the method returns null for them.
    	if ( cell_type != 8 &&
    	    cell_type != 1 ) {
	    	
	    	String customText = "";
	    	
	    	if ( fromRequest ) {
	    		// Single cell labels use the bare cell key as request field name, the same name
	    		// saveMatrixCellValues reads.
	    		customText = Util.getRequestStringValue( request, cellKey, "" );
	    	} else if ( valueStore != null ) {
	    		customText = valueStore.getCellLabel( cellKey );
	    	}
	    	
	    	ResponseValueLabelBean labelBean = new ResponseValueLabelBean();
	    	labelBean.setCustomLabel( customText );
	    	labelBean.setDefaultLabel( defaultText );
	    	labelBean.setName( cellKey );
	    	String typeText = Utilities.getTypeLabel( cell_type, actionForm.getUserLanguage());
	    	String nameText = "";
	    	
	    	// An unnamed cell is described by a translated word and its 1-based position: the cell
	    	// at x 0, y 2 is shown as column 1, row 3.
	    	if ( Utilities.isNullOrEmpty( cell.getName())) {
	    		nameText = Utilities.translate( I.I_2.I( 466846 ), actionForm.getUserLanguage()) + I.I_2.I( 411098 ) + ( x + 1 ) + I.I_2.I( 336691 ) + ( y + 1 ) + I.I_2.I( 466875 );
	    	} else {
	    		nameText = cell.getName() + I.I_2.I( 186523 );
	    	}
		    	
	    	labelBean.setType( nameText + typeText );
		    	
    		// Types 6 and 7 carry interval values; the rows are named by prefix, cell key and
    		// separator, followed by the index 0 to 9.
    		if ( cell_type == 7 ||
		    	cell_type == 6 ) {

    			TypedArray vlv = null;
    			
    			if ( valueStore != null ) {
    				vlv = valueStore.getCellIntervals( cellKey );
    			}
    				
		    	ArrayList option_rows = null;
    			
    			if ( fromRequest ) {
    				option_rows = buildRequestOptions( request, I.I_2.I( 466703 ) + cellKey + I.I_2.I( 340611 ) );
    			} else {
		    		// Validation mode 2 tells buildAbsoluteFrequencyOptions to treat cell type 6
		    		// as integer and the rest, here type 7, as decimal.
		    		option_rows = buildAbsoluteFrequencyOptions( vlv, cell_type, I.I_2.I( 466703 ) + cellKey + I.I_2.I( 340611 ), 2 );
    			}
		    	
		    	labelBean.setRange( option_rows );
		    }
	    	
	    	return labelBean;
    	}
    	
    	return null;
    }
    
    
    /**
      * Reads up to 10 integer values from the request parameters named by the prefix, a separator and an index.
      * As many values are read, starting at index 0, as there are non-empty parameters.
     *
     * @param request object to get values.
     * @param prefix start of the parameter names
     *
     * @return int []
     */
    private int[] getRequestIntValues( HttpServletRequest request, String prefix ) {

    	// Counts the non-empty fields among indices 0 to 9; the separator between prefix and index
    	// is added here, so callers pass the prefix without it.
    	int rowcount = 0;
    	
    	for ( int i = 0; i < 10; i++ ) {
    		
    		if ( !Utilities.isNullOrEmpty( Util.getRequestStringValue( request, prefix + I.I_2.I( 340611 ) + i, null ))) rowcount++;
    	}
    	
    	int counter = 0;
    	int [] intArray = new int[rowcount]; 
    	
    	// Reads indices 0 to rowcount-1, which gives the filled values only when they are
    	// contiguous from index 0: with 0, 1 and 2 filled the result is three values.
    	for ( int i = 0; i < rowcount; i++ ) {
    				
    		String s = Util.getRequestStringValue( request, prefix + I.I_2.I( 340611 ) + i, null );
    		
    		// A value that is not an integer throws NumberFormatException here; the save path runs
    		// validateDrilldownInfo first and saves nothing when it reports errors.
    		intArray[counter] = new Integer(s);
    		counter++;
    	}
    	
    	return intArray;
    }
    
	   
    /**
      * Reads up to 10 decimal values from the request parameters named by the prefix, a separator and an index.
      * As many values are read, starting at index 0, as there are non-empty parameters.
     *
     * @param request object to get values.
     * @param prefix start of the parameter names
     *
     * @return double []
     */
    private double[] getRequestDoubleValues( HttpServletRequest request, String prefix ) {

    	// Same counting rule as getRequestIntValues, over the same ten indices.
    	int rowcount = 0;
    	
    	for ( int i = 0; i < 10; i++ ) {
    		
    		if ( !Utilities.isNullOrEmpty( Util.getRequestStringValue( request, prefix + I.I_2.I( 340611 ) + i, null ))) rowcount++;
    	}
    	int counter = 0;
    	double [] doubleArray = new double[rowcount]; 
    	
    	for ( int i = 0; i < rowcount; i++ ) {
    		
    		String s = Util.getRequestStringValue( request, prefix + I.I_2.I( 340611 ) + i, null );
			// Parsing with Double accepts forms such as "2.5" or "1e3"; a non-numeric value throws
			// NumberFormatException.
			doubleArray[counter] = new Double(s);
			counter++;
    	}
    	
    	return doubleArray;
    }
    
		
    /**
      * Builds 10 interval option rows from the stored interval values.
     *
     * @param vlv stored interval values, may be null
     * @param question_type type that decides whether the values are integers
     * @param prefix start of the option names
     * @param validation 1 for tags, 2 for matrix cells, else for the question type
     *
     * @return ArrayList
     */
    private ArrayList buildAbsoluteFrequencyOptions( TypedArray vlv, int question_type, String prefix, int validation ) {
    	
    	// Builds one option row per interval field, named prefix plus index; with no stored values
    	// it returns ten blank rows.
    	ArrayList option_rows = new ArrayList( 10 );
    	
    	if ( vlv == null ) {
    		
        	
        	for( int i = 0; i < 10; i++ ) {
	    		
    			String textEntry = prefix + i;
	    		String value = "";
	    		OptionBean row_bean = new OptionBean( value, textEntry );
	            option_rows.add( row_bean );
    		}
	    		
        	return option_rows;
        }
    	
    	boolean isInt = false;
    	
    	// Picks integer or decimal values by context: tags (1) are integer for tag type 4, cells
    	// (2) for cell type 6, and the question (other) for line type 1. These are the same cases
    	// that save integer arrays.
    	if ( validation == 1 ) {
    		isInt = question_type == 4;
    	
    	} else if ( validation == 2 ) {
    		isInt = question_type == 6;			
    		
    	} else {
    		isInt = question_type == 1; 
    	}
    	
		if( isInt ) {
    		
    		// Stored values fill the first rows and the rest of the ten stay blank, so {10, 20,
    		// 30} gives "10", "20", "30" and seven empty rows.
    		int [] vlvArray = vlv.getIntValues();
    		
    		// If the chosen kind of array is null the list is returned empty, with no rows at all,
    		// unlike the ten blank rows for a null vlv.
    		if ( vlvArray != null ) {
    		
    			for ( int i = 0; i < 10; i++ ) {
		    		
		    		String textEntry = prefix + i;
		    		String value = "";
		    		
		    		if( i < vlvArray.length )
		    			value = vlvArray[i] + "";
		    		
		    		OptionBean row_bean = new OptionBean( value, textEntry );
		            option_rows.add( row_bean );
	    		}
    		}
		}
		
		if ( !isInt ) {
    		
    		// Decimal values are printed with Java's double formatting, so a stored 3 shows as
    		// "3.0".
    		double [] vlvArray = vlv.getDoubleValues();
    		
    		if(  vlvArray != null ) {
    		
	    		for ( int i = 0; i < 10; i++ ) {
		    		
		    		String textEntry = prefix + i;
		    		String value = "";
		    		
		    		if( i < vlvArray.length ) 
		    			value = vlvArray[i] + "";
			    		
		    		OptionBean row_bean = new OptionBean( value, textEntry );
		            option_rows.add( row_bean );
	    		}
    		}
		}
		
		return option_rows;
    }
    
    
    /**
     * Rebuilds ten rows from the posted values, with an empty string for a missing field, so a
     * page re-shown after errors keeps the user's input in place.
     */
    private ArrayList buildRequestOptions( HttpServletRequest request, String prefix ) {
    	
    	ArrayList option_rows = new ArrayList( 10 );
    	
    	for( int i = 0; i < 10; i++ ) {
    		String textEntry = prefix + i;
    		String name = prefix + i;
    		String value = Util.getRequestStringValue( request, name, "" );
    		OptionBean row_bean = new OptionBean( value, textEntry );
            option_rows.add( row_bean );
    	}
    		
    	return option_rows;
    }
    
    
    /**
     * Writes one field group from the form into the report, chosen by mode: texts, general labels
     * or statistic labels. An unknown mode changes nothing. Only the texts mode touches the
     * document itself (heading, header, footer); every other field goes into the template, which
     * must not be null.
     */
    private void applyFormToReport( ReportTextsForm form, SurveyDocument surveyDocument, String mode ) {
    	
    	if ( mode.equals( I.I_2.I( 466805 ) )) {
    		
    		surveyDocument.setHeading( form.getHeading());
    		surveyDocument.setHeader( form.getHeader());
    		surveyDocument.setFooter( form.getFooter());
    		LocaleMessages template = surveyDocument.getTemplate();
    		template.setExecutiveSummary( form.getExecutiveSummary());
    		template.setIntroduction( form.getIntroduction());
    		template.setPreliminaryResearchReview( form.getPreliminaryResearchReview());
    		template.setMethodOfResearch( form.getMethodOfResearch());
    		template.setSurveyResearchFindings( form.getSurveyResearchFindings());
    		template.setConclusion( form.getConclusion());
    		
    		return;
    	}
    	
    	// General labels are all template fields, so the document's own heading, header and footer
    	// are left alone in this mode.
    	if ( mode.equals( I.I_2.I( 466817 ) )) {
    		
    		LocaleMessages template = surveyDocument.getTemplate();
    		template.setReportDateLabel( form.getReportDateLabel());
    		template.setStartDateLabel( form.getStartDateLabel());
    		template.setStopDateLabel( form.getStopDateLabel());
    		template.setStoredRespondentsLabel( form.getStoredRespondentsLabel());
    		template.setCompletedRespondentsLabel( form.getCompletedRespondentsLabel());
    		template.setInviteeCountLabel( form.getInviteeCountLabel());
    		template.setInviteeCountRespondedLabel( form.getInviteeCountRespondedLabel());
    		template.setResponseRateLabel( form.getResponseRateLabel());
    		template.setTableOfContents( form.getTableOfContents());
    		template.setDrilldownInfo( form.getDrilldownInfo());
    		template.setReportInfo( form.getReportInfo());
    		template.setReportSummary( form.getReportSummary());
    		template.setConclusionTitle( form.getConclusionTitle());
    		template.setExecutiveSummaryTitle( form.getExecutiveSummaryTitle());
    		template.setIntroductionTitle( form.getIntroductionTitle());
    		template.setMethodOfResearchTitle( form.getMethodOfResearchTitle());
    		template.setPreliminaryResearchReviewTitle( form.getPreliminaryResearchReviewTitle());
    		template.setSurveyResearchFindingsTitle( form.getSurveyResearchFindingsTitle());
    		template.setQuestionTitle( form.getQuestionTitle());
    		template.setIntextElementTitle( form.getIntextElementTitle());
    		template.setNumericCellElementTitle( form.getNumericCellElementTitle());
    		template.setDropdownCellElementTitle( form.getDropdownCellElementTitle());
    		template.setCheckboxCellElementTitle( form.getCheckboxCellElementTitle());
    		template.setTextInputCellElementTitle( form.getTextInputCellElementTitle());
    		template.setTextInputLabel( form.getTextInputLabel());
    		template.setRow( form.getRow());
    		template.setColumn( form.getColumn());
    		template.setNoDataToReport( form.getNoDataToReport());
    			
    		return;
    	}
    	
    	// Statistic labels include the interval wording and the summary statistic names used in
    	// the report.
    	if ( mode.equals( I.I_2.I( 466830 ) )) {
    		
    		LocaleMessages template = surveyDocument.getTemplate();
    		template.setFrequencyTableLabel( form.getFrequencyTableLabel());
    		template.setCheckboxCheckedLabel( form.getCheckboxCheckedLabel());
    		template.setCheckboxNotCheckedLabel( form.getCheckboxNotCheckedLabel());
    		template.setWeightLabel( form.getWeightLabel());
    		template.setCodeLabel( form.getCodeLabel());
    		template.setAbsoluteFrequencyLabel( form.getAbsoluteFrequencyLabel());
    		template.setCumulativeAbsoluteFrequencyLabel( form.getCumulativeAbsoluteFrequencyLabel());
    		template.setRelativeFrequencyLabel( form.getRelativeFrequencyLabel());
    		template.setCumulativeRelativeFrequencyLabel( form.getCumulativeRelativeFrequencyLabel());
    		template.setAdjustedRelativeFrequencyLabel( form.getAdjustedRelativeFrequencyLabel());
    		template.setCumulativeAdjustedRelativeFrequencyLabel( form.getCumulativeAdjustedRelativeFrequencyLabel());
    		template.setNotAnsweredLabel( form.getNotAnsweredLabel());
    		template.setTotalAnsweredLabel( form.getTotalAnsweredLabel());
    		template.setSumLabel( form.getSumLabel());
    		template.setIntervalOver( form.getIntervalOver());
    		template.setIntervalBetween( form.getIntervalBetween());
    		template.setIntervalUnder( form.getIntervalUnder());
    		template.setIntervalInclusive( form.getIntervalInclusive());
    		template.setIntervalExclusive( form.getIntervalExclusive());
    		template.setAverage( form.getAverage());
    		template.setMedian( form.getMedian());
    		template.setMinimum( form.getMinimum());
    		template.setMaximum( form.getMaximum());
    		template.setVariance( form.getVariance());
    		template.setStdDeviation( form.getStdDeviation());
    		template.setNumberSequence( form.getNumberSequence());
    		template.setRelativeFrequencyColumnLabel( form.getRelativeFrequencyColumnLabel());
    		template.setRelativeFrequencyRowLabel( form.getRelativeFrequencyRowLabel());
    			
    		return;
    	}
    }
    
    
    /**
     * Mirrors applyFormToReport field by field for the same three modes, reading the document and
     * template into the form; an unknown mode leaves the form unchanged.
     */
    private void loadFormFromReport( User user, ReportTextsForm form, SurveyDocument surveyDocument, String mode ) throws SurveyException {
    	
    	if ( mode.equals( I.I_2.I( 466805 ) )) {
    		
    		form.setHeading( surveyDocument.getHeading());
        	form.setHeader( surveyDocument.getHeader());
        	form.setFooter( surveyDocument.getFooter());
        	// The texts mode also loads both text bank lists and resets both selections to 0,
        	// which viewReportTextsRefreshed reads as "nothing picked".
        	form.setHeaderBank( SurveyResourceService.getInstance().listPanelItems( user, 1 ));
        	form.setHeaderId( 0 );
        	form.setFooterBank( SurveyResourceService.getInstance().listGroupItems( user, 1 ));
        	form.setFooterId( 0 );
        	LocaleMessages template = surveyDocument.getTemplate();
        	form.setExecutiveSummary( template.getExecutiveSummary());
        	form.setIntroduction( template.getIntroduction());
        	form.setPreliminaryResearchReview( template.getPreliminaryResearchReview());
        	form.setMethodOfResearch( template.getMethodOfResearch());
        	form.setSurveyResearchFindings( template.getSurveyResearchFindings());
        	form.setConclusion( template.getConclusion());
        		
    		return;
    	}
    	
    	if ( mode.equals( I.I_2.I( 466817 ) )) {
    		
    		LocaleMessages template = surveyDocument.getTemplate();
    		form.setReportDateLabel( template.getReportDateLabel());
    		form.setStartDateLabel( template.getStartDateLabel());
    		form.setStopDateLabel( template.getStopDateLabel());
    		form.setStoredRespondentsLabel( template.getStoredRespondentsLabel());
    		form.setCompletedRespondentsLabel( template.getCompletedRespondentsLabel());
    		form.setInviteeCountLabel( template.getInviteeCountLabel());
    		form.setInviteeCountRespondedLabel( template.getInviteeCountRespondedLabel());
    		form.setResponseRateLabel( template.getResponseRateLabel());
    		form.setTableOfContents( template.getTableOfContents());
    		form.setDrilldownInfo( template.getDrilldownInfo());
    		form.setReportInfo( template.getReportInfo());
    		form.setReportSummary( template.getReportSummary());
    		form.setConclusionTitle( template.getConclusionTitle());
    		form.setExecutiveSummaryTitle( template.getExecutiveSummaryTitle());
    		form.setIntroductionTitle( template.getIntroductionTitle());
    		form.setMethodOfResearchTitle( template.getMethodOfResearchTitle());
    		form.setPreliminaryResearchReviewTitle( template.getPreliminaryResearchReviewTitle());
    		form.setSurveyResearchFindingsTitle( template.getSurveyResearchFindingsTitle());
    		form.setQuestionTitle( template.getQuestionTitle());
    		form.setIntextElementTitle( template.getIntextElementTitle());
    		form.setNumericCellElementTitle( template.getNumericCellElementTitle());
    		form.setDropdownCellElementTitle( template.getDropdownCellElementTitle());
    		form.setCheckboxCellElementTitle( template.getCheckboxCellElementTitle());
    		form.setTextInputCellElementTitle( template.getTextInputCellElementTitle());
    		form.setTextInputLabel( template.getTextInputLabel());
    		form.setRow( template.getRow());
    		form.setColumn( template.getColumn());
    		form.setNoDataToReport( template.getNoDataToReport());
    		
    		return;
    	}
    	
    	if ( mode.equals( I.I_2.I( 466830 ) )) {
    		
    		LocaleMessages template = surveyDocument.getTemplate();
    		form.setFrequencyTableLabel( template.getFrequencyTableLabel());
    		form.setCheckboxCheckedLabel( template.getCheckboxCheckedLabel());
    		form.setCheckboxNotCheckedLabel( template.getCheckboxNotCheckedLabel());
    		form.setWeightLabel( template.getWeightLabel());
    		form.setCodeLabel( template.getCodeLabel());
    		form.setAbsoluteFrequencyLabel( template.getAbsoluteFrequencyLabel());
    		form.setCumulativeAbsoluteFrequencyLabel( template.getCumulativeAbsoluteFrequencyLabel());
    		form.setRelativeFrequencyLabel( template.getRelativeFrequencyLabel());
    		form.setCumulativeRelativeFrequencyLabel( template.getCumulativeRelativeFrequencyLabel());
    		form.setAdjustedRelativeFrequencyLabel( template.getAdjustedRelativeFrequencyLabel());
    		form.setCumulativeAdjustedRelativeFrequencyLabel( template.getCumulativeAdjustedRelativeFrequencyLabel());
    		form.setNotAnsweredLabel( template.getNotAnsweredLabel());
    		form.setTotalAnsweredLabel( template.getTotalAnsweredLabel());
    		form.setSumLabel( template.getSumLabel());
    		form.setIntervalOver( template.getIntervalOver());
    		form.setIntervalBetween( template.getIntervalBetween());
    		form.setIntervalUnder( template.getIntervalUnder());
    		form.setAverage( template.getAverage());
    		form.setMedian( template.getMedian());
    		form.setMinimum( template.getMinimum());
    		form.setMaximum( template.getMaximum());
    		form.setVariance( template.getVariance());
    		form.setStdDeviation( template.getStdDeviation());
    		form.setNumberSequence( template.getNumberSequence());
    		form.setRelativeFrequencyColumnLabel( template.getRelativeFrequencyColumnLabel());
    		form.setRelativeFrequencyRowLabel( template.getRelativeFrequencyRowLabel());
    		form.setIntervalInclusive( template.getIntervalInclusive());
    		form.setIntervalExclusive( template.getIntervalExclusive());
    		
    		return;
    	}
    }
    
    
    /**
     * Loads one question's labels from the report; the question's ValueStore is null when nothing
     * was saved for it, and each helper then shows defaults with empty custom text.
     */
    private void populateQuestionLabels( ReportTextsForm form, Survey survey, SurveyDocument surveyDocument, Question question ) {
        	
	    form.setQuestionType( Utilities.getQuestionTypeName( question.getType(), form.getUserLanguage()));
        ValueStore valueStore = surveyDocument.getQuestion( question.getId());
        LocaleMessages template = surveyDocument.getTemplate();
        populateQuestionTypeLabels( null, form, question, valueStore, template, false );
        populateTagLabels( null, form, question, valueStore, template, false );
        
        if ( question.getType() == 4 ) {
    		populateMatrixLabels( null, form, question, template, valueStore, false );
    	}
    }
    
    
    /**
     * Fills the group label list and then the single-cell label list for a matrix question;
     * request is null and fromRequest false when values come from the store.
     */
    private void populateMatrixLabels( HttpServletRequest request, ReportTextsForm form, Question question, LocaleMessages template, ValueStore valueStore, boolean fromRequest ) {
    	
		MatrixQuestion matrixQuestion = (MatrixQuestion) question;
		ArrayList groups = new ArrayList();
		QuestionMatrixGroup groupArray[] = matrixQuestion.getGroups();
	    
		for ( int i = 0; i < groupArray.length; i++ ) {
			
		    groups.add( createGroupLabelBean( request, form, matrixQuestion, valueStore, groupArray[i], fromRequest ));
		}

		
		form.setMatrixGroupLabels( groups );
		
		ArrayList cells = new ArrayList();
		
		QuestionMatrixCell [][] cellArray = matrixQuestion.getCells();
		int matrix_height = matrixQuestion.getHeight();
	    int matrix_width = matrixQuestion.getWidth();

	    // The cell array is indexed [column][row]: i runs over the width and j over the height.
	    for ( int i = 0; i < matrix_width; i++ ) {
	        
	        for ( int j = 0; j < matrix_height; j++ ) {
	            
	            QuestionMatrixCell cell = cellArray[i][j];
	            QuestionMatrixGroup group = matrixQuestion.getGroupAt( i, j );

	            // A cell gets its own label row only when it belongs to no group or to a group of
	            // type 5; other grouped cells are covered by their group's label.
	            if ( cell != null && ( group == null || group.getGroupType() == 5 )) {
                    
                    ResponseValueLabelBean cellLabel = createCellLabelBean( request, form, cell, i, j, valueStore, getCellLabel( template, cell ), fromRequest );
                    
                    // Text cells are listed but marked as not customizable.
                    if ( cell != null && cell.isText()) {
                    	cellLabel.setIsCustomizable( false );
                    }
                    
                    if ( cellLabel != null ) {
                        cells.add( cellLabel );
                    }
                }
	        }
	    }

	    form.setMatrixSingleCellLabels( cells );
    }
    
    
	/**
	 * Lists the survey's questions as an option table; every row is switched on so each question
	 * can be chosen.
	 */
	private void populateSelectQuestions( ActionMapping mapping, ReportTextsForm form, Survey survey, long report_id ) {

        TableBean tableBean = AdminTableBuilder.buildOptionRowsTable( survey, new BitSet(), false, false, form.getUserLanguage());
        
        for ( int i = 0; i < tableBean.size(); i++ ) {
            TableRowBean rowBean = (TableRowBean) tableBean.get( i );
            rowBean.setRowSwitch( true );
        }

        // attribute2 holds the dispatch value that opens one question's labels, the same value
        // saveResponseValueLabels uses for next and previous redirects.
        tableBean.setAttribute2( I.I_2.I( 466769 ) );
        form.setSelectQuestions( tableBean );
    }
	
	/**
	 * Sets the question-type label pair and, for type 2 questions, the interval rows; values come
	 * from the store, or from the request when fromRequest is true.
	 */
	private void populateQuestionTypeLabels( HttpServletRequest request, ReportTextsForm form, Question question, ValueStore values, LocaleMessages template, boolean fromRequest ) {
		
		
		int questionType = question.getType();
		String questionTypeLabel = getQuestionTypeLabel( template, questionType );
		
		if( questionTypeLabel != null ) {
		
			form.setQuestionTypeLabelDefault( questionTypeLabel );
			
			if ( fromRequest ) {
				// When re-showing after errors, the custom label keeps the value the form already
				// holds from the posted request.
				form.setQuestionTypeLabelCustom( form.getQuestionTypeLabelCustom());
			} else if ( values != null ) {
				form.setQuestionTypeLabelCustom( values.getQuestionTypeLabel());
			}
			
		}
			
		// Text questions have interval ranges.
		if ( questionType == 2 ) {
			
			// The flag tells the page to show interval rows; it is only ever set to true here,
			// never cleared.
			form.setHasQuestionTypeIntervals( true );
			TypedArray vlv = null;

			if ( values != null ) {
				vlv = values.getQuestionTypeIntervals();
			}
				
			TextQuestion textQuestion = (TextQuestion) question;
	    	ArrayList option_rows = null;
			
			if ( fromRequest ) {
				option_rows = buildRequestOptions( request, I.I_2.I( 466665 ) );
			} else {
    			// Validation mode 0 makes line type 1 count as integer; other line types are shown
    			// as decimals.
    			option_rows = buildAbsoluteFrequencyOptions( vlv, textQuestion.getLineType(), I.I_2.I( 466665 ), 0 );
			}
	    	
			form.setQuestionTypeIntervals( option_rows );
		}
	}
    
    
    /**
     * Builds one label row per tag field in the question, in list order, and stores them as the
     * in-text element beans.
     */
    private void populateTagLabels( HttpServletRequest request, ReportTextsForm form, Question question, ValueStore valueStore, LocaleMessages template, boolean fromRequest ) {
    	
    	String language = form.getUserLanguage();
    	ArrayList in_text_list = new ArrayList();
    	ArrayList tagFields = question.getTagFields();
    	
	    for( int j = 0; j < tagFields.size(); j++ ) {

			QuestionTagField tagField = (QuestionTagField) tagFields.get( j );
			String tag_id = tagField.getTagId();
	    	ResponseValueLabelBean labelBean = new ResponseValueLabelBean();
			
	    	// Tag type 3 rows are shown but cannot be customized.
	    	if ( tagField.getTagFieldType() == 3 ) {
	    		labelBean.setIsCustomizable( false );
	    	}
			
			String customText = "";
			
			if ( fromRequest ) {
				customText = Util.getRequestStringValue( request, tag_id + "", "" );
			}
			
			// A stored label is used only when its key is present; otherwise the custom text stays
			// empty.
			if ( !fromRequest && valueStore != null ) {
	    		
	    		if ( valueStore.getTagLabels().containsKey( tag_id )) {
	    			customText = valueStore.getTagLabel( tag_id );
	    		}
	    	}
			
	    	labelBean.setCustomLabel( customText );
	    	labelBean.setDefaultLabel( getDefaultTagLabel( template, tagField.getTagFieldType()));
	    	labelBean.setName( tag_id );
	    	labelBean.setType( Utilities.getTagTypeLabel( tagField.getTagFieldType(), language ));
			
			
			// Tags with integer or decimal intervals have interval ranges.
			if ( tagField.getTagFieldType() == 5 ||
			    tagField.getTagFieldType() == 4 ) {
				
				form.setHasInTextIntervals( true );
		    	TypedArray vlv = null;
				
				if ( valueStore != null ) {
					vlv = valueStore.getTagIntervals( tag_id );
				}
				
		    	ArrayList option_rows = null;
		    	
		    	if ( fromRequest ) {
		    		option_rows = buildRequestOptions( request, I.I_2.I( 466687 ) +  tag_id + I.I_2.I( 340611 ) );
		    	} else {
		    		option_rows = buildAbsoluteFrequencyOptions( vlv, tagField.getTagFieldType(), I.I_2.I( 466687 ) +  tag_id + I.I_2.I( 340611 ), 1 );
		    	}
		    	
	    		labelBean.setRange( option_rows );
		    }
	    	
	    	in_text_list.add( labelBean );
		}
	    
	    form.setInTextElementBeans( in_text_list );
    }
    
    
    /**
     * Writes one question's posted labels into its ValueStore: type label, text-question
     * intervals, tag labels and intervals, then matrix groups and cells.
     */
    private void saveConclusion( HttpServletRequest request, ReportTextsForm form, User user, Question question, ValueStore valueStore ) throws SurveyException {
    
    	String customText = form.getQuestionTypeLabelCustom();
    	
    	// An empty custom text is stored as null, so clearing the field removes the custom label
    	// rather than saving an empty one.
    	if ( Utilities.isNullOrEmpty( customText )) {
    		valueStore.setQuestionTypeLabel( null );
    	} else {
    		valueStore.setQuestionTypeLabel( customText );
    	}
		
		if ( question.getType() == 2 ) {
			saveQuestionValues( request, form, question, valueStore );
		}
		
		saveTagValues( request, form, question, valueStore );
		
		// Groups are saved before cells; they write to separate maps, so the order does not change
		// the result.
		if ( question.getType() == 4 ) {
			MatrixQuestion matrixQuestion = (MatrixQuestion) question;
		    saveGroupValues( request, form, matrixQuestion, valueStore );
		    saveMatrixCellValues( request, form, matrixQuestion, valueStore );
		}
		
    }
    
    
    /**
     * Saves labels and intervals for the same cells that populateMatrixLabels lists: ungrouped
     * cells and cells in type 5 groups.
     */
    private void saveMatrixCellValues( HttpServletRequest request, ReportTextsForm form, MatrixQuestion question, ValueStore valueStore ) {
    	
    	StringMap map = valueStore.getCellLabels();
    	QuestionMatrixCell cellArray[][] = question.getCells();
    	int matrix_height = question.getHeight();
	    int matrix_width = question.getWidth();

	    for( int i = 0; i < matrix_width; i++ ) {
	    	
	    	for( int j = 0; j < matrix_height; j++ ) {
	    		
	    		QuestionMatrixCell cell = cellArray[i][j];
	    		
	    		// Cells outside every group, and cells in type 5 groups, are saved here; group
	    		// labels are saved by saveGroupValues.
	    		if ( cell != null && ( question.getGroupAt( i, j ) == null || question.getGroupAt( i, j ).getGroupType() == 5 )) {
	    	    	
	    	    	String cellKey = Utilities.getCellKey( j, i );
	    			int cell_type = cell.getType();
	    			
	    			// Reads the field named by the bare cell key, as written by
	    			// createCellLabelBean; empty or missing text stores null.
	    			String customText = Util.getRequestStringValue( request, cellKey, null );
	    			
	    			if ( Utilities.isNullOrEmpty( customText )) {
	    				map.put( cellKey, null );
	    			} else {
	    				map.put( cellKey, customText );
	    			}
	    	    	
	    	    	if ( cell_type == 7 ||
	    	    		cell_type == 6 ) {
	    	    		
	    	    		TypedArray vlv = valueStore.getCellIntervals( cellKey );

	    				// The prefix is passed without the separator because getRequestIntValues
	    				// and getRequestDoubleValues add it before the index.
	    				String requestName = I.I_2.I( 466703 ) + cellKey;
	        			
	        			if ( cell_type == 6 ) {
		       				int [] values = getRequestIntValues( request, requestName );
		        			
	        				// A new integer array (TypedArray 0) is registered in the store before
	        				// it is filled, so the values end up in the store without a second
	        				// put.
	        				if ( vlv == null ) {
		        				vlv = new TypedArray( 0 );
		        				valueStore.setCellIntervals( cellKey, vlv );
		        			}
	        				
		        			vlv.setIntValues( values );
		        		}

	        			if ( cell_type == 7 ) {
	        				
		       				double [] values = getRequestDoubleValues( request, requestName );
		        			
		        			if ( vlv == null ) {
		        				// Decimal cells use TypedArray 1, matching the integer and decimal
		        				// split used for tags and questions.
		        				vlv = new TypedArray( 1 );
		        				valueStore.setCellIntervals( cellKey, vlv );
		        			}
		        			
		        			vlv.setDoubleValues( values );

	        		    }
	        		}
	        	}
	    	}
	    } 	
    }
    
    
    /**
     * Saves the label of every group, keyed by the bare cell key of its start position, while the
     * request field carries the group prefix; createGroupLabelBean reads the same map key.
     */
    private void saveGroupValues( HttpServletRequest request, ReportTextsForm form, MatrixQuestion question, ValueStore valueStore ) {

    	StringMap map = valueStore.getGroupLabels();
    	QuestionMatrixGroup groupArray[] = question.getGroups();
    	
    	for( int i = 0; i < groupArray.length; i++ ) {
    		
    		QuestionMatrixGroup group = groupArray[i];

    		String cellKey = Utilities.getCellKey( group.getStarty(), group.getStartx());
			String groupKey = I.I_2.I( 466744 ) + cellKey;
	    	String customText = Util.getRequestStringValue( request, groupKey, null );
	    	
	    	if ( Utilities.isNullOrEmpty( customText )) {
	    		
	    		map.put( cellKey, null );
	    		
	    	} else {
	    		
	    		map.put( cellKey, customText );
	    	}
    	}
    	
    }
    
    
    /**
     * Saves the label of every tag field; the request field name is the tag id itself, and empty
     * text stores null.
     */
    private void saveTagValues( HttpServletRequest request, ReportTextsForm form, Question question, ValueStore valueStore ) {
    	
    	ArrayList tagFields = question.getTagFields();
    	StringMap iterator_map = valueStore.getTagLabels();
    	
    	for( int j = 0; j < tagFields.size(); j++ ) {
    			
			QuestionTagField tagField = (QuestionTagField) tagFields.get( j );
	    	String tag_id = tagField.getTagId();

			String customText = Util.getRequestStringValue( request, tag_id + "", null );
	    	
	    	if ( Utilities.isNullOrEmpty( customText )) {
	    		iterator_map.put( tag_id, null );	    		
	    	} else {
	    		iterator_map.put( tag_id, customText );
	    	}
	    	
	    	if ( tagField.getTagFieldType() == 5 ||
	    	   tagField.getTagFieldType() == 4 ) {
	    	    		
	    		// As for cells, the prefix omits the separator, which the value readers add.
	    		String requestName = I.I_2.I( 466687 ) + tag_id;
	    		TypedArray vlv = valueStore.getTagIntervals( tag_id );
	    				
    			// Tag type 4 saves integer intervals and type 5 decimal intervals; a new array is
    			// registered in the store before its values are set.
    			if ( tagField.getTagFieldType() == 4 ) {
    				
   					int [] values = getRequestIntValues( request, requestName );
	    			
	    			if ( vlv == null ) {
	    				vlv = new TypedArray( 0 );
	    				valueStore.setTagIntervals( tag_id, vlv );
	    			}
	    			
	    			vlv.setIntValues( values );
	    		}
	    			
    			if ( tagField.getTagFieldType() == 5 ) {
    				
	   				double [] values = getRequestDoubleValues( request, requestName );
	    			
	    			if ( vlv == null ) {
	    				vlv = new TypedArray( 1 );
	    				valueStore.setTagIntervals( tag_id, vlv );
	    			}
	    			
	    			vlv.setDoubleValues( values );
	    		}
	    	}
    	}
    }
    
    
    /**
     * Saves the interval values of a text question: line type 1 as integers, line type 2 as
     * decimals.
     */
    private void saveQuestionValues( HttpServletRequest request, ReportTextsForm form, Question question, ValueStore valueStore ) {
    	
    	TypedArray vlv = valueStore.getQuestionTypeIntervals();
    	TextQuestion textQuestion = (TextQuestion) question;
    	
		if ( textQuestion.getLineType() == 1 ) {
			
			int [] values = getRequestIntValues( request, I.I_2.I( 466723 ) );
			
			if ( vlv == null ) {
				vlv = new TypedArray( 0 );
			}
			
			vlv.setIntValues( values );
		}
		
		if ( textQuestion.getLineType() == 2 ) {
			
			double [] values = getRequestDoubleValues( request, I.I_2.I( 466723 ) );
			
			if ( vlv == null ) {
				vlv = new TypedArray( 1 );
			}
			
			vlv.setDoubleValues( values );
		}
		
    	// The array is set back on the store in every case, which also registers a newly created
    	// one; for other line types the existing value, possibly null, is set again.
    	valueStore.setQuestionTypeIntervals( vlv );
    }
    
    
    /**
     * Collects every interval error for one question into one ActionMessages: the text question's
     * own intervals (mode 0), each integer or decimal tag (mode 1) and each integer or decimal
     * matrix cell (mode 2).
     */
    private ActionMessages validateDrilldownInfo( HttpServletRequest request, ReportTextsForm form, Question question ) {
    	
    	ActionMessages errors = new ActionMessages();
    	String language = form.getUserLanguage();
    	int firstErrorIndex = 0;
    	
    	// Validating text question.
    	if ( question.getType() == 2 ) {
    		
    		TextQuestion textQuestion = (TextQuestion) question;
    		// Line type 1 is checked as integer, matching buildAbsoluteFrequencyOptions and
    		// saveQuestionValues.
    		boolean isIntegerQuestion = textQuestion.getLineType() == 1;
    		
    		errors.add( validateDrilldownItems( request, language, I.I_2.I( 466665 ), 0, isIntegerQuestion, null ));
    	}
    	
    	// Validating tags.
    	ArrayList tagFields = question.getTagFields();
    	
    	for ( int i = 0; i < tagFields.size(); i++ ) {
    		
			QuestionTagField tagField = (QuestionTagField) tagFields.get( i );
			
			if ( tagField.getTagFieldType() == 5 || 
				tagField.getTagFieldType() == 4 ) {
				
				String tagId = tagField.getTagId();
				String inputNamePrefix = I.I_2.I( 466687 ) + tagId + I.I_2.I( 340611 );
				errors.add( validateDrilldownItems( request, language, inputNamePrefix, 1, tagField.getTagFieldType() == 4, tagId ));
			}
    	}
    	
    	// Validating matrix.
    	if ( question.getType() == 4 ) {
    		
    		MatrixQuestion matrixQuestion = (MatrixQuestion) question;
    		QuestionMatrixCell cellArray[][] = matrixQuestion.getCells();
    		int matrix_height = matrixQuestion.getHeight();
    	    int matrix_width = matrixQuestion.getWidth();

    	    for ( int i = 0; i < matrix_width; i++ ) {
    	    	
    	    	for ( int j = 0; j < matrix_height; j++ ) {
    	    		
    	    		QuestionMatrixCell cell = cellArray[i][j];
    	    		
    	    		if ( cell == null ) {
    	    			continue;
    	    		}
    	    		
    	    		int cellType = cell.getType();
    	    		
        			if ( cellType == 7 ||
        				cellType == 6 ) {
        				
        				// The cell's name for messages uses 1-based coordinates, with the cell's
        				// own name appended when it has one.
        				String cellName = I.I_2.I( 411098 ) + ( i + 1 ) + I.I_2.I( 336691 ) + ( j + 1 ) + I.I_2.I( 186521 );
        				
        				if ( !Utilities.isNullOrEmpty( cell.getName())) {
        					cellName += I.I_2.I( 336141 ) + cell.getName() + I.I_2.I( 336143 );
        				}
        				
        				// Cell field names use getCellKey(j, i), the same key used when the rows
        				// were built and when they are saved.
        				String inputNamePrefix = I.I_2.I( 466703 ) + Utilities.getCellKey( j, i ) + I.I_2.I( 340611 );        				
        				errors.add( validateDrilldownItems( request, language, inputNamePrefix, 2, cellType == 6, cellName ));
        			}
    			}
    		}
    	}
    	
    	return errors;
    }
    
    
    /**
     * Checks ten fields named prefix plus index: each filled value must parse as an integer or
     * decimal, and filled values must not follow an empty one.
     */
    private ActionMessages validateDrilldownItems( HttpServletRequest request, String language, String inputNamePrefix, int mode, boolean isInt, String entityName ) {
    	
    	ActionMessages errors = new ActionMessages();
    	String lastEntry = "";
    	boolean hasGap = false;;
    	boolean gapFound = false;
    	ArrayList gaps = new ArrayList();
    	
    	for ( int i = 0; i < 10; i++ ) {

    		String value = Util.getRequestStringValue( request, inputNamePrefix + i, null );
    		
    		// hasGap becomes true at the first empty field; any filled field after that sets
    		// gapFound, which is what triggers gap errors.
    		if ( hasGap && !Utilities.isNullOrEmpty( value )) {

    			gapFound = true;
    		}
    		
    		if ( Utilities.isNullOrEmpty( value )) {

    			gaps.add( inputNamePrefix + i );
    			hasGap = true;
    		}
    		
    		if ( !Utilities.isNullOrEmpty( value ) && isInt ) {
    			
    			// lastEntry names the field right after the latest filled one; addGapErrors stops
    			// there, so empty fields after the last value are not reported.
    			lastEntry = inputNamePrefix + ( i + 1 );
    			
    			try {
        			// Integer parsing rejects decimals such as "2.5"; each failed field adds its
        			// own error keyed by that field's name.
        			new Integer( value );
        		} catch ( NumberFormatException e ) {
        			addNumericError( errors, inputNamePrefix + i, mode, entityName );
        		}
    		}
    		
    		if ( !Utilities.isNullOrEmpty( value ) && !isInt ) {
    			 
    			lastEntry = inputNamePrefix + ( i + 1 );
    			
    			try {
        			new Double( value );
        		} catch ( NumberFormatException e ) {
        			addDecimalError( errors, inputNamePrefix + i, mode, entityName );
        		}
    		}
    	}

    	// Example: fields 0 and 1 filled, 2 empty, 3 filled, the rest empty. The gaps are 2 and 4
    	// to 9, gapFound is true and lastEntry is field 4, so only field 2 is reported.
    	if ( gapFound ) {
    	
    		addGapErrors( errors, gaps, lastEntry, mode, entityName );
    	}
    	
    	return errors;
    }
    
    
    /**
     * Chooses the integer-format message for the context: 0 question, 1 tag, 2 matrix cell; any
     * other mode leaves an empty message key.
     */
    private void addNumericError( ActionMessages errors, String fieldKey, int mode, String entityName ) {
    	
    	String messageKey = "";
    	
    	switch ( mode ) {

			case 0: messageKey =  I.I_2.I( 466538 ); break;
			case 1: messageKey =  I.I_2.I( 466583 ); break;
			case 2: messageKey =  I.I_2.I( 466622 ); break;
			default: break;
    	}
    	
    	addPropertyMessage( errors, messageKey, entityName, fieldKey );
    }
    
    
    /**
     * Decimal-format counterpart of addNumericError, with the same mode numbers.
     */
    private void addDecimalError( ActionMessages errors, String fieldKey, int mode, String entityName ) {
    	
    	String messageKey = "";
    	
    	switch ( mode ) {

			case 0: messageKey =  I.I_2.I( 466402 ); break;
			case 1: messageKey =  I.I_2.I( 466450 ); break;
			case 2: messageKey =  I.I_2.I( 466492 ); break;
			default: break;
    	}
    	
    	addPropertyMessage( errors, messageKey, entityName, fieldKey );
    }
    
    
    /**
     * Gaps are listed in field order, so walking them until lastEntry reports only the empty
     * fields that come before the last filled value.
     */
    private void addGapErrors( ActionMessages errors, ArrayList gaps, String lastEntry, int mode, String entityName ) {
    	 
    	String gapMessage = "";
    	
       	switch ( mode ) {

			case 0: gapMessage =  I.I_2.I( 466260 ); break;
			case 1: gapMessage =  I.I_2.I( 466310 ); break;
			case 2: gapMessage =  I.I_2.I( 466354 ); break;
			default: break;
    	}
     	
    	for ( int i = 0; i < gaps.size(); i++ ) {
       		
    		String entry = (String) gaps.get( i );
    		
    		// Reaching lastEntry ends the loop, which also skips every later empty field in the
    		// list.
    		if ( entry.equals( lastEntry )) {
    			return;
    		}
    		
    		addPropertyMessage( errors, gapMessage, entityName, entry );
    	}	
    }
}
