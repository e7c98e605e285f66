// Stand-in for the OpenSpirit host: one attribute of an entity view.
package com.tibco.openspirit.api.modelview;

import com.openspirit.OspTypes;
import com.openspirit.metamodel.AttributeDefinition;

public class Attribute
{
	private final String m_name;
	private final String m_displayName;
	private final AttributeDefinition m_definition;

	Attribute(String name, String displayName, AttributeDefinition definition)
	{
		m_name = name;
		m_displayName = displayName;
		m_definition = definition;
	}

	public String getAttributeName()
	{
		return m_name;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}

	public OspTypes getOspType()
	{
		return m_definition.getType();
	}

	public AttributeDefinition getAttributeDefinition()
	{
		return m_definition;
	}
}
