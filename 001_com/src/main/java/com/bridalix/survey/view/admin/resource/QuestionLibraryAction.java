/*
 * Runs the admin screens for question libraries: listing a library's questions, creating,
 * importing, exporting, renaming and deleting libraries, and moving or deleting single questions.
 * Each request passes execute, which checks a feature flag before handing the request to the
 * inherited execute. Handlers that read or change a library first check a permission, and send
 * refused users to forwardTertiary after logging. View handlers fill the shared
 * QuestionLibraryForm and call populateSuperForm with a screen-type code before forwarding to a
 * page. Change handlers save through SurveyManager, then redirect, mostly to the library menu
 * through returnToLibraryMenu.
 */
package com.bridalix.survey.view.admin.resource;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.ImportHelper;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean;
import com.bridalix.survey.view.admin.surveyutil.SurveyCreator;
import com.bridalix.survey.view.survey.QuestionHtmlBuilder;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import survey.xml.SurveyXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * Helpers called here without a qualifier, such as forwardTo, createRedirect, forwardWithMessages,
 * buildUserLabel and the menu-history calls, come from the SurveyModifyAction hierarchy. The class
 * keeps no per-request state in fields, so each handler works only from its arguments and the
 * form.
 */
public class QuestionLibraryAction extends SurveyModifyAction {

    public static final String QUESTION_LIBRARIES_MENU         = "questionLibraries";
    public static final String QUESTION_LIB_ADD_SCREEN         = "questionLibAdd";
    public static final String QUESTION_LIB_CONTENT_SCREEN     = "questionLibContent";
    public static final String QUESTION_LIB_COPY_TO_SCREEN     = "questionLibCopyTo";
    public static final String QUESTION_LIB_COPY_FROM_SCREEN   = "questionLibCopyFrom";

    private static final        String ADD_LIBRARY_ACTION          = "addLibrary";
    private static final        String EDIT_LIBRARY_ACTION         = "editLibrary";
    private static final        String QUESTION_LIB_EDIT_SCREEN    = "questionLibEdit";
    private static final        String QUESTION_LIB_IMPORT_SCREEN  = "questionLibImport";
    private static final        String QUESTION_LIB_EXPORT_SCREEN  = "questionLibExport";

    /**
     * Screen-type codes for populateSuperForm. The other screens use the literal codes -1
     * (content), -2 (add) and -3 (edit), so these positive values must stay distinct from those.
     */
    private static final int   IMPORT_LIBRARY_SCREEN           = 1;
    private static final int   EXPORT_LIBRARY_SCREEN           = 2;
    /**
     * Upper bound compared with FormFile.getFileSize in validateImport, so it is a byte count. It
     * is applied only to files recognised as XML; zip files have no size check here.
     */
    private static final int   MAX_XML_IMPORT_SIZE             = 2097200;

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
                                       throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        // This check gates the whole action. A refused user is logged and forwarded before
        // super.execute runs, so no handler method is reached.
        if (!AccessControl.hasFeatureAccess(user, 25)) {
            ActionLogger.info(buildUserLabel(user) + StringTable.I(458337));
            return forwardTertiary(mapping, request, response, theForm);
        }

