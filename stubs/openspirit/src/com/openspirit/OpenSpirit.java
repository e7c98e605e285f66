// Stand-in for the OpenSpirit host: a session whose connect loads the world from the JSON file
// named by the system property openspirit.data.
package com.openspirit;

import com.google.gson.JsonParseException;
import com.openspirit.data.DataService;

import java.io.File;
import java.io.IOException;

public class OpenSpirit
{
	private DataService m_dataService;

	public void connect(String applicationName) throws IOException
	{
		String path = System.getProperty("openspirit.data", "stubs/openspirit/data.json");
		try {
			m_dataService = DataService.load(new File(path));
		} catch (IOException | JsonParseException e) {
			throw new IOException("Cannot load the OpenSpirit data file " + path + ": " + e.getMessage(), e);
		}
	}

	public DataService getDataService()
	{
		return m_dataService;
	}

	public void disconnect()
	{
		m_dataService = null;
	}
}
