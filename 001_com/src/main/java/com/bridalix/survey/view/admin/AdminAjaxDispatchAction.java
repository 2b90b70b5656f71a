/*
 * Gives Ajax admin actions a common entry point: it sets the response content type with the
 * configured character encoding, then hands the request to the parent dispatch. Any Throwable
 * raised on that path is logged with its stack trace and turned into a JSON result with code 1, in
 * the requesting user's language.
 */
package com.bridalix.survey.view.admin;

import text.StringTable;

import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.json.JsonUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for admin dispatch actions that answer Ajax requests. Any failure
 * of the handler is written to the response as an error message instead of
 * being thrown.
 */
public abstract class AdminAjaxDispatchAction extends AdminDispatchAction {

	protected static Logger log = Logger.getLogger(StringTable.get(508792));


	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		try {

			// Set before delegating because the servlet API applies the charset only to writers
			// obtained after it is set.
			String encoding = SystemGlobals.getCharacterEncoding();
			response.setContentType(StringTable.get(508851) + encoding);
			
			return super.execute(mapping, form, request, response);

		}  catch (Throwable t) {

			log.warn(StringTable.get(508878) + Utilities.getStackTraceAsString(t));

			String msgBase = ActionUtil.getUserLanguage(request);

			PrintWriter writer = response.getWriter();

			// A lock failure gets only a localized message, while every other Throwable also
			// passes its own message as the JSON detail.
			if (t instanceof BusinessLockException) {
				
				writer.print(JsonUtil.createResultJsonString(1, Utilities.getMessage(StringTable.get(116398), msgBase), null));

				// Returning null tells Struts the response is already written, so no forward is
				// followed.
				return null;
				
			} else {
				
				writer.print(JsonUtil.createResultJsonString(1, Utilities.getMessage(StringTable.get(508950),
						msgBase), t.getMessage()));

				return null;				
				
			}
			
			
		}



	}



}
