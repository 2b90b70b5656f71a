package com.bridalix.survey.panel;

import com.bridalix.survey.database.PanelistDB;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PostDeletePanelistsEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

/**
 * Class <tt>DeletePanelistThread</tt> deletes panelists from the system....
 * in different way to not block the UI.
 *
 */
public class DeletePanelistThread extends Thread {

	/**
	 * The pointer to first type of panelist deletion.
	 */
	public static final int DELETION_TYPE_FIRST = 0;

	/**
	 * The pointer to second type of panelist deletion.
	 */
	public static final int DELETION_TYPE_SECOND = 1;

	private static final Logger logger = Logger.getLogger("global.business.panelistmanager");

	private int deletionType;

	private long panelId;

	/**
	 * Constructor <tt>DeletePanelistThread</tt> creates an instance of this class.
	 */
	public DeletePanelistThread(long panelId, int dt) {
		// deletionType is not checked here. It is only copied onto the event sent after the
		// deletion.
		deletionType = dt;
		setName("deletePanelistThread");
		setPriority(2);
		// This is a daemon thread, so the JVM can exit without waiting for an unfinished deletion.
		setDaemon(true);
		this.panelId = panelId;
	}

	/**
	 * The event is sent only if deleteAll returns normally. Any exception skips the event, is
	 * logged, and ends the thread.
	 */
	@Override
	public void run() {
		PanelistDB panelistDB = new PanelistDB();
		try {
			panelistDB.deleteAll(panelId);
			postDeleteEvent();
		} catch (Exception ex) {
			String msg = "deletePanelistThread.run():\n" + Utilities.getStackTraceAsString(ex);
			logger.error(msg);
		}
	}
	private void postDeleteEvent() {
		PostDeletePanelistsEvent event = new PostDeletePanelistsEvent(null);
		event.setPanelId(panelId);
		event.setDeletionType(deletionType);
		EventBusManager.instance().send(event, 6, 0, panelId);
	}
}
