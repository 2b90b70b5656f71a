package com.bridalix.survey.panel;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.plugin.api.PluginUtil;

/**
 * Class <tt>DeleteUnverifiedPanelistThread</tt> is a daemon thread that runs
 * until all system threads are stopped.
 *
 */
public class DeleteUnverifiedPanelistThread extends Thread {

	String firstText;
	String secondText;
	int count;
	String thirdText;
	String fourthText;
	String fifthText;
	String sixthText;

	/**
	 * Constructor <tt>DeleteUnverifiedPanelistThread</tt> creates an instance of this class.
	 */
	public DeleteUnverifiedPanelistThread() {
		setName("DeleteUnverifiedPanelistThread");
		setPriority(Thread.MIN_PRIORITY);
		// Runs as a daemon at minimum priority, so it never keeps the JVM alive at shutdown.
		setDaemon(true);

	}

	@Override
	public void run() {

		// Loops until SystemGlobals reports that all system threads are stopped.
		while (!SystemGlobals.isAllThreadsStopped()) {
			if (PluginUtil.isDebugEnabled()) {
				PluginUtil.debug("LicenseCheckThread.run(): start execution");
			}

		}
	}

}
