// Stand-in for the OpenSpirit host: one attribute of an entity, with the type of its values.
package com.openspirit.metamodel;

import com.openspirit.OspTypes;

public class AttributeDefinition
{
	private final String m_name;
	private final OspTypes m_type;

	AttributeDefinition(String name, OspTypes type)
	{
		m_name = name;
		m_type = type;
	}

	public String getName()
	{
		return m_name;
	}

	public OspTypes getType()
	{
		return m_type;
	}
}
