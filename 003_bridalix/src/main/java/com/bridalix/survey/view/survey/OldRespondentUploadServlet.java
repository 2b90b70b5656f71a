/*
 * Serves a popup in which survey respondents manage their uploaded images. Each GET or POST reads
 * the request parameters, from a multipart body when present, and checks the respondent id, form
 * name and field name. It then loads the survey and verifies the respondent by comparing the "en"
 * parameter with a signature of the respondent id and ticket. The "action" parameter picks the
 * page: a list of the respondent's stored images, an upload form, or the result of storing an
 * upload under upload/surveys/<surveyId>/<respondentId> in the system home. Every page is HTML
 * built in a StringBuffer; it resends the parameters as hidden fields and carries inline
 * JavaScript that switches actions, previews images or appends an img tag to a textarea in the
 * opener window. Failures are logged and shown as a localized message page.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.UploadedFile2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.view.util.RequestParameters;
import com.bridalix.survey.view.util.UploadedFile;
import com.bridalix.survey.view.util.FileTypeManager;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles respondent image uploads: lists the uploaded images, uploads new ones
 * and inserts a selected image into a text area of the opener window.
 */
public final class OldRespondentUploadServlet extends HttpServlet {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.OldRespondentUploadServlet");

	/**
	 * Values of the "action" parameter. A missing action is treated like selectImage in doGet, and
	 * the generated scripts switch the hidden action field between these values.
	 */
	private final static String ACTION_START_UPLOAD = "startUpload";
	private final static String ACTION_SHOW_UPLOAD = "showUpload";
	private final static String ACTION_SELECT_IMAGE = "selectImage";
	/**
	 * Request parameter names. The same names are read in readParams and readMultipartParams,
	 * written back as hidden fields and used to build the goBack URL, so a rename must be made in
	 * all of these places.
	 */
	private final static String FILE_PARAM = "file";
	private final static String NEW_NAME_PARAM = "newName";
	private final static String ACTION_PARAM = "action";
	private final static String LANG_PARAM = "lang";
	private final static String TAN_PARAM = "tan";
	/**
	 * Name of the form in the opener window. Together with tan, it locates the textarea that
	 * insertImage writes to.
	 */
	private final static String FORM_NAME_PARAM = "fn";
	private final static String TICKET_PARAM = "ticket";
	/**
	 * Carries the value that verifyRespondent compares with the signature of the respondent id and
	 * ticket.
	 */
	private final static String VERIFY_KEY_PARAM = "en";
	private final static String SURVEY_ID_PARAM = "sId";
	private final static String RESPONDENT_ID_PARAM = "rId";

