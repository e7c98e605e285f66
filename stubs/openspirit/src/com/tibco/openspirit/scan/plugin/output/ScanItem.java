// Stand-in for the OpenSpirit host: one scanned item, its key and its attribute values.
package com.tibco.openspirit.scan.plugin.output;

import com.openspirit.data.DataKey;
import com.tibco.openspirit.api.modelview.Attribute;

import java.util.Map;

public class ScanItem
{
	private final DataKey m_dataKey;
	private final Map<String, Object> m_values;

	public ScanItem(DataKey dataKey, Map<String, Object> values)
	{
		m_dataKey = dataKey;
		m_values = values;
	}

	public DataKey getDataKey()
	{
		return m_dataKey;
	}

	public Object getValue(Attribute attribute)
	{
		return getValue(attribute.getAttributeName());
	}

	public Object getValue(String attributeName)
	{
		return m_values.get(attributeName);
	}
}
