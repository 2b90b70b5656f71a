/*
 * Serves admin screens that list a user's survey resources. These are an overview table, five
 * list-item tables (the views named for dropdowns, invitee lists, question library, header and
 * footer) and four file tables (CSS, images, templates, files). Each list view sets a table id on
 * the ResourceForm, fills its table, then calls populateSuperForm with a screen code to set the
 * header, guide, page actions, breadcrumbs and a recent item before forwarding. A numeric resource
 * type from the request (1 to 9) picks the view in viewResourcesByType and the redirect target in
 * viewResource and deleteResource. File views store the page of a selected preview row in a
 * session map keyed by the table id, and downloadFileResource streams a stored file after checking
 * its path against the user.
 */
package com.bridalix.survey.view.admin.resource;

import strings.StringTable;

import com.bridalix.survey.business.Option;
import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.FileTypeChecker;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.TableRowBean;
import com.bridalix.survey.view.util.Util;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Dispatch action whose public methods all take the Struts mapping, form, request and response.
 * Page views return a forward, redirects are built with createRedirect from name/value pairs, and
 * the download returns null after writing the response itself. The methods that use the form cast
 * it to ResourceForm, so any other form type fails with a ClassCastException.
 */
public class ResourceAction extends AdminDispatchAction {

    private static final String resourcesType = "resources";
    private static final String dropdownResourcesType = "dropdownResources";
    private static final String inviteeListResourcesType = "inviteeListResources";
    private static final String questionLibResourcesType = "questionLibResources";
    private static final String headerResourcesType = "headerResources";
    private static final String footerResourcesType = "footerResources";
    private static final String cssResourcesType = "cssResources";
    private static final String imageResourcesType = "imageResources";
    private static final String templateResourcesType = "templateResources";
    private static final String fileResourcesType = "fileResources";

    public static final String RESOURCES_SCREEN = "resources";
    public static final String RESOURCE_LIST_SCREEN = "resourceList";
    public static final String RESOURCE_LIST_SIMPLE_SCREEN = "resourceListSimple";
    public static final String RESOURCE_FILE_LIST_SCREEN = "resourceFileList";
    public static final String RESOURCE_FILE_LIST_SIMPLE_SCREEN = "resourceFileListSimple";

    private static final int TABLE_ID_CODE = 0;
    private static final int USER_ID_CODE = 1;
    private static final int USER_INFO_CODE = 2;
    private static final int INDEX_OF_PARAMETER_VALUE_CODE = 3;
    private static final int INFO_CODE = 4;
    private static final int IS_NULL_OR_EMPTY_CODE = 5;
    private static final int PARSE_INT_CODE = 6;
    private static final int POPULATE_SUPER_FORM_CODE = 7;
    private static final int PUT_CODE = 8;
    private static final int SET_ACTION_CODE = 10;

