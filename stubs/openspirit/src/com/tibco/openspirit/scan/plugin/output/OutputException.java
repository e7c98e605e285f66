// Stand-in for the OpenSpirit host: a custom output's failure, which fails the scan job.
package com.tibco.openspirit.scan.plugin.output;

public class OutputException extends Exception
{
	public OutputException(String message)
	{
		super(message);
	}
}
