// Stand-in for the OpenSpirit host: a named job.
package com.tibco.openspirit.jobs.api;

public class Job
{
	public enum LogLevel { DEBUG, INFO, WARN, ERROR }

	private final String m_name;

	protected Job(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
