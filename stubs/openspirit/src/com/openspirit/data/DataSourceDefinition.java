// Stand-in for the OpenSpirit host: one data source, with its projects, or with its own items
// when its type has no projects.
package com.openspirit.data;

import com.google.gson.JsonElement;
import com.tibco.openspirit.scan.plugin.output.ScanItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceDefinition
{
	String name;
	ProjectDefinition[] projects;
	Map<String, List<Map<String, JsonElement>>> items = new HashMap<String, List<Map<String, JsonElement>>>();
	private transient DataSourceTypeDefinition m_type;
	private transient Map<String, List<ScanItem>> m_items;

	void link(DataSourceTypeDefinition type, DataService service)
	{
		m_type = type;
		m_items = service.readItems(items, name);
		if (projects != null) {
			for (ProjectDefinition project : projects) {
				project.link(this, service);
			}
		}
	}

	public ProjectDefinition[] getProjects()
	{
		return projects;
	}

	public DataSourceTypeDefinition getType()
	{
		return m_type;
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
