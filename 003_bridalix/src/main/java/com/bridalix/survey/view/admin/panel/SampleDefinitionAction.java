/*
 * Serves the admin pages for the sample definitions of the user's panel: listing them, creating,
 * editing, copying, renaming, recalculating and deleting them, and printing a definition's sample
 * as plain text. execute first checks the edition and the user's feature access, then hands the
 * request to the inherited execute, which picks the handler method. The edit round trip has two
 * halves. On the way out, loadFormFromDefinition and buildSampleConditions turn the stored
 * PanelAttributeMapping conditions into iterator beans for the page. On the way back,
 * readConditionsFromRequest rebuilds the mappings from request parameters keyed by
 * "<category>_<attribute>", validateConditions checks them and rewrites dates as millisecond
 * strings, and only then are the form values applied and saved. populateSuperForm sets the page
 * menu and title from a form id: -1 for the list, -2 for add, -3 for edit, copyMode and
 * renameMode.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelAttributeSelectionItem;
import com.bridalix.survey.panel.PanelAttributeMapping;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.SampleDefinition;
import com.bridalix.survey.panel.SampleDefinitionInfoList;
import com.bridalix.survey.panel.SampleDefinitionManager;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.CalendarDateConverter;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class SampleDefinitionAction extends AdminViewDispatchAction {
    /**
     * Written into the form's action property by viewAddSampleDefinition; its value is the same as
     * the name of the addSampleDefinition handler.
     */
    private static final String addActionName = "addSampleDefinition";

    private static final String copyActionName = "copySampleDefinition";

    private static final String renameActionName = "renameSampleDefinition";

    /**
     * Serves two purposes: it is the forward name returned by viewSampleDefinitionList, and it is
     * the action menu key that populateSuperForm uses for form id -1.
     */
    private static final String listActionName = "sampleDefinitionList";

    private static final String addForwardName = "sampleDefinitionAdd";

    private static final String editForwardName = "sampleDefinitionEdit";

    private static final String copyForwardName = "sampleDefinitionCopy";

    private static final String renameForwardName = "sampleDefinitionRename";

    /**
     * Action menu key that populateSuperForm uses for every page except the list: add, edit, copy
     * and rename.
     */
    private static final String definitionActionName = "sampleDefinition";

    /**
     * Form ids passed to populateSuperForm, which also receives the literals -1, -2 and -3. Each
     * id must stay distinct from those values, or two pages would share a switch case.
     */
    private static final int copyMode = 1;

    private static final int renameMode = 2;

    /**
     * Used twice: it is passed to setCrumbs, and loadFormFromDefinition compares it with the
     * attribute condition count. For example, 11 conditions turn on collapse mode, while exactly
     * 10 do not.
     */
    private static final int collapseThreshold = 10;

    private static final int renameFormId = 2;

    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm,
     *      HttpServletRequest, HttpServletResponse)
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The edition check runs before any user lookup, so installations without the edition get
        // the limited page even for unknown requests.
        if (!SystemGlobals.hasEdition(2)) {
            return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);
        }

        User2 user = ActionUtil.getUser(request);
        // The log line and the no-access page are the only outcome here; no handler method runs
        // for a user without this feature.
        if (!AccessControl.hasPluginFeatureAccess(user, 68)) {
            log.info(getLogStartText(user) + "does not have feature access to panel management");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
        }

        // Dispatch to a handler happens only after both gates have passed.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Used when the request names no handler, so the plain URL shows the list.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return viewSampleDefinitionList(mapping, form, request, response);
    }

    /**
     * Fills the list page with the name and id of the user's panel and with table rows for every
     * sample definition. A warning is added when at least one definition reports itself as
     * invalid.
     */
    public ActionForward viewSampleDefinitionList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        ActionMessages errs = new ActionMessages();

        Panel2 panel = PanelManager.getInstance().getUserPanel(user);
        sampleForm.setResourceName(panel.getName());
        sampleForm.setPanelId(panel.getPanelId());

        SampleDefinitionInfoList sampleDefinitionInfoList = SampleDefinitionManager.getInstance().getSampleDefinitionList(user);
        sampleForm.setSampleDefinitionsTable(TableListGenerator.getSampleRows(user, sampleDefinitionInfoList));
        // Stops at the first invalid entry; an empty list yields no warning.
        if (hasInvalidSampleDefinitions(sampleDefinitionInfoList)) {
            addMessage(errs, "userWarnings", "panel.sampling.invalidSampleDefinitionsExist", "");
        }

        log.info(getLogStartText(user) + "is viewing sample definition list for panel " + sampleForm.getPanelId());
        // Form id -1 selects the list menu and uses the panel name (resourceName, set above) as
        // the page subtitle.
        populateSuperForm(mapping, sampleForm, request, response, -1);
        return prepareForward(mapping, request, listActionName, errs, null);
    }

    /**
     * The add page needs only the panel id and the action name; the user types the name on the
     * page.
     */
    public ActionForward viewAddSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);

        sampleForm.setPanelId(PanelManager.getInstance().getUserPanel(user).getPanelId());
        log.info(getLogStartText(request) + "is viewing add sample definition screen for panel " + sampleForm.getPanelId());
        sampleForm.setAction(addActionName);
        populateSuperForm(mapping, sampleForm, request, response, -2);
        return prepareForward(mapping, request, addForwardName);
    }

    /**
     * The form is filled from the stored definition, including its panel id, rather than from the
     * user's current panel.
     */
    public ActionForward viewEditSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        SampleDefinition sampleDefinition = SampleDefinitionManager.getInstance().getSampleDefinition(user, sampleDefinitionId);
        loadFormFromDefinition(user, sampleForm, sampleDefinition);

        String[][] params = new String[][] { { "action", "viewEditSampleDefinition" },
                { "sampleDefinitionId", "" + sampleDefinitionId } };
        MenuListItem recentItem = Util.createRecentItem(mapping, request, "images/medium/box_content/sample_def_16_16.gif",
                sampleDefinition.getName(), "sampleDefinition_do", params);
        // Resource type 15 together with the definition id identifies this recent item.
        // deleteSampleDefinition removes it using the same pair.
        recentItem.setResourceType(15);
        recentItem.setResourceId(sampleDefinitionId);
        setRecentItem(request, recentItem);
        sampleForm.setConfirmExit(true);
        log.info(getLogStartText(user) + "is viewing edit sample definition screen (name '" + sampleDefinition.getName() + "', id "
                + sampleDefinitionId + ", panel " + sampleForm.getPanelId() + ")");
        // This call must come after loadFormFromDefinition, because form id -3 reads
        // sampleDefinitionName as the page subtitle.
        populateSuperForm(mapping, sampleForm, request, response, -3);
        return prepareForward(mapping, request, editForwardName);
    }

    /**
     * The original name is kept in the form for the page title and for the log line in
     * copySampleDefinition. The new name defaults to the localized "global.copyOf" text, a space,
     * and the original name.
     */
    public ActionForward viewCopySampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        SampleDefinition sampleDefinition = SampleDefinitionManager.getInstance().getSampleDefinition(user, sampleDefinitionId);
        sampleForm.setPanelId(PanelManager.getInstance().getUserPanel(user).getPanelId());
        sampleForm.setAction(copyActionName);
        String userLanguage = ActionUtil.getUserLanguage(request);
        sampleForm.setSampleDefinitionName(sampleDefinition.getName());
        sampleForm.setNewSampleDefinitionName(Utilities.getMessage("global.copyOf", userLanguage) + " " + sampleDefinition.getName()); // some
                                                                                                                                       // default
                                                                                                                                       // value

        log.info(getLogStartText(user) + "is viewing copy sample definition screen (name '" + sampleDefinition.getName()
                + "', id" + sampleDefinitionId + ", panel " + sampleForm.getPanelId() + ")");
        sampleForm.setConfirmExit(true);
        populateSuperForm(mapping, sampleForm, request, response, copyMode);
        return prepareForward(mapping, request, copyForwardName);
    }

    /**
     * The rename page pre-fills the new name with the current name, so the field starts out
     * unchanged.
     */
    public ActionForward viewRenameSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        SampleDefinition sampleDefinition = SampleDefinitionManager.getInstance().getSampleDefinition(user, sampleDefinitionId);
        sampleForm.setPanelId(PanelManager.getInstance().getUserPanel(user).getPanelId());
        sampleForm.setAction(renameActionName);
        sampleForm.setSampleDefinitionName(sampleDefinition.getName());
        sampleForm.setNewSampleDefinitionName(sampleDefinition.getName()); // some default value
        log.info(getLogStartText(user) + "is viewing rename sample definition screen (name '" + sampleDefinition.getName()
                + "', id" + sampleDefinitionId + ", panel " + sampleForm.getPanelId() + ")");
        sampleForm.setConfirmExit(true);
        populateSuperForm(mapping, sampleForm, request, response, renameMode);
        return prepareForward(mapping, request, renameForwardName);
    }

    /**
     * Displays a set of sample IDs, one per line.
     */
    public ActionForward viewSample(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        LongList sample = SampleDefinitionManager.getInstance().getSample(user, sampleDefinitionId);

        try {
            PrintWriter writer = response.getWriter();
            for (int i = 0; i < sample.size(); i++) {
                long id = sample.get(i);
                writer.write("\n" + id);
            }
            writer.flush();
        } catch (IOException e) {
            // getWriter's checked IOException is rethrown unchanged as an undeclared exception,
            // because this handler signature declares none.
            throw sneakyThrow(e);
        }

        return null;
    }

    /**
     * The only validation is of the new name. When it fails, the add page is shown again with
     * field errors and nothing is created.
     */
    public ActionForward addSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long panelId = sampleForm.getPanelId();
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        String newSampleDefinitionName = sampleForm.getNewSampleDefinitionName();

        ActionMessages errs = new ActionMessages();
        validateName(errs, newSampleDefinitionName);
        if (fieldErrorsExist(errs)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -2);
            return prepareForward(mapping, request, addForwardName, null, errs);
        }

        // The new definition gets only its name here; conditions and sample size are set later on
        // the edit page.
        SampleDefinition sampleDefinition = new SampleDefinition();
        sampleDefinition.setName(newSampleDefinitionName);
        SampleDefinitionManager.getInstance().createSampleDefinition(user, sampleDefinition);

        log.info(getLogStartText(user) + "has created the sample definition '" + newSampleDefinitionName + "' (id "
                + sampleDefinitionId + ")");
        return prepareRedirect(mapping, request, "sampleDefinition_do", new String[][] {
                { "action", "viewSampleDefinitionList" }, { "panelId", panelId + "" }, });
    }

    /**
     * Order matters here. The submitted conditions replace those of the loaded definition in
     * memory, then validation checks them and turns valid dates into millisecond strings, and only
     * then is anything saved. When errors exist, nothing is persisted.
     */
    public ActionForward editSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long panelId = sampleForm.getPanelId();
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        String newSampleDefinitionName = sampleForm.getNewSampleDefinitionName();
        Panel2 panel = PanelManager.getInstance().getPanel(panelId);
        SampleDefinition sampleDefinition = SampleDefinitionManager.getInstance().getSampleDefinition(user, sampleDefinitionId);

        readConditionsFromRequest(request, panel, sampleDefinition);
        ActionMessages errs = new ActionMessages();
        validateConditions(user, errs, sampleForm, sampleDefinition, panel);
        if (fieldErrorsExist(errs)) {
            // Keep the user's sample size and type, reloading the form would overwrite them
            String maxSampleSize = sampleForm.getMaxSampleSize();
            int sampleType = sampleForm.getSampleType();

            // Now the invalid definition is built into the form, but the user's inputs need to be recovered
            loadFormFromDefinition(user, sampleForm, sampleDefinition);
            sampleForm.setMaxSampleSize(maxSampleSize);
            sampleForm.setSampleType(sampleType);

            populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);
            return prepareForward(mapping, request, editForwardName, null, errs);
        }

        // Go ahead and apply the changes
        applyFormToDefinition(sampleDefinition, sampleForm);
        SampleDefinitionManager.getInstance().updateSampleDefinition(user, sampleDefinition);
        log.info(getLogStartText(user) + "has updated the sample definition '" + newSampleDefinitionName + "' (id "
                + sampleDefinitionId + ", panel " + sampleForm.getPanelId() + ")");
        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "sampleDefinition_do",
                new String[][] { { "action", "viewSampleDefinitionList" }, { "panelId", panelId + "" }, }));
    }

    /**
     * Copies the sample definition defined by the id and name entered, and returns to the sample definition list.
     */
    public ActionForward copySampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // The copy is made by the manager from the stored definition id. Only the new name is
        // validated; the log names the original definition.
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long panelId = sampleForm.getPanelId();
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        String sampleDefinitionName = sampleForm.getSampleDefinitionName();
        String newSampleDefinitionName = sampleForm.getNewSampleDefinitionName();

        ActionMessages errs = new ActionMessages();
        validateName(errs, newSampleDefinitionName);
        if (fieldErrorsExist(errs)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, copyMode);
            return prepareForward(mapping, request, copyForwardName, null, errs);
        }

        SampleDefinitionManager.getInstance().copySampleDefinition(user, sampleDefinitionId, newSampleDefinitionName);
        log.info(getLogStartText(user) + "has copied the sample definition '" + sampleDefinitionName + "' (id " + sampleDefinitionId
                + ", panel " + sampleForm.getPanelId() + ")");
        return prepareRedirect(mapping, request, "sampleDefinition_do",
                new String[][] { { "action", "viewSampleDefinitionList" }, { "panelId", panelId + "" }, });
    }

    /**
     * The definition is loaded only after the new name passes validation. Only its name changes
     * before it is saved again.
     */
    public ActionForward renameSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long panelId = sampleForm.getPanelId();
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        String sampleDefinitionName = sampleForm.getSampleDefinitionName();
        String newSampleDefinitionName = sampleForm.getNewSampleDefinitionName();

        ActionMessages errs = new ActionMessages();
        validateName(errs, newSampleDefinitionName);
        if (fieldErrorsExist(errs)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, renameMode);
            return prepareForward(mapping, request, renameForwardName, null, errs);
        }

        SampleDefinition sampleDefinition = SampleDefinitionManager.getInstance().getSampleDefinition(user, sampleDefinitionId);
        sampleDefinition.setName(newSampleDefinitionName);
        SampleDefinitionManager.getInstance().updateSampleDefinition(user, sampleDefinition);
        log.info(getLogStartText(user) + "has renamed the sample definition '" + sampleDefinitionName + "' (id " + sampleDefinitionId
                + ") to '" + newSampleDefinitionName + "', panel " + sampleForm.getPanelId());
        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "sampleDefinition_do",
                new String[][] { { "action", "viewSampleDefinitionList" }, { "panelId", panelId + "" }, }));
    }

    /**
     * The name is read solely for the log line. calculatePanelistCount works from the definition
     * id.
     */
    public ActionForward recalculateSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long panelId = sampleForm.getPanelId();
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        String name = SampleDefinitionManager.getInstance().getSampleDefinition(user, sampleDefinitionId).getName();
        SampleDefinitionManager.getInstance().calculatePanelistCount(user, sampleDefinitionId);
        log.info(getLogStartText(user) + "has recalculated the sample definition '" + name + "' (id " + sampleDefinitionId
                + ", panel " + sampleForm.getPanelId() + ")");
        return prepareRedirect(mapping, request, "sampleDefinition_do",
                new String[][] { { "action", "viewSampleDefinitionList" }, { "panelId", panelId + "" }, });
    }

    /**
     * The name is read before the delete call so that the log can still name the definition. The
     * recent item is removed with the same type 15 and id that viewEditSampleDefinition
     * registered.
     */
    public ActionForward deleteSampleDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        User2 user = ActionUtil.getUser(request);
        long panelId = sampleForm.getPanelId();
        long sampleDefinitionId = sampleForm.getSampleDefinitionId();
        String name = SampleDefinitionManager.getInstance().getSampleDefinition(user, sampleDefinitionId).getName();
        SampleDefinitionManager.getInstance().deleteSampleDefinition(user, sampleDefinitionId);
        removeRecentItem(request, 15, sampleDefinitionId);
        log.info(getLogStartText(user) + "has deleted the sample definition '" + name + "' (id " + sampleDefinitionId + ", panel "
                + sampleForm.getPanelId() + ")");
        return prepareRedirect(mapping, request, "sampleDefinition_do",
                new String[][] { { "action", "viewSampleDefinitionList" }, { "panelId", panelId + "" }, });
    }

    /**
     * Every page gets the "panel" context guide and crumbs for the form's panel id. The switch
     * then picks the action menu and the icon, title and subtitle. Any formId outside the five
     * cases leaves the menu and page attributes unset.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int formId) {
        SampleDefinitionForm sampleForm = (SampleDefinitionForm) form;
        long panelId = sampleForm.getPanelId();
        setContextGuide(mapping, form, request, "panel", (String[][]) null, true);
        setCrumbs(mapping, form, request, panelId, collapseThreshold);

        String[][] params = new String[][] { { "panelId", panelId + "" }, };
        switch (formId) {
        case -1:
            setActionMenu(mapping, form, request, listActionName, params);
            setPageAttributes(form, "images/big/sample_def_48_48.png", "panel.sampling.sampleDefinitions",
                    sampleForm.getResourceName());
            break;

        case -2:
            setActionMenu(mapping, form, request, definitionActionName, params);
            setPageAttributes(form, "images/big/sample_def_add_48_48.png", "panel.sampling.createSampleDefinition", "");
            break;

        case -3:
            setActionMenu(mapping, form, request, definitionActionName, params);
            setPageAttributes(form, "images/big/sample_def_edit_48_48.png", "panel.sampling.editSampleDefinition",
                    sampleForm.getSampleDefinitionName());
            break;

        case copyMode:
            setActionMenu(mapping, form, request, definitionActionName, params);
            setPageAttributes(form, "images/big/sample_def_48_48.png", "panel.sampling.copySampleDefinition",
                    sampleForm.getSampleDefinitionName());
            break;

        case renameMode:
            setActionMenu(mapping, form, request, definitionActionName, params);
            setPageAttributes(form, "images/big/sample_def_edit_48_48.png", "panel.sampling.renameSampleDefinition",
                    sampleForm.getSampleDefinitionName());
            break;
        }
    }

    /**
     * setPanelId must come before buildSampleConditions, because that method looks up the panel
     * through form.getPanelId(). Collapse mode is only ever switched on here, never off, and only
     * when the number of attribute conditions exceeds collapseThreshold.
     */
    private void loadFormFromDefinition(User2 user, SampleDefinitionForm form, SampleDefinition definition) {
        form.setSampleDefinitionName(definition.getName());

        form.setMaxSampleSize("" + definition.getSampleSize());
        form.setSampleType(definition.getSampleType());
        form.setPanelId(definition.getPanelId());
        // Whether sample types other than random can be chosen depends only on
        // SampleDefinitionManager.isSubQuerySupported().
        form.setEnableOtherSampleTypesThanRandom(SampleDefinitionManager.isSubQuerySupported());
        buildSampleConditions(user, form, definition);
        if (form.getConditionCount() > collapseThreshold) {
            form.setIsCollapseMode(true);
        }
    }

    /**
     * Copies only the sample size and type; the conditions were already set by
     * readConditionsFromRequest. An empty size becomes 0, and any size of 0 forces type 1 whatever
     * the form says. For example, "" gives size 0 and type 1, while "250" with form type 3 gives
     * size 250 and type 3.
     */
    private void applyFormToDefinition(SampleDefinition definition, SampleDefinitionForm form) {
        String maxSampleSize = form.getMaxSampleSize();
        if (Utilities.isNullOrEmpty(maxSampleSize)) {
            definition.setSampleSize(0);
        } else {
            definition.setSampleSize(Integer.parseInt(maxSampleSize));
        }
        if (definition.getSampleSize() > 0) {
            definition.setSampleType(form.getSampleType());
        } else {
            definition.setSampleType(1);
        }
    }

    /**
     * Builds the list of conditions that is derived from the panel, and which also considers the filter defined in the sample definition.
     */
    private void buildSampleConditions(User2 user, SampleDefinitionForm form, SampleDefinition definition) {
        // Produces a flat list for the page. For each group it adds a category bean, then one bean
        // per attribute, then a category-end bean. For example, groups with 3 and 1 attributes
        // give 5 + 3 = 8 beans and a conditionCount of 4.
        ArrayList conditions = new ArrayList();
        Panel2 panel = PanelManager.getInstance().getPanel(form.getPanelId());
        int groups = panel.getGroupCount();
        form.setCategoryCount(groups);
        int conditionIndex = 0;
        for (int g = 0; g < groups; g++) {
            PanelAttributeGroup group = panel.getGroup(g);

            // Group (category) bean
            SampleConditionIteratorBean op = new SampleConditionIteratorBean();
            op.setIsCategory(true);
            op.setCategoryIndex(g);
            op.setTitle(group.getName());
            // opIndex records where this group's category bean sits in the list.
            int opIndex = conditions.size(); // Save position, the group title shall be placed here if any attribute of this group is
                                             // included
            conditions.add(op);

            // Attribute beans
            int attributes = group.getAttributeCount();
            boolean someIncluded = false;
            for (int a = 0; a < attributes; a++) {
                PanelAttribute attribute = group.getAttribute(a);

                // Get and see if it's included in current definition
                SampleConditionIteratorBean cond = new SampleConditionIteratorBean();
                cond.setIsAttribute(true);
                cond.setCategoryIndex(g);
                cond.setAttributeIndex(a);
                cond.setTitle(attribute.getName());

                PanelAttributeMapping mappingFound = null;
                // For each attribute, the definition's conditions are searched in order, and the
                // first mapping whose attribute id matches marks the attribute as included.
                PanelAttributeMapping[] conditionsDefinition = definition.getConditions();
                for (int c = 0; c < conditionsDefinition.length; c++) {
                    PanelAttributeMapping curr = conditionsDefinition[c];
                    if (curr.getAttributeId() == attribute.getAttributeId()) {
                        cond.setIsIncluded(true);
                        someIncluded = true;
                        mappingFound = curr;
                        break;
                    }
                }
                // mappingFound is null when the definition has no condition for this attribute;
                // the populate methods then fill in their default values.
                populateConditionBean(user, cond, attribute, mappingFound);
                conditions.add(cond);
                conditionIndex++;
            }

            // Check/uncheck group checkbox, depending on if any attribute is included
            if (someIncluded) {
                op.setIsIncluded(true);
                conditions.remove(opIndex);
                conditions.add(opIndex, op);
            }
            // With one or two groups, every category bean is marked included, even when none of
            // its attributes are.
            if (groups <= 2) { // With only 1 or 2 categories, always show them as included
                op.setIsIncluded(true);
            }

            // Group (category) end bean
            SampleConditionIteratorBean cond = new SampleConditionIteratorBean();
            cond.setIsCategoryEnd(true);
            conditions.add(cond);
        }

        // Ready
        form.setSampleConditions(conditions);
        // Only attribute beans are counted here, not category or end beans, and this is the number
        // loadFormFromDefinition compares with collapseThreshold.
        form.setConditionCount(conditionIndex);
    }

    /**
     * Uses the same type table as readConditionsFromRequest: 0 and 1 are text, 5 and 6 are
     * numbers, 3 is boolean, 2 is selection and 4 is date. Any other type leaves the bean with
     * just its title, indices and included flag.
     */
    private void populateConditionBean(User2 user, SampleConditionIteratorBean cond, PanelAttribute attribute,
            PanelAttributeMapping mapping) {
        switch (attribute.getType()) {
        case 2:
            populateSelectionCondition(cond, attribute, mapping);
            break;

        case 0:
            populateTextCondition(cond, mapping);
            break;

        case 1:
            populateTextCondition(cond, mapping);
            break;

        case 5:
            populateNumberCondition(cond, attribute, mapping);
            break;

        case 6:
            populateNumberCondition(cond, attribute, mapping);
            break;

        case 3:
            populateBooleanCondition(cond, mapping);
            break;

        case 4:
            populateDateCondition(user, cond, attribute, mapping);
            break;
        }
    }

    private void populateSelectionCondition(SampleConditionIteratorBean cond, PanelAttribute attribute,
            PanelAttributeMapping mapping) {
        // Selection type 0 maps to condition type 1 and selection type 1 maps to condition type 2;
        // any other value leaves the condition type unset.
        switch (attribute.getSelectionType()) {
        case 0:
            cond.setConditionType(1);
            break;

        case 1:
            cond.setConditionType(2);
            break;
        }

        // Store the use method
        cond.setSelectionMode(attribute.getSelectionMode());

        // Without a mapping the value list stays empty, so no option starts selected.
        StringList values = new StringList();
        if (mapping != null) {
            values = mapping.getValues();
        }

        ArrayList selectionItems = new ArrayList(); // of OptionBean
        int itemCount = attribute.getSelectionItemCount();
        for (int s = 0; s < itemCount; s++) {
            PanelAttributeSelectionItem curr = attribute.getSelectionItem(s);
            String title = curr.getName();
            String value = curr.getValue();
            OptionBean currOption = new OptionBean(title, value);
            // Options are matched by their stored value, not by their displayed name.
            if (values.contains(value)) {
                currOption.setIsSelected(true);
            }
            selectionItems.add(currOption);
        }

        cond.setSelectionItems(selectionItems);

        // The stored level is copied only when a mapping exists; otherwise the bean keeps its own
        // default.
        if (mapping != null) {
            cond.setConditionSelectionType(mapping.getLevel());
        }
    }

    /**
     * Text conditions show the stored position as the search type and the first stored value as
     * the search string. When there is no mapping or no values, the search string is "".
     */
    private void populateTextCondition(SampleConditionIteratorBean cond, PanelAttributeMapping mapping) {
        cond.setConditionType(4);
        if (mapping != null) {
            cond.setConditionSearchType(mapping.getPosition());
        }

        String searchStr = "";
        if (mapping != null) {
            StringList values = mapping.getValues();
            if (values != null && values.size() > 0) {
                searchStr = values.get(0);
            }
        }
        cond.setSearchString(searchStr);
    }

    /**
     * An attribute with no stored condition shows as checked. With a mapping, the box is checked
     * only when the first value equals "true" by Utilities.stringsEqual; an empty value list
     * leaves it unchecked.
     */
    private void populateBooleanCondition(SampleConditionIteratorBean cond, PanelAttributeMapping mapping) {
        cond.setConditionType(3);

        if (mapping == null) {
            cond.setIsChecked(true);
            return;
        }

        boolean isChecked = false;
        StringList values = mapping.getValues();
        if (values != null && values.size() > 0) {
            if (Utilities.stringsEqual(values.get(0), "true")) {
                isChecked = true;
            }
        }
        cond.setIsChecked(isChecked);
    }

    /**
     * Retrieves and formats the date condition from the mapping.
     *
     * @param user current user, used for getting the user specific timezone to show dates in
     * @param cond condition emitted to the jsp, the date values are formatted in the user's timezone
     * @param attribute basic definition for the attribute on the panel
     * @param mapping condition, which may or may not be set
     */
    private void populateDateCondition(User2 user, SampleConditionIteratorBean cond, PanelAttribute attribute,
            PanelAttributeMapping mapping) {
        // The calendar pattern is derived from the same date pattern, so the picker and the text
        // field read dates in one format.
        cond.setConditionType(5);
        String datePattern = attribute.getDatePattern();
        cond.setDatePattern(datePattern);
        cond.setCalendarDatePattern(CalendarDateConverter.toCalendarFormat(attribute.getDatePattern()));

        String dateStringMin = "";
        String dateStringMax = "";
        DateFormat format = new SimpleDateFormat(datePattern);
        // The formatter uses the user's "timezone" preference. For an ID that TimeZone.getTimeZone
        // does not recognise, Java falls back to GMT.
        String timeZone = user.getPreferences().getAttribute("timezone");
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        Calendar cal = format.getCalendar();

        if (mapping != null) {
            StringList values = mapping.getValues();
            if (values != null) {
                if (values.size() > 0) {
                    try {
                        // Values converted by validateDateCondition are millisecond strings and
                        // are shown formatted in the user's zone. An empty string or raw typed
                        // text fails Long.parseLong and is shown exactly as stored; for example,
                        // "" stays "".
                        long dateMillisec = Long.parseLong(values.get(0));
                        // Show local date string, if the input string was saved as a millisecond timestamp
                        dateStringMin = format.format(new Date(dateMillisec));
                        cal.setTimeInMillis(dateMillisec);
                        cond.setLocalDateMinMillisec(cal.getTimeInMillis());
                    } catch (NumberFormatException e) {
                        // Not a long value, show the stored string as it is
                        dateStringMin = values.get(0);
                    }
                }

                // The second stored value is the upper bound, handled the same way as the first.
                if (values.size() > 1) {
                    try {
                        long dateMillisec = Long.parseLong(values.get(1));
                        // see above
                        dateStringMax = format.format(new Date(dateMillisec));
                        cal.setTimeInMillis(dateMillisec);
                        cond.setLocalDateMaxMillisec(cal.getTimeInMillis());
                    } catch (NumberFormatException e) {
                        // see above
                        dateStringMax = values.get(1);
                    }
                }
            }
        }
        cond.setDateStringMin(dateStringMin);
        cond.setDateStringMax(dateStringMax);
    }

    /**
     * Number type 5 becomes condition type 6, and type 6 becomes condition type 7. The first
     * stored value is the minimum and the second the maximum, and any missing value shows as "".
     */
    private void populateNumberCondition(SampleConditionIteratorBean cond, PanelAttribute attribute, PanelAttributeMapping mapping) {
        switch (attribute.getType()) {
        case 5:
            cond.setConditionType(6);
            break;

        case 6:
            cond.setConditionType(7);
            break;
        }

        String valueMin = "";
        String valueMax = "";
        if (mapping != null) {
            StringList values = mapping.getValues();
            if (values != null) {
                if (values.size() > 0) {
                    valueMin = values.get(0);
                }

                if (values.size() > 1) {
                    valueMax = values.get(1);
                }
            }
        }
        cond.setNumberValueMin(valueMin);
        cond.setNumberValueMax(valueMax);
    }

    private void readConditionsFromRequest(HttpServletRequest request, Panel2 panel, SampleDefinition definition) {
        // Each checked "attributeIncluded" value names an attribute as "<category>_<attribute>".
        // For example, "1_3" means group 1, attribute 3, and the per-type inputs carry the same
        // suffix, as in "searchText1_3".
        String[] conditionsIncluded = request.getParameterValues("attributeIncluded");

        // Just read back all input conditions, this is the complete new list of conditions for this sample definition
        ArrayList mappings = new ArrayList();
        // When no box is checked, the definition's conditions become an empty list, which removes
        // every condition on save.
        if (conditionsIncluded == null) {
            definition.setConditions(mappings);
            return;
        }

        for (int i = 0; i < conditionsIncluded.length; i++) {
            PanelAttributeMapping mapping = null;

            String index = conditionsIncluded[i]; // Only use the <category index>_<attribute index> part, the additional info is parsed within each reader method
            int categoryIndex = parseCategoryIndex(index);
            int attributeIndex = parseAttributeIndex(index);
            // The indices are resolved against the panel loaded from the form's panel id, in the
            // same group and attribute order that buildSampleConditions used.
            PanelAttribute attributeGot = panel.getGroup(categoryIndex).getAttribute(attributeIndex);

            // Get previously defined mapping, the mapping may already have advanced info set, such as level or position
            PanelAttributeMapping previous = definition.findConditionByAttributeId(attributeGot.getAttributeId());

            // First get what data to read from the right conditions value set
            switch (attributeGot.getType()) {
            case 0:
                mapping = readTextCondition(request, attributeGot, previous, index);
                break;

            case 1:
                mapping = readTextCondition(request, attributeGot, previous, index);
                break;

            case 5:
                mapping = readNumberCondition(request, attributeGot, previous, index);
                break;

            case 6:
                mapping = readNumberCondition(request, attributeGot, previous, index);
                break;

            case 3:
                mapping = readBooleanCondition(request, attributeGot, previous, index);
                break;

            case 2:
                mapping = readSelectionCondition(request, attributeGot, previous, index);
                break;

            case 4:
                mapping = readDateCondition(request, attributeGot, previous, index);
                break;
            }
            // The list is built in the order of the submitted checkbox values, and it becomes the
            // complete new condition set.
            mappings.add(mapping);
        }
        definition.setConditions(mappings);
    }

    /**
     * The level is read from the radio parameter only when the selection mode is 1; every other
     * mode stores level 0. All checked options become the values, and if none are checked the list
     * is empty, which validateConditions reports as a missing value.
     */
    private PanelAttributeMapping readSelectionCondition(HttpServletRequest request, PanelAttribute attribute,
            PanelAttributeMapping mapping, String index) {
        if (mapping == null) {
            mapping = new PanelAttributeMapping();
            mapping.setAttributeId(attribute.getAttributeId());
        }

        if (attribute.getSelectionMode() == 1) {
            String[] selectionType = request.getParameterValues("selectionType" + index); // this is a radiobox bit, so it's a _single_
                                                                                          // parameter
            int level = Integer.parseInt(selectionType[0]);
            mapping.setLevel(level);
        } else {
            mapping.setLevel(0);
        }

        StringList values = new StringList();
        String[] selectedValues = request.getParameterValues("selection" + index);
        if (selectedValues != null) {
            for (int item = 0; item < selectedValues.length; item++) {
                String value = selectedValues[item];
                values.add(value);
            }
        }
        mapping.setValues(values);
        return mapping;
    }

    /**
     * The search position is always read. The search text is stored only when non-empty, so a
     * blank field leaves no values and produces the missing-value message.
     */
    private PanelAttributeMapping readTextCondition(HttpServletRequest request, PanelAttribute attribute,
            PanelAttributeMapping mapping, String index) {
        if (mapping == null) {
            mapping = new PanelAttributeMapping();
            mapping.setAttributeId(attribute.getAttributeId());
        }

        String[] position = request.getParameterValues("searchType" + index);
        int type = Integer.parseInt(position[0]);
        mapping.setPosition(type);

        String searchTextStr = request.getParameterValues("searchText" + index)[0];
        StringList values = new StringList();
        if (!Utilities.isNullOrEmpty(searchTextStr)) {
            values.add(searchTextStr);
        }
        mapping.setValues(values);
        return mapping;
    }

    /**
     * Stores exactly one value, the submitted checkbox string, unchanged; populateBooleanCondition
     * later treats only "true" as checked.
     */
    private PanelAttributeMapping readBooleanCondition(HttpServletRequest request, PanelAttribute attribute,
            PanelAttributeMapping mapping, String index) {
        if (mapping == null) {
            mapping = new PanelAttributeMapping();
            mapping.setAttributeId(attribute.getAttributeId());
        }

        String checkboxValueStr = request.getParameterValues("checkboxValue" + index)[0];
        StringList values = new StringList();
        values.add(checkboxValueStr);
        mapping.setValues(values);
        return mapping;
    }

    /**
     * Reads the min and max date strings as entered; they are converted to millisecond values during validation.
     */
    private PanelAttributeMapping readDateCondition(HttpServletRequest request, PanelAttribute attribute,
            PanelAttributeMapping mapping, String index) {
        if (mapping == null) {
            mapping = new PanelAttributeMapping();
            mapping.setAttributeId(attribute.getAttributeId());
        }

        // Both bounds are always stored, even when empty, so that validateDateCondition can read
        // index 0 for the minimum and index 1 for the maximum.
        String dateMin = request.getParameterValues("dateMin" + index)[0];
        String dateMax = request.getParameterValues("dateMax" + index)[0];
        StringList values = new StringList();
        values.add(dateMin);
        values.add(dateMax);
        mapping.setValues(values);
        return mapping;
    }

    private PanelAttributeMapping readNumberCondition(HttpServletRequest request, PanelAttribute attribute,
            PanelAttributeMapping mapping, String index) {
        if (mapping == null) {
            mapping = new PanelAttributeMapping();
            mapping.setAttributeId(attribute.getAttributeId());
        }

        // As with dates, two values are always stored in min, max order, and an empty string
        // stands for an open bound.
        String valueMin = request.getParameterValues("numberMin" + index)[0];
        String valueMax = request.getParameterValues("numberMax" + index)[0];
        StringList values = new StringList();
        values.add(valueMin);
        values.add(valueMax);
        mapping.setValues(values);
        return mapping;
    }

    /**
     * An empty sample size passes here, because applyFormToDefinition turns it into 0. Negative
     * sizes, non-numeric text and values outside int range (for example "12a" or "99999999999")
     * add field errors. Problems with conditions are reported through addUserInfoMessage instead.
     */
    private void validateConditions(User2 user, ActionMessages errs, SampleDefinitionForm form, SampleDefinition definition, Panel2 panel) {
        String maxSampleSize = form.getMaxSampleSize();
        if (!Utilities.isNullOrEmpty(maxSampleSize)) {
            try {
                int numMaxSampleSize = Integer.parseInt(maxSampleSize);
                if (numMaxSampleSize < 0) {
                    addFieldError(errs, "panel.sampling.maxSampleSizeLessThanNull", "maxSampleSize");
                }
            } catch (Exception e) {
                addFieldError(errs, "panel.sampling.invalidMaxSampleSize", "maxSampleSize");
            }
        }

        PanelAttributeMapping[] conditions = definition.getConditions();
        for (int i = 0; i < conditions.length; i++) {
            PanelAttributeMapping mapping = conditions[i];
            // The attribute is found by id across the whole panel, not through the category and
            // attribute indices.
            PanelAttribute attribute = panel.findAttributeById(mapping.getAttributeId());
            StringList conditionValues = mapping.getValues();
            if (conditionValues.size() == 0) {
                addUserInfoMessage(errs, "panel.sampling.conditionValueMissing", attribute.getName());
            } else {
                // Only number and date types get content checks; text, boolean and selection
                // conditions pass once they have at least one value.
                switch (attribute.getType()) {
                case 5:
                    validateNumberCondition(errs, conditionValues, attribute);
                    break;

                case 6:
                    validateNumberCondition(errs, conditionValues, attribute);
                    break;

                case 4:
                    validateDateCondition(user, errs, conditionValues, attribute);
                    break;
                }
            }
        }
    }

    private void validateName(ActionMessages errs, String name) {
        // The name is rejected when it is null or empty, or when it contains HTML characters; both
        // errors are tied to the same field key.
        if (Utilities.isNullOrEmpty(name)) {
            addFieldError(errs, "panel.sampling.newNameRequired", "newSampleDefintionName");
        } else if (Util.containsHtmlCharacters(name)) {
            addFieldError(errs, "global.error.HTMLCharactersNotAllowed", "newSampleDefintionName");
        }
    }

    /**
     * Checks run in order, and each failure stops the method. First, both bounds empty gives a
     * missing value. Next, a non-empty bound that does not match the pattern gives an invalid
     * format. Then, when both bounds are present, they are parsed strictly and from must not be
     * after to; equal dates pass. Finally, each non-empty bound is replaced by its millisecond
     * value in the user's time zone. For example, with pattern yyyy-MM-dd and zone UTC,
     * "2020-01-02" becomes "1577923200000".
     */
    private void validateDateCondition(User2 user, ActionMessages errs, StringList value, PanelAttribute attribute) {
        String copyFrom = value.get(0);
        String copyTo = value.get(1);
        String datePattern = attribute.getDatePattern();

        DateFormat format = new SimpleDateFormat(datePattern);
        format.setTimeZone(TimeZone.getTimeZone(user.getPreferences().getAttribute("timezone")));

        if (Utilities.isNullOrEmpty(copyFrom) && Utilities.isNullOrEmpty(copyTo)) {
            addUserInfoMessage(errs, "panel.sampling.conditionValueMissing", attribute.getName());
            return;
        }

        if ((!Utilities.isNullOrEmpty(copyFrom) && !ActionUtil.isValidDateFormat(copyFrom, datePattern))
                || (!Utilities.isNullOrEmpty(copyTo) && !ActionUtil.isValidDateFormat(copyTo, datePattern))) {
            addUserInfoMessage(errs, "panel.sampling.invalidDateFormat", attribute.getName());
            return;
        }
        if (!Utilities.isNullOrEmpty(copyFrom) && !Utilities.isNullOrEmpty(copyTo)) {
            try {
                // Strict parsing rejects dates such as "2020-02-30" instead of rolling them over.
                // Because the same format object is used later, the conversion step below is also
                // strict in this case.
                format.setLenient(false);
                Date fromDate = format.parse(copyFrom);
                Date toDate = format.parse(copyTo);
                if (fromDate.compareTo(toDate) > 0) {
                    addUserInfoMessage(errs, "panel.sampling.invalidRange", attribute.getName());
                }
            } catch (ParseException ex) {
                addUserInfoMessage(errs, "panel.sampling.invalidDateFormat", attribute.getName());
                return;
            }
        }

        // An empty bound stays "", which leaves that end of the range open.
        try {
            if (!Utilities.isNullOrEmpty(copyFrom)) {
                Date fromDate = format.parse(copyFrom);
                copyFrom = "" + fromDate.getTime();
            }
            if (!Utilities.isNullOrEmpty(copyTo)) {
                Date toDate = format.parse(copyTo);
                copyTo = "" + toDate.getTime();
            }
        } catch (ParseException ex) {
            throw sneakyThrow(ex);
        }

        // The converted strings are written back into the list that validateConditions obtained
        // from the condition's getValues().
        value.set(0, copyFrom);
        value.set(1, copyTo);
    }

    /**
     * Both bounds empty gives a missing value. Type 5 accepts whole numbers and type 6 accepts
     * decimals. When both bounds are present, min must not exceed max: for example, "10" and "5"
     * give an invalid range, "5" and "5" pass, and "" with "7" is an open lower bound. The values
     * are left as strings.
     */
    private void validateNumberCondition(ActionMessages errs, StringList value, PanelAttribute attribute) {
        String min = value.get(0);
        String max = value.get(1);
        if (Utilities.isNullOrEmpty(min) && Utilities.isNullOrEmpty(max)) {
            addUserInfoMessage(errs, "panel.sampling.conditionValueMissing", attribute.getName());
            return;
        }

        int type = attribute.getType();
        switch (type) {
        case 5:
            if ((!Utilities.isNullOrEmpty(min) && !Util.isLong(min, true))
                    || (!Utilities.isNullOrEmpty(max) && !Util.isLong(max, true))) {
                addUserInfoMessage(errs, "panel.sampling.invalidNumberFormat", attribute.getName());
                return;
            }
            break;

        case 6:
            if ((!Utilities.isNullOrEmpty(min) && !Util.isDouble(min, true))
                    || (!Utilities.isNullOrEmpty(max) && !Util.isDouble(max, true))) {
                addUserInfoMessage(errs, "panel.sampling.invalidDecimalFormat", attribute.getName());
                return;
            }
            break;
        }

        if (!Utilities.isNullOrEmpty(min) && !Utilities.isNullOrEmpty(max)) {
            switch (type) {
            case 5:
                if (Long.parseLong(min) > Long.parseLong(max)) {
                    addUserInfoMessage(errs, "panel.sampling.invalidRange", attribute.getName());
                }
                break;

            case 6:
                if (Double.parseDouble(min) > Double.parseDouble(max)) {
                    addUserInfoMessage(errs, "panel.sampling.invalidRange", attribute.getName());
                }
                break;
            }
        }
    }

    /**
     * Parses and returns the category index portion of the selected condition parameter.
     */
    private int parseCategoryIndex(String str) {
        // For "3_12" this returns 3. A string with no "_" makes indexOf return -1, so substring
        // throws StringIndexOutOfBoundsException.
        String categoryPart = str.substring(0, str.indexOf("_"));
        return Integer.parseInt(categoryPart);
    }

    /**
     * Parses and returns the attribute index portion of the selected condition parameter.
     */
    private int parseAttributeIndex(String str) {
        // Everything after the first "_" is read, so "3_12" gives 12; the text after the
        // underscore must be a plain integer, or parseInt throws NumberFormatException.
        String attributePart = str.substring(str.indexOf("_") + 1, str.length());
        return Integer.parseInt(attributePart);
    }

    private boolean hasInvalidSampleDefinitions(SampleDefinitionInfoList sampleDefinitionInfoList) {
        for (int i = 0; i < sampleDefinitionInfoList.size(); i++) {
            if (!sampleDefinitionInfoList.getInfo(i).isValid()) {
                return true;
            }
        }
        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged without
        // appearing in any throws clause. Declaring a RuntimeException return lets callers write
        // "throw sneakyThrow(e)", which tells the compiler control cannot continue, even though
        // the method never actually returns.
        throw (T) thrown;
    }
}
