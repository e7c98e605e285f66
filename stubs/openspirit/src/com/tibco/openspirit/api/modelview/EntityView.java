// Stand-in for the OpenSpirit host: the attributes of one entity that a model view shows, each
// under its display name.
package com.tibco.openspirit.api.modelview;

import com.openspirit.metamodel.EntityDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityView
{
	String entity;
	Map<String, String> attributes;
	private transient EntityDefinition m_entityDefinition;
	private transient final List<Attribute> m_attributes = new ArrayList<Attribute>();

	void link(EntityDefinition entityDefinition)
	{
		m_entityDefinition = entityDefinition;
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			m_attributes.add(new Attribute(entry.getKey(), entry.getValue(), entityDefinition.getAttribute(entry.getKey())));
		}
	}

	public String getDisplayName()
	{
		return entity;
	}

	public EntityDefinition getEntityDefinition()
	{
		return m_entityDefinition;
	}

	public List<Attribute> getAttributes()
	{
		return m_attributes;
	}
}
