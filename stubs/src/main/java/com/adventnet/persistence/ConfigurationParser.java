/* Stand-in for the platform's persistence configuration file reader and writer: <configuration name=".." value=".."/> entries. */
package com.adventnet.persistence;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A configuration file is an XML document whose configuration elements each carry a name and a
 * value attribute; nested property elements (name, value) give a configuration's properties.
 */
public class ConfigurationParser {

    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final Map<String, Properties> properties = new LinkedHashMap<String, Properties>();

    public ConfigurationParser(String filePath) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList list = doc.getElementsByTagName("configuration");
        for (int i = 0; i < list.getLength(); i++) {
            Element conf = (Element) list.item(i);
            String name = conf.getAttribute("name");
            values.put(name, conf.getAttribute("value"));
            NodeList props = conf.getElementsByTagName("property");
            if (props.getLength() > 0) {
                Properties p = new Properties();
                for (int j = 0; j < props.getLength(); j++) {
                    Element prop = (Element) props.item(j);
                    p.setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
                }
                properties.put(name, p);
            }
        }
    }

    public String getConfigurationValue(String name) {
        return values.get(name);
    }

    public Properties getConfigurationProps(String name) {
        return properties.get(name);
    }

    Map<String, String> getConfigurationValues() {
        return values;
    }

    Map<String, Properties> getConfigurationProperties() {
        return properties;
    }

    /**
     * Sets the values (and properties) in the extended configuration file, removes the names
     * listed, and keeps all other entries. A null file path means the default extended file.
     */
    public static void writeExtendedPersistenceConfFile(Map<String, String> nameVsValue, Map<String, Properties> nameVsProperties,
            List<String> namesToRemove, String filePath) throws Exception {
        String path = filePath != null ? filePath : PersistenceInitializer.getExtendedConfFilePath();
        ConfigurationParser current = new ConfigurationParser(path);
        Map<String, String> merged = new LinkedHashMap<String, String>(current.values);
        Map<String, Properties> mergedProps = new LinkedHashMap<String, Properties>(current.properties);
        if (nameVsValue != null) {
            merged.putAll(nameVsValue);
        }
        if (nameVsProperties != null) {
            for (String name : nameVsProperties.keySet()) {
                if (!merged.containsKey(name)) {
                    merged.put(name, "");
                }
            }
            mergedProps.putAll(nameVsProperties);
        }
        if (namesToRemove != null) {
            for (String name : namesToRemove) {
                merged.remove(name);
                mergedProps.remove(name);
            }
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("configurations");
        doc.appendChild(root);
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            Element conf = doc.createElement("configuration");
            conf.setAttribute("name", entry.getKey());
            conf.setAttribute("value", entry.getValue() == null ? "" : entry.getValue());
            Properties props = mergedProps.get(entry.getKey());
            if (props != null) {
                for (String key : props.stringPropertyNames()) {
                    Element prop = doc.createElement("property");
                    prop.setAttribute("name", key);
                    prop.setAttribute("value", props.getProperty(key));
                    conf.appendChild(prop);
                }
            }
            root.appendChild(conf);
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }
}
