// Stand-in for the OpenSpirit host: a data source, or one project of it, that a scan job scans.
package com.tibco.openspirit.jobs.api;

import com.openspirit.data.DataSourceDefinition;
import com.openspirit.data.ProjectDefinition;
import com.tibco.openspirit.scan.plugin.output.ScanItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSource
{
	private final DataSourceDefinition m_dataSource;
	private final ProjectDefinition m_project;

	DataSource(DataSourceDefinition dataSource, ProjectDefinition project)
	{
		m_dataSource = dataSource;
		m_project = project;
	}

	/**
	 * The project's name, or null for a data source whose type has no projects.
	 */
	public String getProjectName()
	{
		return m_project == null ? null : m_project.toString();
	}

	public String getDataSourceName()
	{
		return m_dataSource.toString();
	}

	public String getDataSourceTypeName()
	{
		return m_dataSource.getType().getName();
	}

	public String getDataSourceTypeVersion()
	{
		return m_dataSource.getType().getVersion();
	}

	public List<ScanItem> getItems(String entityName)
	{
		Map<String, List<ScanItem>> items = m_project == null ? m_dataSource.getItems() : m_project.getItems();
		return items.containsKey(entityName) ? items.get(entityName) : Collections.<ScanItem>emptyList();
	}
}
