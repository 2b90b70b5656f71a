/*
 * Serves the survey piping list and rename screens as a Struts dispatch action. execute gates
 * every request by edition, survey access and survey lock, acquires the lock, and only then calls
 * super.execute to reach a handler. viewPipingList fills the table, viewRenamePiping and
 * renamePiping show and apply a rename, deletePiping removes an entry by id, and
 * getPopupPipingList writes option tags straight to the response. Each handler loads the survey
 * again from the form's surveyId. The isSimpleLayout flag picks the forward name and makes
 * populateSuperForm skip the menu, crumbs and title.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PipingListAction extends AdminViewDispatchAction {

    //  action string identifiers for this page
    private final static String 
      RENAME_PIPING_ACTION = "renamePiping",
      PIPING_LIST_ACTION = "pipingList",
      PIPING_LIST_SIMPLE_ACTION = "pipingListSimple",
      PIPING_RENAME_ACTION = "pipingRename",
      PIPING_RENAME_SIMPLE_ACTION = "pipingRenameSimple";

    /**
     * The checks run in a fixed order: edition, then access, then lock. Each failure returns its
     * own page before any lock is taken, so acquireLock is reached only after isLockedForUser has
     * reported the survey free for this user.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {
            User2 user = ActionUtil.getUser(request);
            PipingListForm pipingListForm = (PipingListForm)form;
            long surveyId = pipingListForm.getSurveyId();
            
            // The edition test comes before any survey lookup, so a limited edition gets its page
            // even for a survey id that does not exist.
            if(!SystemGlobals.hasEdition(2)) {
                    return prepareLimitedEditionPage(mapping, request, response, pipingListForm);
            }
            // Access is checked before the survey is loaded; a denial is logged with the resource
            // name that ResourceNameManager returns for the id.
            if(!hasSurveyAccess(user, surveyId, 2))  {
              String resourceName = ResourceNameManager.getResourceName(3, surveyId);
              if(log.isInfoEnabled()) log.info(getLogStartText(user) + " cannot access survey behavior for '" +
                  resourceName + "'(id " + surveyId + ") : permission denied.");
              return prepareNoAccessPage(mapping, request, response, pipingListForm);
            }
            SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
            if(ActionUtil.isLockedForUser(user, survey)) {
              return prepareSurveyLockedPage(mapping, request, response, pipingListForm);
            }
            // The lock is taken for every dispatched handler, including the popup list and delete.
            survey.acquireLock();
            return super.execute(mapping, form, request, response);
    }

    /**
     * Writes the survey's piping names as HTML option elements directly to the response.
    */
    public ActionForward getPopupPipingList(ActionMapping mapping, ActionForm form, 
                                        HttpServletRequest request, HttpServletResponse response) {

            PipingListForm pipingForm = (PipingListForm)form;      
            SurveyProxy survey = SurveyManager2.getSurvey(ActionUtil.getUser(request), pipingForm.getSurveyId());
            PipingDetailsMap pipingDetailsMap = survey.getPipingDetails();
            StringBuffer result = new StringBuffer();            
            
            // With no piping map, the response body is written empty rather than reported as an
            // error.
            if(pipingDetailsMap != null) {          
                    
                    PipingDetails []pdArray = pipingDetailsMap.toArray2();
                    for(int i = 0; i < pdArray.length; i++) {
                            
                            // The name is encoded once, and that same encoded text serves as both
                            // the option value and its label.
                            String pipingName = Util.htmlEncode(pdArray[i].getPipingName());
                            result.append("<option value=\"")
                                .append(pipingName)
                                .append("\">")
                                .append(pipingName)
                                .append("</option>");
                    }
            }
            
            // dump the list of constructed options in the response buffer
            PrintWriter writer;
            // A write failure is only logged; the method still returns null afterwards.
            try {
                    writer = response.getWriter();
                    writer.print(result.toString());
            } catch(IOException e) {
                  if(log.isErrorEnabled()) {
                          log.error("Failed rendering piping option list due: ", e);
                  }
            }
            
            // A null ActionForward tells Struts that the response has already been produced, so no
            // page is rendered after the options.
            return null;    // no forwarder needed at this point
    }

/**
 * Fallback handler for requests that name no method; it records viewPipingList as the form's
 * action before delegating, so the page sees the same state as an explicit view.
 */
public ActionForward unspecified(ActionMapping mapping, ActionForm form, 
                        HttpServletRequest request, HttpServletResponse response) {

        PipingListForm  pipingListForm = (PipingListForm)form;
        pipingListForm.setAction("viewPipingList");
        return viewPipingList(mapping, form, request, response);
}

public ActionForward viewPipingList(ActionMapping mapping,ActionForm form,
                    HttpServletRequest request, HttpServletResponse response) {

        PipingListForm listForm = (PipingListForm)form;
        User2 user = ActionUtil.getUser(request);
        long surveyId = listForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The table rows are built from the survey's current piping in the user's language.
        listForm.setPipingTable(TableListGenerator.getPipingRows(survey, listForm.getUserLanguage()));
        log.info(getLogStartText(user) + 
                        " is viwing list of piping elements, survey '" + survey.getSurveyName() +
                        "'(id " + surveyId + ")");
        // Mode -1 selects the piping list title in populateSuperForm.
        populateSuperForm(mapping, listForm, request, response, -1);
        return prepareForward(mapping, request, listForm.getIsSimpleLayout() ? PIPING_LIST_SIMPLE_ACTION : PIPING_LIST_ACTION);
}

