// Stand-in for the OpenSpirit host: what a scan job calls on a custom output.
package com.tibco.openspirit.scan.plugin.output;

import com.openspirit.data.OspConnection;
import com.tibco.openspirit.api.modelview.EntityView;
import com.tibco.openspirit.api.modelview.ModelView;
import com.tibco.openspirit.jobs.api.DataSource;

import java.util.List;
import java.util.Properties;

public interface CustomOutput
{
	void initialize(Properties configuration, ModelView modelView, Logger log) throws OutputException;

	void startDataSource(DataSource source, OspConnection connection) throws OutputException;

	void write(EntityView entityView, List<ScanItem> items) throws OutputException;

	void writeExtent(String extentType, String geometry) throws OutputException;

	void close() throws OutputException;
}