    /* Instance methods */

    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Delegates to the overview. viewResource, deleteResource and viewResourcesByType also
        // land here for a type they do not handle.
        return viewResources(mapping, form, request, response);
    }

    /**
     * The overview is the one view that builds its table directly with buildStatisticsTable
     * instead of a private load helper. It passes screen code -1, which is the only code that
     * makes populateSuperForm use plain rather than indexed breadcrumbs.
     */
    public ActionForward viewResources(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456659));

        // The same string-table entry serves as both the table id and the forward name used at the
        // end of this method.
        resourceForm.setTableId(StringTable.get(454732));
        resourceForm.setResourceTable(AdminTableBuilder.buildStatisticsTable(user));

        // Runs before the forward so the header, guide, page actions, breadcrumbs and recent item
        // are already on the form and request when the page renders.
        populateSuperForm(mapping, resourceForm, request, response, -1);

        return forwardTo(mapping, request, StringTable.get(454732));
    }

    /**
     * View Resource Details
     */
    public ActionForward viewResource(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);

        String name = request.getParameter(StringTable.get(73439));
        // Integer.parseInt throws NumberFormatException when the type parameter is missing or not
        // numeric. The exception is not caught here, so only a numeric type reaches the switch.
        int type = Integer.parseInt(request.getParameter(StringTable.get(410985)));

        String templateType = request.getParameter(StringTable.get(386316));

        String[][] params;

        // Types 1 to 5 each redirect to another action, passing a per-type first value, the
        // resource name under a per-type key, and the template type. Types 4 and 5 share both the
        // target and the name key and differ only in the first value. File types 6 to 9 have no
        // case here, so like any other number they are logged and fall through to the overview.
        switch (type) {
            case 1:
                params = new String[][]{{StringTable.get(256486), StringTable.get(405333)}, {StringTable.get(267311), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405321),
                        params);
            case 2:
                params = new String[][]{{StringTable.get(256486), StringTable.get(456596)}, {StringTable.get(453861), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(455433),
                        params);
            case 3:
                params = new String[][]{{StringTable.get(256486), StringTable.get(405158)}, {StringTable.get(405177), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405139),
                        params);
            case 4:
                params = new String[][]{{StringTable.get(256486), StringTable.get(405274)}, {StringTable.get(405259), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405228),
                        params);
            case 5:
                params = new String[][]{{StringTable.get(256486), StringTable.get(405244)}, {StringTable.get(405259), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405228),
                        params);
            default:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(456612) + type
                        + StringTable.get(455710));
        }

        // Reached only from the default branch, because every numbered case returns its redirect.
        return unspecified(mapping, form, request, response);
    }

    /**
     * View Dropdown Resources
     */
    public ActionForward viewDropdownResources(ActionMapping mapping,
                                               ActionForm form, HttpServletRequest request,
                                               HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // Logs the user label followed by a fixed string-table message, in the same pattern every
        // view uses.
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456539));

        resourceForm.setTableId(StringTable.get(456578));
        // Fills the form's table and its name column title. The table builder receives kind 1, the
        // same number that selects this view in viewResourcesByType.
        loadDropdownResources(resourceForm, request);

        // Screen codes are always one less than the request type. Dropdowns are type 1 and screen
        // 0, and files are type 9 and screen 8.
        populateSuperForm(mapping, resourceForm, request, response, 0);

        // populateSuperForm has already run, and it is the step that may set the form's
        // simple-layout flag from the template type parameter. The five list-item views share this
        // pair of forward names, while the four file views use a different pair.
        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(456322),
                StringTable.get(456335));
    }

    /**
     * View Question Library Resources
     */
    public ActionForward viewQuestionLibraryResources(ActionMapping mapping,
                                                      ActionForm form, HttpServletRequest request,
                                                      HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456471));

        resourceForm.setTableId(StringTable.get(456518));
        // Uses listAccessibleItems and table kind 3, matching request type 3.
        loadQuestionLibraryResources(resourceForm, request);

        // Screen 2 gives this view breadcrumb index 4 in populateSuperForm.
        populateSuperForm(mapping, resourceForm, request, response, 2);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(456322),
                StringTable.get(456335));
    }

    /**
     * View Invitee List Resources
     */
    public ActionForward viewInviteeListResources(ActionMapping mapping,
                                                  ActionForm form, HttpServletRequest request,
                                                  HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456407));

        resourceForm.setTableId(StringTable.get(456450));
        // Uses listInvitees and table kind 2, matching request type 2.
        loadInviteeListResources(resourceForm, request);

        // Screen 1 gives this view breadcrumb index 5.
        populateSuperForm(mapping, resourceForm, request, response, 1);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(456322),
                StringTable.get(456335));
    }

    /**
     * View Footer Panel Resources
     */
    public ActionForward viewFooterResources(ActionMapping mapping,
                                             ActionForm form, HttpServletRequest request,
                                             HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456354));

        resourceForm.setTableId(StringTable.get(456391));
        // Uses listGroupItems and table kind 5, matching request type 5.
        loadFooterResources(resourceForm, request);

        // Screen 4 gives breadcrumb index 3.
        populateSuperForm(mapping, resourceForm, request, response, 4);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(456322),
                StringTable.get(456335));
    }

    /**
     * View Header Panel Resources
     */
    public ActionForward viewHeaderResources(ActionMapping mapping,
                                             ActionForm form, HttpServletRequest request,
                                             HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456269));

        resourceForm.setTableId(StringTable.get(456306));
        // Uses listPanelItems and table kind 4, matching request type 4.
        loadHeaderResources(resourceForm, request);

        // Screen 3 gives breadcrumb index 2.
        populateSuperForm(mapping, resourceForm, request, response, 3);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(456322),
                StringTable.get(456335));
    }

    /**
     * View CSS File Resources
     */
    public ActionForward viewCSSResources(ActionMapping mapping,
                                          ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The user's language is used to translate the two tab titles and the name column title.
        String locale = user.getUserInfo().getLanguage();
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456164));

        String listTypeCode = request.getParameter(StringTable.get(455010));
        // The table id ends with the raw list type parameter. Personal and shared lists therefore
        // get different ids and separate paging entries in the session map that loadFileResources
        // writes. The id must be set before loadFileResources, which reads it back from the form.
        resourceForm.setTableId(StringTable.get(456198) + listTypeCode);
        resourceForm.setTab1Title(Utilities.translate(StringTable.get(456211),
                locale));
        resourceForm.setTab2Title(Utilities.translate(StringTable.get(456238),
                locale));
        // Resource type 6 is stored on the form and chooses which FileStorage listing getUserFiles
        // or getSharedFiles calls.
        loadFileResources(resourceForm, request, 6);
        // loadFileResources does not set the name column title, so each file view sets its own.
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395536),
                locale));

        populateSuperForm(mapping, resourceForm, request, response, 5);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(455902),
                StringTable.get(455919));
    }

    /**
     * View Images Resources
     */
    public ActionForward viewImageResources(ActionMapping mapping,
                                            ActionForm form, HttpServletRequest request,
                                            HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();
        ActionLogger.info(buildUserLabel(user) + StringTable.get(456059));

        String listTypeCode = request.getParameter(StringTable.get(455010));
        // Same table-id scheme as the CSS view, with a different prefix, so image lists keep
        // separate paging state.
        resourceForm.setTableId(StringTable.get(456095) + listTypeCode);
        resourceForm.setTab1Title(Utilities.translate(StringTable.get(456110),
                locale));
        resourceForm.setTab2Title(Utilities.translate(StringTable.get(456135),
                locale));
        // Type 7 is the only file type for which buildFileTable receives true as its last
        // argument.
        loadFileResources(resourceForm, request, 7);
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395617),
                locale));

        // Screen 6 gives breadcrumb index 7 and its own recent-item entry.
        populateSuperForm(mapping, resourceForm, request, response, 6);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(455902),
                StringTable.get(455919));
    }

    /**
     * View Template Resources
     */
    public ActionForward viewTemplateResources(ActionMapping mapping,
                                               ActionForm form, HttpServletRequest request,
                                               HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();
        ActionLogger.info(buildUserLabel(user) + StringTable.get(455942));

        String listTypeCode = request.getParameter(StringTable.get(455010));
        // Template lists get their own prefix plus the list type, as in the other file views.
        resourceForm.setTableId(StringTable.get(455981) + listTypeCode);
        resourceForm.setTab1Title(Utilities.translate(StringTable.get(455999),
                locale));
        resourceForm.setTab2Title(Utilities.translate(StringTable.get(456027),
                locale));
        // Type 8 makes getUserFiles call listUserTemplates and getSharedFiles call
        // listSharedTemplates.
        loadFileResources(resourceForm, request, 8);
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395695),
                locale));

        // Screen 7 gives breadcrumb index 8.
        populateSuperForm(mapping, resourceForm, request, response, 7);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(455902),
                StringTable.get(455919));
    }

    /**
     * View File Resources
     */
    public ActionForward viewFileResources(ActionMapping mapping,
                                           ActionForm form, HttpServletRequest request,
                                           HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();
        ActionLogger.info(buildUserLabel(user) + StringTable.get(455801));

        String listTypeCode = request.getParameter(StringTable.get(455010));
        // Own prefix plus list type, as in the other three file views.
        resourceForm.setTableId(StringTable.get(455836) + listTypeCode);
        resourceForm.setTab1Title(Utilities.translate(StringTable.get(455850),
                locale));
        resourceForm.setTab2Title(Utilities.translate(StringTable.get(455874),
                locale));
        // Type 9 makes getUserFiles call listUserReports and getSharedFiles call
        // listSharedReports.
        loadFileResources(resourceForm, request, 9);
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395787),
                locale));

        // Screen 8 gives breadcrumb index 9.
        populateSuperForm(mapping, resourceForm, request, response, 8);

        return forwardByLayout(mapping, resourceForm, request,
                StringTable.get(455902),
                StringTable.get(455919));
    }

    /**
     * Routes by the numeric type parameter to one of the nine list views: 1 dropdowns, 2 invitee
     * lists, 3 question library, 4 header, 5 footer, 6 CSS, 7 images, 8 templates, 9 files. The
     * same form is passed on, so the chosen view fills it.
     */
    public ActionForward viewResourcesByType(ActionMapping mapping,
                                             ActionForm form, HttpServletRequest request,
                                             HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);

        String type = request.getParameter(StringTable.get(410985));

        // A missing or empty type is logged and shown as the overview rather than reaching
        // parseInt.
        if (Utilities.isNullOrEmpty(type)) {
            ActionLogger.info(buildUserLabel(user) + StringTable.get(455738));
            return unspecified(mapping, resourceForm, request, response);
        }

        // A non-numeric type still throws NumberFormatException here. Numbers outside 1 to 9 fall
        // back to the overview.
        switch (Integer.parseInt(type)) {
            case 1:
                return viewDropdownResources(mapping, resourceForm, request, response);
            case 2:
                return viewInviteeListResources(mapping, resourceForm, request, response);
            case 3:
                return viewQuestionLibraryResources(mapping, resourceForm, request, response);
            case 4:
                return viewHeaderResources(mapping, resourceForm, request, response);
            case 5:
                return viewFooterResources(mapping, resourceForm, request, response);
            case 6:
                return viewCSSResources(mapping, resourceForm, request, response);
            case 7:
                return viewImageResources(mapping, resourceForm, request, response);
            case 8:
                return viewTemplateResources(mapping, resourceForm, request, response);
            case 9:
                return viewFileResources(mapping, resourceForm, request, response);
            default:
                return unspecified(mapping, resourceForm, request, response);
        }
    }

    /**
     * Redirects to the delete confirmation for the selected resource.
     */
    public ActionForward deleteResource(ActionMapping mapping,
                                        ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);

        // Parsed without a guard, so a missing or non-numeric type throws NumberFormatException
        // before anything is logged.
        int type = Integer.parseInt(request.getParameter(StringTable.get(410985)));
        String name = request.getParameter(StringTable.get(73439));
        String resourceName = request.getParameter(StringTable.get(455098));
        String pageTitle = request.getParameter(StringTable.get(455111));
        String listTypeCode = request.getParameter(StringTable.get(455010));
        String templateType = request.getParameter(StringTable.get(386316));
        // The parameter is compared after trimming, so surrounding spaces do not matter. A match
        // sets the simple-layout flag on the form.
        if (!Utilities.isNullOrEmpty(templateType)
                && templateType.trim().equals(StringTable.get(71044))) {
            resourceForm.setIsSimpleLayout(true);
        }

        String startRow = request.getParameter(StringTable.get(455124));
        String rows = request.getParameter(StringTable.get(455148));
        String sortColName = request.getParameter(StringTable.get(455170));
        String sortOrder = request.getParameter(StringTable.get(455191));
        String copyToLocation = request.getParameter(StringTable.get(455039));
        String insertImage = request.getParameter(StringTable.get(455054));

        // Used only by the file types. It carries the resource name, the type turned back into
        // text, the page title, list type, template type, the paging and sorting values and the
        // copy and insert values, all read from the request just above.
        String[][] secondStepParams = {{StringTable.get(256486), StringTable.get(455207)}, {StringTable.get(455098), resourceName},
                {StringTable.get(410985), type + ""}, {StringTable.get(455111), pageTitle},
                {StringTable.get(455010), listTypeCode}, {StringTable.get(386316), templateType},
                {StringTable.get(455124), startRow}, {StringTable.get(455148), rows},
                {StringTable.get(455170), sortColName}, {StringTable.get(455191), sortOrder},
                {StringTable.get(455039), copyToLocation}, {StringTable.get(455054), insertImage}};

        // Types 1 to 5 redirect to the same per-type targets and name keys as viewResource, with a
        // different first value. Types 6 to 9 all redirect to one shared target with the
        // second-step parameters. Any other number is logged and shows the overview.
        switch (type) {
            case 1:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455218));
                String[][] params = {{StringTable.get(256486), StringTable.get(455257)}, {StringTable.get(267311), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405321),
                        params);
            case 2:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455372));
                String[][] params1 = {{StringTable.get(256486), StringTable.get(455415)}, {StringTable.get(453861), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(455433),
                        params1);
            case 3:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455448));
                String[][] params2 = {{StringTable.get(256486), StringTable.get(455495)}, {StringTable.get(405177), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405139),
                        params2);
            case 4:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455272));
                String[][] params3 = {{StringTable.get(256486), StringTable.get(455309)}, {StringTable.get(405259), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405228),
                        params3);
            case 5:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455322));
                String[][] params4 = {{StringTable.get(256486), StringTable.get(455359)}, {StringTable.get(405259), name},
                        {StringTable.get(386316), templateType}};
                return createRedirect(mapping, request,
                        StringTable.get(405228),
                        params4);
            case 6:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455509));
                return createRedirect(mapping, request,
                        StringTable.get(455543),
                        secondStepParams);
            case 7:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455551));
                return createRedirect(mapping, request,
                        StringTable.get(455543),
                        secondStepParams);
            case 8:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455587));
                return createRedirect(mapping, request,
                        StringTable.get(455543),
                        secondStepParams);
            case 9:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455626));
                return createRedirect(mapping, request,
                        StringTable.get(455543),
                        secondStepParams);
            default:
                ActionLogger.info(buildUserLabel(user) + StringTable.get(455661)
                        + type + StringTable.get(455710));
        }

        // Reached only from the default branch, since every numbered case returns.
        return unspecified(mapping, form, request, response);
    }

    /**
     * Downloads selected user file resource to user's machine.
     */
    public ActionForward downloadFileResource(ActionMapping mapping,
                                              ActionForm form, HttpServletRequest request,
                                              HttpServletResponse response)
            throws Exception {
        ResourceForm resourceForm = (ResourceForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // Name and path come from the bound form, not from parameters read in this method.
        String name = resourceForm.getResourceName();
        String path = resourceForm.getResourcePath();

        // only files inside the upload folder; another user's files only for a super user
        if (path != null && (!path.startsWith(FileStorage.UPLOAD_DIR) || path.indexOf("..") > -1
                || (!hasSystemAccess(user) && path.indexOf("/" + user.getUserId() + "/") < 0
                    && path.indexOf("/" + FileStorage.COMMON_DIR + "/") < 0))) {
            // A path is refused when it lies outside the upload folder or contains "..". It is
            // also refused for a user without system access when it contains neither "/<user id>/"
            // nor the common-folder segment. For example, user 42 may fetch an upload path
            // containing "/42/" but not one containing only "/43/". Refused requests go to the
            // tertiary forward.
            return forwardTertiary(mapping, request, response, resourceForm);
        }

        ActionLogger.info(buildUserLabel(user) + StringTable.get(455066) + path + StringTable.get(185736));

        // Wraps name and path in an Option so FileStorage can read the bytes. The MIME type is
        // then looked up from the Option's name, not from the path.
        Option file = new Option(name, path, true);
        Util.setDownloadFile(response, FileStorage.openBytes(file),
                name,
                FileTypeChecker.getInstance().getMimeType(file.getName()),
                StringTable.get(244935));

        // Returns null because the file has already been written to the response, which tells
        // Struts that no forward follows.
        return null;
    }

    /**
     * Builds the usage table from listDropdowns for the current user. The 1 passed to the service
     * and the 1 passed to the table builder are separate arguments, and the second matches request
     * type 1.
     */
    private void loadDropdownResources(ResourceForm resourceForm,
                                       HttpServletRequest request)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();

        // Replaces any table already on the form. The name column title is set right after, in the
        // user's language.
        resourceForm.setResourceTable(AdminTableBuilder.buildListItemUsageTable(user,
                SurveyResourceService.getInstance().
                listDropdowns(user,
                        1),
                1));
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395116),
                locale));
    }

    /**
     * Same pattern as the dropdown loader, using listAccessibleItems and table kind 3.
     */
    private void loadQuestionLibraryResources(ResourceForm resourceForm,
                                              HttpServletRequest request)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();

        resourceForm.setResourceTable(AdminTableBuilder.buildListItemUsageTable(user,
                SurveyResourceService.getInstance().
                listAccessibleItems(user,
                        1),
                3));
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395300),
                locale));
    }

    /**
     * Same pattern, using listInvitees and table kind 2.
     */
    private void loadInviteeListResources(ResourceForm resourceForm,
                                          HttpServletRequest request)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();

        resourceForm.setResourceTable(AdminTableBuilder.buildListItemUsageTable(user,
                SurveyResourceService.getInstance().
                listInvitees(user,
                        1),
                2));
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395203),
                locale));
    }

    /**
     * Same pattern, using listGroupItems and table kind 5.
     */
    private void loadFooterResources(ResourceForm resourceForm,
                                     HttpServletRequest request)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();

        resourceForm.setResourceTable(AdminTableBuilder.buildListItemUsageTable(user,
                SurveyResourceService.getInstance().
                listGroupItems(user,
                        1),
                5));
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395498),
                locale));
    }

    /**
     * Same pattern, using listPanelItems and table kind 4.
     */
    private void loadHeaderResources(ResourceForm resourceForm,
                                     HttpServletRequest request)
            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        String locale = user.getUserInfo().getLanguage();

        resourceForm.setResourceTable(AdminTableBuilder.buildListItemUsageTable(user,
                SurveyResourceService.getInstance().
                listPanelItems(user,
                        1),
                4));
        resourceForm.setResourceNameTitle(Utilities.translate(StringTable.get(395410),
                locale));
    }

    /**
     * Fills a file table for resource types 6 to 9. It picks personal or shared files by list type
     * and builds the table. When a file is selected, it records the file's index, stores the page
     * holding it in the session and copies its preview location and size onto the form. It reads
     * the form's table id, so callers must set that first.
     */
    private void loadFileResources(ResourceForm resourceForm,
                                   HttpServletRequest request,
                                   int resourceType) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        resourceForm.setResourceType(resourceType);

        String listTypeCode = request.getParameter(StringTable.get(455010));
        // The list type defaults to 1, the user's own files, when the parameter is missing, empty
        // or not a number.
        int listType = 1;
        if (!Utilities.isNullOrEmpty(listTypeCode)) {
            try {
                listType = Integer.parseInt(listTypeCode);
            } catch (NumberFormatException e) {
                // Use default list type (1)
            }
        }

        boolean hasSystemAccess = false;
        Option[] files = null;

        // Type 1 lists the user's files and always enables system access in the table. Type 2
        // lists shared files and enables it only when hasSystemAccess(user) is true. Any other
        // number leaves files null, the flag false and the form's file list type unchanged.
        switch (listType) {
            case 1:
                resourceForm.setFileListType(1);
                files = getUserFiles(resourceType, user.getUserId());
                hasSystemAccess = true;
                break;
            case 2:
                resourceForm.setFileListType(2);
                files = getSharedFiles(resourceType);
                if (hasSystemAccess(user)) {
                    hasSystemAccess = true;
                }
                break;
        }
        // The last argument is true only for resource type 7, the type the image view passes.
        TableBean table = AdminTableBuilder.buildFileTable(user, files,
                resourceType, hasSystemAccess,
                resourceType == 7);
        // Ten rows per page. The same value converts the preview index into a page number below.
        int rowsDisplayed = 10;
        resourceForm.setRowsDisplayed(rowsDisplayed);

        // Set selected resource to displayed preview div
        String selectedFile = request.getParameter(StringTable.get(455023));
        resourceForm.setSelectedFile(selectedFile);
        // Nothing about the preview is set when no file is selected. When the file is not found,
        // the method returns -1 and the index, page and preview size are all left as they were.
        if (!Utilities.isNullOrEmpty(selectedFile)) {
            int previewLocation = table.indexOfParameterValue(selectedFile,
                    1);
            if (previewLocation > -1) {
                // The index is zero-based and pages start at 1. With 10 rows, indexes 0 to 9 are
                // page 1, and index 23 is page 3 (23 / 10 = 2, plus 1).
                resourceForm.setSelectedFileIndex("" + previewLocation);

                // Pages are numbered from 1
                int previewPage = previewLocation / rowsDisplayed + 1;

                // The page is saved in a session map keyed by a string-table prefix plus the table
                // id, so each table id, and so each list type, keeps its own entry. An existing
                // map is reused so its other entries survive.
                HttpSession session = request.getSession();
                String tableId = resourceForm.getTableId();
                String tableRowCountKey = StringTable.get(455036) + tableId;
                String tableCurrentPageKey = tableId + StringTable.get(340611)
                        + StringTable.get(103000);
                HashMap parameters = (HashMap) session.getAttribute(tableRowCountKey);
                if (parameters == null) {
                    parameters = new HashMap();
                }
                // Stores the page as a one-element String array under a key built from the table
                // id and two string-table entries.
                parameters.put(tableCurrentPageKey, new String[]{previewPage + ""});
                // Written back every time, which also stores a newly created map.
                session.setAttribute(tableRowCountKey, parameters);

                // Uses the same index found above, so the row exists. Its first, fourth and fifth
                // parameters supply the preview location, width and height.
                TableRowBean tableRow = (TableRowBean) table.get(previewLocation);
                resourceForm.setSelectedPreviewLocation(tableRow.getParameter1());
                resourceForm.setSelectedPreviewWidth(tableRow.getParameter4());
                resourceForm.setSelectedPreviewHeight(tableRow.getParameter5());
            }
        }

        resourceForm.setResourceTable(table);

        String copyToLocationStr = request.getParameter(StringTable.get(455039));
        // A value of -1 means no copy position whenever the parameter is missing, empty or not a
        // number.
        int copyToLocation = -1;
        if (!Utilities.isNullOrEmpty(copyToLocationStr)) {
            try {
                copyToLocation = Integer.parseInt(copyToLocationStr);
            } catch (NumberFormatException e) {
                // Do nothing
            }
        }
        resourceForm.setCopyToPosition(copyToLocation);

        String insertImage = request.getParameter(StringTable.get(455054));
        // The flag is changed only when the parameter is present. It is then true only for an
        // exact match with the string-table entry, with no trimming, unlike the template type
        // check.
        if (insertImage != null) {
            resourceForm.setInsertImage(insertImage.equals(StringTable.get(71044)));
        }
    }

    /**
     * Maps resource types 6 to 9 to a FileStorage listing of shared files. Other types give null,
     * which loadFileResources passes on to buildFileTable as it is.
     */
    private Option[] getSharedFiles(int resourceType) {
        switch (resourceType) {
            case 8:
                return FileStorage.listSharedTemplates();
            case 9:
                return FileStorage.listSharedReports();
            case 7:
                return FileStorage.listSharedPolls();
            case 6:
                return FileStorage.listSharedReportsFiles();
            default:
                return null;
        }
    }

    /**
     * Uses the same type-to-listing mapping as getSharedFiles, but each call is scoped to one user
     * id.
     */
    private Option[] getUserFiles(int resourceType, long userId) {
        switch (resourceType) {
            case 8:
                return FileStorage.listUserTemplates(userId);
            case 9:
                return FileStorage.listUserReports(userId);
            case 7:
                return FileStorage.listUserPolls(userId);
            case 6:
                return FileStorage.listUserReportsFiles(userId);
            default:
                return null;
        }
    }

    /**
     * Sets up the page for a screen code. Every code first gets the same page header. Code -1 (the
     * overview) uses plain breadcrumbs, while codes 0 to 8 (the nine list views, each one less
     * than its request type) set the form action, indexed breadcrumbs and a recent item. Any other
     * code gets only the header and the layout flag.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
                                     HttpServletRequest request, HttpServletResponse response,
                                     int what) throws Exception {
        // The cast requires a ResourceForm even though the parameter is declared as
        // AdminActionForm. Every caller in this class passes one.
        ResourceForm resourceForm = (ResourceForm) form;
        String locale = AdminViewUtils.getCurrentUser(request).getUserInfo().getLanguage();
        setPageHeader(form, StringTable.get(454692),
                StringTable.get(406970), "");

        String templateType = request.getParameter(StringTable.get(386316));
        // Uses the same trimmed comparison as deleteResource. Because it runs for every screen,
        // the simple layout is kept whenever the parameter is sent.
        if (!Utilities.isNullOrEmpty(templateType)
                && templateType.trim().equals(StringTable.get(71044))) {
            resourceForm.setIsSimpleLayout(true);
        }

        // Stays empty for codes with no case. Each list case sets it to the same entry its loader
        // uses for the name column title, and translates it for the recent item.
        String pageTitle = "";

        switch (what) {
            case -1:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454723), null);
                loadPageActions(mapping, form, request, StringTable.get(454732), null);
                // Only the overview uses non-indexed breadcrumbs. The other screens pass the same
                // two leading values plus an index.
                loadBreadcrumbs(mapping, form, request, -1, 6);
                pageTitle = StringTable.get(406970);
                String[][] parameters = {{StringTable.get(256486), StringTable.get(454742)}};
                pushRecentItem(mapping, request,
                        StringTable.get(454756),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters);
                break;
            case 0:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454802), null);
                loadPageActions(mapping, form, request, StringTable.get(454819), null);
                // The form action uses the same string-table entry as the recent item's first
                // parameter value, a pairing that every list screen repeats.
                resourceForm.setAction(StringTable.get(395136));
                // Breadcrumb index per screen: dropdowns 1, header 2, footer 3, question library
                // 4, invitee lists 5, CSS 6, images 7, templates 8, files 9.
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        1);
                pageTitle = StringTable.get(395116);
                String[][] parameters3 = {{StringTable.get(256486), StringTable.get(395136)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395158),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters3);
                break;
            case 1:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454829), null);
                loadPageActions(mapping, form, request, StringTable.get(454849), null);
                resourceForm.setAction(StringTable.get(395226));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        5);
                pageTitle = StringTable.get(395203);
                String[][] parameters1 = {{StringTable.get(256486), StringTable.get(395226)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395251),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters1);
                break;
            case 2:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454862), null);
                loadPageActions(mapping, form, request, StringTable.get(454886), null);
                resourceForm.setAction(StringTable.get(395328));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        4);
                pageTitle = StringTable.get(395300);
                String[][] parameters2 = {{StringTable.get(256486), StringTable.get(395328)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395357),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters2);
                break;
            case 3:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454904), null);
                loadPageActions(mapping, form, request, StringTable.get(454919), null);
                resourceForm.setAction(StringTable.get(395428));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        2);
                pageTitle = StringTable.get(395410);
                String[][] parameters4 = {{StringTable.get(256486), StringTable.get(395428)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395448),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters4);
                break;
            case 4:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454927), null);
                loadPageActions(mapping, form, request, StringTable.get(454942), null);
                resourceForm.setAction(StringTable.get(395516));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        3);
                pageTitle = StringTable.get(395498);
                String[][] parameters5 = {{StringTable.get(256486), StringTable.get(395516)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395448),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters5);
                break;
            case 5:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454950), null);
                // File screens, codes 5 to 8, reuse the overview's page-actions entry instead of
                // one of their own.
                loadPageActions(mapping, form, request, StringTable.get(454732), null);
                resourceForm.setAction(StringTable.get(395555));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        6);
                pageTitle = StringTable.get(395536);
                String[][] parameters6 = {{StringTable.get(256486), StringTable.get(395555)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395572),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters6);
                break;
            case 6:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454966), null);
                loadPageActions(mapping, form, request, StringTable.get(454732), null);
                resourceForm.setAction(StringTable.get(395634));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        7);
                pageTitle = StringTable.get(395617);
                String[][] parameters7 = {{StringTable.get(256486), StringTable.get(395634)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395653),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters7);
                break;
            case 7:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454980), null);
                loadPageActions(mapping, form, request, StringTable.get(454732), null);
                resourceForm.setAction(StringTable.get(395715));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        8);
                pageTitle = StringTable.get(395695);
                String[][] parameters8 = {{StringTable.get(256486), StringTable.get(395715)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395737),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters8);
                break;
            case 8:
                loadContextGuideFor(mapping, form, request, -1,
                        StringTable.get(454997), null);
                loadPageActions(mapping, form, request, StringTable.get(454732), null);
                // Last case; any code above 8 skips the switch entirely, leaving the page title
                // empty and pushing no recent item.
                resourceForm.setAction(StringTable.get(395803));
                loadBreadcrumbsWithIndex(mapping, form, request, -1,
                        6,
                        9);
                pageTitle = StringTable.get(395787);
                String[][] parameters9 = {{StringTable.get(256486), StringTable.get(395803)}};
                pushRecentItem(mapping, request,
                        StringTable.get(395821),
                        Utilities.translate(pageTitle, locale),
                        StringTable.get(404953),
                        parameters9);
                break;
        }

    }
}
