/*
 * Handles the admin requests that add, edit and delete stored resource files, and redirects back
 * to the file list afterwards. execute runs first on every request: it parses the resource type
 * and list type from the request, records whether the user has system access, and then lets the
 * base class dispatch to one of the public methods. Each public method checks access and then
 * switches on the resource type (6 to 9) to a private helper. View helpers set localized labels,
 * call populateSuperForm with a page number and forward to a pair of page names. Save and update
 * helpers validate first; on errors they redisplay that same page pair with messages, otherwise
 * they write through FileStorage and redirect. The FileForm carries all per-request state,
 * including the preview selection values that every redirect echoes back.
 */
package com.bridalix.survey.view.admin.resource;

import strings.StringTable;

import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.Option;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.FileTypeChecker;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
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
 * Declares no instance fields, so nothing is shared between requests except through the FileForm.
 * The logger, the access check, the user label and the forwarding and redirect helpers are
 * inherited from AdminDispatchAction.
 */
public class FileAction extends AdminDispatchAction {
    
    private static final String CSS_FILE_ADD_FORWARD = "cssFileAdd";
    private static final String CSS_FILE_ADD_SIMPLE_FORWARD = "cssFileAddSimple";
    private static final String CSS_FILE_EDIT_FORWARD = "cssFileEdit";
    private static final String CSS_FILE_EDIT_SIMPLE_FORWARD = "cssFileEditSimple";
    private static final String IMAGE_ADD_FORWARD = "imageAdd";
    private static final String IMAGE_ADD_SIMPLE_FORWARD = "imageAddSimple";
    private static final String TEMPLATE_ADD_FORWARD = "templateAdd";
    private static final String TEMPLATE_ADD_SIMPLE_FORWARD = "templateAddSimple";
    private static final String TEMPLATE_EDIT_FORWARD ="templateEdit";
    private static final String TEMPLATE_EDIT_SIMPLE_FORWARD = "templateEditSimple";
    private static final String FILE_ADD_FORWARD = "fileAdd";
    private static final String FILE_ADD_SIMPLE_FORWARD = "fileAddSimple";
    
    /**
     * Page numbers understood only by populateSuperForm's switch. Each one selects the context
     * guide, page header, breadcrumb index and recent item for a page. The view helper and the
     * save or update helper that redisplays the same page pass the same number, so an error view
     * gets the same header and breadcrumbs as the first view. A value outside 1 to 6 matches no
     * case, and only the page actions are loaded.
     */
    private static final int CSS_ADD_PAGE = 1;
    private static final int CSS_EDIT_PAGE = 2;
    private static final int CSS_EDIT_SIMPLE_PAGE = 3;
    private static final int IMAGE_ADD_PAGE = 4;
    private static final int IMAGE_EDIT_PAGE = 5;
    private static final int TEMPLATE_ADD_PAGE = 6;

    /**
     * Fallback target used by the base dispatcher, by execute when the resource type is missing,
     * and by every switch default here. Any unknown or incomplete request therefore ends in a
     * redirect to the file list.
     */
    public ActionForward unspecified(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        return forwardToFileList(mapping, form, request, response);
    }
    
