/*
 * Serves a poll survey over HTTP by turning request parameters into either the current page of
 * questions or a result view, written straight to the response writer. doPost finds the master
 * survey and an optional sub survey, builds an IdRange and a PagedQuery backed by a cookie cache
 * and per-survey response stores, and then hands the loaded query to dispatchOutput. Pages are
 * built as strings: appendPollTop opens the poll markup, a row loop renders each table row's
 * questions, and appendPollBottom closes it, followed by an answer section and a script block.
 * renderQuestion fills a shared answer buffer and LineRegistry that buildAnswerSection reads
 * afterwards, so the row loop must finish before the answer section is built. When anything fails,
 * writePollResult shows the report view, and if that fails too it shows a plain fallback notice.
 */
package com.bridalix.survey.view.survey;

import errors.QuestionRenderException;

import exceptions.ReportException;

import app.report.ReportManager;

import app.report.SurveyDocument;

import strings.StringTable;

import com.bridalix.survey.business.Interview;

import com.bridalix.survey.business.IdRange;

import com.bridalix.survey.business.PipingString;

import com.bridalix.survey.business.Question;

import com.bridalix.survey.business.SystemGlobals;

import com.bridalix.survey.business.Survey;

import com.bridalix.survey.business.TableRow;

import com.bridalix.survey.event.EventBusManager;

import com.bridalix.survey.event.events.DisplayQuestionEvent;

import com.bridalix.survey.event.events.PollImpressionEvent;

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

import java.util.Set;

import javax.servlet.ServletException;

import javax.servlet.http.HttpServlet;

import javax.servlet.http.HttpServletRequest;

import javax.servlet.http.HttpServletResponse;

/**
 * Has no instance fields, only static constants and the static logger, so one instance can serve
 * concurrent requests; every method passes its data through parameters and local buffers.
 */
