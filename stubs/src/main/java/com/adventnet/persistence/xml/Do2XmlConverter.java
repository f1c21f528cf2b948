/* Stand-in for the platform's data-file writer: a DataObject as XML rows (element = table, attribute = column). */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class Do2XmlConverter {

    private Do2XmlConverter() {
    }

    /** The rows under a root element of the given name; with skipNulls, empty columns are left out. */
    public static Element getXmlFromDO(DataObject dataObject, String rootName, boolean skipNulls) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        for (Object table : dataObject.getTableNames()) {
            for (Iterator it = dataObject.getRows((String) table); it.hasNext();) {
                Row row = (Row) it.next();
                Element element = doc.createElement(row.getTableName());
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value != null || !skipNulls) {
                        element.setAttribute((String) column, value == null ? "" : value.toString());
                    }
                }
                root.appendChild(element);
            }
        }
        return root;
    }

    public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean skipNulls) throws Exception {
        Element root = getXmlFromDO(dataObject, rootName, skipNulls);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(out));
    }
}
