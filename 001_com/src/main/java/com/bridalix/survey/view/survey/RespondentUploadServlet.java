/*
 * Serves an image-upload dialog for survey respondents and stores the chosen image under a
 * directory keyed by the survey's session id and an upload id. doGet reads parameters from either
 * a multipart or a plain request, checks them and their signature, looks up the survey, then
 * dispatches on the mode parameter to list existing files, show the upload form, or save the
 * posted file. Each branch builds a full HTML page in a StringBuffer from StringTable fragments
 * and piped texts resolved through a shared IdRange. The upload directory path is built the same
 * way in three places, so saving, counting and listing see the same files.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.Option;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.FileTypeChecker;
import com.bridalix.survey.view.util.RequestParameters;
import com.bridalix.survey.view.util.UploadedFile;
import com.bridalix.survey.view.util.Util;

import strings.StringTable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request state in fields, so one instance can serve concurrent requests; everything
 * a request needs travels through method parameters.
 */
public final class RespondentUploadServlet extends HttpServlet {

    private final static Logger log = Logger.getLogger(StringTable.get(379059));

    private final static String START_UPLOAD = "startUpload";
    private final static String SHOW_UPLOAD = "showUpload";
    private final static String SELECT_IMAGE = "selectImage";
    private final static String FILE = "file";
    private final static String NEW_NAME = "newName";
    
    private final static String ACTION = "action";
    private final static String LANG = "lang";
    private final static String TAN = "tan";
    private final static String FN = "fn";
    private final static String TICKET = "ticket";
    private final static String EN = "en";
    private final static String SID = "sId";
    private final static String RID = "rId";

    /**
     * POST is handled exactly like GET; doGet itself decides between multipart and plain parameter
     * parsing from the content type.
     */
    public void doPost(HttpServletRequest request,
        HttpServletResponse response) throws ServletException,
        IOException {
        doGet(request, response);
    }

    public void init() {
        log.info(StringTable.get(505192));
    }

    public void destroy() {
        log.info(StringTable.get(505157));
    }

