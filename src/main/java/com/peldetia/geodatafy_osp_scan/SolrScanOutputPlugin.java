/*
 * Receives the scan's callbacks and turns them into Solr documents sent through one
 * HttpSolrClient. initialize builds that client from the configuration and writes the schema
 * fields through SolrCoreManager before any item arrives. startDataSource stores the data source
 * and connection that write, writeExtent and the id helpers read afterwards, so it has to be
 * called before them for each source. write builds the item documents a batch at a time and lets
 * RelatedEntityQuery fill the related names in before sending. A commit is issued only in close,
 * which also shuts the client.
 */
package com.peldetia.geodatafy_osp_scan;

import com.openspirit.OspTypes;
import com.openspirit.data.DataKey;
import com.openspirit.data.OspConnection;
import com.openspirit.data.Quantity;
import com.tibco.openspirit.api.modelview.Attribute;
import com.tibco.openspirit.api.modelview.EntityView;
import com.tibco.openspirit.api.modelview.ModelView;
import com.tibco.openspirit.jobs.api.DataSource;
import com.tibco.openspirit.scan.plugin.output.CustomOutput;
import com.tibco.openspirit.scan.plugin.output.Logger;
import com.tibco.openspirit.scan.plugin.output.OutputException;
import com.tibco.openspirit.scan.plugin.output.ScanItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * The custom output of the scan job: indexes every scanned item into the Solr core that the
 * configuration names, one document per item, after writing the schema fields and datatype docs.
 */
public class SolrScanOutputPlugin implements CustomOutput {

	/**
	 * Set in initialize; its warn and info calls report image errors and the schema status.
	 */
	private Logger m_log;
	private HttpSolrClient m_httpSolrClient;
	/**
	 * Number of items per Solr add in write, which advances its loop by this value, so it has to
	 * be at least 1.
	 */
	private int m_batchSize;
	private boolean m_organizeByProject;
	private String m_imageDirectory;
	private String m_imageFormat;
	/**
	 * Replaced at each startDataSource; the project name, the source path and the source fields
	 * are all read from it.
	 */
	private DataSource m_dataSource;
	/**
	 * Handed to each RelatedEntityQuery, so related names are read from the source that
	 * startDataSource named last.
	 */
	private OspConnection m_connection;

	public SolrScanOutputPlugin()
	{
	}

	public void initialize(Properties configuration, ModelView modelView, Logger log) throws OutputException
	{
		m_log = log;
		String url = "http://" + configuration.getProperty("SOLR_HOST") + ":" + configuration.getProperty("SOLR_PORT")
				+ "/solr/" + configuration.getProperty("SOLR_CORE_NAME");
		m_httpSolrClient = new HttpSolrClient.Builder(url).build();
		// Outside the try, so a missing or non-numeric SCAN_BATCH_SIZE ends initialize with a
		// NumberFormatException rather than an OutputException.
		m_batchSize = Integer.parseInt(configuration.getProperty("SCAN_BATCH_SIZE"));
		// parseBoolean gives false for null or any text but "true" in any case, so an absent
		// setting writes images without a project folder.
		m_organizeByProject = Boolean.parseBoolean(configuration.getProperty("ORGANIZE_BY_PROJECT"));
		m_imageDirectory = configuration.getProperty("IMAGE_DIRECTORY");
		m_imageFormat = configuration.getProperty("IMAGE_FORMAT");

		// Filled by writeFieldsToSchema and logged only when the schema step succeeds.
		StringBuffer status = new StringBuffer();
		try {
			new SolrCoreManager(m_httpSolrClient, log).writeFieldsToSchema(modelView, status);
		} catch (Exception e) {
			// The scan sees only the exception's message text.
			throw new OutputException(e.getMessage());
		}
		m_log.info(status.toString());
	}

	public void startDataSource(DataSource source, OspConnection connection) throws OutputException
	{
		m_dataSource = source;
		m_connection = connection;

		SolrInputDocument doc = new SolrInputDocument();
		// The id joins type, source and project; for type WellStore, source North and project
		// Alpha it is Project_WellStore_North_Alpha, so starting the same source again sends the
		// same id.
		doc.addField("id", "Project_" + getSourcePath());
		doc.addField("datatype", "Project");
		doc.addField("Name", getProjectName());
		addSourceFields(doc);
		add(doc);
	}

