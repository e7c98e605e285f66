// Stand-in for the OpenSpirit host: a group of entity views in a model view.
package com.tibco.openspirit.api.modelview;

import java.util.List;

public class EntityGroup
{
	List<EntityView> entityViews;

	public List<EntityView> getEntityViews()
	{
		return entityViews;
	}
}