    /**
     * Every request ends by printing one page: either the page built by the chosen mode, or a
     * message page built in a catch block. A SurveyException yields its own localized message,
     * while any other exception is logged and shown with a generic localized message.
     */
    public void doGet(HttpServletRequest request,
        HttpServletResponse response) throws ServletException,
        IOException {
        response.setContentType(StringTable.get(390288)
            + SystemGlobals.getCharacterEncoding());
        PrintWriter out = response.getWriter();
        StringBuffer output = null;
        int statusCode = 0;
        RequestParameters requestParameters = null;
        Survey survey = null;
        java.util.Locale locale = request.getLocale();
        // Created before the try block with empty values so the catch blocks can still pass it to
        // renderMessagePage when the failure happens before it is filled in.
        IdRange idRange = new IdRange(null, 0L, null, 0L);
        try {
            String contentType = request.getContentType();
            // Only a content type containing the configured marker is parsed as multipart; a null
            // content type is treated as a plain request.
            boolean multipart = contentType != null
                && contentType.indexOf(StringTable.get(504834)) >= 0 ? true
                : false;

            StringMap uploadParameters = null;
            if (multipart) {
                // The parsed RequestParameters is kept because saveUploadedFile later needs the
                // uploaded file object from it, not only the string parameters.
                requestParameters = new RequestParameters(request);
                uploadParameters = readUploadParameters(requestParameters);
            }
            else {
                uploadParameters = readParameters(request);
            }

            // Missing or unparsable ids become 0, which hasRequiredParams then rejects.
            long uploadId = Utilities.parseLong(uploadParameters.get(StringTable.get(500606)), 0L);

            // Check required parameters.
            if (!hasRequiredParams(uploadId, uploadParameters)) {
                throw new SurveyException(StringTable.get(504854)
                    + uploadId
                    + StringTable.get(504909),
                    StringTable.get(93807));
            }

            // Look up the survey.
            survey = QuestionHtmlBuilder.findSurvey(
                uploadParameters.get(StringTable.get(500635)), uploadParameters.get(StringTable.get(500639)));

            // A null survey here means the lookup by the two id parameters found nothing, so the
            // error page is rendered without survey styling.
            if (survey == null) {
                throw new SurveyException(StringTable.get(504963),
                        StringTable.get(101130));
            }

            long sessionId = survey.getSessionId();

            // Filling the range with the survey, the id bounds and every request parameter lets
            // piped texts in the pages refer to these values.
            idRange.setParent(survey);
            idRange.setMinId(uploadId);
            idRange.setMaxId(Utilities.parseLong(uploadParameters.get(StringTable.get(149851)), 0L));
            idRange.setValues(uploadParameters.getMap());
            
            // Rejects requests whose signature does not match the upload id and signed text,
            // before any file is listed or written.
            if (!isChecksumValid(uploadParameters)) {
                throw new SurveyException(StringTable.get(505014) + uploadId
                    + StringTable.get(505068),
                    StringTable.get(93807));
            }

            String mode = uploadParameters.get(StringTable.get(500628));

            // A missing mode behaves like the listing mode: with at least one stored file the
            // selection page is shown, otherwise the upload form.
            if (mode == null || mode.equals(StringTable.get(505089))) {
                ArrayList images = listUploadedFiles(uploadId, sessionId);
                
                if (images == null || images.size() == 0) {
                    output = renderErrorPage(request, survey, uploadId, null, idRange, uploadParameters);
                }
                else {
                    output = renderSelectImagePage(request, survey, images,
                        null, idRange, uploadParameters);
                }
            }
            else if (mode.equals(StringTable.get(505101))) {
                output = renderErrorPage(request, survey, uploadId, null, idRange, uploadParameters);
            }
            else if (mode.equals(StringTable.get(505112)) && multipart) {
                // Saving happens only when the mode asks for it and the request is multipart,
                // since only then does a file parameter exist.
                output = saveUploadedFile(request, requestParameters,
                    survey, uploadId, uploadParameters, idRange);
            }

            out.print(output);
        }
        catch (SurveyException e) {
            // Expected failures are logged at info level with their message; the page text comes
            // from the exception's message id localized for the request locale.
            log.info(e.getMessage());
            output = renderMessagePage(locale, survey, Utilities.getLocalizedText(e
                .getMessageId(), locale.toString()), idRange);
            out.print(output);
        }
        catch (Exception e) {
            // Unexpected failures get a full exception log, and the respondent sees only a generic
            // localized message.
            Utilities.logException(null, e, StringTable.get(505124));
            output = renderMessagePage(locale, survey, Utilities.getLocalizedText(
                StringTable.get(382437), locale.toString()), idRange);
            out.print(output);
        }
    }

