package com.bridalix.survey.business;

/**
 * A named component with a start and stop cycle. Only start can fail, with LifecycleException.
 */
public interface Lifecycle
{
	public void start() throws LifecycleException;

	public void stop();

	public String getName();
}