    /**
     * Runs before any dispatched method and fills in the FileForm fields those methods rely on:
     * resource type, list type and the super-user flag.
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        FileForm fileForm = (FileForm) form;
        String resourceType = request.getParameter(StringTable.getString(410985));
        // Without a resource type the request never reaches super.execute, so no dispatch method
        // runs. The redirect to the list uses whatever resource type the form already held.
        if (Utilities.isNullOrEmpty(resourceType)) {
            logger.debug(new StringBuffer()
                .append(StringTable.getString(461850))
                .append(buildUserLabel(user))
                .append(StringTable.getString(461873)).toString()
            );
            return unspecified(mapping, fileForm, request, response);
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric value. That exception
        // leaves execute before any dispatch happens.
        fileForm.setResourceType(Integer.parseInt(resourceType));
        // Must come before super.execute, because the dispatched methods compare getFileListType()
        // against 2 to decide on system access.
        loadFileListType(request, fileForm);
        // Recomputed on every request, so the flag always reflects the current user's rights and
        // never a value posted from the page.
        fileForm.setIsSuperUser(hasSystemAccess(user));
        // Passes the original form on to the base class. It is the same object as fileForm, so the
        // fields set above are visible to the dispatched method.
        return super.execute(mapping, form, request, response);
    }
    
    /**
     * Forwards to the file add form appropriate to fileForm's resourceType
     */
    public ActionForward viewAddFileResource(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        // Shows the add page for the resource type set in execute. This method only prepares the
        // form; the upload itself is posted to addFileResource.
        FileForm fileForm = (FileForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // Copies the preview and selection values from the request into the form, so that the
        // later save redirect can carry them back to the list.
        loadSelectionParameters(request, fileForm);
        // List type 2 is what the save helpers pass to FileStorage as the system-file flag. A user
        // without system access is not refused here; the request is quietly downgraded to list
        // type 1 and logged. For example, such a user asking for type 2 gets the ordinary add page
        // with list type 1.
        if (fileForm.getFileListType() == 2 && !hasSystemAccess(user)) {
            logger.info(new StringBuffer()
                .append(buildUserLabel(user))
                .append(StringTable.getString(461708))
                .append(fileForm.getResourceType())
                .append(StringTable.getString(461756)).toString()
            );
            fileForm.setFileListType(1);
        }
        // Turns on the page's confirm-on-exit flag for both the add page and the edit page.
        fileForm.setConfirmExit(true);
        // Type 6 goes to forwardCssAddSimple, 7 to forwardCssEdit, 8 to forwardCssEditSimple and 9
        // to forwardImageAdd. addFileResource routes the same four numbers to the save helpers
        // whose error paths show these same pages again. Any other number goes back to the list.
        switch (fileForm.getResourceType()) {
            case 6:
                return forwardCssAddSimple(mapping, fileForm, request, response);
            case 7:
                return forwardCssEdit(mapping, fileForm, request, response);
            case 8:
                return forwardCssEditSimple(mapping, fileForm, request, response);
            case 9:
                return forwardImageAdd(mapping, fileForm, request, response);
            default:
                logger.debug(new StringBuffer()
                        .append(StringTable.getString(461815))
                        .append(buildUserLabel(user))
                        .append(StringTable.getString(461661))
                        .append(fileForm.getResourceType())
                        .append(StringTable.getString(455710)).toString()
                );
                return unspecified(mapping, fileForm, request, response);
        }
    }
    
    /**
     * Forwards to the appropriate edit file page depending on the FileForm's resourceType
     */
    public ActionForward viewEditFileResource(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        // Loads an existing file's text into the form and shows the edit page. editFileResource
        // later posts the edited text back.
        FileForm fileForm = (FileForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The name and path are stored on the form so that the edit page posts them back.
        // editFileResource and the update helpers read the path from the form, not from the
        // request.
        String fileName = request.getParameter(StringTable.getString(455098));
        fileForm.setFileName(fileName);
        String filePath = request.getParameter(StringTable.getString(455111));
        fileForm.setFilePath(filePath);
        loadSelectionParameters(request, fileForm);
        // Unlike the add flow, a denied edit is not downgraded to list type 1 but sent to
        // forwardTertiary. Access is needed both for list type 2 and for any path that
        // FileStorage.containsMarker flags. The check runs before readText, so a denied user never
        // has the file read.
        if ((fileForm.getFileListType() == 2 || FileStorage.containsMarker(filePath))
                && !hasSystemAccess(user)) {
            logger.warn(new StringBuffer()
                .append(StringTable.getString(461252))
                .append(buildUserLabel(user))
                .append(StringTable.getString(461423))
                .append(filePath)
                .append(StringTable.getString(461310)).toString()
            );
            return forwardTertiary(mapping, request, response, fileForm);
        }
        // The Option is built from the request's name and path with true as the third argument,
        // the same way the delete and update paths build it. Whatever readText returns is stored
        // as a string in the form for editing.
        Option fileOption = new Option(fileName, filePath, true);
        Object content = FileStorage.readText(fileOption);
        fileForm.setFileContent(content.toString());
        fileForm.setConfirmExit(true);
        // Only types 6 and 8 have edit pages: 6 opens forwardEditFile and 8 opens
        // forwardImageEdit. Types 7 and 9, and any other number, go back to the list after a debug
        // log.
        switch (fileForm.getResourceType()) {
            case 6:
                return forwardEditFile(mapping, fileForm, request, response);
            case 8:
                return forwardImageEdit(mapping, fileForm, request, response);
            default:
                logger.debug(
                    new StringBuffer()
                        .append(StringTable.getString(461252))
                        .append(buildUserLabel(user))
                        .append(StringTable.getString(461443))
                        .append(fileForm.getResourceType())
                        .append(StringTable.getString(455710)).toString()
                );
                return unspecified(mapping, fileForm, request, response);
        }
    }
    
    /**
     * Posted from the add pages. It sends the upload to the save helper for the form's resource
     * type.
     */
    public ActionForward addFileResource(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        FileForm fileForm = (FileForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The list type was parsed again from this request in execute, so the downgrade done in
        // viewAddFileResource has to be repeated at submit time. Without it, a posted list type of
        // 2 would reach the save helpers as a system-file request.
        if (fileForm.getFileListType() == 2 && !hasSystemAccess(user)) {
            logger.debug(
                    new StringBuffer()
                        .append(StringTable.getString(461507))
                        .append(buildUserLabel(user))
                        .append(StringTable.getString(461538))
                        .append(fileForm.getResourceType())
                        .append(StringTable.getString(461587)).toString()
            );
            fileForm.setFileListType(1);
        }
        logger.debug(
                new StringBuffer()
                    .append(StringTable.getString(461507))
                    .append(buildUserLabel(user))
                    .append(StringTable.getString(461637))
                    .append(fileForm.getFileName())
                    .append(StringTable.getString(185736)).toString()
                );
        // Types 6, 7, 8 and 9 map to saveTemplateFile, saveReportFile, savePollFile and
        // saveReportsFileAction. Each of these validates the upload before it stores anything.
        switch (fileForm.getResourceType()) {
            case 6:
                return saveTemplateFile(mapping, fileForm, request, response);
            case 7:
                return saveReportFile(mapping, fileForm, request, response);
            case 8:
                return savePollFile(mapping, fileForm, request, response);
            case 9:
                return saveReportsFileAction(mapping, fileForm, request, response);
            default:
                logger.debug(
                        new StringBuffer()
                            .append(StringTable.getString(461507))
                            .append(buildUserLabel(user))
                            .append(StringTable.getString(461661))
                            .append(fileForm.getResourceType())
                            .append(StringTable.getString(455710)).toString()
                        );
                return unspecified(mapping, fileForm, request, response);
        }
    }
    
    /**
     * Depending on the FileForm's resourceType, updates the content of an existing file.
     */
    public ActionForward editFileResource(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        // Posted from the edit pages. It writes the edited content back over the existing file.
        FileForm fileForm = (FileForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The path checked here is the one posted back in the form, not the one checked in
        // viewEditFileResource. The posted value could differ, so the same access rule is applied
        // again before anything is written.
        if ((fileForm.getFileListType() == 2 || FileStorage.containsMarker(fileForm.getFilePath()))
                && !hasSystemAccess(user)) {
            logger.warn(
                new StringBuffer()
                    .append(StringTable.getString(461391))
                    .append(buildUserLabel(user))
                    .append(StringTable.getString(461423))
                    .append(fileForm.getFilePath())
                    .append(StringTable.getString(461310)).toString()
            );
            return forwardTertiary(mapping, request, response, fileForm);
        }
        // Mirrors viewEditFileResource's switch: type 6 goes to updateTemplateFile and type 8 goes
        // to updatePollFile. Any other type writes nothing and returns to the list.
        switch (fileForm.getResourceType()) {
            case 6:
                return updateTemplateFile(mapping, fileForm, request, response);
            case 8:
                return updatePollFile(mapping, fileForm, request, response);
            default:
                logger.debug(
                        new StringBuffer()
                            .append(StringTable.getString(461391))
                            .append(buildUserLabel(user))
                            .append(StringTable.getString(461443))
                            .append(fileForm.getResourceType())
                            .append(StringTable.getString(455710)).toString()
                        );
                return unspecified(mapping, fileForm, request, response);
        }
    }
    
    /**
     * Deletes the named file and then returns to the file list in its current state.
     */
    public ActionForward deleteFile(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        FileForm fileForm = (FileForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        String deleteName = request.getParameter(StringTable.getString(455098));
        String deletePath = request.getParameter(StringTable.getString(455111));
        // Here access is checked only for paths that FileStorage.containsMarker flags. A denied
        // request goes to forwardTertiary before anything is deleted.
        if (FileStorage.containsMarker(deletePath) && !hasSystemAccess(user)) {
            logger.warn(
                new StringBuffer()
                    .append(StringTable.getString(461252))
                    .append(buildUserLabel(user))
                    .append(StringTable.getString(461288))
                    .append(deletePath)
                    .append(StringTable.getString(461310)).toString()
            );
            return forwardTertiary(mapping, request, response, fileForm);
        }
        logger.debug(
                new StringBuffer()
                    .append(StringTable.getString(461338))
                    .append(buildUserLabel(user))
                    .append(StringTable.getString(461364))
                    .append(deletePath)
                    .append(StringTable.getString(185736)).toString()
                );
        FileStorage.deleteFile(new Option(deleteName, deletePath, true));
        // When the deleted file is the one selected for preview, the selection is cleared so that
        // the redirect does not point the list back at a removed file. Otherwise the selection is
        // kept.
        if (deletePath.equals(fileForm.getSelectedPreviewLocation())) {
            clearSelection(fileForm);
        }
        // Reads the same request parameter that execute already parsed, so the resource type stays
        // the same for a well-formed request.
        fileForm.setResourceType(
                Integer.parseInt(request.getParameter(StringTable.getString(410985)))
            );
        return forwardToFileList(mapping, form, request, response);
    }
    
    /**
     * Reloads the page listing all of the current files.
     */
    private ActionForward forwardToFileList(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        FileForm fileForm = (FileForm) form;
        String[][] redirectProperties = new String[][] {
                {StringTable.getString(256486), StringTable.getString(460024)},
                {StringTable.getString(410985), fileForm.getResourceType() + ""},
                {StringTable.getString(455010), fileForm.getFileListType() + ""},
                {StringTable.getString(386316), fileForm.getIsSimpleLayout() + ""},
                {StringTable.getString(455124), fileForm.getSelectedPreviewLocation()},
                {StringTable.getString(455148), fileForm.getSelectedPreviewHeight()},
                {StringTable.getString(455170), fileForm.getSelectedPreviewWidth()},
                {StringTable.getString(455191), fileForm.getSelectedRadioId()},
                {StringTable.getString(455039), fileForm.getCopyToPosition()},
                {StringTable.getString(455054), fileForm.getInsertImage()},
        };
        return createRedirect(
                mapping, 
                request,
                StringTable.getString(404953),
                redirectProperties
        );
    }
    
    /**
     * Builds the add page used for resource type 6. The tab titles and upload labels are localized
     * to the current user's language. saveTemplateFile's error path reuses the same two page
     * names, so a rejected upload shows this page again.
     */
    private ActionForward forwardCssAddSimple(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(461159)).toString()
        );
        form.setTab1Title(Utilities.getLocalizedString(
                StringTable.getString(456211),
                language
        ));
        form.setTab2Title(Utilities.getLocalizedString(
                StringTable.getString(456238),
                language
        ));
        form.setFileToUploadLabel(Utilities.getLocalizedString(
                StringTable.getString(461194),
                language
        ));
        form.setNewNameLabel(Utilities.getLocalizedString(
                StringTable.getString(461223),
                language
        ));
        // Must run before forwardByLayout so that the header, breadcrumbs and guide for
        // CSS_ADD_PAGE are on the form when the page renders.
        populateSuperForm(mapping, form, request, response, CSS_ADD_PAGE);
        return forwardByLayout(
                mapping,
                form,
                request,
                StringTable.getString(460585),
                StringTable.getString(460596)
        );
    }
    
    /**
     * Builds the add page used for resource type 7, with its own label keys and CSS_EDIT_PAGE.
     * saveReportFile's error path uses the same page names and page number.
     */
    private ActionForward forwardCssEdit(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(461036)).toString()
        );
        form.setTab1Title(Utilities.getLocalizedString(
                StringTable.getString(456110),
                language
        ));
        form.setTab2Title(Utilities.getLocalizedString(
                StringTable.getString(456135),
                language
        ));
        form.setFileToUploadLabel(Utilities.getLocalizedString(
                StringTable.getString(461073),
                language
        ));
        form.setNewNameLabel(Utilities.getLocalizedString(
                StringTable.getString(461104),
                language
        ));
        populateSuperForm(mapping, form, request, response, CSS_EDIT_PAGE);
        return forwardByLayout(
                mapping,
                form,
                request,
                StringTable.getString(461135),
                StringTable.getString(461144)
        );
    }
    
    /**
     * Builds the add page used for resource type 8, with CSS_EDIT_SIMPLE_PAGE. savePollFile's
     * error path uses the same page names and page number.
     */
    private ActionForward forwardCssEditSimple(ActionMapping mapping, FileForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460898)).toString()
        );
        form.setTab1Title(Utilities.getLocalizedString(
            StringTable.getString(455999),
            language
        ));
        form.setTab2Title(Utilities.getLocalizedString(
            StringTable.getString(456027),
            language
        ));
        form.setFileToUploadLabel(Utilities.getLocalizedString(
            StringTable.getString(460938),
            language
        ));
        form.setNewNameLabel(Utilities.getLocalizedString(
            StringTable.getString(460972),
            language
        ));
        populateSuperForm(mapping, form, request, response, CSS_EDIT_SIMPLE_PAGE);
        return forwardByLayout(
            mapping,
            form,
            request,
            StringTable.getString(461006),
            StringTable.getString(461018)
        );
    }
    
    /**
     * Builds the add page used for resource type 9, with IMAGE_ADD_PAGE. saveReportsFileAction's
     * error path uses the same page names and page number.
     */
    private ActionForward forwardImageAdd(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460784)).toString()
        );
        form.setTab1Title(Utilities.getLocalizedString(
            StringTable.getString(455850),
            language
        ));
        form.setTab2Title(Utilities.getLocalizedString(
            StringTable.getString(455874),
            language
        ));
        form.setFileToUploadLabel(Utilities.getLocalizedString(
            StringTable.getString(460820),
            language
        ));
        form.setNewNameLabel(Utilities.getLocalizedString(
            StringTable.getString(460850),
            language
        ));
        populateSuperForm(mapping, form, request, response, IMAGE_ADD_PAGE);
        return forwardByLayout(
            mapping,
            form,
            request,
            StringTable.getString(460876),
            StringTable.getString(460884)
        );
    }
    
    /**
     * Builds the edit page used for resource type 6. It uses the same tab title keys as
     * forwardCssAddSimple. Only the tab titles are set, because no upload happens here.
     * IMAGE_EDIT_PAGE puts the file name into the header, and updateTemplateFile's error path
     * shows these page names again.
     */
    private ActionForward forwardEditFile(ActionMapping mapping, FileForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460748))
            .append(form.getFilePath())
            .append(StringTable.getString(185736)).toString()
        );
        form.setTab1Title(Utilities.getLocalizedString(
            StringTable.getString(456211),
            language
        ));
        form.setTab2Title(Utilities.getLocalizedString(
            StringTable.getString(456238),
            language
        ));
        populateSuperForm(mapping, form, request, response, IMAGE_EDIT_PAGE);
        return forwardByLayout(
            mapping,
            form,
            request,
            StringTable.getString(460527),
            StringTable.getString(460539)
        );
    }
    
    /**
     * Builds the edit page used for resource type 8. It uses the same tab title keys as
     * forwardCssEditSimple. The TEMPLATE_ADD_PAGE number also puts the file name into the header,
     * and updatePollFile's error path shows these page names again.
     */
    private ActionForward forwardImageEdit(ActionMapping mapping, FileForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460706))
            .append(form.getFilePath())
            .append(StringTable.getString(185736)).toString()
        );
        form.setTab1Title(Utilities.getLocalizedString(
            StringTable.getString(455999),
            language
        ));
        form.setTab2Title(Utilities.getLocalizedString(
            StringTable.getString(456027),
            language
        ));
        populateSuperForm(mapping, form, request, response, TEMPLATE_ADD_PAGE);
        return forwardByLayout(
            mapping,
            form,
            request,
            StringTable.getString(460462),
            StringTable.getString(460475)
        );
    }
    
    /**
     * Saves an upload for resource type 6. The order is fixed: validate first, and store only when
     * validateUpload returned no messages.
     */
    private ActionForward saveTemplateFile(ActionMapping mapping, FileForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages messages = validateUpload(user, form);
        if (hasAnyMessages(messages)) {
            // On errors the page has to be populated again before the redisplay, because the form
            // is being rendered again with the same page number as forwardCssAddSimple.
            populateSuperForm(mapping, form, request, response, CSS_ADD_PAGE);
            return forwardByLayoutWithMessages(
                mapping,
                form,
                request,
                StringTable.getString(460585),
                StringTable.getString(460596),
                null,
                messages
            );
        }
        // A typed file name takes precedence over the uploaded file's own name. For example, if
        // the name field is blank and "a.css" is uploaded, the target is "a.css". validateUpload
        // already ran its checks against this same effective name.
        FormFile fileToUpload = form.getUploadFile();
        InputStream fileInputStream = fileToUpload.getInputStream();
        String targetFileName = form.getFileName();
        if (Utilities.isNullOrEmpty(targetFileName)) {
            targetFileName = fileToUpload.getFileName();
        }
        // The last argument is the system-file flag. It can only be true for users who have system
        // access, because addFileResource downgrades list type 2 otherwise.
        FileStorage.saveTemplate(
                user,
                fileInputStream,
                targetFileName,
                form.getFileListType() == 2
            );
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460681))
            .append(targetFileName)
            .append(StringTable.getString(185736)).toString()
        );
        // Redirects through forwardAfterSave, which carries the target name in its signature; the
        // list URL it builds comes from the form's state.
        return forwardAfterSave(mapping, request, form, targetFileName);
    }
    
    /**
     * Saves an upload for resource type 7. It follows the same steps as saveTemplateFile, but
     * stores through FileStorage.saveReport and redisplays the forwardCssEdit page on error.
     */
    private ActionForward saveReportFile(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages messages = validateUpload(user, form);
        if (hasAnyMessages(messages)) {
            populateSuperForm(mapping, form, request, response, CSS_EDIT_PAGE);
            return forwardByLayoutWithMessages(
                mapping,
                form,
                request,
                StringTable.getString(461135),
                StringTable.getString(461144),
                null,
                messages
            );
        }
        FormFile fileToUpload = form.getUploadFile();
        InputStream fileInputStream = fileToUpload.getInputStream();
        // Same naming rule as the other save helpers: the typed name wins, and a blank one falls
        // back to the uploaded file's name.
        String targetFileName = form.getFileName();
        if (Utilities.isNullOrEmpty(targetFileName)) {
            targetFileName = fileToUpload.getFileName();
        }
        FileStorage.saveReport(
                user,
                fileInputStream,
                targetFileName,
                form.getFileListType() == 2
            );
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460659))
            .append(targetFileName)
            .append(StringTable.getString(185736)).toString()
        );
        return forwardAfterSave(mapping, request, form, targetFileName);
    }
    
    /**
     * Saves an upload for resource type 8. validateUpload has already required HTML content and
     * exactly two parts around the separator before FileStorage.savePoll runs.
     */
    private ActionForward savePollFile(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages messages = validateUpload(user, form);
        if (hasAnyMessages(messages)) {
            populateSuperForm(mapping, form, request, response, CSS_EDIT_SIMPLE_PAGE);
            return forwardByLayoutWithMessages(
                mapping,
                form,
                request,
                StringTable.getString(461006),
                StringTable.getString(461018),
                null,
                messages
            );
        }
        FormFile fileToUpload = form.getUploadFile();
        InputStream fileInputStream = fileToUpload.getInputStream();
        // Same naming rule as the other save helpers, so the name checked for existence during
        // validation is the name that gets stored.
        String targetFileName = form.getFileName();
        if (Utilities.isNullOrEmpty(targetFileName)) {
            targetFileName = fileToUpload.getFileName();
        }
        FileStorage.savePoll(
            user,
            fileInputStream,
            targetFileName,
            form.getFileListType() == 2
        );
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460634))
            .append(targetFileName)
            .append(StringTable.getString(185736)).toString()
        );
        return forwardAfterSave(mapping, request, form, targetFileName);
    }
    
    /**
     * Saves an upload for resource type 9. Its validation checks size, name and existence, but no
     * content type.
     */
    private ActionForward saveReportsFileAction(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages messages = validateUpload(user, form);
        if (hasAnyMessages(messages)) {
            populateSuperForm(mapping, form, request, response, IMAGE_ADD_PAGE);
            return forwardByLayoutWithMessages(
                mapping,
                form,
                request,
                StringTable.getString(460876),
                StringTable.getString(460884),
                null,
                messages
            );
        }
        FormFile fileToUpload = form.getUploadFile();
        InputStream fileInputStream = fileToUpload.getInputStream();
        // Same naming rule: the typed name, or otherwise the uploaded file's name.
        String targetFileName = form.getFileName();
        if (Utilities.isNullOrEmpty(targetFileName)) {
            targetFileName = fileToUpload.getFileName();
        }
        FileStorage.saveReportsFile(
            user,
            fileInputStream,
            targetFileName,
            form.getFileListType() == 2
        );
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460613))
            .append(targetFileName)
            .append(StringTable.getString(185736)).toString()
        );
        return forwardAfterSave(mapping, request, form, targetFileName);
    }
    
    /**
     * Writes edited content for resource type 6. validateFileContent has no rule for type 6 and
     * always returns no messages for it, so in practice this method always writes.
     */
    private ActionForward updateTemplateFile(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages messages = validateFileContent(user, form);
        if (hasAnyMessages(messages)) {
            populateSuperForm(mapping, form, request, response, IMAGE_EDIT_PAGE);
            return forwardByLayoutWithMessages(
                    mapping,
                    form,
                    request,
                    StringTable.getString(460527),
                    StringTable.getString(460539),
                    null,
                    messages
            );
        }
        String fileContent = form.getFileContent();
        // The Option is rebuilt from the name and path the edit page posted back. editFileResource
        // has already checked this path for access.
        Option fileOption = new Option(form.getFileName(), form.getFilePath(), true);
        FileStorage.writeFile(fileOption, fileContent);
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460557))
            .append(form.getFilePath())
            .append(StringTable.getString(185736)).toString()
        );
        // Uses forwardAfterUpload, which differs from forwardAfterSave only in the fixed value of
        // its second redirect pair.
        return forwardAfterUpload(mapping, request, form);
    }
    
    /**
     * Writes edited content for resource type 8. The content must still split into exactly two
     * parts around the separator, or the edit page is shown again with a message.
     */
    private ActionForward updatePollFile(
            ActionMapping mapping,
            FileForm form,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages messages = validateFileContent(user, form);
        if (hasAnyMessages(messages)) {
            populateSuperForm(mapping, form, request, response, TEMPLATE_ADD_PAGE);
            return forwardByLayoutWithMessages(
                mapping,
                form,
                request,
                StringTable.getString(460462),
                StringTable.getString(460475),
                null,
                messages
            );
        }
        String fileContent = form.getFileContent();
        Option fileOption = new Option(form.getFileName(), form.getFilePath(), true);
        FileStorage.writeFile(fileOption, fileContent);
        logger.info(new StringBuffer()
            .append(buildUserLabel(user))
            .append(StringTable.getString(460494))
            .append(form.getFilePath())
            .append(StringTable.getString(185736)).toString()
        );
        return forwardAfterUpload(mapping, request, form);
    }
    
    /**
     * Collects every problem with an upload into one ActionMessages object instead of stopping at
     * the first one. For example, an unsafe name and an empty file are both reported together. An
     * empty result means the caller may store the file.
     */
    private ActionMessages validateUpload(
        User user,
        FileForm form
    ) throws FileNotFoundException, IOException {
        ActionMessages messages = new ActionMessages();
        FormFile fileToUpload = form.getUploadFile();
        // The size, client file name and content type all come from the uploaded part. The content
        // type is passed to the FileTypeChecker checks along with the content itself.
        int fileSize = fileToUpload.getFileSize();
        String targetFileName = fileToUpload.getFileName();
        String fileType = fileToUpload.getContentType();
        boolean createSystemFile = form.getFileListType() == 2;
        String fileName = form.getFileName();
        // A typed name must pass FileStorage.isSafeName. Even when it fails, it still becomes the
        // effective name for the later checks, so all errors about it are collected in one pass.
        if (!Utilities.isNullOrEmpty(fileName)) {
            if (!FileStorage.isSafeName(fileName)) {
                addReversedMessage(
                    messages,
                    StringTable.getString(460129),
                    StringTable.getString(460168)
                );
            }
            targetFileName = fileName;
        }
        // Applies to the effective name, whether it was typed or taken from the upload.
        if (!Util.isAnsii(targetFileName)) {
            addReversedMessage(
                messages,
                StringTable.getString(460176),
                StringTable.getString(460168)
            );
        }
        boolean doOverwrite = form.getReplaceIfExists();
        // An empty file gets only this message. The size, type and existence checks below are
        // skipped for it.
        if (fileSize == 0) {
            addReversedMessage(
                messages,
                StringTable.getString(460216),
                StringTable.getString(460252)
            );
        } else {
            // The limit is 2000 * 1024 = 2,048,000 bytes; a file of 2,048,001 bytes is flagged. An
            // oversized file still goes through the type and existence checks, so it can collect
            // more than one message.
            if (fileSize > 2000 * 1024) {
                addPropertyMessage(
                    messages,
                    StringTable.getString(460263),
                    StringTable.getString(460299),
                    StringTable.getString(460252)
                );
            }
            // Each type checks content with a fresh getInputStream() and then checks whether the
            // name is taken. When the file already exists, the name counts as a conflict only if
            // the replace-if-exists option is off. Types outside 6 to 9 get no per-type checks.
            switch (form.getResourceType()) {
                case 6:
                    // For type 6 the content must pass isStylesheet. If it fails, the break skips
                    // the existence check, so a wrong type is reported without a name conflict.
                    if (!FileTypeChecker.getInstance().isStylesheet(
                    		fileToUpload.getInputStream(),
                    		fileType)) {
                        addReversedMessage(messages,
                            StringTable.getString(460307),
                            StringTable.getString(460252));
                        break;
                    }
                    if (FileStorage.templateFileExists(user, targetFileName, createSystemFile) &&
                        !doOverwrite) {
                        addPropertyMessage(
                            messages,
                            StringTable.getString(460345),
                            targetFileName,
                            StringTable.getString(460168)
                        );
                    }
                    break;
                case 7:
                    // Type 7 follows the same pattern as type 6, with isImageContent as the
                    // content check and reportFileExists as the existence check.
                    if (!FileTypeChecker.getInstance().isImageContent(
                    		fileToUpload.getInputStream(),
                    		fileType)) {
                        addReversedMessage(messages,
                            StringTable.getString(460379),
                            StringTable.getString(460252));
                        break;
                    }
                    if (FileStorage.reportFileExists(user, targetFileName, createSystemFile) &&
                        !doOverwrite) {
                        addPropertyMessage(
                            messages,
                            StringTable.getString(460345),
                            targetFileName,
                            StringTable.getString(460168)
                        );
                    }
                    break;
                case 8:
                    // For type 8 the existence check runs only when the content is HTML. The
                    // format check below runs either way.
                    if (!FileTypeChecker.getInstance().isHtmlContent(
                    		fileToUpload.getInputStream(),
                    		fileType)) {
                        addReversedMessage(messages,
                            StringTable.getString(460419),
                            StringTable.getString(460252)
                        );
                    } else if (FileStorage.pollFileExists(user, targetFileName, createSystemFile) &&
                        !doOverwrite) {
                        addPropertyMessage(
                            messages,
                            StringTable.getString(460345),
                            targetFileName,
                            StringTable.getString(460168)
                        );
                    }
                    // Reads the upload again through hasValidFormat, which requires exactly two
                    // parts around the separator. The message shows the separator HTML-encoded so
                    // that the page can display it.
                    if (!hasValidFormat(fileToUpload)) {
                        addPropertyMessage(
                            messages,
                            StringTable.getString(460076),
                            Util.htmlEncode(StringTable.getString(420220)),
                            StringTable.getString(460252)
                        );
                    }
                    break;
                case 9:
                    // Type 9 has no content-type check. Only an existing name without overwrite
                    // produces a message.
                    if (FileStorage.reportsFileExists(user, targetFileName, createSystemFile) &&
                        !doOverwrite) {
                        addPropertyMessage(
                            messages,
                            StringTable.getString(460345),
                            targetFileName,
                            StringTable.getString(460168)
                        );
                    }
                    break;
            }
        }
        return messages;
    }
    
    /**
     * Checks text submitted from an edit page, as opposed to an uploaded file. Only resource type
     * 8 has a rule. Every other type, including 6, gets an empty ActionMessages and passes.
     */
    private ActionMessages validateFileContent(
    		User user,
    		FileForm form
    ) {
        ActionMessages messages = new ActionMessages();
        String fileContent = null;
        switch (form.getResourceType()) {
            case 8:
                fileContent = form.getFileContent();
                // String.split treats the separator as a regular expression and drops trailing
                // empty strings. "A<sep>B" gives 2 parts and passes. "A<sep>B<sep>C" gives 3
                // parts, and "A<sep>" gives only 1 because the trailing empty part is dropped;
                // both fail.
                String[] splitContent = 
                    fileContent.split(StringTable.getString(420220));
                if (splitContent.length != 2) {
                    addPropertyMessage(
                        messages,
                        StringTable.getString(460076),
                        Util.htmlEncode(StringTable.getString(420220)),
                        StringTable.getString(460117)
                    );
                }
                break;
        }
        return messages;
    }

    /**
     * selectedFileListType is copied from the form's already-parsed list type. The other six
     * values come straight from the request and are null when the parameter is absent. These
     * fields are what forwardToFileList, forwardAfterSave and forwardAfterUpload send back.
     */
    private void loadSelectionParameters(HttpServletRequest request, FileForm form) {
        form.setSelectedFileListType(form.getFileListType() + "");
        form.setSelectedPreviewLocation(request.getParameter(StringTable.getString(455124)));
        form.setSelectedPreviewHeight(request.getParameter(StringTable.getString(455148)));
        form.setSelectedPreviewWidth(request.getParameter(StringTable.getString(455170)));
        form.setSelectedRadioId(request.getParameter(StringTable.getString(455191)));
        form.setCopyToPosition(request.getParameter(StringTable.getString(455039)));
        form.setInsertImage(request.getParameter(StringTable.getString(455054)));
    }

    /**
     * Defaults to 1. Any parseable integer is taken as it is, so "2" gives 2 and "3" gives 3. A
     * missing value gives 1, and a non-numeric one such as "x" is ignored and also leaves 1.
     */
    private void loadFileListType(HttpServletRequest request, FileForm form) {
        int fileListType = 1;
        String param = request.getParameter(StringTable.getString(455010));
        if (!Utilities.isNullOrEmpty(param)) {
            try {
                int val = Integer.parseInt(param);
                fileListType = val;
            } catch(NumberFormatException nfe) {
                // Fail silently
            }
        }
        form.setFileListType(fileListType);
    }

    /*
     * Read the file into a String,
     * split the string by the validating string
     * and return true if the string contains only
     * two parts
     */
    private boolean hasValidFormat(FormFile fileToUpload) {
        boolean hasValidFormat = false;
        try {
            InputStream fileInputStream = fileToUpload.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(fileInputStream));
            String str;
            String fileString = "";
            while ((str = in.readLine()) != null) {
                fileString = fileString.concat(str);
            }
            // Uses the same split rule as validateFileContent, so an uploaded file and edited text
            // are held to the same two-part format.
            String [] fileParts = fileString.split(StringTable.getString(420220));
            if (fileParts.length != 2) {
                hasValidFormat = false;
            } else {
                hasValidFormat = true;
            }
            if (in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    logger.warn(new StringBuffer()
                        .append(StringTable.getString(420176))
                        .append(Utilities.getStackTraceAsString(e)).toString());
                }
            }
        } catch(IOException ioe) {
        }
        return hasValidFormat;
    }

    /**
     * Clears only the five preview and radio selection fields. copyToPosition and insertImage are
     * kept and still go out in the list redirect.
     */
    private void clearSelection(FileForm fileForm) {
        fileForm.setSelectedFileListType(null);
        fileForm.setSelectedPreviewLocation(null);
        fileForm.setSelectedPreviewHeight(null);
        fileForm.setSelectedPreviewWidth(null);
        fileForm.setSelectedRadioId(null);
    }

    /**
     * First builds the list-page URL with Util.createUrl, using the same ten pairs as
     * forwardToFileList. It then redirects to a different path, passing that URL as a parameter
     * together with fixed values and the layout flag. The page that finally shows the list
     * therefore reopens it in the same state. targetFileName is not put into any pair.
     */
    private ActionForward forwardAfterSave(
            ActionMapping mapping,
            HttpServletRequest request,
            FileForm form,
            String targetFileName) {
        String[][] displayProperties = new String[][] {
                {StringTable.getString(256486), StringTable.getString(460024)},
                {StringTable.getString(410985), form.getResourceType() + ""},
                {StringTable.getString(455010), form.getFileListType() + ""},
                {StringTable.getString(386316), form.getIsSimpleLayout() + ""},
                {StringTable.getString(455124), form.getSelectedPreviewLocation()},
                {StringTable.getString(455148), form.getSelectedPreviewHeight()},
                {StringTable.getString(455170), form.getSelectedPreviewWidth()},
                {StringTable.getString(455191), form.getSelectedRadioId()},
                {StringTable.getString(455039), form.getCopyToPosition()},
                {StringTable.getString(455054), form.getInsertImage()},
        };
        String displayUrl = Util.createUrl(
                mapping,
                StringTable.getString(404953),
                displayProperties
        );
        // The display URL is passed as a value of the redirect rather than redirected to directly.
        // The second pair holds the fixed value that separates this method from
        // forwardAfterUpload.
        String[][] redirectProperties = new String[][] {
                {StringTable.getString(407563), displayUrl},
                {StringTable.getString(407576), StringTable.getString(460044)},
                {StringTable.getString(407617), StringTable.getString(407698)},
                {StringTable.getString(386316), form.getIsSimpleLayout() + ""},
        };
        return createRedirect(
                mapping,
                request,
                StringTable.getString(407642),
                redirectProperties
        );
    }
    
    /**
     * Same two-step redirect as forwardAfterSave, used after edited content is written. Only the
     * fixed value in the second redirect pair differs.
     */
    private ActionForward forwardAfterUpload(
            ActionMapping mapping,
            HttpServletRequest request,
            FileForm form) {
        String[][] displayProperties = new String[][] {
                {StringTable.getString(256486), StringTable.getString(460024)},
                {StringTable.getString(410985), form.getResourceType() + ""},
                {StringTable.getString(455010), form.getFileListType() + ""},
                {StringTable.getString(386316), form.getIsSimpleLayout() + ""},
                {StringTable.getString(455124), form.getSelectedPreviewLocation()},
                {StringTable.getString(455148), form.getSelectedPreviewHeight()},
                {StringTable.getString(455170), form.getSelectedPreviewWidth()},
                {StringTable.getString(455191), form.getSelectedRadioId()},
                {StringTable.getString(455039), form.getCopyToPosition()},
                {StringTable.getString(455054), form.getInsertImage()},
        };
        String displayUrl = Util.createUrl(
                mapping,
                StringTable.getString(404953),
                displayProperties
        );
        String[][] redirectProperties = new String[][] {
                {StringTable.getString(407563), displayUrl},
                {StringTable.getString(407576), StringTable.getString(407715)},
                {StringTable.getString(407617), StringTable.getString(407698)},
                {StringTable.getString(386316), form.getIsSimpleLayout() + ""},
        };
        return createRedirect(
                mapping,
                request,
                StringTable.getString(407642),
                redirectProperties
        );
    }
    
    /**
     * Declared with AdminActionForm but cast straight to FileForm, so it must only receive a
     * FileForm; any other form makes the cast throw ClassCastException. The page number decides
     * which guide, header, breadcrumbs and recent item get loaded.
     */
    protected void populateSuperForm(
            ActionMapping mapping,
            AdminActionForm form,
            HttpServletRequest request,
            HttpServletResponse response,
            int pageNumber
    ) throws Exception {
        FileForm fileForm = (FileForm) form;
        String language =
            AdminViewUtils.getCurrentUser(request).getUserInfo().getLanguage();
        // The simple-layout flag is only ever set to true here, and only when the trimmed
        // parameter equals a fixed value. It is never reset to false, so a flag that is already
        // true stays true.
        String isSimpleLayout = request.getParameter(StringTable.getString(386316));
        if (!Utilities.isNullOrEmpty(isSimpleLayout) &&
            isSimpleLayout.trim().equals(StringTable.getString(71044))) {
            ((FileForm) form).setIsSimpleLayout(true);
        }
        // Page actions come from one fixed key and are loaded for every page number, before the
        // per-page switch.
        loadPageActions(
                mapping,
                form,
                request,
                StringTable.getString(458398),
                null
        );
        // Each case loads the context guide, then the header, then breadcrumbs with the index
        // arguments -1, 6 and a per-page value, and then a recent item. All recent items point at
        // the same path with a single fixed property pair.
        switch (pageNumber) {
            case CSS_ADD_PAGE:
                loadContextGuideFor(
                        mapping,
                        form,
                        request,
                        -1,
                        StringTable.getString(459549),
                        null
                );
                setPageHeader(
                        form,
                        StringTable.getString(459571),
                        StringTable.getString(459608),
                        ""
                );
                loadBreadcrumbsWithIndex(
                        mapping,
                        form,
                        request,
                        -1,
                        6,
                        6
                );
                // This array is declared in the first case and only reassigned in the later ones.
                // That works because all cases share one switch scope.
                String[][] properties = new String[][] {
                        {StringTable.getString(256486), StringTable.getString(395555)}
                };
                pushRecentItem(
                        mapping,
                        request,
                        StringTable.getString(395572),
                        Utilities.getLocalizedString(StringTable.getString(395536), language),
                        StringTable.getString(404953),
                        properties
                );
                break;
            case CSS_EDIT_PAGE:
                loadContextGuideFor(
                        mapping,
                        form,
                        request,
                        -1,
                        StringTable.getString(459629),
                        null
                );
                setPageHeader(
                        form,
                        StringTable.getString(459649),
                        StringTable.getString(459683),
                        ""
                );
                loadBreadcrumbsWithIndex(
                        mapping,
                        form,
                        request,
                        -1,
                        6,
                        7
                );
                properties = new String[][] {
                        {StringTable.getString(256486), StringTable.getString(395634)}
                };
                pushRecentItem(
                        mapping,
                        request,
                        StringTable.getString(395653),
                        Utilities.getLocalizedString(StringTable.getString(395617), language),
                        StringTable.getString(404953),
                        properties
                );
                break;
            case CSS_EDIT_SIMPLE_PAGE:
                loadContextGuideFor(
                        mapping,
                        form,
                        request,
                        -1,
                        StringTable.getString(459706),
                        null
                );
                setPageHeader(
                        form,
                        StringTable.getString(459729),
                        StringTable.getString(459771),
                        ""
                );
                loadBreadcrumbsWithIndex(
                        mapping,
                        form,
                        request,
                        -1,
                        6,
                        8
                );
                properties = new String[][] {
                        {StringTable.getString(256486), StringTable.getString(395715)}
                };
                pushRecentItem(
                        mapping,
                        request,
                        StringTable.getString(395737),
                        Utilities.getLocalizedString(StringTable.getString(395695), language),
                        StringTable.getString(404953),
                        properties
                );
                break;
            case IMAGE_ADD_PAGE:
                loadContextGuideFor(
                        mapping,
                        form,
                        request,
                        -1,
                        StringTable.getString(459797),
                        null
                );
                setPageHeader(
                        form,
                        StringTable.getString(459816),
                        StringTable.getString(459849),
                        ""
                );
                loadBreadcrumbsWithIndex(
                        mapping,
                        form,
                        request,
                        -1,
                        6,
                        9
                );
                properties = new String[][] {
                        {StringTable.getString(256486), StringTable.getString(395803)}
                };
                pushRecentItem(
                        mapping,
                        request,
                        StringTable.getString(395821),
                        Utilities.getLocalizedString(StringTable.getString(395787), language),
                        StringTable.getString(404953),
                        properties
                );
                break;
            // Puts the file name into the header. It reuses CSS_ADD_PAGE's breadcrumb index 6 and
            // the same recent item keys and property.
            case IMAGE_EDIT_PAGE:
                loadContextGuideFor(
                        mapping,
                        form,
                        request,
                        -1,
                        StringTable.getString(459871),
                        null
                );
                setPageHeader(
                        form,
                        StringTable.getString(459891),
                        StringTable.getString(459921),
                        fileForm.getFileName()
                );
                loadBreadcrumbsWithIndex(mapping, form, request, -1, 6, 6);
                properties = new String[][] {
                        {StringTable.getString(256486), StringTable.getString(395555)}
                };
                pushRecentItem(
                        mapping,
                        request,
                        StringTable.getString(395572),
                        Utilities.getLocalizedString(StringTable.getString(395536), language),
                        StringTable.getString(404953),
                        properties
                );
                break;
            // Puts the file name into the header. It reuses CSS_EDIT_SIMPLE_PAGE's breadcrumb
            // index 8 and the same recent item keys and property.
            case TEMPLATE_ADD_PAGE:
                loadContextGuideFor(
                        mapping,
                        form,
                        request,
                        -1,
                        StringTable.getString(459944),
                        null
                );
                setPageHeader(
                        form,
                        StringTable.getString(459965),
                        StringTable.getString(460000),
                        fileForm.getFileName()
                );
                loadBreadcrumbsWithIndex(
                        mapping,
                        form,
                        request,
                        -1,
                        6,
                        8
                );
                properties = new String[][] {
                        {StringTable.getString(256486), StringTable.getString(395715)}
                };
                pushRecentItem(
                        mapping,
                        request,
                        StringTable.getString(395737),
                        Utilities.getLocalizedString(StringTable.getString(395695), language),
                        StringTable.getString(404953),
                        properties
                );
                break;
        }
    }
}
