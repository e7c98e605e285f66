// Stand-in for the OpenSpirit host: a named, versioned view of the data model, in entity groups.
package com.tibco.openspirit.api.modelview;

import com.openspirit.metamodel.EntityDefinition;

import java.util.List;
import java.util.Map;

public class ModelView
{
	String name;
	int version;
	List<EntityGroup> entityGroups;

	public void link(Map<String, EntityDefinition> entities)
	{
		for (EntityGroup group : entityGroups) {
			for (EntityView view : group.getEntityViews()) {
				view.link(entities.get(view.entity));
			}
		}
	}

	public boolean matches(String modelViewName, int modelViewVersion)
	{
		return name.equals(modelViewName) && version == modelViewVersion;
	}

	public List<EntityGroup> getEntityGroups()
	{
		return entityGroups;
	}
}