public ActionForward viewRenamePiping(ActionMapping mapping, ActionForm form, 
                                         HttpServletRequest request,   HttpServletResponse response) {

  PipingListForm pipingListForm = (PipingListForm)form;
  User2 user = ActionUtil.getUser(request);
  // Prefilling the new name with the current one means an unchanged submit compares equal in
  // renamePiping, and nothing is stored.
  pipingListForm.setNewPipingName(pipingListForm.getPipingName());
  pipingListForm.setConfirmExit(true);
  // The action is set to "renamePiping", the name of the handler that applies the change on
  // submit.
  pipingListForm.setAction(RENAME_PIPING_ACTION);
  
  // generate warning about consequences if piping is renamed
  ActionMessages userMessages = new ActionMessages();
  // The warning is added every time this screen opens and is passed to prepareForward as a
  // message, not as an error.
  addUserWarningMessage(userMessages, "piping.rename.warning");
  
  long surveyId = pipingListForm.getSurveyId();
  SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
  log.info(getLogStartText(user) + " is viwing rename piping screen, survey '" + 
          survey.getSurveyName() + "'(id " + surveyId + ")");
  populateSuperForm(mapping, pipingListForm, request, response, -3);
  return prepareForward(mapping, request, pipingListForm.getIsSimpleLayout() ? PIPING_RENAME_SIMPLE_ACTION : PIPING_RENAME_ACTION, 
          userMessages, null);
}

/**
 * Renames a piping element. If the name was changed, the new name is validated, the piping details
 * are removed under the old name and stored again under the new name.
 */
public ActionForward renamePiping(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response) {

  PipingListForm pipingForm = (PipingListForm)form;
  User2 user = ActionUtil.getUser(request);
  long surveyId = pipingForm.getSurveyId();
  SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

  // Example: pipingName "greeting" and newPipingName "greeting" give false, so validation and the
  // store are skipped and only the log and redirect run.
  boolean pipingHasChanged = !Utilities.isEqual(pipingForm.getNewPipingName(), pipingForm.getPipingName());
  if(pipingHasChanged) {       // if piping name was changed do input validation
    // The flag passed in is always true here, since this branch runs only for a changed name.
    ActionMessages errors = PipingValidator.validatePipingName(survey, PipingForm.FIELD_NEW_PIPING_NAME, pipingForm.getNewPipingName(), pipingHasChanged, 
        pipingForm.getUserLanguage());
    // On errors the rename page is shown again with the messages in the errors slot, and the
    // survey is left unchanged.
    if(fieldErrorsExist(errors)) {
      populateSuperForm(mapping, pipingForm, request, response, -3);
      return prepareForward(mapping, request, 
              pipingForm.getIsSimpleLayout() ? PIPING_RENAME_SIMPLE_ACTION : PIPING_RENAME_ACTION, null, errors);
    }
    // fetch old piping details object, set new name in it and store it in the survey
    PipingDetails pd = survey.getPipingDetailsByKey(pipingForm.getPipingName());
    survey.removePipingDetails(pipingForm.getPipingName());
    pd.setPipingName(pipingForm.getNewPipingName());
    survey.setPipingDetails(pd);
  }
  log.info(getLogStartText(user) + " has renamed piping, survey '" + 
          survey.getSurveyName() + "'(id " + surveyId + ")");
  // This redirect passes only surveyId, so the list view after a rename runs without the
  // isSimpleLayout parameter.
  return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "pipingList_do",
      new String[][] {{"surveyId", "" + pipingForm.getSurveyId()}}), "piping.confirm");
}

/**
 * Deletes the selected piping element.
 */
public ActionForward deletePiping(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response) {

  PipingListForm pipingForm = (PipingListForm)form;
  User2 user = ActionUtil.getUser(request);
  long surveyId = pipingForm.getSurveyId();
  SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
  // Primitive long, so it reads 0 if no pipingId was bound.
  long pipingId = pipingForm.getPipingId();
  survey.removePipingDetailsById(pipingId);
  log.info(getLogStartText(user) + " has deleted piping " + pipingId + 
          ", survey '" + survey.getSurveyName() + "'(id " + surveyId + ")");
  // Unlike renamePiping, this redirect carries isSimpleLayout, so a simple-layout list stays
  // simple after a delete.
  return prepareRedirect(mapping, request, "piping_do",      // no confirmation message, just proceed
            new String[][] {{"surveyId", "" + pipingForm.getSurveyId()}, 
                            {"isSimpleLayout", "" + pipingForm.getIsSimpleLayout()}});
}

/**
 * Sets menu, crumbs and page attributes for the piping screens.
 * @param mode                 -1 for the piping list, -3 for the rename screen
 */
@Override
protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, 
                               HttpServletRequest request, HttpServletResponse response, int mode) {
        
      PipingListForm pipingForm = (PipingListForm)form; 
      // In simple layout, no menu, crumbs, context guide or title are set.
      if(pipingForm.getIsSimpleLayout()) return; // if simple layout do not do more than this, and no next links
      long surveyId = pipingForm.getSurveyId();
      // The survey is loaded as the system user here, not as the requesting user.
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
      String surveyName = survey.getSurveyName();
      String [][]linkItems = new String[][] {{"surveyId", surveyId + ""}};
      setActionMenu(mapping, form, request, 
              survey.isPoll() ? "pollPiping" : "surveyPiping", linkItems);
      setCrumbs(mapping, form, request, surveyId, 2, 10);
      setContextGuideSurvey(mapping, form, request, surveyId);
      // Mode values other than -1 and -3 leave the page attributes unset.
      switch(mode) {
      
        case -1: 
          setPageAttributes(form, "images/big/piping_48_48.png", "piping.title", surveyName);
          break;
        case -3: 
          setPageAttributes(form, "images/big/piping_48_48.png", "piping.rename", surveyName);
          break;
      }
}

}
