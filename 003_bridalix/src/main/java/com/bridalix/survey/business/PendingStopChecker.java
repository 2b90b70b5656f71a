/*
 * Polls the database every three seconds for the status of one activity, and marks that activity
 * as stop-pending once the status reads STOPPED or the global all-threads-stopped flag is set; an
 * interrupt ends the thread without marking it.
 */
package com.bridalix.survey.business;

class PendingStopChecker extends Thread
{
	final Activity activity;

	PendingStopChecker(Activity activity, String threadName)
	{
		super(threadName);
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		for (;;)
		{
			try
			{
				if (SystemGlobals.isAllThreadsStopped())
					break;

				sleep(3000);
				
				String status = ActivityManager.getActivityStatusFromDatabase(
						activity.getActivityId(), activity.getUserId()).getStatus();
				if ("STOPPED".equals(status))
				{
					Activity.log.debug("stopping pendingStopCheckerThread for thread "+activity.getActivityName());
					break;
				}
			}
			catch (InterruptedException ie)
			{
				return;
			}
			catch (ActivityException e)
			{
				// A failed status lookup is only logged, and polling goes on.
				Activity.log.error("Activity.startPendingStopCheckerThread(): error: "+e.getMessage());
			}
		}
		activity.setStopPending(true);
	}
}
