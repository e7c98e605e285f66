// Stand-in for the OpenSpirit host: a relationship between two entities, declared in the data file
// under its source entity.
package com.openspirit.metamodel;

public class Relationship
{
	String[] sourceKey;
	String target;
	String[] targetKey;
	private transient EntityDefinition m_source;
	private transient EntityDefinition m_target;
	private transient EntityKey m_sourceKey;
	private transient EntityKey m_targetKey;

	void link(EntityDefinition source, EntityDefinition targetEntity)
	{
		m_source = source;
		m_target = targetEntity;
		m_sourceKey = new EntityKey(source, sourceKey);
		m_targetKey = new EntityKey(targetEntity, targetKey);
		source.m_relationships.add(this);
		targetEntity.m_relationships.add(this);
	}

	public EntityDefinition getSourceEntity()
	{
		return m_source;
	}

	public EntityKey getSourceEntityKey()
	{
		return m_sourceKey;
	}

	public EntityDefinition getTargetEntity()
	{
		return m_target;
	}

	public EntityKey getTargetEntityKey()
	{
		return m_targetKey;
	}
}
