/*
 * Serves a poll as generated markup and script: each GET or POST looks up a survey by key, picks a
 * language variant, and either writes the results at once or runs the submitted answers through a
 * ResponseProcessor and then renders the poll. Rendering builds the output in StringBuffers from
 * an opening block (appendPollOpen), per-page piping text, page scripts and question cells laid
 * out in rows, and a closing block (appendPollClose) called with the same visibility flag. Results
 * come from createPluginResources, with a fallback message when that fails. Output is written raw,
 * wrapped by htmlEncode, or wrapped by buildSurveyLink when an output parameter is present.
 * Question views and poll impressions are sent as events through EventBusManager during rendering.
 */
package com.bridalix.survey.view.survey;

import app.errors.DataAccessException;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyPage;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.RequestContext;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.DisplayQuestionEvent;
import com.bridalix.survey.event.events.PollImpressionEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import error.CodedException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that renders a poll survey as HTML or script output.
 */
public final class HTMLPollSurveyServlet extends HttpServlet {

    private static final String pollFormName = "pollForm";
    /**
     * Shared by all requests; most debug calls below are guarded by isDebugEnabled, so their
     * message strings are only built when debug logging is on.
     */
    private static final Logger logger = Logger.getLogger(I.I_2.I(393614));
    private static final String SIMPLE_VOTE_PARAM = "simpleVote";
    private static final String REPORT_PARAM = "report";
    private static final String POLL_DIV_ID = "pollDiv";
    private static final String SCRIPT_ID_PARAM = "scriptId";


    /**
     * Handles GET.
     * @param request the request object.
     * @param response the response object.
     * @exception ServletException if something went wrong in a servlet.
     * @exception IOException if a read/write exception occurs.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST take the same path, so a poll can be loaded by a plain link or script
        // include as well as by a form submission.
        doPost(request, response);
    }


    /**
     * Handles POST. Processes the poll request and writes the poll, the
     * results or an error output to the response.
     * @param request the request object.
     * @param response the response object.
     * @exception ServletException if something went wrong in a servlet.
     * @exception IOException if a read/write exception occurs.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (logger.isDebugEnabled()) logger.debug(I.I_2.I(523561));
        // The no-cache headers and content type are set before anything is written, because once
        // the writer has been obtained and flushed, header changes no longer reach the client.
        Util.setResponseHeaderNoCache(response);
        response.setHeader(I.I_2.I(538500), I.I_2.I(538511));
        setContentTypeWithCharset(response);
        Survey survey = null;
        String surveyKey = request.getParameter(I.I_2.I(529263));
        String language = request.getParameter(I.I_2.I(526253));
        long respondentId = Util.getRequestLongValue(request, I.I_2.I(523846), 0L);
        long invitationId = Util.getRequestLongValue(request, I.I_2.I(526251), 0L);
        // The context is built before the survey is known and outside the try, so the error output
        // at the end of doPost can still use it; the survey is attached later with setSurvey.
        RequestContext context = new RequestContext(survey, respondentId, request.getParameterMap(), invitationId);
        boolean showError = false;
        try {
            // A null language asks for the survey without a language variant; when nothing is
            // found the SurveyException below lands in the first catch, and because survey is
            // still null no output is written at all.
            survey = AnswerKeys.findSurvey(surveyKey, null);
            if (survey == null) throw new SurveyException(I.I_2.I(538530) + surveyKey + I.I_2.I(376362), I.I_2.I(108884));
            // useDefaultLanguage is true when no language was sent or when it matches the survey
            // default. Example: default "en", request "fr" gives resolveLanguage true and
            // isSameLanguage false, so useDefaultLanguage is false, language stays "fr" and
            // resolveSurvey is asked for the French variant; an empty language gives
            // useDefaultLanguage true and the default language.
            boolean resolveLanguage = !Utilities.isNullOrEmpty(language);
            boolean useDefaultLanguage = !(!Utilities.isSameLanguage(language, survey.getDefaultLanguage()) && resolveLanguage);
            language = (useDefaultLanguage) ? survey.getDefaultLanguage() : language;
            Survey sessionSurvey = useDefaultLanguage ? survey : resolveSurvey(survey, surveyKey, language);
            // The context keeps the base survey, not the language variant, so piping rendered
            // later works on the base survey even when sessionSurvey is in another language.
            context.setSurvey(survey);
            // This flag skips answer processing and writes only the results, unencoded.
            // appendUrlInfo builds its URL with this same parameter name, so the link it emits
            // comes back through this branch.
            if (Util.getRequestBooleanValue(request, I.I_2.I(532739))) {
                writeResponse(request, response.getWriter(), survey, sessionSurvey, language, context, false);
                return;
            }
            if (logger.isDebugEnabled()) logger.debug(I.I_2.I(538576));
            // The cookie accessor wraps both request and response and is registered as the
            // processor's listener, so the processor can read and set cookies while handling the
            // answers.
            ServletCookieAccessor cookieAccessor = new ServletCookieAccessor(request, response);
            String systemUrl = Util.getSurveyUrl(request, survey.getSurveyId(), survey.getBaseUrl());
            ResponseProcessor processor = new ResponseProcessor(language, systemUrl);
            processor.setListener(cookieAccessor);
            processor.setLanguage(request.getRemoteAddr());
            processor.setParameters(Util.createPluginResources(request, response));
            // Listeners are chosen from the access flags of the language variant, while
            // processRequest below runs against the base survey.
            ArrayList listeners = createListeners(request, response, sessionSurvey, invitationId);
            processor.processRequest(survey, request.getParameterMap(), listeners);
            // Copying runs after processRequest, so the prefixed request parameters and attributes
            // are added to whatever the processor stored itself; buildParameterHtml later writes
            // all of them out as fields.
            copyRequestParameters(processor, request);
            // With this flag the answers have been processed but nothing is written, so the
            // response body stays empty.
            if (Util.getRequestBooleanValue(request, I.I_2.I(538655))) {
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(I.I_2.I(538666));
                logger.debug(I.I_2.I(538716) + processor.getStepIndex() + I.I_2.I(538763) + processor.getPageIndex());
            }
            // Any exception thrown while rendering, including a missing report raised from
            // buildScript, falls into the catches below and turns into the error output.
            writeSurvey(request, response.getWriter(), survey, sessionSurvey, context, processor);
        } catch (SurveyException surveyException) {
            logger.debug(I.I_2.I(538778) + surveyException.getMessage());
            showError = true;
        } catch (Exception exception) {
            Utilities.logError(null, exception, I.I_2.I(538802));
            showError = true;
        }
        // Error output is written only when the survey lookup succeeded; it uses the base survey
        // as both survey and language variant. This call is outside the try, so an exception from
        // writeResponse, such as the one buildRespondentCount raises for an inactive survey,
        // leaves doPost.
        if (showError && survey != null)
            writeResponse(request, response.getWriter(), survey, survey, language, context, true);
        if (logger.isDebugEnabled()) {
            logger.debug(I.I_2.I(538833));
        }
    }


    /**
     * Writes the processed poll to the output.
     * @param request the request object.
     * @param writer the output writer.
     * @param survey the Survey object.
     * @param sessionSurvey the Survey object for the selected language.
     * @param context the request context.
     * @param processor the ResponseProcessor instance.
     * @throws SurveyException on survey errors.
     * @throws Exception on rendering errors.
     */
    private void writeSurvey(HttpServletRequest request, PrintWriter writer, Survey survey, Survey sessionSurvey, RequestContext context, ResponseProcessor processor) throws SurveyException, Exception {
        // The language is taken from the language variant itself rather than from the request
        // parameter, so a variant that fell back to the base survey renders in the default
        // language.
        String language = sessionSurvey.getDefaultLanguage();
        // Only result code -4 renders the poll; every other code from the processor shows the
        // results, HTML-encoded.
        switch (processor.getResultCode()) {
            case -4:
                String pollText = buildPollHtml(request, survey, processor.getRespondent(), processor, language, context);
                String outputParam = request.getParameter(I.I_2.I(532622));
                // Without an output parameter the poll text is written as is; with one it is
                // wrapped by buildSurveyLink together with the function name parameter, the same
                // wrapping writeResponse uses.
                if (Utilities.isNullOrEmpty(outputParam)) {
                    writer.write(pollText);
                } else {
                    String funcName = request.getParameter(I.I_2.I(538491));
                    writer.print(buildSurveyLink(outputParam, pollText, funcName, language));
                }
                break;
            default:
                writeResponse(request, writer, survey, sessionSurvey, language, context, true);
                break;
        }
    }


