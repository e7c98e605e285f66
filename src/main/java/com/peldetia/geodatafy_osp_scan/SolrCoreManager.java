/*
 * Brings a Solr core's schema and its "datatype" descriptor documents in line with an OpenSpirit
 * ModelView. getSolrFields maps each OSP attribute to one or more Solr fields. checkCompatibility
 * compares those mappings with the fields the Schema API already reports. writeFieldsToSchema runs
 * that check, then collects fixed Project, DataExtent and descriptor fields plus every entity's
 * attributes, and adds only the names the schema lacks. It then writes one descriptor document for
 * each data type not yet stored. The shared client is used for both schema requests and document
 * updates, and Gson turns attribute lists into JSON text and back.
 */
package com.peldetia.geodatafy_osp_scan;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.openspirit.OspTypes;
import com.tibco.openspirit.api.modelview.Attribute;
import com.tibco.openspirit.api.modelview.EntityGroup;
import com.tibco.openspirit.api.modelview.EntityView;
import com.tibco.openspirit.api.modelview.ModelView;
import com.tibco.openspirit.scan.plugin.output.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.schema.SchemaResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SolrCoreManager {

	/**
	 * Every schema request, query and update goes through this client, and its base URL is stored
	 * in each descriptor document as solrCoreUrl.
	 */
	HttpSolrClient m_httpSolrClient;
	String m_coreName;
	/**
	 * Turns a data type's attribute list into the JSON string kept in the "attributes" field, and
	 * parses that string back.
	 */
	Gson m_gson;

	private Logger m_log;
	
	/**
	 * Fields of the DataExtent data type; addExplicitAttributes strips "$", so "Project$" becomes
	 * field "Project", Geometry gets location_rpt, CreateDate and LastModified get pdate, and the
	 * rest get string.
	 */
	final static String[] s_extentAttributeNames = {
		"id",
        "ExtentType",
        "Geometry",
        "Project$",
        "DataSource$",
        "DataSourceTypeName$",
        "DataSourceTypeVersion$",
        "CreateDate",
        "LastModified"
	};
	
	/**
	 * Fields of the Project data type, with the same "$" stripping, so "DataSource$" becomes
	 * "DataSource".
	 */
	final static String[] s_projectAttributeNames = {
		"id",
		"Geometry",
		"Name",
		"DataSource$",
		"DataSourceTypeName$",
		"DataSourceTypeVersion$"
	};
	

	/**
	 * Fields of the descriptor documents themselves; they reach the schema but are attached to no
	 * data type, with displayOrder as pint, visible as boolean and the rest as string.
	 */
	final static String[] s_dataTypeAttributeNames = {
		"name",
		"displayName",	
		"displayOrder",
		"visible",
		"attributes"
	};

	public SolrCoreManager(HttpSolrClient httpSolrClient, Logger logger)
	{
		 

		m_httpSolrClient = httpSolrClient;
		m_gson = new Gson();
		m_log = logger;
		
	}
	
	/**
	 * Stops at the first mapped field whose type differs from the existing field's type, appends a
	 * message and returns false; an existing plong with a mapped pint, or an existing pdouble with
	 * a mapped pfloat, is accepted.
	 */
	public boolean checkCompatibility(ModelView modelView, StringBuffer statusBuffer) throws Exception
	{
		Map<String, SolrField> solrFieldMap = getSolrFieldMap();
		
		// A core that reports no fields counts as compatible, and nothing is appended to the
		// status.
		if (solrFieldMap.isEmpty())
			return true;
		
		int numExistingFields = 0;
		
		Iterator<EntityGroup> entityGroupIt = modelView.getEntityGroups().iterator();
		
		while (entityGroupIt.hasNext())
		{
			EntityGroup entityGroup = entityGroupIt.next();
			
			Iterator<EntityView> entityIt = entityGroup.getEntityViews().iterator();
			
			while (entityIt.hasNext())
			{
				EntityView entity = entityIt.next();
															
				Iterator<Attribute> attributeIt = entity.getAttributes().iterator();
				
				while(attributeIt.hasNext())
				{
					Attribute attribute = attributeIt.next();
					
					SolrField[] fieldsArray = getSolrFields(attribute);
					
					for (SolrField field : fieldsArray)
					{
						// Matching is by mapped name only, e.g. an attribute shown as "Well Name"
						// is looked up as "WellName".
						SolrField existingField = solrFieldMap.get(field.name);
						
						// if OSP api provides different data type, check compatibility between OSP type and existing Solr type
						if (existingField != null && !existingField.type.equalsIgnoreCase(field.type))
						{
							// handle special case where existing Solr type is plong and OSP Type is integer
							if ("plong".equalsIgnoreCase(existingField.type) && "pint".equalsIgnoreCase(field.type))
							{
								// The accepted pairs skip the counter, so they are not included in
								// the "compatible" total.
								continue;
							} else if ("pdouble".equalsIgnoreCase(existingField.type) && "pfloat".equalsIgnoreCase(field.type))
							{
								continue;

							} else
							{
								// Example message: Incompatible data type for attribute "Depth"
								// Existing type: pdate; attribute type: pdouble.
								statusBuffer.append("Incompatible data type for attribute \"" + 
										attribute.getDisplayName() + 
										"\" Existing type: " + existingField.type + "; attribute type: " + field.type);
								return false;
							}
						} else
						{
							// Reached both for names the schema lacks and for equal types, so the
							// total counts every non-conflicting mapped field.
							numExistingFields++;
						}
					}					
				}				
			}	
		}
		
		if (numExistingFields > 0)
			statusBuffer.append("All " + numExistingFields + " fields are compatible");
		
		return true;
	}

	public void writeFieldsToSchema(ModelView modelView, StringBuffer statusBuffer) throws Exception {

		// The check runs first so that no field or document is written for an incompatible model.
		if (!this.checkCompatibility(modelView, statusBuffer))
		{
			throw new Exception(statusBuffer.toString());
		}
		
		// Read again here; only names missing from this map are added further down.
		Map<String, SolrField> existingSolrFieldsMap = getSolrFieldMap();
		
		HashMap<String, SolrField> fields = new HashMap<String, SolrField>();
		HashMap<String, GeodatafyDataType> dataTypes = new HashMap<String, GeodatafyDataType>();
		



		// Add default "_text_" field
		try {
			// Added as indexed, multi-valued text_general outside the existing-field filter, so
			// the request is always sent and any failure, such as a rejected duplicate, is
			// swallowed.
			SolrField defaultTextField = new SolrField(true, true, "_text_", false, false, "text_general");
			writeFieldToSchema(defaultTextField);
		}
		catch (Exception e)
		{
			// errors are ignored
		}
		
		// Orders come out as Project 0, DataExtent 1, then 2, 3, … for each entity in iteration
		// order.
		int displayOrder = 0;
		GeodatafyDataType dataType = new GeodatafyDataType();
		// Project and DataExtent keep visible false, the default, while entity data types are set
		// visible.
		dataType.name = "Project";
		dataType.displayName = "Project";
		dataType.displayOrder = displayOrder;
		dataTypes.put(dataType.name, dataType);
		
		this.addExplicitAttributes(s_projectAttributeNames, dataType, fields);
		
		displayOrder++;
		
		dataType = new GeodatafyDataType();
		dataType.name = "DataExtent";
		dataType.displayName = "DataExtent";
		dataType.displayOrder = displayOrder;
		dataTypes.put(dataType.name, dataType);
		
		
	
		
		this.addExplicitAttributes(s_extentAttributeNames, dataType, fields);
		
		displayOrder++;
		
		// With no data type, these names only become schema fields and get no attribute entries.
		this.addExplicitAttributes(s_dataTypeAttributeNames, null, fields);
		
		Iterator<EntityGroup> entityGroupIt = modelView.getEntityGroups().iterator();
		
		while (entityGroupIt.hasNext())
		{
			EntityGroup entityGroup = entityGroupIt.next();
			
			Iterator<EntityView> entityIt = entityGroup.getEntityViews().iterator();
			
			while (entityIt.hasNext())
			{
				EntityView entity = entityIt.next();
				dataType = new GeodatafyDataType();
				// Data types are keyed by entity display name, so a repeated name replaces the
				// earlier one, though displayOrder still advances.
				dataType.name = entity.getDisplayName();
				dataType.displayName = entity.getDisplayName();
				dataType.visible = true;
				dataType.displayOrder = displayOrder;

				dataTypes.put(dataType.name, dataType);
				displayOrder++;
				
				Iterator<Attribute> attributeIt = entity.getAttributes().iterator();
				
				while(attributeIt.hasNext())
				{
					Attribute attribute = attributeIt.next();
					
					SolrField[] fieldsArray = getSolrFields(attribute);
					
					for (SolrField field : fieldsArray)
					{
						// Keyed by field name, so when two attributes map to the same name the
						// last type wins, and nothing compares them with each other.
						fields.put(field.name, field);
						addGeodatafyAttribute(dataType, field.name, field.name, field.type);
					}
					
				}
				
				// Each entity data type also lists these two attributes; "datatype" is marked
				// hidden by addGeodatafyAttribute.
				addGeodatafyAttribute(dataType, "datatype", "datatype", "string");
				addGeodatafyAttribute(dataType, "Last_Indexed_DateTime", "Last_Indexed_DateTime", "pdate");
			}
		}

		

		
		// Put after the entity fields, so these entries replace any same-named entry; required is
		// set for datatype but writeFieldToSchema does not send it.
		fields.put("datatype", new SolrField(true, false, "datatype", true, true, "string"));
		fields.put( "geometryType", new SolrField(true, false, "geometryType", false, true, "string") );
		fields.put( "geometryFieldName", new SolrField(true, false, "geometryFieldName", false, true, "string") );
		fields.put("fq", new SolrField(true, false, "fq", false, true, "string"));
		fields.put("solrCoreUrl", new SolrField(true, false, "solrCoreUrl", false, true, "string"));
		
		
		Iterator<String> solrFieldIt = fields.keySet().iterator();
		
		while(solrFieldIt.hasNext())
		{
			String fieldName = solrFieldIt.next();
			
			// Fields already in the schema are left with their existing definition, e.g. a plong
			// field stays plong.
			if (!existingSolrFieldsMap.containsKey(fieldName))
			{
				SolrField field = fields.get(fieldName);
				
				writeFieldToSchema(field);
			}
		}
		
		Map<String, GeodatafyDataType> existingDataTypesMap = this.getDataTypesMap();
		
		// write the datatypes
		Iterator<String> dataTypesIt = dataTypes.keySet().iterator();
		
		while(dataTypesIt.hasNext())
		{
			String dataTypeName = dataTypesIt.next();
			
			// A data type that already has a descriptor document is skipped, so its stored
			// attribute list is not updated.
			if (!existingDataTypesMap.containsKey(dataTypeName))
			{
				m_log.debug(" Writing datatype doc: " + dataTypeName + " to Solr collection");
				writeDataTypeDoc(dataTypes.get(dataTypeName));
			}
		}
	}
	
	/**
	 * Builds one descriptor document and commits it; e.g. Project gets id "Datatype_Project" and
	 * fq datatype:"Project".
	 */
	private void writeDataTypeDoc(GeodatafyDataType geodatafyDataType) throws SolrServerException, IOException
	{
		SolrInputDocument doc = new SolrInputDocument();
		
		doc.addField("name", geodatafyDataType.name);
		doc.addField("displayName", geodatafyDataType.displayName);
		doc.addField("visible", geodatafyDataType.visible);
		doc.addField("displayOrder", geodatafyDataType.displayOrder);
		doc.addField("attributes", m_gson.toJson(geodatafyDataType.attributes));
		doc.addField("id", "Datatype_" + geodatafyDataType.name);	
		// Marker value that getDataTypesMap queries on.
		doc.addField("datatype", "datatype");
		// Written as the literal text "[]" rather than from the object's filters and
		// relatedDataTypes lists.
		doc.addField("filters", "[]");
		doc.addField("relatedDataTypes", "[]");	
		doc.addField("solrCoreUrl", m_httpSolrClient.getBaseURL());
		doc.addField("geometryType", "WKT");
		doc.addField("geometryFieldName", "Geometry");
		doc.addField("fq", "datatype:\"" + geodatafyDataType.name + "\"");
		
		m_httpSolrClient.add(doc);
		
		// Committing after each document makes it searchable before the next call to
		// getDataTypesMap.
		m_httpSolrClient.commit();
	}
	
	/**
	 * Every field is sent as stored and indexed whatever the SolrField flags say; multiValued is
	 * passed from the field, required is not.
	 */
	private void writeFieldToSchema(SolrField field) throws SolrServerException, IOException
	{
		// Insertion order keeps the attributes in the request in the order they are put.
		Map<String,Object> fieldAttributes = new LinkedHashMap<String, Object>();
		
		fieldAttributes.put("name", field.name);
		fieldAttributes.put("type", field.type);
		fieldAttributes.put("stored", true);
		fieldAttributes.put("indexed", true);
		fieldAttributes.put("multiValued", field.multiValued);
		
		// write field to schema via Schema API
		SchemaRequest.AddField addFieldUpdateSchemaRequest = new SchemaRequest.AddField(fieldAttributes);
		
		SchemaResponse.UpdateResponse addFieldResponse = addFieldUpdateSchemaRequest.process(m_httpSolrClient);
		
		m_log.debug("Write field to Schema: " + field.name + "  response code: " + addFieldResponse.getStatus());
	}
	
	private void addGeodatafyAttribute(GeodatafyDataType dataType, String name, String displayName, String solrType)
	{
		// The filter flag is never set here, so it stays false in the stored JSON.
		GeodatafyAttribute attribute = new GeodatafyAttribute();
		
		attribute.name = name;
		attribute.displayName = displayName;
		
		boolean isVisible = true;
		
		// id, datatype and Geometry are hidden and every other attribute is visible.
		if (name.equals("id") || name.equals("datatype") || name.equals("Geometry"))
			isVisible = false;
		
		attribute.visible = isVisible;
		attribute.solrType = solrType;

		dataType.attributes.add(attribute);
	}
	
	/**
	 * Reads back all datatype docs through their marker value datatype:"datatype".
	 */
	private Map<String, GeodatafyDataType> getDataTypesMap() throws SolrServerException, IOException
	{
		Map<String, GeodatafyDataType> datatypes = new HashMap<String, GeodatafyDataType>();

		SolrQuery parameters = new SolrQuery();

		parameters.set("q", "datatype:\"datatype\"");
		// Requests all matching rows in one query.
		parameters.setRows(Integer.MAX_VALUE);
		
		QueryResponse response = m_httpSolrClient.query(parameters);
		SolrDocumentList list = response.getResults();
		
		// TypeToken keeps the element type, which Gson needs to rebuild GeodatafyAttribute objects
		// from the stored JSON.
		Type attrListType = new TypeToken<ArrayList<GeodatafyAttribute>>(){}.getType();
		
		for (Iterator<SolrDocument> iterator = list.iterator(); iterator.hasNext(); ) {

			SolrDocument doc = iterator.next();
			
			GeodatafyDataType dataType = new GeodatafyDataType();
			dataType.name = (String)doc.getFieldValue("name");
			dataType.displayName = (String)doc.getFieldValue("displayName");
			// Unboxes the stored value, so a document without "visible" fails here; displayOrder
			// is not read back, and callers use only the map keys.
			dataType.visible = (Boolean)doc.getFieldValue("visible");
			dataType.attributes = m_gson.fromJson((String)doc.getFieldValue("attributes"), attrListType);
			datatypes.put(dataType.name, dataType);
		}		
		
		return datatypes;
	}
	
	private Map<String, SolrField> getSolrFieldMap() throws SolrServerException, IOException
	{
		// see if fields have been written or not
				// Defaults are asked for, so "stored" is listed also where the schema leaves it out.
				SchemaRequest.Fields fieldsSchemaRequest = new SchemaRequest.Fields(new ModifiableSolrParams().set("showDefaults", true));
				
				SchemaResponse.FieldsResponse response = fieldsSchemaRequest.process(m_httpSolrClient);

				
				List<Map<String,Object>> list = response.getFields();
				
				Map<String, SolrField> fieldMap = new HashMap<>();
				
				for (Map<String, Object> map : list)
				{
					
					{
						try {
							// Keeps only name, stored and type from the schema; indexed,
							// multiValued and required are filled with fixed values.
							SolrField solrField = new SolrField(true, false, 
									(String)map.get("name"), 
									false, 
									((Boolean)map.get("stored")).booleanValue(),
									(String)map.get("type"));
							
							fieldMap.put(solrField.name, solrField);
							


						} catch (Exception e)
						{
							// A field whose entries fail the casts, e.g. with no "stored" value,
							// is printed and left out of the map.
							System.out.println(e.getMessage());
							e.printStackTrace();
						}
						
						
					}
				}
				return fieldMap;
	}
	
	/**
	 * Derives each field name by removing "$" and whitespace, picks a Solr type by exact name
	 * match, and adds the field plus an attribute entry when a data type is given.
	 */
	private void addExplicitAttributes(String[] attributeNames, GeodatafyDataType dataType, HashMap<String, SolrField> fields)
	{

		for (String attrName : attributeNames)
		{
			String displayName = attrName.replace("$", "").replaceAll("\\s", "");
			String solrType = "string";
			
			if ("Geometry".equals(attrName))
				solrType = "location_rpt";
			else if ("LastModified".equals(attrName) || "CreateDate".equals(attrName))
				solrType = "pdate"; 
			else if ("displayOrder".equals(attrName) || "_version_".equals(attrName))
				solrType = "pint"; 
			else if ("visible".equals(attrName))
				solrType = "boolean"; 
			
			if (dataType != null)
				addGeodatafyAttribute(dataType, displayName, displayName, solrType);
						
			// Each name becomes an indexed, stored, single-valued field of the chosen type, and a
			// repeated name replaces the earlier entry.
			if (solrType.equals("string"))
				fields.put(displayName, new SolrField(true, false, displayName, false, true, solrType));
			else
				fields.put(displayName, new SolrField(true, false, displayName, false, true, solrType));
		}
	}
	
	/**
	 * Most OSP types give one field named after the attribute; quantities add a string "Unit"
	 * field, e.g. "Measured Depth" as DOUBLE_QUANTITY gives MeasuredDepth (pdouble) and
	 * MeasuredDepthUnit (string).
	 */
	private SolrField[] getSolrFields(Attribute attr)
	{

		
		SolrField[] fields = new SolrField[1];
		
		// Whitespace is removed, so "Total Depth" becomes "TotalDepth".
		String name = attr.getDisplayName().replaceAll("\\s", "");
		
		
		switch(attr.getOspType())
		{
			case SMALLINT:
			case INTEGER:
			case TINYINT:
				fields[0] = new SolrField(true, false, name, false, true, "pint");
				break;
			case FLOAT:
				fields[0] = new SolrField(true, false, name, false, true, "pfloat");
				break;
			case DOUBLE:
				fields[0] = new SolrField(true, false, name, false, true, "pdouble");
				break;
			case DATE:
			case TIMESTAMP:
				fields[0] = new SolrField(true, false, name, false, true, "pdate");
				break;
			case BOOLEAN:
				fields[0] = new SolrField(true, false, name, false, true, "boolean");
				break;
			case DOUBLE_QUANTITY:
				fields = new SolrField[2];
				fields[0] = new SolrField(true, false, name, false, true, "pdouble");
				fields[1] = new SolrField(true, false, name + "Unit", false, true, "string");
				break;
			case FLOAT_QUANTITY:
				fields = new SolrField[2];
				fields[0] = new SolrField(true, false, name, false, true, "pfloat");
				fields[1] = new SolrField(true, false, name + "Unit", false, true, "string");
				break;
			case FLOAT_QUANTITY_SERIES:
				fields = new SolrField[2];
				// A series is stored as a multi-valued pfloat field, the only multi-valued mapping
				// in this switch.
				fields[0] = new SolrField(false, true, name, false, true, "pfloat");
				fields[1] = new SolrField(true, false, name + "Unit", false, true, "string");
				break;
			case GEOMETRY:
				fields[0] = new SolrField(true, false, name, false, true, "location_rpt");
				break;
			case BULK_DATA:
				// Bulk data gives six fixed names that do not depend on the attribute, so every
				// bulk attribute maps to the same fields.
				fields = new SolrField[6];
				fields[0] = new SolrField(true, false, "ImagePathAbsolute", false, true, "string");
				fields[1] = new SolrField(true, false, "ImagePathRelative", false, true, "string");
				// special case for image boundaries - store each as pdouble
				fields[2] = new SolrField(true, false, "ImageXMin", false, true, "pdouble");
				fields[3] = new SolrField(true, false, "ImageYMin", false, true, "pdouble");
				fields[4] = new SolrField(true, false, "ImageXMax", false, true, "pdouble");
				fields[5] = new SolrField(true, false, "ImageYMax", false, true, "pdouble");

				break;
				
				// default cases
			default:
				// Any other OSP type falls back to a single string field.
				fields[0] = new SolrField(true, false, name, false, true, "string");
				break;
		}

		return fields;
	}
	
	/**
	 * Gson uses the field names here as JSON keys, e.g. "solrType", in the stored attributes text.
	 */
	class GeodatafyAttribute
	{
		String name;
		String displayName;
		boolean visible;
		boolean filter;
		String solrType;
	}
	
	class GeodatafyFilter
	{
		String field;
		String type;
	}
	
	class GeodatafyRelatedDataType
	{
		String dataType;
		String title;
		String relatedField;
		List<String> sourceFields = new ArrayList<String>();
	}
	
	/**
	 * visible defaults to false, and attributes keep the order they were added.
	 */
	class GeodatafyDataType
	{
		String name;
		String displayName;
		boolean visible;
		int displayOrder;
		
		List<GeodatafyAttribute> attributes = new ArrayList<>();
		List<GeodatafyFilter> filters = new ArrayList<>();
		List<GeodatafyRelatedDataType> relatedDataTypes = new ArrayList<>();
	}

	/**
	 * Flags are Boolean objects; only name, type and multiValued are sent when a field is written.
	 */
	class SolrField
	{
		/**
		 * The argument order is indexed, multiValued, name, required, stored, type, and the calls
		 * in this class depend on it.
		 */
		public SolrField(Boolean indexed, Boolean multiValued, String name, Boolean required, Boolean stored, String type)
		{
			this.indexed = indexed;
			this.multiValued=multiValued;
			this.name=name;
			this.required =required;
			this.stored=stored;
			this.type=type;
		}
		
		Boolean indexed;
		Boolean multiValued;
		String name;
		Boolean required;
		Boolean stored;
		String type;
		
	}
}
