/*
 * Serves an embeddable poll and records votes posted back to it, writing either raw HTML, a
 * JavaScript document.write statement or a JSONP callback. doPost finds the poll and its language
 * version, then either renders only the results box (report flag) or runs a RespondentHandler to
 * process the submitted answers before rendering the next form or the results. Markup is assembled
 * in StringBuffers between paired appendPollBoxStart and appendPollBoxEnd calls, while
 * getQuestionHtml collects per-question validation code into a shared buffer that
 * getPollScriptHtml later wraps into a checkFields function. The generated pollVote script calls
 * this same servlet again with simpleVote or callback parameters, so showing the poll and voting
 * share one entry point. Failures fall back to the results box or to a localized error box.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.DisplayQuestionEvent;
import com.bridalix.survey.event.events.PollImpressionEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Keeps no per-request state in fields; everything a request needs is passed between the private
 * builders as arguments.
 */
public final class HTMLPollSurveyServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger("global.survey.htmlsurvey");
    /**
     * Request flag added by the generated image-beacon vote; doPost returns after recording the
     * vote and writes no body.
     */
    private static final String simpleVoteParam = "simpleVote";
    /**
     * Request flag that makes doPost skip the respondent handler and write only the results box;
     * the popup results URL sets it.
     */
    private static final String reportParam = "report";
    /**
     * Prefix of the id and class of the wrapping div, which the generated replacePollContent
     * function targets by id.
     */
    private static final String pollDivPrefix = "pollDiv";
    /**
     * Request parameter echoed into the JSONP wrapper so the page can remove the script tag that
     * made the call.
     */
    private static final String scriptIdParam = "scriptId";

    /**
     * GET requests are handled exactly like POST, so both the initial embed and the vote beacons
     * can use a plain URL.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    /**
     * Writes one response per request: results only, nothing after a simple vote, the rendered
     * form or results after handling, or the results box as a fallback when anything in the try
     * block throws.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("HTMLPollSurveyServlet.doPost() start");
        Util.setResponseHeaderNoCache(response);
        response.setHeader("Keep-Alive", "timeout=10, max=10");
        setHtmlContentType(response);
        SurveyProxy surveyP = null;
        String surveyIdS = request.getParameter("s");
        String lang = request.getParameter("lang");
        // Respondent and invitation ids default to 0 when the r or i parameters are absent or not
        // numeric.
        long respondentIdL = Util.getRequestLongValue(request, "r", 0);
        long invitationIdL = Util.getRequestLongValue(request, "i", 0);
        // Built before the survey is known so the fallback path after the catch blocks can still
        // use it; setSurvey fills in the survey once it is found.
        RespondentInvite respondentInvite = new RespondentInvite(surveyP, respondentIdL,
            request.getParameterMap(), invitationIdL);
        boolean displayPolls = false;
        try {
            // A null language asks for the poll as stored; getPollInLanguage repeats the lookup
            // with a language code.
            surveyP = HTMLSurveyUtils.findSurvey(surveyIdS, null);
            // Thrown before surveyP is assigned a non-null value, so the fallback at the end
            // writes nothing for an unknown poll id.
            if (surveyP == null) throw new SurveyException("HTMLPollSurveyServlet.doPost(): Poll with id " +
                    surveyIdS + " not found", "survey.surveyNotFound");
            boolean isLangSpecified = !Utilities.isNullOrEmpty(lang);
            // use the primary language unless another language was requested
            boolean displayInPrimaryLang = !(!Utilities.stringEquals(lang, surveyP.getLanguageCode()) && isLangSpecified);
            lang = displayInPrimaryLang ? surveyP.getLanguageCode() : lang;
            SurveyProxy alternativeLangSurvey = displayInPrimaryLang ? surveyP : getPollInLanguage(
                surveyP, surveyIdS, lang);
            respondentInvite.setSurvey(surveyP);
            // Results-only view for the popup; no answers are processed and no form wrapper is
            // emitted, so the HTML is written directly.
            if (Util.getRequestBooleanValue(request, reportParam)) {
                writePollBox(request, response.getWriter(), surveyP, alternativeLangSurvey, lang,
                    respondentInvite, false);
                return;
            }
            if (logger.isDebugEnabled()) logger.debug("HTMLPollSurveyServlet.doPost(): "
                    + "getting respondentHandler and calling handle()");
            CookieData cookieData = new CookieData(request, response);
            String surveyStartPageUrl = Util.getSurveyUrl(request, surveyP.getSurveyId(),
                surveyP.getCustomId());
            RespondentHandler handler = new RespondentHandler(lang, surveyStartPageUrl);
            handler.setSurveyData(cookieData);
            handler.setIpAddress(request.getRemoteAddr());
            handler.setResources(Util.createPluginResources(request, response));
            // Duplicate-vote checks follow the settings of the language version being shown, not
            // of the primary poll.
            ArrayList multipleSubmissionChecks = createPreventionChecks(request, response,
                alternativeLangSurvey, invitationIdL);
            handler.handle(surveyP, request.getParameterMap(), multipleSubmissionChecks);
            // Runs after handle() so opdata_ values are added as hidden fields for the form
            // rendered next, which getSectionsHtml reads from the handler.
            addOpdataParameters(handler, request);
            // The beacon ignores the body, so nothing more is rendered once the vote has been
            // handled.
            if (Util.getRequestBooleanValue(request, simpleVoteParam)) return;
            if (logger.isDebugEnabled()) logger.debug("HTMLPollSurveyServlet.doPost(): getting page HTML");
            if (logger.isDebugEnabled()) logger.debug("HTMLPollSurveyServlet.doPost(): fromSection = " +
                    handler.getFromSection() + ", toSection = " + handler.getToSection());
            writePoll(request, response.getWriter(), surveyP, alternativeLangSurvey, respondentInvite, handler);
        } catch (SurveyException ex) {
            logger.debug("HTMLPollSurveyServlet: " + ex.getMessage());
            displayPolls = true;
        } catch (Exception ex) {
            Utilities.logError(null, ex, "HTMLPollSurveyServlet.doPost()");
            displayPolls = true;
        }
        // Fallback uses the primary poll for both arguments and includes the document.write
        // wrapper unless a JSONP callback was requested; with no poll found nothing is written.
        if (displayPolls && surveyP != null) writePollBox(request, response.getWriter(),
            surveyP, surveyP, lang, respondentInvite, true);
        if (logger.isDebugEnabled()) logger.debug("HTMLPollSurveyServlet.doPost() end.");
    }

    /**
     * A handler status of -4 renders the question sections; every other status shows the results
     * box instead.
     */
    private void writePoll(HttpServletRequest request, PrintWriter out, SurveyProxy surveyP,
            SurveyProxy alternativeLangSurvey, RespondentInvite respondentInvite, RespondentHandler handler) {
        String lang = alternativeLangSurvey.getLanguageCode();
        switch (handler.getStatus()) {
            case -4:
                String pageHtml = getSectionsHtml(request, surveyP, handler.getRespondent(), handler,
                    lang, respondentInvite);
                String callback = request.getParameter("callback");
                // Without a callback the section HTML, which may already be a document.write
                // script, is written as is; with one it is wrapped as JSONP.
                if (Utilities.isNullOrEmpty(callback)) {
                    out.write(pageHtml);
                } else {
                    out.print(wrapJsonpCallback(callback, pageHtml, request.getParameter(scriptIdParam),
                        lang));
                }
                break;
            default:
                writePollBox(request, out, surveyP, alternativeLangSurvey, lang, respondentInvite, true);
        }
    }

    /**
     * Always starts with the primary poll's style block, then the results markup; if building the
     * report throws, a localized error box takes its place so the caller still gets output.
     */
    private void writePollBox(HttpServletRequest request, PrintWriter out, SurveyProxy surveyP,
            SurveyProxy alternativeLangSurvey, String lang, RespondentInvite respondentInvite, boolean isFormIncluded) {
        String callback = request.getParameter("callback");
        boolean jsonpCall = !Utilities.isNullOrEmpty(callback);
        String pageHtml = getPollStyleHtml(surveyP);
        try {
            pageHtml += getReportHtml(request, alternativeLangSurvey, respondentInvite, lang);
        } catch (Exception ex) {
            Utilities.logError(null, ex, "HTMLPollSurveyServlet.doPost() unable to show poll results.");
            pageHtml += getErrorResultHtml(request, alternativeLangSurvey, respondentInvite, lang);
        }
        // A JSONP callback takes precedence over isFormIncluded; otherwise isFormIncluded selects
        // a document.write statement over raw HTML.
        if (jsonpCall) {
            out.print(wrapJsonpCallback(callback, pageHtml, request.getParameter(scriptIdParam), lang));
        } else {
            if (isFormIncluded) {
                out.print("document.write('" + escapeJsSingleQuotes(pageHtml) + "');");
            } else {
                out.print(pageHtml);
            }
        }
    }

    /**
     * Renders sections fromSection through toSection as a table, one row per columnCount
     * questions. Each question's validation code goes into the shared script buffer, which is
     * turned into JavaScript only when the handler reports valid input.
     */
    private String getSectionsHtml(HttpServletRequest request, SurveyProxy surveyP, Respondent respondent,
            RespondentHandler handler, String lang, RespondentInvite respondentInvite) {
        SurveyProxy langSurvey = surveyP.getSurveyByLanguage(lang);
        if (langSurvey == null) langSurvey = surveyP;
        StringBuffer script = new StringBuffer();
        TextAccumulator textAccumulator = new TextAccumulator();
        int columnCount = langSurvey.getColumnCount();
        HashMap hiddenFields = handler.getHiddenFields();
        int fromSection = handler.getFromSection();
        int toSection = handler.getToSection();
        StringBuffer formHtml = new StringBuffer();
        formHtml.append(getPollStyleHtml(surveyP));
        appendPollBoxStart(formHtml, langSurvey, null, getPollHeading(langSurvey, null, respondentInvite), true,
            respondentInvite);
        formHtml.append("<table cellpadding=0 cellspacing=0 border=0 width='100%'>");
        int sectionNo = fromSection;
        SurveySection section = null;
        int fromQ = -1;
        int toQ = -1;
        // fromQ is the first question of the first shown section and toQ the last question of the
        // last one; both stay -1 when the handler gives no section, which disables validation
        // below.
        if (fromSection > 0) {
            section = langSurvey.getSectionAt(sectionNo);
            SurveySection lastSection = langSurvey.getSectionAt(toSection);
            fromQ = section.getFromQuestion();
            toQ = lastSection.getToQuestion();
        }
        boolean validate = (toQ > 0 && toQ >= fromQ);
        int sectionTextCount = 0;
        // Section 1's leading text and title are written here, before the intro; the loop below
        // skips them for section 1 to avoid writing them twice.
        if (sectionNo == 1) {
            appendSectionText(formHtml, section, columnCount, sectionTextCount, respondentInvite);
            appendSectionTitle(formHtml, section, columnCount);
            sectionTextCount = sectionTextCount + 1;
        }
        if (fromSection == 1) {
            PipingString introPiping = langSurvey.getIntroPiping();
            if (introPiping != null && !Utilities.isNullOrEmpty(introPiping.toString())) {
                formHtml.append("<tr><td class=spaceBeforeIntro colspan=");
                formHtml.append(columnCount).append("></td></tr>");
                formHtml.append("<tr><td class=introduction align=left colspan=");
                formHtml.append(columnCount).append(">");
                String intro = PipingProcessor.processPiping(respondentInvite, introPiping);
                formHtml.append(Util.displayLineBreaks(intro));
                formHtml.append("</td></tr>");
            }
            // An intro section holds no questions to lay out, so the loop starts at the section
            // after it.
            if (section.isIntroSection()) sectionNo = sectionNo + 1;
        }
        if (validate) formHtml.append("<tr><td class=beforeFirstQuestion colspan=").append(
            columnCount).append("></td></tr>");
        while (sectionNo > 0 && sectionNo <= toSection) {
            SurveySection nextSection = langSurvey.getSectionAt(sectionNo);
            boolean isFilteredOut = handler.isFilteredOut(nextSection, respondent);
            if (logger.isDebugEnabled()) {
                logger.debug("HTMLPollSurveyServlet.getSectionsScreen() section " + sectionNo +
                    ", filtered out = " + isFilteredOut);
            }
            // Section text index 0 goes before the title; the counter then moves to 1 so later
            // text entries interleave with the questions.
            if (sectionNo != 1 && !isFilteredOut) {
                sectionTextCount = 0;
                appendSectionText(formHtml, nextSection, columnCount, sectionTextCount, respondentInvite);
                appendSectionTitle(formHtml, nextSection, columnCount);
                sectionTextCount = sectionTextCount + 1;
            }
            // Questions are shown in the handler's order for this section, while questionNo counts
            // display positions from the section's first question and is passed as the question
            // index.
            int[] questionOrder = handler.getSectionQuestionOrder(sectionNo);
            int questionNo = nextSection.getFromQuestion();
            int tableCellWidth = (100 / columnCount);
            int shownQuestionCount = 1;
            // lay the questions out in rows of columnCount cells
            for (int a = 0; a < questionOrder.length; a++) {
                formHtml.append("<tr>");
                int columnNo = 1;
                while (columnNo <= columnCount && shownQuestionCount <= questionOrder.length) {
                    String questionHtml;
                    int nextQuestionNo = questionOrder[a];
                    // Section text number k is placed before the k-th question cell;
                    // appendSectionText skips indexes the section has no text for.
                    appendSectionText(formHtml, nextSection, columnCount, sectionTextCount, respondentInvite);
                    sectionTextCount = sectionTextCount + 1;
                    formHtml.append("<td valign=top class=question");
                    formHtml.append(" width=\"").append(tableCellWidth).append("%\">");
                    questionHtml = getQuestionHtml(request, surveyP, lang, respondent, nextQuestionNo,
                                                   questionNo, script, textAccumulator, respondentInvite);
                    formHtml.append(questionHtml);
                    formHtml.append("</td>");
                    questionNo = questionNo + 1;
                    shownQuestionCount = shownQuestionCount + 1;
                    columnNo = columnNo + 1;
                    if (columnNo <= columnCount && shownQuestionCount <= questionOrder.length) {
                        a = a + 1;
                    }
                }
                if (columnNo <= columnCount && shownQuestionCount == questionOrder.length) {
                    formHtml.append("<td colspan=").append(columnCount - columnNo);
                    formHtml.append("><br></td>");
                }
                formHtml.append("</tr>");
                // After the last row, one more text entry can follow the section's final question.
                if (a == questionOrder.length - 1) {
                    appendSectionText(formHtml, nextSection, columnCount, sectionTextCount, respondentInvite);
                }
                if (shownQuestionCount < questionOrder.length) {
                    formHtml.append("<tr><td class=betweenQuestions colspan=");
                    formHtml.append(langSurvey.getColumnCount()).append("></td></tr>");
                }
            }
            sectionNo = sectionNo + 1;
        }
        formHtml.append("<tr><td class=afterLastQuestion colspan=").append(
            columnCount).append("></td></tr>");
        formHtml.append("</table>");
        formHtml.append(getHiddenInputsHtml(hiddenFields));
        StringBuffer buttons = getResultButtonsHtml(surveyP, langSurvey, respondentInvite);
        appendPollBoxEnd(formHtml, langSurvey, null, buttons.toString(), true, respondentInvite);
        String returnData;
        // Only valid handler output is turned into a script: the form as a document.write call,
        // followed by the checkFields and ranking code and the vote functions.
        if (handler.isValid()) {
            String docWriteHtml = "document.write('" + escapeJsSingleQuotes(formHtml.toString()) + "');";
            returnData = docWriteHtml;
            returnData += getPollScriptHtml(surveyP, script, textAccumulator, fromQ, toQ, lang);
            returnData += getPollScript(request, surveyP, respondentInvite, lang);
        } else {
            returnData = formHtml.toString();
        }
        // Test respondents are left out of impression counting.
        if (!handler.isTestRespondent()) sendPollImpressionEvent(surveyP);
        return returnData;
    }

    /**
     * Writes one section text entry as a full-width row; indexes beyond the section's text list,
     * and empty texts, add nothing. Piping placeholders are resolved against the invite before
     * line breaks are converted.
     */
    private void appendSectionText(StringBuffer html, SurveySection section, int columnCount,
            int sectionTextCount, RespondentInvite respondentInvite) {
        boolean sectionHasText = (section.getTextListSize() > 0 &&
                sectionTextCount < section.getTextListSize());
        if (sectionHasText) {
            PipingString pipingString = section.getPipingSectionText(sectionTextCount);
            if (pipingString != null && !Utilities.isNullOrEmpty(pipingString.toString())) {
                String pipingSectionText = PipingProcessor.processPiping(respondentInvite, pipingString);
                html.append("<tr><td class=sectionText colspan=").append(columnCount);
                html.append(">");
                html.append(Util.displayLineBreaks(pipingSectionText));
                html.append("</td></tr>");
            }
        }
    }

    /**
     * SneakyThrows lets checked exceptions escape undeclared; writePollBox catches them, while a
     * failure during getPollScript propagates up to doPost's catch blocks.
     */
    @SneakyThrows
    private String getReportHtml(HttpServletRequest request, SurveyProxy alternativeLanguageSurvey,
            RespondentInvite respondentInvite, String lang) {
        Report report;
        long reportId = alternativeLanguageSurvey.getPollReportId();
        // Polls without a configured report id cannot show results, so an exception is thrown that
        // callers turn into the error box.
        if (reportId > 0) {
            report = ReportManager.getReport(SystemGlobals.getSystemUser(), reportId, 1);
        } else {
            com.bridalix.survey.exception.SurveyException surveyException = new com.bridalix.survey.exception.SurveyException("HTMLPollSurveyServlet.getReportHTMLToInsert(): " +
                    "poll does not specify report to display.");
            surveyException.setLevel(3);
            throw surveyException;
        }
        long surveyIdValue = alternativeLanguageSurvey.getSurveyId();
        SurveyProxy langSurvey = alternativeLanguageSurvey.getSurveyByLanguage(lang);
        if (langSurvey == null) langSurvey = alternativeLanguageSurvey;
        StringBuffer html = new StringBuffer();
        boolean isFormIncluded = false;
        appendPollBoxStart(html, langSurvey, report, getPollHeading(langSurvey, report, respondentInvite),
            isFormIncluded, respondentInvite);
        html.append("<table cellpadding=0 cellspacing=0 border=0>");
        // A result type of 2 or a poll action of 3 replaces the report with the piped thank-you
        // text.
        boolean showThankYouMessage = (langSurvey.getPollResultType() == 2);
        if (langSurvey.getPollAction() == 3) showThankYouMessage = true;
        if (showThankYouMessage) {
            html.append("<tr><td valign=top class=pollThankYou").append(surveyIdValue).append(">");
            String thankYou = PipingProcessor.processPiping(respondentInvite,
                langSurvey.getThankYouPiping());
            html.append(Util.displayLineBreaks(thankYou));
            html.append("</td></tr>");
        } else {
            html.append("<tr height=\"0%\"><td height=\"0%\">");
            html.append(Util.displayLineBreaks(report.getDescription()));
            html.append("</td></tr>");
            html.append("<tr><td valign=top>");
            String systemUrl = Util.getSystemUrl(request);
            String timeRestriction = request.getParameter("tr");
            StringBuffer reportBody = ReportHtmlBuilder.buildReportHtml(langSurvey, report,
                respondentInvite, systemUrl, timeRestriction);
            html.append(reportBody);
            html.append("</td></tr>");
            // The total line is the configured text, a space and the report's respondent count,
            // for example "Total votes: 42"; it is omitted when the text is empty.
            String totalText = langSurvey.getPollTotalText();
            if (!Utilities.isNullOrEmpty(totalText)) {
                html.append("<tr><td class=pollTotal").append(surveyIdValue).append(">");
                long respondentCount = report.getDataBean().getTotalRespondentCount();
                html.append(totalText + " " + respondentCount);
                html.append("</td></tr>");
            }
        }
        html.append("</table>");
        appendPollBoxEnd(html, langSurvey, report, null, isFormIncluded, respondentInvite);
        return html.toString();
    }

    /**
     * Builds the same box layout as the results with a localized message in the content cell,
     * using the poll's own language code for the message lookup.
     */
    private String getErrorResultHtml(HttpServletRequest request, SurveyProxy alternativeLanguageSurvey,
            RespondentInvite respondentInvite, String lang) {
        SurveyProxy langSurvey = alternativeLanguageSurvey.getSurveyByLanguage(lang);
        if (langSurvey == null) langSurvey = alternativeLanguageSurvey;
        StringBuffer errorHtml = new StringBuffer();
        errorHtml.append(getPollStyleHtml(alternativeLanguageSurvey));
        String pollHeader = getPollHeading(langSurvey, null, respondentInvite);
        boolean isFormIncluded = false;
        appendPollBoxStart(errorHtml, alternativeLanguageSurvey, null, pollHeader, isFormIncluded,
                           respondentInvite);
        errorHtml.append("<table cellpadding=0 cellspacing=0 border=0><tr><td height=15></td></tr><tr>");
        errorHtml.append("  <td class=rtp_question_text align=center valign=middle>");
        errorHtml.append(Utilities.getMessage("poll.error.unableToShowResults",
            alternativeLanguageSurvey.getLanguageCode()));
        errorHtml.append("</td></tr></table>");
        appendPollBoxEnd(errorHtml, alternativeLanguageSurvey, null, null, isFormIncluded,
                         respondentInvite);
        return errorHtml.toString();
    }

    /**
     * With a start image, the image link calls the form's onsubmit handler directly and returns
     * false, so validation and voting run exactly as for the submit button. Otherwise a submit
     * input shows the piped, HTML-encoded start button text.
     */
    private StringBuffer getSubmitButtonHtml(SurveyProxy surveyP, RespondentInvite respondentInvite,
            String lang) {
        SurveyProxy langSurvey = surveyP.getSurveyByLanguage(lang);
        if (langSurvey == null) langSurvey = surveyP;
        long surveyIdLong = surveyP.getSurveyId();
        StringBuffer html = new StringBuffer();
        boolean submitImageDefined = !Utilities.isNullOrEmpty(langSurvey.getStartImage());
        String formName = "document.pollForm" + surveyIdLong;
        if (submitImageDefined) {
            html.append("<a href=\"javascript:\" onClick=\"");
            html.append("var formSubmitFunction = ").append(formName).append(".onsubmit;");
            html.append("formSubmitFunction();");
            html.append("return false;\">");
            html.append("<img alt=\"submit button\" src=\"").append(langSurvey.getStartImage());
            html.append("\" border=0></a>");
        } else {
            html.append("<input type=\"submit\" class=pollButton").append(surveyIdLong);
            html.append(" name=submitSurvey value=\"");
            String buttonText = PipingProcessor.processPiping(respondentInvite, langSurvey.getStartButtonTextPiping());
            html.append(Util.htmlEncode(buttonText));
            html.append("\" >");
        }
        return html;
    }

    /**
     * Falls back to the primary poll when no version exists for the requested language, so callers
     * always receive a poll.
     */
    private SurveyProxy getPollInLanguage(SurveyProxy surveyP, String surveyIdS, String lang) throws SurveyException {
        SurveyProxy alternativeLanguageSurvey = HTMLSurveyUtils.findSurvey(surveyIdS, lang);
        return (alternativeLanguageSurvey != null) ? alternativeLanguageSurvey : surveyP;
    }

    private void setHtmlContentType(HttpServletResponse response) {
        response.setContentType("text/html; charset=" + SystemGlobals.getCharacterEncoding());
    }

    /**
     * Returns an empty list when the poll allows multiple submissions. When the IP check is
     * switched off by the system property, a poll asking for IP prevention gets the cookie check
     * instead; the invitation check needs an invitation id above 0. Example: bits 1 and 3 set,
     * property true, invitation 0 gives only the cookie check.
     */
    private ArrayList createPreventionChecks(HttpServletRequest request, HttpServletResponse response,
            SurveyProxy survey, long invitationId) {
        ArrayList preventionChecks = new ArrayList();
        BitSet preventMethods = survey.getPreventMethods();
        if (!survey.getMultipleSubmissions()) {
            boolean disableIpCheck = Utilities.isTrue(SystemGlobals.getProperty("bridalix.survey.disableIPcheck"));
            // bit 1: ip address, bit 2: cookie, bit 3: invitation
            if (preventMethods.get(1) && !disableIpCheck) {
                preventionChecks.add(new IpMultipleRestriction(request.getRemoteAddr()));
            }
            if (preventMethods.get(2) || (preventMethods.get(1) && disableIpCheck)) {
                preventionChecks.add(new CookieMultipleRestriction(request, response));
            }
            if (preventMethods.get(3) && invitationId > 0) {
                preventionChecks.add(new InvitationMultipleRestriction(invitationId));
            }
        }
        return preventionChecks;
    }

    private String getPollDivId(long pollId) {
        return pollDivPrefix + pollId;
    }

    /**
     * Returns an empty string for question number -1 or a question the language version does not
     * have, and only then skips the display event and validation code.
     */
    @SneakyThrows
    private String getQuestionHtml(HttpServletRequest request, SurveyProxy surveyProxy, String lang,
            Respondent respondent, int questionNo, int questionIndex, StringBuffer questionScript,
            TextAccumulator textAccumulator, RespondentInvite respondentInvite) {
        SurveyProxy langSurvey = surveyProxy.getSurveyByLanguage(lang);
        if (langSurvey == null) langSurvey = surveyProxy;
        StringBuffer questionHtml = null;
        try {
            Question question = null;
            if (questionNo != -1) question = langSurvey.getQuestionAt(questionNo);
            if (question == null) { return ""; }
            sendDisplayQuestionEvent(surveyProxy, respondent, questionNo);
            String systemUrl = Util.getSystemUrl(request);
            String formName = "document.pollForm" + surveyProxy.getSurveyId();
            String questionDivId = "pollQuestionText" + surveyProxy.getSurveyId();
            // Requests coming through an /admin servlet path are flagged so the question renderer
            // can treat them as administrative.
            boolean isAdminRequest = request.getServletPath().startsWith("/admin");
            questionHtml = HTMLSurveyUtils.getQuestionHTML(langSurvey, respondent, systemUrl,
               questionNo, questionIndex, null, formName, questionDivId, respondentInvite,
               isAdminRequest, null, lang);
            // Validation code is appended to the shared buffer rather than returned, so all
            // questions end up in one checkFields function.
            HTMLSurveyUtils.appendValidationScript(questionScript, question, questionNo, textAccumulator,
                respondentInvite);
        } catch (PersistenceException ex) {
            Utilities.logError(null, ex, "HTMLRespondentHandler.getQuestionHTML()");
            // Persistence failures are logged and rethrown as a display error, which reaches
            // doPost and triggers the results-box fallback.
            throw new SurveyException("HTMLRespondentHandler.getQuestionHTML()", "survey.displayError");
        }
        return questionHtml.toString();
    }

    private void sendDisplayQuestionEvent(SurveyProxy surveyProxy, Respondent respondent, int questionNo) {
        DisplayQuestionEvent questionEvent = new DisplayQuestionEvent(null);
        questionEvent.setSurveyId(surveyProxy.getSurveyId());
        questionEvent.setQuestionNo(questionNo);
        // A missing respondent is reported as respondent id -1.
        if (respondent != null) {
            questionEvent.setRespondentId(respondent.getRespondentId());
        } else {
            questionEvent.setRespondentId(-1);
        }
        EventBusManager.instance().send(questionEvent, 0, 6, surveyProxy.getSurveyId());
    }

    private void sendPollImpressionEvent(SurveyProxy surveyP) {
        PollImpressionEvent pollImpressionEvent = new PollImpressionEvent(null);
        pollImpressionEvent.setSurveyId(surveyP.getSurveyId());
        EventBusManager.instance().send(pollImpressionEvent, 0, 11, surveyP.getSurveyId());
    }

    /**
     * The see-results link is added only when its text is non-empty and calls the popupPollResult
     * function generated by getPollScript; the submit control sits in a right-aligned cell beside
     * it.
     */
    private StringBuffer getResultButtonsHtml(SurveyProxy surveyP, SurveyProxy langSurvey,
            RespondentInvite respondentInvite) {
        String lang = langSurvey.getLanguageCode();
        long surveyIdLong = surveyP.getSurveyId();
        StringBuffer html = new StringBuffer();
        html.append("<table border=0 cellspacing=0 width=\"100%\"><tr>");
        String templateText = langSurvey.getPollSeeResultText();
        boolean showResultMessage = (templateText != null && !templateText.equals(""));
        if (showResultMessage) {
            html.append("<td class=pollSeeResult").append(surveyIdLong).append(">");
            html.append("<a href=\"javascript:popupPollResult").append(surveyIdLong);
            html.append("();\" class=pollSeeResult").append(surveyIdLong).append(">");
            html.append(templateText).append("</a></td>");
        }
        html.append("<td  align=right class=pollButton").append(surveyIdLong).append(">");
        html.append(getSubmitButtonHtml(surveyP, respondentInvite, lang));
        html.append("</td></tr></table>");
        return html;
    }

    /**
     * Each entry becomes an HTML-encoded hidden input; a null value is written as the text "null"
     * because of String.valueOf.
     */
    private StringBuffer getHiddenInputsHtml(HashMap hiddenMap) {
        StringBuffer html = new StringBuffer("");
        Iterator iter = hiddenMap.keySet().iterator();
        html.append("\n");
        while (iter.hasNext()) {
            String name = (String) iter.next();
            String value = (String) hiddenMap.get(name);
            html.append("\n<input type=hidden name=\"").append(Util.htmlEncode(String.valueOf(name)));
            html.append("\" value=\"").append(Util.htmlEncode(String.valueOf(value))).append("\">");
        }
        return html;
    }

    /**
     * Nothing is written for a null or empty title. Colour, font and background are optional,
     * while the size is always emitted in pixels, for example style="color:red;font-size:14px" for
     * a red 14 pixel title.
     */
    private void appendSectionTitle(StringBuffer html, SurveySection section, int columnCount) {
        String title = section.getTitle();
        if (title != null && !title.equals("")) {
            html.append("<tr><td class=sectionTitle colspan=").append(columnCount).append(" style=\"");
            if (section.getTitleColor() != null) {
                html.append("color:").append(section.getTitleColor()).append(";");
            }
            if (section.getTitleFont() != null) {
                html.append("font-family:").append(section.getTitleFont()).append(";");
            }
            html.append("font-size:").append(section.getTitleSize()).append("px\"");
            if (section.getTitleBgColor() != null) {
                html.append(" bgcolor=\"").append(section.getTitleBgColor()).append("\"");
            }
            html.append(">");
            html.append("<span class=sectionTitle>");
            html.append(title);
            html.append("</span></td></tr>");
        }
    }

    /**
     * Wraps the collected validation statements in checkFields plus the poll id; the statements
     * set status to false and add to errorStr, after which the function alerts the message and
     * returns false to block the vote.
     */
    private String getPollScriptHtml(SurveyProxy surveyP, StringBuffer script, TextAccumulator textAccumulator,
            int fromQuestion, int toQuestion, String lang) {
        SurveyProxy surveyP_LangVersion = surveyP.getSurveyByLanguage(lang);
        if (surveyP_LangVersion == null) surveyP_LangVersion = surveyP;
        // A first question of 0 is moved to 1 when there is a real range; a range of -1 to -1 is
        // passed on unchanged.
        if (fromQuestion == 0 && toQuestion > 0) fromQuestion = 1;
        StringBuffer html = new StringBuffer();
        html.append(HTMLSurveyUtils.getRankingScript(surveyP_LangVersion, fromQuestion, toQuestion, "document.pollForm" + surveyP.getSurveyId()));
        html.append("function checkFields").append(surveyP.getSurveyId()).append("(form) {");
        html.append("\n\tvar status = true;\n\tvar cnt = 0;\n\tvar errorStr = \"\";");
        html.append(script);
        html.append("\n\tif (status == false){\n\t\talert(errorStr);");
        html.append("\n\t\terrorStr=\"\";\n\t\tstatus=true;\n\t\treturn false;\n\t}");
        html.append("else{\n\t\treturn true;\n\t}");
        html.append("\n}\n");
        html.append(textAccumulator.getText());
        html.append("\n");
        return html.toString();
    }

    /**
     * Generates pollVote plus the poll id, which turns form elements into a query string: checked
     * checkboxes as name=true, checked radios as name=value, and every other element with an
     * encoded value. Example: checked box q1 and text q2 "a b" give "&q1=true&q2=a%20b".
     */
    private String getPollScript(HttpServletRequest request, SurveyProxy surveyProxy,
                                 RespondentInvite respondentInvite, String lang) {
        long pollId = surveyProxy.getSurveyId();
        SurveyProxy langSurvey = surveyProxy.getSurveyByLanguage(lang);
        if (langSurvey == null) langSurvey = surveyProxy;
        StringBuffer script = new StringBuffer();
        String newLine = "\n";
        script.append(newLine).append("function pollVote" + pollId + "(){");
        script.append(newLine).append("\tvar params = '';");
        script.append(newLine).append("\tvar allElements = document.pollForm" + pollId + ".elements;");
        script.append(newLine).append("\tfor (i = 0; i < allElements.length; i++){");
        script.append(newLine).append("\t\tvar element = allElements[i];");
        script.append(newLine).append("\t\tif(element.type == \"checkbox\"){");
        script.append(newLine).append("\t\t\tif(element.checked == true){");
        script.append(newLine).append("\t\t\t\tparams = params + \"&\" + element.name + \"=true\"");
        script.append(newLine).append("\t\t\t}");
        script.append(newLine).append("\t\t}else if(element.type == \"radio\"){");
        script.append(newLine).append("\t\t\tif(element.checked == true){");
        script.append(newLine).append("\t\t\t\tparams = params + \"&\" + element.name + \"=\" + element.value;");
        script.append(newLine).append("\t\t\t}");
        script.append(newLine).append("\t\t}else{");
        script.append(newLine).append("\t\t\tparams = params + \"&\" + element.name + \"=\" + encodeURIComponent(element.value);");
        script.append(newLine).append("\t\t}");
        script.append(newLine).append("\t}");
        String pollUrl = Util.getPollUrl(request, pollId, surveyProxy.getCustomId());
        script.append(newLine).append("\tvar url = \"").append(pollUrl).append("\" + params;");
        boolean displayResultsReceivedFromServer = false;
        int pollStyle = langSurvey.getPollAction();
        // Poll action 4 fetches the response through a JSONP script tag and replaces the poll box
        // with it; every other action fires an image beacon carrying the simpleVote flag.
        if (pollStyle == 4) {
            script.append(newLine).append("\tgetResponse").append(pollId);
            script.append("(url, 'replacePollContent" + pollId + "');");
        } else {
            script.append(newLine).append("\tvar img = new Image();");
            script.append(newLine).append("\turl += '&").append(simpleVoteParam).append("=true';");
            script.append(newLine).append("\tvar reportDisplayFunction = null;");
            // The chosen function is bound to the image's onerror, so it runs when the beacon
            // response fails to load as an image; for actions 2 and 3 the results are instead
            // shown from HTML built now.
            switch (pollStyle) {
                case 0:
                    script.append(newLine).append("\treportDisplayFunction = popupPollResult").append(pollId).append(";");
                    break;
                case 1:
                    script.append(newLine).append("\t\treportDisplayFunction = reloadSurveyWindow;");
                    break;
                case 2:
                    displayResultsReceivedFromServer = true;
                    script.append(newLine).append("\tif(isNetscape4()){");
                    script.append(newLine).append("\t\treportDisplayFunction = reloadSurveyWindow;");
                    script.append(newLine).append("\t}");
                    break;
                case 3:
                    displayResultsReceivedFromServer = true;
                    break;
            }
            script.append(newLine).append("\tif(reportDisplayFunction != null){");
            script.append(newLine).append("\t\timg.onerror = reportDisplayFunction;");
            script.append(newLine).append("\t}");
            script.append(newLine).append("\timg.src = url;");
        }
        // The results are rendered at page-build time and embedded as a single-quoted string, so
        // they reflect counts before this visitor's vote.
        if (displayResultsReceivedFromServer) {
            String reportHtml = escapeJsSingleQuotes(getReportHtml(request, surveyProxy, respondentInvite,
                lang));
            script.append(newLine).append("\tvar preGeneratedResultHtml = '").append(reportHtml).append("'");
            script.append(newLine).append("\treplacePollContent").append(pollId).append("(preGeneratedResultHtml);");
        }
        script.append(newLine).append("}");
        // The vote function refers to these helpers by poll-specific names, so all three are
        // emitted with every vote script.
        appendPopupResultFunction(script, request, surveyProxy);
        appendGetResponseFunction(script, pollId);
        appendReplaceContentFunction(script, pollId);
        return script.toString();
    }

    /**
     * Swaps the whole poll div's content, using document.all where present and getElementById
     * otherwise; the div id matches the one appendPollBoxStart writes.
     */
    private void appendReplaceContentFunction(StringBuffer script, long pollId) {
        String newLine = "\n";
        script.append(newLine).append("function replacePollContent").append(pollId).append("(reportResult){");
        script.append(newLine).append("\tif (document.all){");
        script.append(newLine).append("\t\tdocument.all['").append(getPollDivId(pollId)).append("'].innerHTML = reportResult;");
        script.append(newLine).append("\t}else if (document.getElementById) {");
        script.append(newLine).append("\t\tdocument.getElementById('").append(getPollDivId(pollId)).append("').innerHTML = reportResult;");
        script.append(newLine).append("\t}");
        script.append(newLine).append("}");
    }

    /**
     * The popup URL carries the report flag and the tr time restriction, so it reaches doPost's
     * results-only branch with the same time filter as the page.
     */
    private void appendPopupResultFunction(StringBuffer script, HttpServletRequest request, SurveyProxy surveyP) {
        String newLine = "\n";
        long pollId = surveyP.getSurveyId();
        String timeRestriction = request.getParameter("tr");
        StringBuffer resultUrl = new StringBuffer();
        String pollUrl = Util.getPollUrl(request, pollId, surveyP.getCustomId());
        resultUrl.append(pollUrl);
        Util.addUrlParameter(resultUrl, reportParam, "true", false);
        Util.addUrlParameter(resultUrl, "tr", timeRestriction, false);
        script.append(newLine).append("function popupPollResult").append(pollId).append("(){");
        script.append(newLine).append("\tvar resultUrl = \"" + resultUrl + "\"");
        script.append(newLine).append("\topenPollResultPopup(resultUrl)");
        script.append(newLine).append("}");
    }

    /**
     * Adds the callback parameter so doPost answers with a JSONP wrapper that invokes the named
     * function; the script-tag helper object it uses must be provided by the host page.
     */
    private void appendGetResponseFunction(StringBuffer script, long pollId) {
        script.append("function getResponse").append(pollId);
        script.append("(url, callbackMethod){ ");
        script.append("\tvar req  = url + '&").append("callback").append("=' + callbackMethod; ");
        script.append("\tbObj = new OPS_JSONscriptRequest(req);");
        script.append("\tbObj.buildScriptTag();");
        script.append("\tbObj.addScriptTag();");
        script.append("}");
    }

    /**
     * Wraps the HTML in a double-quoted string passed to the callback, removes the calling script
     * tag and shows a localized alert if either call throws. Example: callback "foo();x" is
     * reduced to "foox"; a missing script id becomes "null".
     */
    private String wrapJsonpCallback(String callbackMethod, String jsonpData, String scriptId, String lang) {
        String popupErrorMessage = Utilities.getMessage("poll.error.unableToShowResults", lang);
        // callback and script id come from the request; keep only identifier characters
        String safeCallback = callbackMethod.replaceAll("[^\\w.$]", "");
        String safeScriptId = String.valueOf(scriptId).replaceAll("[^\\w.-]", "");
        StringBuffer jsonpResponse = new StringBuffer();
        jsonpResponse.append("try { ");
        jsonpResponse.append(safeCallback).append("(\"").append(escapeJsDoubleQuotes(jsonpData)).append("\");");
        jsonpResponse.append("OPS_JSONremoveCallerScript(\"").append(safeScriptId).append("\");");
        jsonpResponse.append("} catch(error){alert(\"").append(Util.htmlEncode(popupErrorMessage)).append("\"); }");
        return jsonpResponse.toString();
    }

    /**
     * A non-empty report heading wins over the poll's piped heading; the result is never null, so
     * it can be appended as is.
     */
    private String getPollHeading(SurveyProxy alternativeLanguageSurvey, Report report,
            RespondentInvite respondentInvite) {
        String heading = null;
        if (report != null && !Utilities.isNullOrEmpty(report.getHeading())) {
            heading = report.getHeading();
        } else {
            heading = PipingProcessor.processPiping(respondentInvite, alternativeLanguageSurvey.getHeadingPiping());
        }
        if (!Utilities.isNullOrEmpty(heading)) return heading;
        return "";
    }

    /**
     * Only a fully loaded poll may supply the style; a proxy that is not loaded is rejected with
     * IllegalArgumentException, which the doPost catch blocks handle.
     */
    private String getPollStyleHtml(SurveyProxy surveyP) {
        if (!surveyP.isLoaded()) {
            throw new IllegalArgumentException("Invalid poll style. Main poll style should be used, "
                    + "not the translation style");
        }
        return "<style type=\"text/css\"><!--" + surveyP.getPollStyleText() + "--></style>";
    }

    /**
     * Opens the wrapping div, the optional form, the header and a three-column box table, leaving
     * the content cell open; every call must be followed by appendPollBoxEnd with the same
     * isFormIncluded value to close them.
     */
    private void appendPollBoxStart(StringBuffer html, SurveyProxy surveyP, Report report,
            String heading, boolean isFormIncluded, RespondentInvite respondentInvite) {
        long pollId = getPollFormId(surveyP);
        html.append("<div id=").append(getPollDivId(pollId)).append(" class=").append(getPollDivId(pollId)).append(">");
        if (isFormIncluded) {
            String formName = "document.pollForm" + pollId;
            // The form never navigates: onsubmit runs checkFields, sets the ac field to next,
            // calls pollVote and always returns false.
            html.append("<form action=\"javascript:\" name=\"pollForm").append(pollId).append("\" onsubmit=\"");
            html.append("if(checkFields").append(pollId).append("(" + formName + ")){ ");
            html.append(formName).append(".ac.value='next';");
            html.append(" pollVote").append(pollId).append("();} return false;\">");
        }
        try {
            // Header code 1 is used here and 2 for the footer in appendPollBoxEnd; a failure is
            // only logged, so the box is still drawn without the header.
            if (report != null && !Utilities.isNullOrEmpty(report.getHeader())) {
                html.append(HTMLSurveyUtils.getReportHeaderOrFooter(surveyP, report, 1,
                                                                    respondentInvite));
            } else {
                html.append(HTMLSurveyUtils.getHeaderOrFooter(surveyP, 1, respondentInvite));
            }
        } catch (SurveyException ex) {
            String logMsg = "HTMLPollSurveyServlet.appendPollBoxStart(): unable to append poll header, poll " +
                pollId + ": " + Utilities.getStackTraceAsString(ex);
            logger.warn(logMsg);
        }
        html.append("<table class=pollTable").append(pollId).append(" cellpadding=0 cellspacing=0 border=0 width=");
        html.append(surveyP.getFormWidth()).append(">");
        html.append("<tr>");
        html.append("\t<td class=pollTopLeftCorner").append(pollId).append(">");
        html.append("<div class=pollLeftCornerWidth").append(pollId).append("></div></td>");
        html.append("\t<td class=pollTop").append(pollId).append(">");
        html.append(heading);
        html.append("</td>");
        html.append("\t<td class=pollTopRightCorner").append(pollId).append(">");
        html.append("<div class=pollRightCornerWidth").append(pollId).append("></div></td>");
        html.append("</tr>");
        html.append("<tr>");
        html.append("<td class=pollSideLeft").append(pollId).append("></td>");
        html.append("<td class=pollContent").append(pollId).append(">");
    }

    /**
     * Closes the content cell, writes the bottom row with optional content such as the buttons,
     * adds the footer and then closes the form and div opened by appendPollBoxStart.
     */
    private void appendPollBoxEnd(StringBuffer html, SurveyProxy surveyP, Report report, String bottomContentHtml,
            boolean isFormIncluded, RespondentInvite respondentInvite) {
        long pollId = getPollFormId(surveyP);
        html.append("</td>");
        html.append("<td class=pollSideRight").append(pollId).append("></td>");
        html.append("</tr>");
        html.append("<tr>");
        html.append("<td class=pollBottomLeftCorner").append(pollId).append("></td>");
        html.append("<td class=pollBottom").append(pollId).append(">");
        if (bottomContentHtml != null) {
            html.append(bottomContentHtml);
        }
        html.append("</td>");
        html.append("<td class=pollBottomRightCorner").append(pollId).append("></td>");
        html.append("</tr>");
        html.append("</table>");
        try {
            if (report != null && !Utilities.isNullOrEmpty(report.getHeader())) {
                html.append(HTMLSurveyUtils.getReportHeaderOrFooter(surveyP, report, 2,
                                                                    respondentInvite));
            } else {
                html.append(HTMLSurveyUtils.getHeaderOrFooter(surveyP, 2, respondentInvite));
            }
        } catch (SurveyException ex) {
            String logMsg = "HTMLPollSurveyServlet.appendPollBoxEnd(): unable to append poll footer. " +
                "Poll " + pollId + ": " + Utilities.getStackTraceAsString(ex);
            logger.warn(logMsg);
        }
        if (isFormIncluded) {
            html.append("</form>");
        }
        html.append("</div>");
    }

    /**
     * Proxies that are not loaded take their id from getSurveyIdValue, so the form, div and class
     * names stay consistent for them.
     */
    private long getPollFormId(SurveyProxy surveyP) {
        long pollId = surveyP.getSurveyId();
        if (!surveyP.isLoaded()) pollId = surveyP.getSurveyIdValue();
        return pollId;
    }

    /**
     * Removes line breaks and backslash-escapes single quotes so the HTML fits in a single-quoted
     * JavaScript string; for example "it's" becomes "it\'s".
     */
    private String escapeJsSingleQuotes(String htmlContent) {
        String result = htmlContent.replaceAll("[\n\r]", "");
        result = result.replaceAll("'", "\\\\'");
        return result;
    }

    /**
     * Same as escapeJsSingleQuotes but for double-quoted strings, as used by the JSONP wrapper.
     */
    private String escapeJsDoubleQuotes(String htmlContent) {
        String result = htmlContent.replaceAll("[\n\r]", "");
        result = result.replaceAll("\"", "\\\\\"");
        return result;
    }

    /**
     * Carries every request parameter and request attribute whose name starts with opdata_ into
     * the handler's hidden fields, parameters first and attributes after them.
     */
    private void addOpdataParameters(RespondentHandler respondentHandler, HttpServletRequest request) {
        Map parameterMap = request.getParameterMap();
        Iterator it = parameterMap.keySet().iterator();
        while (it.hasNext()) {
            String paramName = (String) it.next();
            if (paramName.startsWith("opdata_")) {
                respondentHandler.addHiddenField(paramName, Utilities.getParameter(parameterMap, paramName));
            }
        }
        Enumeration e = request.getAttributeNames();
        while (e.hasMoreElements()) {
            String paramName = (String) e.nextElement();
            if (paramName.startsWith("opdata_")) {
                respondentHandler.addHiddenField(paramName, (String) request.getAttribute(paramName));
            }
        }
    }
}
