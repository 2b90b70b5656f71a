/*
 * Serves survey report files through Struts dispatch: rpt, also the default, serves a main report,
 * and rptd serves a drill-down report derived from one. Each path reads request values from
 * ReportForwardForm, runs access and state checks, then returns a named forward or the ready
 * file's URL. forwardReportFile holds the shared generation logic, which starts file preparation,
 * shows a loading screen while generation runs and sets response headers once the file exists. A
 * PersistenceException leads to the error screen with a retry URL carrying isRetry=true, which
 * lets the next attempt bypass a recorded generation failure; any other Throwable leads to the
 * not-found screen.
 */
package com.bridalix.survey.view.reportportal;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportFileManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class ReportForwardAction extends DispatchAction {
    protected static Logger log = 
        Logger.getLogger("com.bridalix.survey.view.reportportal.ReportForwardAction");

    /**
     * Names of forwards looked up with mapping.findForward, so each one must be defined for this
     * action in the Struts configuration.
     */
    public static final String LOADING_SCREEN = "reportLoading";
    public static final String REPORT_NOT_FOUND_SCREEN = "reportNotFound";
    public static final String ERROR_SCREEN = "reportError";
    public static final String NO_ACCESS_SCREEN = "noAccessSimplePublic_def";     
    private static final String INVALID_REPORT_SCREEN = "invalidReport";
    private static final String EMPTY_REPORT_SCREEN = "emptyReport";

    /**
     * Parameter appended by buildRetryUrl; when the retry link is followed, Struts fills it into
     * the form's isRetry property, which forwardReportFile reads.
     */
    private static final String IS_RETRY_PARAM = "isRetry"; 

    /**
     * DispatchAction calls this when the request names no dispatch method, so a bare request is
     * handled as a main report request.
     */
    public ActionForward unspecified(
                ActionMapping mapping, ActionForm form,
    	        HttpServletRequest request, HttpServletResponse response) {
    	return rpt(mapping, form, request, response);
    }
    
    public ActionForward rpt(
            ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response) {

    	ReportForwardForm f = (ReportForwardForm) form;
    	// rid is a primitive long, so a request without it arrives here as 0 and is caught by the
    	// reportId <= 0 check below.
    	long reportId = f.getRid();

    	try {
            if (log.isDebugEnabled()) {
                log.debug("ReportForwardAction.rpt(): start - report " + reportId +
                        ", file type " + f.getRft());
            }
            int reportFileType = f.getRft();

            // check raw data export feature access
            ActionForward actionForward = checkRawDataExportAccess(mapping, 
                    request, reportFileType);
            if (actionForward != null) {
                return actionForward;
            }
            
            // no report # is provided - go to not found error screen
            if (reportId <= 0) {
        		log.info("Invalid report request, report id is not specified");
                return new ActionForward(mapping.findForward(REPORT_NOT_FOUND_SCREEN));
            }

            // get report
	    	User2 systemUser = SystemGlobals.getSystemUser();
        	// The report is always loaded as the system user; whether the requesting user may see
        	// it is decided afterwards by ActionUtil.canViewReport, which also receives the
        	// requested file type.
        	Report report = ReportManager.getReport(systemUser, reportId, 1);

            if (log.isDebugEnabled()) {
                log.debug("ReportForwardAction.rpt(): Got report from ReportManager: " + 
                          report.toDebugString());
            }
            
	    	// check that report exists and current user can 
            // view report 
        	if (!ActionUtil.canViewReport(request, report, f.getRft())) {
        		log.info("Could not load report, no access to the report (id " + reportId + ")");
                return new ActionForward(mapping.findForward(NO_ACCESS_SCREEN));
            }
        	
            // check that report is valid
            if (!report.isValid()) {
        		log.info("Could not load report, report is invalid (id " + reportId + ")");
        		return new ActionForward(mapping.findForward(INVALID_REPORT_SCREEN));
            }

            // check that report is not empty
            if (!report.hasData()) {
        		log.info("Could not load report, report is empty (id " + reportId + ")");
        		return new ActionForward(mapping.findForward(EMPTY_REPORT_SCREEN));
            }
            
            // check that survey has at least one question
            long surveyId = report.getSurveyId();
            // A report that has data is still refused when its survey has no questions, and both
            // cases share the empty-report screen.
            if (SurveyManager2.getSurvey(systemUser, surveyId).getQuestionCount() == 0) {
                log.info("Could not load report (id " + reportId + 
                        ") , survey has no questions (id " + surveyId + ")");
                return new ActionForward(mapping.findForward(EMPTY_REPORT_SCREEN));
            }

            if (log.isDebugEnabled()) {
                log.debug("ReportForwardAction.rpt() main report " + 
                        reportId + " is requested");
            }

	    	// get report file, prepare it if required
            return forwardReportFile(mapping, request, response, f, report, reportFileType);
            
    	} catch (PersistenceException e) {
            log.error("ReportForwardAction: unable to get report " +
                    reportId + ": " + Utilities.getStackTraceAsString(e));
            f.setRetryURL(buildRetryUrl(request));
            return new ActionForward(mapping.findForward(ERROR_SCREEN));
    	} catch (Throwable e) {
            log.error("ReportForwardAction: unable to get report " +
                    reportId + ": " + Utilities.getStackTraceAsString(e));               	
            return new ActionForward(mapping.findForward(REPORT_NOT_FOUND_SCREEN));
    	}
    }

    /**
     * Handles a drill-down request; the form's rid is the main report, pid the parent report, and
     * the other form fields describe the drill-down target.
     */
    public ActionForward rptd(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        
        ReportForwardForm f = (ReportForwardForm) form;
        long mainReportId = f.getRid();

        try {            
            // check advanced edition
            if (!SystemGlobals.hasEdition(1)) {
                // it's limited edition. treat the request as a regular main report request
                return rpt(mapping, form, request, response);
            }
            
            // no report # is provided - go to not found error screen
            if (mainReportId <= 0) {
                log.info("Invalid report request, main  report id is not specified");
                return new ActionForward(mapping.findForward(REPORT_NOT_FOUND_SCREEN));
            }

            // check raw data export feature access
            ActionForward actionForward = checkRawDataExportAccess(mapping, 
                    request, f.getRft());
            if (actionForward != null) {
                return actionForward;
            }

            // get report
            User2 systemUser = SystemGlobals.getSystemUser();
            // Only access and validity are checked on the main report; rpt's data and
            // question-count checks are not made on this path.
            Report mainReport = ReportManager.getReport(systemUser, mainReportId, 1);

            // check that main report exists and current user can view report 
            if (!ActionUtil.canViewReport(request, mainReport, f.getRft())) {
                return new ActionForward(mapping.findForward(NO_ACCESS_SCREEN));
            }
            
            // check that report is valid
            if (!mainReport.isValid()) {
                return new ActionForward(mapping.findForward(INVALID_REPORT_SCREEN));
            }
            
            if (log.isDebugEnabled()) {
                log.debug("ReportForwardAction.rpt() drilldown report for main report " + 
                        mainReportId + " is requested");
            }
            
            // get/create drill-down report
            Report drilldownReport = ReportManager.getDrilldownReport(
                    systemUser, mainReportId, f.getPid(), buildDrilldownBean(f));
            if (drilldownReport == null) {
                log.info("Drilldown report for main report " + mainReportId + " could not be found/creeated.");
                return new ActionForward(mapping.findForward(REPORT_NOT_FOUND_SCREEN));
                
            }            
            
            // forward drill-down report
            return forwardReportFile(mapping, request, response, f, drilldownReport, f.getRft());
            
        } catch (PersistenceException e) {
            log.error("ReportForwardAction: unable to get drilldown for main report " +
                    mainReportId + ": " + Utilities.getStackTraceAsString(e));
            f.setRetryURL(buildRetryUrl(request));
            return new ActionForward(mapping.findForward(ERROR_SCREEN));
            
        } catch (Throwable e) {
            log.error("ReportForwardAction: unable to get drilldown for main report " +
                    mainReportId + ": " + Utilities.getStackTraceAsString(e));                   
            return new ActionForward(mapping.findForward(REPORT_NOT_FOUND_SCREEN));
        }        
    }

    /**
     * Copies the drill-down fields one to one from the form; unset numeric fields arrive as 0, and
     * only the text value is transformed, through Util.convertFromISOtoUTF.
     */
    private DrilldownBean buildDrilldownBean(ReportForwardForm form) {
        DrilldownBean bean = new DrilldownBean();
        bean.setMainReportId(form.getRid());
        bean.setParentReportId(form.getPid());
        bean.setTargetType(form.getTt());
        bean.setQuestionId(form.getQid());
        bean.setPosition1(form.getP1());
        bean.setPosition2(form.getP2());
        bean.setLongValue1(form.getLv1());
        bean.setLongValue2(form.getLv2());
        bean.setDoubleValue1(form.getDv1());
        bean.setDoubleValue2(form.getDv2());
        bean.setTextValue(Util.convertFromISOtoUTF(form.getTv()));

        return bean;
    }

	/**
	 * Walks the report file through its states for one request: unsupported type, recorded
	 * failure, not yet generated, filters in process, generation in progress, and finally ready.
	 * For example, a first request for a report whose PDF generation failed goes to the error
	 * screen; the retry link sets isRetry, the first failure check is skipped, and if the file is
	 * not generated, preparation is attempted again before the state is re-read.
	 */
	private ActionForward forwardReportFile(ActionMapping mapping, 
	                HttpServletRequest request, HttpServletResponse response, 
	                ReportForwardForm form, Report report, int reportFileType) {
	    if (log.isDebugEnabled()) {
            log.debug("ReportForwardAction.rpt():  start ");
	    }

        // Check that report file type is supported (1 HTML, 2 PDF, 4 and 6 raw data)
        if (reportFileType != 1 && 
                reportFileType != 2 &&
                reportFileType != 4 && 
                reportFileType != 6) {
            log.error("ReportForwardAction: Unsupported report file type requested: " + 
                    reportFileType + ". Report " + report.getReportId());
            return new ActionForward(mapping.findForward(REPORT_NOT_FOUND_SCREEN));
        }

        // if report file can't be generated - redirect to Error screen (with Retry link)    
        if (!form.getIsRetry() && report.hasGenerationFailed(reportFileType)) {
            log.debug("ReportForwardAction.prepareReportFile() report file can't be generated, " +
                    "redirect to error screen. Report " + report.getReportId());
            form.setRetryURL(buildRetryUrl(request));
            return new ActionForward(mapping.findForward(ERROR_SCREEN));
        }
      
        // if report file was not generated yet, try to generate it
        if (!report.isGenerated(reportFileType)) {
            // prepare report file
            ReportFileManager.getInstance().prepareReportFile(report, reportFileType, 1);
        }
        
        // if report file can't be generated - redirect to Error screen (with Retry link)        
        if (report.hasGenerationFailed(reportFileType)) {
            log.debug("ReportForwardAction.prepareReportFile() report file can't be generated, " +
                    "redirect to error screen. Report " + report.getReportId());
            form.setRetryURL(buildRetryUrl(request));
            return new ActionForward(mapping.findForward(ERROR_SCREEN));
        }
        
        // report filters are still being processed - go to Loading screen
        if (report.isFiltersInProcess()) {
            log.debug("ReportForwardAction.prepareReportFile() report filters are been processed, " +
                    "waiting.. Report " + report.getReportId());
            form.setPercentCompleted(1);
            form.setShowProgress(true);
            return new ActionForward(mapping.findForward(LOADING_SCREEN));
        }

	    // if report file is being generated - go to Loading screen (with progress bar)
        if (report.isProgressing(reportFileType) && !report.isGenerated(reportFileType)) {
            log.debug("ReportForwardAction.prepareReportFile() report " + report.getReportId() + 
                    " file generation is in progress");
            form.setShowProgress(true);
            // Worked values for the clamp below: 0 becomes 1, 42 stays 42, and 100 or more becomes
            // 99.
            int progress = (int) report.getProgress(reportFileType);

            // keep progress between 1 and 99 while the file is being generated
            if (progress == 0) {
                progress = 1;
            } else if (progress >= 100) {
                progress = 99;
            }
            form.setPercentCompleted(progress);
            if (log.isDebugEnabled()) {
                log.debug("ReportForwardAction.rpt(): goto loading screen ");
            }
            return new ActionForward(mapping.findForward(LOADING_SCREEN));
        }
        
        if (log.isDebugEnabled()) {
            log.debug("ReportForwardAction.rpt(): get report file url ");
        }

        // The file name taken from the URL is used only in the Content-Disposition headers below.
        String reportFileUrl = ReportFileManager.getInstance().getReportFileUrl(report, reportFileType);
		String fileName = Utilities.getFileName(reportFileUrl);

        if (log.isDebugEnabled()) {
            log.debug("ReportForwardAction.rpt(): reportFileUrl = " + reportFileUrl);
            log.debug("ReportForwardAction.rpt(): fileName = " + fileName);
        }

		// Report file is ready - set up file headers and forward request to the file
		response.addHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT");

		// set up file type and content disposition headers
		switch (reportFileType) {
			case 1:
                response.setContentType("text/html; charset=" + SystemGlobals.getCharacterEncoding());
                break;
			case 2:
				response.setContentType("application/pdf; charset=" + SystemGlobals.getCharacterEncoding());
				response.addHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
				break;
			case 4:
			case 6:
				response.setContentType("application/zip; charset=" + SystemGlobals.getCharacterEncoding());
				response.addHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
				break;               
			default:
				break;
		}

        report.setAllGenerated(false);
        // An ActionForward built from a path is a server-side forward, so the file is served
        // within this request and the headers set above stay on the response.
        return new ActionForward(reportFileUrl);

	} 
    
    /**
     * Rebuilds the full request URL with its original query string and adds isRetry=true through
     * Util.addUrlParameter; for a query of rid=5&rft=2, the result is the request URL, then
     * ?rid=5&rft=2, then the isRetry parameter.
     */
    private String buildRetryUrl(HttpServletRequest request) {
        StringBuffer url = request.getRequestURL();
        url.append("?").append(request.getQueryString());
        Util.addUrlParameter(url, IS_RETRY_PARAM, "true", false);
        return url.toString();
    }

    /**
     * Returns null when the request may continue, or the forward to show instead. File types other
     * than 4 and 6 always pass. For raw data: a logged-in user without plugin feature 15 gets
     * no-access; a logged-in user with it but without edition 1 is redirected to the
     * limited-edition page; an anonymous user without edition 1 gets no-access; an anonymous user
     * with edition 1 passes, since the feature check needs a user.
     */
    private ActionForward checkRawDataExportAccess(ActionMapping mapping, 
            HttpServletRequest request, int reportFileType) {

        // check raw data export is allowed (also for anonymous user 
        // accessing the report without login at public link). 
        // Limited Edition shows raw data export disabled.
        if (reportFileType == 4 || 
                reportFileType == 6) {  

            // check logged-in user has rights to export raw data
            User2 user = ActionUtil.getUser(request);
            if (user != null && 
                    !AccessControl.hasPluginFeatureAccess(user, 15)) {
                log.debug("No feature access: raw data export is not allowed. " +
                        "Show \"No access\" page.");
                return new ActionForward(mapping.findForward(NO_ACCESS_SCREEN));
            }

            // check Advanced Edition (supports raw data export)
            if (!SystemGlobals.hasEdition(1)) {
                // Limited Edition doesn't support raw data export
                
                // logged-in user gets the "Limited edition" page
                if (user != null) {
                    log.debug("Limited edition: raw data export is not allowed. " +
                    "Show \"Limited edition\" page.");
                    // A redirect rather than a forward, so the browser requests the
                    // limited-edition page itself, with isSimpleLayout=true added to its query
                    // string.
                    ActionRedirect ar = new ActionRedirect(mapping.findForward("limitedEdition_do"));
                    ar.addParameter("isSimpleLayout", "true");
                    return ar;
                }
                
                // don't show "Limited edition" page to anonymous user 
                log.debug("Limited edition: raw data export is not allowed. " +
                                    "Show \"No access\" page.");
                return new ActionForward(mapping.findForward(NO_ACCESS_SCREEN));
            }    
        }
        return null;
    }    
}
