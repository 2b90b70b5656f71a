/*
 * Keeps a volatile cached time equal to the system clock plus an offset; the clock thread,
 * setLongTime and updateTime all write it through now(), so every reader sees the offset applied.
 */
package com.bridalix.survey.util;

/**
 * The program's clock: a daemon thread refreshes a cached time every second, so getLongTime() is
 * cheap but can lag the real clock by up to one second. A cluster member may set the time of the
 * others (setLongTime); only the difference to the local clock is kept.
 */
public class TimeUtil extends Thread {
	private static final Logger log = Logger.getLogger("com.bridalix.survey.util.TimeUtil");

	private static final long SLEEP_MS = 1000;

	private static volatile long offset = 0;

	/**
	 * Static initialisers run in text order, so offset is already 0 here and this value is set
	 * before the static block starts the thread.
	 */
	private static volatile long longTime = now();

	private static volatile boolean halted = false;

	private TimeUtil() {
		setDaemon(true);
		setName("TimeUtil");
	}

	public static long getLongTime() {
		return longTime;
	}

	public static void setLongTime(Long time) {
		// Passing 1,000,500 while the local clock reads 1,000,000 sets offset to 500, and every
		// later refresh adds 500; a null argument throws NullPointerException.
		offset = time.longValue() - System.currentTimeMillis();
		longTime = now();
	}

	public static void updateTime() {
		longTime = now();
	}

	/**
	 * The loop ends after its current sleep; the thread is not started again.
	 */
	public static void shutdown() {
		log.info("TimeUtil.shutdown()");
		halted = true;
	}

	public void run() {
		while (!halted) {
			longTime = now();
			try {
				sleep(SLEEP_MS);
			} catch (InterruptedException e) {
				log.warn("TimeUtil.run(): " + e.toString());
			}
		}
	}

	private static long now() {
		return System.currentTimeMillis() + offset;
	}

	/**
	 * The first use of any member starts the clock thread.
	 */
	static {
		new TimeUtil().start();
	}
}