    /**
     * Validates the posted file, writes it into the session and upload directory, and returns
     * either the upload form with an error or the selection page with the new file preselected.
     * Validation runs every check before deciding, so when several fail the page shows the message
     * of the last failing check, in the order name, content, size.
     */
    private StringBuffer saveUploadedFile(HttpServletRequest request,
        RequestParameters requestParameters,
        Survey survey,
        long uploadId,
        StringMap uploadParameters,
        IdRange idRange)
        throws IOException {
        StringBuffer output = new StringBuffer();
        String fileName = (String) requestParameters.getParameter(StringTable.get(504630));

        UploadedFile uploadedFile = (UploadedFile) requestParameters.
            getParameter(StringTable.get(504638));
        InputStream in = uploadedFile.getInputStream();
        int fileSize = uploadedFile.getSize();
        boolean hasErrors = false;

        // A blank file name fails the check, yet the content and size checks still run and may
        // replace this message.
        if (fileName == null || fileName.equals("")) {
            output = renderErrorPage(request, survey, uploadId,
                PipingRenderer.processPiping(idRange, 
                    survey.getSessionFilter()
                    .getMissingFileText()),
                idRange, uploadParameters);
            hasErrors = true;
        }
        // Reading one byte probes whether any content arrived; that byte is consumed here and
        // recovered later by the reset before copying.
        if (in == null || in.read() == -1) {
            output = renderErrorPage(request, survey, uploadId,
                PipingRenderer.processPiping(idRange,
                    survey.getSessionFilter()
                    .getUploadFailedText()),
            idRange, uploadParameters);
            hasErrors = true;
        }
        else {
            FileTypeChecker typeChecker = FileTypeChecker.getInstance();
            // The content check reads from the same stream, which is why the copy below must
            // rewind first.
            if (!typeChecker.isImageContent(in, uploadedFile.getContentType())) {
                output = renderErrorPage(request, survey, uploadId,
                    PipingRenderer.processPiping(idRange,
                        survey.getSessionFilter()
                        .getInvalidTypeText()),
                    idRange, uploadParameters);
                hasErrors = true;
            }
        }
        // The survey limit is in units of 1024 bytes, and the long literal keeps the product from
        // overflowing int. Example: a limit of 500 allows 512000 bytes, so a 512001-byte file is
        // rejected.
        if (fileSize > 1024L * survey
            .getMaxUploadSize()) {
            if (log.isDebugEnabled()) {
                log.debug(StringTable.get(504643)
                    + uploadId);
            }
            output = renderErrorPage(request, survey, uploadId,
                PipingRenderer.processPiping(idRange,
                    survey.getSessionFilter()
                    .getFileTooLargeText()),
                    idRange, uploadParameters);
            hasErrors = true;
        }

        // The stream is closed on every early return so the uploaded data is released.
        if (hasErrors) {
            in.close();
            return output;
        }

        long sessionId = survey.getSessionId();

        // The layout base, two fixed subdirectories, session id, upload id must match
        // countUploadedFiles and listUploadedFiles, or saved files would not show up in the
        // dialog.
        File root = new File(SystemGlobals.getBasePath());
        File parentDir = new File(root, StringTable.get(1783));

        File surveyDir = new File(parentDir, StringTable.get(236623));

        File sessionDir = new File(surveyDir, "" + sessionId);
        File dirToUpload = new File(sessionDir, "" + uploadId);

        // The same location, relative to the base path and joined with the configured separator,
        // is what cluster nodes receive as the file's identity.
        StringBuffer relativePath = new StringBuffer();
        relativePath.append(StringTable.get(1783) + StringTable.get(340595));
        relativePath.append(StringTable.get(236623) + StringTable.get(340595));
        relativePath.append(sessionId + StringTable.get(340595));
        relativePath.append(uploadId + StringTable.get(340595));
        relativePath.append(fileName);

        // Directories are created before the name check, so a rejected name may still leave an
        // empty upload directory behind.
        if (!dirToUpload.exists()) {
            dirToUpload.mkdirs();
        }
        File file = new File(dirToUpload, fileName);

        // Refuse names that point outside the upload directory.
        if (!dirToUpload.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            // Comparing canonical paths catches names with parent references or separators.
            // Example: a name of "../x.png" resolves into the session directory, whose canonical
            // path differs from the upload directory, so the upload is refused.
            in.close();
            return renderErrorPage(request, survey, uploadId,
                PipingRenderer.processPiping(idRange, survey
                .getSessionFilter()
                .getUploadFailedText()),
                idRange, uploadParameters);
        }

        FileOutputStream out = null;
        CheckedOutputStream chkOut = null;
        BufferedOutputStream bufOut = null;
        try {
            // Rewinds past the bytes read by the probe and the content check; if the stream does
            // not support reset, InputStream.reset throws IOException and the catch below shows
            // the upload-failed text.
            in.reset();

            out = new FileOutputStream(file);
            // Wrapping order file, then checksum, then buffer means every byte passes through the
            // CRC32 once it leaves the buffer.
            chkOut = new CheckedOutputStream(out, new CRC32());
            bufOut = new BufferedOutputStream(chkOut);
            
            long checksum;
            int etCount = 0;
            final int BUF_SIZE = 8 * 1024;
            byte[] block = new byte[BUF_SIZE];
            
            // Copies in 8 KB blocks until end of stream; each block writes only the count actually
            // read, since the last block is usually short.
            while (true) {
                etCount = in.read(block, 0, BUF_SIZE);
                if (etCount == -1) {
                    break;
                }
                bufOut.write(block, 0, etCount);
            }
            
            // Flushing before reading the checksum pushes buffered bytes through the checked
            // stream; without it the CRC would miss the tail of the file.
            bufOut.flush();
            checksum = chkOut.getChecksum().getValue();
            log.debug(StringTable.get(504716)
                    + file + StringTable.get(504735)
                    + checksum);
            
            bufOut.close();
            in.close();

            if (log.isDebugEnabled()) {
                log.debug(StringTable
                    .get(504740)
                    + file.getAbsolutePath());
            }
            // In a cluster the relative path and CRC32 value are published so other nodes can
            // obtain and verify the same file.
            if (SystemGlobals.isClusterEnabled()) {
                ClusterNotifier.getInstance().publishFile(relativePath.toString(),
                    "" + checksum);
            }
        }
        catch (IOException err) {
            // Any I/O failure during the copy is logged with the upload id and turns into the
            // upload form with the upload-failed text; the partly written file is left in place.
            log.warn(StringTable.get(504770)
                + uploadId + StringTable.get(504808)
                + err.getMessage());

            output = renderErrorPage(request, survey, uploadId,
                PipingRenderer.processPiping(idRange, survey
                .getSessionFilter()
                .getUploadFailedText()),
                idRange, uploadParameters);
            hasErrors = true;
            if (bufOut != null) {
                bufOut.close();
            }
            in.close();
        }
        // The page lists the directory again after saving, so the new file appears and is
        // preselected by its name.
        if (!hasErrors) {
            output = renderSelectImagePage(request, survey,
                listUploadedFiles(uploadId, sessionId), fileName, idRange, uploadParameters);
        }
        return output;
    }

