// Stand-in for the OpenSpirit host: makes the settings of a custom output.
package com.tibco.openspirit.scan.api.outputs;

import java.io.File;

public class OutputSettingsFactory
{
	public static CustomOutputSettings createCustomOutputSettings(File[] jarFiles, Class outputClass)
	{
		return new CustomOutputSettings(jarFiles, outputClass);
	}
}