public final class  HTMLPollSurveyServlet
        extends HttpServlet
{
    /**
     * Delegates to doPost, so a GET with the same query parameters produces exactly the same
     * output as a POST.
     */
    public void
    doGet (HttpServletRequest  request,
           HttpServletResponse response)
            throws ServletException, IOException
    {
        doPost (request, response);
    }

    /**
     * Writes nothing to the body when the master survey cannot be found, because the recovery step
     * after the catch blocks needs a non-null master; such a reply carries only the headers set at
     * the start.
     */
    public void
    doPost (HttpServletRequest  request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        if (logger.isDebugEnabled())
            logger.debug (StringTable.getString (505292));

        // Headers and content type are set before any getWriter call below; the servlet API does
        // not apply a character encoding that is set after the writer has been obtained.
        Util.setResponseHeaderNoCache (response);

        response.setHeader (
                StringTable.getString (519437),
                StringTable.getString (519448));

        setContentType (response);

        // Declared outside the try so that the recovery step after the catch blocks can tell
        // whether the master was found before the failure.
        Survey surveyMaster  = null;
        boolean        failed = false;

        final String sessionId = request.getParameter (StringTable.getString (510994));
        String surveySid  = request.getParameter (StringTable.getString (507984));
        // 0L is the fallback passed to Util.getRequestLongValue; an invitationId of 0 later keeps
        // the invitation store out of createResponseStores.
        final long    interviewId = Util.getRequestLongValue (request, StringTable.getString (505577), 0L);
        final long    invitationId = Util.getRequestLongValue (request, StringTable.getString (507982), 0L);
        // Created before the survey is known, with a null parent that setParent fills in once the
        // master is found; it carries the interview id, invitation id and the full parameter map
        // for piping.
        final IdRange idRange = new IdRange (null, interviewId, request.getParameterMap(), invitationId);

        try
        {
            // The lookup uses the session id with a null sub id; findSubSurvey makes the same call
            // with the requested sub id in the second slot.
            surveyMaster = QuestionHtmlBuilder.findSurveyBySid (sessionId, null);

            if (surveyMaster == null)
            {
                throw new SurveyException 
                    (StringTable.getString (519467) +
                    sessionId + 
                    StringTable.getString (361834), 
                    StringTable.getString (101130)); 
            }

            // The surveySid may specify a sub survey to be rendered.
            final boolean isSubSpecified  = !Utilities.isNullOrEmpty (surveySid);
            // Example: with no surveySid, or with surveySid equal to the master's getSize value,
            // the master is active; with any other value the sub is looked up and the master is
            // used if none is found.
            final boolean isMaster  =
                Utilities.isSameText(surveySid, surveyMaster.getSize()) || !isSubSpecified;
            // After this line surveySid is never empty for the master case, because later code
            // passes it on as the subSize for getSubSession lookups.
            surveySid = isMaster ? surveyMaster.getSize() : surveySid;
            final Survey surveyActive = isMaster ? surveyMaster : findSubSurvey (surveyMaster, sessionId, surveySid);

            // Must run before any rendering, since piping through idRange happens only after this
            // point.
            idRange.setParent (surveyMaster);

            // When this flag is set, the result view is written without the wrapping header
            // strings, and no cookie store, PagedQuery or impression event is involved.
            final boolean lockedByRemote = Util.getRequestBooleanValue (request, StringTable.getString (513659));

            if (lockedByRemote)
            {
                writePollResult (request, response.getWriter(), surveyMaster, surveyActive, surveySid, idRange, false);
                return;
            }

            if (logger.isDebugEnabled())
                logger.debug (StringTable.getString (519513));

            // Gets both request and response and becomes the paged query's cache through setCache
            // before load runs.
            final ServletCookieStore cookieStore  =
                new ServletCookieStore (request, response);

            final String surveyURL  =
                Util.getSurveyUrl (request, surveyMaster.getSessionId(), surveyMaster.getMessage());
            final PagedQuery pagedQuery = new PagedQuery (surveySid, surveyURL);

            pagedQuery.setCache       (cookieStore);

            pagedQuery.setSectionName  (request.getRemoteAddr());
            pagedQuery.setSectionName  (Util.createPluginResources (request, response));

            // The stores depend on the active survey's session bits, not the master's, and are
            // handed to load together with the request parameters.
            final ArrayList sessionStores  = createResponseStores (request, response, surveyActive, invitationId);

            // Load fills in the respondent status, the question range, the extra parameters and
            // the interview that dispatchOutput and buildQuestionPage read later.
            pagedQuery.load (surveyMaster, request.getParameterMap(), sessionStores);
            // Runs after load, so prefixed parameters and attributes reach the query only once it
            // has been loaded.
            addRequestResources (pagedQuery, request);

            // With this flag the request ends here with an empty body; loading the query and
            // adding resources are then its only effects.
            final boolean infoOnly = Util.getRequestBooleanValue (request, StringTable.getString (519592));

            if (infoOnly)
                return;

            if (logger.isDebugEnabled())
            {
                logger.debug (StringTable.getString (519603));
                logger.debug (StringTable.getString (519653) +
                               pagedQuery.getQuestionNo() +
                               StringTable.getString (519700) +
                               pagedQuery.getEndQuestionNo());
            }

            // Any exception from rendering, including an IllegalArgumentException from
            // getPollPrefix, ends up in one of the catch blocks below.
            dispatchOutput (request, response.getWriter(), surveyMaster, surveyActive, idRange, pagedQuery);
        }

        catch (SurveyException se)
        {
            // SurveyException is logged only at debug level with its message, while any other
            // exception goes to Utilities.logError with the throwable.
            logger.debug (StringTable.getString (519715) + se.getMessage());
            failed = true;
        }

        catch (Exception e)
        {
            Utilities.logError (null, e, StringTable.getString (519739));
            failed = true;
        }

        // Recovery renders the result view with the master as the active survey and with the
        // header. getPollPrefix is called outside writePollResult's try, so an exception from it
        // here leaves doPost.
        if (failed && surveyMaster != null)
            writePollResult (request, response.getWriter(), surveyMaster, surveyMaster, surveySid, idRange, true);

        if (logger.isDebugEnabled())
            logger.debug (StringTable.getString (519770));
    }

    /**
     * Writes the output for the current state of the paged query.
     *
     * @param  request the HTTP request.
     * @param  writer the <code>PrintWriter</code> used as the return channel.
     * @param  pagedQuery the paged query holding the respondent status.
     */
    private void
    dispatchOutput (HttpServletRequest request,
                    PrintWriter        writer,
                    // The master survey (i.e. not the active (sub) survey)
                    Survey surveyMaster,
                    // The active survey (the master or one of its subs)
                    Survey surveyActive,
                    IdRange idRange,
                    PagedQuery pagedQuery)
        throws SurveyException, Exception
    {
        // The active sub-size
        final String subSize = surveyActive.getSize();

        // Only status -4 shows questions; every other status value shows the result view for the
        // active survey.
        switch (pagedQuery.getRespondentStatus())
        {
            case -4 :
            {
                // The Interview argument is taken from pagedQuery.getSurvey(), and the page is
                // built completely before anything is written.
                final String message =
                    buildQuestionPage (request, surveyMaster, pagedQuery.getSurvey(), pagedQuery, subSize, idRange);

                // A non-empty redirect parameter turns the finished page into a form aimed at that
                // URL instead of writing it directly.
                final String redirectURL = request.getParameter (StringTable.getString (513542));

                if (Utilities.isNullOrEmpty (redirectURL))
                    writer.write (message);
                else
                {
                    final String target  = request.getParameter (StringTable.getString (519428));

                    final String surveyUrl  =
                        buildRedirectForm (redirectURL, message, target, subSize);

                    writer.print (surveyUrl);
                }

            } break;

            default :
            {
                // addHeader is true here, so without a redirect the result is wrapped the same way
                // as the question page.
                writePollResult (request, writer, surveyMaster, surveyActive, subSize, idRange, true);
            }
        }
    }

    /**
     * Writes the result view in one of three shapes: a redirect form when the redirect parameter
     * is non-empty, the document wrapped between two table strings after prepareScriptContent when
     * addHeader is true, or the raw document otherwise. addHeader has no effect when redirecting.
     */
    private void
    writePollResult (HttpServletRequest request,
         PrintWriter writer,
         Survey surveyMaster,
         Survey surveyActive,
         String subSize,
         IdRange idRange,
         boolean addHeader)
    {
        final String redirectURL  = request.getParameter (StringTable.getString (513542));
        final boolean redirect = !Utilities.isNullOrEmpty (redirectURL);

        // Called outside the try below, so the IllegalArgumentException that getPollPrefix throws
        // for a survey not locked by another reaches the caller instead of triggering the
        // fallback.
        String doc = getPollPrefix (surveyMaster);

        try
        {
            // Any exception raised while building the report, including the ReportException for a
            // session row that is not positive, switches the output to the fallback content.
            doc += buildReportContent (request, surveyActive, idRange, subSize);
        }

        catch (Exception e)
        {
            Utilities.logError (null, e, StringTable.getString (519368));
            // The fallback builds its own prefix with getPollPrefix, so in the fallback case the
            // document holds the master's prefix followed by the fallback's prefix.
            doc += buildFallbackContent (request, surveyActive, idRange, subSize);
        }

        if (redirect)
        {
            final String target = request.getParameter (StringTable.getString (519428));
            final String surveyUrl = buildRedirectForm (redirectURL, doc, target, subSize);

            writer.print (surveyUrl);
        }
        else
        {
            if (addHeader)
                writer.print (StringTable.getString (519351) + prepareScriptContent (doc) + StringTable.getString (351732));
            else
                writer.print (doc);
        }
    }

    /**
     * Builds the question page for table rows startQuestion through endQuestion. The result joins
     * three parts in order: the wrapped table markup, the answer section and the poll script. The
     * order matters because renderQuestion fills responseBuffer and lineRegistry during the row
     * loop, and buildAnswerSection reads them only afterwards.
     */
    private String
    buildQuestionPage (HttpServletRequest request,
                     Survey              surveyMaster,
                     Interview           interview,
                     PagedQuery          pagedQuery,
                     String              subSize,
                     IdRange             idRange)
        throws Exception
    {
        // Falls back to the master when subSize does not name a sub survey, which is always the
        // case when doPost chose the master.
        Survey surveyActive = surveyMaster.getSubSession (subSize);

        if (surveyActive == null)
            surveyActive = surveyMaster;

        // Output variables.
        final StringBuffer responseBuffer  = new StringBuffer();
        // Shared by every renderQuestion call on this page; buildAnswerSection appends its buffer
        // after the collected answers.
        final LineRegistry lineRegistry    = new LineRegistry();
        // Used both as the span of header and label cells and as the divisor for question width,
        // so it must be non-zero.
        final int          columnCount     = surveyActive.getColumnCount();

        // Holds all the previously entered values for the questions.
        final HashMap prevRequestMap  = pagedQuery.getExtraParams();

        // Get the question range from the pagedQuery.
        final int startQuestion  = pagedQuery.getQuestionNo();
        final int endQuestion    = pagedQuery.getEndQuestionNo();

        final StringBuffer headerQuestionBuffer =  new StringBuffer();

        // getPollPrefix throws IllegalArgumentException unless the master is locked by another,
        // which aborts the whole page build.
        headerQuestionBuffer.append (getPollPrefix (surveyMaster));

        // The null report means the footer always comes from the piped session log of the active
        // survey here.
        final String footerText = getFooterText (surveyActive, null, idRange);

        surveyMaster.getSessionId();

        // showPollLabel is true on the question page; appendPollBottom below is called with true
        // as well, so the label opened here is closed there.
        appendPollTop (headerQuestionBuffer, surveyActive, null, footerText, true, idRange);

        headerQuestionBuffer.append (StringTable.getString (518935));

        // surveyQuestionNo is the cursor over table rows and cellId counts the row's text cells;
        // questionIdFirst and questionIdLast stay -1 unless the start row is positive.
        int        surveyQuestionNo = startQuestion;
        int        questionIdFirst  = -1;
        int        questionIdLast   = -1;
        TableRow  tableRow         = null;

        // With startQuestion 0 or below, tableRow stays null, both ids stay -1 and the body loop
        // exits at once; the steps before the loop test for 1, so the null row is never used
        // there.
        if (startQuestion > 0)
        {
                                      tableRow  = surveyActive.getDataAt (surveyQuestionNo);
            final TableRow lastTableRow  = surveyActive.getDataAt (endQuestion);

            // Example: if the page covers rows 3 to 5, row 3 starts at question 7 and row 5 ends
            // at question 14, the ids are 7 and 14 and bound the matrix selection in
            // buildAnswerSection.
            questionIdFirst  = tableRow.getStartIndex();
            questionIdLast   = lastTableRow.getEndIndex();
        }
        // With the ids 7 and 14 the label is shown; with a last id of 0 or -1, or a last id below
        // the first, it is not.
        final boolean showPollLabel =
            (questionIdLast > 0) && (questionIdLast >= questionIdFirst);

        // * Question Table Header *

        int cellId  = 0;

        // Row 1's first cell and header go in before the session note, and the loop skips them for
        // row 1. cellId is left at 1, so row 1's question cells continue from index 1.
        if (surveyQuestionNo == 1)
        {
            appendCellText(headerQuestionBuffer, tableRow, columnCount, cellId, idRange);
            // Append the question text (EXCL headings)
            appendRowHeader (headerQuestionBuffer, tableRow, columnCount);
            cellId++;
        }

        // The session note appears only on the page that starts at row 1, and only when its piped
        // text is non-empty.
        if (startQuestion == 1)
        {
            final PipingString pipingString = surveyActive.getSessionNote();

            if (pipingString != null && !Utilities.isNullOrEmpty (pipingString.toString()))
            {
                headerQuestionBuffer.append (StringTable.getString (518993));
                headerQuestionBuffer.append (columnCount);
                headerQuestionBuffer.append (StringTable.getString (519033));
                headerQuestionBuffer.append (StringTable.getString (519045));
                headerQuestionBuffer.append (columnCount);
                headerQuestionBuffer.append (StringTable.getString (1728));

                final String            displayText =
                    PipingRenderer.processPiping (idRange, pipingString);
                final String            text        =
                    Util.displayLineBreaks (displayText);
                headerQuestionBuffer.append (text);
                headerQuestionBuffer.append (StringTable.getString (381915));
            }

            // tableRow cannot be null here because startQuestion is 1. An empty first row is
            // skipped by the body loop, though its leading cell and header were already added
            // above.
            if (tableRow.isEmpty())
                surveyQuestionNo++;
        }

        if (showPollLabel)
        {
            headerQuestionBuffer.append (StringTable.getString (519092));
            headerQuestionBuffer.append (columnCount);
            headerQuestionBuffer.append (StringTable.getString (519033));
        }

        // * Question Table Body *

        // Display the table rows of the current page.
        while (true)
        {
            // The loop stops once the cursor leaves 1 through endQuestion; with a start of 0 or
            // below it never runs.
            if (surveyQuestionNo  <= 0 ||
                surveyQuestionNo  >  endQuestion)
            {
                break;
            }

            tableRow = surveyActive.getDataAt (surveyQuestionNo);

            // A boundary row gets no leading cell or row header; row 1 never gets them here
            // because they were written before the loop.
            final boolean isBoundaryTR
                = pagedQuery.isPageFinished (tableRow, interview);

            if (logger.isDebugEnabled())
                logger.debug (StringTable.getString (519135) +
                    surveyQuestionNo +
                    StringTable.getString (519186) + 
                    isBoundaryTR);

            if (surveyQuestionNo != 1 &&
                    !isBoundaryTR)
            {
                // cellId restarts for each row: cell 0 goes before the row, and each following
                // index goes before one question.
                cellId = 0;
                appendCellText(headerQuestionBuffer, tableRow, columnCount, cellId, idRange);
                // Append the question text (EXCL headings)
                appendRowHeader (headerQuestionBuffer, tableRow, columnCount);
                cellId++;
            }

            // -- Get the question identities
            final int[] questionIds = pagedQuery.getQuestionIds (surveyQuestionNo);

            // The index of the first question on the TR.
            final int firstQuestionIndex = tableRow.getStartIndex();

            // -- Needed for width of single non-matrix question
            final int singleQuestionWidth   = 100 / columnCount;
            // The current question on the TR.
            int         questionIndex         = firstQuestionIndex;
            // empty cells
            int         cellIndex             = 1;

            // Each pass opens one visual row, and the inner loop places up to columnCount
            // questions, moving i forward itself; the for-loop's i++ then moves to the first
            // question of the next visual row. Example: 5 ids and 2 columns give the visual rows
            // ids[0..1], ids[2..3] and ids[4].
            for (int i = 0; i < questionIds.length; i++)
            {
                headerQuestionBuffer.append (StringTable.getString (379222));

                int columnIndex2 = 1;

                // While we haven't written all the question columns.
                while (columnIndex2 <= columnCount && cellIndex <= questionIds.length)
                {
                    // Read at i, which the inner loop advances, so each column gets the next id
                    // rather than repeating ids[i].
                    final int questionId = questionIds [i];

                // Places the row's text cell with index cellId before each question;
                // appendCellText adds nothing once cellId passes the row's cell count.
                appendCellText(headerQuestionBuffer, tableRow, columnCount, cellId, idRange);

                cellId++;

                    headerQuestionBuffer.append (StringTable.getString (519204) + singleQuestionWidth + StringTable.getString (519242));

                    // renderQuestion returns the question markup and also appends the question's
                    // answers to responseBuffer and lineRegistry.
                    headerQuestionBuffer.append (renderQuestion (request,
                                                      surveyMaster,
                                                      subSize,
                                                      interview,
                                                      questionId,
                                                      questionIndex,
                                                      responseBuffer,
                                                      lineRegistry,
                                                      idRange));

                    headerQuestionBuffer.append (StringTable.getString (256602));
                    questionIndex++;
                    cellIndex++;
                    columnIndex2++;

                    // If more questions and columns remain, the next column
                    // takes the next question id.
                    if (columnIndex2 <= columnCount && cellIndex <= questionIds.length)
                    {
                        i++;
                    }
                }

                // * cell completer *

                // If we need to complete this row with cells.
                if (columnIndex2 <= columnCount && cellIndex == questionIds.length)
                {
                    headerQuestionBuffer.append (StringTable.getString (519246) + (columnCount - columnIndex2));
                    headerQuestionBuffer.append (StringTable.getString (519259));
                }

                headerQuestionBuffer.append (StringTable.getString (379237));
                // After the visual row that holds the last id, one more text cell follows. In the
                // 5-id example the cells 1 to 5 precede the questions and cell 6 trails them.
                if (i == questionIds.length - 1)
                {
                    appendCellText(headerQuestionBuffer, tableRow, columnCount, cellId, idRange);
                }

                // Adds a separator row between visual rows only while questions remain; in the
                // 5-id, 2-column example it follows the first and second visual rows but not the
                // third.
                if (cellIndex < questionIds.length)
                {
                    headerQuestionBuffer.append (StringTable.getString (519270));
                    headerQuestionBuffer.append (surveyActive.getColumnCount());
                    headerQuestionBuffer.append (StringTable.getString (519033));
                }
            }

            // The row cursor moves by one table row, no matter how many visual rows the loop
            // produced.
            surveyQuestionNo++;
        }

        headerQuestionBuffer.append (StringTable.getString (519310)).append (columnCount).append (StringTable.getString (519033));

        headerQuestionBuffer.append (StringTable.getString (380530));

        // Insert the key-value pairs of the extra parameters map.
        headerQuestionBuffer.append (buildPreviousValues (prevRequestMap));

        // The footer is the piped action block from buildPollFooter, and showPollLabel is true to
        // match appendPollTop above.
        appendPollBottom (headerQuestionBuffer, surveyActive, null, buildPollFooter (surveyMaster, surveyActive, idRange).toString(), true, idRange);

        final String pollUrl  =
            StringTable.getString (519351) + prepareScriptContent (headerQuestionBuffer.toString()) + StringTable.getString (351732);

        // Built after the loop, so responseBuffer and lineRegistry already hold every rendered
        // question's output.
        final String pollURLInput  = pollUrl +
            buildAnswerSection (surveyMaster, responseBuffer, lineRegistry, questionIdFirst, questionIdLast, subSize);

        // buildPollScript may throw, for example from buildReportContent for session groups 2 and
        // 3, which aborts the whole page.
        final String returnString  = pollURLInput +
            buildPollScript (request, surveyMaster, idRange, subSize);

        // Sent only for a page that is not read-only and only after the whole page string was
        // built, so a failed build sends no impression.
        if (!pagedQuery.isReadOnly())
            firePollImpressionEvent (surveyMaster);

        return returnString;
    }

    /**
     * Adds nothing unless the row has a cell at cellId and that cell's text is non-null and
     * non-empty. Example: with 2 cells and cellId 2 nothing is added. The cell spans columnCount
     * and shows the piped text with line breaks converted.
     */
    private void
    appendCellText(StringBuffer headerQuestionBuffer, final TableRow tableRow, final int columnCount, final int cellId, final IdRange idRange)
    {
        final boolean hasAutonumbering = tableRow.getCellCount() > 0 && cellId < tableRow.getCellCount();
        if (hasAutonumbering)
        {
            final PipingString pipingString = tableRow.getCell (cellId);
            if (pipingString != null && !Utilities.isNullOrEmpty (pipingString.toString()))
            {
                final String displayText = PipingRenderer.processPiping (idRange, pipingString);
                final String text        = Util.displayLineBreaks (displayText);
                headerQuestionBuffer.append (StringTable.getString (518900)).append (columnCount);
                headerQuestionBuffer.append (StringTable.getString (1728));
                headerQuestionBuffer.append (text);
                headerQuestionBuffer.append (StringTable.getString (381915));
            }
        }
    }

    /**
     * Builds the report view for the active survey or its sub. A session row of 0 or below throws
     * a ReportException with severity 3, which writePollResult catches and answers with the
     * fallback content. The report is opened for the guest user from SystemGlobals with the
     * session row and the argument 1.
     */
    private String
    buildReportContent (HttpServletRequest request,
                           Survey surveyActive,
                           IdRange  idRange,
                           String subSize)
        throws Exception
    {
        if (surveyActive.getSessionRow() <= 0)
        {
            final ReportException se =
                new ReportException (StringTable.getString (517539));

            se.setSeverity (3);
            throw se;
        }

        final SurveyDocument e  =
            ReportManager.openReport (SystemGlobals.getGuestUser(),
                                          surveyActive.getSessionRow(),
                                          1);

        // Element ids in this view come from the active survey's session id, while the layout
        // below uses surv_active.
        final long docId = surveyActive.getSessionId();

        final Survey sub_active  =  surveyActive.getSubSession (subSize);
        final Survey surv_active  =
            (sub_active == null) 
            ? surveyActive 
            : sub_active;

        final StringBuffer pollBuffer = new StringBuffer();
        // Always false, so top and bottom here never add the label blocks.
        final boolean  showPollLabel = false;

        appendPollTop (pollBuffer, surv_active, e, getFooterText (surv_active, e, idRange), showPollLabel, idRange);

        pollBuffer.append (StringTable.getString (384522));

        // Either session index 2 or session group 3 yields the short form, which shows only the
        // piped session text and no title, report body or reference.
        final boolean isTitleOnly = (surv_active.getSessionIndex()
                                    == 2);
        final boolean isTitleMsg  = surv_active.getSessionGroup () == 3;

        if (isTitleOnly || isTitleMsg)
        {
            pollBuffer.append (StringTable.getString (517627) + docId + StringTable.getString (1728));
            pollBuffer.append (Util.displayLineBreaks (PipingRenderer.processPiping (idRange, surv_active.getSessionPiping())));
            pollBuffer.append (StringTable.getString (381915));
        }

        else
        {
            // * TITLE *

            pollBuffer.append (StringTable.getString (517665));
            pollBuffer.append (Util.displayLineBreaks (e.getTitle()));
            pollBuffer.append (StringTable.getString (381915));

            // * MESSAGE *
            pollBuffer.append (StringTable.getString (517698));

            // The last argument is the value of a request parameter, which is null when the
            // request lacks it.
            final String reportHtml  =
                ReportHtmlBuilder.buildReportHtml (surv_active,
                                                       e,
                                                       idRange,
                                                       Util.getSystemUrl (request),
                                                       request.getParameter (StringTable.getString (505609)));

            pollBuffer.append (reportHtml);
            pollBuffer.append (StringTable.getString (381915));

            // * REFERENCE *

            final String reference  = surv_active.getSessionName();

            // The reference line is added only when the session name is non-empty, and it appends
            // the report creator's display name.
            if (!Utilities.isNullOrEmpty (reference))
            {
                pollBuffer.append (StringTable.getString (517718) + docId + StringTable.getString (1728));
                pollBuffer.append (reference + StringTable.getString (489426) + e.getCreator().getDisplayName());
                pollBuffer.append (StringTable.getString (381915));
            }
        }

        pollBuffer.append (StringTable.getString (380530));

        // A null footer makes appendPollBottom skip the footer text.
        appendPollBottom (pollBuffer, surv_active, e, null, showPollLabel, idRange);

        return pollBuffer.toString();
    }

    /**
     * Builds a report-free notice with the formatted template and no survey data, for use when
     * buildReportContent fails. The sub survey is used only for the footer text; prefix, top,
     * template and bottom all use surveyActive, and getPollPrefix here throws unless surveyActive
     * is locked by another.
     */
    private String
    buildFallbackContent (HttpServletRequest request, Survey surveyActive, IdRange idRange, String subSize)
    {
        final Survey surv_active  =  surveyActive.getSubSession (subSize);
        final Survey surv_render  =
            (surv_active == null) 
            ? surveyActive 
            : surv_active;

        final StringBuffer pollBuffer = new StringBuffer();

        pollBuffer.append (getPollPrefix (surveyActive));

        appendPollTop (pollBuffer, surveyActive, null, getFooterText (surv_render, null, idRange), false, idRange);

        pollBuffer.append (StringTable.getString (517404));
        pollBuffer.append (StringTable.getString (517481));

        final String template =
            Utilities.formatTemplate (StringTable.getString (513373), 
                                      surveyActive.getSize());

        pollBuffer.append (template);

        pollBuffer.append (StringTable.getString (246401));

        appendPollBottom (pollBuffer, surveyActive, null, null, false, idRange);

        return pollBuffer.toString();
    }

    /**
     * Produces the footer block of the question page: a reference block appears only when the
     * active survey's reference is non-null and non-empty, and the action block from
     * buildPollAction is always appended. The element ids are built from the master's session id.
     */
    private StringBuffer
    buildPollFooter (Survey surveyMaster, Survey surveyActive, IdRange idRange)
    {
        final String sub_id  = surveyActive.getSize();
        final long   id       = surveyMaster.getSessionId();
        final StringBuffer buffer  = new StringBuffer();

        buffer.append (StringTable.getString (517227));

        final String reference = surveyActive.getSessionReference();

        /// Extra label text
        if (reference != null && !reference.equals (""))
        {
            buffer.append (StringTable.getString (517275) + id + StringTable.getString (1728));
            buffer.append (StringTable.getString (517299) + id);
            buffer.append (StringTable.getString (517335) + id + StringTable.getString (1728));
            buffer.append (reference + StringTable.getString (517360));
        }

        buffer.append (StringTable.getString (517370) + id + StringTable.getString (1728));
        buffer.append (buildPollAction (surveyMaster, idRange, sub_id));
        buffer.append (StringTable.getString (246401));

        return buffer;
    }

    /**
     * Looks up the sub survey to render; falls back to the given survey
     * when none is found.
     */
    private Survey
    findSubSurvey(final Survey survey, final String sessionId, final String subSize)
        throws SurveyException
    {
        final Survey surv = QuestionHtmlBuilder.findSurveyBySid (sessionId, subSize);

        return (surv == null) ? survey :surv;
    }

    /**
     * The content type string is followed by the character encoding from SystemGlobals, so every
     * reply uses that encoding.
     */
    private void
    setContentType (HttpServletResponse  response)
    {
        response.setContentType ( StringTable.getString (390288) +
                                  SystemGlobals.getCharacterEncoding());
    }

    /**
     * Returns a raw list of extra response stores chosen by bits 1, 2 and 3 of the survey's
     * session bits, in that order, and an empty list while the session is pending. The invitation
     * store also needs a positive invitationId. Example: bits 1 and 3 with invitationId 0 give
     * only the KeyedResponseStore.
     */
    private ArrayList
    createResponseStores (HttpServletRequest  request, 
         HttpServletResponse response, 
         Survey  survey,
         long                invitationId)
    {                          
        final ArrayList sessionStores = new ArrayList();

        final BitSet sessionBits = survey.getSessionBits();

        if (!survey.isSessionPending())
        {           
            // The bits select the additional sessionStores.
            if (sessionBits.get (1))
            {
                sessionStores.add (new KeyedResponseStore (request.getRemoteAddr()));
            }

            if (sessionBits.get (2))
            {
                sessionStores.add (new ConnectionProvider (request, response));
            }

            if (sessionBits.get (3) && invitationId > 0)
            {
                sessionStores.add (new InvitationResponseStore (invitationId));
            }
        }

        return sessionStores;
    }

    /**
     * Every element id is one table prefix plus an id, so appendPollTop, appendPollBottom and
     * appendElementScript address the same elements only when they are given the same id.
     */
    private String
    getElementId (long id)
    {
        return StringTable.getString (515504) + id;
    }

    /**
     * The questionIndex parameter receives the question id from the row loop, and
     * singleQuestionIndex the row position. An id of -1 or a question that is not found gives an
     * empty string, with no event and no answers added.
     */
    private String
    renderQuestion (HttpServletRequest request,
                   Survey  surveyMaster,
                   String subSize,
                   Interview       interview,
                   int             questionIndex,
                   int             singleQuestionIndex,
                   StringBuffer    responseBuffer,
                   LineRegistry    lineRegistry,
                   IdRange idRange)
                throws SurveyException
    {
        // Renders with the sub survey when subSize names one, and with the master otherwise.
        final Survey  surveyActive  =  surveyMaster.getSubSession (subSize);
        final Survey  renderer      = (surveyActive == null) ? surveyMaster : surveyActive;

        Question question  = null;

        try
        {
            if (questionIndex != -1)
            {
                question  = renderer.getQuestion (questionIndex);
            }

            if (question == null)
                return "";

            // The display event is sent before rendering, so it goes out even when rendering then
            // fails.
            fireDisplayQuestionEvent (surveyMaster, interview, questionIndex);

            // The two name arguments are prefixes joined with the master's session id, so all
            // questions on the page share them even when a sub survey renders them.
            final StringBuffer strunk  =
                QuestionHtmlBuilder.renderQuestionFull (renderer,
                                                         interview,
                                                         Util.getSystemUrl (request), 
                                                         questionIndex,
                                                         singleQuestionIndex,
                                                         null,
                                                         StringTable.getString (512778) 
                                                             + surveyMaster.getSessionId(),
                                                         StringTable.getString (515427) 
                                                             + surveyMaster.getSessionId(),
                                                         idRange);

            // Adds this question's answers to the page-wide buffers that buildAnswerSection emits
            // after the table.
            QuestionHtmlBuilder.renderAnswers (responseBuffer, question, questionIndex, lineRegistry, idRange);

            return strunk.toString();
        }

        // Rethrow the exception but log an error.
        catch (QuestionRenderException renderException)
        {
            // Log the exception.
            Utilities.logError (null, renderException, StringTable.getString (515444));

            // Only QuestionRenderException is converted; it is logged first and then replaced with
            // a new SurveyException, while other runtime exceptions pass through unchanged.
            throw new SurveyException (StringTable.getString (515444),
                StringTable.getString (515484));
        }
    }


    /**
     * Sends a display event for one question; the respondent id is -1 when there is no interview.
     * The event goes through the shared EventBusManager with the survey's session id as the last
     * argument.
     */
    private void
    fireDisplayQuestionEvent (Survey   survey,
                          Interview      interview,
                          int            questionNo)
    {
        final DisplayQuestionEvent e = new DisplayQuestionEvent (null);

        e.setSurveyId (survey.getSessionId());
        e.setQuestionNo (questionNo);

        if (interview != null)
            e.setRespondentId (interview.getInterviewId());
        else
            e.setRespondentId (-1L);

        EventBusManager.instance().send(e, 0, 6, survey.getSessionId());
    }

    /**
     * Sends one impression event per built question page, keyed by the master's session id.
     */
    private void
    firePollImpressionEvent (Survey  survey)
    {
        final PollImpressionEvent e = new PollImpressionEvent (null);

        e.setSurveyId (survey.getSessionId());
        EventBusManager.instance().send(e, 0, 11, survey.getSessionId());
    }

    /**
     * Builds the action block in one of two shapes: a block with the question-id name when the
     * renderer has a non-empty session header, otherwise the piped session label, HTML-encoded.
     * The header is appended as it is stored, while the label is piped and encoded.
     */
    private StringBuffer
    buildPollAction (Survey  survey, 
                IdRange idRange, 
                String         sub_id)
    {
        // Renderer
        final Survey  sub_active  =  survey.getSubSession (sub_id);
        final Survey  renderer    = (sub_active == null) ? survey : sub_active;

        final long      docId         = survey.getSessionId();
        final StringBuffer  pollBuffer    = new StringBuffer();
        final boolean       hasTitle      =
            !Utilities.isNullOrEmpty (renderer.getSessionHeader());
        final String        questionId    = StringTable.getString (512778) + docId;

        if (hasTitle)
        {
            pollBuffer.append (StringTable.getString (515208));
            pollBuffer.append (StringTable.getString (515240)).append (questionId).append (StringTable.getString (515266));
            pollBuffer.append (StringTable.getString (515277));
            pollBuffer.append (StringTable.getString (515299));
            pollBuffer.append (StringTable.getString (515315)).append (renderer.getSessionHeader());
            pollBuffer.append (StringTable.getString (515346));
        }
        else
        {
            pollBuffer.append (StringTable.getString (515362) + docId);
            pollBuffer.append (StringTable.getString (515400));
            pollBuffer.append (Util.htmlEncode (PipingRenderer.processPiping (idRange, renderer.getSessionLabel())));
            pollBuffer.append (StringTable.getString (503034));
        }

        return pollBuffer;
    }

    /**
     * Starts with the separator string and then adds one encoded key/value entry per map entry, in
     * the map's iteration order. An empty map gives only the separator; a null value is written as
     * the text null, because of String.valueOf.
     */
    private StringBuffer
    buildPreviousValues (HashMap map)
    {
        final StringBuffer  buffer    =  new StringBuffer ("");
        final Iterator iterator  =  map.keySet().iterator();
        // The previously entered values for the question.

        buffer.append (StringTable.getString (68806));

        while (iterator.hasNext())
        {
            final String key   = (String) iterator.next();
            final String value = (String) map.get (key);

            buffer.append (StringTable.getString (515181) + Util.htmlEncode (String.valueOf (key)) + StringTable.getString (245850) + Util.htmlEncode (String.valueOf (value)) + StringTable.getString (267090));
        }

        return buffer;
    }

    /**
     * Adds nothing when the row's header text is null or empty. Otherwise it spans colCount
     * columns and includes the delimiter, padding and label attributes only when they are
     * non-null, while spacing is always written.
     */
    private void
    appendRowHeader (StringBuffer buffer, TableRow tableRow, int colCount)
    {
        final String head  = tableRow.getHeaderText();

        if (head != null && !head.equals (""))
        {
            buffer.append (StringTable.getString (515046) + colCount + StringTable.getString (515082));

            if (tableRow.getDelimiter() != null)
                buffer.append (StringTable.getString (515091) + tableRow.getDelimiter() + StringTable.getString (245597));

            if (tableRow.getPadding() != null)
                buffer.append (StringTable.getString (515098) + tableRow.getPadding() + StringTable.getString (245597));

            buffer.append (StringTable.getString (515111) + tableRow.getSpacing() + StringTable.getString (515122));

            if (tableRow.getLabel() != null)
                buffer.append (StringTable.getString (515126) + tableRow.getLabel() + StringTable.getString (185709));

            buffer.append (StringTable.getString (1728));

            buffer.append (StringTable.getString (515137));
            buffer.append (head);
            buffer.append (StringTable.getString (515163));
        }
    }

    /**
     * Joins the matrix selection, the collected answers and the line registry into the answer
     * section. A first id of 0 with a positive last id becomes 1, so 0 and 12 select questions 1
     * to 12, while -1 from a page without rows stays as it is.
     */
    private String
    buildAnswerSection (Survey  surveyMaster,
                StringBuffer buffer,
                LineRegistry lineRegistry,
                int          questionId,
                int          endQuestionId,
                String       subSize)
    {
        final Survey  sub_active  =  surveyMaster.getSubSession (subSize);
        final Survey  renderer    = (sub_active == null) ? surveyMaster : sub_active;

        if (questionId == 0 && endQuestionId > 0)
        {
            questionId = 1;
        }

        final StringBuffer  pollBuffer = new StringBuffer();

        pollBuffer.append (QuestionHtmlBuilder.buildMatrixSelection (renderer, questionId, endQuestionId, StringTable.getString (512778) + surveyMaster.getSessionId()));

        pollBuffer.append (StringTable.getString (514844) + surveyMaster.getSessionId() + StringTable.getString (514865));

        pollBuffer.append (StringTable.getString (514874));

        // The collected answer output of the rendered questions.
        pollBuffer.append (buffer);

        pollBuffer.append (StringTable.getString (514929));

        pollBuffer.append (StringTable.getString (514972));

        pollBuffer.append (StringTable.getString (515022));

        pollBuffer.append (StringTable.getString (384258));

        // The line registry's output follows the answer buffer and its closing strings, and the
        // separator string ends the section.
        pollBuffer.append (lineRegistry.getBuffer());

        pollBuffer.append (StringTable.getString (68806));

        return pollBuffer.toString();
    }

    /**
     * Builds the page's script as lines, each starting with the separator string. Session group 4
     * gets a single statement; other groups get a shared preamble plus group-specific lines, and
     * groups 2 and 3 embed the master's report content. Exceptions from buildReportContent are not
     * caught here.
     */
    private String
    buildPollScript (HttpServletRequest request, Survey surveyMaster, IdRange idRange, String subSize)
        throws Exception
    {
        final long     docId  = surveyMaster.getSessionId();
        final Survey sub_active                       =  surveyMaster.getSubSession (subSize);
        final Survey poll                             = (sub_active == null) ? surveyMaster : sub_active;

        final StringBuffer debugBuffer  = new StringBuffer();

        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513951) + docId + StringTable.getString (513691));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513969));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513987) + docId + StringTable.getString (514024));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514035));

        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514078));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514110));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514144));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514176));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514227));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514232));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514144));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514269));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514227));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514333));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514342));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514413));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (502341));
        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514417) + Util.getPollUrl (request, docId, surveyMaster.getMessage()) + StringTable.getString (514430));

        boolean isInstance  = false;

        // The group of the sub survey, when one exists, decides the branch, not the master's
        // group.
        if (poll.getSessionGroup() == 4)
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514442) +
                    docId + 
                    StringTable.getString (514455) + 
                    docId + 
                    StringTable.getString (351732));
        else
        {
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514481));
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514505));
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514533));

            switch (poll.getSessionGroup())
            {
                case 0 :
                    debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514634) + docId + StringTable.getString (245597));
                    break;

                case 1 :
                    debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514568));
                    break;

                case 2 :
                    // Groups 2 and 3 both embed the report below, and only group 2 also adds its
                    // extra lines.
                    isInstance  = true;

                    debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514614));
                    debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514568));
                    debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (502341));

                    break;
                case 3 :
                    isInstance  = true;
                    break;

                default :
                    break;
            }
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514675));
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514711));
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (502341));
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514750));
        }

        if (isInstance)
        {
            // Built for the master with subSize, so buildReportContent itself switches to the sub
            // survey when one exists.
            final String reportHtml  = buildReportContent (request, surveyMaster, idRange, subSize);
            final String reportContent = prepareScriptContent (reportHtml);

            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514766) +
                    reportContent +
                    StringTable.getString (185736));
            debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (514798) +
                    docId + 
                    StringTable.getString (514818));
        }

        debugBuffer.append (StringTable.getString (68806)).append (StringTable.getString (384382));

        // The report URL script, the redirect script and the element script always follow in this
        // order, after the group-specific part.
        appendReportUrlScript (debugBuffer, request, surveyMaster);
        appendRedirectScript (debugBuffer, docId);
        appendElementScript (debugBuffer, docId);

        return debugBuffer.toString();
    }

    /**
     * The element ids come from getElementId with the session number, so they match the ids that
     * appendPollTop produced for the same number.
     */
    private void
    appendElementScript (StringBuffer pollBuffer, long sessionNo)
    {
        pollBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513746) + sessionNo + StringTable.getString (513774));
        pollBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513790));
        pollBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513810) + getElementId (sessionNo) + StringTable.getString (513827));

        pollBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513856));

        pollBuffer.append (StringTable.getString (68806)).append (StringTable.getString (513894) + getElementId (sessionNo) + StringTable.getString (513922));
        pollBuffer.append (StringTable.getString (68806)).append (StringTable.getString (502341));

        pollBuffer.append (StringTable.getString (68806)).append (StringTable.getString (384382));
    }

    /**
     * Builds a poll URL carrying the same parameter name that doPost reads as lockedByRemote, plus
     * the page parameter copied from this request. A request to that URL takes the early
     * lockedByRemote branch in doPost.
     */
    private void
    appendReportUrlScript (StringBuffer        pollBuffer,
                         HttpServletRequest request, 
                         Survey  survey)
    {
        final String    prefix  = StringTable.getString (68806);
        final long          docId  = survey.getSessionId();
        final String        pageId  = request.getParameter (StringTable.getString (505609));
        final StringBuffer  pollUrl  = new StringBuffer();

        pollUrl.append (Util.getPollUrl (request, docId, survey.getMessage()));
        Util.addUrlParameter (pollUrl, StringTable.getString (513659), StringTable.getString (511004), false);
        Util.addUrlParameter (pollUrl, StringTable.getString (505609), pageId, false);

        pollBuffer.append (prefix).append (StringTable.getString (513666) + docId + StringTable.getString (513691));
        pollBuffer.append (prefix).append (StringTable.getString (513695) + pollUrl + StringTable.getString (185709));
        pollBuffer.append (prefix).append (StringTable.getString (513714));

        pollBuffer.append (prefix).append (StringTable.getString (384382));
    }

    /**
     * Unlike the other script builders, it adds no separator string before its lines. It embeds
     * the same parameter name that doPost and writePollResult read as the redirect URL.
     */
    private void
    appendRedirectScript (StringBuffer pollBuffer, long sessionNo)
    {
        pollBuffer.append (StringTable.getString (513476) + sessionNo + StringTable.getString (513497));
        pollBuffer.append (StringTable.getString (513521) + StringTable.getString (513542) + StringTable.getString (513551));

        pollBuffer.append (StringTable.getString (513573));

        pollBuffer.append (StringTable.getString (513613));

        pollBuffer.append (StringTable.getString (513637));
        pollBuffer.append (StringTable.getString (384382));
    }

    /**
     * The action and target are HTML-encoded; a null target becomes the text null before encoding.
     * The content goes through prepareFormContent, and the template text is formatted with
     * subSize.
     */
    private String
    buildRedirectForm (String action, String content, String target, String subSize)
    {
        final String text  = Utilities.formatTemplate (StringTable.getString (513373), subSize);
        final StringBuffer pollBuffer  = new StringBuffer();

        pollBuffer.append (StringTable.getString (513404));
        pollBuffer.append (Util.htmlEncode (action) + StringTable.getString (513411) + prepareFormContent (content) + StringTable.getString (513414));
        pollBuffer.append (StringTable.getString (513418) + Util.htmlEncode (String.valueOf (target)) + StringTable.getString (513414));
        pollBuffer.append (StringTable.getString (513447) + Util.htmlEncode (text) + StringTable.getString (513470));

        return pollBuffer.toString();
    }

    /**
     * Returns the report footer if the report has one, else the survey's
     * piped footer text.
     */
    private String
    getFooterText (Survey  surveyActive, SurveyDocument report, IdRange idRange)
    {
        String footer  = null;

        if (report != null && !Utilities.isNullOrEmpty (report.getFooter()))
            footer = report.getFooter();
        else
            footer = PipingRenderer.processPiping (idRange, surveyActive.getSessionLog());

        // Never returns null, so appendPollTop can append the footer without checking it.
        if (!Utilities.isNullOrEmpty (footer))
            return footer;
        else
            return "";
    }

    /**
     * Throws IllegalArgumentException for a survey that is not locked by another, and otherwise
     * wraps the survey's session option between two table strings.
     */
    private String
    getPollPrefix (Survey surveyActive)
    {
        if (!surveyActive.isLockedByOther())
            throw new IllegalArgumentException (StringTable.getString (513267));

        return StringTable.getString (513345) + surveyActive.getSessionOption() + StringTable.getString (449972);
    }

    /**
     * Opens the poll markup and names its elements with getPollId. The label block appears only
     * when showPollLabel is true. The first piece of rendered cookie value, part 1, is added, and
     * a SurveyException from it is logged and skipped. The systemSpecific text is placed inside
     * the header cell, so it must not be null.
     */
    private void
    appendPollTop (StringBuffer pollBuffer,
                     Survey  survey,
                     SurveyDocument  report,
                     String          systemSpecific,
                     boolean         showPollLabel,
                     IdRange         idRange)
    {
        final long lockedBy = getPollId (survey);
        pollBuffer.append (StringTable.getString (512761)).append (getElementId (lockedBy)).append (StringTable.getString (512770)).append (getElementId (lockedBy)).append (StringTable.getString (1728));

        if (showPollLabel)
        {
            final String docId  = StringTable.getString (512778) + lockedBy;

            pollBuffer.append (StringTable.getString (512796) + lockedBy + StringTable.getString (512838));
            pollBuffer.append (StringTable.getString (512851) + lockedBy +
                StringTable.getString (336141) + docId + StringTable.getString (512866));
            pollBuffer.append (docId + StringTable.getString (512871));
            pollBuffer.append (StringTable.getString (512889) + lockedBy + StringTable.getString (512899));
        }

        try
        {
            // The report-specific renderer is used only when a report with non-empty error text is
            // given; otherwise the survey-only renderer is used.
            if (report != null && !Utilities.isNullOrEmpty (report.getErrorText()))
                pollBuffer.append (QuestionHtmlBuilder.renderCookieValueFor (survey, report, 1, idRange));
            else
                pollBuffer.append (QuestionHtmlBuilder.renderCookieValue (survey, 1, idRange));
        }

        // Logged, but rendering goes on.
        catch (SurveyException se)
        {
            logger.warn (StringTable.getString (512920) + lockedBy + StringTable.getString (811) + Utilities.getStackTraceAsString (se));
        }

        pollBuffer.append (StringTable.getString (513000) + lockedBy + StringTable.getString (513023));
        pollBuffer.append (survey.getResponseHtml() + StringTable.getString (1728));

        pollBuffer.append (StringTable.getString (379222));

        pollBuffer.append (StringTable.getString (513068) + lockedBy + StringTable.getString (1728));
        pollBuffer.append (StringTable.getString (513097) + lockedBy + StringTable.getString (513128));

        pollBuffer.append (StringTable.getString (513141) + lockedBy + StringTable.getString (1728));
        pollBuffer.append (systemSpecific);
        pollBuffer.append (StringTable.getString (256602));
        pollBuffer.append (StringTable.getString (513160) + lockedBy + StringTable.getString (1728));
        pollBuffer.append (StringTable.getString (513190) + lockedBy + StringTable.getString (513128));

        pollBuffer.append (StringTable.getString (379237));

        pollBuffer.append (StringTable.getString (379222));

        pollBuffer.append (StringTable.getString (513222) + lockedBy + StringTable.getString (379762));
        pollBuffer.append (StringTable.getString (513245) + lockedBy + StringTable.getString (1728));
    }

    /**
     * Closes the markup opened by appendPollTop, using the same getPollId value. It adds the
     * optional footer text, part 2 of the rendered cookie value, and the label closing when
     * showPollLabel is true. A SurveyException while rendering is logged and the markup is still
     * completed.
     */
    private void
    appendPollBottom (StringBuffer pollBuffer,
             Survey  survey,
             SurveyDocument  report,
             String          systemSpecific,
             boolean         showPollLabel,
             IdRange         idRange)
    {
        final long lockedBy = getPollId (survey);

        pollBuffer.append (StringTable.getString (256602));
        pollBuffer.append (StringTable.getString (512575) + lockedBy + StringTable.getString (379762));
        pollBuffer.append (StringTable.getString (379237));

        pollBuffer.append (StringTable.getString (379222));

        pollBuffer.append (StringTable.getString (512599) + lockedBy + StringTable.getString (379762));
        pollBuffer.append (StringTable.getString (512630) + lockedBy + StringTable.getString (1728));
        if (systemSpecific != null)
            pollBuffer.append (systemSpecific);
        pollBuffer.append (StringTable.getString (256602));

        pollBuffer.append (StringTable.getString (512651) + lockedBy + StringTable.getString (379762));
        pollBuffer.append (StringTable.getString (379237));

        pollBuffer.append (StringTable.getString (380530));

        try
        {
            if (report != null && !Utilities.isNullOrEmpty (report.getErrorText()))
                pollBuffer.append (QuestionHtmlBuilder.renderCookieValueFor (survey, report, 2, idRange));
            else
                pollBuffer.append (QuestionHtmlBuilder.renderCookieValue (survey, 2, idRange));
        }

        // Logged, but rendering goes on.
        catch (SurveyException se)
        {
            logger.warn (StringTable.getString (512683) + lockedBy + StringTable.getString (811) + Utilities.getStackTraceAsString (se));
        }

        if (showPollLabel)
        {
            pollBuffer.append (StringTable.getString (416627));
        }

        pollBuffer.append (StringTable.getString (256479));
    }

    /**
     * Returns the id used to name the poll's elements.
     */
    private long
    getPollId (Survey survey)
    {
        // getPollPrefix requires the locked state, so for a survey that already passed
        // getPollPrefix this returns the session id; otherwise it returns getUserTimeout.
        long lockedBy = survey.getSessionId();

        if (!survey.isLockedByOther())
            lockedBy = survey.getUserTimeout();

        return lockedBy;
    }

    private String
    prepareScriptContent (String content)
    {
        // replaceAll treats the table strings as regular expressions and the replacement as a
        // replacement pattern, in which $ and backslash have special meaning.
        return content
            .replaceAll (StringTable.getString (512570), "")
            .replaceAll (StringTable.getString (185736), StringTable.getString (246795));
    }

    /**
     * Prepares the poll content for use in the redirect form.
     */
    private String
    prepareFormContent (final String content)
    {
        // The first step matches prepareScriptContent, but the second replaces a different
        // pattern, because the content ends up inside a form rather than a script.
        return content
           .replaceAll (StringTable.getString (512570), "")
           .replaceAll (StringTable.getString (185709), StringTable.getString (382673));
    }

    /**
     * Copies request parameters whose name starts with one prefix, and request attributes whose
     * name starts with another, into the paged query's resources. Attribute values are cast to
     * String, so a non-string attribute with that prefix throws ClassCastException.
     */
    private void
    addRequestResources (final PagedQuery                                       pagedQuery,
               final HttpServletRequest                            request)
    {
        final Map  requestMap  = request.getParameterMap();

        for (final String key : (Set<String>) requestMap.keySet())
        {
            if (key.startsWith (StringTable.getString (378162)))
            {
                pagedQuery.addResource (key, Utilities.getParameterValue (requestMap, key));
            }
        }

        final Enumeration attributeNames = request.getAttributeNames();

        while (attributeNames.hasMoreElements())
        {
            final String key = (String) attributeNames.nextElement();

            if (key.startsWith (StringTable.getString (505537)))
                pagedQuery.addResource (key, (String) request.getAttribute (key));
        }
    }

    /**
     * The only static state used by the methods; it is shared by all requests.
     */
    private static final Logger logger = Logger.getLogger (StringTable.getString (379059));

    private static final String pollFormName = "pollForm";

    private static final String SIMPLE_VOTE = "simpleVote";

    private static final String REPORT = "report";

    private static final String POLL_DIV = "pollDiv";

    private static final String SCRIPT_ID = "scriptId";
}
