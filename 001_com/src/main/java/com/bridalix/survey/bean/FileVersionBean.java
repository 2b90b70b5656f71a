package com.bridalix.survey.bean;

/**
 * Holds the creation time of a stored file and the system version string recorded with it. Both
 * are kept exactly as set, with no checks.
 */
public class FileVersionBean {
	private long createdDate;
	private String systemVersion;
	/**
	 * @return Returns the createdDate.
	 */
	public long getCreatedDate() {
		return createdDate;
	}
	/**
	 * @param createdDate The createdDate to set.
	 */
	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}
	/**
	 * @return Returns the systemVersion.
	 */
	public String getSystemVersion() {
		return systemVersion;
	}
	/**
	 * @param systemVersion The systemVersion to set.
	 */
	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}
}
