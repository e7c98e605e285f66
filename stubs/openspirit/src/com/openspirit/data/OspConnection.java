// Stand-in for the OpenSpirit host: a query connection to one data source (or project) of a scan.
package com.openspirit.data;

import com.openspirit.metamodel.EntityDefinition;
import com.tibco.openspirit.jobs.api.DataSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OspConnection
{
	private static final Pattern s_query = Pattern.compile("SELECT (\\S+), (\\S+) FROM (\\S+) WHERE PrimaryKey\\$ in \\(\\?\\)");

	private final DataSource m_source;

	public OspConnection(DataSource source)
	{
		m_source = source;
	}

	/**
	 * Takes only the form that a related-entity query builds; the options are not read.
	 */
	public OspPreparedStatement prepareOspStatement(String sql, Object options) throws OspSQLException
	{
		Matcher matcher = s_query.matcher(sql);
		if (!matcher.matches()) {
			throw new OspSQLException("Unsupported statement: " + sql);
		}
		EntityDefinition entity = DataService.current().getEntity(matcher.group(3));
		if (entity == null) {
			throw new OspSQLException("Unknown entity: " + matcher.group(3));
		}
		for (int i = 1; i <= 2; i++) {
			if (entity.getAttribute(matcher.group(i)) == null) {
				throw new OspSQLException("Unknown attribute: " + entity.getName() + "." + matcher.group(i));
			}
		}
		return new OspPreparedStatement(m_source.getItems(entity.getName()), matcher.group(1), matcher.group(2));
	}
}