    /**
     * Picks one of two opening fragments depending on whether the survey has a display name, then
     * adds the shared header markup.
     */
    private void appendHeader(Survey survey, IdRange idRange, StringBuffer output) {

        if (!Utilities.isNullOrEmpty(survey.getDisplayName())) {
            output.append(StringTable.get(504422));
        }
        else {
            output.append(StringTable.get(504464));
        }
        output.append(StringTable.get(504506));

        output.append(StringTable.get(504561));
        output.append(StringTable.get(504597));

    }

    private void appendFooter(StringBuffer output) {
        output.append(StringTable.get(504280));
        output.append(StringTable.get(504316));
    }

    /**
     * Builds the page that lets the respondent choose among stored files. Each file becomes an
     * option whose value is its web path and whose label is its name; the option matching
     * selectedName is marked selected and its value is written into the page as the initial
     * choice. Button labels, titles and the list title are piped texts from the survey's session
     * filter.
     */
    private StringBuffer renderSelectImagePage(HttpServletRequest request,
        Survey survey, ArrayList images, String selectedName, IdRange idRange, StringMap uploadParameters) {
        StringBuffer output = new StringBuffer();

        output.append(QuestionHtmlBuilder.renderPageBody(survey, uploadParameters
            .get(StringTable.get(500639)), false, idRange));

        output.append(StringTable.get(502538)
            + request.getRequestURI()
            + StringTable.get(502567));

        appendHeader(survey, idRange, output);

        output.append(StringTable.get(500674));
        output.append(StringTable.get(502587));
        output.append(PipingRenderer.processPiping(idRange,
            survey.getSessionFilter()
            .getTitleText()));
        output.append(StringTable.get(381915));
        output.append(StringTable.get(502633));
        output.append(PipingRenderer.processPiping(idRange,
            survey.getSessionFilter()
            .getSelectText()));
        output.append(StringTable.get(95245));
        output.append(StringTable.get(502671));

        PipingString uploadTitle =
            survey.getSessionFilter().getListTitle();

        // The list title is written only when it exists and renders to non-empty text, so an unset
        // title adds no empty heading.
        if (uploadTitle != null 
            && !Utilities.isNullOrEmpty(uploadTitle.toString())) 
        {
            String newDisplay = PipingRenderer.processPiping(idRange, uploadTitle);
            output.append(StringTable.get(246887)).append(newDisplay)
            .append(StringTable.get(246905));
        }

        // Stays null when no name is passed (the listing mode) or no file matches it, which
        // selects the fallback fragment below.
        Option selectedValue = null;
        for (int i = 0; i < images.size(); i++) {
            Option file = (Option) images.get(i);

            output.append(StringTable.get(246915))
                .append(Util.htmlEncode(file.getValue()))
                .append(StringTable.get(185709));

            // Matching is by exact file name as stored on disk, which equals the saved name
            // because the file was written with that name.
            if (selectedName != null && selectedName.equals(file.getName())) {
                selectedValue = file;
                output.append(StringTable.get(502749));
            }
            output.append(StringTable.get(1728));
            output.append(Util.htmlEncode(file.getName()))
                .append(StringTable.get(246905));
        }

        output.append(StringTable.get(502760));
        output.append(StringTable.get(502775));
        output.append(StringTable.get(502832));
        output.append(StringTable.get(502973));
        if (selectedValue != null) {
            output.append(StringTable.get(503027))
                .append(selectedValue.getValue())
                .append(StringTable.get(503034));
        }
        else {
            output.append(StringTable.get(503038));
        }
        output.append(StringTable.get(503073));

        output.append(StringTable.get(501867));

        String sJS = PipingRenderer.processPiping(idRange, 
                survey.getSessionFilter()
                .getUseButtonText());
            
        String sRH = PipingRenderer.processPiping(idRange,
                survey.getSessionFilter()
                .getNewButtonText());
         
        String sRW = PipingRenderer.processPiping(idRange,
                survey.getSessionFilter()
                .getCancelButtonText());
        
        output.append(StringTable.get(503097))
            .append(sJS)
            .append(StringTable.get(503124));
        output.append(StringTable.get(503097))
            .append(sRH)
            .append(StringTable.get(503151));
        output.append(StringTable.get(503097))
            .append(sRW)
            .append(StringTable.get(502016));

        output.append(StringTable.get(381915));

        output.append(StringTable.get(380530));
        appendFooter(output);
        output.append(StringTable.get(503178));

        // Carries the current request parameters into the form so the next submission still passes
        // the signature and required-parameter checks.
        appendHiddenFields(output, uploadParameters);
        
        output.append(StringTable.get(416627));
        if(survey.getHint() != null && survey.getHint() != "") {
            output.append(survey.getHintHtml());
         }else {
            output.append(StringTable.get(384084));
         }
        output.append(StringTable.get(502097));

        output.append(StringTable.get(503232));
        output.append(StringTable.get(503260));
        output.append(StringTable.get(503318));
        output.append(StringTable.get(503343));
        output.append(StringTable.get(503394));
        output.append(StringTable.get(503466));
        output.append(StringTable.get(503496));
        output.append(StringTable.get(503551));
        output.append(StringTable.get(503586));
        output.append(StringTable.get(503623));
        output.append(StringTable.get(503667));
        output.append(StringTable.get(503689));
        output.append(StringTable.get(503694));
        output.append(StringTable.get(503740));
        output.append(StringTable.get(503689));
        output.append(StringTable.get(503763));
        output.append(StringTable.get(503806));
        output.append(StringTable.get(503851));
        output.append(StringTable.get(502344));
        output.append(StringTable.get(503855));
        output.append(StringTable.get(503881));
        output.append(StringTable.get(503927));
        // The system URL from the request is embedded so client code can build absolute addresses.
        output.append(StringTable.get(503982)
            + Util.getSystemUrl(request)
            + StringTable.get(504000));

        // The two required parameters are HTML-encoded before being embedded, keeping values from
        // the request from breaking the markup.
        output.append(StringTable.get(504016)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500644))) + StringTable.get(340613)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500647)))
            + StringTable.get(504055));

        output.append(StringTable.get(504058));
        output.append(StringTable.get(504102));
        output.append(StringTable.get(504186));
        output.append(StringTable.get(502344));
        output.append(StringTable.get(504204));
        output.append(StringTable.get(504230));
        output.append(StringTable.get(502424));
        output.append(StringTable.get(502344));
        output.append(StringTable.get(502527));
        return output;
    }

    /**
     * Builds the upload form, optionally showing errMsg above it; doGet also uses it with a null
     * message as the plain upload form. Labels and help texts are piped from the session filter,
     * and the hidden fields at the end repeat the ids and signature so the multipart post can be
     * verified again.
     */
    private StringBuffer renderErrorPage(HttpServletRequest request,
        Survey survey,
        long uploadId,
        String errMsg,
        IdRange idRange,
        StringMap uploadParameters) {
        StringBuffer output = new StringBuffer();

        output.append(QuestionHtmlBuilder.renderPageBody(survey, uploadParameters
            .get(StringTable.get(500639)), false, idRange));

        output.append(StringTable.get(501259)
            + request.getRequestURI()
            + StringTable.get(501303));

        appendHeader(survey, idRange, output);

        output.append(StringTable.get(500674));

        output.append(StringTable.get(501336));
        output.append(PipingRenderer.processPiping(idRange, survey
            .getSessionFilter()
            .getUploadTitleText()));
        output.append(StringTable.get(381915));
        output.append(StringTable.get(501383));

        // With a null message the error block is left out entirely, not rendered empty.
        if (errMsg != null) {
            output.append(StringTable.get(501425));
            output.append(errMsg);
            output.append(StringTable.get(501445));
        }
        output.append(StringTable.get(381915));
        output.append(StringTable.get(379237));

        output.append(StringTable.get(501457));
        output.append(PipingRenderer.processPiping(idRange, survey
            .getSessionFilter()
            .getFileLabelText()));
        output.append(StringTable.get(501502));

        output.append(StringTable.get(501564));
        output.append(PipingRenderer.processPiping(idRange, survey
            .getSessionFilter()
            .getFileHelpText()));
        output.append(StringTable.get(501601));
        output.append(StringTable.get(501615));
        output.append(StringTable.get(501642));

        output.append(StringTable.get(381915));
        output.append(StringTable.get(501717));
        output.append(PipingRenderer.processPiping(idRange, survey
            .getSessionFilter()
            .getSizeHelpText()));
        output.append(StringTable.get(501601));
        output.append(StringTable.get(501615));
        output.append(StringTable.get(501755));

        output.append(StringTable.get(381915));

        output.append(StringTable.get(501825));

        output.append(StringTable.get(501867));
        String newDisplay = PipingRenderer.processPiping(idRange, 
            survey.getSessionFilter()
            .getUploadButtonText());
        output.append(StringTable.get(501927))
            .append(newDisplay)
            .append(StringTable.get(501967));

        // Only offered when files have already been uploaded.
        if (countUploadedFiles(uploadId, survey.getSessionId()) > 0) {
            String sIU = PipingRenderer.processPiping(idRange,
                survey.getSessionFilter()
                .getShowUploadedButtonText());
            
            output.append(StringTable.get(501927))
                .append(sIU)
                .append(StringTable.get(501994));
        }
        String sRH = PipingRenderer.processPiping(idRange, 
            survey.getSessionFilter()
            .getCancelButtonText());
        
        output.append(StringTable.get(501927))
            .append(sRH)
            .append(StringTable.get(502016));

        output.append(StringTable.get(381915));

        output.append(StringTable.get(380530));
        appendFooter(output);

        output.append(StringTable.get(502044));

        // Parameters are written twice: once generically from the map and once as named fields in
        // the trailing markup, the second set built from fixed keys.
        appendHiddenFields(output, uploadParameters);
        output.append(StringTable.get(416627));
        if(survey.getHint() != null && survey.getHint() != "") {
            output.append(survey.getHintHtml());
         }else {
            output.append(StringTable.get(384084));
         }
        output.append(StringTable.get(502097));

        output.append(StringTable.get(502130));
        output.append(StringTable.get(502152));
        output.append(StringTable.get(502201));
        output.append(StringTable.get(502240));
        output.append(StringTable.get(502255));
        output.append(StringTable.get(502341));
        output.append(StringTable.get(502344));
        output.append(StringTable.get(502347));
        output.append(StringTable.get(502373));
        output.append(StringTable.get(502424));
        output.append(StringTable.get(502344));
        output.append(StringTable.get(502457));

        // The form posts back to the same servlet address, so the save goes through doGet again.
        output.append(StringTable.get(502481)
            + request.getRequestURI());

        output.append(StringTable.get(502502)
            + StringTable.get(500635)
            + StringTable.get(1646)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500635))));

        // The upload id is written from the parsed number; an unparsable value would already have
        // failed the required-parameter check.
        output.append(StringTable.get(74144)
            + StringTable.get(500606)
            + StringTable.get(1646)
            + uploadId);

        output.append(StringTable.get(74144)
            + StringTable.get(500610)
            + StringTable.get(1646)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500610))));
        output.append(StringTable.get(74144)
            + StringTable.get(500613)
            + StringTable.get(1646)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500613))));
        output.append(StringTable.get(74144)
            + StringTable.get(500644)
            + StringTable.get(1646)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500644))));
        output.append(StringTable.get(74144)
            + StringTable.get(500647)
            + StringTable.get(1646)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500647))));
        output.append(StringTable.get(74144)
            + StringTable.get(500639)
            + StringTable.get(1646)
            + Util.htmlEncode(uploadParameters.get(StringTable.get(500639)))
            + StringTable.get(502523));
        output.append(StringTable.get(502344));

        output.append(StringTable.get(502527));

        return output;
    }

    /**
     * Renders a bare message page for errors. With a survey it uses the survey's page body and
     * piped title; when the failure occurred before the survey was found, it falls back to a
     * standalone header with localized text, so survey must be allowed to be null here.
     */
    private StringBuffer renderMessagePage(java.util.Locale locale,
        Survey survey, String message, IdRange idRange) {
        StringBuffer output = new StringBuffer();

        if (survey != null) {
            output.append(QuestionHtmlBuilder.renderPageBody(survey, locale
                .toString(), false, idRange));
            output.append(StringTable.get(500674));

            output.append(StringTable.get(500743));
            output.append(PipingRenderer.processPiping(idRange, survey
                .getSessionFilter()
                .getTitleText()));
            output.append(StringTable.get(381915));
        }
        else {
            output.append(StringTable.get(500779));
            output.append(StringTable.get(500808));
            output.append(StringTable
                .get(500850));
            output.append(StringTable
                .get(500913));
            output
                .append(StringTable.get(500948));
            output.append(Utilities.getLocalizedText(
                StringTable.get(500990), locale
                .toString()));
            output.append(StringTable.get(501005));

        }
        output.append(StringTable.get(501027));

        output.append(StringTable.get(501069));
        // The message is appended as given; callers pass localized texts from resource lookups.
        output.append(message);
        output.append(StringTable.get(501135));
        output.append(StringTable.get(501153));
        output.append(StringTable.get(501195));
        if(survey != null) {
            if(survey.getHint() != null && survey.getHint() != "") {
              output.append(survey.getHintHtml());
            }else {
              output.append(StringTable.get(384084));
            }
        }else {
            output.append(StringTable.get(384084));
        }

        return output;
    }

    /**
     * Succeeds only when the upload id is non-zero and both keys are present; empty strings still
     * count as present.
     */
    private boolean hasRequiredParams(long uploadId, StringMap uploadParameters) {
        boolean fail = false;
        String firstValue = uploadParameters.get(StringTable.get(500644));
        String secondValue = uploadParameters.get(StringTable.get(500647));
        if (uploadId == 0 ||
            firstValue == null ||
            secondValue == null) {
            fail = true;
        }

        return !fail;
    }

    /**
     * Copies a fixed set of named query parameters into a map, so only these keys reach the rest
     * of the request handling. A key written twice keeps the last value.
     */
    private StringMap readParameters(HttpServletRequest request) {
        StringMap hashMap = new StringMap();
        hashMap.put(StringTable.get(500628), request.getParameter(StringTable.get(500628)));

        hashMap.put(StringTable.get(500606), request.getParameter(StringTable.get(500606)));
        hashMap.put(StringTable.get(500635), request.getParameter(StringTable.get(500635)));
        hashMap.put(StringTable.get(500639), request.getParameter(StringTable.get(500639)));
        hashMap.put(StringTable.get(500647), request.getParameter(StringTable.get(500628)));
        hashMap.put(StringTable.get(500610), request.getParameter(StringTable.get(500610)));

        hashMap.put(StringTable.get(500613), request.getParameter(StringTable.get(500613)));
        hashMap.put(StringTable.get(500644), request.getParameter(StringTable.get(500644)));

        hashMap.put(StringTable.get(500647), request.getParameter(StringTable.get(500647)));

        hashMap.put(StringTable.get(149851), request.getParameter(StringTable.get(149851)));

        return hashMap;
    }

    /**
     * Reads request parameters for multipart requests.
     * 
     */
    private StringMap readUploadParameters(
        RequestParameters requestParameters) {
        // Uses the same keys as readParameters, so both request kinds are checked and dispatched
        // identically.
        StringMap hashMap = new StringMap();
        hashMap.put(StringTable.get(500606), (String) requestParameters
            .getParameter(StringTable.get(500606)));
        hashMap.put(StringTable.get(500635), (String) requestParameters
            .getParameter(StringTable.get(500635)));
        hashMap.put(StringTable.get(500639), (String) requestParameters
            .getParameter(StringTable.get(500639)));

        hashMap.put(StringTable.get(500628), (String) requestParameters
            .getParameter(StringTable.get(500628)));
        hashMap.put(StringTable.get(500610), (String) requestParameters
            .getParameter(StringTable.get(500610)));
        hashMap.put(StringTable.get(500613), (String) requestParameters
            .getParameter(StringTable.get(500613)));
        hashMap.put(StringTable.get(500644), (String) requestParameters
            .getParameter(StringTable.get(500644)));
        hashMap.put(StringTable.get(500647), (String) requestParameters
            .getParameter(StringTable.get(500647)));

        hashMap.put(StringTable.get(149851), (String) requestParameters
            .getParameter(StringTable.get(149851)));

        return hashMap;
    }

    /**
     * Emits one hidden input per map entry with the value HTML-encoded; a null value is passed to
     * Util.htmlEncode as is.
     */
    private void appendHiddenFields(StringBuffer output,
        StringMap uploadParameters) {
        Set keys = uploadParameters.keySet();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String key = (String) it.next();

            String value = uploadParameters.get(key);
            // The entry stored under the mode key, which doGet dispatches on, is skipped so the
            // previous mode is not echoed back.
            if (key.equals(StringTable.get(500628))) {
                continue;
            }

            output.append(StringTable
                .get(245824)
                + key + StringTable
                .get(245850)).append(Util.htmlEncode(value))
                .append(StringTable
                    .get(267090));
        }
    }

    /**
     * Counts every entry in the upload directory, including any subdirectories; a missing
     * directory counts as 0.
     */
    private int countUploadedFiles(long uploadId, long sessionId) {
        File root = new File(SystemGlobals.getBasePath());
        File parentDir = new File(root, StringTable.get(1783));

        String subDir = StringTable.get(236623);
        File surveyDir = new File(parentDir, subDir);

        File sessionDir = new File(surveyDir, "" + sessionId);
        File dirToUpload = new File(sessionDir, "" + uploadId);
        // Only an existing directory is listed; a plain file at that path also yields 0.
        if (dirToUpload.exists() && dirToUpload.isDirectory()) {
            return dirToUpload.listFiles().length;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns an empty list when the directory does not exist. File.listFiles gives no ordering
     * guarantee, so options appear in whatever order the file system returns.
     */
    private ArrayList listUploadedFiles(long uploadId, long sessionId) {
        ArrayList fileList = new ArrayList();

        File root = new File(SystemGlobals.getBasePath());
        File parentDir = new File(root, StringTable.get(1783));

        String subDir = StringTable.get(236623);
        File surveyDir = new File(parentDir, subDir);

        File sessionDir = new File(surveyDir, "" + sessionId);
        File dirToUpload = new File(sessionDir, "" + uploadId);

        // The web path mirrors the on-disk layout below the base path, with a configured prefix in
        // front of the second subdirectory.
        String filePath = StringTable.get(500620)
            + subDir + StringTable.get(340595)
            + sessionId + StringTable.get(340595)
            + uploadId + StringTable.get(340595);

        if (dirToUpload.exists() && dirToUpload.isDirectory()) {

            File[] files = dirToUpload.listFiles();
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String value = filePath
                    + name;

                // The file name serves as the label and the web path as the value; the name is
                // what renderSelectImagePage compares against.
                Option fileName = new Option(name, value, true);
                fileList.add(fileName);
            }
        }
        return fileList;
    }

    /**
     * Recomputes the signature from the parsed upload id and the signed text, then compares it
     * with the supplied value as an exact string match.
     */
    private boolean isChecksumValid(StringMap uploadParameters) {
        boolean fail = false;
        String idValue = uploadParameters.get(StringTable.get(500606));
        String expected = uploadParameters.get(StringTable.get(500610));
        String text = uploadParameters.get(StringTable.get(500613));

        long id = Utilities.parseLong(idValue, 0L);

        // A zero or unparsable id, or a missing signature or text, fails at once without computing
        // anything.
        if (id == 0 ||
            expected == null ||
            text == null) {
            fail = true;
        }
        else {
            String testStr = computeChecksum(id, text);
            if (!expected.equals(testStr)) {
                fail = true;
            }
        }
        return !fail;
    }

    /**
     * Returns true if the input starts with any of the given prefixes.
     * 
     * @param input
     * @param contains
     * @return
     */
    private boolean startsWithAny(String input, String[] contains) {
        // Returns at the first prefix that matches; an empty prefix array returns false.
        boolean screen = false;
        for (int i = 0; i < contains.length; i++) {
            if (input.startsWith(contains[i])) {
                return true;
            }
        }
        return screen;
    }

    /**
     * Delegates to the shared ticket signer, so signatures here match those produced where the
     * upload link is created with the same id and text.
     */
    private String computeChecksum(long id, String text) {
        return Utilities.signTicket(id, text);
    }
}
