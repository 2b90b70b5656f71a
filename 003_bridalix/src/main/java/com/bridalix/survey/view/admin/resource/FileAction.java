/*
 * Serves the admin pages that upload, edit and delete resource files: CSS files, images, HTML
 * templates and generic files, chosen by the numeric resourceType 6, 7, 8 or 9. execute parses
 * resourceType and fileListType into the FileForm, and then the superclass runs one handler. The
 * handler checks the path and the user's rights, routes on resourceType to a private show, add or
 * update method, and ends on a form page (built by populateSuperForm and prepareLayoutForward) or
 * on a redirect. List type 2 marks common files that only a super user may change; any other value
 * means the user's own files, whose ownership FileManager checks. The preview and insert selection
 * fields ride along on every redirect back to the resource list.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UploadedFile2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.view.util.FileTypeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * Every handler casts the incoming form to FileForm, so the mapping must bind this action to that
 * form class; any other form type throws ClassCastException at the first line of a handler.
 */
public class FileAction extends AdminViewDispatchAction {

	// tabSelector forwards depend on the resource type
	private static final String cssFileAddForward = "cssFileAdd";
    /**
     * Each screen has a full and a simple forward name, and both are handed to
     * prepareLayoutForward together; the add and update methods reuse the same pair when a submit
     * fails validation, so the user comes back to the screen they submitted from.
     */
    private static final String cssFileAddSimpleForward = "cssFileAddSimple";

	private static final String cssFileEditForward = "cssFileEdit";
    private static final String cssFileEditSimpleForward = "cssFileEditSimple";

    private static final String imageAddForward = "imageAdd";
    private static final String imageAddSimpleForward = "imageAddSimple";

    private static final String templateAddForward = "templateAdd";
    private static final String templateAddSimpleForward = "templateAddSimple";

	private static final String templateEditForward = "templateEdit";
    private static final String templateEditSimpleForward = "templateEditSimple";

    private static final String fileAddForward = "fileAdd";
    private static final String fileAddSimpleForward = "fileAddSimple";

	// page types are used to populate super form - after an attempt to submit a form with errors, user
	// should be returned to the appropriate page

	private static final int cssAddPage = 1;
	/**
	 * Each code selects one case in populateSuperForm's switch; a code without a case there would
	 * get only the action menu and the layout flag.
	 */
	private static final int imageAddPage = 2;
	private static final int templateAddPage = 3;
    private static final int fileAddPage = 4;

	/**
	 * Only CSS and template files have edit page codes, matching the two types that
	 * viewEditFileResource and editFileResource accept.
	 */
	private static final int cssEditPage = 5;
    private static final int templateEditPage = 6;


