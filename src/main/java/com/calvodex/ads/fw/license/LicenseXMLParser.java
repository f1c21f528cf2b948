package com.calvodex.ads.fw.license;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a licence file. The root holds one Component element per licensed product, named by its
 * Name attribute, with ProductType, LicenseType and ProductCategory attributes. Each child element
 * of a component is a section (for example LicenseDetails or SupportType) whose attributes, and
 * Property children with Name and Value, are its properties. Reading a file checks nothing about
 * its validity: that is LicenseManager.isValidateLicense.
 */
public class LicenseXMLParser {

	private static final String COMPONENT = "Component";

	private final Document document;

	public LicenseXMLParser(String licenseFilePath) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		this.document = builder.parse(new File(licenseFilePath));
	}

	private List<Element> getComponents() {
		List<Element> components = new ArrayList<>();
		NodeList nodes = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && COMPONENT.equals(node.getNodeName())) {
				components.add((Element) node);
			}
		}
		return components;
	}

	private Element getComponent(String componentName) {
		for (Element component : getComponents()) {
			if (component.getAttribute("Name").equals(componentName)) {
				return component;
			}
		}
		return null;
	}

	/**
	 * The names of the licence's components, in document order.
	 */
	public JSONArray getAllComponentNames() {
		JSONArray names = new JSONArray();
		for (Element component : getComponents()) {
			names.put(component.getAttribute("Name"));
		}
		return names;
	}

	public boolean isComponentPresent(String componentName) {
		return getComponent(componentName) != null;
	}

	private String getComponentAttribute(String componentName, String attribute) {
		Element component = getComponent(componentName);
		if (component == null || !component.hasAttribute(attribute)) {
			return null;
		}
		return component.getAttribute(attribute);
	}

	public String getProductType(String componentName) {
		return getComponentAttribute(componentName, "ProductType");
	}

	public String getLicenseType(String componentName) {
		return getComponentAttribute(componentName, "LicenseType");
	}

	public String getProductCategory(String componentName) {
		return getComponentAttribute(componentName, "ProductCategory");
	}

	/**
	 * The component's attributes and the properties of its LicenseDetails section at the top
	 * level, and every section under COMPONENT_DETAILS. An absent component gives an empty object.
	 */
	public JSONObject getLicenseDetails(String componentName) {
		JSONObject details = new JSONObject();
		Element component = getComponent(componentName);
		if (component == null) {
			return details;
		}
		putAttributes(component, details);
		JSONObject sections = getSections(component);
		if (sections.has("LicenseDetails")) {
			JSONObject licenseDetails = sections.getJSONObject("LicenseDetails");
			for (String key : licenseDetails.keySet()) {
				details.put(key, licenseDetails.get(key));
			}
		}
		details.put("COMPONENT_DETAILS", sections);
		return details;
	}

	/**
	 * Section name to its properties.
	 */
	static JSONObject getSections(Element component) {
		JSONObject sections = new JSONObject();
		NodeList children = component.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element section = (Element) node;
			JSONObject properties = new JSONObject();
			putAttributes(section, properties);
			NodeList propertyNodes = section.getElementsByTagName("Property");
			for (int j = 0; j < propertyNodes.getLength(); j++) {
				Element property = (Element) propertyNodes.item(j);
				properties.put(property.getAttribute("Name"), property.getAttribute("Value"));
			}
			sections.put(section.getNodeName(), properties);
		}
		return sections;
	}

	private static void putAttributes(Element element, JSONObject target) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			target.put(attribute.getNodeName(), attribute.getNodeValue());
		}
	}

	/**
	 * A licence document holding only this component, with the root's attributes; null when the
	 * component is absent.
	 */
	public String getComponentLicense(String componentName) throws Exception {
		Element component = getComponent(componentName);
		if (component == null) {
			return null;
		}
		Document single = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) single.importNode(document.getDocumentElement(), false);
		single.appendChild(root);
		root.appendChild(single.importNode(component, true));
		return toText(single);
	}

	public void removeComponentLicense(String componentName) {
		Element component = getComponent(componentName);
		if (component != null) {
			component.getParentNode().removeChild(component);
		}
	}

	/**
	 * The licence as it now stands, after any removals.
	 */
	public String getLicense() throws Exception {
		return toText(document);
	}

	private static String toText(Document doc) throws Exception {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
