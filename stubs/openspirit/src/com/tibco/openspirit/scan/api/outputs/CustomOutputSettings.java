// Stand-in for the OpenSpirit host: a custom output's class, jar files and configuration. The jar
// files are kept but not loaded: the class is already on the class path.
package com.tibco.openspirit.scan.api.outputs;

import java.io.File;
import java.util.Properties;

public class CustomOutputSettings
{
	private final File[] m_jarFiles;
	private final Class m_outputClass;
	private Properties m_configuration = new Properties();

	CustomOutputSettings(File[] jarFiles, Class outputClass)
	{
		m_jarFiles = jarFiles;
		m_outputClass = outputClass;
	}

	public void setConfiguration(Properties configuration)
	{
		m_configuration = configuration;
	}

	public Properties getConfiguration()
	{
		return m_configuration;
	}

	public Class getOutputClass()
	{
		return m_outputClass;
	}
}
