/*
 * Deletes a panel's panelists on a low-priority daemon thread, then broadcasts a
 * PostDeletePanelistsEvent with the panel id and deletion type. If the delete throws, sendEvent is
 * skipped and the exception is logged with its stack trace.
 */
package app.notify;

import app.strings.StringTable;
import app.survey.store.PanelistDao;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PostDeletePanelistsEvent;
import com.bridalix.survey.util.Utilities;

import org.apache.log4j.Logger;

public class DeletePanelistsThread extends Thread {
	
	public static final int DELETE_ALL = 0;
	public static final int DELETE_ONE = 1;
	
	private static final Logger error = Logger.getLogger( StringTable.get( 258615 ));
	
	private long panelId;
	private int deletionType;
	
	
	public DeletePanelistsThread( long panelId, int deletionType ) {
		this.deletionType = deletionType;
		setName( StringTable.get( 258676 ));
		setPriority( MIN_PRIORITY + 1 );
		// Daemon, so a pending deletion does not keep the JVM from exiting.
		setDaemon( true );
		this.panelId = panelId;		
	}
	
	
	public void run() {
		PanelistDao panelDao = new PanelistDao();
		try {			
			// deletionType does not choose the DAO call; every run calls deleteAllPanelists, and
			// the type only travels on the event.
			panelDao.deleteAllPanelists( panelId );
			sendEvent();
		} catch( Exception e ) {
			error.error( StringTable.get( 258647 ) + Utilities.getStackTraceAsString( e ));
		}
	}		

	
	private void sendEvent() {
		PostDeletePanelistsEvent event = new PostDeletePanelistsEvent( null );
		event.setPanelId( this.panelId );
		event.setDeletionType( this.deletionType );
		EventBusManager.instance().send( event, 6, 0, this.panelId );	
	}

}
