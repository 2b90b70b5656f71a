/*
 * Reports whether usable space on the disk reached through FileManager has dropped below 5 percent
 * of its total size, using one shared instance.
 */
package com.bridalix.survey.business.usage;

import com.bridalix.survey.business.FileManager;

/**
 * Tells whether the disk of the respondents' upload folder is full enough to refuse uploads: the
 * limit is reached when less than MIN_FREE_PERCENT of the disk is left for this program.
 */
public class DiskUsageChecker {

	private static final int MIN_FREE_PERCENT = 5;

	private static final DiskUsageChecker instance = new DiskUsageChecker();

	public static DiskUsageChecker getInstance() {
		return instance;
	}

	public boolean isDiskUsageLimitReached() {
		// Comparing multiplied values avoids integer division; e.g. 40 usable of 1000 total gives
		// 4000 < 5000, so the limit is reached.
		return FileManager.getUsableSpace() * 100 < FileManager.getTotalSpace() * MIN_FREE_PERCENT;
	}
}
