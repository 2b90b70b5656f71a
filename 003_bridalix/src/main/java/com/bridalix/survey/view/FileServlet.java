/*
 * Serves files for GET requests from two sources. Paths under /surveys that lack the
 * /surveys/<number>/<number>/ shape are respondent uploads: serveSurveyUpload reads survey,
 * respondent and question ids and a file name from request parameters, checks cluster membership
 * or survey access, and streams the file from the question folder. Other paths are read from the
 * web application's /upload resources; when no local copy exists and enterprise features are on,
 * the file's URL is taken from a cluster member and copyRemoteFile writes it to disk and to the
 * response together, so later requests find it locally. The cl=true parameter marks a request made
 * by another member, and such requests are not passed on again.
 */
package com.bridalix.survey.view;

import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.Files;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Description: Serves files located in the upload directory and files
 * 				   uploaded by respondents.</p> 
 */
public final class FileServlet
	extends HttpServlet
{
	private static Logger log = Logger.getLogger("com.bridalix.survey.view.FileServlet");

    /**
     * Only logs; the servlet holds no resources to release.
     */
    public void destroy() {
        log.info("Finalizing file servlet");
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
   		//do nothing
    }

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String pathInfo = request.getPathInfo();
    	
    	if (log.isDebugEnabled()){
    		log.debug(String.format("FileServlet.doGet(): requested: %s, from: %s", pathInfo, request.getRemoteAddr()));
    	}

    	/* Here we handle only files uploaded by the respondent */
    	if (pathInfo.startsWith("/surveys")
    			&& !pathInfo.matches("^\\/surveys\\/[0-9]+\\/[0-9]+\\/.*") ){
        	// For example "/surveys/12/34/logo.png" matches the pattern and is served as an upload
        	// resource below, while "/surveys/get" goes here.
        	serveSurveyUpload(request, response);
        	return;
    	}

    	ServletOutputStream outputStream = response.getOutputStream();

    	// copyRemoteFile adds cl=true when this member asks another, so the remote side serves
    	// only its own copy.
    	boolean isClusterRequest = "true".equals(request.getParameter("cl"));

    	// The MIME type comes from the container's mapping by file extension; when it is null the
    	// content type is left unset.
    	String mimeType = getServletContext().getMimeType(pathInfo);
        if (mimeType == null) {
            log.warn("Could not get MIME type of file " + pathInfo
                + ", continue anyway.");
        } else {
            response.setContentType(mimeType);
        }
        
        // The resource path is relative to the web application root, so pathInfo "/img/a.png"
        // reads "/upload/img/a.png".
        InputStream input = getServletContext().getResourceAsStream("/upload" + pathInfo);

        if (input != null) {
            int BUFFER_SIZE = 1024;
            int read = 0;            
            byte[] buffer = new byte[BUFFER_SIZE];
            
            // read returns -1 at end of stream, and each pass writes only the bytes actually read,
            // at most 1024.
            while ((read = input.read(buffer)) >= 0)
            {
            	outputStream.write(buffer, 0, read);
            }
            input.close();

            outputStream.close();
        	if (log.isDebugEnabled()){
        		log.debug("FileServlet: requested file: " + pathInfo + ". Local copy is returned.");
        	}
        } else if (!isClusterRequest && SystemGlobals.hasEnterpriseFeatures()) {
        	//we need to load the file from some of the cluster members and copy it to this 
        	//member, so, the next time we don't need to read it again.
        	String remoteUrl = ClusterMember.getInstance().getFileUrl(pathInfo);
        	if (log.isDebugEnabled()){
        		log.debug("FileServlet: requested file: " + pathInfo + ". No local copy found. Original URL is " + remoteUrl);
        	}
        	// A null URL leaves the response empty with the default status.
        	if (remoteUrl == null){
                log.info("FileServlet: file " + pathInfo + " was not found. Return null.");
        	} else {
        		//let's copy the file locally.
        		StringTokenizer pathInfoArray = new StringTokenizer(pathInfo, "/");
        		// The local copy mirrors the path segments under the upload folder of the system
        		// home directory.
        		File localPath = new File(SystemGlobals.getSystemHome());
        		localPath = new File(localPath, "upload");
        		final File uploadFolder = localPath;
        		String fileName = null;
	    		// countTokens is read once before the loop because nextToken lowers it; for
	    		// "/img/a/b.png" localPath ends at upload/img/a and fileName is b.png.
	    		for (int i = 0, noOfObjects = pathInfoArray.countTokens(); i < noOfObjects; i++){
	    			File nextPath;
	    			String item = pathInfoArray.nextToken();
	    			if (i == noOfObjects - 1){
	    				fileName = item;
	    			} else {
	    				nextPath = new File(localPath, item);
	    				localPath = nextPath;
	    			}
	    		}
	    		File localFile = new File(localPath, fileName);
	    		//reject paths that point outside the upload folder
	    		if (!localFile.getCanonicalPath().startsWith(uploadFolder.getCanonicalPath() + File.separator)){
	    			log.warn("FileServlet: file " + pathInfo + " is outside the upload folder.");
	    			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	    			return;
	    		}
	    		// Parent folders are created before copyRemoteFile opens the file for writing.
	    		if (!localPath.exists()){
	    			localPath.mkdirs();
	    		}
        		copyRemoteFile(localFile, outputStream, remoteUrl);
        	}
        }
    }
    
    /**
     * Reads the remote URL byte by byte and writes each byte to both the new local file and the
     * response; any exception deletes the local file so a partial copy is not served later, and
     * the finally block closes both streams and the response stream.
     */
    private void copyRemoteFile(File file, ServletOutputStream servletOutput, String remoteUrl) throws IOException {
    	InputStream inputFromRemoteHost = null;
        OutputStream outputToLocalSvrHd = null;
    	OutputStream outputToResponse = servletOutput;
    	int c;
    	try{
    		// An existing local file is left untouched and nothing is fetched.
    		if (file.exists()){
    			log.warn("FileServlet: File " + file.getAbsolutePath() + " already exist.");
    			return;
    		}
        	log.debug("FileServlet: create local copy, file " + file.getAbsolutePath());
			URL url = new URL(remoteUrl + (remoteUrl.contains("?") ? "&" : "?") + "cl=true");
            inputFromRemoteHost = new BufferedInputStream(url.openStream());
            // The first byte is read before the file is created, so an empty remote response
            // leaves no empty file on disk.
            c = inputFromRemoteHost.read();
            if (c != -1){
                outputToLocalSvrHd = new FileOutputStream(file);            
            } else {
            	log.warn("FileServlet: Unable to upload remote file " + remoteUrl + " returns 0 bytes.");
                return;
            }
            // do-while writes the byte already read before fetching the next one.
            do {
            	outputToLocalSvrHd.write(c);
            	outputToResponse.write(c);
                c = inputFromRemoteHost.read();
            } while (c != -1);
            if (log.isDebugEnabled()){
            	log.debug("FileServlet: Remote file " + remoteUrl + " were successfully copied to: " + file.getAbsoluteFile());
            }
    	} catch (Exception e){
			Utilities.logException(null, e, "FileServlet: file " + file +
					": error occurred while copying the file from remote location: " + remoteUrl);
			// Probably problem in copying a file, delete it.
			try {
				file.delete();
			} catch (Exception e1){
				log.warn( "FileServlet: unable to delete file " + file.getAbsolutePath());
			}
		} finally {
    		if (outputToLocalSvrHd != null){
    			outputToLocalSvrHd.close();
    		}
    		if (inputFromRemoteHost != null){
				inputFromRemoteHost.close();
			}
			if (outputToResponse != null){
				outputToResponse.close();
			}
		}
    }
    
    /**
     * File uploaded by respondent.
     * 
     * @param req
     * @param resp
     */
    private void serveSurveyUpload(HttpServletRequest req, HttpServletResponse resp){
    	// user may be null for a caller that is not logged in; the access check below treats that
    	// as forbidden for non-members.
    	User2 user = ActionUtil.getUser(req);
        int HTTP_CODE_ERROR = 500; 
    	try {
            // A missing or unparsable parameter falls back to 0, which the check below treats as
            // missing and answers with 400.
            final long surveyId = Util.getRequestLongValue(req, "s", 0);
            final long respondentId = Util.getRequestLongValue(req, "r", 0);
            int questionId = Util.getRequestIntValue(req, "q", 0);
            final String file = Util.getRequestStringValue(req, "file", "");
            if (log.isDebugEnabled()){
            	log.debug("FileServlet.serveSurveyUpload(): file requested is a respondent uploaded file: " + file);
            }
            int HTTP_CODE_BAD_REQUEST = 400;
            int HTTP_CODE_FORBIDDEN = 403;
            int HTTP_CODE_NOT_FOUND = 404; 
            if (surveyId == 0 || respondentId == 0 || questionId == 0){
            	log.error("params missing");
            	resp.setStatus(HTTP_CODE_BAD_REQUEST);
            	return;
            }
            
            // Callers whose remote IP ClusterMember reports as a cluster member skip the user
            // access check; it applies only with enterprise features on.
            boolean isMember = SystemGlobals.hasEnterpriseFeatures() && ClusterMember.getInstance().isIpAmongMembers(req.getRemoteAddr());
            log.debug(String.format("FileServlet.serveSurveyUpload(): remote IP: %s. IP is a cluster member: %s", req.getRemoteAddr(), isMember + "" ));
            if (!isMember) {
                //non-members need access to the survey, else error 403
            	if (user == null || !SurveyManager2.hasSurveyAccess(user, surveyId, 11)){
            		log.error("no access for ip " + req.getRemoteAddr());
                	resp.setStatus(HTTP_CODE_FORBIDDEN);
    				return;
                }
            }
            final File folder = FileManager.getQuestionFolder(surveyId, respondentId, questionId);
            // The file name is request input; the canonical-path check below rejects names such as
            // "../x" that leave the question folder.
            File requestedFile = new File(folder, file);
            //reject file names that point outside the question folder
            if (!requestedFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)){
            	log.error("invalid file name");
            	resp.setStatus(HTTP_CODE_BAD_REQUEST);
            	return;
            }
            if (requestedFile.exists()){
        		if (log.isDebugEnabled()){
        			log.debug("FileServlet.serveSurveyUpload(): File found, sending it to the client: " + requestedFile.getAbsolutePath());
        		}
        		// The content type is looked up from the requested file name's extension.
        		resp.setHeader("Content-Type", getServletContext().getMimeType(file));
        		resp.setHeader("Content-Length", String.valueOf(requestedFile.length()));
        		// inline lets the browser show the file instead of forcing a download, and the
        		// name is taken from the resolved file.
        		resp.setHeader("Content-Disposition", "inline; filename=\"" + requestedFile.getName() + "\"");
        		Files.copy(requestedFile.toPath(), resp.getOutputStream());
        		return;
            }
            // Without enterprise features there is no other member to ask, so a missing file gets
            // 404.
            if (!SystemGlobals.hasEnterpriseFeatures()){
            	//requesting a file from other member is not supported without enterprise features
            	resp.setStatus(HTTP_CODE_NOT_FOUND);
            	return;
            }
    		if (log.isDebugEnabled()){
    			log.debug(String.format("FileServlet.serveSurveyUpload(): file not found: %s , try downloading from another member.", requestedFile.getName()));
    		}
        	File localFile = requestedFile;
        	ServletOutputStream outputStream = resp.getOutputStream();
        	// buildFileUrl supplies another member's URL for the same survey, respondent, question
        	// and file; copyRemoteFile then saves it at the requested path and streams it back.
        	String remoteUrl = FileManager.buildFileUrl(file, surveyId, respondentId, questionId);
        	copyRemoteFile(localFile, outputStream, remoteUrl); //should log errors internally
        	return;

    	} catch (UnsupportedEncodingException e) {
    		// Each handled exception type is logged with the user's log prefix and answered with
    		// status 500.
    		log.error(ActionUtil.getLogStartText(user) + "FileServlet.serveSurveyUpload(): " + Utilities.getStackTraceAsString(e));
            resp.setStatus(HTTP_CODE_ERROR);
    	} catch (IOException e) {
    		log.error(ActionUtil.getLogStartText(user) + "FileServlet.serveSurveyUpload(): " + Utilities.getStackTraceAsString(e));
            resp.setStatus(HTTP_CODE_ERROR);
		} catch (PersistenceException e) {
			log.error(ActionUtil.getLogStartText(user) + "FileServlet.serveSurveyUpload(): " + Utilities.getStackTraceAsString(e));
            resp.setStatus(HTTP_CODE_ERROR);
		}
    }

    /**
     * Only logs; the servlet needs no setup.
     */
    public void init() {
        log.info("Initializing FileServlet");
    }

}
