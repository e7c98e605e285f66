// Stand-in for the OpenSpirit host: the state of a submitted job, with a message.
package com.tibco.openspirit.jobs.api;

public class JobStatus
{
	public enum Status { UNKNOWN, RUNNING, SUCCEEDED, FAILED }

	private final Status m_status;
	private final String m_message;

	public JobStatus(Status status, String message)
	{
		m_status = status;
		m_message = message;
	}

	public Status getStatus()
	{
		return m_status;
	}

	public String getMessage()
	{
		return m_message;
	}

	public String toString()
	{
		return m_status + ": " + m_message;
	}
}