    /**
     * Writes the result output to the browser, falling back to a plain
     * message if the results can not be rendered.
     * @param request the request object.
     * @param writer the output writer.
     * @param survey the Survey object.
     * @param sessionSurvey the Survey object for the selected language.
     * @param language the survey language.
     * @param context the request context.
     * @param isEncoded whether the output should be encoded.
     */
    private void writeResponse(HttpServletRequest request, PrintWriter writer, Survey survey, Survey sessionSurvey, String language, RequestContext context, boolean isEncoded) {
        String outputParam = request.getParameter(I.I_2.I(532622));
        boolean hasOutputParam = !Utilities.isNullOrEmpty(outputParam);
        // NB: sessionSurvey may be in another language see language param
        String scriptHtml = buildRespondentCount(survey);
        try {
            // If createPluginResources throws, the += is never completed, so scriptHtml still
            // holds only the respondent count and the fallback text is appended to it instead of
            // partial results.
            scriptHtml += createPluginResources(request, sessionSurvey, context, language);
        } catch (Exception ex) {
            Utilities.logError(null, ex, I.I_2.I(538431));
            scriptHtml += buildFallbackHtml(request, sessionSurvey, context, language);
        }
        // Three output forms: wrapped for the named output target, encoded between fixed prefix
        // and suffix, or raw. writeSurvey and the error path pass isEncoded true; the results-only
        // flag in doPost passes false.
        if (hasOutputParam) {
            String funcName = request.getParameter(I.I_2.I(538491));
            writer.print(buildSurveyLink(outputParam, scriptHtml, funcName, language));
        } else if (isEncoded) {
            writer.print(I.I_2.I(538414) + htmlEncode(scriptHtml) + I.I_2.I(360169));
        } else {
            writer.print(scriptHtml);
        }
    }


