/*
 * Serves the mobile interviewer client over HTTP. Each GET or POST carries an action parameter,
 * and doPost dispatches it to a handler that returns result XML built by XmlResponses, or, for a
 * download, the zip bytes. Login stores the user in the session attributes USER and USER_ID, which
 * every other handler reads back through getSessionUser; logout removes them and releases the
 * user's locks. Survey downloads go through a file cache. getSurveyUrl writes the survey XML, zips
 * it into the cache folder under the survey id and subscribes this servlet to that survey's
 * events; downloadSurvey streams that zip; handleEvent deletes the cached files and unsubscribes
 * once the survey changes. init and destroy rebuild and remove these subscriptions from the zips
 * found in the cache folder.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.xml.RespondentImporter;
import com.bridalix.survey.business.xml.SurveyXml;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.UserLoginEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.interfaces.ILogin;
import com.bridalix.survey.util.CryptoException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.FileTypeManager;
import com.bridalix.survey.view.util.RequestParameters;
import com.bridalix.survey.view.util.UploadedFile;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.view.util.XmlResponses;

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
 * The servlet instance is also the event listener, so the subscriptions made in registerListeners
 * point back at this object's handleEvent for cache invalidation.
 */
public final class InterviewerServlet extends HttpServlet implements IEventListener {
	
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.InterviewerServlet");
	
	/**
	 * Matched case-insensitively against folder names in createTestUser; each matching folder gets
	 * an extra permission entry for the new test user.
	 */
	private static final String TEST_USER_KEYWORD = "demo";
	/**
	 * Fallback for the bridalix.test.server.interviewer property; test users can only be created
	 * when the system base URL contains this value.
	 */
	private static final String TEST_SERVER_HOST = "testserver.example";
	
	// interviewer protocol version sent back on login
	private static final String INTERVIEWER_PROTOCOL_VERSION = "6.5";
	
	/**
	 * Request parameter read by doPost to choose the handler; a missing or empty value is answered
	 * with result code 2.
	 */
	private static final String ACTION_PARAM = "action";
	/**
	 * Name of the multipart part that holds the respondent XML in saveRespondents.
	 */
	private static final String RESPONDENT_FILE_PARAM = "respondentFile";
	/**
	 * Used both as the element name in the getSurveyStatus reply and as the request parameter that
	 * saveRespondents compares with the survey's last-modified value, so the client must echo back
	 * what status returned.
	 */
	public static final String PARAM_NAME_LAST_UPDATED_DATE = "lastUpdatedDate";
	private static final String CLIENT_TYPE_PARAM = "clientType";
	private static final String CLIENT_ID_PARAM = "clientId";
	private static final String PASSWORD_PARAM = "password";
	private static final String FOLDER_ID_PARAM = "folderId";
	private static final String CONFIRM_LOGIN_PARAM = "confirmLogin";
	/**
	 * Name of the multipart part that holds the uploaded zip in uploadSurveyFile.
	 */
	private static final String SURVEY_FILE_PARAM = "surveyFile";
	