        return super.execute(mapping, form, request, response);
    }

    public ActionForward unspecified(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)throws Exception{

	    // Redirects to the library menu and reads nothing from the form; cancelled below does the
	    // same.
	    return returnToLibraryMenu(mapping, form, request);
    }

    public ActionForward cancelled(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
                                           throws Exception {

        return returnToLibraryMenu(mapping, form, request);
    }

    public ActionForward viewAddLibrary(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
                                                throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        // Creating a library is checked against the fixed id -2L instead of a form value, since no
        // library exists yet. addLibrary, viewImportLibrary and importLibrary pass the same three
        // arguments.
        if (!AccessControl.hasPermission(user, 2, -2L, 13)) {
            ActionLogger.info(buildUserLabel(user) + StringTable.I(457749));
            return forwardTertiary(mapping, request, response, theForm);
        }

        ActionLogger.info(buildUserLabel(user) + StringTable.I(458281));

        theForm.setAction(StringTable.I(458326));
        // Code -2 picks the add branch of populateSuperForm, whose breadcrumbs use id 0 and whose
        // header carries no library name.
        populateSuperForm(mapping, theForm, request, response, -2);

        return forwardTo(mapping, request, StringTable.I(457804));
    }

    public ActionForward viewImportLibrary(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
                                                   throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        if (!AccessControl.hasPermission(user, 2, -2L, 13)) {
            ActionLogger.info(buildUserLabel(user) + StringTable.I(458185));
            return forwardTertiary(mapping, request, response, theForm);
        }

        ActionLogger.info(buildUserLabel(user) + StringTable.I(458236));
        // Loads the import screen's actions, breadcrumbs and header; the page itself is chosen by
        // the forward below.
        populateSuperForm(mapping, theForm, request, response, IMPORT_LIBRARY_SCREEN);

        return forwardTo(mapping, request, StringTable.I(457703));
    }

    public ActionForward viewExportLibrary(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
                                                   throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        // Viewing and exporting pass 1 as the last argument, while renaming, moving and deleting
        // questions pass 2. viewLibraryContent and exportLibrary use the same arguments as this
        // check.
        if (!AccessControl.hasPermission(user, 10, questionLibId, 1)) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(458064) +
                              questionLibId +
                              StringTable.I(411481));
            return forwardTertiary(mapping, request, response, theForm);
        }

        // Pre-fills the export encoding with the system encoding. exportLibrary later hands the
        // form value to SurveyXml.describe, so the user may change it on the page.
        theForm.setExportEncoding(SystemGlobals.getCharacterEncoding());

        Survey l = SurveyManager.getSurvey(user, questionLibId);
        // The library name comes from the stored Survey via getSessionOwner, not from the request.
        // exportLibrary later reuses this form value as the download file name.
        theForm.setQuestionLibName(l.getSessionOwner());

        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(458100) +
                          l.getSessionOwner() +
                          StringTable.I(402707) +
                          questionLibId +
                          StringTable.I(336143));

        populateSuperForm(mapping, theForm, request, response, EXPORT_LIBRARY_SCREEN);

        return forwardTo(mapping, request, StringTable.I(458167));
    }

    public ActionForward viewEditLibrary(ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest request,
                                         HttpServletResponse response)
                                                 throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        if (!AccessControl.hasPermission(user, 10, questionLibId, 2)) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(457957) +
                              questionLibId +
                              StringTable.I(457341));
            return forwardTertiary(mapping, request, response, theForm);
        }

        Survey l = SurveyManager.getSurvey(user, questionLibId);
        theForm.setQuestionLibName(l.getSessionOwner());
        // The action value set here differs from the one viewAddLibrary sets, and both use the
        // same form class.
        theForm.setAction(StringTable.I(457987));

        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(457999) +
                          l.getSessionOwner() +
                          StringTable.I(402707) +
                          questionLibId +
                          StringTable.I(336143));

        // Only the edit view sets confirmExit on the form.
        theForm.setConfirmExit(true);
        // Code -3 picks the edit branch, which puts the library id in the breadcrumbs and the name
        // in the header.
        populateSuperForm(mapping, theForm, request, response, -3);

        return forwardTo(mapping, request, StringTable.I(457529));
    }

    public ActionForward viewLibraryContent(ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request,
                                            HttpServletResponse response)
                                                    throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        if (!AccessControl.hasPermission(user, 10, questionLibId, 1)) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(457854) +
                              questionLibId +
                              StringTable.I(411481));
            return forwardTertiary(mapping, request, response, theForm);
        }

        Survey l = SurveyManager.getSurvey(user, questionLibId);
        theForm.setQuestionLibName(l.getSessionOwner());
        // Builds one display bean per question. For a library with no questions it only sets the
        // empty flag and leaves the iterator beans unset.
        this.loadQuestionBeans(request, theForm, l);
        // May blank the anchor that the page would otherwise scroll to; see clearAnchorIfNeeded
        // for the cases.
        this.clearAnchorIfNeeded(theForm, l);


        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(457898) +
                          l.getSessionOwner() +
                          StringTable.I(107158) +
                          questionLibId +
                          StringTable.I(336143));

        // Code -1 is the only branch that also records the library in the recently visited items.
        populateSuperForm(mapping, theForm, request, response, -1);

        return forwardTo(mapping, request, StringTable.I(457938));
    }

    public ActionForward addLibrary(ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response)
                                            throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        if (!AccessControl.hasPermission(user, 2, -2L, 13)) {
            ActionLogger.info(buildUserLabel(user) + StringTable.I(457749));
            return forwardTertiary(mapping, request, response, theForm);
        }

        // The name is validated before anything is created. On errors populateSuperForm is run
        // again, so the redisplayed add page has its actions, breadcrumbs and header as on first
        // display.
        ActionMessages messages = SurveyCreator.validateSurveyName(theForm.getQuestionLibName());

        if (this.hasAnyMessages(messages)) {
            populateSuperForm(mapping, theForm, request, response, -2);
            return forwardWithMessages(mapping, request, StringTable.I(457804), null, messages);
        } 

        // The new library's id is known only after createSurvey, which is why the log reads
        // getSessionId from the result instead of the form.
        Survey l = SurveyCreator.createSurvey(user, theForm.getQuestionLibName());

        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(457819) +
                          l.getSessionOwner() +
                          StringTable.I(402707) +
                          l.getSessionId() +
                          StringTable.I(336143));


        return returnToLibraryMenu(mapping, theForm, request);
    }

    public ActionForward importLibrary(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
                                               throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        // The session language is used only for the message added when a new library name is
        // selected but left empty.
        String sessionLanguage = user.getUserInfo().getLanguage();

        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        if (!AccessControl.hasPermission(user, 2, -2L, 13)) {
            ActionLogger.info(buildUserLabel(user) + StringTable.I(457648));
            return forwardTertiary(mapping, request, response, theForm);
        }

        // Phase one checks the form inputs only. Any message sends the user back to the import
        // page without opening a stream.
        ActionMessages messages = validateImport(theForm, sessionLanguage);

        if (this.hasAnyMessages(messages)) {
            this.populateSuperForm(mapping, theForm, request, response, IMPORT_LIBRARY_SCREEN);
            return forwardWithMessages(mapping, request, StringTable.I(457703), null, messages);
        } 

        FormFile importFile = theForm.getImportFile();

        // A fresh collection, so the check below sees only problems from opening the file or URL.
        // Those are tested with hasInfo and passed in the other message slot of
        // forwardWithMessages than validation errors.
        messages = new ActionMessages();
        InputStream         stream = ImportHelper.openImportStream(messages,
                                                                   user,
                                                                   theForm.getImportType(),
                                                                   importFile,
                                                                   theForm.getImportURL());

        if (this.hasInfo(messages)) {
            this.populateSuperForm(mapping, theForm, request, response, IMPORT_LIBRARY_SCREEN);
            return forwardWithMessages(mapping, request, StringTable.I(457703), messages, null);
        } 

        // The parent id -2L matches the id used in the create permission check. The other literal
        // arguments come from no form input.
        Survey l = SurveyXml.importSurveyStream(user,
                                                stream,
                                                -2L,
                                                3,
                                                2,
                                                StringTable.I(258053));

        // These four settings are overwritten with fixed values on every import, whatever the
        // imported data held, before the survey is registered.
        l.setLimit(1);
        l.setDuration(0L);
        l.setDelay(0L);
        l.setPosition(1);

        // The imported name is replaced only when the user chose a new one; the value is trimmed
        // first, as in editLibrary.
        if (theForm.getImportNewLibraryNameSelected()) {
            l.setDestination(theForm.getImportNewLibraryName().trim());
        }

        // Register-then-stop is the same sequence editLibrary uses after a rename.
        SurveyManager.registerSurvey(user, l);
        l.stop();

        // FormFile.destroy releases the uploaded data. URL imports leave importFile null, so
        // nothing is destroyed for them.
        if (importFile != null) {
            importFile.destroy();
        }

        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(457721) +
                          l.getSessionOwner() +
                          StringTable.I(402707) +
                          l.getSessionId() +
                          StringTable.I(336143));

        return returnToLibraryMenu(mapping, theForm, request);
    }

    public ActionForward exportLibrary(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
                                               throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        if (!AccessControl.hasPermission(user, 10, questionLibId, 1)) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(457576) +
                              questionLibId +
                              StringTable.I(411481));
            return forwardTertiary(mapping, request, response, theForm);
        }

        // The export is built fully in memory: first the header from describe with the chosen
        // encoding, then the text returned by readLogFile, then the library's XML. The bytes are
        // then wrapped as an input stream for the download.
        StringBuffer log = SurveyXml.readLogFile();

        ByteArrayOutputStream               out =  new ByteArrayOutputStream();

        Utilities.writeString(out, SurveyXml.describe(theForm.getExportEncoding()));
        Utilities.writeString(out, log.toString());

        SurveyXml.writePage(user, questionLibId, 3, false, false, out);

        ByteArrayInputStream in =  new ByteArrayInputStream(out.toByteArray());

        String ctype = StringTable.I(457611);
        // The download name is the form's library name plus a fixed suffix, so it depends on the
        // name viewExportLibrary put into the form.
        Util.setDownloadFile(response, in, theForm.getQuestionLibName() + StringTable.I(245723), ctype, StringTable.I(244935));

        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(457620) +
                          theForm.getQuestionLibName() +
                          StringTable.I(402707) +
                          questionLibId +
                          StringTable.I(336143));

        // Returning null tells Struts that the response is already written, so no page forward
        // follows the download.
        return null;
    }

    public ActionForward editLibrary(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
                                             throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        if (!AccessControl.hasPermission(user, 10, questionLibId, 2)) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(457495) +
                              questionLibId +
                              StringTable.I(411481));
            return forwardTertiary(mapping, request, response, theForm);
        }

        // The rename uses the same name rules as creation. On errors the edit screen is rebuilt
        // with code -3 and shown with the messages.
        ActionMessages messages = SurveyCreator.validateSurveyName(theForm.getQuestionLibName());

        if (this.hasAnyMessages(messages)) {
            populateSuperForm(mapping, theForm, request, response, -3);
            return forwardWithMessages(mapping, request, StringTable.I(457529), null, messages);
        }

        Survey l = SurveyManager.getSurvey(user, questionLibId);
        // Only the name changes; the stored Survey is loaded fresh, renamed with the trimmed form
        // value, then registered.
        l.setDestination(theForm.getQuestionLibName().trim());

        SurveyManager.registerSurvey(user, l);
        l.stop();

        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(457545) +
                          l.getSessionOwner() +
                          StringTable.I(402707) +
                          questionLibId +
                          StringTable.I(336143));

        return returnToLibraryMenu(mapping, theForm, request);
    }

    public ActionForward moveQuestion(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
                                              throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        if (!AccessControl.hasPermission(user, 10, questionLibId, 2)) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(457387) +
                              questionLibId +
                              StringTable.I(457341));
            return forwardTertiary(mapping, request, response, theForm);
        }

        // Question numbers are 1-based, matching the indexes loadQuestionBeans hands to the page.
        int colId = theForm.getQuestionNo();
        String dir = theForm.getMoveDirection();

        Survey l = SurveyManager.getSurvey(user, questionLibId);

        // Any direction value other than the two known strings leaves -1 here, which the range
        // check below rejects, so nothing moves.
        int  destinationColId = -1;

        if (dir.equals(StringTable.I(426917))) {
            // -1 position
            destinationColId = colId - 1;
        }
        else if (dir.equals(StringTable.I(426924))) {
            // +1 position
            destinationColId = colId + 1;
        }

        // A destination outside 1 to getSessionCount is only logged. With 5 questions, moving
        // question 1 up gives 0 and moving question 5 down gives 6; both are rejected. Moving
        // question 3 down gives 4, so setPair2(3, 4) runs and the library is registered.
        if (destinationColId <= 0 || destinationColId > l.getSessionCount()) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(457452) +
                              colId +
                              StringTable.I(427121) +
                              destinationColId +
                              StringTable.I(457429) +
                              l.getSessionOwner() +
                              StringTable.I(402707) +
                              questionLibId +
                              StringTable.I(457477));
        } else {
            l.setPair2(colId, destinationColId);
            SurveyManager.registerSurvey(user, l);

            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(416051) +
                              colId +
                              StringTable.I(427121) +
                              destinationColId +
                              StringTable.I(457429) +
                              l.getSessionOwner() +
                              StringTable.I(402707) +
                              questionLibId +
                              StringTable.I(387539));
        }

        // Redirects back to the content view with the anchor of the original question number,
        // whether or not the move happened.
        String params[][] = new String[][] { { StringTable.I(256486), StringTable.I(405158) },
                                             { StringTable.I(405177), "" + questionLibId },
                                             { StringTable.I(414024), AdminViewUtils.toIdUrl(colId)}};

        return createRedirect(mapping, request, StringTable.I(405139), params);
    }

    public ActionForward deleteQuestion(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
                                                throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        // The content-type check runs before the permission check. Any forward it returns ends the
        // request at once.
        ActionForward forward = this.checkModifySurveyByContentType(mapping, theForm, request, response, theForm.getQuestionLibId(), false);

        if (forward != null) {
            return forward;
        }

        if (!AccessControl.hasPermission(user, 10, questionLibId, 2)) {
            ActionLogger.info(buildUserLabel(user) + StringTable.I(457295) +
                              questionLibId +
                              StringTable.I(457341));
            return forwardTertiary(mapping, request, response, theForm);
        }

        Survey l = SurveyManager.getSurvey(user, questionLibId);

        int colId = theForm.getQuestionNo();

        // A removable question is removed; otherwise setLockedIndex is called with the same number
        // instead, and the log below is written in both cases.
        if (l.getQuestion(colId).isRemovable()) {
            l.removeColumn(colId);
        } else {
            l.setLockedIndex(colId);
        }

        ActionLogger.info(buildUserLabel(user) + StringTable.I(416190) +
                          colId +
                          StringTable.I(457362) +
                          l.getSessionOwner() +
                          StringTable.I(402707) +
                          questionLibId +
                          StringTable.I(387539));

        // The anchor points at the question before the deleted one. Deleting question 4 returns to
        // toIdUrl(3), and deleting question 1 gives toIdUrl(0).
        String params[][] = new String[][] { { StringTable.I(256486), StringTable.I(405158) },
                                             { StringTable.I(405177), "" + questionLibId },
                                             { StringTable.I(414024), AdminViewUtils.toIdUrl(colId - 1)}};

        return createRedirect(mapping, request, StringTable.I(405139), params);
    }

    public ActionForward deleteLibrary(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
                                               throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        QuestionLibraryForm theForm = (QuestionLibraryForm)form;

        long questionLibId = theForm.getQuestionLibId();
        String questionLibName = theForm.getQuestionLibName();

        // Deletion is checked through SurveyManager.hasSurveyPermission with level 0, unlike the
        // AccessControl checks elsewhere. The logged name is taken from the form, not from the
        // stored library.
        if (!SurveyManager.hasSurveyPermission(user, questionLibId, 0)) {
            ActionLogger.info(buildUserLabel(user) +
                              StringTable.I(457231) +
                              questionLibName +
                              StringTable.I(402707) +
                              questionLibId +
                              StringTable.I(411481));
            return forwardTertiary(mapping, request, response, theForm);
        }

        Survey l = SurveyManager.getSurvey(user, questionLibId);
        // The library is started before deleteSurveyById and stopped after it; the same object is
        // used for both calls.
        l.start();
        SurveyManager.deleteSurveyById(user, questionLibId);
        l.stop();

        // Type 10 and the library id match what createRecentItem stores on its menu item, so the
        // deleted library's entry is taken out of the menu history.
        removeMenuHistory(request, 10, questionLibId);

        ActionLogger.info(buildUserLabel(user) +
                          StringTable.I(457264) +
                          questionLibName +
                          StringTable.I(402707) +
                          questionLibId +
                          StringTable.I(387539));

        return returnToLibraryMenu(mapping, form, request);
    }

    protected void populateSuperForm(ActionMapping mapping,
                                     AdminActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response, int nextScreenType)
                                             throws Exception {

        QuestionLibraryForm theForm = (QuestionLibraryForm) form;

        long questionLibId = theForm.getQuestionLibId();

        // Page actions with the library id as a parameter are loaded for every screen. The switch
        // then adds the actions, breadcrumbs and header for the chosen screen; a code matching no
        // case gets only these common actions.
        String params [][] = new String[][] { { StringTable.I(405177), questionLibId + "" } };

        loadPageActions(mapping, form, request, StringTable.I(456819), params);

        switch (nextScreenType) {

            // Edit (-3) and content (-1) use the library id for breadcrumbs and the library name
            // in the header. Content also records a recent item.
            case -3:
                this.loadPageActionsForAll(mapping, form, request, StringTable.I(457188), (String[][])null);
                this.loadBreadcrumbsWithIndex(mapping, form, request, questionLibId, 6, 4);
                this.setPageHeader(form, StringTable.I(456870), StringTable.I(457216), theForm.getQuestionLibName());
                break;

            case -1:
                this.loadPageActionsForAll(mapping, form, request, StringTable.I(456837), (String[][]) null);
                this.loadBreadcrumbsWithIndex(mapping, form, request, questionLibId, 6, 4);
                this.createRecentItem(mapping, theForm, request);
                this.setPageHeader(form, StringTable.I(456870), StringTable.I(456908), theForm.getQuestionLibName());
                break;

            // Add (-2), import (1) and export (2) use breadcrumb id 0. Of these, only export shows
            // the library name in its header.
            case -2:
                this.loadPageActionsForAll(mapping, form, request, StringTable.I(456924), (String[][]) null);
                this.loadBreadcrumbsWithIndex(mapping, form, request, 0L, 6, 4);
                this.setPageHeader(form, StringTable.I(456951), StringTable.I(456993), null);
                break;

            case IMPORT_LIBRARY_SCREEN:
                this.loadPageActionsForAll(mapping, form, request, StringTable.I(457008), (String[][]) null);
                this.loadBreadcrumbsWithIndex(mapping, form, request, 0L, 6, 4);
                this.setPageHeader(form, StringTable.I(457038), StringTable.I(457083), null);
                break;

            case EXPORT_LIBRARY_SCREEN:
                this.loadPageActionsForAll(mapping, form, request, StringTable.I(457098), (String[][]) null);
                this.loadBreadcrumbsWithIndex(mapping, form, request, 0L, 6, 4);
                this.setPageHeader(form, StringTable.I(457128), StringTable.I(457173), theForm.getQuestionLibName());
                break;
        }

    }

    private ActionForward returnToLibraryMenu(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request)
                                               throws Exception {

        // Ignores its form argument and always redirects to the same menu with one fixed
        // parameter, so any form state is dropped.
        String params[][] = new String[][]{ { StringTable.I(256486), StringTable.I(395328) } };
        return createRedirect(mapping, request, StringTable.I(404953), params);
    }

    private ActionMessages validateImport(QuestionLibraryForm form, String lang) {

        ActionMessages messages = new ActionMessages();

        String fileOrURL = null;
        int sz = 0;

        // Import type 0 means an uploaded file and 1 means a URL. resourceKey starts as the file
        // field key and switches to the URL key, so format warnings attach to the field that was
        // used.
        int importType = form.getImportType();
        String resourceKey = StringTable.I(456694);

        boolean valid = true;

        switch (importType) {

            case 0:
                FormFile importFile = form.getImportFile();
                fileOrURL = importFile.getFileName();
                sz = importFile.getFileSize();

                if (Utilities.isNullOrEmpty(importFile.getFileName())) {
                    this.addWarningMessage(messages, StringTable.I(453241), StringTable.I(456694));
                    valid = false;
                }

                break;

            case 1:

                resourceKey = StringTable.I(456705);
                fileOrURL = form.getImportURL().trim();

                if (Utilities.isNullOrEmpty(form.getImportURL())) {
                    this.addWarningMessage(messages, StringTable.I(453283), StringTable.I(456705));
                    valid = false;
                }

                break;
        }

        // The format check runs only when a file or URL was given. XML files over
        // MAX_XML_IMPORT_SIZE are warned, zip files pass, and anything else gets a format warning.
        // For URLs sz stays 0, so the size limit affects uploads only.
        if (valid) {
            if (Util.isXmlFile(fileOrURL)) {
                if (sz > MAX_XML_IMPORT_SIZE) {
                    this.addWarningMessage(messages, StringTable.I(456715), resourceKey);
                }
            }
            else if (!Util.isZipFile(fileOrURL)) {
                this.addWarningMessage(messages, StringTable.I(456747), resourceKey);
            }
        }

        // This check is independent of the file checks above, so a bad file and an empty new name
        // are reported together.
        if (form.getImportNewLibraryNameSelected()) {
            if (Utilities.isNullOrEmpty(form.getImportNewLibraryName())) {
                this.addUtilisedMessage(messages, StringTable.I(389472), StringTable.I(456782), StringTable.I(456798), lang);
            }
        }

        return messages;
    }

    private void clearAnchorIfNeeded(QuestionLibraryForm form, Survey sur) {
        // The anchor is blanked when the library has at most 3 questions, or when it points at
        // question 1 or 2. With 10 questions, an anchor for question 2 is cleared and one for
        // question 5 is kept. With 3 questions every anchor is cleared.
        boolean a = sur.getSessionCount() <= 3;
        String anchor = form.getAnchor();

        boolean b = false;

        if(anchor != null && (anchor.equals(AdminViewUtils.toIdUrl(1))|| anchor.equals(AdminViewUtils.toIdUrl(2)))){
            b = true;
        }

        if(a || b){
            form.setAnchor("");
        }
    }

    private void loadQuestionBeans(HttpServletRequest request,
                                QuestionLibraryForm form, Survey survey) throws Exception{

        ArrayList iteratorlist = new ArrayList();
        String url = Util.getSystemUrl(request);
        QuestionListIteratorBean questionIteratorBean;

        // For an empty library only the empty flag is set and the method returns before any bean
        // is built.
        if(survey.getSessionCount() == 0){
            form.setQuestionLibIsEmpty(true);
            return;
        }

        // Indexes run from 1 to getSessionCount inclusive and become each bean's anchor and
        // question number, which moveQuestion and deleteQuestion later read back.
        for(int currentIndex = 1; currentIndex <= survey.getSessionCount(); currentIndex++){

            questionIteratorBean = new QuestionListIteratorBean();
            questionIteratorBean.setAnchor(AdminViewUtils.toIdUrl(currentIndex));

            questionIteratorBean.setHtmlToDisplay(QuestionHtmlBuilder.renderQuestion(survey,
                    null, url, currentIndex, null, null).toString());

            questionIteratorBean.setQuestionNo(currentIndex);
            questionIteratorBean.setIsQuestion(true);

            // The first question cannot move up and the last cannot move down. A library with one
            // question gets both flags on that single bean.
            if(currentIndex == 1){
                questionIteratorBean.setIsMoveUpEnabled(false);
            }

            if(currentIndex == survey.getSessionCount()){

                questionIteratorBean.setIsMoveDownEnabled(false);
                // Only the last bean carries the end flag and newLastQuestionNo, which is
                // getSessionCount + 1; with 4 questions it is 5.
                questionIteratorBean.setNewLastQuestionNo(survey.getSessionCount() + 1);
                questionIteratorBean.setIsSurveyEnd(true);
            }

            iteratorlist.add(questionIteratorBean);
        }

        form.setIteratorBeans(iteratorlist);
    }

    /**
     * Adds this question library to the recently visited items.
     */
    private void createRecentItem(ActionMapping mapping,
                                  QuestionLibraryForm theForm,
                                  HttpServletRequest request) {

        // Nothing is recorded without a name. The item stores resource type 10 and the library id,
        // the pair deleteLibrary passes to removeMenuHistory.
        if (Utilities.isNullOrEmpty(theForm.getQuestionLibName())) {
            return;
        }

        long questionLibId = theForm.getQuestionLibId();
        String questionLibName = theForm.getQuestionLibName();

        String[][] params = new String[][] {  { StringTable.I(256486), StringTable.I(405158) },
                                              { StringTable.I(405177), "" + questionLibId } };

        MenuListItem item = Util.createRecentItem(mapping,
                                                             request,
                                                             StringTable.I(395357),
                                                             questionLibName,
                                                             StringTable.I(405139),
                                                             params);
        item.setResourceType(10);
        item.setResourceId(questionLibId);

        addMenuHistory(request, item);
    }
}
