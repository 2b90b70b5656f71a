/*
 * Static helpers that create report portals and add items to them through the reportportal
 * ReportPortalManager singleton, always acting as the system user. Business SurveyException
 * failures come back as SurveySystemException. In addPortalItem, a business
 * SurveySecurityException is caught first and rethrown as this API's SurveySecurityException.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalItem;
import com.bridalix.survey.util.PortalTemplate;

public class ReportPortalManager {

	public static void createReportPortal(String portalName, String portalDescription) 
			throws SurveySystemException {

		// Fetches the default template outside the try block with argument 2 as it stands; the new
		// portal is then built from that template.
		PortalTemplate template = TemplateManager.getInstance().getDefaultTemplate(
				SystemGlobals.getSystemUser(), 2);
		try {
			com.bridalix.survey.reportportal.ReportPortalManager.getInstance().
					createReportPortal(SystemGlobals.getSystemUser(), 
					new ReportPortal(template));
		} catch (SurveyException e) {
			throw new SurveySystemException();
		}
	}
	
	public static ReportPortal getReportPortal(String token) {
		return null;
	}
	
	public static void addPortalItem(long portalId, long reportId, String itemText,
			StringBuffer url) throws SurveySecurityException, SurveySystemException {
		
		// The item is built in memory with type 1, the given report id and text, and the url text
		// as its link location, and only then added to the portal.
		ReportPortalItem rItem =  ReportPortal.createItem();
		rItem.setReportId(reportId);
		rItem.setType(1);
		rItem.getLink().setLocation(url.toString());
		rItem.setText(itemText);
		try {
			com.bridalix.survey.reportportal.ReportPortalManager.getInstance().
				addPortalItem(SystemGlobals.getSystemUser(), portalId, rItem);
		} catch (com.bridalix.survey.business.SurveySecurityException e) {
			throw new SurveySecurityException(e);
		} catch (SurveyException e) {
			throw new SurveySystemException(e);
		}
	}
	
	public static long createPasswordProtectedReportPortal(String name, String passwd) 
			throws SurveySystemException {
		try {
			// The authentication type and password are set on the portal returned by
			// createNamedReportPortal, and that changed portal is passed to updateReportPortal
			// before its id is returned.
			ReportPortal portal = com.bridalix.survey.reportportal.ReportPortalManager.getInstance().
					createNamedReportPortal(SystemGlobals.getSystemUser(), name);
			portal.setAuthenticationType(2);
			portal.setAuthenticationPassword(passwd);
			com.bridalix.survey.reportportal.ReportPortalManager.getInstance().
					updateReportPortal(SystemGlobals.getSystemUser(), portal);
			return portal.getId();
		} catch (SurveyException e) {
			throw new SurveySystemException(e);
		}
	}
}