    /**
     * Renders the poll for the pages of the current step.
     * @param request the request object.
     * @param survey the Survey object.
     * @param respondent the Respondent object.
     * @param processor the ResponseProcessor instance.
     * @param language the survey language.
     * @param context the RequestContext object.
     * @return the rendered poll HTML.
     * @throws Exception on rendering errors.
     */
    private String buildPollHtml(HttpServletRequest request, Survey survey, Respondent respondent, ResponseProcessor processor, String language, RequestContext context) throws Exception {
        // Every helper falls back to the base survey when no variant exists for the language, so a
        // missing translation renders the default text instead of failing.
        Survey languageSurvey = survey.getSurveyForLanguage(language);
        if (languageSurvey == null) languageSurvey = survey;
        StringBuffer questionIds = new StringBuffer();
        DedupeTextBuffer dedupeBuffer = new DedupeTextBuffer();
        int pageCount = languageSurvey.getPageCount();
        HashMap parameters = processor.getParameters();
        // The processor's step index is the first page to render and its page index the last. When
        // the step index is zero or less, no page is looked up, both question ids stay -1 and the
        // page loop below renders no questions.
        int pageIndex = processor.getStepIndex();
        int endPageIndex = processor.getPageIndex();
        StringBuffer pollButtonHtml = new StringBuffer();
        pollButtonHtml.append(buildRespondentCount(survey));
        String systemUrl = resolveSystemUrl(languageSurvey, null, context);
        survey.getSurveyId();
        // isVisible is true here and also for appendPollClose below, so the form part opened here
        // is the one closed there.
        appendPollOpen(pollButtonHtml, languageSurvey, null, systemUrl, true, context);
        pollButtonHtml.append(I.I_2.I(537998));
        int startQuestionId = -1;
        int endQuestionId = -1;
        SurveyPage startPage = null;
        if (pageIndex > 0) {
            startPage = languageSurvey.getPage(pageIndex);
            SurveyPage endPage = languageSurvey.getPage(endPageIndex);
            startQuestionId = startPage.getStartIndex();
            endQuestionId = endPage.getEndIndex();
        }
        // Bounded only when both ids were set from pages and the range is not reversed. Example:
        // start page starting at question 5 and end page ending at 9 gives true; the -1 defaults
        // give false.
        boolean isBoundedQuestions = (endQuestionId > 0 && endQuestionId >= startQuestionId);

        int pipingIndex = 0;
        // Page 1 gets its first piping text (index 0) and its script before the loop, so the loop
        // skips that header for page 1, and pipingIndex moves on to 1 for its question cells.
        if (pageIndex == 1) {
            appendPipingText(pollButtonHtml, startPage, pageCount, pipingIndex, context);
            appendParameterMap(pollButtonHtml, startPage, pageCount);
            pipingIndex++;
        }
        if (pageIndex == 1) {
            // The survey-level piping text is written only on the first step, after page 1's
            // header and before any questions.
            PipingString pipingString = languageSurvey.getPiping();
            if (pipingString != null && !Utilities.isNullOrEmpty(pipingString.toString())) {
                pollButtonHtml.append(I.I_2.I(538056));
                pollButtonHtml.append(pageCount).append(I.I_2.I(538096));
                pollButtonHtml.append(I.I_2.I(538108));
                pollButtonHtml.append(pageCount).append(I.I_2.I(2875));
                String renderedText = PipingRenderer.render(context, pipingString);
                pollButtonHtml.append(Util.displayLineBreaks(renderedText));
                pollButtonHtml.append(I.I_2.I(396475));
            }
            // When the first page is marked skipped, the loop starts at page 2, which then gets
            // its own header inside the loop because the page-1 check does not apply to it.
            if (startPage.isSkipped()) pageIndex++;
        }
        if (isBoundedQuestions) {
            pollButtonHtml.append(I.I_2.I(538155)).append(pageCount).append(I.I_2.I(538096));
        }

        // The pageNo > 0 guard stops the loop when the step index is zero or negative; pages are
        // rendered in order up to and including endPageIndex.
        for (int pageNo = pageIndex; pageNo > 0 && pageNo <= endPageIndex; pageNo++) {
            SurveyPage currentPage = languageSurvey.getPage(pageNo);
            boolean isComplete = processor.isPageComplete(currentPage, respondent);
            if (logger.isDebugEnabled()) logger.debug(I.I_2.I(538198) + pageNo + I.I_2.I(538249) + isComplete);
            // NB: page 1 already had its header appended above
            if (pageNo != 1 && !isComplete) {
                pipingIndex = 0;
                appendPipingText(pollButtonHtml, currentPage, pageCount, pipingIndex, context);
                appendParameterMap(pollButtonHtml, currentPage, pageCount);
                pipingIndex++;
            }
            int[] indexes = processor.getQuestionIndexes(pageNo);
            int index = currentPage.getStartIndex();
            // Integer division spreads the cells over the row: 3 columns give 33 per cell, 4 give
            // 25.
            int colCount = 100 / pageCount;
            // totalCount is one more than the number of questions written so far on this page; the
            // row loop stops when it passes indexes.length.
            int totalCount = 1;
            // The outer loop starts a row and the inner loop fills its columns. questionPos is
            // advanced inside the inner loop for every cell but the last in a row, and the outer
            // for statement advances it once more. Example with 5 questions and 2 columns: rows
            // hold questions 0-1, 2-3 and 4.
            for (int questionPos = 0; questionPos < indexes.length; questionPos++) {
                pollButtonHtml.append(I.I_2.I(393796));
                int colIndex;
                // go across per column
                for (colIndex = 1; colIndex <= pageCount && totalCount <= indexes.length; colIndex++) {
                    int questionIndex = indexes[questionPos];
                    appendPipingText(pollButtonHtml, currentPage, pageCount, pipingIndex, context);
                    pipingIndex++;
                    pollButtonHtml.append(I.I_2.I(538267)).append(colCount).append(I.I_2.I(538305));
                    // questionIndex is the question id from the processor, while index counts up
                    // from the page's start index and is passed as the question number shown for
                    // that cell.
                    pollButtonHtml.append(getQuestionAttributes(request, survey, language, respondent, questionIndex, index, questionIds, dedupeBuffer, context));
                    pollButtonHtml.append(I.I_2.I(263820));
                    index++;
                    totalCount++;
                    if (colIndex < pageCount && totalCount <= indexes.length) questionPos++;
                }
                // NB: fill the remaining columns of the last row
                if (colIndex <= pageCount && totalCount == indexes.length) {
                    pollButtonHtml.append(I.I_2.I(538309)).append(pageCount - colIndex);
                    pollButtonHtml.append(I.I_2.I(538322));
                }
                // NB: close row
                pollButtonHtml.append(I.I_2.I(393811));
                // NB: add piping text at end
                if (questionPos == indexes.length - 1) {
                    appendPipingText(pollButtonHtml, currentPage, pageCount, pipingIndex, context);
                }
                // The row separator is written only while at least two questions remain. With 5
                // questions in 2 columns it follows row 1 (totalCount 3) but not row 2 (totalCount
                // 5).
                if (totalCount < indexes.length) {
                    pollButtonHtml.append(I.I_2.I(538333));
                    pollButtonHtml.append(languageSurvey.getPageCount()).append(I.I_2.I(538096));
                }
            }
        }
        pollButtonHtml.append(I.I_2.I(538373)).append(pageCount).append(I.I_2.I(538096));
        pollButtonHtml.append(I.I_2.I(395099));
        // Processor parameters, including those copied from the request, are written into the poll
        // as fields so they come back with the next submission.
        String parameterHtml = buildParameterHtml(parameters).toString();
        pollButtonHtml.append(parameterHtml);
        String surveyHeaderHtml = buildSurveyHeader(survey, languageSurvey, context).toString();
        appendPollClose(pollButtonHtml, languageSurvey, null, surveyHeaderHtml, true, context);
        String pollHtml;
        // A finished processor gets the encoded poll plus the submit part and the script;
        // otherwise the raw markup is returned. buildScript may call createPluginResources, so a
        // survey without a report makes this step throw.
        if (processor.isFinished()) {
            pollHtml = I.I_2.I(538414) + htmlEncode(pollButtonHtml.toString()) + I.I_2.I(360169);
            pollHtml += buildPollUrl(survey, questionIds, dedupeBuffer, startQuestionId, endQuestionId, language);
            pollHtml += buildScript(request, survey, context, language);
        } else {
            pollHtml = pollButtonHtml.toString();
        }
        // The impression event is sent for every valid request, whether the processor finished or
        // not, and only after the markup has been built without error.
        boolean isPassivePollImpression = !processor.isInvalid();
        if (isPassivePollImpression) sendImpressionEvent(survey);
        return pollHtml;
    }


    /**
     * Renders piping text into output.
     * @param buffer the output buffer.
     * @param page the SurveyPage object.
     * @param pageCount the number of columns.
     * @param pipingIndex the index in page of the piping text.
     * @param context the request context.
     */
    private void appendPipingText(StringBuffer buffer, SurveyPage page, int pageCount, int pipingIndex, RequestContext context) {
        // The bounds check lets callers pass a running index without checking it; indexes past the
        // page's piping count, and null or empty texts, add nothing.
        boolean hasPipingText = (page.getPipingCount() > 0 && pipingIndex < page.getPipingCount());
        if (hasPipingText) {
            PipingString pipingText = page.getPipingText(pipingIndex);
            if (pipingText != null && !Utilities.isNullOrEmpty(pipingText.toString())) {
                String renderedText = PipingRenderer.render(context, pipingText);
                renderedText = Util.displayLineBreaks(renderedText);
                buffer.append(I.I_2.I(537963)).append(pageCount);
                buffer.append(I.I_2.I(2875));
                buffer.append(renderedText);
                buffer.append(I.I_2.I(396475));
            }
        }
    }


