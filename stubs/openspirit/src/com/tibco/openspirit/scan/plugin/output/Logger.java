// Stand-in for the OpenSpirit host: a scan job's log, printed as "LEVEL message" lines for the
// levels at or above the job's own.
package com.tibco.openspirit.scan.plugin.output;

import com.tibco.openspirit.jobs.api.Job;

public class Logger
{
	private final Job.LogLevel m_level;

	public Logger(Job.LogLevel level)
	{
		m_level = level;
	}

	public void debug(String message)
	{
		log(Job.LogLevel.DEBUG, message);
	}

	public void info(String message)
	{
		log(Job.LogLevel.INFO, message);
	}

	public void warn(String message, Throwable cause)
	{
		log(Job.LogLevel.WARN, cause == null ? message : message + ": " + cause);
	}

	private void log(Job.LogLevel level, String message)
	{
		if (level.compareTo(m_level) >= 0) {
			System.out.println(level + " " + message);
		}
	}
}