	// action commands
	private static final String LOGIN_ACTION = "login";
	private static final String LOGOUT_ACTION = "logout";
	private static final String GET_TEST_USER_ACTION = "getTestUser";
	private static final String DOWNLOAD_SURVEY_ACTION = "downloadSurvey";
	/**
	 * The declared type Object does not change dispatch: equals resolves to String.equals at run
	 * time, so doPost still compares the text of the action.
	 */
	private static final Object GET_SURVEY_STATUS_ACTION = "getSurveyStatus";
	private static final String GET_SURVEY_URL_ACTION = "getSurveyUrl";
	private static final String GET_FOLDER_CONTENT_ACTION = "getFolderContent";
	private static final String SAVE_RESPONDENTS_ACTION = "saveRespondents";
	private static final Object UPLOAD_SURVEY_FILE_ACTION = "uploadSurveyFile";
	
	
	/**
	 * Static, so it is shared by every instance. ensureBaseUrl sets it on the first request, and
	 * after that the base URL is never checked again for the life of the class.
	 */
	private static boolean baseUrlChecked = false;
	
	
	/**
	 * Servlet initialization method. Registers listeners for the cached survey zip files so that a cached file
	 * is removed when its survey changes.
	 */
	@Override
	public void init() throws ServletException {
		log.info("Initializing InterviewerServlet");
		super.init();
		// Cache zips are named "<surveyId>.zip", so after a restart the subscriptions that
		// getSurveyUrl made before can be rebuilt from the folder contents alone.
		File cacheFolder = FileManager.getSurveyXmlCacheFolder();
		File[] files = cacheFolder.listFiles();
		// listFiles returns null when the folder does not exist or cannot be read; then nothing is
		// registered.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					String fileName = files[i].getName();
					if (!Utilities.isNullOrEmpty(fileName) && fileName.endsWith("zip")) {
						// The id is the text before the first dot, for example "57.zip" gives 57;
						// a zip whose prefix is not a long throws NumberFormatException out of
						// init.
						registerListeners(Long.parseLong(fileName.substring(0,fileName.indexOf("."))));
					}
				}
			}
		}
	}

	/**
	 * Servlet destroyer. Removes the listeners for all cached survey files.
	 */
	@Override
	public void destroy() {
		log.info("Destroying InterviewerServlet");
		super.destroy();
		// Removes the subscriptions that init or getSurveyUrl added, so the event bus stops
		// holding this servlet.
		File cacheFolder = FileManager.getSurveyXmlCacheFolder();
		File[] files = cacheFolder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					String fileName = files[i].getName();
					// Every regular file is handled here, not only zips, so each name's text
					// before the first dot must parse as a long, as in "57.zip" giving 57.
					unregisterListeners(Long.parseLong(fileName.substring(0,fileName.indexOf("."))));
				}
			}
		}
	}

	/**
	 * Handle an incoming post request. Will use the request action parameter to call the corresponding service
	 * method and prints the result to the output writer.
	 * 
	 * @param	request - the servlet request object 
	 * @param	response - the servlet response object
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (log.isDebugEnabled())
			log.debug("InterviewerServlet.doPost() start");
		try {
			// Runs first so that handlers which build URLs through getBaseUrlOrDefault have a base
			// URL even when none is configured.
			ensureBaseUrl(request);
			// Headers and content type are set before any handler writes, because they cannot be
			// changed once the writer has committed the response.
			setNoCacheHeaders(response);
			response.setHeader("Keep-Alive", "timeout=10, max=10");
			response.setContentType("text/html; charset=" + SystemGlobals.getCharacterEncoding());
			
			String action = Util.getRequestStringValue(request, ACTION_PARAM, null);
			
			// test user is a special case in which a new user with certain features is created and a user/pass combination printed to the writer
			if (GET_TEST_USER_ACTION.equals(action)) {
				response.getWriter().print(createTestUser(request));
				return;
			}
			
			// getSession() creates a session when the request has none, so the checks below always
			// have a session object.
			HttpSession session = request.getSession();
			// if mobile interviewer is not active, an error response is sent back for all requests
			if (!SystemGlobals.hasMobileInterviewer()) {
				response.getWriter().print(XmlResponses.buildResultXml(12, null, null));
				return;
			}
			// check session validity except in login and logout case
			if (!(LOGIN_ACTION.equals(action) || LOGOUT_ACTION.equals(action)) && !ActionUtil.isSessionValid(session)) {
				response.getWriter().print(XmlResponses.buildResultXml(3, null, null));
				return;
			}
			// action param must not be empty
			if (Utilities.isNullOrEmpty(action)) {
				response.getWriter().print(XmlResponses.buildResultXml(2, null, null));
				return;
			}
			
			// finally check action param and call the corresponding method
			if (GET_FOLDER_CONTENT_ACTION.equals(action)) response.getWriter().print(getFolderContent(request));
			else if (GET_SURVEY_STATUS_ACTION.equals(action)) response.getWriter().print(getSurveyStatus(request));
			else if (GET_SURVEY_URL_ACTION.equals(action)) response.getWriter().print(getSurveyUrl(request));
			else if (DOWNLOAD_SURVEY_ACTION.equals(action)) downloadSurvey(request, response);
			else if (LOGIN_ACTION.equals(action)) response.getWriter().print(login(request, response));
			else if (LOGOUT_ACTION.equals(action)) response.getWriter().print(logout(request));
			else if (SAVE_RESPONDENTS_ACTION.equals(action)) response.getWriter().print(saveRespondents(request));
			else if (UPLOAD_SURVEY_FILE_ACTION.equals(action)) response.getWriter().print(uploadSurveyFile(request));
			
		} catch (Throwable t) {
			// every exception will generate an error response in the output
			log.error(Utilities.getStackTraceAsString(t));
			response.getWriter().print(XmlResponses.buildResultXml(1, t.getMessage(), null));
		}
		if (log.isDebugEnabled())
			log.debug("InterviewerServlet.doPost() end.");
	}
	
	/**
	 * Calls doPost() to handle an incoming get request.
	 * 
	 * @param	request - the servlet request object 
	 * @param	response - the servlet response object
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}
	
	/**
	 * Ensures that the base url is present. The base url can be needed for some operations.
	 * 
	 * @param	request - the servlet request object
	 */
	private void ensureBaseUrl(HttpServletRequest request) {
		// The default is taken from the first request's own URL, and only when no system base URL
		// is configured.
		if (!baseUrlChecked) {
			if (Utilities.isNullOrEmpty(SystemGlobals.getSystemBaseUrl())) {
				SystemGlobals.setDefaultBaseUrl(Util.getSystemUrl(request));
			}
			baseUrlChecked = true;
		}
	}
	
	/**
	 * Generates the folder content xml for the specified folder. 
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @return	the fully built result xml
	 */
	private String getFolderContent(HttpServletRequest request) {
		// A missing folderId parameter becomes 0, which is rejected together with a missing
		// session user as code 2.
		long folderId = Util.getRequestLongValue(request, FOLDER_ID_PARAM, 0);
		User2 sessionUser = getSessionUser(request);
		if (folderId == 0 || sessionUser == null) {
			log.error("InterviewerServlet.getFolderContent(): folder id is 0 or session user is null, folder content cannot be retrieved.");
			return XmlResponses.buildResultXml(2, "folder id is 0 or session user is null", null);
		}
		
		ArrayList folders;
		ArrayList localSurveys;
		ArrayList otherSurveys;
		try {
			// Surveys are fetched twice, with third arguments 0 and 2; the two lists go to
			// folderContentXml as the local and the other surveys, along with the folders.
			folders = ActionUtil.getAccessibleFolders(sessionUser, folderId);
			localSurveys = ActionUtil.getAccessibleSurveys(sessionUser, folderId, 0);
			otherSurveys = ActionUtil.getAccessibleSurveys(sessionUser, folderId, 2);
		} catch (SurveySecurityException e) {
			log.error(Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		} catch (PersistenceException e) {
			log.error(Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		}
		return XmlResponses.buildResultXml(0, null, XmlResponses.folderContentXml(localSurveys, otherSurveys, folders));
	}
	
	/**
	 * Retrieves the survey status information for the specified survey. The status can be the locked status
	 * or the close date out of run period.
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @return	the fully built result xml
	 */
	private String getSurveyStatus(HttpServletRequest request) {
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0);
		User2 sessionUser = getSessionUser(request);
		if (surveyId == 0 || sessionUser == null) {
			log.error("InterviewerServlet.getSurveyStatus(): survey id is 0 or session user is null, survey status cannot be retrieved.");
			return XmlResponses.buildResultXml(2, "survey id is 0 or session user is null", null);
		}
		
		SurveyProxy survey;
		try {
			// The checks run in a fixed order and the first match wins: locked gives 13, outside
			// the run period gives 14, and all quotas full gives 15.
			survey = SurveyManager2.getSurvey(sessionUser, surveyId);
			if (survey.isLocked()) return XmlResponses.buildResultXml(13, "The survey is being edited and is locked.", null);
			if (ActionUtil.isOutsideRunPeriod(survey)) {
				return XmlResponses.buildResultXml(
						14, 
						"The survey is closed by date. Current date is not within the open and close date range of the survey.", 
						null);
			}
			if (survey.isQuotaFull()) {
				return XmlResponses.buildResultXml(
						15, 
						"The survey is closed by date. All quotas for the survey are reached.", 
						null);
			}
		} catch (PersistenceException e) {
			// A PersistenceException with status 1 becomes result code 8 and is not logged; any
			// other status is logged and answered with code 1.
			if (e.getStatus() == 1) return XmlResponses.buildResultXml(8, e.getMessage(), null);
			log.error(Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		}
		// On success the body is a single element, for example
		// <lastUpdatedDate>42</lastUpdatedDate> when getLastModified returns 42.
		StringBuffer resultXml = new StringBuffer();
		resultXml.append("<").append(PARAM_NAME_LAST_UPDATED_DATE).append(">");
		resultXml.append(survey.getLastModified());
		resultXml.append("</").append(PARAM_NAME_LAST_UPDATED_DATE).append(">").append("\n");
		
		return XmlResponses.buildResultXml(0, null, resultXml.toString());
	}

	/**
	 * Generates the result xml for create survey url request. The xml has the download url with the file size and the
	 * relative file download url as content. If the download file does not exist, it is created.
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @return	the fully built result xml
	 */
	private String getSurveyUrl(HttpServletRequest request) {
		// This is outside the try below, so a missing or non-numeric surveyId throws
		// NumberFormatException into doPost, which answers with code 1.
		String idStr = request.getParameter("surveyId");
		long surveyId = Long.parseLong(idStr);
		User2 sessionUser = getSessionUser(request);
		String urlXml = "";
		
		try {
			SurveyProxy survey = SurveyManager2.getSurvey(sessionUser, surveyId);
			if (survey.isLocked()) 
				return XmlResponses.buildResultXml(
						13, 
						"The survey is locked by date or is being edited.", 
						null);
			if (ActionUtil.isOutsideRunPeriod(survey)) {
				return XmlResponses.buildResultXml(
						14, 
						"The survey is closed by date. Current date is not within the open and close date range of the survey.", 
						null);
			}
			// Read access is checked with level 1, and only after the lock and run-period checks,
			// so a locked survey reports 13 even to a user who lacks access.
			if (!SurveyManager2.hasSurveyAccess(sessionUser, surveyId, 1)) {
				log.info("InterviewerServlet.getSurveyUrl(): user does not have permission to access the survey '(id " + idStr + ").");
				return XmlResponses.buildResultXml(
						7, 
						"user does not have permission to access the survey '(id " + idStr + ")", 
						null);
			}

			File cacheFolder = FileManager.getSurveyXmlCacheFolder();
			
			// The cache names use the raw id text, for example "57.xml" and "57.zip"; these are
			// the names init parses and handleEvent deletes.
			String zipFileName = idStr + ".zip";
			File xmlFile = new File(cacheFolder, idStr + ".xml");
			File zipFile = new File(cacheFolder, zipFileName);
			
			// For id 57 this gives the base URL followed by
			// "/interviewer?action=downloadSurvey&surveyId=57"; the relative form leaves out the
			// base and is added as CDATA after the size element.
			String absoluteDownloadUrl = SystemGlobals.getBaseUrlOrDefault() + "/interviewer?action=" + DOWNLOAD_SURVEY_ACTION + 
										"&" + "surveyId" + "=" + idStr;
			String relativeDownloadUrl = "/interviewer?action=" + DOWNLOAD_SURVEY_ACTION + "&surveyId=" + idStr;
			
			// Requests that get the same survey data object run this block one at a time, so the
			// exists check and the writing of the zip cannot interleave between them.
			synchronized (survey.getSurveyData()) {
			// An existing zip is reused as it is; handleEvent deletes it whenever the survey
			// changes, so its presence means no change has been seen since it was built.
			if (zipFile.exists()) {
				String xml = XmlResponses.urlSizeXml(absoluteDownloadUrl, zipFile.length());
				urlXml = xml + XmlResponses.wrapCData(relativeDownloadUrl);
			} else {

				// Stays false until zipping is done; if any step throws, the finally block deletes
				// the zip so a partial file is never taken as a valid cache entry.
				boolean written = false;
				try {
					xmlFile.createNewFile();
					zipFile.createNewFile();
					
					// The file is written as the UTF-8 header, then the DTD, then the survey body;
					// the stream is closed before zipping so all bytes are on disk.
					OutputStream o = new FileOutputStream(xmlFile);
					Utilities.writeString(o, SurveyXml.getXMLVersionHeader("UTF-8"), "UTF-8");
					Utilities.writeString(o, SurveyXml.getSurveyDTD().toString(), "UTF-8");
					int xmlType = 3;
					SurveyXml.writeSurveyXml(sessionUser, surveyId, xmlType, false, true, o, "UTF-8");
					o.close();
					
					// The zip holds a single entry named after the XML file, for example "57.xml";
					// the XML file is then deleted and only the zip is kept.
					FileManager.zipFile(zipFile.getAbsolutePath(), xmlFile.getAbsolutePath(), xmlFile.getName());		
					if (xmlFile.exists()) xmlFile.delete();
					written = true;
				} finally {
					if (!written) zipFile.delete();
				}
				
				String xml = XmlResponses.urlSizeXml(absoluteDownloadUrl, zipFile.length());
				urlXml = xml + XmlResponses.wrapCData(relativeDownloadUrl);
				
				// listen to all changes in the survey so the cached file can be removed when it gets outdated
				registerListeners(surveyId);
				
			}
			}
		} catch (PersistenceException e) {
			// Status 1 again becomes code 8, and anything else, including I/O errors while writing
			// the cache, becomes code 1.
			if (e.getStatus() == 1) return XmlResponses.buildResultXml(8, e.getMessage(), null);
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		} catch (Exception e) {
			log.error(Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		}
		return XmlResponses.buildResultXml(0, null, urlXml);
	}
	
	/**
	 * Sends the cached zip file of the requested survey in the response.
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @param	response - the servlet response object which will be used to write the result zip file to
	 */
	private void downloadSurvey(HttpServletRequest request, HttpServletResponse response) {
		// The same cache name as getSurveyUrl, "<surveyId>.zip"; this method never builds the
		// file, so getSurveyUrl must have been called first.
		String idStr = request.getParameter("surveyId");
		String zipFileName = idStr + ".zip";
		File cacheFolder = FileManager.getSurveyXmlCacheFolder();
		File zipFile = new File(cacheFolder, zipFileName);

		try {
			
			// only numeric survey ids name a cached file
			if (idStr == null || !idStr.matches("[+-]?\\d+") || !zipFile.exists()) {
				String errorMessage = XmlResponses.buildResultXml(8, "survey zip file not exists", null);
				response.getWriter().print(errorMessage);
				return;
			}
			// Access is checked again with level 1, because the client may call the download URL
			// directly without going through getSurveyUrl.
			if (!SurveyManager2.hasSurveyAccess(getSessionUser(request), Long.parseLong(idStr), 1)) {
				response.getWriter().print(XmlResponses.buildResultXml(7, "user does not have permission to access the survey '(id " + idStr + ")", null));
				return;
			}

			response.setContentType("application/zip");
			
			// The whole zip is read into memory before it is handed to setDownloadFile.
			ByteArrayInputStream i = new ByteArrayInputStream(FileManager.readFileBytes(zipFile));
			
			if (log.isDebugEnabled())
				log.debug("InterviewerServlet.downloadSurvey(): setDownloadFile zipFile = " + zipFileName);
			
			Util.setDownloadFile(response, i, zipFileName, "application/zip; charset=UTF-8", "attachment");
		} catch (Exception e) {
			log.error(Utilities.getStackTraceAsString(e));
			
			// in case of an error, the error message is directly printed to the response, so that the error result can be read as response
			try {
				response.getWriter().print(XmlResponses.buildResultXml(1, e.getMessage(), null));
			} catch (IOException io) {
				log.error("InterviewerServlet.downloadSurvey(): cannot print error message.");
				io.printStackTrace();
			}
		}
	}
	
	/**
	 * Saves the uploaded respondent file to the system.
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @return	the fully built result xml
	 */
	private String saveRespondents(HttpServletRequest request) {
		// Declared outside the try so that the finally block can release the survey lock on every
		// exit path, including the early returns.
		SurveyProxy survey = null;
		User2 sessionUser = getSessionUser(request);
		XMLStreamReader reader = null; // reader for the uploaded respondent xml
		
		try {
			String idStr = request.getParameter("surveyId");
			String lastUpdatedDate = request.getParameter(PARAM_NAME_LAST_UPDATED_DATE);
			
			String clientType = request.getParameter(CLIENT_TYPE_PARAM);
			String clientDetail = request.getHeader("User-Agent");
			String clientId = request.getParameter(CLIENT_ID_PARAM);
			String ipAddress = request.getRemoteAddr();
			
			survey = SurveyManager2.getSurvey(getSessionUser(request), Long.parseLong(idStr));
			if (survey.isLocked()) 
				return XmlResponses.buildResultXml(
						13, 
						"The survey is locked by date or is being edited.", 
						null);
			// The client must send exactly the value getSurveyStatus gave: if status returned 42
			// and the survey was edited since then, the values differ and code 9 is returned. A
			// non-numeric value throws and becomes code 1.
			if (Utilities.isNullOrEmpty(lastUpdatedDate) || (survey.getLastModified() != Long.parseLong(lastUpdatedDate))) {
				log.error("InterviewerServlet.saveRespondents(): last updated date is not specified or does not match");
				return XmlResponses.buildResultXml(
						9, 
						"last updated date is not specified or does not match", 
						null);
			}
			
			String ct = request.getContentType();
			// Any content type that contains "multipart/form-data" passes, so a boundary suffix is
			// allowed.
			boolean isMultipartContent = ((ct != null) && (ct.indexOf("multipart/form-data") >= 0));
			
			if (!isMultipartContent) {
				log.error("InterviewerServlet.saveRespondents(): the request is not multipart request");
				return XmlResponses.buildResultXml(
						1, 
						"the request is not multipart request", 
						null);
			}
				
			RequestParameters params = new RequestParameters(request);
			UploadedFile file = (UploadedFile) params.getParameter(RESPONDENT_FILE_PARAM);
			InputStream fileStream = file.getInputStream();
				
			// Reading one byte tests whether the upload is empty; it also uses up that byte, which
			// is why the stream is reset before parsing.
			if (fileStream == null || fileStream.read() == -1) {
				log.error("InterviewerServlet.saveRespondents(): file not exists");
				fileStream.close();
				return XmlResponses.buildResultXml(
						2, 
						"file not exists", 
						null);
			}
			
			// creating the input factory
			XMLInputFactory inFactory = XMLInputFactory.newInstance();
			// External entities are turned off for this StAX factory, so entity references in the
			// uploaded XML are not fetched.
			inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			
			// creating a parser from the input stream through the file
			try {
				// InputStream.reset throws IOException when the stream does not support it, which
				// ends in the generic catch as code 1.
				fileStream.reset();
				reader = inFactory.createXMLStreamReader(fileStream);
			} catch (XMLStreamException e) {
				log.error("InterviewerServlet.saveRespondents(): cannot create XML stream reader");
				fileStream.close();
				return XmlResponses.buildResultXml(
						1, 
						"cannot create XML stream reader", 
						null);
			}

			// the user needs import respondent access
			if (!AccessControl.hasPluginFeatureAccess(sessionUser, 16)) {
				log.error("InterviewerServlet.saveRespondents(): user does not have import respondent access");
				fileStream.close();
				return XmlResponses.buildResultXml(
						1, 
						"user does not have import respondent access", 
						null);
			}
				
			// Every respondent start element is parsed, but the variable is overwritten each time,
			// so only the last respondent in the file is saved.
			Respondent respondent = null;			
			while (reader.hasNext()) {
				reader.next();
				if (reader.getEventType() == XMLStreamReader.START_ELEMENT) {
					if (reader.hasName()) {
						if (reader.getLocalName().trim().equals("respondent")) {
							respondent = RespondentImporter.parseRespondent(survey, reader);
						}
					}
				}
			}
			// A file without any respondent element saves nothing and still falls through to the
			// success result.
			if (respondent != null) {
				// Client metadata from the request parameters, the User-Agent header and the
				// remote address is stored as attributes before the duplicate check.
				respondent.setAttribute("Client type", clientType);
				respondent.setAttribute("Client id", clientId);
				respondent.setAttribute("IP address", ipAddress);
				respondent.setAttribute("Client detail", clientDetail);
				
				// a duplicate respondent is not stored
				if (RespondentManager.isStored(respondent)) {
					return XmlResponses.buildResultXml(11, "Duplicate respondent, was not saved.", null);
				}
				
				RespondentManager.saveRespondent(survey, respondent);
				// The stored count always goes up, while the completed count goes up only when the
				// respondent has a completed date greater than 0.
				survey.incrementStoredRespondentCount();
				if (respondent.getCompletedDate() > 0)
					survey.incrementCompletedRespondentCount();
			}
		} catch (PersistenceException e) {
			if (e.getStatus() == 1) return XmlResponses.buildResultXml(8, e.getMessage(), null);
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		} catch (Exception e) {
			log.error(Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		} finally {
			// This runs after any return in the try, so the survey lock is released on success, on
			// early exits and on errors. A failure to close the reader replaces the pending result
			// with code 1.
			if (survey != null) survey.releaseLock();
			try {
				if (reader != null) reader.close();
			} catch (XMLStreamException e) {
				log.warn("InterviewerServlet.saveRespondents(): could not close the XMLReader. XMLStreamException occured: " + e.getMessage());
				return XmlResponses.buildResultXml(1, "could not close the XMLReader", null);
			}
		}
		return XmlResponses.buildResultXml(0, "successfully saved respondent", null);
	}
	
	/**
	 * Saves the uploaded survey file to the failed folder.
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @return	the fully built result xml
	 */
	private String uploadSurveyFile(HttpServletRequest request) {

		User2 sessionUser = getSessionUser(request);
		OutputStream out = null;
		// The raw parameter is kept because it also becomes part of the saved file name.
		String idStr = request.getParameter("surveyId");
		long surveyId;
		String surveyName = null;
		
		try {
			
			surveyId = 0;
			try {
				// An invalid id is answered with code 2 before the survey is touched.
				surveyId = Long.parseLong(idStr);
			} catch (NumberFormatException e) {
				return XmlResponses.buildResultXml(2, "Not a valid survey id", null);
			}
			
			try {
				// If the survey cannot be loaded, the upload still goes on; only the file name
				// changes, using "UnknownSurvey".
				SurveyProxy survey = SurveyManager2.getSurvey(getSessionUser(request), surveyId);
				surveyName = survey.getSurveyName();
			} catch (PersistenceException e) {
				surveyName = "UnknownSurvey";
			}
				
			String ct = request.getContentType();
			boolean isMultipartContent = ((ct != null) && (ct.indexOf("multipart/form-data") >= 0));
			
			if (!isMultipartContent) {
				log.error("InterviewerServlet.uploadSurveyFile(): the request is not multipart request");
				return XmlResponses.buildResultXml(1, "the request is not multipart request", null);
			}
				
			RequestParameters params = new RequestParameters(request);
			UploadedFile file = (UploadedFile) params.getParameter(SURVEY_FILE_PARAM);
			int fileSize = file.getSize();

			InputStream fileStream = file.getInputStream();
			// The same one-byte probe as in saveRespondents; the stream is reset before copying so
			// that byte is not lost.
			if (fileStream == null || fileStream.read() == -1) {
				log.error("InterviewerServlet.uploadSurveyFile(): file not exists");
				fileStream.close();
				return XmlResponses.buildResultXml(2, "file not exists", null);
			}
			
			if (! FileTypeManager.getInstance().isZip(fileStream, file.getContentType())) {
				log.info("InterviewerServlet.uploadSurveyFile(): Invalid file type. User " + sessionUser.getLogin());
				return XmlResponses.buildResultXml(2, "invalid file type", null);
			}
			
			// The limit is 1048576 bytes, using the size the upload reports: a file of exactly
			// 1048576 bytes is accepted and one of 1048577 is rejected with code 2.
			if (1048576 < fileSize) {
				log.info("InterviewerServlet.uploadSurveyFile(): the file is too big. User " + sessionUser.getLogin());
				return XmlResponses.buildResultXml(2, "Survey file is too big (size: " + fileSize + ", max: " + 1048576 + ")", null);
			}
			
			File failedInterviewerDataFolder = FileManager.getFailedInterviewerDataFolder();
			
			// create filename, which consists of survey name, survey id, current date and time and user login
			String fileName = Utilities.getFirstPartOfString(surveyName, 50) + idStr;
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd'_'HHmmss");
			fileName = fileName.replaceAll("\\p{Punct}|[ ]", "");
			Date time = new Date(TimeUtil.getLongTime());
			// The date part is added after stripping, so its dots and underscores stay, giving
			// "MySurvey57_" + yyyy.MM.dd_HHmmss + "_" + login + ".zip", with the time taken from
			// TimeUtil.
			fileName += "_" + fmt.format(time) + "_" + sessionUser.getLogin() +".zip";

			File zipFile = new File(failedInterviewerDataFolder, fileName);
			
			FileOutputStream fos = null;
			CheckedOutputStream cos = null;
			
			fileStream.reset();
			
			fos = new FileOutputStream( zipFile );    
			// The CRC32 wrapper is only used for the checksum written to the debug log below.
			cos = new CheckedOutputStream( fos, new CRC32());
			out = new BufferedOutputStream(cos);
			
			byte[] buf = new byte[8192];
	        int count = 0;
	        // Copies in 8192-byte chunks until read returns -1.
	        while ((count = fileStream.read(buf, 0, 8192)) != -1) {
	            out.write(buf, 0, count);
	        }
	        
	        long checksum = cos.getChecksum().getValue();
	        
	        log.debug("InterviewerServlet.uploadSurveyFile(): checksum for file "+ zipFile + " is " + checksum);
	        
	        out.close();
	        fileStream.close();
	        
			if (log.isDebugEnabled())
				log.debug("InterviewerServlet.uploadSurveyFile(): Interviewer has uploaded file " + zipFile.getAbsolutePath());
		} catch (Exception e) {
			log.error(Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		} 
		return XmlResponses.buildResultXml(0, "successfully saved survey file", null);
	}

	/**
	 * Logs out the session user: releases the user's locks and removes the user from the session.
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @return	the fully built result xml
	 */
	private String logout(HttpServletRequest request) {
		// terminateSession does the actual work; a request without a session user still gets
		// result code 0, only without a message.
		User2 sessionUser = terminateSession(request);
		if (sessionUser == null) return XmlResponses.buildResultXml(0, null, null);
		log.info("User " + sessionUser.getLogin() + " has logged out.");
		return XmlResponses.buildResultXml(0, "User " + sessionUser.getLogin() + " has logged out.", null);
	}
	
	/**
	 * Creates a throwaway user and returns its login and plain password, but only when the base
	 * URL contains the configured test server value. The login and user name are both the current
	 * time in milliseconds as text.
	 */
	private String createTestUser(HttpServletRequest request) {
		String testServerAddress = SystemGlobals.getProperty("bridalix.test.server.interviewer");
        if (Utilities.isNullOrEmpty(testServerAddress)){
        	testServerAddress = InterviewerServlet.TEST_SERVER_HOST;
        }
        log.debug("InterviewerServlet.getTestUser(), testServerAddress: " + testServerAddress);
        
        // get current base
        log.debug("InterviewerServlet.getTestUser(), SystemGlobals.getCurrentSystemBase(): " + SystemGlobals.getBaseUrlOrDefault());
        // if it contains testServerAddress then allow to use this feature
        if (SystemGlobals.getBaseUrlOrDefault().trim().toLowerCase().indexOf(testServerAddress.trim().toLowerCase())<0){
			return XmlResponses.buildResultXml(8, "Test user can not be created on this server.", null);
        }
		User2 user = new User2();
		
        String uid = System.currentTimeMillis()+"";
        user.setLogin(uid);
        String p = null;
        try{
        	// The 8-character code is stored only in encrypted form; the plain value is kept in p
        	// so it can be returned in the response.
        	p = RandomCodeGenerator.randomCode(8);
			user.setPassword(PasswordEncrypter.encrypt(p));
		}catch(CryptoException cx) {
			log.error("InterviewerServlet.getTestUser(): " + Utilities.getStackTraceAsString(cx));
			return XmlResponses.buildResultXml(1, cx.getMessage(), null);
        }
		user.setUserName(uid);

		user.getPreferences().setLanguage("en");
		
		// Base permission entry added to every test user: resource type 2, permission 1 and
		// resource id -1L.
		ResourcePermissions r = new ResourcePermissions();
		r.setResourceType(2);
		r.addPermission(1);
		r.setResourceId(-1L);
		user.insertResource(r);
		
		try {
			
			// find all folder which contains the "demo" in their name and allow access to them
			ArrayList<?> folders = ActionUtil.getAccessibleFolders(SystemGlobals.getSystemUser(),  -1L);
			for (int i=0; i<folders.size(); i++){
				ListItem li = (ListItem)folders.get(i);
				if (li != null && !Utilities.isNullOrEmpty(li.getListItemName())){
					// contains the demo string
					if (0 <= li.getListItemName().toLowerCase().indexOf(TEST_USER_KEYWORD)){
						r = new ResourcePermissions();
						r.setResourceType(2);
						r.addPermission(0);
						r.setResourceId(li.getListItemId());
						user.insertResource(r);
					}
				}
			}
			// The preferences modified date is reset to 0L before the user is created as the
			// system user.
			user.getPreferences().setModifiedDate(0L);
			UserManager.createUser(SystemGlobals.getSystemUser(), user);
			
		} catch (PersistenceException e) {
			log.error("InterviewerServlet.getTestUser(): " + Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
    	} catch (SurveySecurityException e) {
    		log.error("InterviewerServlet.getTestUser(): " + Utilities.getStackTraceAsString(e));
    		return XmlResponses.buildResultXml(1, e.getMessage(), null);
    	}
		
		// The reply body holds two elements, <user> with the login and <password> with the plain
		// password.
		StringBuffer sb = new StringBuffer();
		sb.append("\t<user>");
		sb.append(uid);
		sb.append("</user>");
		sb.append("\n");
		sb.append("\t<password>");
		sb.append(p);
		sb.append("</password>");
		sb.append("\n");
		
		return XmlResponses.buildResultXml(0, "User " + user.getLogin() + " has been created.", sb.toString());
	}
	
	/**
	 * Helper method used by logout(). The user's locks are released and the user is removed from the session.
	 * 
	 * @param	request - the current servlet request object
	 * @return	the corresponding user object
	 */
	private User2 terminateSession(HttpServletRequest request) {
		// Also used by login, which first clears any valid session before it authenticates.
		User2 sessionUser = getSessionUser(request);
		if (sessionUser == null) {
			log.info("InterviewerServlet.terminateSession(): session user is null, logout OK.");
			return null;
		}
		// Locks are released while the user object is still at hand, before the session attributes
		// that point to it are removed.
		LockManager.getInstance().releaseUserLocks(sessionUser);
		// Only USER and USER_ID are removed; the recentItemsList attribute set by
		// prepareUserSession stays in the session.
		request.getSession().removeAttribute("USER");
		request.getSession().removeAttribute("USER_ID");
		return sessionUser;
	}
	
	/**
	 * Handles a login request. Checks the user existence and login information and prepares the user session if
	 * the login was successful. Also checks if there's an existing session and will log out the other session
	 * if the confirm parameter has been set.
	 * 
	 * @param	request - the current servlet request object which contains the necessary parameters
	 * @param	response - the current servlet response object
	 * @return	the fully built result xml
	 */
	private String login(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		User2 sessionUser = getSessionUser(request);
		// Set by the client when it has agreed to end another session of the same user, after a
		// previous attempt returned code 10.
		boolean confirm = Util.getRequestBooleanValue(request, CONFIRM_LOGIN_PARAM);
		
	    // are we already logged in?
    	if (isDoubleLogin(session, sessionUser)) {
    		if (!confirm) {
    			return XmlResponses.resultXmlFromMessage(
    					10, 
    					"login.error.anotherLocation", 
    					ActionUtil.getUserLanguage(request), 
    					null);
    		}
    		// With confirmation, the other session's login is ended and this login goes on.
    		UserManager.logoutUser(sessionUser.getUserId());
		}
    	
    	// log out the session anyway
    	if (ActionUtil.isSessionValid(session)) terminateSession(request);
    	
		ILogin loginPlugin = Util.getLoginPlugin(request, response);
		// The login name comes from the parameter named "login", which is the same text as the
		// action constant.
		String login = Util.getRequestStringValue(request, LOGIN_ACTION, null);
		String password = Util.getRequestStringValue(request, PASSWORD_PARAM, null);
		if (loginPlugin != null) {
			log.info("InterviewerServlet.login(): LoginPlugin exists, request user id from the plugin");
			// With a plugin, the plugin alone checks the credentials; getUserById turns an id of 0
			// or less into a failed login.
			long userId = loginPlugin.getUserId(login, password);
			sessionUser = getUserById(userId);
		} else {
			try {
				sessionUser = UserManager.getUserByLogin(login);
			} catch (PersistenceException e) {
				log.error(Utilities.getStackTraceAsString(e));
				return XmlResponses.buildResultXml(1, e.getMessage(), null);
			} catch (SurveySecurityException e) {
				log.error(Utilities.getStackTraceAsString(e));
				return XmlResponses.buildResultXml(1, e.getMessage(), null);
			}
			
			try {
				
				// without a password the login fails
				if (password == null) {
					sessionUser = null;
				} else if (sessionUser != null && !PasswordEncrypter.check(sessionUser.getPassword(), password)) {
					sessionUser = null;
				}
			} catch (CryptoException e) {
				log.error(Utilities.getStackTraceAsString(e));
				return XmlResponses.buildResultXml(1, e.getMessage(), null);
			}
		}
		
		// no user, return error
		if (sessionUser == null) {
			log.debug("InterviewerServlet.login(): User \"" + login + "\" not found");
			return XmlResponses.buildResultXml(4, "User " + login + " not found.", null);
		}
		
		// cache login for double log in check
		UserManager.cacheLogin(sessionUser.getUserId(), session.getId());
		
		try {
			UserManager.updateLastLogin(sessionUser);
		} catch (PersistenceException e) {
			log.error(Utilities.getStackTraceAsString(e));
			return XmlResponses.buildResultXml(1, e.getMessage(), null);
		}
		
		// The session attributes are set only after the last-login update has succeeded.
		prepareUserSession(request, sessionUser);
		
		UserLoginEvent ule = new UserLoginEvent(null);
		ule.setUserId(sessionUser.getUserId());
		ule.setLoggedInUserId(sessionUser.getUserId());
		ule.setUserLogin(sessionUser.getLogin());
		// The login event is sent on the event bus with the arguments 1 and 4.
		EventBusManager.instance().send(ule, 1, 4);
		
		StringBuffer detailXml = new StringBuffer();
		// On success the body carries the system version and the interviewer protocol version.
		detailXml.append("<version>").append(SystemGlobals.getVersion()).append("</version>");
		detailXml.append("\n");
		detailXml.append("<interviewerProtocolVersion>").append(INTERVIEWER_PROTOCOL_VERSION).append("</interviewerProtocolVersion>");
		detailXml.append("\n");		
		return XmlResponses.buildResultXml(
				0, 
				"User " + login + " successfully logged in.", 
				detailXml.toString());
	}
	
	/**
	 * Stores some user data into the session object.
	 * 
	 * @param	request - the current servlet request object which contains the session
	 * @param	user - the logged in user
	 */
	private void prepareUserSession(HttpServletRequest request, User2 user) {
		
    	long userId = user.getUserId();
    	
    	HttpSession session = request.getSession();
    	
    	// getSessionUser reads USER back and terminateSession removes both USER and USER_ID.
    	session.setAttribute("USER", user);
    	session.setAttribute("USER_ID", new Long(userId));
    	session.setAttribute("recentItemsList", Util.loadRecentItems(userId));
	}
	
	/**
	 * Get a user object by its id. The system user is used to load the specified user. 
	 * 
	 * @param	userId - the user id of the user which will be returned
	 * @return	a user object if the user is existing (otherwise null)
	 */
	private User2 getUserById(long userId) {
		// Ids of 0 or less are answered with null without any lookup; a failed lookup is logged
		// and also gives null.
		if (userId <= 0) return null;
		User2 user = null;
		try {
			user = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
		} catch(Exception e) {
			Utilities.logException(user, e, "InterviewerServlet.getUserById()");
		}
		return user;			
	}
	
	/**
	 * Retrieves the corresponding user object from the current session.
	 * 
	 * @param request - the servlet request object which will contain the current session
	 * @return the current user (owner of the session)
	 */
	private User2 getSessionUser(HttpServletRequest request) {
		// getSession() creates a session when none exists, so in practice a missing user shows up
		// as a null USER attribute.
		HttpSession session = request.getSession();
        if (session == null) {
        	return null;
        }
        return (User2)session.getAttribute("USER");
	}
	
    /**
     * This method returns true if the user is logged in from another session.
	 *
     * @return true if a previous login for this user exists.
     */
    private boolean isDoubleLogin(HttpSession session, User2 user) {
    	// Without a user in this session there is nothing to compare, so it is never a double
    	// login.
    	if (user == null) return false;
    	
        long userId = user.getUserId();
        
        log.debug("check isDoubleLogin() for user " + user.getLogin());

        // nothing to handle them... user is not logged in
        if (!UserManager.isLoggedIn(userId)) {
        	log.debug("  - user not online");
	    	return false;
        }
        // user is attempting to re-login from the same session
        if (UserManager.isCachedLogin(userId, session.getId())) {
        	log.debug(" - user is in same session");
	    	return false;
        }
        log.debug("  - double login, goto confirm kick out");
        return true;
    }
    
	/**
	 * Sets the headers to disable all caching on a client. The cache headers are used to ensure
	 * that the client always requests the current status from the system
	 * 
	 * @param response - the servlet response object which will contain the headers 
	 */
	private void setNoCacheHeaders(HttpServletResponse response) {
		// An Expires date in the past makes any cached copy already stale.
		response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		// addHeader adds a second Cache-Control value next to the one set above instead of
		// replacing it.
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
	}

	/**
	 * Handles survey change, delete and question/branch change, delete, add and move events.
	 * The survey id will be determined per event type and the cached survey data will be
	 * removed in case of an event, so that the cache will be rebuilt next time it is requested.
	 * 
	 * @param e - the event object which has been spawned from the system
	 */
	@Override
	public void handleEvent(Event e) {
		
		// Stays 0 for event types not listed below; such events change nothing.
		long surveyId = 0;
		
		// These eight event types are the ones registerListeners subscribes to, and each carries
		// the id of the affected survey.
		if (e instanceof com.bridalix.survey.event.events.NewQuestionEvent) {
			surveyId = ((com.bridalix.survey.event.events.NewQuestionEvent)e).getSurveyId();
		} else if (e instanceof com.bridalix.survey.event.events.QuestionDeletedEvent) {
			surveyId = ((com.bridalix.survey.event.events.QuestionDeletedEvent)e).getSurveyId();
		} else if (e instanceof com.bridalix.survey.event.events.QuestionMovedEvent) {
			surveyId = ((com.bridalix.survey.event.events.QuestionMovedEvent)e).getSurveyId();	
		} else if (e instanceof com.bridalix.survey.event.events.QuestionUpdatedEvent) {
			surveyId = ((com.bridalix.survey.event.events.QuestionUpdatedEvent)e).getSurveyId();	
		} else if (e instanceof com.bridalix.survey.event.events.SurveyDeletedEvent) {
			surveyId = ((com.bridalix.survey.event.events.SurveyDeletedEvent)e).getSurveyId();	
		} else if (e instanceof com.bridalix.survey.event.events.SurveyUpdatedEvent) {
			surveyId = ((com.bridalix.survey.event.events.SurveyUpdatedEvent)e).getSurveyId();
		} else if (e instanceof com.bridalix.survey.event.events.NewBranchEvent) {
			surveyId = ((com.bridalix.survey.event.events.NewBranchEvent)e).getSurveyId();
		} else if (e instanceof com.bridalix.survey.event.events.BranchDeletedEvent) {
			surveyId = ((com.bridalix.survey.event.events.BranchDeletedEvent)e).getSurveyId();
		}
		
		if (surveyId != 0) {
			File cacheFolder = FileManager.getSurveyXmlCacheFolder();
			
			String xmlFileName = surveyId + ".xml";
			File xmlFile = new File(cacheFolder, xmlFileName);
			// Both names are removed; the XML is normally already gone after zipping, but it may
			// be left over from a failed build.
			if (xmlFile.exists() && !xmlFile.delete()) {
				log.error("InterviewerServlet.handleEvent(): failed to delete file " + xmlFileName);
			}
			String zipFileName = surveyId + ".zip";
			File zipFile = new File(cacheFolder, zipFileName);
			if (zipFile.exists() && !zipFile.delete()) {
				log.error("InterviewerServlet.handleEvent(): failed to delete file " + zipFileName);
			}
			
			// For example, a SurveyUpdatedEvent for survey 57 deletes 57.xml and 57.zip and stops
			// further events for 57 until getSurveyUrl builds and subscribes again.
			unregisterListeners(surveyId);
		}
	}
	
	/**
	 * Registers listeners to get notified of possible cached survey data invalidation.
	 * 
	 * @param	surveyId - the survey id of the survey that will be listened to
	 */
	private void registerListeners(long surveyId) {
		// Eight subscriptions with first argument 4 and the given survey id; the list must match
		// unregisterListeners exactly so that every subscription can be removed.
		EventBusManager eventBusManager = EventBusManager.instance();
		eventBusManager.addListener(this, 4, 11, surveyId);
		eventBusManager.addListener(this, 4, 12, surveyId);
		eventBusManager.addListener(this, 4, 24, surveyId);
		eventBusManager.addListener(this, 4, 23, surveyId);
		eventBusManager.addListener(this, 4, 22, surveyId);
		eventBusManager.addListener(this, 4, 2, surveyId);
		eventBusManager.addListener(this, 4, 17, surveyId);
		eventBusManager.addListener(this, 4, 18, surveyId);
	}
	
	/**
	 * Unregisters all listeners that have been registered for the specified survey id.
	 * 
	 * @param	surveyId - the survey id of the survey to unregister listeners
	 */
	private void unregisterListeners(long surveyId) {
		// Mirrors registerListeners call for call; called from handleEvent after invalidation and
		// from destroy for each cached file.
		EventBusManager eventBusManager = EventBusManager.instance();
		eventBusManager.removeListener(this, 4, 11, surveyId);
		eventBusManager.removeListener(this, 4, 12, surveyId);
		eventBusManager.removeListener(this, 4, 24, surveyId);
		eventBusManager.removeListener(this, 4, 23, surveyId);
		eventBusManager.removeListener(this, 4, 22, surveyId);
		eventBusManager.removeListener(this, 4, 2, surveyId);
		eventBusManager.removeListener(this, 4, 17, surveyId);
		eventBusManager.removeListener(this, 4, 18, surveyId);
	}
}
