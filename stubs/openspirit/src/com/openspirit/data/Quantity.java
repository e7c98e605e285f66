// Stand-in for the OpenSpirit host: a measured value, or a series (float[]), with its unit.
package com.openspirit.data;

public class Quantity
{
	private final Object m_value;
	private final String m_unit;

	public Quantity(Object value, String unit)
	{
		m_value = value;
		m_unit = unit;
	}

	public Object getValue()
	{
		return m_value;
	}

	public String getUnit()
	{
		return m_unit;
	}
}
