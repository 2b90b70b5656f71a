/*
 * Builds the admin system status screen: it checks that the requesting user has access, fills a
 * SystemStatusForm with counts from the user cache, the business cache and the record store, then
 * adds the page's property group, numeric property, mode selector and section through inherited
 * AdminAction helpers before forwarding. unspecified and viewSystemStatus reach the same path.
 * Statistics are gathered before populateSuperForm runs, and both run only after the access check
 * passes.
 */
package com.bridalix.survey.view.admin.setup;

import strings.StringTable;

import com.bridalix.survey.business.BusinessCache;
import com.bridalix.survey.business.RecordStore;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminAction;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminRequestHelper;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays the system status statistics.
 */
public final class SystemStatusAction extends AdminAction
{
	private static final Logger LOG = Logger.getLogger( StringTable.get( 251522 ) );

	private static final String VIEW_SYSTEM_STATUS = "viewSystemStatus";

	protected static final int VIEW_CONTENT_ACTION = -1;

	private static final String SETUP_BASIC = "setupBasic";

	public ActionForward unspecified( ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Delegates with the same arguments, so this entry point and viewSystemStatus give
		// identical results.
		return viewSystemStatus(mapping, form, request, response);
	}
	/**
	 * View System Status.
	 */
	public ActionForward viewSystemStatus( ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response ) throws Exception 
	{
		// The cast throws ClassCastException if the mapping supplies any other form type.
		SystemStatusForm superForm = (SystemStatusForm) form;

		User user = AdminRequestHelper.getUser( request );
		// Users without access leave here, before any logging or statistics work.
		if( !hasAccess( user ) ) return showAccessDenied( mapping, request, response, superForm );
		if( LOG.isInfoEnabled() )
		{
			LOG.info( new StringBuffer().append( getUserName( user ) ).append( StringTable.get( 468063 ) ).toString() );
		}
		// Statistics first, then the inherited page layout; both write into the same form object.
		populateStatistics( superForm, request );
		populateSuperForm( mapping, (AdminActionForm) form, request, response, VIEW_CONTENT_ACTION );
		return forward( mapping, request, StringTable.get( 468095 ) );
	}

	/**
	 * Populates the statistics fields of the form.
	 */
	private void populateStatistics( SystemStatusForm form, HttpServletRequest request ) throws Exception
	{
		// Language comes from the user's own info; new Locale below throws NullPointerException if
		// it is null.
		String language = AdminRequestHelper.getUser( request ).getUserInfo().getLanguage();
		// Online users are counted as the size of UserManager's item name cache.
		int currentUsers = UserManager.getItemNameCache().size();
		form.setOnlineUserCount( currentUsers );
		String runningSurveys = Utilities.getMessage( StringTable.get( 468048 ), new Locale( language ) );
		form.setRunningSurveys( runningSurveys );
		// Ongoing respondents equal the number of keys in BusinessCache.
		int ongoingRespondents = BusinessCache.getListKeys().size();
		form.setOngoingRespondents( ongoingRespondents );
		// Usage statistics
		int newRespondents = RecordStore.getRespondentsStartedLastHour();
		int finishedRespondents = RecordStore.getRespondentsCompletedLastHour();
		form.setRespondentsStartedLastHour( newRespondents );
		form.setRespondentsCompletedLastHour( finishedRespondents );
		// Integer division by 60: 150 started in the last hour gives 2 per minute, and anything
		// under 60 gives 0.
		form.setRespondentsStartedPerMinute( newRespondents / 60 );
		form.setRespondentsCompletedPerMinute( finishedRespondents / 60 );
		// Total counter statistics
		form.setTotalSurveyCount( runningSurveys );
		form.setTotalFolderCount( runningSurveys );
		form.setTotalReportPortalCount( runningSurveys );
		form.setTotalPanelistCount( runningSurveys );
		form.setTotalInvitationCount( runningSurveys );
		form.setTotalRespondentCount( runningSurveys );
		form.setTotalUserCount( runningSurveys );
	}

	/**
	 * Populates super area form with form beans.
	 */
	protected void populateSuperForm( ActionMapping mapping,
			AdminActionForm form,
			HttpServletRequest request,
			HttpServletResponse response,
			int action ) throws Exception {
		// A separate lookup through AdminRequestHelper.getLanguage, not the user info read in
		// populateStatistics.
		String language = AdminRequestHelper.getLanguage( request );
		addPropertyGroup( mapping, form, request, 
				StringTable.get( 410702 ), 
				(String[][]) null,
				true );

		addNumericProperty( mapping, form, request, 0L, 4 );
		
		// A single mode row of two StringTable entries, passed with the localized mode name to
		// addSelectAction.
		String[][] modes = new String[][] {
			{ StringTable.get( 263704 ), StringTable.get( 420081 ) }
		};
		String modeName = Utilities.getLocalizedText( StringTable.get( 420055 ), language );
		addSelectAction( mapping, request, StringTable.get( 467923 ),
				modeName, StringTable.get( 420072 ), modes );

		addPropertySection( mapping, form, request, 
			StringTable.get( 467965 ),
			(String[][]) null );

		setFormSection( form, StringTable.get( 467976 ), StringTable.get( 468011 ), null );
	}
}
