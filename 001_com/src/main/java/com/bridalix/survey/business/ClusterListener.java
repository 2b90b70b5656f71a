/*
 * Callback contract for cluster events, with a version number that callers set and read back.
 */
package com.bridalix.survey.business;

public interface ClusterListener
{
	public void setVersion(long version);

	public long getVersion();

	public void onEvent(ClusterEvent event);

}
