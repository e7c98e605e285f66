// Stand-in for the OpenSpirit host: the key of one item; its text names the data source (and
// project), the entity and the item's id.
package com.openspirit.data;

public class DataKey
{
	private final String m_text;

	public DataKey(String source, String entity, String id)
	{
		m_text = source + "/" + entity + "/" + id;
	}

	public String toString()
	{
		return m_text;
	}
}
