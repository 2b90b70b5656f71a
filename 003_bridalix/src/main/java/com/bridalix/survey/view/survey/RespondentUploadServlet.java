/*
 * Handles files uploaded by survey respondents, storing each upload in its own folder under the
 * upload temp area and deleting such folders on request. doPost dispatches on the path suffix:
 * /process checks disk quotas, then validates and saves the multipart file part and replies with
 * the new temp folder name. /remove deletes a temp folder, and doDelete with /revert deletes the
 * temp folder named in the request body. Every entry point first collects rId, sId, en and qNo
 * into a CloneableStringMap, verifies the respondent by comparing en with the encrypted form of
 * rId, and loads the survey through HTMLSurveyUtils. Names supplied by the client are filtered
 * before they are joined to folder paths.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IUserDiskUsage;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.UploadTypes;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.RequestParameters;
import com.bridalix.survey.view.util.UploadedFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Used to upload files given a respondent's response to a file upload question.
 */
public final class RespondentUploadServlet extends HttpServlet {

  protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.RespondentUploadServlet");
  
  /**
   * Parameter names shared by both parsers; the value of PARAM_FILE is itself the multipart key
   * under which the uploaded file part is stored.
   */
  public static final String PARAM_FILE = "file";
  public static final String PARAM_FILE_NAME = "fileName";
  public static final String PARAM_FILE_ID = "fileId";
  public static final String PARAM_LANGUAGE = "lang";
  public static final String PARAM_TEXT_ELEMENT_NAME = "tan";
  public static final String PARAM_FORM_NAME = "fn";

  /**
   * Encrypted respondent
   */
  public static final String PARAM_ENCRYPTED_KEY = "en";

  /**
   * Survey ID
   */
  public static final String PARAM_SURVEY_ID = "sId";

  /**
   * Respondent ID
   */
  public static final String PARAM_RESPONDENT_ID = "rId";

  /**
   * Question number
   */
  public static final String PARAM_QUESTION_NO = "qNo";
  
  //------------------------------------------------------------------------

  /**
   * Initializes the servlet
   */
  @Override
  public void init() {
    log.info("Initializing RespondentUploadServlet");
  }

  //------------------------------------------------------------------------

  /**
   * Deinitializes the servlet
   */
  @Override
  public void destroy() {
    log.info("Finalizing RespondentUploadServlet");
  }

  //------------------------------------------------------------------------

