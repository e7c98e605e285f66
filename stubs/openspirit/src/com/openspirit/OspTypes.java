// Stand-in for the OpenSpirit host: the types of attribute values.
package com.openspirit;

public enum OspTypes
{
	STRING, SMALLINT, INTEGER, TINYINT, FLOAT, DOUBLE, DATE, TIMESTAMP, BOOLEAN, DOUBLE_QUANTITY, FLOAT_QUANTITY,
	FLOAT_QUANTITY_SERIES, GEOMETRY, BULK_DATA, DATAKEY, DATAKEY_ARRAY, OTHER
}
