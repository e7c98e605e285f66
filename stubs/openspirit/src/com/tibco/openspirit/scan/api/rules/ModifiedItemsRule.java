// Stand-in for the OpenSpirit host: the rule that picks modified items; the stand-in keeps the
// flag and scans every item.
package com.tibco.openspirit.scan.api.rules;

public class ModifiedItemsRule
{
	private boolean m_scanAllItems;

	public void setScanAllItems(boolean scanAllItems)
	{
		m_scanAllItems = scanAllItems;
	}
}
