/*
 * Shows the limited-edition page in the admin view, in either the simple or the full layout as the
 * form selects. execute records the last admin URL only for the full layout. It then sets the
 * message key, icon and title, fills the shared admin form with the current user's rights, and
 * forwards to the matching page name.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p/>
 * LimitedEditionAction
 */
public class LimitedEditionAction extends AdminViewDispatchAction{

  private static final String limitedEditionPage="limitedEdition";
  private static final String limitedEditionSimplePage="limitedEditionSimple";

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
     AdminActionForm adminForm=(AdminActionForm)form;
     // Only the full layout records the last admin page. A simple-layout request leaves the stored
     // URL unchanged.
     if(!adminForm.getIsSimpleLayout()){
       adminForm.setLastValidAdminUrl(ActionUtil.getLastAdminPage(mapping,request));
     }
     request.setAttribute("key", "global.limitedEdition");
     String pageName=adminForm.getIsSimpleLayout()?limitedEditionSimplePage:limitedEditionPage;
     setPageAttributes(adminForm, "images/big/limited_edition_48_48.png", "global.limitedEdition.title", null);
     // The -1 is passed as docId, which the override below does not use.
     populateSuperForm(mapping, adminForm, request, response,-1);
     return prepareForward(mapping,request,pageName);
  }

  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm superForm, HttpServletRequest request, HttpServletResponse response,int docId)
  {
    User2 currentUser=ActionUtil.getUser(request);
    // Both rights flags come from the user that ActionUtil returns for this request.
    superForm.setSuperUser(isSuperUser(currentUser));
    superForm.setHasUserAdminRights(UserManager.hasUserGroups(currentUser));
    populateSuperFormLastValid(mapping,request,response,superForm);
  }
}
