// Stand-in for the OpenSpirit host: a query that cannot be run.
package com.openspirit.data;

import java.sql.SQLException;

public class OspSQLException extends SQLException
{
	public OspSQLException(String message)
	{
		super(message);
	}
}