    /**
     * Renders the poll results from the survey report.
     * @param request the request object.
     * @param survey the Survey object.
     * @param context the request context.
     * @param language the survey language.
     * @return the rendered HTML.
     * @throws CodedException when no report exists.
     * @throws Exception on rendering errors.
     */
    private String createPluginResources(HttpServletRequest request, Survey survey, RequestContext context, String language) throws Exception {
        // A survey without a report id cannot show results; the CodedException reaches
        // writeResponse, which writes the fallback text, or leaves buildScript and buildPollHtml
        // so doPost writes the error output.
        if (survey.getReportId() <= 0L) {
            CodedException ce = new CodedException(I.I_2.I(536619));
            ce.setSeverity(3);
            throw ce;
        }
        ReportContext reportContext = ReportManager.getReport(SystemGlobals.getFileSender(), survey.getReportId(), 1);
        // The survey id, not the report id, is used for the element ids below, so these elements
        // match those from the poll rendering.
        long reportId = survey.getSurveyId();
        Survey languageSurvey = survey.getSurveyForLanguage(language);
        if (languageSurvey == null) languageSurvey = survey;
        StringBuffer pollButtonHtml = new StringBuffer();
        boolean isVisible = false;
        // isVisible is false for both open and close, so the results are not wrapped in the form
        // part.
        appendPollOpen(pollButtonHtml, languageSurvey, reportContext, resolveSystemUrl(languageSurvey, reportContext, context), isVisible, context);
        pollButtonHtml.append(I.I_2.I(399104));
        // Poll type 2 or result mode 3 shows the survey body text instead of the report; otherwise
        // the question text, the rendered report and, when a report title exists, that title
        // followed by the total respondent count are shown.
        boolean isPoll = languageSurvey.getPollType() == 2;
        if (languageSurvey.getResultMode() == 3) isPoll = true;
        if (isPoll) {
            pollButtonHtml.append(I.I_2.I(536707)).append(reportId).append(I.I_2.I(2875));
            pollButtonHtml.append(Util.displayLineBreaks(PipingRenderer.render(context, languageSurvey.getBodyText())));
            pollButtonHtml.append(I.I_2.I(396475));
        } else {
            pollButtonHtml.append(I.I_2.I(536745));
            pollButtonHtml.append(Util.displayLineBreaks(reportContext.getAllQuestionsText()));
            pollButtonHtml.append(I.I_2.I(396475));
            pollButtonHtml.append(I.I_2.I(536778));
            // The report renderer gets the system URL and the same request parameter that
            // appendUrlInfo copies into the results URL.
            pollButtonHtml.append(ReportRenderer.render(languageSurvey, reportContext, context, Util.getSystemUrl(request), request.getParameter(I.I_2.I(523878))));
            pollButtonHtml.append(I.I_2.I(396475));
            String reportTitle = languageSurvey.getReportTitle();
            if (!Utilities.isNullOrEmpty(reportTitle)) {
                pollButtonHtml.append(I.I_2.I(536798)).append(reportId).append(I.I_2.I(2875));
                reportTitle += I.I_2.I(507938) + reportContext.getDataBean().getTotalRespondentCount();
                pollButtonHtml.append(reportTitle);
                pollButtonHtml.append(I.I_2.I(396475));
            }
        }
        pollButtonHtml.append(I.I_2.I(395099));
        appendPollClose(pollButtonHtml, languageSurvey, reportContext, null, isVisible, context);
        return pollButtonHtml.toString();
    }


    /**
     * Creates the output shown when the results can not be rendered.
     * @param request the request object.
     * @param survey the Survey object.
     * @param context the request context.
     * @param language the survey language.
     * @return the fallback HTML.
     */
    private String buildFallbackHtml(HttpServletRequest request, Survey survey, RequestContext context, String language) {
        // The language variant is used only to resolve the home URL; the open and close blocks use
        // the survey passed in, and the message is formatted with its default language.
        Survey languageSurvey = survey.getSurveyForLanguage(language);
        if (languageSurvey == null) languageSurvey = survey;
        StringBuffer pollButtonHtml = new StringBuffer();
        pollButtonHtml.append(buildRespondentCount(survey));
        String systemUrl = resolveSystemUrl(languageSurvey, null, context);
        boolean isVisible = false;
        appendPollOpen(pollButtonHtml, survey, null, systemUrl, isVisible, context);
        pollButtonHtml.append(I.I_2.I(536484));
        pollButtonHtml.append(I.I_2.I(536561));
        // The same format string and language argument are used for the alternative message in
        // buildSurveyLink.
        pollButtonHtml.append(Utilities.format(I.I_2.I(532453), survey.getDefaultLanguage()));
        pollButtonHtml.append(I.I_2.I(253619));
        appendPollClose(pollButtonHtml, survey, null, null, isVisible, context);
        return pollButtonHtml.toString();
    }


    /**
     * Creates the notice and message section of the poll.
     * @param survey the Survey object.
     * @param languageSurvey a language variation of the survey.
     * @param context the request context (for piping).
     * @return the rendered HTML.
     */
    private StringBuffer buildSurveyHeader(Survey survey, Survey languageSurvey, RequestContext context) {
        // The message is built in the variant's own default language, so buildMessageHtml finds
        // the same variant again.
        String language = languageSurvey.getDefaultLanguage();
        long reportId = survey.getSurveyId();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(I.I_2.I(536307));
        String noticeText = languageSurvey.getNoticeText();
        // The notice section is written only for a non-empty notice text; the message section
        // after it is always written.
        if (noticeText != null && !noticeText.equals("")) {
            stringBuffer.append(I.I_2.I(536355)).append(reportId).append(I.I_2.I(2875));
            stringBuffer.append(I.I_2.I(536379)).append(reportId);
            stringBuffer.append(I.I_2.I(536415)).append(reportId).append(I.I_2.I(2875));
            stringBuffer.append(noticeText).append(I.I_2.I(536440));
        }
        stringBuffer.append(I.I_2.I(536450)).append(reportId).append(I.I_2.I(2875));
        stringBuffer.append(buildMessageHtml(survey, context, language));
        stringBuffer.append(I.I_2.I(253619));
        return stringBuffer;
    }


    /**
     * Resolves the Survey object for the given language.
     * @param survey the current Survey object.
     * @param surveyKey the survey key.
     * @param language the language.
     * @return the Survey for the language, or the given survey if none is found.
     * @throws SurveyException when the survey can not be looked up.
     */
    private Survey resolveSurvey(Survey survey, String surveyKey, String language) throws SurveyException {
        // Looks the survey key up again with the language; a missing variant yields the base
        // survey, so callers never receive null from here.
        Survey sessionSurvey = AnswerKeys.findSurvey(surveyKey, language);
        if (sessionSurvey == null) sessionSurvey = survey;
        return sessionSurvey;
    }


    /**
     * Sets content type and character encoding.
     * @param response the response object.
     */
    private void setContentTypeWithCharset(HttpServletResponse response) {
        // The content type carries the configured character encoding, so the client decodes the
        // written text with the same charset the writer uses.
        response.setContentType(I.I_2.I(404875) + SystemGlobals.getCharacterEncoding());
    }