	/** Redirects to the resources of the form's resource type */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Builds the redirect from the form's current resourceType and fileListType; when execute
		// calls this early for a missing resourceType, execute has not yet parsed those values
		// from the request itself.
		return viewResourcesByType(mapping, form, request, response);
	}

	/**
	 * Actions:
	 * view resources related to resourceType (templates, etc)
	 * view page for uploading new resource related to resourceType
	 * edit resource page
	 * add a new resource and view resources related to resourceType
	 * edit resource and view resources related to resourceType
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
								 HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		FileForm fileForm = (FileForm) form;

		String resourceType = request.getParameter("resourceType");
		if (Utilities.isNullOrEmpty(resourceType)) {
			log.debug("FileAction.execute(): "
					+ getLogStartText(user)
					+ ": no resource type is specified, show resources main page");
			return unspecified(mapping, form, request, response);
		}

		// Integer.parseInt has no fallback here, so a non-numeric resourceType throws
		// NumberFormatException out of execute; fileListType, by contrast, is defaulted to 1 by
		// readFileListType.
		fileForm.setResourceType(Integer.parseInt(resourceType));
		readFileListType(request, fileForm);

		// if superUser - show public files
		fileForm.setIsSuperUser(isSuperUser(user));

		// Reached only after resourceType, fileListType and the super-user flag are in the form,
		// so every handler below reads them from the form instead of parsing the request again.
		return super.execute(mapping, form, request, response);
	}

    /** Calls appropriate upload resource page */
	public ActionForward viewAddFileResource(ActionMapping mapping,
											 ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		FileForm fileForm = (FileForm) form;
		User2 user = ActionUtil.getUser(request);

		// Runs before the list-type downgrade below, so selectedFileListType keeps the list type
		// as it was requested, for example "2", even when fileListType becomes 1 for an ordinary
		// user.
		copyPreviewParameters(request, fileForm);

        // only a super user may add files to the common files, others upload to 'my files'
        if ((fileForm.getFileListType() == 2) && (!isSuperUser(user))){
            log.info(getLogStartText(user) +
                    "does not have access to add a resource of type " + fileForm.getResourceType() +
                    " to the common files, should upload the file to 'my files'");

            fileForm.setFileListType(1); // my files
        }

		// exit must be confirmed
		fileForm.setConfirmExit(true);

		// Codes 6 to 9 pick the CSS, image, template or generic upload page; any other value, for
		// example 5, falls back to the resource list redirect.
		switch(fileForm.getResourceType()){
			case  6 : return showCssAddPage(mapping, fileForm, request, response);
			case  7 : return showImageAddPage(mapping, fileForm, request, response);
			case  8 : return showTemplateAddPage(mapping, fileForm, request, response);
			case  9 : return showFileAddPage(mapping, fileForm, request, response);

			default:
				log.debug("FileAction.viewAddFileResource(): "
						+ getLogStartText(user)
						+ " is trying to add a resource of unknown type ("+fileForm.getResourceType()+"), show resources main page");
				return unspecified(mapping, fileForm, request, response);

		}

	}

	/** Calls appropriate edit resource page */
	public ActionForward viewEditFileResource(ActionMapping mapping,
											   ActionForm form, HttpServletRequest request, HttpServletResponse response){

		FileForm fileForm = (FileForm) form;
		User2 user = ActionUtil.getUser(request);

        // The name and path come from the resourceName and resourcePath request parameters, and
        // the path is checked before it is stored in the form.
        String fileName = request.getParameter("resourceName");
		fileForm.setFileName(fileName);

		String fileLocation = request.getParameter("resourcePath");

		// refuse unsafe file locations
		if ((fileLocation != null) &&
			( (!fileLocation.startsWith("upload")) || (fileLocation.indexOf("..") > -1) ) ){

			// A path passes only if it starts with "upload" and has no ".." anywhere. For example,
			// "upload/u1/a.css" passes, while "upload/../a.css" and "css/a.css" are refused. A
			// null path skips this check entirely.
			log.warn("FileAction.viewEditFileResource(): "
					+ getLogStartText(user)
					+ " tries to access content outside upload folder: '"+fileLocation+"'.");

			return prepareNoAccessPage(mapping, request, response, fileForm);
		}


		fileForm.setFilePath(fileLocation);
        copyPreviewParameters(request, fileForm);

        // refuse unauthorized access
		if (fileForm.getFileListType() == 2){
			if (!isSuperUser(user)){
				// only superUser can edit public files
				log.warn("FileAction.viewEditFileResource(): "
						+ getLogStartText(user)
						+ " cannot edit file '"+fileLocation+"': user isn't a super user.");

				return prepareNoAccessPage(mapping, request, response, fileForm);
			}
		}else{
			// not public file - refuse access only if user is not a superuser and doesn't own the file
			if (!(isSuperUser(user) || (FileManager.containsUserId(user, fileLocation)) )){
				log.warn("FileAction.viewEditFileResource(): "
						+ getLogStartText(user)
						+ " cannot edit file '"+fileLocation+"': user doesn't own the file.");

				return prepareNoAccessPage(mapping, request, response, fileForm);
			}
		}


		// read contents of the file into HTML form
		UploadedFile2 file = new UploadedFile2(fileName,
				fileLocation,
				true);

		// Every UploadedFile2 built in this class gets true as its third argument. The whole file
		// is read into memory and placed in fileContent for the edit form.
		StringBuffer contents = FileManager.readFileToStringBuffer(file);
		fileForm.setFileContent(contents.toString());

		// exit must be confirmed
		fileForm.setConfirmExit(true);

		// Only 6 (CSS) and 8 (template) are editable; images and generic files reach the default
		// and go back to the list, after the file has already been read above.
		switch(fileForm.getResourceType()){
			case  6 : return showCssEditPage(mapping, fileForm, request, response);

			case  8 : return showTemplateEditPage(mapping, fileForm, request, response);

			default:
				log.debug("FileAction.viewEditFileResource(): "
						+ getLogStartText(user)
						+ " is trying to edit a resource of unknown or non-editable type ("+fileForm.getResourceType()+"), show resources main page");
				return unspecified(mapping, fileForm, request, response);
		}
	}


    /**
     * Adds a resource file and calls appropriate page
     */
	public ActionForward addFileResource(ActionMapping mapping, ActionForm form,
								HttpServletRequest request, HttpServletResponse response) throws IOException {

		FileForm fileForm = (FileForm) form;
	    User2 user = ActionUtil.getUser(request);

        // only a super user may add files to the common files, others upload to 'my files'
        if ((fileForm.getFileListType() == 2) && (!isSuperUser(user))){
            log.debug("FileAction.addFileResource(): "
                    + getLogStartText(user)
                    + " does not have access to add a resource of type " + fileForm.getResourceType() +
                    " to the common files, upload the file to my files");

            fileForm.setFileListType(1); // my files
        }

		// Unlike the view handlers, this one checks the bound form field filePath rather than the
		// resourcePath parameter, and it runs after the list-type downgrade, so a refused request
		// already has fileListType at 1.
		if (isUnsafeFilePath(fileForm)){
			log.warn("FileAction.addFileResource(): "
					+ getLogStartText(user)
					+ " tries to access content outside upload folder: '"+fileForm.getFilePath()+"'.");

			return prepareNoAccessPage(mapping, request, response, fileForm);
		}

		log.debug("FileAction.addFileResource(): "
				+ getLogStartText(user)
				+ " is about to add file '"+fileForm.getFileName()+"'");

		// Each add method validates, saves and redirects; on validation errors it renders its own
		// upload page again instead of redirecting, so the values the user entered stay in the
		// form.
		switch(fileForm.getResourceType()){
			case  6 : return addCssFile(mapping, fileForm, request, response);
			case  7 : return addImageFile(mapping, fileForm, request, response);
			case  8 : return addTemplateFile(mapping, fileForm, request, response);
			case  9 : return addOtherFile(mapping, fileForm, request, response);

			default:
				log.debug("FileAction.addFileResource(): "
						+ getLogStartText(user)
						+ " is trying to add a resource of unknown type ("+fileForm.getResourceType()+"), show resources main page");
				return unspecified(mapping, fileForm, request, response);

		}
	}


    /**
     * Edits a resource file and calls appropriate page
     */
    public ActionForward editFileResource(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		FileForm fileForm = (FileForm) form;
		User2 user = ActionUtil.getUser(request);

		// Access is checked before the path here, the reverse of viewEditFileResource; both checks
		// must pass before anything is written, so the order only decides which warning is logged.
		if (fileForm.getFileListType() == 2) {
			if (!isSuperUser(user)){
				// only superUser can edit public files
				log.warn("FileAction.editFileResource(): "
						+ getLogStartText(user)
						+ " cannot edit file '"+fileForm.getFilePath()+"': user isn't a super user.");

				return prepareNoAccessPage(mapping, request, response, fileForm);
			}
		}else{
			// not public file - refuse access only if user is not a superuser and doesn't own the file
			if (!(isSuperUser(user) || (FileManager.containsUserId(user, fileForm.getFilePath())) )){
				log.warn("FileAction.editFileResource(): "
						+ getLogStartText(user)
						+ " cannot edit file '"+fileForm.getFilePath()+"': user doesn't own the file.");

				return prepareNoAccessPage(mapping, request, response, fileForm);
			}
		}

		if (isUnsafeFilePath(fileForm)){
			log.warn("FileAction.addFileResource(): "
					+ getLogStartText(user)
					+ " tries to access content outside upload folder: '"+fileForm.getFilePath()+"'.");

			return prepareNoAccessPage(mapping, request, response, fileForm);
		}


		// Only CSS and templates are written, and the new content is the submitted fileContent
		// text, not an uploaded file.
		switch(fileForm.getResourceType()){
			case  6 : return updateCssFile(mapping, fileForm, request, response);
			case  8 : return updateTemplateFile(mapping, fileForm, request, response);

			default:
				log.debug("FileAction.editFileResource(): "
						+ getLogStartText(user)
						+ " is trying to edit a resource of unknown or non-editable type ("+fileForm.getResourceType()+"), show resources main page");
				return unspecified(mapping, fileForm, request, response);
		}
	}

	/**
	 * True when filePath is set and either does not begin with "upload" or contains ".."; null
	 * gives false. For example, "upload/x/t.html" gives false and "upload/x/../../t.html" gives
	 * true. This is the same rule the inline checks in viewEditFileResource and deleteFile apply
	 * to the resourcePath parameter.
	 */
	private boolean isUnsafeFilePath(FileForm fileForm) {
		return ((fileForm.getFilePath() != null) &&
         ( (!fileForm.getFilePath().startsWith("upload")) || (fileForm.getFilePath().indexOf("..") > -1) ) );
	}


	/**
	 * Deletes the file named by the resourceName and resourcePath parameters once the path rule
	 * and the rights check pass, then redirects to the list for the resourceType parameter.
	 */
	public ActionForward deleteFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){

		FileForm fileForm = (FileForm) form;
		User2 user = ActionUtil.getUser(request);
		String fileName = request.getParameter("resourceName");
		String fileLocation = request.getParameter("resourcePath");

		if ((fileLocation != null) &&
			( (!fileLocation.startsWith("upload")) || (fileLocation.indexOf("..") > -1) ) ){

			log.warn("FileAction.viewEditFileResource(): "
					+ getLogStartText(user)
					+ " tries to access content outside upload folder: '"+fileLocation+"'.");

			return prepareNoAccessPage(mapping, request, response, fileForm);
		}


		// Here the common-folder decision comes from the path itself through
		// FileManager.isCommonFolder, not from fileListType as in the edit handlers.
		if (FileManager.isCommonFolder(fileLocation)){
			if (!isSuperUser(user)){
				// only superUser can delete public files
				log.warn("FileAction.viewEditFileResource(): "
						+ getLogStartText(user)
						+ " cannot delete file '"+fileLocation+"': user isn't a super user.");

				return prepareNoAccessPage(mapping, request, response, fileForm);
			}
		}else{
			// not public file - refuse access only if user is not a superuser and doesn't own the file
			if (!(isSuperUser(user) ||(FileManager.containsUserId(user, fileLocation)) )){
				log.warn("FileAction.viewEditFileResource(): "
						+ getLogStartText(user)
						+ " cannot delete file '"+fileLocation+"': user doesn't own the file.");

				return prepareNoAccessPage(mapping, request, response, fileForm);
			}
		}

		log.debug("FileAction.deleteFile(): "
						+ getLogStartText(user)
						+ " is about to delete file '"+fileLocation+"'");


		UploadedFile2 file = new UploadedFile2(fileName,
				fileLocation,
				true);

		FileManager.deleteFile(file);

        // clear the preview selection if it pointed to the deleted file
        if (fileLocation.equals(fileForm.getSelectedPreviewLocation())){
            // The comparison uses the selection the form already holds, since deleteFile never
            // calls copyPreviewParameters; clearing it stops the list redirect from carrying the
            // location of a file that was just removed.
            clearPreviewSelection(fileForm);
        }

		// Sets resourceType from the same request parameter execute already parsed, so the value
		// does not change.
		fileForm.setResourceType(Integer.parseInt(request.getParameter("resourceType")));

		return viewResourcesByType(mapping, form, request, response);

	}



    // ------------------ actions finished, next - layout building util methods   --------------------------------------------------------

    /** Redirects to the resource list of the form's resource type */
	private ActionForward viewResourcesByType(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		FileForm fileForm = (FileForm) form;

        // Every preview and insert field is passed on, so the list page receives the same
        // selection and insert settings the user had; after clearPreviewSelection the selection
        // entries are null.
        return prepareRedirect(mapping, request, "resource_do",
                new String[][] {{"action", "viewResourcesByType"},
                                {"resourceType", "" + fileForm.getResourceType()},
                                {"fileListType", "" + fileForm.getFileListType()},
                                {"isSimpleLayout", "" + fileForm.getIsSimpleLayout()},
                                {"selectedPreviewLocation", fileForm.getSelectedPreviewLocation()},
                                {"selectedPreviewHeight", fileForm.getSelectedPreviewHeight()},
                                {"selectedPreviewWidth", fileForm.getSelectedPreviewWidth()},
                                {"selectedRadioId", fileForm.getSelectedRadioId()},
                                {"copyToPosition", fileForm.getCopyToPosition()},
                                {"insertImage", fileForm.getInsertImage()}
                });
	}

	/** Shows css file upload page */
	private ActionForward showCssAddPage(ActionMapping mapping,
											FileForm fileForm, HttpServletRequest request,
											HttpServletResponse response) {

		// Tab titles and field labels are message keys resolved in the language from the user's
		// preferences; each resource type has its own key family, here resources.cssFiles and
		// resources.upload.css*.
		User2 user = ActionUtil.getUser(request);
		String userLanguage = user.getPreferences().getLanguage();

		log.info(getLogStartText(user) +
				 "is about to add a new CSS resource");

		fileForm.setTab1Title(Utilities.getMessage("resources.cssFiles.myFiles", userLanguage));  // use resources bundle
		fileForm.setTab2Title(Utilities.getMessage("resources.cssFiles.commonFiles", userLanguage));  // use resources bundle

		fileForm.setFileToUploadLabel(Utilities.getMessage("resources.upload.cssToUpload", userLanguage));
		fileForm.setNewNameLabel(Utilities.getMessage("resources.upload.cssFileName", userLanguage));

		// Sets the page frame for code cssAddPage before choosing the forward; addCssFile passes
		// the same code again when an upload fails validation, so the error page looks the same.
		populateSuperForm(mapping, fileForm, request, response, cssAddPage);

		return prepareLayoutForward(mapping, fileForm, request, cssFileAddForward, cssFileAddSimpleForward);
	}

	/** Shows image upload page */
	private ActionForward showImageAddPage(ActionMapping mapping,	FileForm fileForm,
						  HttpServletRequest request,
						  HttpServletResponse response) {
		// Same steps as showCssAddPage, with the image key family and page code imageAddPage;
		// addImageFile returns to this page's forwards on errors.
		User2 user = ActionUtil.getUser(request);
		String userLanguage = user.getPreferences().getLanguage();

        log.info(getLogStartText(user) +
                "is about to add a new image resource");

		fileForm.setTab1Title(Utilities.getMessage("resources.images.myFiles", userLanguage));  // use resources bundle
		fileForm.setTab2Title(Utilities.getMessage("resources.images.commonFiles", userLanguage));  // use resources bundle

		fileForm.setFileToUploadLabel(Utilities.getMessage("resources.upload.imageToUpload", userLanguage));
		fileForm.setNewNameLabel(Utilities.getMessage("resources.upload.imageFileName", userLanguage));

        populateSuperForm(mapping, fileForm, request, response, imageAddPage);
        return prepareLayoutForward(mapping, fileForm, request, imageAddForward, imageAddSimpleForward);
    }

    /** Shows template file upload page */
	private ActionForward showTemplateAddPage(ActionMapping mapping,	FileForm fileForm,
							HttpServletRequest request,
							HttpServletResponse response) {
		// Same steps as showCssAddPage, with the template key family and page code
		// templateAddPage; addTemplateFile returns here on errors.
		User2 user = ActionUtil.getUser(request);
		String userLanguage = user.getPreferences().getLanguage();

		log.info(getLogStartText(user) +
				"is about to add a new template resource");

		fileForm.setTab1Title(Utilities.getMessage("resources.templates.myFiles", userLanguage));  // use resources bundle
		fileForm.setTab2Title(Utilities.getMessage("resources.templates.commonFiles", userLanguage));  // use resources bundle

		fileForm.setFileToUploadLabel(Utilities.getMessage("resources.upload.templateToUpload", userLanguage));
		fileForm.setNewNameLabel(Utilities.getMessage("resources.upload.templateFileName", userLanguage));

        populateSuperForm(mapping, fileForm, request, response, templateAddPage);
        return prepareLayoutForward(mapping, fileForm, request, templateAddForward, templateAddSimpleForward);
    }

	/** Shows generic file upload page */
	private ActionForward showFileAddPage(ActionMapping mapping, FileForm fileForm, HttpServletRequest request, HttpServletResponse response) {
		// Same steps as showCssAddPage, with the generic file key family and page code
		// fileAddPage; addOtherFile returns here on errors.
		User2 user = ActionUtil.getUser(request);
		String userLanguage = user.getPreferences().getLanguage();

        log.info(getLogStartText(user) +
                "is about to add a new file resource");

		fileForm.setTab1Title(Utilities.getMessage("resources.files.myFiles", userLanguage));  // use resources bundle
		fileForm.setTab2Title(Utilities.getMessage("resources.files.commonFiles", userLanguage));  // use resources bundle

		fileForm.setFileToUploadLabel(Utilities.getMessage("resources.upload.fileToUpload", userLanguage));
		fileForm.setNewNameLabel(Utilities.getMessage("resources.upload.fileName", userLanguage));

        populateSuperForm(mapping, fileForm, request, response, fileAddPage);
        return prepareLayoutForward(mapping, fileForm, request, fileAddForward, fileAddSimpleForward);

	}
	/** Shows css edit page */
	private ActionForward showCssEditPage(ActionMapping mapping,	FileForm fileForm,
							HttpServletRequest request,
							HttpServletResponse response) {
		// Edit pages set only the tab titles and no upload labels, because the content to edit is
		// already in fileContent, loaded by viewEditFileResource.
		User2 user = ActionUtil.getUser(request);
		String userLanguage = user.getPreferences().getLanguage();

		log.info(getLogStartText(user) +
				"is about to edit the CSS resource '"+fileForm.getFilePath()+"'");

		fileForm.setTab1Title(Utilities.getMessage("resources.cssFiles.myFiles", userLanguage));  // use resources bundle
		fileForm.setTab2Title(Utilities.getMessage("resources.cssFiles.commonFiles", userLanguage));  // use resources bundle

		populateSuperForm(mapping, fileForm, request, response, cssEditPage);

		return prepareLayoutForward(mapping, fileForm, request, cssFileEditForward, cssFileEditSimpleForward);
	}


	/** Shows template edit page */
	private ActionForward showTemplateEditPage(ActionMapping mapping,	FileForm fileForm,
							HttpServletRequest request,
							HttpServletResponse response) {
		// Same as showCssEditPage, with the template keys and page code templateEditPage;
		// updateTemplateFile returns here when validateEdit finds errors.
		User2 user = ActionUtil.getUser(request);
		String userLanguage = user.getPreferences().getLanguage();

		log.info(getLogStartText(user) + " is about to edit the template resource '"
				+fileForm.getFilePath()+"'");

		fileForm.setTab1Title(Utilities.getMessage("resources.templates.myFiles", userLanguage));  // use resources bundle
		fileForm.setTab2Title(Utilities.getMessage("resources.templates.commonFiles", userLanguage));  // use resources bundle

		populateSuperForm(mapping, fileForm, request, response, templateEditPage);
		return prepareLayoutForward(mapping, fileForm, request, templateEditForward, templateEditSimpleForward);
	}

    // -----------------  upload pages finished, next - actual resource upload
	// after the resource upload is complete, next step - refresh the resources page

	private ActionForward addCssFile(ActionMapping mapping,
							FileForm fileForm, HttpServletRequest request,
							HttpServletResponse response) throws IOException {
	    // validateUpload must run first: it rejects an empty upload, a file that is not CSS, and
	    // an existing name unless replaceIfExists is set.
	    User2 user = ActionUtil.getUser(request);

		ActionMessages errors = validateUpload(user, fileForm);

		if(fieldErrorsExist(errors)){
			populateSuperForm(mapping, fileForm, request, response, cssAddPage);
			return prepareLayoutForward(mapping, fileForm, request,
					cssFileAddForward, cssFileAddSimpleForward, null, errors);
		}

		// The name is chosen the same way validateUpload chose it: the typed new name, or else the
		// uploaded file's own name, so the name that was checked is the name that is saved. For
		// example, an empty new name with an upload called "site.css" saves as "site.css".
		FormFile uploadFile = fileForm.getUploadFile();
		InputStream uploadStream = uploadFile.getInputStream();
		String fileName = fileForm.getFileName() ;

		if (Utilities.isNullOrEmpty(fileName)){
			fileName = uploadFile.getFileName();
		}

		// The last argument is true only for list type 2, which can reach this point only for a
		// super user, because addFileResource moved everyone else to 1.
		FileManager.saveCssFile(user, uploadStream, fileName, fileForm.getFileListType() == 2);

		log.info(getLogStartText(user) + "has added the css file '"+fileName+"'");

		return redirectAfterUpload(mapping, request, fileForm, fileName);
	}

	/**
	 * Same flow as addCssFile, checked by the image branch of validateUpload and saved through
	 * FileManager.saveImageFile into the common images or the user's own.
	 */
	private ActionForward addImageFile(ActionMapping mapping,
							FileForm fileForm, HttpServletRequest request,
							HttpServletResponse response) throws IOException {
	    User2 user = ActionUtil.getUser(request);

		ActionMessages errors = validateUpload(user, fileForm);

		if(fieldErrorsExist(errors)){
			populateSuperForm(mapping, fileForm, request, response, imageAddPage);
			return prepareLayoutForward(mapping, fileForm, request,
					imageAddForward, imageAddSimpleForward,
					null,
					errors);
		}

		FormFile uploadFile = fileForm.getUploadFile();
		InputStream uploadStream = uploadFile.getInputStream();
		String fileName = fileForm.getFileName() ;

		if (Utilities.isNullOrEmpty(fileName)){
			fileName = uploadFile.getFileName();
		}

		FileManager.saveImageFile(user, uploadStream, fileName, fileForm.getFileListType() == 2);
		log.info(getLogStartText(user) + "has added the image '"+fileName+"'");

		return redirectAfterUpload(mapping, request, fileForm, fileName);
	}

	/**
	 * Same flow as addCssFile; validateUpload also runs isSafeTemplateFile, so a template reaches
	 * saveTemplateFile only with exactly one <survey> tag and without a sending script.
	 */
	private ActionForward addTemplateFile(ActionMapping mapping,
									 FileForm fileForm, HttpServletRequest request,
									 HttpServletResponse response) throws IOException {
	    User2 user = ActionUtil.getUser(request);

		ActionMessages errors = validateUpload(user, fileForm);

		if(fieldErrorsExist(errors)){
			populateSuperForm(mapping, fileForm, request, response, templateAddPage);
			return prepareLayoutForward(mapping, fileForm, request,
                    templateAddForward, templateAddSimpleForward,
                    null,
                    errors);
		}

		FormFile uploadFile = fileForm.getUploadFile();
		InputStream uploadStream = uploadFile.getInputStream();
		String fileName = fileForm.getFileName();

		if (Utilities.isNullOrEmpty(fileName)){
			fileName = uploadFile.getFileName();
		}

		FileManager.saveTemplateFile(user, uploadStream, fileName, fileForm.getFileListType() == 2);
		log.info(getLogStartText(user) + "has added the template '"+fileName+"'");

		return redirectAfterUpload(mapping, request, fileForm, fileName);

	}

	/**
	 * Generic files get no content-type check, only the name, size and existence rules of
	 * validateUpload.
	 */
	private ActionForward addOtherFile(ActionMapping mapping,
                                   FileForm fileForm, HttpServletRequest request,
                                   HttpServletResponse response) throws IOException {
	    User2 user = ActionUtil.getUser(request);

		ActionMessages errors = validateUpload(user, fileForm);

		if(fieldErrorsExist(errors)){
			populateSuperForm(mapping, fileForm, request, response, fileAddPage);
            return prepareLayoutForward(mapping, fileForm, request,
                    fileAddForward, fileAddSimpleForward,
                    null,
                    errors);
		}

		FormFile uploadFile = fileForm.getUploadFile();
		InputStream uploadStream = uploadFile.getInputStream();
		String fileName = fileForm.getFileName();

		if (Utilities.isNullOrEmpty(fileName)){
			fileName = uploadFile.getFileName();
		}

		FileManager.saveUploadedFile(user, uploadStream, fileName, fileForm.getFileListType() == 2);
		log.info(getLogStartText(user) + "has added the file '"+fileName+"'");

		return redirectAfterUpload(mapping, request, fileForm, fileName);

	}

	// ------------------ resources upload finished, next - edit previously uploaded resource -------------------------------

    private ActionForward updateCssFile(ActionMapping mapping,
							FileForm fileForm, HttpServletRequest request,
							HttpServletResponse response) {

	    // validateEdit has no rules for type 6, so a CSS edit always passes validation and the
	    // submitted text replaces the file's content.
	    User2 user = ActionUtil.getUser(request);

		ActionMessages errors = validateEdit(user, fileForm);

		if(fieldErrorsExist(errors)){
			populateSuperForm(mapping, fileForm, request, response, cssEditPage);
			return prepareLayoutForward(mapping, fileForm, request,
					cssFileEditForward, cssFileEditSimpleForward,
					null,
					errors);
		}

		// actual file edit happens here
		String contents = fileForm.getFileContent();
		// The file is identified only by the form's fileName and filePath, which editFileResource
		// has already checked for ownership and the upload prefix.
		UploadedFile2 file = new UploadedFile2(fileForm.getFileName(),
				 fileForm.getFilePath(),
				 true);

		FileManager.updateFile(file, contents);
		log.info(getLogStartText(user) + "has modified the css file '"+fileForm.getFilePath() + "'");

		return redirectAfterEdit(mapping, request, fileForm);
	}

	private ActionForward updateTemplateFile(ActionMapping mapping,
							FileForm fileForm, HttpServletRequest request,
							HttpServletResponse response) {

	    // Applies the one-tag and script rules of validateEdit to the edited text before
	    // FileManager.updateFile writes it; on failure the text stays in the form for correction.
	    User2 user = ActionUtil.getUser(request);

		ActionMessages errors = validateEdit(user, fileForm);

		if(fieldErrorsExist(errors)){
			populateSuperForm(mapping, fileForm, request, response, templateEditPage);
			return prepareLayoutForward(mapping, fileForm, request,
					templateEditForward, templateEditSimpleForward,
					null,
					errors);
		}

		// actual file edit happens here
		String contents = fileForm.getFileContent();
		UploadedFile2 file = new UploadedFile2(fileForm.getFileName(),
				 fileForm.getFilePath(),
				 true);

		FileManager.updateFile(file, contents);

		log.info(getLogStartText(user) + "has modified the template file '"+fileForm.getFilePath() + "'");

		return redirectAfterEdit(mapping, request, fileForm);
	}


	// --------------------- utility methods -------------------------------------------------------------------------------


	private ActionMessages validateUpload(User2 user, FileForm fileForm) throws IOException {

		// Collects every failing rule instead of stopping at the first, so one submit can show
		// several field errors; uploadFile must not be null, because its size and name are read
		// unconditionally.
		ActionMessages errors = new ActionMessages();
		FormFile uploadFile = fileForm.getUploadFile();
		int uploadFileSize = uploadFile.getFileSize();
		String fileName = uploadFile.getFileName();
        String contentType = uploadFile.getContentType();
		boolean isPublicFile = (fileForm.getFileListType() == 2);
		String newName = fileForm.getFileName();

		// A typed new name replaces the uploaded file's name for all later checks. For example,
		// uploading "a.css" with the new name "b.css" tests "b.css" for validity, ANSI characters
		// and existence.
		if(!Utilities.isNullOrEmpty(newName)) {
			if (!FileManager.isValidFileName(newName)){
				addFieldError(errors, "resources.upload.error.invalidFileName", "newName");
			}

			fileName = newName; // use this name
		}

		// file names must be ANSI
		if (!Util.isAnsii(fileName)){
			addFieldError(errors, "resources.upload.error.nonAnsiiFileName", "newName");
		}

		// replaceIfExists only turns off the exists errors below; it has no effect on the size or
		// type checks.
		boolean replace = fileForm.getReplaceIfExists();

		// A size of 0 is read as no file chosen, and then no type, safety or existence check runs.
		if (uploadFileSize == 0) {
			addFieldError(errors, "resources.upload.error.fileRequired", "uploadFile");
		}else{
			// The size is compared in bytes: 8192000 passes and 8192001 gets fileIsTooBig. This
			// error does not stop the type checks that follow.
			if (uploadFileSize > 8192000) {
			    addFieldError(errors, "resources.upload.error.fileIsTooBig", "8192000", "uploadFile");
			}

			switch(fileForm.getResourceType()){
				case  6 :
                    // A failed type check breaks out of the case, so a non-CSS upload never also
                    // gets the exists error. Each check calls getInputStream again and passes the
                    // content type sent with the upload to FileTypeManager.
                    if (!FileTypeManager.getInstance().isCss(uploadFile.getInputStream(), contentType)) {
                        addFieldError(errors, "resources.upload.error.invalidCssFile", "uploadFile");
                        break;
                    }
                    if (FileManager.cssFileExists(user, fileName, isPublicFile) && !replace) {
                        addFieldError(errors, "resources.upload.error.fileExists", fileName, "newName");
                    }

					break;

				case  7 :
                    if (!FileTypeManager.getInstance().isImage(uploadFile.getInputStream(), contentType)) {
                        addFieldError(errors, "resources.upload.error.invalidImageFile", "uploadFile");
                        break;
                    }
                    if (FileManager.imageFileExists(user, fileName, isPublicFile) && !replace) {
                        addFieldError(errors, "resources.upload.error.fileExists", fileName, "newName");
                    }
					break;

				case  8 :
                    // Unlike the CSS and image cases, a bad type does not break here: else-if only
                    // skips the exists check, and the safety check below runs on every template,
                    // so one bad file can collect two errors.
                    if (!FileTypeManager.getInstance().isHtml (uploadFile.getInputStream(), contentType)) {
                        addFieldError(errors, "resources.upload.error.invalidTemplateFile", "uploadFile");
                    } else if (FileManager.templateFileExists(user, fileName, isPublicFile) && !replace){
                        addFieldError(errors, "resources.upload.error.fileExists", fileName, "newName");
                    }

					// a template must hold exactly one <survey> tag and no suspicious script
					if (!isSafeTemplateFile(uploadFile)){
						addFieldError(errors, "resources.edit.error.invalidTemplateFile",
							Util.htmlEncode("<survey>"), "uploadFile");
					}

					break;

				case  9 :

                    // Generic files are accepted whatever their content; only a name clash without
                    // replace is an error.
                    if (FileManager.uploadedFileExists(user, fileName, isPublicFile) && !replace){
                        addFieldError(errors, "resources.upload.error.fileExists", fileName, "newName");
                    }

					break;

				// Resource types outside 6 to 9 get only the name and size checks above.
				default:
					break;
			}

		}

		return errors;
	}

	/**
	 * Only templates (8) have edit rules. Case 8 has no break and falls into default, which
	 * returns the errors for every type, so an empty result means the edit may be saved.
	 */
	private ActionMessages validateEdit(User2 user, FileForm fileForm) {
		ActionMessages errors = new ActionMessages();

		switch(fileForm.getResourceType()){
			case  8 :
				// "<survey>" has no regex metacharacters, so split matches it literally, and split
				// drops trailing empty strings. So "a<survey>b" gives 2 tokens and passes,
				// "a<survey>b<survey>c" gives 3 and fails, and "a<survey>" gives 1 and fails.
				String[] tokens = fileForm.getFileContent().split("<survey>");
                // Line breaks are removed before the script test, so the text is judged the way
                // isSafeTemplateFile judges an upload, whose lines it joins with no separator.
                if ((tokens.length != 2) || hasSendingScript(fileForm.getFileContent().replaceAll("[\r\n]", ""))) {
                    addFieldError(errors, "resources.edit.error.invalidTemplateFile",
										Util.htmlEncode("<survey>"), "fileContent");

				}

			default:
				return errors;
		}
	}


	/**
	 * Copies the preview and insert settings from the request into the form so later redirects can
	 * send them back; a parameter that is absent becomes null in the form.
	 */
	private void copyPreviewParameters(HttpServletRequest request, FileForm fileForm) {
	// selected - is a radio button, '...fileListType' - changes in 'tabSelectors'

		fileForm.setSelectedFileListType("" + fileForm.getFileListType());
		fileForm.setSelectedPreviewLocation(request.getParameter("selectedPreviewLocation"));
		fileForm.setSelectedPreviewHeight(request.getParameter("selectedPreviewHeight"));
		fileForm.setSelectedPreviewWidth(request.getParameter("selectedPreviewWidth"));
		fileForm.setSelectedRadioId(request.getParameter("selectedRadioId"));
		fileForm.setCopyToPosition(request.getParameter("copyToPosition"));
		fileForm.setInsertImage(request.getParameter("insertImage"));
	}


	/**
	 * Defaults to 1 for a missing, empty or non-numeric value, so "abc" gives 1 and "2" gives 2.
	 * Any other number, such as 3, is stored as is and treated as not common by every == 2 test in
	 * this class.
	 */
	private void readFileListType(HttpServletRequest request, FileForm fileForm) {

		String fileListType = request.getParameter("fileListType");
		int theFolderType = 1;

		if (!Utilities.isNullOrEmpty(fileListType)){
			try{
				theFolderType = Integer.parseInt(fileListType);
			}catch(NumberFormatException nfe){
				// if not a number - set to the user files
			}
		}

		fileForm.setFileListType(theFolderType);

	}


	// Heuristic: the  presence of 'script' keyword and "send" method (e.g. 'form.send(...)' ) probably marks a malicious
	// user-uploaded HTML template file.

	private boolean isSafeTemplateFile(FormFile uploadFile) {

		// Starts false, so any path that does not reach the token count, including an IOException
		// while reading, reports the file as unsafe.
		boolean containsOneQuestionTag = false;

		try {

			// Reads the upload's stream again, after FileTypeManager already read it in
			// validateUpload; InputStreamReader without a charset decodes with the platform
			// default.
			InputStream fileStream = uploadFile.getInputStream();

			// general safety check: template file must contain ONLY ONE question tag
	        BufferedReader htmlReader = new BufferedReader(new InputStreamReader(fileStream));
	        String currentLine = null;
			String html = "";

			// Lines are joined with no separator, so a tag split over two lines as "<sur" and
			// "vey>" still counts once the lines are joined, and the script test sees one long
			// string.
			while ((currentLine = htmlReader.readLine()) !=null){
				html = html.concat(currentLine);
			}

			// Same token rule as validateEdit: exactly one <survey> with text after it gives 2
			// tokens.
			String[] tokens = html.split("<survey>");

			if (tokens.length == 2){
				containsOneQuestionTag = true;
			}else{
				containsOneQuestionTag = false;
			}

			// A failure to close is only logged and does not change the result, which depends
			// solely on the content already read.
			if ( htmlReader !=null){
				try{
					htmlReader.close();
				}catch(IOException ioe){
					log.warn("IOException while closing BufferedReader :\n" + Utilities.getStackTraceAsString(ioe));
				}
			}

			// check for malicious JavaScript

		    if (hasSendingScript(html)){
		    	// The script test can only turn a passing file into a failing one; it never lets a
		    	// file with the wrong tag count pass.
		    	containsOneQuestionTag = false;
		    }

		} catch (IOException ioe) {
			containsOneQuestionTag = false;
		}


		return containsOneQuestionTag;
	}

	/**
	 * True when the template holds script that sends requests (".send(").
	 */
	private static boolean hasSendingScript(String html) {
		// Both substrings are looked for independently, anywhere in the lower-cased text.
		// "<SCRIPT>x.Send(d)</script>" is flagged, while text with ".send(" but no "script", or
		// the reverse, is not.
		String lower = html.toLowerCase();
		return lower.contains("script") && lower.contains(".send(");
	}

	/**
	 * Nulls the five selection fields so the list redirect carries no selection; copyToPosition
	 * and insertImage are kept and still travel with the redirect.
	 */
	private void clearPreviewSelection(FileForm fileForm) {
	  	fileForm.setSelectedFileListType(null);
        fileForm.setSelectedPreviewLocation(null);
        fileForm.setSelectedPreviewHeight(null);
        fileForm.setSelectedPreviewWidth(null);
        fileForm.setSelectedRadioId(null);
	}

	/**
	 * Builds the list URL with the same parameters as viewResourcesByType and hands it to the
	 * confirm page as confirmOkUrl, so the user sees the upload confirmation first and then
	 * returns to the list with the preview state kept.
	 */
	private ActionForward redirectAfterUpload(ActionMapping mapping,
			HttpServletRequest request, FileForm fileForm, String fileName) {

		String backLocationData = Util.createUrl(mapping,"resource_do",
						new String[][] {{"action", "viewResourcesByType"},
										{"resourceType", "" + fileForm.getResourceType()},
										{"fileListType", "" + fileForm.getFileListType()},
										{"isSimpleLayout", "" + fileForm.getIsSimpleLayout()},
										{"selectedPreviewLocation", fileForm.getSelectedPreviewLocation()},
										{"selectedPreviewHeight", fileForm.getSelectedPreviewHeight()},
										{"selectedPreviewWidth", fileForm.getSelectedPreviewWidth()},
                                        {"selectedRadioId", fileForm.getSelectedRadioId()},
                                        {"copyToPosition", fileForm.getCopyToPosition()},
                                        {"insertImage", fileForm.getInsertImage()}
						});

		// isSimpleLayout goes to the confirm page as well as inside the list URL, so both pages
		// receive the layout flag.
		return prepareRedirect(mapping, request, "confirm_do",
				new String[][] {{"confirmOkUrl", backLocationData},
								{"confirmMessageKey", "resources.upload.confirmMessage"},
								{"confirmType", "infoChangesSaved"},
								{"isSimpleLayout", "" + fileForm.getIsSimpleLayout()}
			});
	}

	/**
	 * Identical to redirectAfterUpload except for the confirmation message key, and it takes no
	 * file name.
	 */
	private ActionForward redirectAfterEdit(ActionMapping mapping,
			HttpServletRequest request, FileForm fileForm) {

		String backLocationData = Util.createUrl(mapping,"resource_do",
						new String[][] {{"action", "viewResourcesByType"},
										{"resourceType", "" + fileForm.getResourceType()},
										{"fileListType", "" + fileForm.getFileListType()},
										{"isSimpleLayout", "" + fileForm.getIsSimpleLayout()},
										{"selectedPreviewLocation", fileForm.getSelectedPreviewLocation()},
										{"selectedPreviewHeight", fileForm.getSelectedPreviewHeight()},
										{"selectedPreviewWidth", fileForm.getSelectedPreviewWidth()},
                                        {"selectedRadioId", fileForm.getSelectedRadioId()},
                                        {"copyToPosition", fileForm.getCopyToPosition()},
                                        {"insertImage", fileForm.getInsertImage()}
						});

		return prepareRedirect(mapping, request, "confirm_do",
				new String[][] {{"confirmOkUrl", backLocationData},
													{"confirmMessageKey", "global.confirm.changesSaved"},
													{"confirmType", "infoChangesSaved"},
													{"isSimpleLayout", "" + fileForm.getIsSimpleLayout()}
				});
	}

	/**
	 * Called by every show method, and again by every add or update method when validation fails,
	 * each time with that page's code, so a page rebuilt after errors gets the same menu, guide
	 * and crumbs.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping,
									 AdminActionForm adminActionForm, HttpServletRequest request,
									 HttpServletResponse response, int superCallerPageCode) {

		FileForm fileForm = (FileForm) adminActionForm;
		User2 user = ActionUtil.getUser(request);
		String userLanguage = user.getPreferences().getLanguage();
		String simpleLayout = request.getParameter("isSimpleLayout");

		// Only the exact text "true", after trimming, sets simple layout; any other value leaves
		// the form's flag as it was, so this method never switches simple layout off.
		if (!Utilities.isNullOrEmpty(simpleLayout) && simpleLayout.trim().equals("true")) {
			fileForm.setIsSimpleLayout(true);
		}

		// same action menu on all resource pages
		setActionMenu(mapping, adminActionForm, request, "resources", (String[][])null);

		// Each case sets a context guide key, a page icon and title, the crumbs, and a recent item
		// linking back to the matching list action; the last crumb argument equals the page's
		// resource type, 6 to 9.
		switch(superCallerPageCode){
			case cssAddPage:
				setContextGuide(mapping, adminActionForm, request, -1L, "resourceCssFileUpload", (String[][])null);
				setPageAttributes(fileForm, "images/big/css_file_upload_48_48.png", "resources.upload.css", "");
				setCrumbs(mapping, adminActionForm, request, -1L, 6, 6);

				// params is declared in this first case and only reassigned in the later ones,
				// because all cases of a Java switch share one scope.
				String[][] params =  {{"action","viewCSSResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/css_file_16_16.gif",
						Utilities.getMessage("resources.cssFiles", userLanguage),
						"resource_do", params);

                break;

			case imageAddPage:
				setContextGuide(mapping, adminActionForm, request, -1L, "resourceImageUpload", (String[][])null);
				setPageAttributes(fileForm, "images/big/image_upload_48_48.png", "resources.upload.image", "");
				setCrumbs(mapping, adminActionForm, request, -1L, 6, 7);

				params = new String[][] {{"action","viewImageResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/image_16_16.gif",
						Utilities.getMessage("resources.images", userLanguage),
						"resource_do", params);
                break;

			case templateAddPage:
				setContextGuide(mapping, adminActionForm, request, -1L, "resourceTemplateUpload", (String[][])null);
				setPageAttributes(fileForm, "images/big/template_file_upload_48_48.png",
						"resources.upload.template", "");
				setCrumbs(mapping, adminActionForm, request, -1L, 6, 8);

				params = new String[][] {{"action","viewTemplateResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/template_file_16_16.gif",
						Utilities.getMessage("resources.templates", userLanguage),
						"resource_do", params);

                break;

            case fileAddPage:
				setContextGuide(mapping, adminActionForm, request, -1L, "resourceFileUpload", (String[][])null);
				setPageAttributes(fileForm, "images/big/file_upload_48_48.png", "resources.upload.file", "");
				setCrumbs(mapping, adminActionForm, request, -1L, 6, 9);

                params = new String[][] {{"action","viewFileResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/file_16_16.gif",
						Utilities.getMessage("resources.files", userLanguage),
						"resource_do", params);
                break;


			case cssEditPage:
				setContextGuide(mapping, adminActionForm, request, -1L, "resourceCssFileEdit", (String[][])null);
				// Edit pages pass the file name as the extra title argument, where the add pages
				// pass an empty string.
				setPageAttributes(fileForm, "images/big/css_file_48_48.png", "resources.cssFile.edit",
						fileForm.getFileName());
				setCrumbs(mapping, adminActionForm, request, -1L, 6, 6);

				params = new String[][] {{"action","viewCSSResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/css_file_16_16.gif",
						Utilities.getMessage("resources.cssFiles", userLanguage),
						"resource_do", params);

                break;

			case templateEditPage:
				setContextGuide(mapping, adminActionForm, request, -1L, "resourceTemplateEdit", (String[][])null);
				setPageAttributes(fileForm, "images/big/template_file_48_48.png",
						"resources.template.edit", fileForm.getFileName());
				setCrumbs(mapping, adminActionForm, request, -1L, 6, 8);

				params = new String[][] {{"action","viewTemplateResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/template_file_16_16.gif",
						Utilities.getMessage("resources.templates", userLanguage),
						"resource_do", params);

                break;

			// An unknown page code leaves only the layout flag and the action menu set above.
			default:
				break;
		}
	}
}
