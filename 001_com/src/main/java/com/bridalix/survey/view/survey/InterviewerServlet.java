/*
 * Serves a remote client over HTTP: every GET or POST is routed through doPost, which reads an
 * action parameter and hands the request to one private handler per action. Each handler returns
 * an XML status string built by XmlWriter, with code 0 on its success paths. Several pieces of
 * state are shared across requests: the logged-in User and its id in the HttpSession, set by login
 * and cleared by logout; cached survey export files in FileManager's images directory, named by
 * survey id; and event-bus listeners registered for each cached export. When one of those
 * listeners fires, handleEvent deletes the cached files, so the next export rebuilds them. init
 * and destroy register and unregister those listeners for export files already on disk, so the
 * cache stays tied to survey changes across restarts.
 */
package com.bridalix.survey.view.survey;

import DataAccess.SurveyException;

import Strings.StringTable;

import SurveyData.SurveyParser;
import SurveyData.SurveyXmlFacade;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SessionManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.NewQuestionEvent;
import com.bridalix.survey.event.events.QuestionDeletedEvent;
import com.bridalix.survey.event.events.QuestionMovedEvent;
import com.bridalix.survey.event.events.QuestionUpdatedEvent;
import com.bridalix.survey.event.events.SurveyDeletedEvent;
import com.bridalix.survey.event.events.SurveyInvitationEvent;
import com.bridalix.survey.event.events.SurveyLookupEvent;
import com.bridalix.survey.event.events.SurveyUpdatedEvent;
import com.bridalix.survey.event.events.UserLoginEvent;
import com.bridalix.survey.plugin.interfaces.ILogin;
import com.bridalix.survey.util.ClockThread;
import com.bridalix.survey.util.KeyGenerator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PasswordHasher;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.FIFOMenuList;
import com.bridalix.survey.view.util.MimeTypeChecker;
import com.bridalix.survey.view.util.MultipartRequest;
import com.bridalix.survey.view.util.UploadedFile;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.view.util.XmlWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Also registers itself on the event bus as the IEventListener for surveys whose export is cached,
 * so a single servlet instance both serves exports and invalidates them.
 */
public final class InterviewerServlet extends HttpServlet implements IEventListener {
    /**
     * Static logger shared by all requests; most messages and all response texts come from
     * StringTable.text rather than literals.
     */
    protected static Logger log=com.bridalix.survey.util.Logger.getLogger(StringTable.text(594591));

    private static final String DEMO_NAME = "demo";
    private static final String INTERVIEWER_HOST = "interviewer.survey.example";
    private static final String VERSION = "6.5";

    private static final String ACTION_PARAM = "action";
    private static final String RESPONDENT_FILE_PARAM = "respondentFile";
    public static final String PARAM_NAME_LAST_UPDATED_DATE = "lastUpdatedDate";
    private static final String CLIENT_TYPE_PARAM = "clientType";
    private static final String CLIENT_ID_PARAM = "clientId";
    private static final String PASSWORD_PARAM = "password";
    private static final String FOLDER_ID_PARAM = "folderId";
    private static final String CONFIRM_LOGIN_PARAM = "confirmLogin";
    private static final String SURVEY_FILE_PARAM = "surveyFile";
    private static final String LOGIN_PARAM = "login";
    private static final String LOGOUT_PARAM = "logout";

    private static final String GET_TEST_USER_ACTION = "getTestUser";
    private static final String DOWNLOAD_SURVEY_ACTION = "downloadSurvey";
    private static final Object ADD_LISTENER_ACTION = StringTable.text(594646);
    private static final String GET_SURVEY_URL_ACTION = "getSurveyUrl";
    private static final String GET_FOLDER_CONTENT_ACTION = "getFolderContent";
    private static final String SAVE_RESPONDENTS_ACTION = "saveRespondents";
    private static final Object UPLOAD_ACTION = StringTable.text(594662);

    /**
     * Static and set by the first request that reaches ensureSystemUrl. After that, no later
     * request looks at the system URL again, even if the first request could not supply one.
     */
    private static boolean systemUrlChecked = false;