    /**
     * Creates the response listeners enabled by the survey's access flags.
     * No listeners are created for a restricted survey.
     * @param request the request object.
     * @param response the response object.
     * @param survey the Survey object.
     * @param invitationId the invitation id.
     * @return the listeners list.
     */
    private ArrayList createListeners(HttpServletRequest request, HttpServletResponse response, Survey survey, long invitationId) {
        // The list is empty for a restricted survey; otherwise access flag bits 1, 2 and 3 each
        // add one listener, and bit 3 only when the request carries a positive invitation id.
        ArrayList listeners = new ArrayList();
        BitSet accessFlags = survey.getAccessFlags();
        if (!survey.isRestricted()) {
            if (accessFlags.get(1)) {
                listeners.add(new SurveyRecordHandler(request.getRemoteAddr()));
            }
            if (accessFlags.get(2)) {
                listeners.add(new RequestFilter(request, response));
            }
            if (accessFlags.get(3) && invitationId > 0L) {
                listeners.add(new InvitationGate(invitationId));
            }
        }
        return listeners;
    }


    /**
     * Builds the element id used for the given survey id.
     * @param surveyId the survey id.
     * @return the id attribute.
     */
    private String getIdAttribute(long surveyId) {
        // appendPollOpen and appendTrailer both build ids through here, so the script written by
        // appendTrailer refers to the elements written by appendPollOpen.
        return I.I_2.I(534584) + surveyId;
    }


    /**
     * Renders a single question of the poll and records it in the
     * question id buffer.
     * @param request the request object.
     * @param survey the Survey object.
     * @param language the current language for the survey.
     * @param respondent the Respondent object (may be null).
     * @param index the question id.
     * @param questionNo the question number.
     * @param idBuffer the output buffer for question ids.
     * @param dedupeBuffer the DedupeTextBuffer instance.
     * @param context the request context.
     * @return the rendered question, or an empty string if there is no such question.
     * @throws SurveyException when a database exception occurs.
     */
    private String getQuestionAttributes(HttpServletRequest request, Survey survey, String language, Respondent respondent, int index, int questionNo, StringBuffer idBuffer, DedupeTextBuffer dedupeBuffer, RequestContext context) throws SurveyException {
        Survey languageSurvey = survey.getSurveyForLanguage(language);
        if (languageSurvey == null) languageSurvey = survey;
        StringBuffer titleBuffer;
        try {
            Question question = null;
            // An index of -1 or an id with no question yields an empty string, so the caller adds
            // an empty cell instead of failing.
            if (index != -1) question = languageSurvey.getQuestion(index);
            if (question == null) return "";
            // NB: record a view event for the question
            sendDisplayEvent(survey, respondent, index);
            // The element name is a fixed prefix plus the survey id, the same prefix used by
            // buildMessageHtml, appendPollOpen and buildPollUrl, so all of them address the same
            // poll.
            titleBuffer = AnswerKeys.buildQuestionHtml(languageSurvey, respondent, Util.getSystemUrl(request), index, questionNo, null, I.I_2.I(531858) + survey.getSurveyId(), I.I_2.I(534507) + survey.getSurveyId(), context);
            // Records the rendered question in the id buffer and the dedupe buffer; buildPollUrl
            // writes both out later.
            AnswerKeys.appendQuestion(idBuffer, question, index, dedupeBuffer, context);
        } catch (DataAccessException dataAccessException) {
            Utilities.logError(null, dataAccessException, I.I_2.I(534524));
            // Database failures are logged and rethrown as a SurveyException, which doPost catches
            // and answers with the error output.
            throw new SurveyException(I.I_2.I(534524), I.I_2.I(534564));
        }
        return titleBuffer.toString();
    }


    /**
     * Notifies the question view event.
     * @param survey the Survey object.
     * @param respondent the Respondent object.
     * @param sequentialIndex the question index.
     */
    private void sendDisplayEvent(Survey survey, Respondent respondent, int sequentialIndex) {
        DisplayQuestionEvent event = new DisplayQuestionEvent(null);
        event.setSurveyId(survey.getSurveyId());
        event.setQuestionNo(sequentialIndex);
        if (respondent != null) {
            event.setRespondentId(respondent.getRespondentId());
        } else {
            // Anonymous views with no respondent are sent with respondent id -1.
            event.setRespondentId(-1L);
        }
        EventBusManager.instance().send(event, 0, 6, survey.getSurveyId());
    }


    /**
     * Notifies the poll impression event.
     * @param survey the Survey object.
     */
    private void sendImpressionEvent(Survey survey) {
        PollImpressionEvent event = new PollImpressionEvent(null);
        event.setSurveyId(survey.getSurveyId());
        EventBusManager.instance().send(event, 0, 11, survey.getSurveyId());
    }


    /**
     * Creates the link or the thanks message of the poll.
     * @param survey the Survey object.
     * @param context the request context (for piping).
     * @param language the survey language.
     * @return the rendered HTML.
     */
    private StringBuffer buildMessageHtml(Survey survey, RequestContext context, String language) {
        Survey languageSurvey = survey.getSurveyForLanguage(language);
        if (languageSurvey == null) languageSurvey = survey;
        long id = survey.getSurveyId();
        StringBuffer stringBuffer = new StringBuffer();
        // A non-empty link text shows a link block; otherwise the thanks text is rendered through
        // piping and then HTML-encoded with Util.htmlEncode.
        boolean isLinkVisible = !Utilities.isNullOrEmpty(languageSurvey.getLinkText());
        String idName = I.I_2.I(531858) + id;
        if (isLinkVisible) {
            stringBuffer.append(I.I_2.I(534288));
            stringBuffer.append(I.I_2.I(534320)).append(idName).append(I.I_2.I(534346));
            stringBuffer.append(I.I_2.I(534357));
            stringBuffer.append(I.I_2.I(534379));
            stringBuffer.append(I.I_2.I(534395)).append(languageSurvey.getLinkText());
            stringBuffer.append(I.I_2.I(534426));
        } else {
            stringBuffer.append(I.I_2.I(534442)).append(id);
            stringBuffer.append(I.I_2.I(534480));
            String successMsg = PipingRenderer.render(context, languageSurvey.getThanksText());
            successMsg = Util.htmlEncode(successMsg);
            stringBuffer.append(successMsg);
            stringBuffer.append(I.I_2.I(521303));
        }
        return stringBuffer;
    }