	/**
	 * POST is handled exactly like GET; the content-type check in doGet decides how the parameters
	 * are read.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}

	@Override
	public void init() {
		log.info("Initializing OldRespondentUploadServlet");
	}

	@Override
	public void destroy() {
		log.info("Finalizing OldRespondentUploadServlet");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html; charset=" + SystemGlobals.getCharacterEncoding());
		PrintWriter writer = response.getWriter();

		StringBuffer sb = null;
		RequestParameters reqPar = null;
		SurveyProxy survey = null;
		Locale locale = request.getLocale();
		CloneableStringMap params = null;
		// Built with placeholder arguments so the message page in the catch blocks always has an
		// invite, even when the request fails before the survey is found.
		RespondentInvite invite = new RespondentInvite(null, 0, null, 0);

		try {
			String contentType = request.getContentType();
			// Only a multipart body carries the file part, so reqPar is built only here, and
			// processUpload is reachable only when this is true.
			boolean isMultipart = contentType != null && contentType.indexOf("multipart/form-data") >= 0;

			if (isMultipart) {
				reqPar = new RequestParameters(request);
				params = readMultipartParams(reqPar);
			}
			else params = readParams(request);

			// A missing or non-numeric rId parses to 0, which both hasRequiredParams and
			// verifyRespondent reject.
			long respondentId = Utilities.parseLong (params.get(RESPONDENT_ID_PARAM), 0);

			if (!hasRequiredParams(respondentId, params)) {
				throw new SurveyException("WARNING: OldRespondentUploadServlet.doPost(): Respondent " + respondentId +
                              ", unable to insert image: some parameters are missing", "survey.upload.denied");
			}

		    // The literal names are the same as SURVEY_ID_PARAM and LANG_PARAM.
		    survey = HTMLSurveyUtils.findSurvey(params.get("sId"), params.get("lang"));
		    if (survey == null) throw new SurveyException("OldRespondentUploadServlet.doPost(): Survey not found", "survey.surveyNotFound");

	        long surveyId = survey.getSurveyId();
	        invite.setSurvey(survey);
	        invite.setRespondentId(respondentId);
	        invite.setInviteeId (Utilities.parseLong (params.get("i"), 0));
	        // The invite is filled before any page is built because every survey text below is
	        // piped against it.
	        invite.setURLParams( params.getMap() );

			// Verification runs after the survey lookup, so an unknown survey reports
			// surveyNotFound even for an unverified respondent.
			if (!verifyRespondent(params)) {
				throw new SurveyException("WARNING: OldRespondentUploadServlet.doPost():Respondent " + respondentId +
				              " cannot be verified.", "survey.upload.denied");
			}

			String action = params.get(ACTION_PARAM);

			// With no action or with selectImage, the list page is shown if the respondent already
			// has files, and otherwise the upload form, so a first visit goes straight to
			// uploading.
			if (action == null || action.equals(ACTION_SELECT_IMAGE)) {
				ArrayList images = listUploadedFiles(respondentId, surveyId);
				if (images != null && images.size() != 0)
					sb = buildFileSelectPage(request, survey, images, null, invite, params);
				else {
					sb = buildUploadPage(request, survey, respondentId, null, invite, params);
				}
			}
			else if (action.equals(ACTION_SHOW_UPLOAD)) {
				sb = buildUploadPage(request, survey, respondentId, null, invite, params);
			}
			else if (action.equals(ACTION_START_UPLOAD) && isMultipart) {
				sb = processUpload(request, reqPar, survey, respondentId, params, invite);
			}

			writer.print(sb);
		}
		catch (SurveyException e) {
			Utilities.logException(null, e, "OldRespondentUploadServlet.doGet() SurveyId=" +
			                              params.get(SURVEY_ID_PARAM) + ", Respondent=" + params.get(RESPONDENT_ID_PARAM));
			writer.print(buildMessagePage(locale, survey, Utilities.getMessage(
			              e.getMessageId(), locale.toString()), invite));
		}
		catch (Exception e) {
			Utilities.logException(null, e, "OldRespondentUploadServlet.doGet() SurveyId=" +
			                  params.get(SURVEY_ID_PARAM) + ", Respondent=" + params.get(RESPONDENT_ID_PARAM));
			writer.print(buildMessagePage(locale, survey, Utilities.getMessage(
			              "survey.errorOccurred", locale.toString()), invite));
		}
	}

	/**
	 * Validates an upload, stores it and returns the next page. Each failed check replaces sb with
	 * an upload form showing its own message, so when several checks fail the last one wins: an
	 * empty name with a file over the limit shows the too-big text. The file is written only when
	 * no check fails, and then the list page is returned with the new file preselected.
	 */
	private StringBuffer processUpload (HttpServletRequest request, RequestParameters reqPar, SurveyProxy survey,
	                                    long respondentId, CloneableStringMap params, RespondentInvite invite) throws IOException {

		StringBuffer sb = new StringBuffer();
		String newName = (String) reqPar.getParameter(NEW_NAME_PARAM);
		// Removing "..", backslashes and slashes keeps the name inside the respondent's directory;
		// for example "../a/b.png" becomes "ab.png".
		String safeFileName = newName != null ? 
                              newName.replace("..", "").replace("\\", "").replace("/", "") : null;		
		UploadedFile uploadedFile = (UploadedFile) reqPar.getParameter(FILE_PARAM);

		InputStream ips = uploadedFile.getInputStream();
		int fileLength = uploadedFile.getSize();

		boolean isError = false;

 		if (safeFileName == null || safeFileName.equals("")) {
			sb = buildUploadPage(request, survey, respondentId,
			                     PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadImageNameString()), invite, params);
			isError = true;
		}

