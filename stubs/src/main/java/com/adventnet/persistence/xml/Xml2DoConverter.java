/* Stand-in for the platform's data-file reader: XML rows (element = table, attribute = column) into a DataObject. */
package com.adventnet.persistence.xml;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Each element below the root whose name is a table gives a row of that table; its attributes are
 * the column values. An element nested in a row element is a row of a child table, and gets the
 * parent's key values for the columns the two tables share. A non-numeric value of a generated
 * column names the key to be generated (for example "Table:ID:1"); other columns that carry the
 * same name get that key.
 */
public final class Xml2DoConverter {

    private Xml2DoConverter() {
    }

    public static DataObject transform(String filePath) throws SAXException, IOException, DataAccessException {
        return transform(new File(filePath).toURI().toURL(), false, null);
    }

    public static DataObject transform(URL url, boolean validating) throws SAXException, IOException, DataAccessException {
        return transform(url, validating, null);
    }

    /**
     * patternVsValue gives values already generated for key names; those rows keep their keys. An
     * element that names no known table or column fails with a DataAccessException.
     */
    public static DataObject transform(URL url, boolean validating, Map patternVsValue) throws SAXException, IOException, DataAccessException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validating);
        Document doc;
        try (InputStream in = url.openStream()) {
            doc = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML parser", e);
        }
        try {
            Set<String> patterns = new HashSet<String>();
            collectPatterns(doc.getDocumentElement(), patterns);
            Map<String, UniqueValueHolder> holders = new HashMap<String, UniqueValueHolder>();
            WritableDataObject dataObject = new WritableDataObject();
            for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    addRows((Element) node, null, dataObject, patterns, holders, patternVsValue);
                }
            }
            return dataObject;
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage() + " in " + url, e);
        }
    }

    private static TableDefinition definition(String tableName) throws MetaDataException {
        return MetaDataUtil.getTableDefinitionByName(tableName);
    }

    private static void collectPatterns(Element element, Set<String> patterns) throws MetaDataException {
        TableDefinition td = definition(element.getTagName());
        if (td != null) {
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                ColumnDefinition cd = td.getColumnDefinitionByName(attr.getNodeName());
                if (cd != null && cd.getUniqueValueGeneration() != null && !attr.getNodeValue().matches("-?\\d+")) {
                    patterns.add(attr.getNodeValue());
                }
            }
        }
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                collectPatterns((Element) node, patterns);
            }
        }
    }

    private static void addRows(Element element, Row parent, WritableDataObject dataObject, Set<String> patterns,
            Map<String, UniqueValueHolder> holders, Map patternVsValue) throws MetaDataException, DataAccessException {
        TableDefinition td = definition(element.getTagName());
        if (td == null) {
            throw new MetaDataException("Unknown table " + element.getTagName() + " in data file");
        }
        Row row = new Row(element.getTagName());
        if (parent != null) {
            for (String column : td.getColumnNames()) {
                if (parent.getColumns().contains(column) && parent.get(column) != null && row.get(column) == null) {
                    row.set(column, parent.get(column));
                }
            }
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attr = attributes.item(i);
            ColumnDefinition cd = td.getColumnDefinitionByName(attr.getNodeName());
            if (cd == null) {
                throw new MetaDataException("Unknown column " + attr.getNodeName() + " of table " + element.getTagName());
            }
            String text = attr.getNodeValue();
            Object value;
            if (patterns.contains(text)) {
                UniqueValueHolder holder = holders.get(text);
                if (holder == null) {
                    holder = new UniqueValueHolder(element.getTagName(), cd.getColumnName(), text);
                    if (patternVsValue != null && patternVsValue.get(text) != null) {
                        holder.setValue(patternVsValue.get(text));
                    }
                    holders.put(text, holder);
                }
                value = holder.getValue() != null ? holder.getValue() : holder;
            } else {
                value = MetaDataUtil.convert(text, cd.getDataType());
            }
            row.set(cd.getColumnName(), value);
        }
        dataObject.addRow(row);
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                addRows((Element) node, row, dataObject, patterns, holders, patternVsValue);
            }
        }
    }

    /** The values generated for the key names of the data file, from the UVHValues table. */
    public static Map getPatternVsValue(Long fileId) throws DataAccessException {
        Map<String, Object> result = new HashMap<String, Object>();
        Connection con = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("SELECT PATTERN, GENVALUES FROM UVHValues WHERE FILEID = ?");
            try {
                ps.setObject(1, fileId);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.put(rs.getString(1), rs.getObject(2));
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e, "UVHValues");
        } finally {
            RelationalAPI.close(con);
        }
        return result;
    }
}
