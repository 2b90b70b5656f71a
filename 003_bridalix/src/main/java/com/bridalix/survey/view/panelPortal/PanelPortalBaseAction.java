/*
 * Base for panel portal actions: execute wraps the superclass dispatch so only unchecked
 * exceptions leave it, and the helpers put messages into an ActionMessages under the keys
 * userMessages, userWarnings and userErrors, or build forwards and redirects through superclass
 * methods.
 */
package com.bridalix.survey.view.panelPortal;

import com.bridalix.survey.util.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Dispatch base of the panel portal actions (no admin login): messages under the admin screens'
 * properties, field errors under the field name, forwards and redirects (PanelPortalAction2 is
 * its older form).
 */
public abstract class PanelPortalBaseAction extends PanelPortalAction2 {

   /**
    * Protected, static and not final; every subclass logs under this one name unless it hides the
    * field.
    */
   protected static Logger log = Logger.getLogger("com.bridalix.survey.view.panelPortal.PanelPortalBaseAction");

   /**
    * A checked exception of the dispatched method goes on unchecked.
    */
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {
      try {
         return super.execute(mapping, form, request, response);
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         // Other checked exceptions become the cause of a new RuntimeException, which lets this
         // signature drop throws Exception.
         throw new RuntimeException(e);
      }
   }

   protected ActionForward prepareForward(ActionMapping mapping, HttpServletRequest request, String forwardName,
         ActionMessages messages, ActionMessages errors) {
      return saveAndForward(mapping, request, forwardName, messages, errors);
   }

   protected ActionRedirect prepareRedirect(ActionMapping mapping, HttpServletRequest request, String forwardName,
         String[][] params) {
      return createRedirect(mapping, request, forwardName, params);
   }

   /**
    * Redirects to the portal's info page showing the message; okOn shows its OK button (back to the
    * portal of panelist pid).
    */
   protected ActionRedirect prepareInfoRedirect(ActionMapping mapping, HttpServletRequest request, String messageKey,
         boolean okOn, long panelId, long pid) {
      // With messageKey "x.saved", okOn true, panelId 7 and pid 12 this redirects to
      // panelPortal_do with action=viewInfo, confirmOkOn=true, confirmMessageKey=x.saved,
      // panelId=7 and pid=12.
      return createRedirect(mapping, request, "panelPortal_do", new String[][] { { "action", "viewInfo" },
            { "confirmOkOn", "" + okOn }, { "confirmMessageKey", messageKey }, { "panelId", "" + panelId },
            { "pid", "" + pid } });
   }

   protected void addUserInfoMessage(ActionMessages messages, String key, String arg) {
      // A null arg creates the message with no replacement value; otherwise arg fills its first
      // placeholder.
      messages.add("userMessages", arg == null ? new ActionMessage(key) : new ActionMessage(key, arg));
   }

   protected void addUserWarningMessage(ActionMessages messages, String key) {
      messages.add("userWarnings", new ActionMessage(key));
   }

   protected void addUserWarningMessage(ActionMessages messages, String key, String arg1, String arg2) {
      messages.add("userWarnings", new ActionMessage(key, arg1, arg2));
   }

   protected void addUserErrorMessage(ActionMessages messages, String key) {
      messages.add("userErrors", new ActionMessage(key));
   }

   protected void addFieldError(ActionMessages messages, String key, String field, String arg) {
      addPropertyMessage(messages, key, field, arg);
   }
}