	/**
	 * Sends the items in batches; a DataKeyArray attribute gets the names of its related items,
	 * comma separated, from one query per attribute.
	 */
	public void write(EntityView entityView, List<ScanItem> items) throws OutputException
	{
		// One query per DataKeyArray attribute, built once for all batches and closed in the
		// finally block whether or not the writes succeed.
		ArrayList<RelatedEntityQuery> queries = new ArrayList<RelatedEntityQuery>();
		try {
			for (Attribute attribute : entityView.getAttributes()) {
				if (OspTypes.DATAKEY_ARRAY.equals(attribute.getOspType())) {
					queries.add(new RelatedEntityQuery(m_log, m_connection, entityView, attribute, "Name"));
				}
			}
			// With 5 items and a batch size of 2 the batches are items 0 to 1, 2 to 3 and then
			// item 4 alone, since the end is capped at the list size.
			for (int start = 0; start < items.size(); start += m_batchSize) {
				List<ScanItem> batch = items.subList(start, Math.min(items.size(), start + m_batchSize));
				// Keyed by the DataKey text, which is also the document id, so a related query can
				// find the document of each parent key; two items with the same key in one batch
				// leave only the later document.
				HashMap<String, SolrInputDocument> docs = new HashMap<String, SolrInputDocument>();
				DataKey[] keys = new DataKey[batch.size()];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = batch.get(i).getDataKey();
					docs.put(keys[i].toString(), createDocument(entityView, batch.get(i)));
				}
				// Each query first takes this batch's keys and then writes its values into the
				// matching documents, so this has to finish before the batch is sent.
				for (RelatedEntityQuery query : queries) {
					query.addDataKeys(keys);
					query.getRelatedEntityValues(docs);
				}
				m_httpSolrClient.add(docs.values());
			}
		} catch (OutputException e) {
			// Passed on unchanged, so it is not wrapped a second time by the general catch below.
			throw e;
		} catch (Exception e) {
			throw new OutputException("Error writing the " + entityView.getDisplayName() + " items to Solr: " + e.getMessage());
		} finally {
			for (RelatedEntityQuery query : queries) {
				query.close();
			}
		}
	}

	public void writeExtent(String extentType, String geometry) throws OutputException
	{
		Date now = new Date();
		SolrInputDocument doc = new SolrInputDocument();
		// With extent type AllData on the North source of WellStore, project Alpha, the id is
		// DataExtent_AllData_WellStore_North_Alpha, one document per extent type and source.
		doc.addField("id", "DataExtent_" + extentType + "_" + getSourcePath());
		doc.addField("datatype", "DataExtent");
		doc.addField("ExtentType", extentType);
		doc.addField("Geometry", geometry);
		doc.addField("Project", getProjectName());
		addSourceFields(doc);
		// Both dates take the same instant.
		doc.addField(Constants.CREATEDDATE, now);
		doc.addField(Constants.LASTMODIFIED, now);
		add(doc);
	}

	public void close() throws OutputException
	{
		try {
			// The commit comes first so that everything added during the scan is committed before
			// the client is closed; a failure in either step becomes an OutputException.
			m_httpSolrClient.commit();
			m_httpSolrClient.close();
		} catch (Exception e) {
			throw new OutputException("Error committing to Solr: " + e.getMessage());
		}
	}

	private SolrInputDocument createDocument(EntityView entityView, ScanItem item)
	{
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", item.getDataKey().toString());
		doc.addField("datatype", entityView.getDisplayName());
		doc.addField("Last_Indexed_DateTime", new Date());

		for (Attribute attribute : entityView.getAttributes()) {
			Object value = item.getValue(attribute);
			// Field names are the display names without whitespace, as SolrCoreManager writes them.
			String name = attribute.getDisplayName().replaceAll("\\s", "");
			// A null value adds no field at all, not an empty one.
			if (value == null) {
				continue;
			}
			// An image value is written to a file and only its paths are indexed; the image itself
			// never becomes a field.
			if (ImageWriter.isImageAttribute(attribute) && ImageWriter.isImageValue(value)) {
				writeImage(entityView, item, value, doc);
				continue;
			}
			switch (attribute.getOspType()) {
				case DOUBLE_QUANTITY:
				case FLOAT_QUANTITY:
				case FLOAT_QUANTITY_SERIES:
					Quantity quantity = (Quantity) value;
					// A series adds one value per element under the same name, so Gamma with 45.5,
					// 60.25 and 80.0 becomes a three-valued field, and its unit goes to GammaUnit.
					if (quantity.getValue() instanceof float[]) {
						for (float seriesValue : (float[]) quantity.getValue()) {
							doc.addField(name, seriesValue);
						}
					} else {
						doc.addField(name, quantity.getValue());
					}
					doc.addField(name + "Unit", quantity.getUnit());
					break;
				case GEOMETRY:
				case DATAKEY:
					// Stored as text, for example a point geometry as POINT (5.1 60.2).
					doc.addField(name, value.toString());
					break;
				case DATAKEY_ARRAY:
				case BULK_DATA:
					// related values come from RelatedEntityQuery; bulk data is not indexed
					break;
				default:
					// Other values go in as their Java objects, such as a Boolean or a Date.
					doc.addField(name, value);
					break;
			}
		}
		return doc;
	}

	private void writeImage(EntityView entityView, ScanItem item, Object image, SolrInputDocument doc)
	{
		// Looked up by attribute name, not display name; when there is no name value the file is
		// named after the DataKey text.
		Object imageName = getValue(entityView, item, ImageWriter.IMAGE_NAME_ATTR);
		Object imageMetadata = getValue(entityView, item, ImageWriter.IMAGE_METADATA_ATTR);
		StringBuffer absolutePath = new StringBuffer();
		StringBuffer relativePath = new StringBuffer();
		StringBuffer errors = new StringBuffer();

		if (ImageWriter.writeImageToFile(image, m_imageDirectory, m_organizeByProject ? getProjectName() : null,
				imageName == null ? item.getDataKey().toString() : imageName.toString(), m_imageFormat,
				imageMetadata == null ? null : imageMetadata.toString(), absolutePath, relativePath, errors)) {
			// The path fields are added only when the file was written, but any collected errors
			// are logged in either case.
			doc.addField(ImageWriter.ABSOLUTE_IMAGE_PATH, absolutePath.toString());
			doc.addField(ImageWriter.RELATIVE_IMAGE_PATH, relativePath.toString());
		}
		if (errors.length() > 0) {
			m_log.warn(errors.toString(), null);
		}
	}

	/**
	 * Returns the first attribute whose name matches; null means either that no attribute has that
	 * name or that the item's value is null.
	 */
	private static Object getValue(EntityView entityView, ScanItem item, String attributeName)
	{
		for (Attribute attribute : entityView.getAttributes()) {
			if (attributeName.equals(attribute.getAttributeName())) {
				return item.getValue(attribute);
			}
		}
		return null;
	}

	/**
	 * The project's name, or the data source's for a type without projects.
	 */
	private String getProjectName()
	{
		String project = m_dataSource.getProjectName();
		return project == null ? m_dataSource.getDataSourceName() : project;
	}

	private String getSourcePath()
	{
		// For type MapStore and data source Maps, which has no project, the project name falls
		// back to Maps, giving MapStore_Maps_Maps.
		return m_dataSource.getDataSourceTypeName() + "_" + m_dataSource.getDataSourceName() + "_" + getProjectName();
	}

	private void addSourceFields(SolrInputDocument doc)
	{
		doc.addField("DataSource", m_dataSource.getDataSourceName());
		doc.addField("DataSourceTypeName", m_dataSource.getDataSourceTypeName());
		doc.addField("DataSourceTypeVersion", m_dataSource.getDataSourceTypeVersion());
	}

	private void add(SolrInputDocument doc) throws OutputException
	{
		try {
			m_httpSolrClient.add(doc);
		} catch (Exception e) {
			// The message names the document's datatype field, such as Project or DataExtent.
			throw new OutputException("Error writing the " + doc.getFieldValue("datatype") + " document to Solr: " + e.getMessage());
		}
	}
}
