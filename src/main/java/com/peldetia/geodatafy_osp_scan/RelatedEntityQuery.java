/*
 * Gathers data keys in batches, runs one prepared query against the entity reached through a
 * DataKeyArray foreign-key attribute, joins the returned values per key and adds them as a field
 * on the matching Solr documents. The constructor resolves the related entity and its key
 * attribute and prepares the SQL once. Callers then call addDataKeys and getRelatedEntityValues,
 * repeating as needed, and close at the end. The key list and value map are the state shared
 * between these calls, and both are cleared after each run.
 */
package com.peldetia.geodatafy_osp_scan;

import com.openspirit.OspTypes;
import com.openspirit.data.DataKey;
import com.openspirit.data.OspConnection;
import com.openspirit.data.OspPreparedStatement;
import com.openspirit.data.OspResultSet;
import com.openspirit.data.OspSQLException;
import com.openspirit.metamodel.AttributeDefinition;
import com.openspirit.metamodel.EntityDefinition;
import com.openspirit.metamodel.EntityKey;
import com.openspirit.metamodel.Relationship;
import com.tibco.openspirit.api.modelview.Attribute;
import com.tibco.openspirit.api.modelview.EntityView;
import com.tibco.openspirit.scan.plugin.output.Logger;
import com.tibco.openspirit.scan.plugin.output.OutputException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;

public class RelatedEntityQuery {

    private final Logger m_log;
    private final OspConnection m_connection;
    private final EntityView m_entityView;
    private final Attribute m_foreignKeyAttribute;
    private final String m_valueAttribute;
    private final OspPreparedStatement m_statement;
    /**
     * Keys build up across addDataKeys calls until the next executeQuery, whose finally block
     * clears them even when the query fails.
     */
    private final ArrayList<DataKey> m_keys = new ArrayList<DataKey>();
    /**
     * Maps the string in result column 1 to the comma-joined strings from column 2; these keys
     * must equal the keys of the docs map for values to land.
     */
    private final HashMap<String,StringBuilder> m_valueMap = new HashMap<String,StringBuilder>();

    public RelatedEntityQuery(Logger log, OspConnection c, EntityView entityView, Attribute foreignKeyAttr, String valueAttribute) throws Exception {
        m_log = log;
        m_connection = c;
        m_entityView = entityView;
        m_foreignKeyAttribute = foreignKeyAttr;
        m_valueAttribute = valueAttribute;

        // Construction fails with OutputException unless the attribute is DATAKEY_ARRAY and
        // resolves to exactly one foreign key that matches a relationship.
        m_statement = constructQuery();
    }

    public void addDataKeys(DataKey[] keys) {
        m_keys.addAll(Arrays.asList(keys));
    }

    /**
     * Get any related entity values based on the data key added to this query.
     * Handles the case for multiple related entities, which comma separates
     * the related entity values.
     *
     * @param docs Input documents to add the related entity values to.
     */
    public void getRelatedEntityValues(HashMap<String,SolrInputDocument> docs) {
        // Values whose key has no document are only logged at debug and dropped; the map is
        // cleared afterwards so a later call cannot add them again.
        executeQuery();
        for (Map.Entry<String,StringBuilder> entry : m_valueMap.entrySet()) {
            SolrInputDocument doc = docs.get(entry.getKey());
            if (doc == null) {
                String msg = String.format("Warning, unable to find index document for data key %s in order to add the %s entity's %s attribute", entry.getKey(), m_entityView.getDisplayName(), m_foreignKeyAttribute.getDisplayName());
                m_log.debug(msg);
            }
            else {
                // The field is named after the foreign-key attribute's display name, not after the
                // value attribute.
                doc.addField(m_foreignKeyAttribute.getDisplayName(), entry.getValue().toString());
            }
        }
        m_valueMap.clear();
    }

    public void close() {
        m_keys.clear();
        m_valueMap.clear();
        try {
            m_statement.close();
        }
        catch (SQLException e) {
            //Perform no operation.
        }
    }

