// Stand-in for the OpenSpirit host: a scan job, which hands every item of its sources, entity
// view by entity view, to its custom outputs.
package com.tibco.openspirit.scan.api;

import com.openspirit.OspTypes;
import com.openspirit.data.DataService;
import com.openspirit.data.OspConnection;
import com.tibco.openspirit.api.modelview.Attribute;
import com.tibco.openspirit.api.modelview.EntityGroup;
import com.tibco.openspirit.api.modelview.EntityView;
import com.tibco.openspirit.api.modelview.ModelView;
import com.tibco.openspirit.jobs.api.DataSource;
import com.tibco.openspirit.jobs.api.Job;
import com.tibco.openspirit.scan.api.outputs.CustomOutputSettings;
import com.tibco.openspirit.scan.api.rules.AllDataBoundingBoxRule;
import com.tibco.openspirit.scan.plugin.output.CustomOutput;
import com.tibco.openspirit.scan.plugin.output.Logger;
import com.tibco.openspirit.scan.plugin.output.ScanItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanJob extends Job
{
	private static final Pattern s_coordinates = Pattern.compile("(-?[\\d.]+)\\s+(-?[\\d.]+)");

	private final Job.LogLevel m_logLevel;
	private final List<DataSource> m_dataSources;
	private final List<Object> m_rules = new ArrayList<Object>();
	private final List<CustomOutputSettings> m_outputs = new ArrayList<CustomOutputSettings>();
	private String m_modelViewName;
	private int m_modelViewVersion;

	ScanJob(String name, Job.LogLevel logLevel, List<DataSource> dataSources)
	{
		super(name);
		m_logLevel = logLevel;
		m_dataSources = dataSources;
	}

	public void setModelView(String name, int version)
	{
		m_modelViewName = name;
		m_modelViewVersion = version;
	}

	public Object addRule(Class ruleClass) throws Exception
	{
		Object rule = ruleClass.newInstance();
		m_rules.add(rule);
		return rule;
	}

	public void addCustomOutput(CustomOutputSettings settings)
	{
		m_outputs.add(settings);
	}

	/**
	 * Runs the scan and returns the message of its success; what stops it is thrown.
	 */
	String run() throws Exception
	{
		ModelView modelView = DataService.current().getModelView(m_modelViewName, m_modelViewVersion);
		if (modelView == null) {
			throw new Exception("Model view '" + m_modelViewName + "' version " + m_modelViewVersion + " does not exist");
		}
		Logger log = new Logger(m_logLevel);
		List<CustomOutput> outputs = new ArrayList<CustomOutput>();
		for (CustomOutputSettings settings : m_outputs) {
			if (!CustomOutput.class.isAssignableFrom(settings.getOutputClass())) {
				throw new Exception(settings.getOutputClass().getName() + " is not a CustomOutput");
			}
			CustomOutput output = (CustomOutput) settings.getOutputClass().newInstance();
			output.initialize(settings.getConfiguration(), modelView, log);
			outputs.add(output);
		}
		boolean writeExtent = false;
		for (Object rule : m_rules) {
			writeExtent |= (rule instanceof AllDataBoundingBoxRule) && ((AllDataBoundingBoxRule) rule).isSet();
		}
		int itemCount = 0;
		for (DataSource source : m_dataSources) {
			OspConnection connection = new OspConnection(source);
			for (CustomOutput output : outputs) {
				output.startDataSource(source, connection);
			}
			// minX, maxX, minY, maxY of the geometry scanned in this source
			double[] box = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
			for (EntityGroup group : modelView.getEntityGroups()) {
				for (EntityView view : group.getEntityViews()) {
					List<ScanItem> items = source.getItems(view.getEntityDefinition().getName());
					for (CustomOutput output : outputs) {
						output.write(view, items);
					}
					itemCount += items.size();
					for (ScanItem item : items) {
						for (Attribute attribute : view.getAttributes()) {
							if (attribute.getOspType() == OspTypes.GEOMETRY && item.getValue(attribute) != null) {
								Matcher matcher = s_coordinates.matcher(item.getValue(attribute).toString());
								while (matcher.find()) {
									double x = Double.parseDouble(matcher.group(1));
									double y = Double.parseDouble(matcher.group(2));
									box[0] = Math.min(box[0], x);
									box[1] = Math.max(box[1], x);
									box[2] = Math.min(box[2], y);
									box[3] = Math.max(box[3], y);
								}
							}
						}
					}
				}
			}
			if (writeExtent && box[0] <= box[1]) {
				for (CustomOutput output : outputs) {
					output.writeExtent("AllData", "ENVELOPE(" + box[0] + ", " + box[1] + ", " + box[3] + ", " + box[2] + ")");
				}
			}
		}
		for (CustomOutput output : outputs) {
			output.close();
		}
		return "Scanned " + itemCount + " items in " + m_dataSources.size() + " data sources";
	}
}