    /**
     * Creates the fields for the processor parameters.
     * @param parameters the HashMap containing key/value pairs.
     * @return the HTML.
     */
    private StringBuffer buildParameterHtml(HashMap parameters) {
        StringBuffer stringBuffer = new StringBuffer("");
        // HashMap iteration order is unspecified, so the fields come out in no fixed order. Keys
        // and values are cast to String, so a non-String value would throw ClassCastException.
        Iterator keys = parameters.keySet().iterator();
        stringBuffer.append(I.I_2.I(363437));
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String value = (String) parameters.get(key);
            stringBuffer.append(I.I_2.I(534261)).append(Util.htmlEncode(key));
            stringBuffer.append(I.I_2.I(253068)).append(Util.htmlEncode(value)).append(I.I_2.I(274546));
        }
        return stringBuffer;
    }


    /**
     * Appends the script section of a page, if the page has one.
     * @param stringBuffer the question HTML buffer currently being processed.
     * @param page the SurveyPage object.
     * @param pageCount the number of columns.
     */
    private void appendParameterMap(StringBuffer stringBuffer, SurveyPage page, int pageCount) {
        String script = page.getScript();
        // Pages without a script add nothing; otherwise the wrapper carries the column count, the
        // page flags, and the CSS class, title and extra value when they are not null.
        if (script != null && !script.equals("")) {
            stringBuffer.append(I.I_2.I(534126)).append(pageCount).append(I.I_2.I(534162));
            if (page.getCssClass() != null) {
                stringBuffer.append(I.I_2.I(534171)).append(page.getCssClass()).append(I.I_2.I(252815));
            }
            if (page.getTitle() != null) {
                stringBuffer.append(I.I_2.I(534178)).append(page.getTitle()).append(I.I_2.I(252815));
            }
            stringBuffer.append(I.I_2.I(534191)).append(page.getFlags()).append(I.I_2.I(534202));
            if (page.getExtra() != null) {
                stringBuffer.append(I.I_2.I(534206)).append(page.getExtra()).append(I.I_2.I(192450));
            }
            stringBuffer.append(I.I_2.I(2875));
            stringBuffer.append(I.I_2.I(534217));
            stringBuffer.append(script);
            stringBuffer.append(I.I_2.I(534243));
        }
    }


    /**
     * Builds the submit part of the rendered poll.
     * @param survey the Survey object.
     * @param questionIds the rendered question ids.
     * @param dedupeBuffer the DedupeTextBuffer instance.
     * @param start the starting question index for the poll.
     * @param end the ending question index for the poll.
     * @param language the current language for the survey.
     * @return the rendered HTML.
     */
    private String buildPollUrl(Survey survey, StringBuffer questionIds, DedupeTextBuffer dedupeBuffer, int start, int end, String language) {
        Survey languageSurvey = survey.getSurveyForLanguage(language);
        if (languageSurvey == null) languageSurvey = survey;
        // A range starting at 0 with a positive end is moved to start at 1. Example: 0..4 becomes
        // 1..4; the -1 defaults of an unbounded poll are left alone.
        if (start == 0 && end > 0) start = 1;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(AnswerKeys.buildPollLink(languageSurvey, start, end, I.I_2.I(531858) + survey.getSurveyId()));
        stringBuffer.append(I.I_2.I(533924)).append(survey.getSurveyId()).append(I.I_2.I(533945));
        stringBuffer.append(I.I_2.I(533954));
        stringBuffer.append(questionIds);
        stringBuffer.append(I.I_2.I(534009));
        stringBuffer.append(I.I_2.I(534052));
        stringBuffer.append(I.I_2.I(534102));
        stringBuffer.append(I.I_2.I(398840));
        stringBuffer.append(dedupeBuffer.getBuffer());
        stringBuffer.append(I.I_2.I(363437));
        return stringBuffer.toString();
    }


    /**
     * Creates the script part of the rendered poll.
     * @param request the request object.
     * @param survey the Survey object.
     * @param context the request context.
     * @param language the currently selected language.
     * @return the script code.
     * @throws Exception on rendering errors.
     */
    private String buildScript(HttpServletRequest request, Survey survey, RequestContext context, String language) throws Exception {
        long reportId = survey.getSurveyId();
        Survey languageSurvey = survey.getSurveyForLanguage(language);
        if (languageSurvey == null) languageSurvey = survey;
        StringBuffer stringBuffer = new StringBuffer();
        String linebreakHtml = I.I_2.I(363437);
        String pollResourceId = I.I_2.I(533031) + reportId + I.I_2.I(532771);
        stringBuffer.append(linebreakHtml).append(pollResourceId);
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533049));
        String pollIdStr = I.I_2.I(533067) + reportId + I.I_2.I(533104);
        stringBuffer.append(linebreakHtml).append(pollIdStr);
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533115));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533158));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533190));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533224));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533256));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533307));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533312));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533224));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533349));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533307));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533413));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533422));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533493));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(520610));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(533497)).append(Util.getPollUrl(request, reportId, survey.getBaseUrl())).append(I.I_2.I(533510));
        boolean showErrorDiv = false;
        // Result mode 4 emits a short fixed block; every other mode emits the common block, with
        // mode-specific lines for 0, 1 and 2 and none for 3 or other values.
        if (languageSurvey.getResultMode() == 4) {
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533522)).append(reportId).append(I.I_2.I(533535) + reportId + I.I_2.I(360169));
        } else {
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533561));
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533585));
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533613));
            switch (languageSurvey.getResultMode()) {
                case 0:
                    stringBuffer.append(linebreakHtml).append(I.I_2.I(533714)).append(reportId).append(I.I_2.I(252815));
                    break;
                case 1:
                    stringBuffer.append(linebreakHtml).append(I.I_2.I(533648));
                    break;
                case 2:
                    // Modes 2 and 3 embed the encoded results after the script, which requires a
                    // report; without one, createPluginResources throws here.
                    showErrorDiv = true;
                    stringBuffer.append(linebreakHtml).append(I.I_2.I(533694));
                    stringBuffer.append(linebreakHtml).append(I.I_2.I(533648));
                    stringBuffer.append(linebreakHtml).append(I.I_2.I(520610));
                    break;
                case 3:
                    showErrorDiv = true;
                    break;
                default:
                    break;
            }
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533755));
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533791));
            stringBuffer.append(linebreakHtml).append(I.I_2.I(520610));
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533830));
        }
        if (showErrorDiv) {
            String encodedHtml = createPluginResources(request, survey, context, language);
            encodedHtml = htmlEncode(encodedHtml);
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533846)).append(encodedHtml).append(I.I_2.I(192477));
            stringBuffer.append(linebreakHtml).append(I.I_2.I(533878)).append(reportId).append(I.I_2.I(533898));
        }
        stringBuffer.append(linebreakHtml).append(I.I_2.I(398964));
        // The trailing sections are appended in a fixed order: the results URL, the output-target
        // section, then the closing section that uses the element ids from getIdAttribute.
        appendUrlInfo(stringBuffer, request, survey);
        appendStackInfo(stringBuffer, reportId);
        appendTrailer(stringBuffer, reportId);
        return stringBuffer.toString();
    }


    /**
     * Appends the closing script section for the poll.
     * @param stringBuffer the output buffer.
     * @param reportId the survey id.
     */
    private void appendTrailer(StringBuffer stringBuffer, long reportId) {
        String linebreakHtml = I.I_2.I(363437);
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532826)).append(reportId).append(I.I_2.I(532854));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532870));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532890)).append(getIdAttribute(reportId)).append(I.I_2.I(532907));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532936));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532974)).append(getIdAttribute(reportId)).append(I.I_2.I(533002));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(520610));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(398964));
    }


    /**
     * Appends the script section that links to the simple vote url.
     * @param stringBuffer the output buffer.
     * @param request the request object.
     * @param survey the Survey object.
     */
    private void appendUrlInfo(StringBuffer stringBuffer, HttpServletRequest request, Survey survey) {
        String linebreakHtml = I.I_2.I(363437);
        long reportId = survey.getSurveyId();
        String outputTarget = request.getParameter(I.I_2.I(523878));
        StringBuffer reportButtonUrl = new StringBuffer();
        reportButtonUrl.append(Util.getPollUrl(request, reportId, survey.getBaseUrl()));
        // The flag parameter added here is the one doPost checks to write only the results, so
        // this URL skips answer processing.
        Util.addUrlParameter(reportButtonUrl, I.I_2.I(532739), I.I_2.I(529273), false);
        Util.addUrlParameter(reportButtonUrl, I.I_2.I(523878), outputTarget, false);
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532746)).append(reportId).append(I.I_2.I(532771));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532775) + reportButtonUrl + I.I_2.I(192450));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(532794));
        stringBuffer.append(linebreakHtml).append(I.I_2.I(398964));
    }


    /**
     * Appends a fixed script section for the poll.
     * @param stringBuffer the output buffer.
     * @param reportId the survey id.
     */
    private void appendStackInfo(StringBuffer stringBuffer, long reportId) {
        stringBuffer.append(I.I_2.I(532556)).append(reportId).append(I.I_2.I(532577));
        // Embeds the name of the output parameter that writeSurvey and writeResponse read, so the
        // generated script can refer to it.
        stringBuffer.append(I.I_2.I(532601)).append(I.I_2.I(532622)).append(I.I_2.I(532631));
        stringBuffer.append(I.I_2.I(532653));
        stringBuffer.append(I.I_2.I(532693));
        stringBuffer.append(I.I_2.I(532717));
        stringBuffer.append(I.I_2.I(398964));
    }


    /**
     * Wraps the rendered output for the requested output target.
     * @param outputParam the output target.
     * @param scriptHtml the rendered output.
     * @param funcName the name of the function.
     * @param language the language used in the output.
     * @return the rendered HTML.
     */
    private String buildSurveyLink(String outputParam, String scriptHtml, String funcName, String language) {
        String altMessage = Utilities.format(I.I_2.I(532453), language);
        StringBuffer buttonHtml = new StringBuffer();
        buttonHtml.append(I.I_2.I(532484));
        // The target and function names go through escapeScriptName and the content through
        // jsEncode. A null name from escapeScriptName is appended by StringBuffer as the text
        // "null".
        buttonHtml.append(escapeScriptName(outputParam)).append(I.I_2.I(532491)).append(jsEncode(scriptHtml)).append(I.I_2.I(532494));
        buttonHtml.append(I.I_2.I(532498)).append(escapeScriptName(funcName)).append(I.I_2.I(532494));
        buttonHtml.append(I.I_2.I(532527)).append(Util.htmlEncode(altMessage)).append(I.I_2.I(532550));
        return buttonHtml.toString();
    }


    /**
     * Resolves the home page.
     * @param survey the Survey object.
     * @param reportContext the ReportContext object.
     * @param context the RequestContext object.
     * @return the home page or empty string.
     */
    private String resolveSystemUrl(Survey survey, ReportContext reportContext, RequestContext context) {
        String systemUrl;
        // The report's element id takes priority over the survey's home URL, which is rendered
        // through piping; an empty result becomes an empty string, never null.
        if (reportContext != null && !Utilities.isNullOrEmpty(reportContext.getElementId())) {
            systemUrl = reportContext.getElementId();
        } else {
            systemUrl = PipingRenderer.render(context, survey.getHomeUrl());
        }
        if (!Utilities.isNullOrEmpty(systemUrl)) return systemUrl;
        return "";
    }


    /**
     * Builds the respondent count section.
     * @param survey the Survey object.
     * @return the rendered HTML.
     * @throws IllegalArgumentException if the survey is not active.
     */
    private String buildRespondentCount(Survey survey) {
        // Inactive surveys are rejected here, so every caller that starts with the respondent
        // count fails for them before any markup is built.
        if (!survey.isActive()) throw new IllegalArgumentException(I.I_2.I(532347));
        String nameStr = I.I_2.I(532425) + survey.getRespondentCount() + I.I_2.I(468407);
        return nameStr;
    }


    /**
     * Appends the opening part of the poll.
     * @param stringBuffer the output buffer.
     * @param survey the Survey object.
     * @param reportContext the ReportContext object.
     * @param systemUrl the home page url.
     * @param isVisible whether the form part should be included.
     * @param context the request context.
     */
    private void appendPollOpen(StringBuffer stringBuffer, Survey survey, ReportContext reportContext, String systemUrl, boolean isVisible, RequestContext context) {
        // Uses getPollId, so an inactive survey falls back to its last id and the open and close
        // blocks still share ids.
        long reportId = getPollId(survey);
        stringBuffer.append(I.I_2.I(531841)).append(getIdAttribute(reportId)).append(I.I_2.I(531850)).append(getIdAttribute(reportId)).append(I.I_2.I(2875));
        // isVisible adds the form part; appendPollClose must be called with the same flag so the
        // form opened here is closed.
        if (isVisible) {
            String pollIdAttribute = I.I_2.I(531858) + reportId;
            stringBuffer.append(I.I_2.I(531876)).append(reportId).append(I.I_2.I(531918));
            stringBuffer.append(I.I_2.I(531931)).append(reportId).append(I.I_2.I(343199) + pollIdAttribute + I.I_2.I(531946));
            stringBuffer.append(pollIdAttribute).append(I.I_2.I(531951));
            stringBuffer.append(I.I_2.I(531969)).append(reportId).append(I.I_2.I(531979));
        }
        try {
            // A report context with a question range renders the report's opening part; otherwise
            // the poll's opening part (phase 1). A SurveyException is logged as a warning and the
            // markup continues without that part.
            if (reportContext != null && !Utilities.isNullOrEmpty(reportContext.getQuestionRange())) {
                stringBuffer.append(AnswerKeys.renderReport(survey, reportContext, 1, context));
            } else {
                stringBuffer.append(AnswerKeys.renderPoll(survey, 1, context));
            }
        } catch (SurveyException ex) {
            logger.warn(I.I_2.I(532000) + reportId + I.I_2.I(1953) + Utilities.getStackTraceAsString(ex));
        }
        stringBuffer.append(I.I_2.I(532080)).append(reportId).append(I.I_2.I(532103));
        stringBuffer.append(survey.getSurveyKey()).append(I.I_2.I(2875));
        stringBuffer.append(I.I_2.I(393796));
        stringBuffer.append(I.I_2.I(532148)).append(reportId).append(I.I_2.I(2875));
        stringBuffer.append(I.I_2.I(532177)).append(reportId).append(I.I_2.I(532208));
        stringBuffer.append(I.I_2.I(532221)).append(reportId).append(I.I_2.I(2875));
        // The home URL from resolveSystemUrl is written into its own cell; it is an empty string
        // when no URL was found.
        stringBuffer.append(systemUrl);
        stringBuffer.append(I.I_2.I(263820));
        stringBuffer.append(I.I_2.I(532240)).append(reportId).append(I.I_2.I(2875));
        stringBuffer.append(I.I_2.I(532270)).append(reportId).append(I.I_2.I(532208));
        stringBuffer.append(I.I_2.I(393811));
        stringBuffer.append(I.I_2.I(393796));
        stringBuffer.append(I.I_2.I(532302)).append(reportId).append(I.I_2.I(394331));
        stringBuffer.append(I.I_2.I(532325)).append(reportId).append(I.I_2.I(2875));
    }


    /**
     * Appends the closing part of the poll.
     * @param stringBuffer the output buffer.
     * @param survey the Survey object.
     * @param reportContext the ReportContext object.
     * @param errorText the optional HTML to write inside the closing part, or null.
     * @param isVisible whether the form part should be closed.
     * @param context the request context.
     */
    private void appendPollClose(StringBuffer stringBuffer, Survey survey, ReportContext reportContext, String errorText, boolean isVisible, RequestContext context) {
        long reportId = getPollId(survey);
        stringBuffer.append(I.I_2.I(263820));
        stringBuffer.append(I.I_2.I(531655)).append(reportId).append(I.I_2.I(394331));
        stringBuffer.append(I.I_2.I(393811));
        stringBuffer.append(I.I_2.I(393796));
        stringBuffer.append(I.I_2.I(531679)).append(reportId).append(I.I_2.I(394331));
        stringBuffer.append(I.I_2.I(531710)).append(reportId).append(I.I_2.I(2875));
        // Only buildPollHtml passes text here, the survey header; the results and fallback paths
        // pass null.
        if (errorText != null) stringBuffer.append(errorText);
        stringBuffer.append(I.I_2.I(263820));
        stringBuffer.append(I.I_2.I(531731)).append(reportId).append(I.I_2.I(394331));
        stringBuffer.append(I.I_2.I(393811));
        stringBuffer.append(I.I_2.I(395099));
        try {
            // Mirrors appendPollOpen with phase 2, so the report or poll rendering gets its
            // closing part in the same mode as its opening part.
            if (reportContext != null && !Utilities.isNullOrEmpty(reportContext.getQuestionRange())) {
                stringBuffer.append(AnswerKeys.renderReport(survey, reportContext, 2, context));
            } else {
                stringBuffer.append(AnswerKeys.renderPoll(survey, 2, context));
            }
        } catch (SurveyException ex) {
            logger.warn(I.I_2.I(531763) + reportId + I.I_2.I(1953) + Utilities.getStackTraceAsString(ex));
        }
        if (isVisible) stringBuffer.append(I.I_2.I(431396));
        stringBuffer.append(I.I_2.I(263697));
    }


    /**
     * Resolves the id used for the poll elements.
     * @param survey the Survey object.
     * @return the survey id, or the last id if the survey is not active.
     */
    private long getPollId(Survey survey) {
        long reportId = survey.getSurveyId();
        // An inactive survey uses its last id, so the element ids differ from those built directly
        // from getSurveyId.
        if (!survey.isActive()) reportId = survey.getLastId();
        return reportId;
    }


    /**
     * Cleans up text before it is embedded in the generated markup.
     * @param text the text to clean up.
     * @return the cleaned up text.
     */
    private String htmlEncode(String text) {
        // replaceAll treats its first argument as a regular expression; the first pass strips
        // matches and the second replaces them. This differs from Util.htmlEncode used elsewhere.
        text = text.replaceAll(I.I_2.I(531650), "");
        text = text.replaceAll(I.I_2.I(192477), I.I_2.I(254013));
        return text;
    }


    /**
     * Writes a name for the generated script, using unicode escapes for
     * every character other than ASCII letters, digits, '_', '$' and '.'.
     * @param name the name, may be null.
     * @return the escaped name, or null if the name is null.
     */
    private String escapeScriptName(String name) {
        if (name == null) return null;
        StringBuffer escaped = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters, digits, '_', '$' and '.' stay as they are; everything else
            // becomes a four-digit escape.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$' || c == '.') {
                escaped.append(c);
            } else {
                String hex = Integer.toHexString(c);
                escaped.append("\\u");
                for (int pad = hex.length(); pad < 4; pad++) escaped.append('0');
                escaped.append(hex);
            }
        }
        return escaped.toString();
    }


    /**
     * Cleans up text before it is embedded in the generated script.
     * @param text the text to clean up.
     * @return the cleaned up text.
     */
    private String jsEncode(String text) {
        // Same two-pass regular-expression cleanup as htmlEncode with the same first pattern but a
        // different second replacement, since this text is placed inside a script string.
        text = text.replaceAll(I.I_2.I(531650), "");
        text = text.replaceAll(I.I_2.I(192450), I.I_2.I(397255));
        return text;
    }


    /**
     * Copies matching request parameters and attributes to the
     * ResponseProcessor parameters.
     * @param processor the ResponseProcessor instance.
     * @param request the request object.
     */
    private void copyRequestParameters(ResponseProcessor processor, HttpServletRequest request) {
        Map paramMap = request.getParameterMap();
        Iterator paramNameIterator = paramMap.keySet().iterator();
        while (paramNameIterator.hasNext()) {
            String paramName = (String) paramNameIterator.next();
            // Only parameters with this prefix are copied; Utilities.getMapValue picks the value
            // out of the parameter map's entry for each name.
            if (paramName.startsWith(I.I_2.I(392700))) {
                String paramValue = Utilities.getMapValue(paramMap, paramName);
                processor.setParameter(paramName, paramValue);
            }
        }
        Enumeration attributeNames = request.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String attributeName = (String) attributeNames.nextElement();
            // Request attributes with another prefix are copied as well; each value is cast to
            // String, so a non-String attribute with that prefix would throw ClassCastException.
            if (attributeName.startsWith(I.I_2.I(523806))) {
                String attributeValue = (String) request.getAttribute(attributeName);
                processor.setParameter(attributeName, attributeValue);
            }
        }
    }

}
