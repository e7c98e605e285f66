// Stand-in for the OpenSpirit host: an entity of the data model, its attributes and the
// relationships in which it is source or target.
package com.openspirit.metamodel;

import com.openspirit.OspTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityDefinition
{
	Map<String, OspTypes> attributes;
	List<Relationship> relationships;
	private transient String m_name;
	private transient final Map<String, AttributeDefinition> m_attributes = new LinkedHashMap<String, AttributeDefinition>();
	transient final List<Relationship> m_relationships = new ArrayList<Relationship>();

	/**
	 * Names the entity and joins the relationships that it declares, as their source, to their
	 * targets.
	 */
	public void link(String name, Map<String, EntityDefinition> entities)
	{
		m_name = name;
		if (relationships != null) {
			for (Relationship relationship : relationships) {
				relationship.link(this, entities.get(relationship.target));
			}
		}
	}

	public String getName()
	{
		return m_name;
	}

	public AttributeDefinition getAttribute(String name)
	{
		if (m_attributes.isEmpty()) {
			for (Map.Entry<String, OspTypes> entry : attributes.entrySet()) {
				m_attributes.put(entry.getKey(), new AttributeDefinition(entry.getKey(), entry.getValue()));
			}
		}
		return m_attributes.get(name);
	}

	public EntityKey[] getForeignKeys(AttributeDefinition attribute)
	{
		List<EntityKey> keys = new ArrayList<EntityKey>();
		for (Relationship relationship : m_relationships) {
			for (EntityKey key : new EntityKey[] { relationship.getSourceEntityKey(), relationship.getTargetEntityKey() }) {
				if (key.m_entity == this && Arrays.asList(key.getAttributes()).contains(attribute)) {
					keys.add(key);
				}
			}
		}
		return keys.toArray(new EntityKey[keys.size()]);
	}

	public List<Relationship> getRelationships()
	{
		return m_relationships;
	}

	public Relationship getNaturalRelationship(EntityDefinition other)
	{
		for (Relationship relationship : m_relationships) {
			if ((relationship.getSourceEntity() == this && relationship.getTargetEntity() == other)
					|| (relationship.getTargetEntity() == this && relationship.getSourceEntity() == other)) {
				return relationship;
			}
		}
		return null;
	}
}
