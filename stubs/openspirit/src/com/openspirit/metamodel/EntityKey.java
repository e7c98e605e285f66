// Stand-in for the OpenSpirit host: the attributes of one entity that one side of a relationship
// joins on.
package com.openspirit.metamodel;

import java.util.Arrays;

public class EntityKey
{
	final EntityDefinition m_entity;
	private final AttributeDefinition[] m_attributes;

	EntityKey(EntityDefinition entity, String[] attributeNames)
	{
		m_entity = entity;
		m_attributes = new AttributeDefinition[attributeNames.length];
		for (int i = 0; i < attributeNames.length; i++) {
			m_attributes[i] = entity.getAttribute(attributeNames[i]);
		}
	}

	public AttributeDefinition[] getAttributes()
	{
		return m_attributes;
	}

	public boolean equals(Object other)
	{
		return (other instanceof EntityKey) && ((EntityKey) other).m_entity == m_entity
				&& Arrays.equals(((EntityKey) other).m_attributes, m_attributes);
	}

	public int hashCode()
	{
		return Arrays.hashCode(m_attributes);
	}
}
