/*
 * Base class for the panel portal's Struts dispatch actions, offering helpers that subclasses
 * combine. The message helpers add an ActionMessage either under a fixed group key from
 * StringTable or under a property the caller gives. saveAndForward stores non-empty message and
 * error collections in the request, saves a transaction token and looks up a named forward.
 * createRedirect builds an ActionRedirect carrying query parameters.
 */
package com.bridalix.survey.view.panelPortal;

import strings.StringTable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class PanelPortalAction2 extends DispatchAction
{
    
    /**
     * Call this after all messages are added, because the collections are saved into the request
     * here. saveToken stores a fresh transaction token in the session for the next submission to
     * be checked against.
     */
    protected ActionForward saveAndForward(ActionMapping mapping, HttpServletRequest request, String forwardString, ActionMessages messages,
           ActionMessages errors)
    {
        saveMessagesAndErrors(request, messages, errors);
        saveToken(request);
        return mapping.findForward(forwardString);
    }
    
    /**
     * Null or empty collections are skipped, which leaves any collection already stored in the
     * request untouched.
     */
    protected void saveMessagesAndErrors(HttpServletRequest request, ActionMessages messages, ActionMessages errors)
    {
        if(messages != null && !messages.isEmpty())
            saveMessages(request, messages);
        if(errors != null && !errors.isEmpty())
            saveErrors(request, errors);        
    }
    
    protected void addMessage(ActionMessages messages, String messageKey)
    {
        ActionMessage msg = new ActionMessage(messageKey);            
        messages.add(StringTable.getString(482746), msg);
    }
    
    /**
     * A null argument builds a message with no replacement value; both branches use the same group
     * key.
     */
    protected void addMessageWithArgument(ActionMessages messages, String messageKey, String argument)
    {
        if(argument == null)
        {
            ActionMessage msg = new ActionMessage(messageKey);            
            messages.add(StringTable.getString(482733), msg);
        }
        else
        {
	        ActionMessage msg = new ActionMessage(messageKey, argument);
	        messages.add(StringTable.getString(482733), msg);
        }
    }
    
    protected void addGlobalMessage(ActionMessages messages, String messageKey)
    {
        ActionMessage msg = new ActionMessage(messageKey);        
        messages.add(StringTable.getString(482720), msg);
    }
    
    /**
     * Files the message under the given property name instead of a fixed group key.
     */
    protected void addPropertyMessage(ActionMessages messages, String messageKey, 
            String property, String argument)
    {
        if(argument == null)
            messages.add(property, new ActionMessage(messageKey));
        else
            messages.add(property, new ActionMessage(messageKey, argument));
    }
    
    /**
     * Each row of params is a name/value pair, and only p[0] and p[1] are read, so every row needs
     * at least two entries. Null params gives a redirect with no added parameters.
     */
    protected ActionRedirect createRedirect(ActionMapping mapping, HttpServletRequest request, 
            String forwardString, String[][] params)
    {
        ActionRedirect action = new ActionRedirect(mapping.findForward(forwardString));
        if(params != null)
        {
            for(int i=0; i < params.length; i++)
            {
                String[] p = params[i];
                action.addParameter(p[0], p[1]);
            }
        }
        return action;
    }
    
    protected ActionRedirect createRedirect(ActionMapping mapping, HttpServletRequest request, 
            String email, boolean isKey, long surveyId, long panelistId)
    {
        // Builds five fixed name/value rows: a constant value from StringTable, isKey as "true" or
        // "false", the email, and both ids in decimal; for example, surveyId 42 becomes "42".
        String[][] params = 
		{
		        { StringTable.getString(480859), StringTable.getString(481023) },
		        { StringTable.getString(482708),  "" + isKey },
		        { StringTable.getString(482401), email },
		        { StringTable.getString(480900), "" + surveyId },
		        { StringTable.getString(480908), "" + panelistId }
		};
        
        return createRedirect(mapping, request, StringTable.getString(480885), params);
    }
}
