/*
 * Serves survey reports in formats 1, 2 and 4. It reads the report id, format and drilldown values
 * from ReportForwardForm and loads the report as the guest user. It then either forwards to a
 * screen or sends the finished file. rpt serves main reports; rptd builds a drilldown report and
 * falls back to rpt when license level 1 is missing. Both pass the document to dispatchReport,
 * which queues it for writing and picks the response from the document's flag, validation and
 * progress state. Only a SurveyException stores a retry URL on the form; any other Throwable goes
 * to a different forward without one.
 */
package com.bridalix.survey.view.reportportal;

import app.report.ReportManager;
import app.report.ReportWriteQueue;
import app.report.SurveyDocument;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.Option;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class ReportForwardAction extends DispatchAction {

    private static final Logger logger = Logger.getLogger(StringTable.decode(184930));
    
    public static final String LOADING_SCREEN = "reportLoading";
    public static final String REPORT_NOT_FOUND_SCREEN = "reportNotFound";
    public static final String ERROR_SCREEN = "reportError";
    public static final String NO_ACCESS_SCREEN = "noAccessSimplePublic_def";

    private static final String INVALID_REPORT = "invalidReport";

    private static final String EMPTY_REPORT = "emptyReport";

    private static final String IS_RETRY = "isRetry";

    /**
     * DispatchAction calls this when the request names no method, so a plain request is served as
     * a main report through rpt.
     */
    public ActionForward unspecified(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
            throws Exception {
        return rpt(mapping, form, request, response);
    }

    /**
     * Forwards the user to the requested report.
     *
     * @param am   ActionMapping
     * @param af   ActionForm
     * @param req  HttpServletRequest
     * @param resp HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward rpt(ActionMapping am,
                             ActionForm af,
                             HttpServletRequest req,
                             HttpServletResponse resp)
            throws Exception {
        // The cast is outside the try, so a mapping bound to another form type throws out of the
        // method instead of reaching the catch blocks below.
        ReportForwardForm myForm = (ReportForwardForm) af;
        long reportId = myForm.getRid();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.decode(390579) + reportId + StringTable.decode(390622) + myForm.getRft());
            }

            int reportFormatType = myForm.getRft();

            // This runs before the id check, so a format 4 request can be denied or redirected
            // even when rid is zero or negative.
            ActionForward af2 = checkPdfAccess(am, req, reportFormatType);
            if (af2 != null) {
                return af2;
            }

            // An absent rid leaves the form's long at its default 0, which is rejected here along
            // with negative ids.
            if (reportId <= 0) {
                logger.info(StringTable.decode(390635));
                return new ActionForward(am.findForward(StringTable.decode(389649)));
            }

            // The report and its survey are loaded as the guest user; whether this request may see
            // the report is decided separately by canAccessResource from the request and format.
            User user = SystemGlobals.getGuestUser();
            SurveyDocument reportDoc = ReportManager.openReport(user, reportId, 1);
            // The checks run in order (access, warnings flag, content), and the first that fails
            // picks the forward, so later checks are skipped.
            if (!AdminViewUtils.canAccessResource(req, reportDoc,
                    myForm.getRft())) {
                logger.info(StringTable.decode(390686) + reportId + StringTable.decode(336143));
                return new ActionForward(am.findForward(StringTable.decode(386195)));
            } else if (!reportDoc.getHasWarnings()) {
                logger.info(StringTable.decode(390738) + reportId + StringTable.decode(336143));
                return new ActionForward(am.findForward(StringTable.decode(390365)));
            } else if (!reportDoc.hasContent()) {
                logger.info(StringTable.decode(390784) + reportId + StringTable.decode(336143));
                return new ActionForward(am.findForward(StringTable.decode(390828)));
            }

            long surveyId = reportDoc.getDefinitionId();
            // A survey with zero items goes to the same forward as a report without content.
            if (SurveyManager.getSurvey(user, surveyId).getItemCount() == 0) {
                logger.info(StringTable.decode(390840) + reportId + StringTable.decode(390867) + surveyId + StringTable.decode(336143));
                return new ActionForward(am.findForward(StringTable.decode(390828)));
            }

            logger.debug(StringTable.decode(390900) + reportId + StringTable.decode(390439));
            return dispatchReport(am, req, resp, myForm, reportDoc, reportFormatType);

        } catch (SurveyException se) {
            logger.error(StringTable.decode(390939) + reportId + StringTable.decode(811) + Utilities.getStackTraceAsString(se));
            myForm.setRetryURL(buildRetryUrl(req));
            return new ActionForward(am.findForward(StringTable.decode(389770)));

        } catch (Throwable t) {
            logger.error(StringTable.decode(390939) + reportId + StringTable.decode(811) + Utilities.getStackTraceAsString(t));
            return new ActionForward(am.findForward(StringTable.decode(389649)));
        }
    }

    /**
     * Forwards the user to a requested drilldown report. Without license
     * level 1 the main report is shown instead.
     *
     * @param am   ActionMapping
     * @param af   ActionForm
     * @param req  HttpServletRequest
     * @param resp HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward rptd(ActionMapping am,
                              ActionForm af,
                              HttpServletRequest req,
                              HttpServletResponse resp)
            throws Exception {
        ReportForwardForm myForm = (ReportForwardForm) af;
        long reportId = myForm.getRid();

        try {
            // Without license level 1 the drilldown values are ignored and rpt serves the main
            // report from the same form; rpt catches its own exceptions, so they never reach the
            // handlers below.
            if (!SystemGlobals.hasLicenseLevel(1)) {
                return rpt(am, af, req, resp);
            }

            if (reportId <= 0) {
                logger.info(StringTable.decode(390308));
                return new ActionForward(am.findForward(StringTable.decode(389649)));
            }

            User user = SystemGlobals.getGuestUser();
            SurveyDocument reportDoc = ReportManager.openReport(user, reportId, 1);
            // Only access and the warnings flag are checked here; the content and survey item
            // checks done in rpt are not repeated before drilldown.
            if (!AdminViewUtils.canAccessResource(req, reportDoc,
                    myForm.getRft())) {
                return new ActionForward(am.findForward(StringTable.decode(386195)));
            }
            if (!reportDoc.getHasWarnings()) {
                return new ActionForward(am.findForward(StringTable.decode(390365)));
            }

            logger.debug(StringTable.decode(390379) + reportId + StringTable.decode(390439));
            DrilldownBean db = buildDrilldownBean(myForm);
            // The main report id and the form's parent id are passed next to the bean built from
            // the same form; a null result is logged and sent to the general error forward.
            SurveyDocument drilldownReportDoc = ReportManager.createDrilldownReport(user, reportId, myForm.getPid(), db);
            if (drilldownReportDoc == null) {
                logger.info(StringTable.decode(390453) + reportId + StringTable.decode(390487));
                return new ActionForward(am.findForward(StringTable.decode(389649)));
            }
            int reportFormatType = myForm.getRft();
            return dispatchReport(am, req, resp, myForm, drilldownReportDoc, reportFormatType);

        } catch (SurveyException se) {
            logger.error(StringTable.decode(390517) + reportId + StringTable.decode(811) + Utilities.getStackTraceAsString(se));
            myForm.setRetryURL(buildRetryUrl(req));
            return new ActionForward(am.findForward(StringTable.decode(389770)));

        } catch (Throwable t) {
            logger.error(StringTable.decode(390517) + reportId + StringTable.decode(811) + Utilities.getStackTraceAsString(t));
            return new ActionForward(am.findForward(StringTable.decode(389649)));
        }
    }

    /**
     * Initializes a DrilldownBean with the form parameters.
     *
     * @param myForm The ReportForwardForm containing the form  parameters.
     * @return The DrilldownBean.
     */
    private DrilldownBean buildDrilldownBean(ReportForwardForm myForm) {
        // Each drilldown value on the form is copied one to one, with no validation; zero or null
        // values pass through unchanged.
        DrilldownBean db = new DrilldownBean();
        db.setMainReportId(myForm.getRid());
        db.setParentReportId(myForm.getPid());
        db.setTargetType(myForm.getTt());
        db.setQuestionId(myForm.getQid());
        db.setPosition1(myForm.getP1());
        db.setPosition2(myForm.getP2());
        db.setLongValue1(myForm.getLv1());
        db.setLongValue2(myForm.getLv2());
        db.setDoubleValue1(myForm.getDv1());
        db.setDoubleValue2(myForm.getDv2());
        db.setTextValue(myForm.getTv());
        return db;
    }

    /**
     * Dispatches the report to the user depending on its type.
     *
     * @param am                 ActionMapping
     * @param req                HttpServletRequest
     * @param resp               HttpServletResponse
     * @param myForm             The form.
     * @param reportDoc          The document.
     * @param reportFormatType   The document format.
     * @return                   ActionForward
     * @throws SurveyException    If the report could not be processed.
     * @throws IOException        If an I/O error occurred.
     * @throws URISyntaxException If a URI could not be parsed.
     */
    private ActionForward dispatchReport(ActionMapping am,
                                         HttpServletRequest req,
                                         HttpServletResponse resp,
                                         ReportForwardForm myForm,
                                         SurveyDocument reportDoc,
                                         int reportFormatType)
            throws SurveyException, IOException, URISyntaxException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.decode(389526));
        }

        // Formats 1, 2 and 4 fall through to one break; any other format is logged and forwarded
        // away before anything is queued.
        switch (reportFormatType) {
            case 1:
                // Fall-through

            case 2:
                // Fall-through

            case 4:
                break;

            default:
                logger.error(StringTable.decode(389577) + reportFormatType + StringTable.decode(389639) + reportDoc.getId());
                return new ActionForward(am.findForward(StringTable.decode(389649)));
        }

        // Check if the report is flagged for this format.
        if (!myForm.getIsRetry() && reportDoc.getFlag(reportFormatType)) {
            logger.debug(StringTable.decode(389664) + reportDoc.getId());
            myForm.setRetryURL(buildRetryUrl(req));
            return new ActionForward(am.findForward(StringTable.decode(389770)));
        }

        // Submitting comes before every status check below, so each request that gets this far
        // queues the report in the asked format, even one that is later shown only a progress
        // screen.
        ReportWriteQueue.getInstance().submit(reportDoc, reportFormatType, 1);

        // Check the flag again after submitting.
        if (reportDoc.getFlag(reportFormatType)) {
            logger.debug(StringTable.decode(389664) + reportDoc.getId());
            myForm.setRetryURL(buildRetryUrl(req));
            return new ActionForward(am.findForward(StringTable.decode(389770)));
        }

        // A validated document gets the progress screen fixed at 1 percent, ahead of any stored
        // progress number.
        if (reportDoc.getValidated()) {
            logger.debug(StringTable.decode(389782) + reportDoc.getId());
            myForm.setPercentCompleted(1);
            myForm.setShowProgress(true);
            return new ActionForward(am.findForward(StringTable.decode(389875)));
        }

        if (reportDoc.hasNumber(reportFormatType)) {
            logger.debug(StringTable.decode(389889) + reportDoc.getId() + StringTable.decode(389937));
            myForm.setShowProgress(true);
            // Example of the clamp below: a stored 0 is shown as 1, 42 stays 42, and 100 or 150
            // become 99, so the waiting screen never reads 0 or 100; a negative value passes
            // through unchanged.
            int percentCompleted = (int) reportDoc.getNumber(reportFormatType);
            // Keep the shown progress between 1 and 99.
            if (0 == percentCompleted) {
                percentCompleted = 1;
            } else if (100 <= percentCompleted) {
                percentCompleted = 99;
            }
            myForm.setPercentCompleted(percentCompleted);
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.decode(389969));
            }
            return new ActionForward(am.findForward(StringTable.decode(389875)));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.decode(390017));
        }

        // Only when there is no flag, no validation and no progress number is the report treated
        // as ready, and its file path is taken from the write queue.
        String filePath = ReportWriteQueue.getInstance().filePath(reportDoc, reportFormatType);
        String fileName = Utilities.getFileName(filePath);

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.decode(390065) + filePath);
            logger.debug(StringTable.decode(390109) + fileName);
        }

        switch (reportFormatType) {
            // The content type gets the system character encoding appended, and Struts forwards to
            // the file path inside the application.
            case 1:
                resp.setContentType(StringTable.decode(390288) + SystemGlobals.getCharacterEncoding());
                return new ActionForward(filePath);

            case 2:
                resp.setContentType(StringTable.decode(390243) + SystemGlobals.getCharacterEncoding());
                // Format 2 is also forwarded, but it adds one header whose value wraps the bare
                // file name in two fixed strings.
                resp.addHeader(StringTable.decode(244786), StringTable.decode(390269) + fileName
                        + StringTable.decode(185709));
                return new ActionForward(filePath);

            // The file bytes are read from storage and written straight to the response; returning
            // null tells Struts the response is complete and no forward follows.
            case 4:
                resp.setContentType(StringTable.decode(390148));

                ByteArrayInputStream bais = FileStorage.openBytes(new Option(fileName,
                                                                             filePath, false));
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.decode(390164) + filePath);
                }
                Util.setDownloadFile(resp, bais, fileName,
                        StringTable.decode(390217) + SystemGlobals.getCharacterEncoding(),
                        StringTable.decode(238622));
                return null;
        }
        return new ActionForward(filePath);
    }

    /**
     * Rebuilds the current URL with its original query string and one added parameter, so the
     * retry repeats the same rid, rft and drilldown values.
     */
    private String buildRetryUrl(HttpServletRequest req) {
        StringBuffer url = req.getRequestURL();
        url.append(StringTable.decode(1722));
        url.append(req.getQueryString());
        Util.addUrlParameter(url, StringTable.decode(389518), StringTable.decode(71044), false);
        return url.toString();
    }

    /**
     * Handles page redirection
     *
     * @param am               ActionMapping
     * @param req              HttpServletRequest
     * @param reportFormatType report format
     * @return ActionForward
     */
    private ActionForward checkPdfAccess(ActionMapping am,
                                         HttpServletRequest req,
                                         int reportFormatType) {
        // Only format 4 is gated; null tells rpt to go on with its normal checks.
        if (reportFormatType != 4) {
            return null;
        }

        //Check if user is logged in
        User user = AdminViewUtils.getCurrentUser(req);
        // A logged-in user without feature 15 is denied whatever the license level; a request with
        // no current user skips this check.
        if (user != null) {
            if (!AccessControl.hasFeatureAccess(user, 15)) {
                logger.debug(StringTable.decode(386121));
                return new ActionForward(am.findForward(StringTable.decode(386195)));
            }
        }

        // With license level 1, anonymous requests and permitted logged-in users both pass.
        if (SystemGlobals.hasLicenseLevel(1)) {
            return null;
        }

        // Without license level 1, a logged-in user is redirected with one added parameter, while
        // an anonymous request gets the same forward as a denied user.
        if (user != null) {
            logger.debug(StringTable.decode(386220));
            ActionRedirect ar =
                    new ActionRedirect(am.findForward(StringTable.decode(386298)));
            ar.addParameter(StringTable.decode(386316), StringTable.decode(71044));
            return ar;
        } else {
            logger.debug(StringTable.decode(386331));
            return new ActionForward(am.findForward(StringTable.decode(386195)));
        }

    }

}
