/*
 * Writes a self-contained HTML status page straight to the response and returns no forward. It
 * checks database connectivity, whether the schema is up to date, the automatic upgrade state and
 * the free file descriptors, and prints one table row for each. It then combines these results
 * into a single global status code. Any exception is only logged, so a failure partway through
 * leaves whatever HTML was already written.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.upgrade.UpgradeManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays simple information about system status
 */
public class SystemInfoAction extends Action
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.setup.SystemInfoAction");

	/**
	 * Printed as the last table value, giving a fixed token that can be matched in the page text
	 * without reading the other rows.
	 */
	private static final String GLOBAL_STATUS_OK = "OPS-GS_OK";
	private static final String GLOBAL_STATUS_ERROR = "OPS-GS_ERROR";

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			Util.setResponseHeaderNoCache(response);
			response.setContentType("text/html");
			PrintWriter writer = response.getWriter();

			writer.print("<html>");
			writer.print("<head>");
			writer.print("<title>Opinio system info</title>");

			writer.print("<style>");
			writer.print("body { padding: 50px; font-size: 16px; font-family: arial; }");
			writer.print(".heading { background-color: #CCCCCC; font-weight: bold }");
			writer.print("td { padding: 8px; font-size: 16px; font-family: arial; vertical-align:top; }");
			writer.print(".statusTable { border:  #CCCCCC 1px solid; border-collapse: COLLAPSE; }");
			writer.print(".label   { font-weight: bold; }");
			writer.print(".red   { color: red; }");
			writer.print(".green   { color: green; }");
			writer.print(".orange   { color: #FFBD00; }");
			writer.print("</style>");

			writer.print("</head>");
			writer.print("<body>");

			writer.print("<table class=statusTable>");
			writer.print("<tr><td colspan=2 class='heading'>Opinio "
					+ SystemGlobals.getVersion() + " - Current system status</tr>");

			// Starts true and is not cleared before the combined check below, so the System row
			// always reads OK.
			boolean ok = true;
			writer.print("<tr><td class=label width=200>System: </td><td><span class='green'>OK</span></td></tr>");

			boolean databaseAvailable = ConnectionPool2.isDatabaseAvailable();
			if (databaseAvailable)
			{
				writer.print("<tr><td class=label>Database connection: </td><td class='green'>OK</td></tr>");
			}
			else
			{
				writer.print("<tr><td class=label>Database connection: </td><td class='red'>NO CONNECTION</td></tr>");
			}

			writer.print("<tr><td class=label>Database up to date: </td><td>");
			boolean upToDate = UpgradeManager.isUpToDate();
			if (upToDate)
			{
				writer.print("<span class='green'>YES</span>");
			}
			else
			{
				writer.print("<span class='red'>NO</span>");
			}
			writer.print("</td></tr>");

			writer.print("<tr><td class=label>Automatic database upgrade: </td><td>");
			int status = UpgradeManager.getStatus();
			// Each value from 0 to 4 prints its own label. Any other value leaves the cell empty.
			switch (status)
			{
			case 0:
				writer.print("<span class=''>NOT STARTED YET</span>");
				break;
			case 1:
				writer.print("<span class='orange'>IN PROGRESS</span>");
				break;
			case 2:
				writer.print("<span class='red'>Completed</span>");
				break;
			case 3:
				writer.print("<span class='green'>not needed, database is up to date</span>");
				break;
			case 4:
				writer.print("<span class='red'><b>ERROR</b>, check log files in opinio/WEB-INF/log folder</span>");
				break;
			}
			writer.print("</td></tr>");

			long availableFileDescriptors = Utilities.getAvailableFileDescriptors();
			// The threshold comes from a system property, and 256 is passed to parseLong as its
			// fallback value.
			long lowerThreshold = Utilities.parseLong(SystemGlobals.getProperty("bridalix.config.lowerThresholdFileDescriptorWarning"),
					256);
			boolean isFileDescriptorLow = false;
			// A value of -1 means the count is unknown: it prints N/A and never counts as low.
			// With 100 available and a threshold of 256, 100 < 256 marks the count low and prints
			// it in red.
			if (availableFileDescriptors != -1 && availableFileDescriptors < lowerThreshold)
			{
				isFileDescriptorLow = true;
			}
			writer.print("<tr><td class=label>File descriptor status:</td><td>");
			if (availableFileDescriptors == -1)
			{
				writer.print("N/A");
			}
			else if (isFileDescriptorLow)
			{
				writer.print("<span class='red'>low, available: " + availableFileDescriptors + "</span>");
			}
			else
			{
				writer.print("OK, available: " + availableFileDescriptors);
			}
			writer.print("</td></tr>");
			
		
			// The global status fails if the database is unreachable, the schema is not up to date
			// or descriptors are low. The upgrade status row has no effect on it. For example, a
			// reachable, up-to-date database with 1000 descriptors against 256 gives OPS-GS_OK.
			if (!(ok && databaseAvailable && upToDate && !isFileDescriptorLow))
			{
				ok = false;
			}

			writer.print("<tr><td class=label>Global status code: </td><td>");
			if (ok)
			{
				writer.print(GLOBAL_STATUS_OK);
			}
			else
			{
				writer.print(GLOBAL_STATUS_ERROR);
			}
			writer.print("</td></tr>");

			writer.print("</table>");

			writer.print("</body></html>");

			// Flushes what was written so the page is sent before the method returns.
			response.flushBuffer();
			if (log.isDebugEnabled())
			{
				log.debug("System status is displayed");
			}
		}
		catch (Exception e)
		{
			log.error(Utilities.getStackTraceAsString(e));
		}
		// Returning null tells Struts the response is already handled, so no forward happens, both
		// on success and after an exception.
		return null;
	}
}