    private void executeQuery() {
        OspResultSet rs = null;
        // Cleared first so results from an earlier run never leak in; with no keys the map stays
        // empty and the caller adds nothing.
        m_valueMap.clear();
        if (m_keys.size() > 0) {
            try {
                // The whole key list is bound as one array to the single placeholder in the IN
                // clause, so one round trip serves the batch.
                m_statement.setDataKeyArray(1, m_keys.toArray(new DataKey[m_keys.size()]));
                rs = m_statement.executeOspQuery();
                while (rs.next()) {
                    String parentKey = rs.getString(1);
                    String value = rs.getString(2);
                    StringBuilder values = m_valueMap.get(parentKey);
                    if (values == null) {
                        // A null value becomes the text "null" here and in append; rows (K1,"A"),
                        // (K1,"B"), (K2,null) give K1 → "A,B" and K2 → "null".
                        values = new StringBuilder(String.valueOf(value));
                        m_valueMap.put(parentKey, values);
                    }
                    else {
                        values.append(',');
                        values.append(value);
                    }
                }
            }
            catch (Exception e) {
                // Any failure is logged as a warning and swallowed; rows read before the failure
                // stay in the map and are still added.
                String msg = String.format("Warning, unable to execute the query for the related %s entity's %s attribute",
                        m_entityView.getDisplayName(), m_foreignKeyAttribute.getDisplayName());
                m_log.warn(msg, e);
            }
            finally {
                if (rs != null) {
                    try {
                        rs.close();
                    }
                    catch (SQLException e) {
                        //Operation takes no action if we cannot close the result set.
                    }
                }
                m_keys.clear();
            }
        }
    }

    private OspPreparedStatement constructQuery() throws OutputException, OspSQLException {
        EntityDefinition relatedEntity = getRelatedEntity();
        AttributeDefinition keyAttribute = getInverseRelationshipAttribute(relatedEntity);
        // With key attribute Ref, value attribute Name and related entity Item, this builds
        // "SELECT Ref, Name FROM Item WHERE PrimaryKey$ in (?)".
        String sql = new StringBuilder("SELECT ")
            .append(keyAttribute.getName())
            .append(", ")
            .append(m_valueAttribute)
            .append(" FROM ")
            .append(relatedEntity.getName())
            .append(" WHERE PrimaryKey$ in (?)").toString();

        m_log.debug(sql);

        return m_connection.prepareOspStatement(sql, null);
    }

    private EntityDefinition getRelatedEntity() throws OutputException {
        if (!OspTypes.DATAKEY_ARRAY.equals(m_foreignKeyAttribute.getOspType())) {
            String msg = String.format("Error, the %s entity's %s attribute is not type DataKeyArray", m_entityView.getDisplayName(), m_foreignKeyAttribute.getDisplayName());
            throw new OutputException(msg);
        }

        EntityKey[] foreignKeys = m_entityView.getEntityDefinition().getForeignKeys(m_foreignKeyAttribute.getAttributeDefinition());
        // A null key array, an empty one, or one with several keys all end in the error below;
        // relationships are scanned in order and the first match on either side wins.
        if ((foreignKeys != null) && (foreignKeys.length == 1)) {
            for (Relationship r : m_entityView.getEntityDefinition().getRelationships()) {
                if (foreignKeys[0].equals(r.getSourceEntityKey())) {
                    return r.getTargetEntity();
                }
                else if (foreignKeys[0].equals(r.getTargetEntityKey())) {
                    // The key is on the target side, so the related entity is the source.
                    return r.getSourceEntity();
                }
            }

            String msg = String.format("Error, the %s entity's %s foreign key attribute is not valid", m_entityView.getDisplayName(), m_foreignKeyAttribute.getDisplayName());
            throw new OutputException(msg);
        }

        String msg = String.format("Error, the %s entity's %s foreign key attribute is not valid", m_entityView.getDisplayName(), m_foreignKeyAttribute.getDisplayName());
        throw new OutputException(msg);
    }

    private AttributeDefinition getInverseRelationshipAttribute(EntityDefinition relatedEntity) {
        Relationship r = relatedEntity.getNaturalRelationship(m_entityView.getEntityDefinition());
        // Takes the first attribute of the related entity's own side of the natural relationship,
        // so only the first attribute of a composite key is selected.
        if (relatedEntity.equals(r.getSourceEntity())) {
            return r.getSourceEntityKey().getAttributes()[0];
        }
        return r.getTargetEntityKey().getAttributes()[0];
    }
}