		// Reading one byte detects an empty file. That byte, and any bytes read by the image
		// check, are expected to be restored by the reset() before copying.
		if (ips == null || ips.read() == -1) {
			sb = buildUploadPage(request, survey, respondentId,
			                     PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadFileNotFoundString()), invite, params);
			isError = true;
		}
		else if (!FileTypeManager.getInstance().isImage(ips, uploadedFile.getContentType()) || !hasImageExtension(safeFileName)) {
			sb = buildUploadPage(request, survey, respondentId,
			                     PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadImagesOnlyString()), invite, params);
			isError = true;
		}
		// getMaxUploadSize is scaled by 1024, so a limit of 500 gives 512000, and a size of 512001
		// is rejected. The 1024L keeps the product in long arithmetic.
		if (fileLength > 1024L*survey.getMaxUploadSize()) {
                        if (log.isDebugEnabled())
                          log.debug ("Upload file from survey module stopped: the file is too big. Respondent " +respondentId );
			sb = buildUploadPage(request, survey, respondentId,
			                     PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadTooBigString()), invite, params);
			isError = true;
		}
		// Returning here writes nothing to disk; the input stream is closed because no copy will
		// consume it.
		if (isError) {
			ips.close();
			return sb;
		}

		long surveyId = survey.getSurveyId();

		// The target directory is <system home>/upload/surveys/<surveyId>/<respondentId>.
		// listUploadedFiles and countUploadedFiles build the same path, so all three must stay in
		// step.
		File f = new File(SystemGlobals.getSystemHome());
		f = new File(f, "upload");
		f = new File(f, "surveys");
		f = new File(f, "" + surveyId);
		f = new File(f, "" + respondentId);

		// The same location as a relative path with forward slashes, passed to the cluster; it
		// equals the prefix that listUploadedFiles gives each file.
		StringBuffer fileName = new StringBuffer();
		fileName.append("upload").append("/");
		fileName.append("surveys").append("/");
		fileName.append(surveyId).append("/");
		fileName.append(respondentId).append("/");
		fileName.append(safeFileName);

		// mkdirs also creates missing parent directories, so the first upload for a survey needs
		// no set-up.
		if (!f.exists())
			f.mkdirs();

		f = new File(f, safeFileName);
		CheckedOutputStream cos = null;
		BufferedOutputStream bos = null;

		try {
			ips.reset();
			// FileOutputStream truncates an existing file, so an upload under a name already in
			// use replaces that image.
			FileOutputStream os = new FileOutputStream(f);
			// The CRC32 is updated with every byte that passes through, so the checksum covers
			// exactly the stored content.
			cos = new CheckedOutputStream (os, new CRC32());
			bos = new BufferedOutputStream(cos);

			int len = 0;
			byte[] buffer = new byte[8192];

			while ((len = ips.read(buffer, 0, 8192)) != -1) {
				bos.write(buffer, 0, len);
			}
		 	
			// Flushing first pushes the buffered tail through the checked stream; reading the
			// checksum before the flush would leave out bytes still held in the buffer.
			bos.flush();
			long checksum = cos.getChecksum().getValue();
			log.debug("checksum for file " + f + " is " + checksum);
			bos.close();
			ips.close();

			if (log.isDebugEnabled())
				log.debug("Respondent has uploaded file " + f.getAbsolutePath());
				
			// Only with enterprise features is the file announced to the cluster, by its relative
			// path and by its checksum as a decimal string.
			if (SystemGlobals.hasEnterpriseFeatures()) {
				ClusterMember.getInstance().castUploadFile(fileName.toString(), "" + checksum);
			}
				
		}
		catch (IOException e) {
			log.error("RespondentUpload.doGet(): respondent " + respondentId +
			          " tries to upload a file: " + e.getMessage());
			sb = buildUploadPage(request, survey, respondentId,
			                     PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadFileNotFoundString()), invite, params);
			isError = true;
			if (bos != null)
				bos.close();
			if (ips != null)
				ips.close();
		}

		// The directory is listed again so the new file appears; passing its name makes it
		// preselected and previewed.
		if (!isError)
			sb = buildFileSelectPage(request, survey, listUploadedFiles(respondentId, surveyId), safeFileName, invite, params);
		return sb;
	}
	
	/**
	*	Opens the bordered page table around the content
	*/
	private void appendPageHeader(SurveyProxy survey, RespondentInvite invite, StringBuffer sb) {
	
		// A survey with its own stylesheet gets no cell spacing; otherwise 4 pixels separate the
		// frame cells.
		if (!Utilities.isNullOrEmpty(survey.getCSS_URL())) {
			sb.append("<table border=0 cellspacing=0 class=page>");
		}
		else {
			sb.append("<table border=0 cellspacing=4 class=page>");
		}
                
		// The table and its middle cell are left open here, so appendPageFooter must be called
		// after the content to close them.
		sb.append("<tr><td class=topLeftCorner></td><td class=title></td>");
		sb.append("<td class=topRightCorner></td></tr>");
		sb.append("<tr><td class=leftSide></td><td>");
	}
	

		/**
		 * Closes the cell and table opened by appendPageHeader and adds the bottom frame row.
		 */
		private void appendPageFooter(StringBuffer sb) {
		sb.append("</td><td class=rightSide></td></tr>");
		sb.append("<tr><td class=bottomLeftCorner></td><td class=buttons></td><td class=bottomRightCorner></td></tr></table>");
	}
    
	/**
	 * Builds the list page for the files in l. The form is not multipart, and its buttons insert
	 * the chosen image into the opener, resubmit with action showUpload, or close the window.
	 */
	private StringBuffer buildFileSelectPage(HttpServletRequest request, SurveyProxy survey, ArrayList l,
	                                         String selectedName, RespondentInvite invite, CloneableStringMap params) {
		StringBuffer sb = new StringBuffer();
		sb.append(HTMLSurveyUtils.getPageHeader(survey, params.get(LANG_PARAM), null, invite));
		HTMLSurveyServlet.getScriptTags(request, survey, sb, null);

		// The hidden action field below is selectImage, so a plain submit returns to this page.
		sb.append("<form method=\"POST\" action=\"rupload?_u=u\" name=ruploadform>");
        
        	appendPageHeader(survey, invite, sb);
		sb.append("<table class=uploadPage border=0 cellspacing=0 width=400 height=180>");
		sb.append("<tr><td class=uploadTitle height=5 colspan=2>");
		sb.append(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadSelectTitleString()));
		sb.append("</td></tr>");

		sb.append("<tr><td width=\"60%\" class=uploadHelp>");
		sb.append(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadSelectHelpString()));
		sb.append("<br><br>");
		// Each option value, taken from getChecksum(), is what previewPic uses as the image source
		// and what insertImage appends to the system URL.
		sb.append("<select name=selectImage class=uploadSelectImage onChange=\"previewPic(this)\">");
		PipingString str = survey.getSurveyTexts().getSurveyUploadSelectLabelString();
		// The empty-valued prompt option is added only if the survey defines a label; previewPic
		// ignores it because its value is empty.
		if (str != null && !Utilities.isNullOrEmpty(str.toString())){
			String selectOption = PipingProcessor.processPiping(invite, str);
			sb.append("<option value=\"\">").append(selectOption).append("</option>");
		}
		UploadedFile2 preSelectedImg = null;
		for (int i = 0; i < l.size(); i++) {
			UploadedFile2 uf = (UploadedFile2) l.get(i);
			sb.append("<option value=\"").append(Util.htmlEncode(uf.getChecksum())).append("\"");
			// Matching by file name marks the just-uploaded file. When no name matches, nothing is
			// preselected and the preview stays hidden.
			if (selectedName != null && selectedName.equals(uf.getFileName())){
				preSelectedImg = uf;
				sb.append(" selected ");
			}
			sb.append(">");
			sb.append(Util.htmlEncode(uf.getFileName())).append("</option>");
		}
		sb.append("</select></td>");
		sb.append("<td width=\"40%\" class=upload valign=middle align=center>");
		sb.append("<table width=120 height=100 border=0 style=\"border: #CCCCCC 1px solid\" cellspacing=0>");
		sb.append("<tr><td align=center valign=middle class=uploadPreview>");
		sb.append("<img name=\"previewpic\" width=120 height=100 border=0 ");
		//Put preview pic if an image has already been selected
		if (preSelectedImg != null){
			sb.append(" src=\"").append(Util.htmlEncode(preSelectedImg.getChecksum())).append("\" >");
		}else{
			//Hide the preview until an image is selected
			sb.append(" src=\"\" style=\"visibility:hidden\">");
		}
		sb.append("</td></tr>");
		sb.append("</table></td>");
		sb.append("<tr><td class=uploadButtons height=5 colspan=2 align=right>");
		String inserImageStr = PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadButtonSelectString());
		String uploadImageStr = PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadButtonUploadString());
		String cancelUploadImageStr = PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadButtonCloseString());
		sb.append("<input type=button value=\"").append(inserImageStr).append("\" onclick=\"insertImage()\">");
		sb.append("<input type=button value=\"").append(uploadImageStr).append("\" onclick=\"uploadImage()\">");
		sb.append("<input type=button value=\"").append(cancelUploadImageStr).append("\" onclick=\"window.close()\">");
		sb.append("</td></tr>");
		sb.append("</table>");
		
		appendPageFooter(sb);
		
		// appendHiddenFields skips the action key, so this is the form's only action field, which
		// uploadImage changes before submitting.
		sb.append("<input type=hidden name=\"action\" value=\"" + ACTION_SELECT_IMAGE + "\">");
		appendHiddenFields(sb, params);
		sb.append("</form>");
		
        // A survey with its own HTML file closes the page with its after-survey tag instead of the
        // plain closing tags.
        if (survey.getHtmlFile() != null && survey.getHtmlFile() != "")  {
			sb.append(survey.getAfterSurveyTag());
		}
		else sb.append("</BODY></HTML>");
        /*************************************
         * Javascript
         ************************************/
        sb.append("\n<SCRIPT LANGUAGE=\"JavaScript\">\n");
        sb.append("function previewPic(sel) {\n");
		sb.append("\tvar selectedImg = sel.options[sel.selectedIndex].value;\n");
		sb.append("\tif(selectedImg != \"\"){\n");
		sb.append("\t\tdocument.previewpic.style.visibility=\"visible\";\n");
		sb.append("\t\tdocument.previewpic.src = \"\" + sel.options[sel.selectedIndex].value;\n");
		
		// A second Image object is used to read the natural size. A size of 0, as before loading,
		// or one above the 120x100 frame falls back to the frame size, so a 300x50 image is shown
		// at 120x50.
		sb.append("\t\tvar img_obj = new Image();\n");
		sb.append("\t\timg_obj.src = sel.options[sel.selectedIndex].value;\n");
		sb.append("\t\tvar imageWidth = img_obj.width;\n");
		sb.append("\t\tvar imageHeight = img_obj.height;\n");
		
		sb.append("\t\tif(imageWidth == 0 || imageWidth > 120){\n");
		sb.append("\t\t\timageWidth = 120;\n");
		sb.append("\t\t}\n");
		
		sb.append("\t\tif(imageHeight == 0 || imageHeight > 100){\n");
		sb.append("\t\t\timageHeight = 100;\n");
		sb.append("\t\t}\n");
		
		sb.append("\t\tdocument.previewpic.width = imageWidth;\n");
		sb.append("\t\tdocument.previewpic.height = imageHeight;\n");
		sb.append("\t}\n");
		sb.append("}\n");
		
		sb.append("function insertImage() {\n");
		sb.append("\tvar sel = document.ruploadform.selectImage;\n");
		sb.append("\tvar imageURI = sel.options[sel.selectedIndex].value;\n");
		// The option value is relative, so it is prefixed with the system URL of this request to
		// form an absolute src.
		sb.append("\tvar imageURL = '").append(Util.getSystemUrl(request)).append("/' + imageURI;\n");
		// The form and field names come from fn and tan and are escaped because they are placed
		// inside single-quoted script strings.
		sb.append("\tvar textareaObject = opener.document['").append(escapeJs(params.get(FORM_NAME_PARAM))).append("']['").append(escapeJs(params.get(TAN_PARAM))).append("'];\n");
		sb.append("\tvar textareaValue = textareaObject.value;\n");
		// Surround the inserted img tag with <br>
		sb.append("\ttextareaObject.value = textareaValue + ' <br><img src=\"' +  imageURL + '\"><br> ';\n");
		sb.append("\twindow.close();\n");
		sb.append("}\n");
        sb.append("function uploadImage() {\n");
        sb.append("\tdocument.ruploadform.action.value=\"showUpload\";\n");
        sb.append("\tdocument.ruploadform.submit();\n");
        sb.append("}\n");
        sb.append("</SCRIPT>\n");
		return sb;
	}

	/**
	 * Builds the multipart upload form. When message is not null, it appears in red above the help
	 * text, inserted as given.
	 */
	private StringBuffer buildUploadPage(HttpServletRequest request, SurveyProxy survey, long respondentId,
	    String message, RespondentInvite invite, CloneableStringMap params) {

		StringBuffer sb = new StringBuffer();
		sb.append(HTMLSurveyUtils.getPageHeader(survey, params.get(LANG_PARAM), null, invite));				
		HTMLSurveyServlet.getScriptTags(request, survey, sb, null);
		sb.append("<form name=ruploadform method=POST action=\"rupload?_u=u\" enctype=\"multipart/form-data\">");

        appendPageHeader(survey, invite, sb);		
		
		sb.append("<table class=uploadPage border=0 cellspacing=0 width=400 height=180>");

		sb.append("<tr><td class=uploadTitle height=5  colspan=2>");
		sb.append(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadNewTitleString()));
		sb.append("</td></tr>");

		sb.append("<tr><td class=upload height=20 colspan=2>");
		if (message != null) {
			sb.append("<font color=red><b>");
			sb.append(message);
			sb.append("</b></font>");
		}
		sb.append("</td></tr>");
		sb.append("</tr>");

		sb.append("<tr><td class=uploadHelp colspan=2 height=5>");
		sb.append(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadNewHelpString()));
		sb.append("</td></tr>");

		sb.append("<tr><td colspan=2 class=upload height=5 ></td></tr>");
		sb.append("<tr><td class=upload height=5><nobr>");
		sb.append(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadNewImageString()));
		sb.append(":</nobr></td>");				

		sb.append("<td class=upload height=5>");
		// Choosing a file runs getName, which fills newName from the chosen path.
		sb.append("<input type=file size=30 class=uploadField name=file onchange=\"getName()\">");
		sb.append("</td></tr>");

		sb.append("<tr><td class=upload height=5></nobr>");
		sb.append(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadNewNameString()));
		sb.append(":</nobr></td>");
		sb.append("<td class=upload height=5>");
		sb.append("<input type=text size=30 class=uploadField name=newName maxlength=30>");
		sb.append("</td></tr>");
		sb.append("<tr><td class=upload colspan=2></td></tr>");

		sb.append("<tr><td class=uploadButtons height=5 colspan=2 align=right>");
		String uploadImageStr = PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadButtonStartString());
		sb.append("<input type=button class=button value=\"").append(uploadImageStr).append("\" onclick=\"startUpload()\">");
		// The Back button appears only when the respondent's directory has entries, since goBack
		// leads to the list page.
		if (countUploadedFiles(respondentId, survey.getSurveyId()) > 0) {
			String goBackStr = PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadButtonBackString());
			sb.append("<input type=button class=button value=\"").append(goBackStr).append("\" onclick=\"goBack()\">");
		}
		String cancelUploadImageStr = PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadButtonCloseString());
		sb.append("<input type=button class=button value=\"").append(cancelUploadImageStr).append("\" onclick=\"window.close()\">");
		sb.append("</td></tr>");
		sb.append("</table>");
		
		appendPageFooter(sb);
		
		// The hidden action is showUpload; startUpload sets it to startUpload before submitting,
		// and that is the only way the page reaches processUpload.
		sb.append("<input type=hidden name=\"action\" value=\"" + ACTION_SHOW_UPLOAD + "\">");
		appendHiddenFields(sb, params);
		sb.append("</form>");
        if (survey.getHtmlFile() != null && survey.getHtmlFile() != "") {
        	sb.append(survey.getAfterSurveyTag());
        } else {
        	sb.append("</BODY></HTML>");
        }
        /*************************************
         * Javascript
         ************************************/
        sb.append("\n<SCRIPT LANGUAGE=\"JavaScript\">\n");
        sb.append("function getName() {\n");
        sb.append("\tvar fullPath = document.ruploadform.file.value;");
        // Only backslash-separated paths are split: "C:\pics\cat.png" gives "cat.png", while a
        // path without a backslash leaves newName as it was.
        sb.append("\tvar pos = fullPath.lastIndexOf('\\\\');");
		sb.append("\tif(pos >= 0){");
        sb.append("\t\t document.ruploadform.newName.value = fullPath.substring(pos + 1, fullPath.length);");
        sb.append("\t}");
		sb.append("}\n");
		
        sb.append("function startUpload() {\n");
        sb.append("\tdocument.ruploadform.action.value=\"startUpload\";\n");
        sb.append("\tdocument.ruploadform.submit();\n");
        sb.append("}\n");
        sb.append("function goBack(sel) {\n");
        // goBack reloads with a GET request that carries action selectImage and every parameter
        // needed to pass the checks again. The values are escaped for the double-quoted string,
        // while respondentId is a number and is appended directly.
        sb.append("\twindow.location = \"").append( escapeJs(request.getRequestURI()) ).append("?action=");
        sb.append(ACTION_SELECT_IMAGE).append("&").append(SURVEY_ID_PARAM).append("=").append(escapeJs(params.get(SURVEY_ID_PARAM)));
        sb.append("&").append(RESPONDENT_ID_PARAM).append("=").append(respondentId);
        sb.append("&").append(VERIFY_KEY_PARAM).append("=").append(escapeJs(params.get(VERIFY_KEY_PARAM)));
        sb.append("&").append(TICKET_PARAM).append("=").append(escapeJs(params.get(TICKET_PARAM)));
        sb.append("&").append(FORM_NAME_PARAM).append("=").append(escapeJs(params.get(FORM_NAME_PARAM)));
        sb.append("&").append(TAN_PARAM).append("=").append(escapeJs(params.get(TAN_PARAM)));
        sb.append("&").append(LANG_PARAM).append("=").append(escapeJs(params.get(LANG_PARAM)));
        sb.append("\";\n");
        sb.append("}\n");
        sb.append("</SCRIPT>\n");

		return sb;
	}

	/**
	 * Escapes a value for use inside a quoted JavaScript string in a script block.
	 */
	private static String escapeJs(String value) {
		// String.valueOf turns null into "null". Quotes and backslashes get a leading backslash,
		// while <, >, &, and line breaks become \x escapes, so "a'<b" becomes "a\'\x3cb".
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				out.append('\\').append(c);
			}
			else if (c == '<' || c == '>' || c == '&' || c == '\n' || c == '\r') {
				out.append(String.format("\\x%02x", (int) c));
			}
			else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Without a survey, a plain dialog with a navy title bar is produced; with one, the survey
	 * header and the upload title frame the message, which is inserted as given.
	 */
	private StringBuffer buildMessagePage(Locale locale, SurveyProxy survey, String message, RespondentInvite invite) {
		StringBuffer sb = new StringBuffer();
		
		if (survey != null) {
		    sb.append(HTMLSurveyUtils.getPageHeader(survey, locale.toString(), null, invite));
			sb.append("<table class=uploadPage border=0 cellspacing=0 width=400 height=180>");
			sb.append("<tr><td class=uploadTitle height=5>");
			sb.append(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyUploadSelectTitleString()));
			sb.append("</td></tr>");
        }
		else {
			sb.append("<HTML><BODY><br><br><center>");
			sb.append("<TABLE class=dialog><tr><td bgcolor=navy>");
			sb.append("<TABLE class=dialog bgcolor=white cellspacing=0 cellpadding=3>");
		
	        sb.append("<TR><TD ALIGN=CENTER bgcolor=navy>");
   		    sb.append("<FONT COLOR=#FFFFFF SIZE=2 face=arial><b>");
			sb.append(Utilities.getMessage("survey.message", locale.toString()));
			sb.append("</b></FONT></TD></TR>");
		}	

		sb.append("<tr><td height=25 class=dialog></td></tr>");
		sb.append("<tr><td class=dialog><FONT COLOR=#000000 SIZE=2 face=arial>&nbsp;");
		sb.append(message);
		sb.append("</FONT></td></tr>");
		sb.append("<tr><td height=15 class=dialog></td></tr>");
		sb.append("<td height=10><tr></td></tr></TABLE></td></tr></table></center>");
        if (survey != null && survey.getHtmlFile() != null && survey.getHtmlFile() != "") {
			sb.append(survey.getAfterSurveyTag());
        }
		else sb.append("</BODY></HTML>");
		return sb;
	}

	/**
	 * Requires a non-zero respondent id and both the fn and tan names; the survey id is checked
	 * later by the survey lookup.
	 */
	private boolean hasRequiredParams(long respondentId, CloneableStringMap params) {
	    String formName = params.get(FORM_NAME_PARAM);
	    String tan = params.get(TAN_PARAM);

		boolean isError =
		    respondentId == 0 ||
		    formName == null || tan == null;
		return !isError;
	}

	/**
	 * Copies only the known parameters from a form-encoded request and drops everything else, so a
	 * new parameter must be added here and in readMultipartParams.
	 */
	private CloneableStringMap readParams(HttpServletRequest request) {
	    CloneableStringMap params = new CloneableStringMap();
	    
	    params.put(ACTION_PARAM, request.getParameter(ACTION_PARAM));
	    params.put(RESPONDENT_ID_PARAM, request.getParameter(RESPONDENT_ID_PARAM));
	    params.put(SURVEY_ID_PARAM, request.getParameter(SURVEY_ID_PARAM));
	    params.put(LANG_PARAM, request.getParameter(LANG_PARAM));
	    params.put(TAN_PARAM, request.getParameter(ACTION_PARAM));
	    params.put(VERIFY_KEY_PARAM, request.getParameter(VERIFY_KEY_PARAM));
	    params.put(TICKET_PARAM, request.getParameter(TICKET_PARAM));
	    params.put(FORM_NAME_PARAM, request.getParameter(FORM_NAME_PARAM));
	    params.put(TAN_PARAM, request.getParameter(TAN_PARAM));
	    params.put("i", request.getParameter("i"));
	    return params;
	}

	/**
	 * getParameter on RequestParameters returns an Object, so the text fields are cast to String;
	 * the file part is fetched separately in processUpload.
	 */
	private CloneableStringMap readMultipartParams(RequestParameters reqPar) {
	    CloneableStringMap params = new CloneableStringMap();
	    params.put(RESPONDENT_ID_PARAM, (String)reqPar.getParameter(RESPONDENT_ID_PARAM));
	    params.put(SURVEY_ID_PARAM, (String)reqPar.getParameter(SURVEY_ID_PARAM));
	    params.put(LANG_PARAM, (String)reqPar.getParameter(LANG_PARAM));
	    params.put(ACTION_PARAM, (String)reqPar.getParameter(ACTION_PARAM));
	    params.put(VERIFY_KEY_PARAM, (String)reqPar.getParameter(VERIFY_KEY_PARAM));
	    params.put(TICKET_PARAM, (String)reqPar.getParameter(TICKET_PARAM));
	    params.put(FORM_NAME_PARAM, (String)reqPar.getParameter(FORM_NAME_PARAM));
	    params.put(TAN_PARAM, (String)reqPar.getParameter(TAN_PARAM));
	    params.put("i", (String)reqPar.getParameter("i"));
	    return params;
	}

	/**
	 * Writes every parameter except action as an HTML-encoded hidden field, so the next submit
	 * carries the same identity and verification values.
	 */
	private void appendHiddenFields(StringBuffer sb, CloneableStringMap params) {
        for (String key : (Set<String>) params.keySet()) {
            String value = params.get(key);
            if (!key.equals(ACTION_PARAM)) {
            	sb.append("<input type=hidden name=\"" + key + "\" value=\"").append(Util.htmlEncode(value)).append("\">");	
            }
        }
    }
    
	/**
	 * The check ignores case, so "Cat.JPG" passes. A null name returns true, so a missing name
	 * does not on its own add the images-only error.
	 */
	private static boolean hasImageExtension(String name) {
		if (name == null)
			return true;
		String n = name.toLowerCase(Locale.ENGLISH);
		return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif") || n.endsWith(".png") || n.endsWith(".bmp");
	}

	/**
	 * Counts every entry in the respondent's directory, whatever its type; a missing directory
	 * counts as 0.
	 */
	private int countUploadedFiles(long respondentId, long surveyId) {
		File f = new File(SystemGlobals.getSystemHome());
		f = new File(f, "upload");
		f = new File(f, "surveys");
		f = new File(f, "" + surveyId);
		f = new File(f, "" + respondentId);

		if (f.exists() && f.isDirectory()) {
			return f.listFiles().length;
		}
		return 0;
	}
    
	/**
	 * Lists the same directory as countUploadedFiles. Each entry becomes an UploadedFile2 with its
	 * name and its path relative to the system home, the same form that processUpload sends to the
	 * cluster. The order is whatever listFiles returns.
	 */
	private ArrayList listUploadedFiles(long respondentId, long surveyId){
		ArrayList l = new ArrayList();

		File f = new File(SystemGlobals.getSystemHome());
		f = new File(f, "upload");
		String surveysName = "surveys";
		f = new File(f, surveysName);
		f = new File(f, "" + surveyId);
		f = new File(f, "" + respondentId);

		String relativePrefix = "upload/" + surveysName + "/" + surveyId + "/" + respondentId + "/";
		
		if (f.exists() && f.isDirectory()) {
			File[] fl = f.listFiles();
			for (int i = 0; i < fl.length; i++) {
				String fileName = fl[i].getName();
				l.add (new UploadedFile2(fileName, relativePrefix + fileName, true));
			}
		}
		return l;
	}

	/**
	 * Verifies the given respondent's id (passed as a URL parameter) using the ticket
	 * and encryption key parameters.
	 */
	private boolean verifyRespondent (CloneableStringMap params) {
		// The respondent id is parsed again from the raw parameter. A 0 id or a missing key or
		// ticket fails before any signature is computed.
		String rIdParam = params.get(RESPONDENT_ID_PARAM);
		String enKey = params.get(VERIFY_KEY_PARAM);
		String ticket = params.get(TICKET_PARAM);

		long respondentId = Utilities.parseLong (rIdParam, 0);
		if (respondentId == 0 || enKey == null || ticket == null) 
            return false;

        // The comparison is an exact String.equals, so it is case-sensitive.
        if (enKey.equals (computeVerifier (respondentId, ticket)))
            return true;
        else 
        	return false;
	}

	/**
	 * Delegates to Utilities.signTicket; verifyRespondent compares the result with the en
	 * parameter.
	 */
	private String computeVerifier(long respondentId, String ticket) {
		return Utilities.signTicket(respondentId, ticket);
	}
}
