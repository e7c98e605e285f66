// Stand-in for the OpenSpirit host: the world read from the JSON data file, with the entities,
// the model views, the data source types and the items of each data source or project.
package com.openspirit.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.openspirit.OspTypes;
import com.openspirit.metamodel.EntityDefinition;
import com.tibco.openspirit.api.modelview.ModelView;
import com.tibco.openspirit.scan.plugin.output.ScanItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the whole data world from one JSON file with Gson and then links it in order: each entity
 * under its map key, each model view to the entities, and each data source to its type, which
 * turns its raw rows into ScanItems through readItems and readValue. load also stores the result
 * in a static field that current returns, so the last load is what every later query reads.
 */
public class DataService
{
	private static DataService s_current;

	Map<String, EntityDefinition> entities;
	List<ModelView> modelViews;
	DataSourceTypeDefinition[] dataSourceTypes;

	public static DataService load(File file) throws IOException
	{
		DataService service;
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			service = new Gson().fromJson(reader, DataService.class);
		}
		for (Map.Entry<String, EntityDefinition> entry : service.entities.entrySet()) {
			entry.getValue().link(entry.getKey(), service.entities);
		}
		for (ModelView modelView : service.modelViews) {
			modelView.link(service.entities);
		}
		for (DataSourceTypeDefinition type : service.dataSourceTypes) {
			for (DataSourceDefinition dataSource : type.getDataSources()) {
				dataSource.link(type, service);
			}
		}
		s_current = service;
		return service;
	}

	/**
	 * The world that the last connect loaded, which the scan jobs and queries read.
	 */
	public static DataService current()
	{
		return s_current;
	}

	public DataSourceTypeDefinition[] getDataSourceTypes()
	{
		return dataSourceTypes;
	}

	public ModelView getModelView(String name, int version)
	{
		for (ModelView modelView : modelViews) {
			if (modelView.matches(name, version)) {
				return modelView;
			}
		}
		return null;
	}

	public EntityDefinition getEntity(String name)
	{
		return entities.get(name);
	}

	/**
	 * Reads the items of each entity, keyed by entity name; "source" names the data source, or the
	 * data source and project, in their keys.
	 */
	Map<String, List<ScanItem>> readItems(Map<String, List<Map<String, JsonElement>>> rawItems, String source)
	{
		Map<String, List<ScanItem>> items = new HashMap<String, List<ScanItem>>();
		for (Map.Entry<String, List<Map<String, JsonElement>>> entry : rawItems.entrySet()) {
			EntityDefinition entity = entities.get(entry.getKey());
			List<ScanItem> list = new ArrayList<ScanItem>();
			for (Map<String, JsonElement> row : entry.getValue()) {
				Map<String, Object> values = new HashMap<String, Object>();
				for (Map.Entry<String, JsonElement> value : row.entrySet()) {
					if (!value.getKey().equals("PrimaryKey$")) {
						values.put(value.getKey(), readValue(value.getValue(), entity.getAttribute(value.getKey()).getType(), source));
					}
				}
				list.add(new ScanItem(new DataKey(source, entry.getKey(), row.get("PrimaryKey$").getAsString()), values));
			}
			items.put(entry.getKey(), list);
		}
		return items;
	}

	private static Object readValue(JsonElement json, OspTypes type, String source)
	{
		if (json.isJsonNull()) {
			return null;
		}
		switch (type) {
		case SMALLINT:
			return json.getAsShort();
		case INTEGER:
			return json.getAsInt();
		case TINYINT:
			return json.getAsByte();
		case FLOAT:
			return json.getAsFloat();
		case DOUBLE:
			return json.getAsDouble();
		case BOOLEAN:
			return json.getAsBoolean();
		case DATE:
		case TIMESTAMP:
			return Date.from(Instant.parse(json.getAsString()));
		case DOUBLE_QUANTITY:
			return new Quantity(json.getAsJsonObject().get("value").getAsDouble(), json.getAsJsonObject().get("unit").getAsString());
		case FLOAT_QUANTITY:
			return new Quantity(json.getAsJsonObject().get("value").getAsFloat(), json.getAsJsonObject().get("unit").getAsString());
		case FLOAT_QUANTITY_SERIES:
			JsonObject series = json.getAsJsonObject();
			return new Quantity(new Gson().fromJson(series.get("values"), float[].class), series.get("unit").getAsString());
		case DATAKEY:
			return readKey(json.getAsString(), source);
		case DATAKEY_ARRAY:
			JsonArray array = json.getAsJsonArray();
			DataKey[] keys = new DataKey[array.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = readKey(array.get(i).getAsString(), source);
			}
			return keys;
		case OTHER:
			JsonObject size = json.getAsJsonObject();
			return new BufferedImage(size.get("width").getAsInt(), size.get("height").getAsInt(), BufferedImage.TYPE_INT_RGB);
		default:
			return json.getAsString();
		}
	}

	private static DataKey readKey(String entityAndId, String source)
	{
		String[] parts = entityAndId.split("/", 2);
		return new DataKey(source, parts[0], parts[1]);
	}
}
