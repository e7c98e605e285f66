// Stand-in for the OpenSpirit host: the rule that has a scan write the extent of each source.
package com.tibco.openspirit.scan.api.rules;

public class AllDataBoundingBoxRule
{
	private boolean m_set;

	public void set(boolean set)
	{
		m_set = set;
	}

	public boolean isSet()
	{
		return m_set;
	}
}
