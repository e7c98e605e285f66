// Stand-in for the OpenSpirit host: one project of a data source, with its items.
package com.openspirit.data;

import com.google.gson.JsonElement;
import com.tibco.openspirit.scan.plugin.output.ScanItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectDefinition
{
	String name;
	Map<String, List<Map<String, JsonElement>>> items = new HashMap<String, List<Map<String, JsonElement>>>();
	private transient DataSourceDefinition m_dataSource;
	private transient Map<String, List<ScanItem>> m_items;

	void link(DataSourceDefinition dataSource, DataService service)
	{
		m_dataSource = dataSource;
		m_items = service.readItems(items, dataSource + "/" + name);
	}

	public DataSourceDefinition getDataSource()
	{
		return m_dataSource;
	}

	public Map<String, List<ScanItem>> getItems()
	{
		return m_items;
	}

	public String toString()
	{
		return name;
	}
}
