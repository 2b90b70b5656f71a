/*
 * Serves the admin resources screens: a summary page of per-type counts, one list page per
 * resource type, and entry points that view, delete or download a single resource. Requests name
 * their target by a numeric resource type from 1 to 9. Each dispatching method maps that number
 * either to a list action here or to a redirect into another controller such as dropdown_do,
 * headerFooter_do or file_do. Each list action runs in the same order: set the form's table id,
 * fill its table, call populateSuperForm with a screen index, then forward to the full or simple
 * layout. Delete and download first confine the requested path to the upload folder and, for
 * non-superusers, to files the user owns.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UploadedFile2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.TableRowBean;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.view.util.FileTypeManager;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** This class is the controller for the resources screen.
  *
  */
public class ResourceAction extends AdminViewDispatchAction {
	
	/**
	 * Table id of the summary page. The list ids below become the form's table id, and the four
	 * file-list ids also get the fileListType parameter text appended.
	 */
	private static final String RESOURCES_TABLE_ID = "resources";
	private static final String DROPDOWN_TABLE_ID = "dropdownResources";
	private static final String INVITEE_LIST_TABLE_ID = "inviteeListResources";
	private static final String QUESTION_LIBRARY_TABLE_ID = "questionLibResources";
	private static final String HEADER_TABLE_ID = "headerResources";
	private static final String FOOTER_TABLE_ID = "footerResources";
	private static final String CSS_TABLE_ID = "cssResources";
	private static final String IMAGE_TABLE_ID = "imageResources";
	private static final String TEMPLATE_TABLE_ID = "templateResources";
	private static final String FILE_TABLE_ID = "fileResources";
	
	/**
	 * Forward names handed to prepareForward and prepareLayoutForward. Each list screen has a full
	 * and a simple variant, and prepareLayoutForward receives both together with the form.
	 */
	public static final String RESOURCES_SCREEN = "resources";
	public static final String RESOURCE_LIST_SCREEN = "resourceList";
	public static final String RESOURCE_LIST_SIMPLE_SCREEN = "resourceListSimple";
	public static final String RESOURCE_FILE_LIST_SCREEN = "resourceFileList";
	public static final String RESOURCE_FILE_LIST_SIMPLE_SCREEN = "resourceFileListSimple";
	
	// resource type codes
	private static final int DROPDOWN_TYPE_INDEX = 0; 
	/**
	 * Values of the resourceType request parameter. Generic uploaded files use the literal 9
	 * throughout this class. For each list screen, the populateSuperForm screen index equals the
	 * type minus one; for example, CSS type 6 uses screen 5 and file type 9 uses screen 8.
	 */
	private static final int DROPDOWN_RESOURCE_TYPE = 1; 
	private static final int INVITEE_LIST_RESOURCE_TYPE = 2; 
	private static final int QUESTION_LIBRARY_RESOURCE_TYPE = 3; 
	private static final int HEADER_RESOURCE_TYPE = 4;
	private static final int FOOTER_RESOURCE_TYPE = 5;
	private static final int CSS_RESOURCE_TYPE = 6;
	private static final int IMAGE_RESOURCE_TYPE = 7;
	private static final int TEMPLATE_RESOURCE_TYPE = 8;
	
	
 	/**
 	 * Page size for file lists. It is set on the form as rowsDisplayed and also used to work out
 	 * which page holds a preselected file, so both uses share this one value.
 	 */
 	private static final int ROWS_PER_PAGE = 10; 
 	
 	/** This action just calls the viewResources action.
 	  */
	public ActionForward unspecified(ActionMapping mapping,
	                                 ActionForm    form,
	                                 HttpServletRequest  request,
	                                 HttpServletResponse response) {
	                                 	
		// Struts calls this when the dispatch parameter is absent. The type dispatchers in this
		// class also fall back to it for unknown or missing types.
		return viewResources(mapping, form, request, response);
	}
	
	/** Action method called when the resources main page is loaded.
	  */
	public ActionForward viewResources(ActionMapping mapping,
	                                 ActionForm    form,
	                                 HttpServletRequest  request,
	                                 HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "is viewing the resources main page");
		// Set before the table is filled and before populateSuperForm, so the summary table is
		// rendered under this id.
		actionForm.setTableId(RESOURCES_TABLE_ID);
		
		// The summary holds per-type counts for this user rather than a list of individual
		// resources.
		actionForm.setResourceTable(TableListGenerator.getResourceCounts(user));

		// Screen -1 selects the main-page context guide, action menu, crumbs and recent item.
		populateSuperForm(mapping, actionForm, request, response, -1);
		
