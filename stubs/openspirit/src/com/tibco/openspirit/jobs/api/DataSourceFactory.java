// Stand-in for the OpenSpirit host: makes the sources that a scan job scans.
package com.tibco.openspirit.jobs.api;

import com.openspirit.data.DataSourceDefinition;
import com.openspirit.data.ProjectDefinition;

public class DataSourceFactory
{
	public static DataSource createDataSource(DataSourceDefinition dataSource)
	{
		return new DataSource(dataSource, null);
	}

	public static DataSource createDataSource(ProjectDefinition project)
	{
		return new DataSource(project.getDataSource(), project);
	}
}