    /**
     * On startup, re-registers the invalidation listeners for every export file left in the images
     * directory. Without this, a survey edited after a restart would keep serving its stale cached
     * export.
     */
    @Override
    public void init() throws ServletException {
        log.info(StringTable.text(598159));
        super.init();
        // listFiles returns null when the directory does not exist or cannot be read, which the
        // next check turns into doing nothing.
        File[] files = FileManager.getImagesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // it should not be a directory
                if (files[i].isFile()) {
                    String fileName = files[i].getName();
                    // only files with the expected suffix
                    if (!Utilities.isNullOrEmpty(fileName) && fileName.endsWith(StringTable.text(423741))) {
                        // The survey id is the part of the file name before the first occurrence
                        // of StringTable.text(398606). If that text is absent, indexOf gives -1
                        // and substring throws; if the prefix is not numeric, parseLong throws.
                        // Either exception ends init.
                        long exportedSurveyId =
                            Long.parseLong(fileName.substring(0, fileName.indexOf(StringTable.text(398606))));
                        addListeners(exportedSurveyId);
                    }
                }
            }
        }
    }

    /**
     * Mirror of init: the same file scan and id parsing, but each listener set is removed so the
     * bus no longer holds this instance.
     */
    @Override
    public void destroy() {
        log.info(StringTable.text(598129));
        super.destroy();
        File[] files = FileManager.getImagesDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // it should not be a directory
                if (files[i].isFile()) {
                    String fileName = files[i].getName();
                    // only files with the expected suffix
                    if (!Utilities.isNullOrEmpty(fileName) && fileName.endsWith(StringTable.text(423741))) {
                        long exportedSurveyId =
                            Long.parseLong(fileName.substring(0, fileName.indexOf(StringTable.text(398606))));
                        // Must remove exactly the event types that addListeners registered for
                        // this id; the two lists are kept identical.
                        removeListeners(exportedSurveyId);
                    }
                }
            }
        }
    }

    /**
     * Central dispatcher. Headers and content type are set before any output, then the action
     * decides which handler's XML is printed. An action that matches no branch prints nothing. Any
     * Throwable from a handler is logged and answered with code 1 and the exception message.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (log.isDebugEnabled()) {
            log.debug(StringTable.text(597975));
        }
        try {
            // Runs before the action checks, so even a rejected request can fill in the system
            // URL.
            ensureSystemUrl(request);
            setSecurityHeaders(response);
            // Set ahead of every response, including error replies, because once getWriter has
            // been written to, headers can no longer change.
            response.setHeader(StringTable.text(461015), StringTable.text(461026));
            response.setContentType(StringTable.text(461045) + SystemGlobals.getCharacterEncoding());

            // Defaults to null when the parameter is missing.
            String action = Util.getRequestStringValue(request, StringTable.text(598009), null);
            // Handled before the license and session checks, so it needs neither a license nor a
            // session; createTestUser applies its own host check instead.
            if (StringTable.text(598016).equals(action)) {
                response.getWriter().print(createTestUser(request));
                return;
            }
            // getSession with no argument creates a session when none exists, so the session
            // checks below always have one to inspect.
            HttpSession session = request.getSession();
            {
                // Without a license every action except the one handled above gets code 12.
                if (!SystemGlobals.isLicensed()) {
                    response.getWriter().print(XmlWriter.buildNumberedField(12, null, null));
                    return;
                }
                // if the session has been terminated, the action must be login action
            	boolean isLegalAction = action.equals(StringTable.text(594839)) || action.equals(StringTable.text(598028));
            	// A session that AdminRequestHelper does not treat as an admin session may only
            	// use the two actions tested above. Every other action is rejected here with code
            	// 3 before it can reach a handler.
            	isLegalAction = isLegalAction || AdminRequestHelper.isAdminSession(session);
                if (!isLegalAction) {
                    response.getWriter().print(XmlWriter.buildNumberedField(3, null, null));
                    return;
                }
            }
            // Reached only when one of the legality checks passed; a missing or empty action is
            // answered with code 2.
            if (Utilities.isNullOrEmpty(action)) {
                response.getWriter().print(XmlWriter.buildNumberedField(2, null, null));
                return;
            }
            // Each branch prints the handler's returned string, except downloadRespondentFile,
            // which writes the response itself because a successful download is a file, not XML.
            if (StringTable.text(598035).equals(action)) {
                response.getWriter().print(getAdminResources(request));
            } else if (ADD_LISTENER_ACTION.equals(action)) {
                response.getWriter().print(getSurveyStatus(request));
            } else if (StringTable.text(598052).equals(action)) {
                response.getWriter().print(exportSurvey(request));
            } else if (StringTable.text(598065).equals(action)) {
                downloadRespondentFile(request, response);
            } else if (StringTable.text(594839).equals(action)) {
                response.getWriter().print(login(request, response));
            } else if (StringTable.text(598028).equals(action)) {
                response.getWriter().print(getSessionStatus(request));
            } else if (StringTable.text(598080).equals(action)) {
                response.getWriter().print(submitRespondent(request));
            } else if (UPLOAD_ACTION.equals(action)) {
                response.getWriter().print(uploadSurvey(request));
            }

        } catch (Throwable e) {
            // Stack trace goes to the log; the client receives only the message.
            log.error(Utilities.getStackTraceAsString(e));
            response.getWriter().print(XmlWriter.buildNumberedField(1, e.getMessage(), null));
        }
        if (log.isDebugEnabled()) {
            log.debug(StringTable.text(598096));
        }
    }

    /**
     * GET is treated exactly like POST, so every action can also be requested through a GET URL.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * Only when SystemGlobals has no URL configured is one derived from the request. A configured
     * URL always wins, and the flag stops this work after the first call.
     */
    private void ensureSystemUrl(HttpServletRequest request) {
        if (!systemUrlChecked) {
            if (Utilities.isNullOrEmpty(SystemGlobals.getSystemUrl())) {
                SystemGlobals.setSystemUrl(Util.getSystemUrl(request));
            }
            systemUrlChecked = true;
        }
    }

    /**
     * Lists a folder's contents together with two permission lists for the current user. All three
     * are gathered before any XML is written, so a failure in any lookup returns code 1 with no
     * partial list.
     */
    private String getAdminResources(HttpServletRequest request) {
        // The folder id falls back to 0 when the parameter is missing, and 0 is then rejected just
        // like a missing login.
        long folderId = Util.getRequestLongValue(request, StringTable.text(597812), 0L);
        User user = getCurrentUser(request);
        // Both a missing folder and a missing session user give the same code 2 reply.
        if (folderId == 0 || user == null) {
            log.error(StringTable.text(597821));
            return XmlWriter.buildNumberedField(2, StringTable.text(597936), null);
        }
        ArrayList folderContent = null;
        ArrayList permissions = null;
        ArrayList roles = null;
        try {
            // The two listPermissions calls differ only in their last argument. Their results go
            // to buildListItems in the order permissions, roles, folder content.
            folderContent = AdminRequestHelper.listResources(user, folderId);
            permissions = AdminRequestHelper.listPermissions(user, folderId, 0);
            roles = AdminRequestHelper.listPermissions(user, folderId, 2);
        } catch (AccessDeniedException e) {
            log.error(Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        } catch (SurveyException e) {
            log.error(Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        }
        // The list XML becomes the payload field of a code 0 reply.
        String text = XmlWriter.buildListItems(permissions, roles, folderContent);
        return XmlWriter.buildNumberedField(0, null, text);
    }

    /**
     * Checks that a survey can be exported before the client asks for it. The tests run in a fixed
     * order: deleted gives 13, restricted gives 14, locked gives 15. So a deleted survey that is
     * also locked reports 13.
     */
    private String getSurveyStatus(HttpServletRequest request) {
        long surveyId = Util.getRequestLongValue(request, StringTable.text(595486), 0L);
        User user = getCurrentUser(request);
        // Missing survey id parameter (defaults to 0) or no logged-in user gives code 2.
        if (surveyId == 0 || user == null) {
            log.error(StringTable.text(597512));
            return XmlWriter.buildNumberedField(2, StringTable.text(597625), null);
        }
        Survey survey = null;
        try {
            // Error code 1 from the service is passed to the client as code 8 without logging.
            // Every other service error is logged and sent as code 1.
            survey = SurveyService.getSurvey(user, surveyId);
            if (survey.isDeleted()) {
                return XmlWriter.buildNumberedField(13, StringTable.text(597664), null);
            }
            if (AdminRequestHelper.isSurveyRestricted(survey)) {
                return XmlWriter.buildNumberedField(14, StringTable.text(597181), null);
            }
            if (survey.isLocked()) {
                return XmlWriter.buildNumberedField(15, StringTable.text(597706), null);
            }
        } catch (SurveyException se) {
            if (se.getErrorCode() == 1) {
                return XmlWriter.buildNumberedField(8, se.getMessage(), null);
            } else {
                log.error(Utilities.getStackTraceAsString(se));
                return XmlWriter.buildNumberedField(1, se.getMessage(), null);
            }
        }
        // The payload echoes the survey id between fixed texts; for survey 42 it contains "42"
        // after StringTable.text(597775).
        StringBuilder buffer = new StringBuilder();
        buffer.append(StringTable.text(597775)).append(survey.getId());
        buffer.append(StringTable.text(597793)).append(StringTable.text(398556));
        return XmlWriter.buildNumberedField(0, null, buffer.toString());
    }

    /**
     * Builds, or reuses, a zipped export of a survey and returns where to fetch it and its size in
     * bytes. On a fresh build it registers listeners so that later edits delete the cached zip.
     */
    private String exportSurvey(HttpServletRequest request) {
        String id = request.getParameter(StringTable.text(595486));
        // A missing or non-numeric id makes parseLong throw, which the final catch turns into code
        // 1.
        long surveyId = Long.parseLong(id);
        User user = getCurrentUser(request);
        try {
            // retrieve survey to check its settings
            Survey survey = SurveyService.getSurvey(user, surveyId);
            if (survey.isDeleted()) {
                return XmlWriter.buildNumberedField(13, StringTable.text(596187), null);
            }
            if (AdminRequestHelper.isSurveyRestricted(survey)) {
                return XmlWriter.buildNumberedField(14, StringTable.text(597181), null);
            }
            // The access check runs only after the deleted and restricted checks; a user without
            // access gets code 7 naming the survey id.
            if (!SurveyService.canAccess(user, surveyId, 1)) {
                log.info(StringTable.text(597283) + id + StringTable.text(431167));
                return XmlWriter.buildNumberedField(7, StringTable.text(597375) + id + StringTable.text(214637),
                    null);
            }

            // Two files per survey in the images directory: id + StringTable.text(315951) is a
            // temporary plain file, and id + StringTable.text(205331) is the zip that is kept. For
            // id "42" they are "42" followed by each suffix. handleEvent and
            // downloadRespondentFile build the same names, so all of them must change together.
            File imagesDir = FileManager.getImagesDir();
            String exportedFileName = id + StringTable.text(205331);
            File uploadedFile = new File(imagesDir, id + StringTable.text(315951));
            File exportedFile = new File(imagesDir, exportedFileName);
            // prefixPath and postfixPath are built from the host and the id; the reply carries the
            // zip size between them.
            String prefixPath =
                SystemGlobals.getHost() + StringTable.text(597432) + StringTable.text(443141)
                    + StringTable.text(595486) + StringTable.text(413910) + id;
            String postfixPath = StringTable.text(597467) + id;
            // The survey's lock serializes concurrent exports of the same survey. The existence
            // check and the build happen inside it, so a second caller waits and then finds the
            // finished zip.
            synchronized (survey.getLock()) {
                // Cache hit: an existing zip is returned without rebuilding and without
                // registering listeners again, because they were added when it was built or by
                // init.
                if (exportedFile.exists()) {
                    String text = XmlWriter.buildLongField(prefixPath, exportedFile.length());
                    return XmlWriter.buildNumberedField(0, null, text + XmlWriter.buildAttributeText(postfixPath));
                }
                // Stays false unless every write and the zip step complete, so the finally block
                // can delete a half-built zip that would otherwise be served as a cache hit.
                boolean exported = false;
                try {
                    // The temporary file receives a header, then the log content, then the
                    // exported questions, all written with the same StringTable.text(380483)
                    // argument.
                    uploadedFile.createNewFile();
                    exportedFile.createNewFile();
                    OutputStream zipOutputStream;
                    zipOutputStream = new FileOutputStream(uploadedFile);
                    String header = SurveyXmlFacade.describe(StringTable.text(380483));
                    Utilities.writeLine(zipOutputStream, header, StringTable.text(380483));
                    StringBuffer logContent = SurveyXmlFacade.readLogFile();
                    Utilities.writeLine(zipOutputStream, logContent.toString(), StringTable.text(380483));
                    SurveyXmlFacade.exportQuestionsToStream(user, surveyId, 3, false, true,
                        zipOutputStream, StringTable.text(380483));
                    // Closed before zipping so that all bytes are on disk when FileManager reads
                    // the file.
                    zipOutputStream.close();
                    // Writes the zip to exportedFile, with the entry named after the temporary
                    // file.
                    FileManager.zipFile(exportedFile.getAbsolutePath(), uploadedFile.getAbsolutePath(),
                        uploadedFile.getName());
                    exported = true;
                } finally {
                    // On any exception the zip is removed and the exception continues to the outer
                    // catches.
                    if (!exported) {
                        exportedFile.delete();
                    }
                }
                // Runs only when the build succeeded, because an exception skips past this block.
                // The zip now holds the content, so the plain file is no longer needed.
                if (uploadedFile.exists()) {
                    uploadedFile.delete(); // delete the original file
                }
            }
            // Same reply shape as the cache hit: the size comes from the zip just written.
            String text = XmlWriter.buildLongField(prefixPath, exportedFile.length());
            text += XmlWriter.buildAttributeText(postfixPath);
            // Registered after the zip exists; handleEvent will then delete it when the survey
            // changes.
            addListeners(surveyId);
            return XmlWriter.buildNumberedField(0, null, text);
        } catch (SurveyException e) {
            // Unlike getSurveyStatus, neither service error is logged here.
            if (e.getErrorCode() == 1) {
                return XmlWriter.buildNumberedField(8, e.getMessage(), null);
            } else {
                return XmlWriter.buildNumberedField(1, e.getMessage(), null);
            }
        } catch (Exception e) {
            log.error(Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        }
    }

    /**
     * Streams the cached export zip for a survey. A missing zip is reported as XML code 8, so
     * clients should call exportSurvey first.
     */
    private void downloadRespondentFile(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter(StringTable.text(595486));
        try {
            long surveyId = Long.parseLong(id);
            String fileName = surveyId + StringTable.text(205331);
            File file = new File(FileManager.getImagesDir(), fileName);
            // Nothing is regenerated here; a zip deleted by handleEvent stays missing until the
            // next exportSurvey.
            if (!file.exists()) {
                String text = XmlWriter.buildNumberedField(8, StringTable.text(596994), null);
                response.getWriter().print(text);
                return;
            }
            // The content type is changed only once the file is known to exist, so the error reply
            // above keeps the XML type set in doPost.
            response.setContentType(StringTable.text(315597));
            // The whole zip is read into memory before sending, so memory use grows with the size
            // of the export.
            InputStream in = new ByteArrayInputStream(FileManager.readBytes(file));
            if (log.isDebugEnabled()) {
                log.debug(StringTable.text(597021) + fileName);
            }
            // Util.setDownloadFile writes the bytes and the download headers to the response.
            Util.setDownloadFile(response, in, fileName, StringTable.text(597085), StringTable.text(315148));
        } catch (Exception e) {
            log.error(Utilities.getStackTraceAsString(e));
            // If the download fails partway, this XML may be appended to a response that already
            // carries file bytes.
            try {
                response.getWriter().print(XmlWriter.buildNumberedField(1, e.getMessage(), null));
            } catch (IOException e1) {
                log.error(StringTable.text(597116));
                e1.printStackTrace();
            }
        }
    }

    /**
     * Accepts one respondent's answers as an uploaded XML file, parses them against the survey,
     * records request metadata on the respondent, and stores it unless QuotaManager reports it is
     * already stored.
     */
    private String submitRespondent(HttpServletRequest request) {
        User user = getCurrentUser(request);
        String surveyId = request.getParameter(StringTable.text(595486));
        String uploadId = request.getParameter(StringTable.text(596140));
        String language = request.getParameter(StringTable.text(596156));
        // The value is taken from a request header, while providedEmailAddress comes from a
        // parameter; both are stored on the respondent.
        String emailAddress = request.getHeader(StringTable.text(596167));
        String providedEmailAddress = request.getParameter(StringTable.text(596178));
        String remoteAddress = request.getRemoteAddr();

        Survey survey = null;
        XMLStreamReader xsr = null;
        try {
            // The survey is loaded again with the same session user.
            survey = SurveyService.getSurvey(getCurrentUser(request), Long.parseLong(surveyId));
            if (survey.isDeleted()) {
                return XmlWriter.buildNumberedField(13, StringTable.text(596187), null);
            }
            // Both ids must be present and equal; parseLong runs only when uploadId is non-empty
            // because of the short-circuit. A mismatch gives code 9.
            if (Utilities.isNullOrEmpty(uploadId) || survey.getId() != Long.parseLong(uploadId)) {
                log.error(StringTable.text(596364));
                return XmlWriter.buildNumberedField(9, StringTable.text(596455), null);
            }
            // check if request is multipart
            String contentType = request.getContentType();
            // The content type must contain StringTable.text(595531) before the body is handed to
            // MultipartRequest.
            boolean isMultipart =
                (contentType != null && contentType.indexOf(StringTable.text(595531)) >= 0) ? true : false;
            if (!isMultipart) {
                log.error(StringTable.text(596508));
                return XmlWriter.buildNumberedField(1, StringTable.text(595627), null);
            }
            // The file part is looked up by name; if that part is absent, lookup's result is cast
            // and dereferenced, and the resulting exception ends in the generic code 1 reply.
            MultipartRequest multipartRequest = new MultipartRequest(request);
            UploadedFile uploadedSurvey = (UploadedFile) multipartRequest.lookup(StringTable.text(596583));
            InputStream in = uploadedSurvey.getInputStream();
            // One byte is read to detect an empty upload. The reset below goes back to the start
            // so the parser still sees that byte.
            if (in == null || in.read() == -1) {
                log.error(StringTable.text(596598));
                in.close();
                return XmlWriter.buildNumberedField(2, StringTable.text(595730), null);
            }

            // A fresh factory per request with DTD support and external entities turned off, so
            // the uploaded document cannot pull in outside content.
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // no DTDs or external entities in uploaded XML
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            try {
                // Any XMLStreamException while creating the reader is answered with code 1.
                in.reset();
                xsr = xif.createXMLStreamReader(in);
            } catch (XMLStreamException e) {
                log.error(StringTable.text(596652));
                in.close();
                return XmlWriter.buildNumberedField(1, StringTable.text(596722), null);
            }
            // The permission check runs after the reader is created, so a user without permission
            // 16 still has the stream opened, then closed here, before receiving code 1.
            if (!PermissionChecker.hasPermission(user, 16)) {
                log.error(StringTable.text(596754));
                in.close();
                return XmlWriter.buildNumberedField(1, StringTable.text(596836), null);
            }

            // Stays null when no matching element is found; the method then still reaches the code
            // 0 reply at the end without saving anything.
            Respondent respondent = null;
            // scan the start elements for the respondent
            while (xsr.hasNext()) {
                // Every start element named StringTable.text(191424) is parsed. If there are
                // several, each parse replaces the previous respondent, so only the last one is
                // saved.
                xsr.next();
                if (xsr.getEventType() == XMLStreamReader.START_ELEMENT) {
                    if (!xsr.hasName()) {
                        continue;
                    }
                    String name = xsr.getLocalName().trim();
                    // SurveyParser.readSurvey consumes events from the same reader, so the outer
                    // loop resumes after whatever the parser read.
                    if (name.equals(StringTable.text(191424))) {
                        respondent = SurveyParser.readSurvey(survey, xsr);
                    }
                }
            }
            // Request details are added after parsing, so they overwrite any values the uploaded
            // XML had for the same fields.
            if (respondent != null) {
                respondent.setField(StringTable.text(596880), language);
                respondent.setField(StringTable.text(596892), providedEmailAddress);
                respondent.setField(StringTable.text(596902), remoteAddress);
                respondent.setField(StringTable.text(596913), emailAddress);
                // A respondent already stored gets code 11 and leaves the counters unchanged.
                if (QuotaManager.isRespondentStored(respondent)) {
                    return XmlWriter.buildNumberedField(11, StringTable.text(596927), null);
                }
                // Saving happens before the counters change, so an exception during saving leaves
                // them as they were.
                QuotaManager.saveRespondent(survey, respondent);
                survey.incrementRespondents();
                // The completed counter rises only when the respondent has at least one
                // completion.
                if (respondent.getCompletionCount() > 0) {
                    survey.incrementCompleted();
                }
            }
            InputStream input = null;
        } catch (SurveyException se) {
            if (se.getErrorCode() == 1) {
                return XmlWriter.buildNumberedField(8, se.getMessage(), null);
            } else {
                return XmlWriter.buildNumberedField(1, se.getMessage(), null);
            }
        } catch (Exception e) {
            log.error(Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        } finally {
            // Runs on every path, including early returns, so the survey loaded above is always
            // released.
            if (survey != null) {
                survey.release();
            }
            // Closing the XML reader does not close the uploaded stream itself.
            try {
                if (xsr != null) {
                    xsr.close();
                }
            } catch (XMLStreamException e) {
                log.warn(StringTable.text(596236) + e.getMessage());
                // A return inside finally replaces whatever result the method was about to return,
                // including a success or an error code chosen above.
                return XmlWriter.buildNumberedField(1, StringTable.text(596334), null);
            }
        }
        return XmlWriter.buildNumberedField(0, StringTable.text(596964), null);
    }

    /**
     * Stores an uploaded file under FileManager's CSS directory after type and size checks, with a
     * name built from the survey name, id, time and login. The reply does not include the stored
     * name.
     */
    private String uploadSurvey(HttpServletRequest request) {
        User user = getCurrentUser(request);
        String id = request.getParameter(StringTable.text(595486));
        InputStream in = null;
        try {
            // A non-numeric id is answered with code 2 before anything is read from the request.
            long surveyId = 0L;
            try {
                surveyId = Long.parseLong(id);
            } catch (NumberFormatException e) {
                return XmlWriter.buildNumberedField(2, StringTable.text(595495), null);
            }
            String surveyName = null;
            try {
                surveyName = SurveyService.getSurvey(getCurrentUser(request), surveyId).getName();
            } catch (SurveyException e) {
                // A survey that cannot be loaded still allows the upload; the fallback text is
                // used for the name.
                surveyName = StringTable.text(595517);
            }
            String contentType = request.getContentType();
            boolean isMultipart =
                (contentType != null && contentType.indexOf(StringTable.text(595531)) >= 0) ? true : false;
            if (!isMultipart) {
                log.error(StringTable.text(595551));
                return XmlWriter.buildNumberedField(1, StringTable.text(595627), null);
            }
            MultipartRequest multipartRequest = new MultipartRequest(request);
            // The part is looked up under a different name than the one submitRespondent uses.
            UploadedFile uploadedSurvey = (UploadedFile) multipartRequest.lookup(StringTable.text(595664));
            // The size is read from the upload metadata and tested only after the type check.
            // Anything above 1048576 (1024 × 1024) is rejected with code 2, and the message
            // contains both the actual size and the limit.
            int fileSize = uploadedSurvey.getSize();
            in = uploadedSurvey.getInputStream();
            // Same empty-upload test as submitRespondent: one byte is read, then the stream is
            // reset before copying.
            if (in == null || in.read() == -1) {
                log.error(StringTable.text(595675));
                in.close();
                return XmlWriter.buildNumberedField(2, StringTable.text(595730), null);
            }

            // check the type of the uploaded content
            MimeTypeChecker mimeTypeChecker = MimeTypeChecker.getInstance();
            // MimeTypeChecker judges the content and the file name together; a rejected type is
            // logged with the user's login and answered with code 2.
            if (!mimeTypeChecker.isAllowed(in, uploadedSurvey.getFileName())) {
                log.info(StringTable.text(595746) + user.getLogin());
                return XmlWriter.buildNumberedField(2, StringTable.text(595810), null);
            }

            // check the upload size
            if (1048576 < fileSize) {
                log.info(StringTable.text(595828) + user.getLogin());
                return XmlWriter.buildNumberedField(2, StringTable.text(595894) + fileSize
                    + StringTable.text(595925) + 1048576 + StringTable.text(214637), null);
            }

            File cssFolder = FileManager.getCssDir();
            // Example: survey name "Spring Feedback" with id 42 gives at most the first 50
            // characters of the name followed by "42". The regex in StringTable.text(380489) then
            // strips matching characters before the time and login are appended.
            String cssFileName =
                Utilities.getFirstPartOfString(surveyName, 50) + id;
            SimpleDateFormat sdf = new SimpleDateFormat(StringTable.text(595933));
            // replaceAll treats the table text as a regular expression and runs before the
            // timestamp and login are appended, so those two parts are never filtered.
            cssFileName = cssFileName.replaceAll(StringTable.text(380489), "");
            Date now = new Date(ClockThread.getTime());
            // The time comes from ClockThread rather than the system clock, and the login is
            // appended, so uploads by different users or at different times get different names.
            cssFileName = cssFileName + StringTable.text(561607) + sdf.format(now) + StringTable.text(561607)
                + user.getLogin() + StringTable.text(205331);
            File cssFile = new File(cssFolder, cssFileName);

            InputStream input = null;
            OutputStream out = null;
            CheckedOutputStream cos = null;
            long checkSum = 0;

            // Returns to the start of the stream after the one-byte emptiness check, so the copy
            // includes the first byte.
            in.reset();
            out = new FileOutputStream(cssFile);
            // Stream chain: BufferedOutputStream writes into CheckedOutputStream, which computes a
            // CRC32 while passing the bytes to the file.
            cos = new CheckedOutputStream(out, new CRC32());
            out = new BufferedOutputStream(cos);
            int count = 0;
            byte[] byteBuffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1.
            while ((count = in.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                out.write(byteBuffer, 0, count);
            }
            checkSum = cos.getChecksum().getValue();
            log.debug(StringTable.text(595953) + cssFile + StringTable.text(596011) + checkSum);
            out.close();
            in.close();

            if (log.isDebugEnabled()) {
                log.debug(StringTable.text(596016) + cssFile.getAbsolutePath());
            }
        } catch (Exception e) {
            log.error(Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        }
        // Reached only when nothing was thrown; every error path above returns earlier.
        return XmlWriter.buildNumberedField(0, StringTable.text(596086), null);
    }

    /**
     * Despite the name, this ends the login: it calls logout and reports code 0 whether or not a
     * user was logged in, with a message only when there was one.
     */
    private String getSessionStatus(HttpServletRequest request) {
        // After this call the session no longer holds the user, so later non-admin actions are
        // rejected by doPost.
        User user = logout(request);
        if (user != null) {
            log.info(StringTable.text(85923) + user.getLogin() + StringTable.text(588420));
            return XmlWriter
                .buildNumberedField(0, StringTable.text(85923) + user.getLogin() + StringTable.text(588420), null);
        } else {
            return XmlWriter.buildNumberedField(0, null, null);
        }
    }

    /**
     * Creates a throwaway account and returns its generated login and plain password. Only hosts
     * whose system host contains the configured or default host text are allowed.
     */
    private String createTestUser(HttpServletRequest request) {
        // An empty or missing setting falls back to StringTable.text(595188).
        String host = SystemGlobals.getSetting(StringTable.text(595151));
        if (Utilities.isNullOrEmpty(host)) {
            host = StringTable.text(595188);
        }
        log.debug(StringTable.text(595211) + host);
        log.debug(StringTable.text(595265) + SystemGlobals.getHost());
        // only allowed when the system host contains the configured host
        if (SystemGlobals.getHost().trim().toLowerCase().indexOf(host.trim().toLowerCase()) < 0) {
            // The match is a case-insensitive substring test on the trimmed values. A configured
            // host "abc" lets " xABCy " through, while any host without it gets code 8.
            return XmlWriter.buildNumberedField(8, StringTable.text(595338), null);
        }

        // Login and user name are the same string.
        User user = new User();
        // Both come from the current time in milliseconds, so a reading of 123456 gives the login
        // "123456". Two calls within the same millisecond produce the same name.
        String uniqueName = System.currentTimeMillis() + "";
        user.setLogin(uniqueName);
        String password = null;

        try {
            // The 8-character plain password is kept only for the reply; only its hash is set on
            // the user.
            password = KeyGenerator.generateKey(8);
            user.setPassword(PasswordHasher.hash(password));

        } catch (com.bridalix.survey.util.CryptoException e) {
            log.error(StringTable.text(595383) + Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        }

        user.setUserName(uniqueName);
        user.getUserInfo().setLanguage(StringTable.text(595418));
        // Base grant: resource type 2, permission 1, resource id -1.
        ResourcePermissions privileges = new ResourcePermissions();
        privileges.setResourceType(2);
        privileges.setPermission(1);
        privileges.setResourceId(-1L);
        user.addPermissions(privileges);
        // Grant the new user permissions on the matching resources
        try {
            // Resources are listed as the system user, so the scan is not limited by any caller's
            // rights.
            ArrayList surveys =
                AdminRequestHelper.listAllResources(SystemGlobals.getSystemUserId(),
                    -1L);
            for (int i = 0; i < surveys.size(); i++) {
                ListItem resource = (ListItem) surveys.get(i);
                if (resource != null && !Utilities.isNullOrEmpty(resource.getListItemName())) {
                    // Only the item name is lowercased, so the match is case-insensitive on the
                    // name side only. Each match adds a grant of permission 0 on that resource's
                    // id.
                    if (0 <= resource.getListItemName().toLowerCase().indexOf(StringTable.text(595421))) {
                        ResourcePermissions surveyRights = new ResourcePermissions();
                        surveyRights.setResourceType(2);
                        surveyRights.setPermission(0);
                        surveyRights.setResourceId(resource.getListItemId());
                        user.addPermissions(surveyRights);
                    }
                }
            }
            // Saved by the system user; a save failure returns code 1 and the generated password
            // is never sent.
            user.getUserInfo().setDefaultFolder(0L);
            // Save the new user
            UserManager.saveUser(SystemGlobals.getSystemUserId(), user);
        } catch (SurveyException e) {
            log.error(StringTable.text(595383) + Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        } catch (AccessDeniedException e) {
            log.error(StringTable.text(595383) + Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        }
        // The payload wraps the login and plain password between fixed texts.
        StringBuilder buffer = new StringBuilder();
        buffer.append(StringTable.text(595426)).append(uniqueName);
        buffer.append(StringTable.text(595434)).append(password);
        buffer.append(StringTable.text(595454));
        return XmlWriter.buildNumberedField(0, StringTable.text(85923) + user.getLogin()
            + StringTable.text(595467), buffer.toString());
    }

    /**
     * Removes the session's user and user id attributes that setUserSession stored. It returns the
     * user so callers can report who was logged out, or null when no one was.
     */
    private User logout(HttpServletRequest request) {
        User user = getCurrentUser(request);
        if (user == null) {
            log.info(StringTable.text(595078));
            return null;
        }
        // The SessionManager update is made while the user is still in the session, before the
        // attributes are removed.
        SessionManager.getInstance().update(user);
        // The session itself is not invalidated, and the recent-items attribute is left in place.
        request.getSession().removeAttribute(StringTable.text(594736));
        request.getSession().removeAttribute(StringTable.text(594774));
        // disassociate the user with the current session
        return user;
    }

    /**
     * Authenticates either through a login plugin or by checking a local password hash. On success
     * it registers the session, stores the user in it and broadcasts a UserLoginEvent.
     */
    private String login(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        // This is the user already in the session, if any, before the new credentials are checked.
        User user = getCurrentUser(request);
        boolean overwriteSession = Util.getRequestBooleanValue(request, StringTable.text(594798));
        // A conflict exists only when that user is logged in under a different session. Without
        // the overwrite flag the client gets code 10 with the request details so it can ask again
        // with the flag set.
        if (isSessionConflict(session, user)) {
            if (!overwriteSession) {
                String text = AdminRequestHelper.getRequestDetails(request);
                return XmlWriter.buildNumberedOption(10, StringTable.text(594811), text, null);
            } else {
                // isSessionConflict returned true, which requires a non-null user, so getUserId
                // here cannot fail.
                UserManager.logoutUser(user.getUserId());
            }
        }
        // An admin session is logged out first, so the new login starts without the previous
        // user's attributes.
        if (AdminRequestHelper.isAdminSession(session)) { // log out the current session user first
            logout(request);
        }
        // find user from user name & password
        ILogin loginPlugin = Util.getLoginPlugin(request, response);
        // The login and password are read from two request parameters.
        String login = Util.getRequestStringValue(request, StringTable.text(594839),
            null), password = Util.getRequestStringValue(request, StringTable.text(594845), null);
        // With a plugin, it decides the user id from the credentials; loadUserById turns an id of
        // 0 or less into "no user".
        if (loginPlugin != null) {
            log.info(StringTable.text(594854));
            user = loadUserById(loginPlugin.getUserId(login, password));
        } else {
            try {
                // A lookup error is returned as code 1, unlike a failed check, which gets code 4
                // below.
                user = UserManager.loadUserByLogin(login);
            } catch (SurveyException e) {
                log.error(Utilities.getStackTraceAsString(e));
                return XmlWriter.buildNumberedField(1, e.getMessage(), null);
            } catch (AccessDeniedException e) {
                log.error(Utilities.getStackTraceAsString(e));
                return XmlWriter.buildNumberedField(1, e.getMessage(), null);
            }
            try {
                // A missing password always fails, even when the login exists.
                if (password == null) {
                    user = null;
                } else {
                    // PasswordHasher.verify compares the stored hash with the supplied password; a
                    // mismatch clears user so it falls into the same code 4 reply as an unknown
                    // login.
                    if (user != null && !PasswordHasher.verify(user.getPassword(), password)) {
                        user = null;
                    }
                }
            } catch (com.bridalix.survey.util.CryptoException e) {
                log.error(Utilities.getStackTraceAsString(e));
                return XmlWriter.buildNumberedField(1, e.getMessage(), null);
            }
        }
        // Unknown login and wrong password get the same reply text, built around the login.
        if (user == null) {
            log.debug(StringTable.text(594934) + login + StringTable.text(584863));
            return XmlWriter.buildNumberedField(4, StringTable.text(85923) + login
                + StringTable.text(73653), null);
        }
        // The session id is registered before loginUser. Later calls to isSessionConflict from
        // this session will find it through hasSession and return false.
        UserManager.registerSession(user.getUserId(), session.getId());

        try {
            UserManager.loginUser(user);

        } catch (SurveyException e) {
            log.error(Utilities.getStackTraceAsString(e));
            return XmlWriter.buildNumberedField(1, e.getMessage(), null);
        }
        // The user becomes visible to getCurrentUser only from here on.
        setUserSession(request, user);
        UserLoginEvent event = new UserLoginEvent(null);
        event.setUserId(user.getUserId());
        event.setLoggedInUserId(user.getUserId());
        event.setUserLogin(user.getLogin());

        // The event carries the same id as both user and logged-in user.
        EventBusManager.instance().send(event, 1, 4);

        // construct xml
        StringBuffer buffer = new StringBuffer();
        // The reply payload includes the value of SystemGlobals.getVersion() rather than the
        // VERSION constant.
        buffer.append(StringTable.text(594969)).append(SystemGlobals.getVersion());
        buffer.append(StringTable.text(594979)).append(StringTable.text(398556));
        buffer.append(StringTable.text(594990)).append(StringTable.text(595019));
        buffer.append(StringTable.text(595023)).append(StringTable.text(398556));
        return XmlWriter.buildNumberedField(0, StringTable.text(85923) + login
            + StringTable.text(595053), buffer.toString());
    }

    /**
     * Stores three session attributes: the User object, its id as a Long, and the user's
     * recent-items list. logout later removes only the first two.
     */
    private void setUserSession(HttpServletRequest request, User user) {
        long userId = user.getUserId();
        HttpSession session = request.getSession();
        session.setAttribute(StringTable.text(594736), user);
        session.setAttribute(StringTable.text(594774), new Long(userId));

        // assign recent items to list
        FIFOMenuList addedList = Util.loadRecentItems(userId);
        // set recently added items to session
        session.setAttribute(StringTable.text(594782), addedList);
    }

    /**
     * Loads a user as the system user. Ids of 0 or less mean the plugin found no user, and any
     * load exception also yields null.
     */
    private User loadUserById(long userId) {
        if (userId <= 0) {
            return null;
        }
        User systemUser = null;
        try {
            systemUser = UserManager.loadUser(SystemGlobals.getSystemUserId(), userId);
        } catch (Exception e) {
            // systemUser is still null here because the load threw before the assignment.
            Utilities.logException(systemUser, e, StringTable.text(594741));
            return null;
        }
        return systemUser;
    }

    /**
     * Returns the User that setUserSession stored, or null when no user is logged in or after
     * logout.
     */
    private User getCurrentUser(HttpServletRequest request) {
        HttpSession session = request.getSession();
        if (session == null) {
            return null;
        }
        // getSession() with no argument creates a session when none exists, so a first request
        // gets a new, empty session and null is returned.
        return (User) session.getAttribute(StringTable.text(594736));
    }

    /**
     * Returns true only when UserManager says the user is logged in and does not associate this
     * session id with that user. A session user who is not logged in is treated as no conflict.
     */
    private boolean isSessionConflict(HttpSession session, User currentUser) {
        if (currentUser == null) {
            return false;
        }
        long userId = currentUser.getUserId();
        log.debug(StringTable.text(584685) + currentUser.getLogin());
        if (UserManager.isLoggedIn(userId)) {
            // The same session logging in again is not a conflict.
            if (UserManager.hasSession(userId, session.getId())) {
                log.debug(StringTable.text(584737));
                return false;
            }
            log.debug(StringTable.text(584764));
            return true;
        }
        log.debug(StringTable.text(584717));
        return false;
    }

    /**
     * Added to every response from doPost, including error replies.
     */
    private void setSecurityHeaders(HttpServletResponse response) {
        response.setHeader(StringTable.text(90864), StringTable.text(90872));
        response.setHeader(StringTable.text(90901), StringTable.text(90915));
        // addHeader after setHeader gives the second header two values; reversing these calls
        // would make setHeader replace the added value.
        response.addHeader(StringTable.text(90901), StringTable.text(90951));
        response.setHeader(StringTable.text(90977), StringTable.text(90984));
    }

    /*
     * (non-Javadoc)
     * @see com.bridalix.survey.event.IEventListener#handleEvent(com.bridalix.survey.event.Event)
     */
    @Override
    public void handleEvent(Event event) {
        // find surveyId from the event
        long surveyId = 0;
        // Each listed event type supplies the id that is used below. Any other event leaves the id
        // at 0, and then nothing is deleted.
        if (event instanceof NewQuestionEvent) {
            surveyId = ((NewQuestionEvent) event).getSurveyId();
        } else if (event instanceof QuestionDeletedEvent) {
            surveyId = ((QuestionDeletedEvent) event).getSurveyId();
        } else if (event instanceof QuestionMovedEvent) {
            surveyId = ((QuestionMovedEvent) event).getSurveyId();
        } else if (event instanceof QuestionUpdatedEvent) {
            surveyId = ((QuestionUpdatedEvent) event).getSurveyId();
        } else if (event instanceof SurveyDeletedEvent) {
            surveyId = ((SurveyDeletedEvent) event).getSurveyId();
        } else if (event instanceof SurveyUpdatedEvent) {
            surveyId = ((SurveyUpdatedEvent) event).getSurveyId();
        } else if (event instanceof SurveyLookupEvent) {
            surveyId = ((SurveyLookupEvent) event).getCreatorId();
        } else if (event instanceof SurveyInvitationEvent) {
            surveyId = ((SurveyInvitationEvent) event).getSurveyId();
        }
        // Deletes both the temporary file and the zip that exportSurvey names for this id, then
        // drops the listeners. The next export rebuilds the zip and registers them again.
        if (surveyId != 0) {
            // remove the 2 cached files and the listeners
            File imagesDir = FileManager.getImagesDir();
            // A delete that fails only logs an error, and the listeners are still removed.
            String fileName = surveyId + StringTable.text(315951);
            File tempInputFile = new File(imagesDir, fileName);
            if (tempInputFile.exists() && !tempInputFile.delete()) {
                log.error(StringTable.text(594679) + fileName);
            }
            fileName = surveyId + StringTable.text(205331);
            File outputFile = new File(imagesDir, fileName);
            if (outputFile.exists() && !outputFile.delete()) {
                log.error(StringTable.text(594679) + fileName);
            }
            // Removing them here keeps one registration per cached export; exportSurvey adds them
            // again only after a rebuild.
            removeListeners(surveyId);
        }
    }

    /**
     * Subscribes this instance, scoped to the survey id, to eight event codes that all share the
     * first argument 4. handleEvent then deletes the cached export for that survey.
     */
    private void addListeners(long surveyId) {
        EventBusManager evtMgr = EventBusManager.instance();
        // The order of these calls does not matter, but the set of codes must match
        // removeListeners exactly.
        evtMgr.addListener(this, 4, 11, surveyId);
        evtMgr.addListener(this, 4, 12, surveyId);
        evtMgr.addListener(this, 4, 24, surveyId);
        evtMgr.addListener(this, 4, 23, surveyId);
        evtMgr.addListener(this, 4, 22, surveyId);
        evtMgr.addListener(this, 4, 2, surveyId);
        evtMgr.addListener(this, 4, 17, surveyId);
        evtMgr.addListener(this, 4, 18, surveyId);
    }

    /**
     * Exact mirror of addListeners. A code added there but missing here would leave this instance
     * on the bus after the cache is gone.
     */
    private void removeListeners(long surveyId) {
        EventBusManager evtMgr = EventBusManager.instance();
        evtMgr.removeListener(this, 4, 11, surveyId);
        evtMgr.removeListener(this, 4, 12, surveyId);
        evtMgr.removeListener(this, 4, 24, surveyId);
        evtMgr.removeListener(this, 4, 23, surveyId);
        evtMgr.removeListener(this, 4, 22, surveyId);
        evtMgr.removeListener(this, 4, 2, surveyId);
        evtMgr.removeListener(this, 4, 17, surveyId);
        evtMgr.removeListener(this, 4, 18, surveyId);
    }

}