		// Always uses the one summary forward; only the list actions choose between a full and a
		// simple layout.
		return prepareForward(mapping, request, RESOURCES_SCREEN);

	}

	/** Action method for to view a resource. The request parameters specifies the
	  * resource to view.
	  */
	public ActionForward viewResource(ActionMapping mapping, ActionForm form, 
		                                HttpServletRequest request, HttpServletResponse response) {
			                                 	
		ActionForward redirect = null; 
		User2 user = ActionUtil.getUser(request);
		// Passed unchanged as the id parameter of the target controller, so its format is whatever
		// that controller expects.
		String resourceId = request.getParameter("resourceId");
		// A missing or non-numeric resourceType makes Integer.parseInt throw
		// NumberFormatException, which this method does not catch.
		int resourceType = Integer.parseInt(request.getParameter("resourceType"));
		// Forwarded as-is, and possibly null, so the target page can use the same layout.
		String isSimpleLayout = request.getParameter("isSimpleLayout");

		// Only types 1 to 5 have a view target here. File types 6 to 9 and any other number take
		// the default branch and show the summary page.
		switch (resourceType) {
			case DROPDOWN_RESOURCE_TYPE:
				redirect = prepareRedirect(mapping, request, "dropdown_do", 
				                           new String[][] {{"action", "viewEditDropdown"},
				                                           {"dropdownId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case INVITEE_LIST_RESOURCE_TYPE:
				redirect = prepareRedirect(mapping, request, "inviteeList_do", 	
				                           new String[][] {{"action", "viewInviteeList"},
				                                           {"inviteeListId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case QUESTION_LIBRARY_RESOURCE_TYPE:
				redirect = prepareRedirect(mapping, request, "questionLibrary_do", 	
				                           new String[][] {{"action", "viewLibraryContent"},
				                                           {"questionLibId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case HEADER_RESOURCE_TYPE:
				// Headers and footers share one controller and one id parameter; only the action
				// name tells them apart.
				redirect = prepareRedirect(mapping, request, "headerFooter_do", 	
				                           new String[][] {{"action", "viewEditHeader"},
				                                           {"headerFooterId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case FOOTER_RESOURCE_TYPE:
				redirect = prepareRedirect(mapping, request, "headerFooter_do", 	
				                           new String[][] {{"action", "viewEditFooter"},
				                                           {"headerFooterId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			default:
				log.info(getLogStartText(user) + "is trying to view a resource of unknown type (" + 
				         resourceType + "), show resources main page");
				// Calls unspecified directly instead of redirecting, so the summary page is built
				// within this same request.
				redirect = unspecified(mapping, form, request, response);
		}
		
		return redirect;
	}
	
	/** Action method for to view the dropdown resources list.
	  */
	public ActionForward viewDropdownResources(ActionMapping mapping,
	                                 ActionForm    form,
	                                 HttpServletRequest  request,
	                                 HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "is viewing the dropdown resources list");
		// The table id must be set before the list is loaded and the forward is prepared.
		actionForm.setTableId(DROPDOWN_TABLE_ID);
		
		// Fills both the resource table and the resource name title on the form.
		loadDropdownTable(actionForm, request);

		// Screen 0 is the dropdown list, matching type 1.
		populateSuperForm(mapping, actionForm, request, response, 0);
		
		// populateSuperForm has just set the form's simple-layout flag from the request, before
		// this call receives both list forwards and the form.
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_LIST_SCREEN, RESOURCE_LIST_SIMPLE_SCREEN);

	}
	
	/** Action method for to view the question library resources list.
	  */
	public ActionForward viewQuestionLibraryResources(ActionMapping mapping,
	                                 ActionForm    form,
	                                 HttpServletRequest  request,
	                                 HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "is viewing the question library resources list");
		actionForm.setTableId(QUESTION_LIBRARY_TABLE_ID);
		
		loadQuestionLibraryTable(actionForm, request);

		// Screen 2 is the question library list, matching type 3.
		populateSuperForm(mapping, actionForm, request, response, 2);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_LIST_SCREEN, RESOURCE_LIST_SIMPLE_SCREEN);

	}
	
	/** Action method for to view the invitee list resources list.
	  */
	public ActionForward viewInviteeListResources(ActionMapping mapping,
	                                 ActionForm    form,
	                                 HttpServletRequest  request,
	                                 HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "is viewing the invitee list resources list");
		actionForm.setTableId(INVITEE_LIST_TABLE_ID);
		
		loadInviteeListTable(actionForm, request);

		// Screen 1 is the invitee list, matching type 2.
		populateSuperForm(mapping, actionForm, request, response, 1);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_LIST_SCREEN, RESOURCE_LIST_SIMPLE_SCREEN);

	}

	/** Action method for to view the footer resources list.
	  */
	public ActionForward viewFooterResources(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "is viewing the footer resources list");
		
		actionForm.setTableId(FOOTER_TABLE_ID);
		
		loadFooterTable(actionForm, request);
		
		// Footers are type 5, so they use screen 4; headers, type 4, use screen 3.
		populateSuperForm(mapping, actionForm, request, response, 4);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_LIST_SCREEN, RESOURCE_LIST_SIMPLE_SCREEN);
	}

	/** Action method for to view the header resources list.
	  */
	public ActionForward viewHeaderResources(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "is viewing the header resources list");
		actionForm.setTableId(HEADER_TABLE_ID);
		
		loadHeaderTable(actionForm, request);

		populateSuperForm(mapping, actionForm, request, response, 3);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_LIST_SCREEN, RESOURCE_LIST_SIMPLE_SCREEN);

	}

	/** Action method for to view the css resources list.
	  */
	public ActionForward viewCSSResources(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		// The user's preferred language selects the localized tab and title texts below.
		String language = user.getPreferences().getLanguage();
		log.info(getLogStartText(user) + "is viewing the css resources list");
		
		// A value of 1 means the user's own files and 2 the common files. The raw text is appended
		// to the table id, so each tab gets its own id, such as cssResources1 or cssResources2.
		String fileListType = request.getParameter("fileListType");
		actionForm.setTableId(CSS_TABLE_ID + fileListType);
		
		// Titles for the two tabs. Which list is actually loaded is decided in loadFileListTable
		// from the same parameter.
		actionForm.setTab1Title(Utilities.getMessage("resources.cssFiles.myFiles", language));
		actionForm.setTab2Title(Utilities.getMessage("resources.cssFiles.commonFiles", language));
		
		// Must run after setTableId, because loadFileListTable builds session keys for the
		// selected file's page from the table id.
		loadFileListTable(actionForm, request, CSS_RESOURCE_TYPE);

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.cssFiles", language));
		
		// Screen 5 is the CSS list, matching type 6.
		populateSuperForm(mapping, actionForm, request, response, 5);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_FILE_LIST_SCREEN, RESOURCE_FILE_LIST_SIMPLE_SCREEN);
	}

	/** Action method for to view the image resources list.
	  */
	public ActionForward viewImageResources(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		log.info(getLogStartText(user) + "is viewing the image resources list");
		
		String fileListType = request.getParameter("fileListType");
		actionForm.setTableId(IMAGE_TABLE_ID + fileListType);

		actionForm.setTab1Title(Utilities.getMessage("resources.images.myFiles", language));
		actionForm.setTab2Title(Utilities.getMessage("resources.images.commonFiles", language));

		// Images are the only type for which the last argument passed to getReusableFileResources
		// is true.
		loadFileListTable(actionForm, request, IMAGE_RESOURCE_TYPE);

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.images", language));
		
		// Screen 6 is the image list, matching type 7.
		populateSuperForm(mapping, actionForm, request, response, 6);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_FILE_LIST_SCREEN, RESOURCE_FILE_LIST_SIMPLE_SCREEN);

	}

	/** Action method for to view the template resources list.
	  */
	public ActionForward viewTemplateResources(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		log.info(getLogStartText(user) + "is viewing the template resources list");
		
		String fileListType = request.getParameter("fileListType");
		actionForm.setTableId(TEMPLATE_TABLE_ID + fileListType);
		
		actionForm.setTab1Title(Utilities.getMessage("resources.templates.myFiles", language));
		actionForm.setTab2Title(Utilities.getMessage("resources.templates.commonFiles", language));

		loadFileListTable(actionForm, request, TEMPLATE_RESOURCE_TYPE);

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.templates", language));

		// Screen 7 is the template list, matching type 8.
		populateSuperForm(mapping, actionForm, request, response, 7);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_FILE_LIST_SCREEN, RESOURCE_FILE_LIST_SIMPLE_SCREEN);

	}

	/** Action method for to view all the file resources list.
	  */
	public ActionForward viewFileResources(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		log.info(getLogStartText(user) + "is viewing the file resources list");
		
		String fileListType = request.getParameter("fileListType");
		actionForm.setTableId(FILE_TABLE_ID + fileListType);
		
		actionForm.setTab1Title(Utilities.getMessage("resources.files.myFiles", language));
		actionForm.setTab2Title(Utilities.getMessage("resources.files.commonFiles", language));

		// The literal 9 is the generic file type. It matches the case 9 branches in getUserFiles,
		// getCommonFiles and both type dispatchers.
		loadFileListTable(actionForm, request, 9);

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.files", language));

		// Screen 8 is the generic file list, matching type 9.
		populateSuperForm(mapping, actionForm, request, response, 8);
		
		return prepareLayoutForward(mapping, actionForm, request, RESOURCE_FILE_LIST_SCREEN, RESOURCE_FILE_LIST_SIMPLE_SCREEN);

	}

	/** The main resource listing method. Call other resource listing methods depending on the resourceType 
	  * in the request.
	  */
	public ActionForward viewResourcesByType(ActionMapping mapping,
	                                 ActionForm    form,
	                                 HttpServletRequest  request,
	                                 HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		String resourceType = request.getParameter("resourceType");
		// A missing or empty type shows the summary page. A non-empty, non-numeric value still
		// reaches parseInt below and throws NumberFormatException.
		if (Utilities.isNullOrEmpty(resourceType)) {
			log.info(getLogStartText(user) + "is trying to access a resources list without specifying a type");
			return unspecified(mapping, actionForm, request, response);
		}
		// Each type delegates to its full list action with the same form, so that action's
		// logging, table id, menus and layout forward all apply. For example, resourceType=7 runs
		// viewImageResources.
		switch (Integer.parseInt(resourceType)) {
			case DROPDOWN_RESOURCE_TYPE:
				return viewDropdownResources(mapping, actionForm, request, response);
			case INVITEE_LIST_RESOURCE_TYPE:
				return viewInviteeListResources(mapping, actionForm, request, response);
			case QUESTION_LIBRARY_RESOURCE_TYPE:
				return viewQuestionLibraryResources(mapping, actionForm, request, response);
			case HEADER_RESOURCE_TYPE:
				return viewHeaderResources(mapping, actionForm, request, response);
			case FOOTER_RESOURCE_TYPE:
				return viewFooterResources(mapping, actionForm, request, response);
			case CSS_RESOURCE_TYPE:
				return viewCSSResources(mapping, actionForm, request, response);
			case IMAGE_RESOURCE_TYPE:
				return viewImageResources(mapping, actionForm, request, response);
			case TEMPLATE_RESOURCE_TYPE:
				return viewTemplateResources(mapping, actionForm, request, response);
			case 9:
				return viewFileResources(mapping, actionForm, request, response);
			default:
				// Numbers outside 1 to 9 show the summary page.
				return unspecified(mapping, actionForm, request, response);
		}
		
	}

	/** This method is shared by all the resources listings. It redirects to the delete action
	  * of the resource type given in the request.
	  */
	public ActionForward deleteResource(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		// Parsed before any access check, so a non-numeric type throws before the path rules below
		// run.
		int resourceType = Integer.parseInt(request.getParameter("resourceType"));
		// resourceId identifies non-file resources for their own controllers. File deletes instead
		// pass resourceName and resourcePath on to file_do.
		String resourceId = request.getParameter("resourceId");
		String resourceName = request.getParameter("resourceName");
		String resourcePath = request.getParameter("resourcePath");  // only applies to file delete
		
		// reject paths outside the upload folder
		if (resourcePath != null && (!resourcePath.startsWith("upload") || resourcePath.indexOf("..") > -1) ) {
			// Reached when a path does not start with upload or contains .., for example
			// upload/../conf. A null path skips this check. Such requests get the no-access page
			// and no redirect happens.
			log.warn("ResourceAction.deleteResource(): " + getLogStartText(user) +
			         " tries to delete file outside upload folder: '" + resourcePath + "'.");
					 return prepareNoAccessPage(mapping, request, response, actionForm);
		}
		
		// check that user actually owns file
		String fileListType = request.getParameter("fileListType");
		// Non-superusers may only delete paths that FileManager.containsUserId accepts for them,
		// and superusers skip the check. The whole condition is false when the path is null, so a
		// null path is not refused here.
		if (!isSuperUser(user) && !FileManager.containsUserId(user, resourcePath) && resourcePath != null) {
			log.warn("ResourceAction.deleteResource(): " + getLogStartText(user) +
					 " cannot delete file '" + resourcePath + "': user doesn't own the file.");
					 return prepareNoAccessPage(mapping, request, response, actionForm);
		}
		
		// The flag is set on the form here because this method does not call populateSuperForm.
		// The raw value is also passed on to every redirect target.
		String isSimpleLayout = request.getParameter("isSimpleLayout");
		if (!Utilities.isNullOrEmpty(isSimpleLayout) && isSimpleLayout.trim().equals("true")) {
			actionForm.setIsSimpleLayout(true);
		}
		
		// variables passed to file_do if redirecting to file_do
		String selectedPreviewLocation = request.getParameter("selectedPreviewLocation");
		// These preview, selection and insert parameters are passed to file_do unchanged. Any of
		// them is null when absent from the request.
		String selectedPreviewHeight = request.getParameter("selectedPreviewHeight");
		String selectedPreviewWidth = request.getParameter("selectedPreviewWidth");
		String selectedRadioId = request.getParameter("selectedRadioId");
		String copyToPosition = request.getParameter("copyToPosition");
		String insertImage = request.getParameter("insertImage");

		
		// Built on every request but used only by the four file types. The type goes back as text;
		// for example, 7 becomes "7".
		String[][] parameters = {{"action", "deleteFile"},
								 {"resourceName", resourceName},
								 {"resourceType", "" + resourceType},
								 {"resourcePath", resourcePath},
								 {"fileListType", fileListType},
								 {"isSimpleLayout", isSimpleLayout},
								 {"selectedPreviewLocation", selectedPreviewLocation},
								 {"selectedPreviewHeight", selectedPreviewHeight},
								 {"selectedPreviewWidth", selectedPreviewWidth},
								 {"selectedRadioId", selectedRadioId},
								 {"copyToPosition", copyToPosition},
								 {"insertImage", insertImage}};

		ActionForward redirect = null;
		// Types 1 to 5 go to their own controllers with their own id parameter and only
		// isSimpleLayout. Types 6 to 9 all go to file_do with the action deleteFile and the full
		// parameter set built above.
		switch (resourceType) {
			case DROPDOWN_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a dropdown resource");
				redirect = prepareRedirect(mapping, request, "dropdown_do", 
				                           new String[][] {{"action", "deleteDropdown"},
				                                           {"dropdownId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case INVITEE_LIST_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a invitee list resource");
				redirect = prepareRedirect(mapping, request, "inviteeList_do", 	
				                           new String[][] {{"action", "deleteInviteeList"},
				                                           {"inviteeListId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case QUESTION_LIBRARY_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a question library resource");
				redirect = prepareRedirect(mapping, request, "questionLibrary_do", 	
				                           new String[][] {{"action", "deleteLibrary"},
				                                           {"questionLibId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case HEADER_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a header resource");
				redirect = prepareRedirect(mapping, request, "headerFooter_do", 	
				                           new String[][] {{"action", "deleteHeader"},
				                                           {"headerFooterId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case FOOTER_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a footer resource");
				redirect = prepareRedirect(mapping, request, "headerFooter_do", 	
				                           new String[][] {{"action", "deleteFooter"},
				                                           {"headerFooterId", resourceId},
				                                           {"isSimpleLayout", isSimpleLayout}});
				break;
			case CSS_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a CSS resource");
				redirect = prepareRedirect(mapping, request, "file_do", parameters);
				break;
			case IMAGE_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a image resource");
				redirect = prepareRedirect(mapping, request, "file_do", parameters);
				break;
			case TEMPLATE_RESOURCE_TYPE:
				log.info(getLogStartText(user) + "is about to delete a template resource");
				redirect = prepareRedirect(mapping, request, "file_do", parameters);
				break;
			case 9:
				log.info(getLogStartText(user) + "is about to delete a file resource");
				redirect = prepareRedirect(mapping, request, "file_do", parameters);
				break;

			default:
				log.info(getLogStartText(user) + "is trying to delete a resource of unknown type (" + 
				         resourceType + "), show resources main page");
				// An unknown type renders the summary page in this request. The form keeps the
				// layout flag that may have been set above.
				redirect = unspecified(mapping, form, request, response);
		}
		
		return redirect;
	}

	/** This method downloads a requested file to the client computer.
	  */
	public ActionForward downloadFileResource(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest  request,
	                                  HttpServletResponse response) {
	                                 	
		ResourceForm actionForm = (ResourceForm)form;
		User2 user = ActionUtil.getUser(request);
		// Name and path come from the bound form, not from request parameters as in
		// deleteResource.
		String resourceName = actionForm.getResourceName();
		String resourcePath = actionForm.getResourcePath();

		// reject paths outside the upload folder
		if (resourcePath != null && (!resourcePath.startsWith("upload") || resourcePath.indexOf("..") > -1) ) {
			// Uses the same upload-folder rule as deleteResource: the path must start with upload
			// and contain no .. segment.
			log.warn("ResourceAction.downloadFileResource(): " + getLogStartText(user) +
			         " tries to access content outside upload folder: '" + resourcePath + "'.");
					 return prepareNoAccessPage(mapping, request, response, actionForm);
		}
		
		// check that user actually owns file, as delete does; the common files are everyone's
		if (!isSuperUser(user) && !FileManager.containsUserId(user, resourcePath) && resourcePath != null
				&& resourcePath.indexOf("/" + FileManager.COMMON_FOLDER + "/") < 0) {
			// Uses the same ownership rule as delete, except that any path containing
			// /COMMON_FOLDER/ is readable by every user, even when containsUserId rejects it.
			log.warn("ResourceAction.downloadFileResource(): " + getLogStartText(user) +
					 " cannot download file '" + resourcePath + "': user doesn't own the file.");
					 return prepareNoAccessPage(mapping, request, response, actionForm);
		}
		
		log.info(getLogStartText(user) + "is about to download resource '" + resourcePath + "'");

		// Wraps name and path so FileManager can read the bytes and the content type can be
		// guessed from the file name.
		UploadedFile2 uploadedFile = new UploadedFile2(resourceName, 
		                                              resourcePath, true);
		// Writes the file bytes straight into the response with an attachment disposition, under
		// the requested resource name.
		Util.setDownloadFile(response, FileManager.readFileAsByteStream(uploadedFile), 
							 	resourceName, FileTypeManager.getInstance().guessContentType(uploadedFile.getFileName()), 
							 		"attachment");
		// Returning null tells Struts the response is already written, so no forward is processed.
		return null;
	}
	
	/**
	 * Loads the user's dropdowns and builds their table with getInviteeListTable, the builder
	 * shared by all five non-file lists. The type code passed in tells the lists apart.
	 */
	private void loadDropdownTable(ResourceForm actionForm, HttpServletRequest request) {
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		
		ArrayList dropdownList = ResourceManager.getInstance().getDropdownList(user, 1);
		// Sorted on column 0 before the table is built, so rows appear in that order.
		Utilities.sortList(dropdownList, 0);			
		actionForm.setResourceTable(TableListGenerator.getInviteeListTable(user, dropdownList, DROPDOWN_RESOURCE_TYPE));

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.dropdowns", language));
	}
	
	/**
	 * Same pattern for question libraries: the list from getAccessibleSurveys is sorted on column
	 * 0 and built with type 3.
	 */
	private void loadQuestionLibraryTable(ResourceForm actionForm, HttpServletRequest request) {
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		
		ArrayList libraryList = ResourceManager.getInstance().getAccessibleSurveys(user, 1);
		Utilities.sortList(libraryList, 0);			
		actionForm.setResourceTable(TableListGenerator.getInviteeListTable(user, libraryList, QUESTION_LIBRARY_RESOURCE_TYPE));

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.questionLibraries", language));
	}
	
	/**
	 * Same pattern for invitee lists, built with type 2.
	 */
	private void loadInviteeListTable(ResourceForm actionForm, HttpServletRequest request) {
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		
		ArrayList inviteeList = ResourceManager.getInstance().getInviteeLists(user, 1);
		Utilities.sortList(inviteeList, 0);			
		actionForm.setResourceTable(TableListGenerator.getInviteeListTable(user, inviteeList, INVITEE_LIST_RESOURCE_TYPE));

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.inviteeLists", language));
	}
	
	/**
	 * Same pattern for footers, built with type 5.
	 */
	private void loadFooterTable(ResourceForm actionForm, HttpServletRequest request) {
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		
		ArrayList footerList = ResourceManager.getInstance().getFooterList(user, 1);
		Utilities.sortList(footerList, 0);			
		actionForm.setResourceTable(TableListGenerator.getInviteeListTable(user, footerList, FOOTER_RESOURCE_TYPE));

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.footers", language));
	}
	
	/**
	 * Same pattern for headers, built with type 4.
	 */
	private void loadHeaderTable(ResourceForm actionForm, HttpServletRequest request) {
		User2 user = ActionUtil.getUser(request);
		String language = user.getPreferences().getLanguage();
		
		ArrayList headerList = ResourceManager.getInstance().getHeaderList(user, 1);
		Utilities.sortList(headerList, 0);			
		actionForm.setResourceTable(TableListGenerator.getInviteeListTable(user, headerList, HEADER_RESOURCE_TYPE));

		actionForm.setResourceNameTitle(Utilities.getMessage("resources.headers", language));
	}

	/**
	 * Fills the form for a file list of type 6 to 9: which tab, the file table, page size, the
	 * preselected file and its preview data, and the copy and insert options. It reads
	 * fileListType, selectedFile, copyToPosition and insertImage from the request, and it needs
	 * the form's table id already set.
	 */
	private void loadFileListTable(ResourceForm actionForm, HttpServletRequest request, int resourceType) {
		User2 user = ActionUtil.getUser(request);
		actionForm.setResourceType(resourceType);
		
		String fileListTypeParam = request.getParameter("fileListType");
		// A parameter that is absent, empty or not a number leaves 1, so the user's own files are
		// the default list.
		int fileListType = 1;  // 1 = user files, 2 = common files
		if (!Utilities.isNullOrEmpty(fileListTypeParam)) {
			try {
				fileListType = Integer.parseInt(fileListTypeParam);
			} catch (NumberFormatException e) {}
		}
		
		UploadedFile2[] files = null;
		boolean deletable = false;
		// Any value other than 1 or 2 leaves files null, deletable false and the form's
		// fileListType unchanged.
		switch (fileListType) {
			case 1:
				actionForm.setFileListType(1);
				files = getUserFiles(resourceType, user.getUserId());
				// Files in the user's own list are always marked deletable.
				deletable = true;
				break;
			case 2:
				actionForm.setFileListType(2);
				files = getCommonFiles(resourceType);
				// Common files are deletable only for superusers, in line with the superuser
				// bypass in deleteResource.
				if (isSuperUser(user)) {
					deletable = true;
				}
				break;
			default:
				break;
		}

		// files may be null here when the list type or resource type is not matched. The last flag
		// is true only for images.
		TableBean tableBean = TableListGenerator.getReusableFileResources(user, files, resourceType, 
												deletable, resourceType==IMAGE_RESOURCE_TYPE);
		// The same ROWS_PER_PAGE value is used for the page number below, so the saved page
		// matches the rows shown.
		actionForm.setRowsDisplayed(ROWS_PER_PAGE);
		
		String selectedFile = request.getParameter("selectedFile");
		actionForm.setSelectedFile(selectedFile);
		if (!Utilities.isNullOrEmpty(selectedFile)) {
			// find index of the selected file
			int index = tableBean.indexOfParameterValue(selectedFile, 1);
			if (index > -1) {
				actionForm.setSelectedFileIndex("" + index);
				// find out what page the file resides in
				int pageNr = ((index / ROWS_PER_PAGE) + 1);
				// set actionForm data in session so correct page is displayed when returning to action
				HttpSession session = request.getSession();
				String tableId = actionForm.getTableId();
				// For table id imageResources1, the map is stored under s_imageResources1 and the
				// page under imageResources1_p, wrapped in a one-element String array.
				String paramSessionKey = "s_" + tableId;
				String tablePageSessionKey = tableId + "_" + "p"; 
				// An existing map is reused, so other saved entries for this table are kept and
				// only the page entry is replaced.
				HashMap sessionParams = (HashMap)session.getAttribute(paramSessionKey);
				if (sessionParams == null) {
					sessionParams = new HashMap();
				}
				sessionParams.put(tablePageSessionKey, new String[] {"" + pageNr});
				// Stored back every time, so that a newly created map actually reaches the
				// session.
				session.setAttribute(paramSessionKey, sessionParams);

				// Row parameters 1, 4 and 5 hold the preview location, width and height that the
				// form exposes for the selected file.
				TableRowBean rowBean = (TableRowBean)tableBean.get(index);
				actionForm.setSelectedPreviewLocation(rowBean.getParameter1());
				actionForm.setSelectedPreviewWidth(rowBean.getParameter4());
				actionForm.setSelectedPreviewHeight(rowBean.getParameter5());
			}
		}
		actionForm.setResourceTable(tableBean);
		
		String copyToPositionParam = request.getParameter("copyToPosition");
		// Stays -1 when the parameter is absent or not a number.
		int copyToPosition = -1;
		if (!Utilities.isNullOrEmpty(copyToPositionParam)) {
			try {
				copyToPosition = Integer.parseInt(copyToPositionParam);
			} catch (NumberFormatException e) {}
		}
		actionForm.setCopyToPosition(copyToPosition);
		String insertImage = request.getParameter("insertImage");
		// A missing parameter leaves the form's current value. Any non-null text other than
		// exactly true sets false.
		if (insertImage != null) {
			actionForm.setInsertImage(insertImage.equals("true") ? true : false);
		}		
	}
	
	/**
	 * Maps a file type to FileManager's listing of the common files. Types other than 6 to 9 give
	 * null.
	 */
	private UploadedFile2[] getCommonFiles(int resourceType) {
		UploadedFile2[] files;
		switch (resourceType) {
			case CSS_RESOURCE_TYPE:
				files = FileManager.listCommonCssFiles();
				break;
			case IMAGE_RESOURCE_TYPE:
				files = FileManager.listCommonImageFiles();
				break;
			case TEMPLATE_RESOURCE_TYPE:
				files = FileManager.listCommonTemplateFiles();
				break;
			case 9:
				files = FileManager.listCommonUploadedFiles();
				break;
			default:
				files = null;
		}
		return files;
	}
	
	/**
	 * Same mapping for one user's files, selected by the user id. Other types give null.
	 */
	private UploadedFile2[] getUserFiles(int resourceType, long userId) {
		UploadedFile2[] files;
		switch (resourceType) {
			case CSS_RESOURCE_TYPE:
				files = FileManager.listCssFiles(userId);
				break;
			case IMAGE_RESOURCE_TYPE:
				files = FileManager.listImageFiles(userId);
				break;
			case TEMPLATE_RESOURCE_TYPE:
				files = FileManager.listTemplateFiles(userId);
				break;
			case 9:
				files = FileManager.listUploadedFiles(userId);
				break;
			default:
				files = null;
		}
		return files;
	}


	/**
	 * Sets the page header, layout flag, context guide, action menu, crumbs and recent-item entry
	 * for one screen index. The indexes are -1 for the summary and 0 to 8 for the lists, in this
	 * order: dropdown, invitee list, question library, header, footer, CSS, image, template, file.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm actionForm, HttpServletRequest request, 
										  HttpServletResponse response, int screen) {
		ResourceForm resourceForm = (ResourceForm)actionForm;
		String language = ActionUtil.getUser(request).getPreferences().getLanguage();
		
		// Every resources screen shares this icon and title key.
		setPageAttributes(actionForm, "images/big/resources_48_48.png", "resources.title", "");
		
		String isSimpleLayout = request.getParameter("isSimpleLayout");
		// Only the exact text true, after trimming, sets the flag. Nothing here sets it to false,
		// so an earlier value is kept otherwise.
		if (!Utilities.isNullOrEmpty(isSimpleLayout) && isSimpleLayout.trim().equals("true")) {
			resourceForm.setIsSimpleLayout(true);
		}
		
		switch (screen) {
			// The summary screen sets no action name and uses the two-argument crumb call.
			case -1:
				setContextGuide(mapping, actionForm, request, -1, "resource", (String[][])null);
				setActionMenu(mapping, actionForm, request, "resources", (String[][])null);
				// List screens add a third crumb value from 1 to 9 that does not follow screen
				// order. Dropdown uses 1, header 2, footer 3, question library 4, invitee list 5,
				// CSS 6, image 7, template 8 and file 9.
				setCrumbs(mapping, actionForm, request, -1, 6);
				String[][] parameters = {{"action", 		"viewResources"}};
				// The recent-item link points back to resource_do with the action that rebuilds
				// this page.
				setRecentItem(mapping, request, "images/medium/box_content/resources_16_16.gif", Utilities.getMessage("resources.title", language), "resource_do", parameters);
				break;
			case 0:
				setContextGuide(mapping, actionForm, request, -1, "resourceDropdown", (String[][])null);
				setActionMenu(mapping, actionForm, request, "dropdowns", (String[][])null);
				// The action name recorded on the form is the same one used in this screen's
				// recent-item link.
				resourceForm.setAction("viewDropdownResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 1);
				parameters = new String[][] {{"action", "viewDropdownResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/dropdown_16_16.gif", Utilities.getMessage("resources.dropdowns", language), "resource_do", parameters);
				break;
			case 1:
				setContextGuide(mapping, actionForm, request, -1, "resourceInviteeList", (String[][])null);
				setActionMenu(mapping, actionForm, request, "inviteeLists", (String[][])null);
				resourceForm.setAction("viewInviteeListResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 5);
				parameters = new String[][] {{"action", "viewInviteeListResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/invitee_list_16_16.gif", Utilities.getMessage("resources.inviteeLists", language), "resource_do", parameters);
				break;
			case 2:
				setContextGuide(mapping, actionForm, request, -1, "resourceQuestionLibrary", (String[][])null);
				setActionMenu(mapping, actionForm, request, "questionLibraries", (String[][])null);
				resourceForm.setAction("viewQuestionLibraryResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 4);
				parameters = new String[][] {{"action", "viewQuestionLibraryResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/question_library_16_16.gif", Utilities.getMessage("resources.questionLibraries", language), "resource_do", parameters);
				break;
			case 3:
				setContextGuide(mapping, actionForm, request, -1, "resourceHeader", (String[][])null);
				setActionMenu(mapping, actionForm, request, "headers", (String[][])null);
				resourceForm.setAction("viewHeaderResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 2);
				parameters = new String[][] {{"action", "viewHeaderResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/header_footer_16_16.gif", Utilities.getMessage("resources.headers", language), "resource_do", parameters);
				break;
			case 4:
				setContextGuide(mapping, actionForm, request, -1, "resourceFooter", (String[][])null);
				setActionMenu(mapping, actionForm, request, "footers", (String[][])null);
				resourceForm.setAction("viewFooterResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 3);
				parameters = new String[][] {{"action", "viewFooterResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/header_footer_16_16.gif", Utilities.getMessage("resources.footers", language), "resource_do", parameters);
				break;
			case 5:
				setContextGuide(mapping, actionForm, request, -1, "resourceCssFile", (String[][])null);
				// The CSS, image, template and file screens all use the resources action menu
				// rather than a menu of their own.
				setActionMenu(mapping, actionForm, request, "resources", (String[][])null);
				resourceForm.setAction("viewCSSResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 6);
				parameters = new String[][] {{"action", "viewCSSResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/css_file_16_16.gif", Utilities.getMessage("resources.cssFiles", language), "resource_do", parameters);
				break;
			case 6:
				setContextGuide(mapping, actionForm, request, -1, "resourceImage", (String[][])null);
				setActionMenu(mapping, actionForm, request, "resources", (String[][])null);
				resourceForm.setAction("viewImageResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 7);
				parameters = new String[][] {{"action", "viewImageResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/image_16_16.gif", Utilities.getMessage("resources.images", language), "resource_do", parameters);
				break;
			case 7:
				setContextGuide(mapping, actionForm, request, -1, "resourceTemplate", (String[][])null);
				setActionMenu(mapping, actionForm, request, "resources", (String[][])null);
				resourceForm.setAction("viewTemplateResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 8);
				parameters = new String[][] {{"action", "viewTemplateResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/template_file_16_16.gif", Utilities.getMessage("resources.templates", language), "resource_do", parameters);
				break;
			case 8:
				setContextGuide(mapping, actionForm, request, -1, "resourceFile", (String[][])null);
				setActionMenu(mapping, actionForm, request, "resources", (String[][])null);
				resourceForm.setAction("viewFileResources");
				setCrumbs(mapping, actionForm, request, -1, 6, 9);
				parameters = new String[][] {{"action", "viewFileResources"}};
				setRecentItem(mapping, request, "images/medium/box_content/file_16_16.gif", Utilities.getMessage("resources.files", language), "resource_do", parameters);
				break;
			// Any other index sets only the header and the layout flag, leaving guide, menu,
			// crumbs and recent item unset.
			default:
				break;
		}		
	}
}