  /**
   * Handles DELETE requests; reverts a temporarily uploaded file.
   */
  public void doDelete(HttpServletRequest request,
                     HttpServletResponse response) throws IOException {
    response.setContentType("text/html; charset=" + SystemGlobals.getCharacterEncoding());
    PrintWriter out = response.getWriter();

    SurveyProxy survey = null;
    String message = null;

    String pathInfo = request.getPathInfo();

    // Missing parameters, or a key that does not match rId, answer 400 before the survey is even
    // loaded.
    CloneableStringMap requestParams = buildRequestParams(request);
    long respondentId = Utilities.toLong(requestParams.get(RespondentUploadServlet.PARAM_RESPONDENT_ID), 0);
    if (!hasRequiredParams(requestParams) || !isRespondentVerified(requestParams)) {
      log.warn("WARNING: RespondentUploadServlet.doDelete():Respondent " + respondentId + " cannot be verified.");
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    try {
      survey = HTMLSurveyUtils.findSurvey(requestParams.get(PARAM_SURVEY_ID),
              requestParams.get(PARAM_LANGUAGE));

    } catch (SurveyException e) {
      log.warn("RespondentUploadServlet.doDelete(): Can't load survey " + requestParams.get(PARAM_SURVEY_ID) + " cannot be verified");
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    if (survey == null) {
      log.error("RespondentUploadServlet.doPost(): Survey not found: " + requestParams.get(PARAM_SURVEY_ID));
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Only the /revert suffix does any work; for other paths the response ends with an empty body.
    if (pathInfo.endsWith("/revert")) {
      message = revertFile(request, response, survey, respondentId, requestParams);
      out.print(message);
      return;
    }
  }

  public void doPost(HttpServletRequest request,
                     HttpServletResponse response) throws IOException {
    response.setContentType("text/html; charset=" + SystemGlobals.getCharacterEncoding());
    PrintWriter out = response.getWriter();

    SurveyProxy survey = null;
    String message = null;
    boolean isMultipartRequest = false;
    RequestParameters rp = null;
    CloneableStringMap requestParameters = null;

    // A missing path suffix is rejected with a text body, and the status is left at its default.
    String pathInfo = request.getPathInfo();
    if (Utilities.isNullOrEmpty(pathInfo)) {
      out.print("invalid upload path");
      return;
    }

    long respondentId;
    try {
      String contentType = request.getContentType();
      // A multipart body is parsed once into RequestParameters and kept in rp, because /process
      // later reads the file part from it; plain requests use ordinary parameters and leave rp
      // null.
      isMultipartRequest = contentType != null && contentType.indexOf("multipart/form-data") >= 0;
      if (isMultipartRequest) {
        rp = new RequestParameters(request);
        requestParameters = buildMultipartParams(rp);
      } else {
        requestParameters = buildRequestParams(request);
      }
      // This check sets 400 but does not return; the survey lookup and respondent check that
      // follow can still end the request.
      if (!hasRequiredParams(requestParameters)) {
        log.error("RespondentUploadServlet.doPost(): Respondent "
                + requestParameters.get(PARAM_RESPONDENT_ID) + ", unable to upload file: some parameters are missing");
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
      // A non-numeric rId becomes 0, which isRespondentVerified rejects.
      respondentId = Utilities.toLong(requestParameters.get(PARAM_RESPONDENT_ID), 0);
      String surveyId = requestParameters.get(PARAM_SURVEY_ID);
      if (log.isDebugEnabled()) {
        log.debug("RespondentUploadServlet.doPost(): survey ID: " + surveyId);
      }
      survey = HTMLSurveyUtils.findSurvey(requestParameters.get(PARAM_SURVEY_ID),
              requestParameters.get(PARAM_LANGUAGE));

      if (survey == null) {
        log.error("RespondentUploadServlet.doPost(): Survey not found: " + requestParameters.get(PARAM_SURVEY_ID));
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }


      if (!isRespondentVerified(requestParameters)) {
        log.warn("WARNING: RespondentUploadServlet.doPost():Respondent " + respondentId + " cannot be verified.");
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      if (pathInfo.endsWith("/process")) {
        // Two quota checks guard /process: the global disk usage limit, then, if any
        // IUserDiskUsage plugin is registered, the first plugin's limit for the user named by the
        // survey's ohp_ownedBy attribute; either one answers 500 without storing the file.
        if (com.bridalix.survey.business.usage.DiskUsageChecker.getInstance().isDiskUsageLimitReached()) {
          log.warn("WARNING: RespondentUploadServlet.doPost(): Can not upload file, disk usage limit is reached. Respondent " + respondentId);
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          return;
        } else {
          ArrayList plugins = PluginManager.getPluginsByInterface(IUserDiskUsage.class.getName());
          if (plugins != null && 0 < plugins.size()) {

            String login = survey.getAttribute("ohp_ownedBy");
            User2 user = null;
            // A survey without an owner login, or with an unknown login, skips the per-user check.
            if (!Utilities.isNullOrEmpty(login))
              user = UserManager.getUserByLogin(login);
            if (user != null && ((IUserDiskUsage) plugins.get(0)).isMaxDiskUsageReached(user.getUserId())) {
              log.warn("WARNING: RespondentUploadServlet.doPost(): File not uploaded, user " + user.getLogin() + " has reached disk usage limit. Respondent " + respondentId);
              response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
              return;
            }
          }
        }
        // The returned string becomes the body: the temp folder id on success, otherwise an error
        // text or the survey's file-type message.
        message = storeUploadedFile(request, response, rp, survey, respondentId, requestParameters);
        out.print(message);
        return;
      } else if (pathInfo.endsWith("/remove")) {
        try {
          // Any failure in /remove becomes a bare 500; otherwise the body stays empty.
          deleteUploadedFile(request, response, survey, respondentId, requestParameters);
        } catch (Exception e) {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return;
      } else {
        out.print(message);
        return;
      }
    } catch (SurveyException se) {
      // Both handlers log the survey and respondent ids and answer 500.
      Utilities.logException(null, se, "RespondentUploadServlet.doGet() SurveyId=" +
              requestParameters.get(PARAM_SURVEY_ID) + ", Respondent=" +
              requestParameters.get(PARAM_RESPONDENT_ID));
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } catch (Exception e) {
      Utilities.logException(null, e, "RespondentUploadServlet.doGet() SurveyId=" +
              requestParameters.get(PARAM_SURVEY_ID) + ", Respondent=" +
              requestParameters.get(PARAM_RESPONDENT_ID));
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return;
  }


  private String storeUploadedFile(HttpServletRequest request, HttpServletResponse response, RequestParameters rp, SurveyProxy survey, long respondentId, CloneableStringMap requestParameters) throws IOException {

    String errMessage = null;
    boolean isRespondingProcessStopped = false;
    InputStream fileInputStream = null;
    int fileSize = 0;

    String fileName = null;
    // PARAM_FILE is read from the raw request to learn which multipart key holds the UploadedFile.
    UploadedFile uploadedFile = (UploadedFile) rp.getParameter(request.getParameter(PARAM_FILE));
    fileName = uploadedFile.getFileName();

    // Path characters are removed, with ".." first and then the separators, e.g. "../a/b.txt"
    // becomes "ab.txt".
    fileName = fileName != null ? fileName.replace("..","").replace("\\","").replace("/","") : null;
    fileInputStream = uploadedFile.getInputStream();
    fileSize = uploadedFile.getSize();

    // The validation checks do not return early; each sets the stop flag and a status, so a later
    // check may overwrite an earlier status, and all of them end at the shared exit below.
    if (fileName == null || fileName.equals("")) {
      log.error("RespondentUpload.doGet(): fileName is not given. SurveyId=" +
              survey.getSurveyId() + ", Respondent=" + respondentId);
      isRespondingProcessStopped = true;
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // The whitelist admits letters, digits, dot, parentheses, underscore, hyphen and whitespace;
    // only this failure sends a message text back to the client.
    if(!fileName.matches("[a-zA-Z0-9.()_\\-\\s]+")) {
      isRespondingProcessStopped = true;
      errMessage = "only a-z, 0-9, (, ), -, _, ., space";
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    // Reading one byte tests that the stream has content, so an empty upload counts as missing;
    // that byte is consumed, which is why reset is called before copying.
    if ((fileInputStream == null) || (fileInputStream.read() == -1)) {
      log.error("RespondentUpload.doGet(): Could not create file input stream. SurveyId=" +
              survey.getSurveyId() + ", Respondent=" + respondentId);
      isRespondingProcessStopped = true;
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // getMaxUploadSize is in kilobytes, e.g. a limit of 500 allows up to 512000 bytes; the long
    // literal makes the product a long, so it cannot overflow int.
    if (fileSize > (1024l * survey.getMaxUploadSize())) {
      if (log.isDebugEnabled()) {
        log.debug("Upload file from survey module stopped: the file is too big. Respondent " + respondentId);
      }
      response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
      isRespondingProcessStopped = true;
    }

    if (isRespondingProcessStopped) {
      fileInputStream.close();
      return errMessage;
    }

    File uploadTmpFolder = FileManager.getUploadTempFolder();
    // Each upload gets a fresh folder named by the current millisecond clock value, a hyphen and
    // the respondent id; this name is what the client receives and later sends back as fileId or
    // as the revert body.
    String tmpEncyptedId = System.currentTimeMillis() + "-" + respondentId;
    File questionFolder = new File(uploadTmpFolder, tmpEncyptedId);
    if (!questionFolder.exists()) {
      // tries to create dir
      questionFolder.mkdirs();
    }

    File file = new File(questionFolder, fileName);
    BufferedOutputStream bos = null;
    CheckedOutputStream out = null;
    try {
      // reset rewinds past the byte consumed by the emptiness check; if the stream does not
      // support reset, the IOException goes to the handler below.
      fileInputStream.reset(); //to reread fileinputstream, it was read at validation file
      FileOutputStream fos = new FileOutputStream(file);
      // The file is copied in 8 KB chunks through a CRC32-checking stream; the checksum is only
      // logged.
      out = new CheckedOutputStream(fos, new CRC32());
      bos = new BufferedOutputStream(out);
      int bufferLen = 8192;
      byte buf[] = new byte[bufferLen];
      int bytes = 0;
      while ((bytes = fileInputStream.read(buf, 0, bufferLen)) != -1) {
        bos.write(buf, 0, bytes);
      }
      bos.flush();
      long checksum = out.getChecksum().getValue();
      log.debug("checksum for file " + file + " is " + checksum);

      bos.close();
      fileInputStream.close();

      if (log.isDebugEnabled()) {
        log.debug("Respondent has uploaded file " + file.getAbsolutePath());
      }

      // The type check runs on the extension of the file just written; on rejection the status is
      // 415 and the body is the survey's type-not-allowed text instead of the folder id.
      if (isUploadAllowed(request, response, file, requestParameters, survey)) {
        return tmpEncyptedId;
      } else {
        response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
        int qno = Integer.parseInt(requestParameters.get(PARAM_QUESTION_NO));
        return survey.getSurveyTexts().getSurveyUploadFileTypeNotAllowed();
      }
    } catch (IOException ie) {
      // Even after an I/O failure the folder id is returned, together with status 500.
      log.error("RespondentUpload.doGet(): respondent " + respondentId + " tries to upload a file: " +
              ie.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      if (bos != null) {
        bos.close();
      }
      if (fileInputStream != null) {
        fileInputStream.close();
      }
      return tmpEncyptedId;
    } catch (PersistenceException pe) {
      log.error("RespondentUpload.doGet(): respondent " + respondentId + " tries to upload a file: " +
              pe.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return tmpEncyptedId;
    }
  }

  private boolean isUploadAllowed(HttpServletRequest request, HttpServletResponse response, File file, CloneableStringMap requestParameters, SurveyProxy survey) {

    // A question with no configured upload types rejects every file; otherwise the extension
    // decides.
    int qno = Integer.parseInt(requestParameters.get(PARAM_QUESTION_NO));
    Question q = survey.getQuestionAt(qno);
    if (q.getUploadTypes() == null || q.getUploadTypes().size() == 0)
      return false;
    if (!isExtensionAllowed(FilenameUtils.getExtension(file.getName()), q)) {
      return false;
    }

    return true;
  }

  private boolean isExtensionAllowed(String ext, Question q) {
    // "all-types" accepts any file. Otherwise the lowercased extension is searched in
    // UploadTypes.FILE_TYPES, where each row holds a description at index 0 followed by its
    // extensions. The first row that contains the extension supplies the description, which must
    // be among the question's upload types. For example, if a row were {D, "x", "y"}, "X" would
    // map to D. A file without an extension gives an empty string.
    if (q.getUploadTypes().contains("all-types"))
      return true;
    String descr = null;
    String[][] fileTypes = UploadTypes.FILE_TYPES;
    for (String[] row : fileTypes) {
      for (int ind = 1; ind < row.length; ind++) {
        //a file type may have more than one extension
        if (ext.toLowerCase().equals(row[ind])) {
          descr = row[0];
          break;//stop search if detected
        }
      }
      if (descr != null) {
        break;
      }
    }
    if (descr == null)
      return false;

    return q.getUploadTypes().contains(descr);
  }

  private String deleteUploadedFile(HttpServletRequest request, HttpServletResponse response, SurveyProxy survey, long respondentId, CloneableStringMap requestParameters) {

    File uploadTmpFolder = FileManager.getUploadTempFolder();
    // fileId is stripped like every client name and removes one temp folder;
    // FileUtils.deleteDirectory treats a missing folder as nothing to do, while a real failure
    // answers 500.
    String fileId = stripPath(requestParameters.get(PARAM_FILE_ID));
    if (!Utilities.isNullOrEmpty(fileId)) {
      File questionFolder = new File(uploadTmpFolder, fileId);
      try {
        FileUtils.deleteDirectory(questionFolder);
      } catch (IOException ex) {
        Utilities.logException(null, ex, "Could not delete temp folder " + questionFolder.getAbsolutePath());
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return "";
      }
    }
    String fileName = stripPath(requestParameters.get(PARAM_FILE_NAME));
    if (!Utilities.isNullOrEmpty(fileName)) {

      int qno = Integer.parseInt(requestParameters.get(PARAM_QUESTION_NO));
      File save2Folder = FileManager.getQuestionFolder(survey.getSurveyId(), respondentId, qno);
      // The result of delete is ignored, so a missing file is not reported.
      File myFile = new File(save2Folder, fileName);
      myFile.delete();
    }
    return "";
  }

  private String revertFile(HttpServletRequest request, HttpServletResponse response, SurveyProxy survey, long respondentId, CloneableStringMap requestParameters) {

    BufferedReader reader = null;
    // The fileId arrives as the raw request body; lines are joined without separators, so a
    // trailing newline from the client is dropped.
    StringBuilder sb = new StringBuilder("");
    try {
      reader = request.getReader();
      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
      reader.close();
    } catch (IOException ioe) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      Utilities.logException(null, ioe, "RespondentUploadServlet.revertFile(): Could not get file id.");
      return "";
    } finally {
      if (null != reader) {
        try {
          reader.close();
        } catch (IOException ex) {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          Utilities.logException(null, ex, "RespondentUploadServlet.revertFile(): Could not get file id.");
          return "";
        }
      }
    }
    File uploadTmpFolder = FileManager.getUploadTempFolder();
    // The body is stripped like any client name, e.g. "../x" becomes "x", so the result contains
    // no separator.
    String fileId = stripPath(sb.toString());
    if (!Utilities.isNullOrEmpty(fileId)) {
      File questionFolder = new File(uploadTmpFolder, fileId);
      try {
        FileUtils.deleteDirectory(questionFolder);
      } catch (IOException ex) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        Utilities.logException(null, ex, "RespondentUploadServlet.revertFile(): Could not delete temp folder " + questionFolder.getAbsolutePath());
        return "";
      }
    }
    return "";
  }

  /**
   * Removes path parts, so that a name given by the client stays inside its folder.
   */
  private static String stripPath(String name) {
    // ".." is removed before the separators, e.g. "./." loses its "/" to become "..", which is not
    // removed again and so stays; a lone "." maps to empty so callers skip it, and null passes
    // through.
    String stripped = name != null ? name.replace("\\", "").replace("/", "").replace("..", "") : null;
    return ".".equals(stripped) ? "" : stripped;
  }


  private boolean hasRequiredParams(CloneableStringMap requestParams) {
    // Only respondent might upload the file. We check respondent only.
    String respondentId = requestParams.get(PARAM_RESPONDENT_ID);
    // All four values must be present, and rId and qNo must be numeric; whether the key is correct
    // is checked separately by isRespondentVerified.
    String surveyId = requestParams.get(PARAM_SURVEY_ID);
    String encryptedKey = requestParams.get(PARAM_ENCRYPTED_KEY);
    String questionNo = requestParams.get(PARAM_QUESTION_NO);

    return (Utilities.isNumeric(respondentId) &&
            !Utilities.isNullOrEmpty(surveyId) &&
            !Utilities.isNullOrEmpty(encryptedKey) &&
            Utilities.isNumeric(questionNo));
  }

  private CloneableStringMap buildRequestParams(HttpServletRequest request) {
    // Only the fixed keys are copied, and fileId is added only when the request carries it.
    CloneableStringMap requestParams = new CloneableStringMap();
    requestParams.put(PARAM_RESPONDENT_ID, request.getParameter(PARAM_RESPONDENT_ID));
    requestParams.put(PARAM_SURVEY_ID, request.getParameter(PARAM_SURVEY_ID));
    requestParams.put(PARAM_ENCRYPTED_KEY, request.getParameter(PARAM_ENCRYPTED_KEY));
    requestParams.put(PARAM_QUESTION_NO, request.getParameter(PARAM_QUESTION_NO));

    String fileId = request.getParameter(PARAM_FILE_ID);
    if (fileId != null)
      requestParams.put(PARAM_FILE_ID, fileId);
    return requestParams;
  }

  private CloneableStringMap buildMultipartParams(RequestParameters rp) {
    // Reads the same keys as buildRequestParams but from the parsed multipart body, casting each
    // value to String.
    CloneableStringMap requestParams = new CloneableStringMap();
    requestParams.put(PARAM_RESPONDENT_ID, (String) rp.getParameter(PARAM_RESPONDENT_ID));
    requestParams.put(PARAM_SURVEY_ID, (String) rp.getParameter(PARAM_SURVEY_ID));
    requestParams.put(PARAM_ENCRYPTED_KEY, (String) rp.getParameter(PARAM_ENCRYPTED_KEY));
    requestParams.put(PARAM_QUESTION_NO, (String) rp.getParameter(PARAM_QUESTION_NO));

    String fileId = (String) rp.getParameter(PARAM_FILE_ID);
    if (fileId != null)
      requestParams.put(PARAM_FILE_ID, fileId);
    return requestParams;
  }

  private boolean isRespondentVerified(CloneableStringMap requestParams) {
    String respondentId = requestParams.get(PARAM_RESPONDENT_ID);
    String encryptedKey = requestParams.get(PARAM_ENCRYPTED_KEY);

    // check respondent
    long lngRespondentId = Utilities.toLong(respondentId, 0);
    if (lngRespondentId == 0 || encryptedKey == null) {
      return false;
    } else {
      String encriptKey = Utilities.encryptId(lngRespondentId);
      if (encryptedKey.equals(encriptKey)) {
        return true;
      } else {
        return false;
      }
    }
  }

} // RespondentUploadServlet
