/*
 * Before each test, installs a security manager that allows everything except exit. On exit it
 * records the status and throws. After each test the previous manager is put back. One test
 * schedules the task with a one-second delay and polls for its exit. The other passes no argument
 * and expects the exit to surface as SecurityException.
 */
package com.bridalix.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tool ends the JVM with System.exit (usage, or the task when it runs); a security manager turns
 * that into an exception here.
 */
public class BasicTimerTaskSchedulingTest {
	private SecurityManager previous;
	/**
	 * Volatile because the timer's thread writes it while the test thread polls it; null means no
	 * exit has happened yet.
	 */
	private volatile Integer exitStatus;

	@Before
	public void trapExit() {
		previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Left empty so every other permission is granted, including the call that puts back
			// the previous manager in restore.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void restore() {
		System.setSecurityManager(previous);
	}

	@Test
	public void taskRunsAfterTheGivenSeconds() throws Exception {
		BasicTimerTaskScheduling.main(new String[] {"1"});
		// Polls for up to 5 s. For the argument 1, the task's start and end times must be at least
		// 1000 ms apart.
		for (int i = 0; i < 50 && exitStatus == null; i++)
			Thread.sleep(100);
		assertEquals(Integer.valueOf(0), exitStatus);
		assertTrue(ExitTimerTask.endTime - ExitTimerTask.startTime >= 1000);
	}

	@Test(expected = SecurityException.class)
	public void missingArgumentExits() {
		BasicTimerTaskScheduling.main(new String[0]);
	}
}
