package com.bridalix.survey.plugin.interfaces;

/**
 * Disk usage of a user's uploaded respondent files, in bytes. Only the first plugin found for
 * this interface is asked.
 */
public interface IUserDiskUsage {
	/**
	 * returns the most disk space the user's uploads may take
	 */
	public long getDiskUsageLimit(long userId);

	/**
	 * returns the disk space the user's uploads take now
	 */
	public long getCurrentDiskUsage(long userId);

	/**
	 * returns true if no more files may be uploaded for the user
	 */
	public boolean isMaxDiskUsageReached(long userId);
}
