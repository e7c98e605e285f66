// Stand-in for the OpenSpirit host: a kind of data store, with its data sources.
package com.openspirit.data;

public class DataSourceTypeDefinition
{
	String name;
	String version;
	boolean projects;
	DataSourceDefinition[] dataSources;

	public String[] getDataSourceNames()
	{
		String[] names = new String[dataSources.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = dataSources[i].toString();
		}
		return names;
	}

	public DataSourceDefinition[] getDataSources()
	{
		return dataSources;
	}

	public boolean supportsProjects()
	{
		return projects;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}

	public String toString()
	{
		return name + " " + version;
	}
}
