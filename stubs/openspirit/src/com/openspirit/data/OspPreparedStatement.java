// Stand-in for the OpenSpirit host: a related-entity query over the items of one entity.
package com.openspirit.data;

import com.tibco.openspirit.scan.plugin.output.ScanItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OspPreparedStatement
{
	private final List<ScanItem> m_items;
	private final String m_keyAttribute;
	private final String m_valueAttribute;
	private final Set<String> m_keys = new HashSet<String>();

	OspPreparedStatement(List<ScanItem> items, String keyAttribute, String valueAttribute)
	{
		m_items = items;
		m_keyAttribute = keyAttribute;
		m_valueAttribute = valueAttribute;
	}

	public void setDataKeyArray(int index, DataKey[] keys)
	{
		m_keys.clear();
		for (DataKey key : keys) {
			m_keys.add(key.toString());
		}
	}

	/**
	 * "PrimaryKey$ in (?)" is read as the parents' keys: a row for each item whose first selected
	 * attribute, its key back to the parent, is among the keys set.
	 */
	public OspResultSet executeOspQuery()
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (ScanItem item : m_items) {
			String parent = text(item.getValue(m_keyAttribute));
			if (m_keys.contains(parent)) {
				rows.add(new String[] { parent, text(item.getValue(m_valueAttribute)) });
			}
		}
		return new OspResultSet(rows);
	}

	public void close() throws OspSQLException
	{
		m_keys.clear();
	}

	private static String text(Object value)
	{
		return value == null ? null : value.toString();
	}
}
