// Stand-in for the OpenSpirit host: the rows of a query, each value as text.
package com.openspirit.data;

import java.util.List;

public class OspResultSet
{
	private final List<String[]> m_rows;
	private int m_row = -1;

	OspResultSet(List<String[]> rows)
	{
		m_rows = rows;
	}

	public boolean next()
	{
		return ++m_row < m_rows.size();
	}

	public String getString(int column)
	{
		return m_rows.get(m_row)[column - 1];
	}

	public void close() throws OspSQLException
	{
	}
}
