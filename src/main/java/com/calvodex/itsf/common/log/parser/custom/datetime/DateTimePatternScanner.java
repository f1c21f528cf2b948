/*
 * Reads DateTimePatterns.xml from the conf/itsf folder under the server.home system property and
 * compiles date and time regular expressions from it. A visitor walks the DOM tree and first
 * collects named building-block regexes, each with its first plain group renamed by its name
 * prefix. Each DatePattern or TimePattern element then names a comma-separated list of those
 * blocks in its type attribute. formPattern joins the blocks with the list's connectors, wraps
 * them in a date or time group and files the compiled result under dateFormats or timeFormats. The
 * resulting map is read through getAvailablePatternList.
 */
package com.calvodex.itsf.common.log.parser.custom.datetime;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * DateTimePatternScanner, builds the date and time patterns from the
 * patterns set in XML DateTimePatterns.xml.
 * <p>
 * 
 */
public class DateTimePatternScanner {
	Document document;
 
	/**
	 * Maps dateFormats and timeFormats to lists of compiled NamedPatterns in XML order. A key
	 * exists only after formPattern has added a pattern for it, so the map stays empty if loading
	 * fails early.
	 */
	private Map patternList = new HashMap();

	private static final Logger LOGGER = Logger.getLogger(DateTimePatternScanner.class.getName());
	
	/**
	 * Matches the first ( not followed by ?, which is the open bracket of the first plain
	 * capturing group.
	 */
	private NamedPattern np = NamedPattern.compile("\\((?!\\?)");
	
	/**
	 * Any exception, including a regex that fails to compile in formPattern, ends loading here and
	 * is only logged. Patterns added before it stay in the map.
	 */
	public DateTimePatternScanner() {
		try {
			DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuild = CommonUtil.getSecurityDocumentBuilder();
			String fileName = System.getProperty("server.home") 
					+ File.separator + "conf" + File.separator + "itsf" + File.separator + "DateTimePatterns.xml";
			File fwRules = new File(fileName);
			try (InputStream is = new FileInputStream(fwRules)) {
				Document doc = dBuild.parse(is);
				init(doc);
			}
		} catch (Exception exp) {
			LOGGER.log(
					Level.INFO,
					"Exception occurred while initiating DateTimePattern.xml",
					exp);
		}
	}
	
	private void init(Document document){
		this.document = document;
		visitDocument();
	}
	
	/**
	 * Returns the field itself, so callers share and can change the same map.
	 */
	public Map getAvailablePatternList(){
		return this.patternList;
	}

	private void visitDocument() {
		Element element = document.getDocumentElement();
		if (element != null && element.getTagName().equals("DateTimePatterns")) {
			visitElement_DateTimePatterns(element);
		}
	}

	/**
	 * One name-to-regex map is shared by all children in document order, so Patterns must come
	 * before the lists that use its names. Otherwise the lookup in formPattern gives null, which
	 * StringBuilder appends as the text null.
	 */
	private void visitElement_DateTimePatterns(Element element) {
		Map<String, String> patternNameVsRegex = new HashMap<String, String>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;
				//Patterns
				if (nodeElement != null
						&& nodeElement.getTagName().equals("Patterns")) {
					visitElement_Patterns(nodeElement, patternNameVsRegex);
				}
				//DatePatternList
				if (nodeElement.getTagName().equals("DatePatternList")) {
					visitElement_DatePatternList(nodeElement, patternNameVsRegex);
				}
				//TimePatternList
				if (nodeElement.getTagName().equals("TimePatternList")) {
					visitElement_TimePatternList(nodeElement, patternNameVsRegex);
				}
				
				break;
			}
		}
	}

	private void visitElement_Patterns(Element element, Map patternNameVsRegex) {
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;
				if(nodeElement.getTagName().equals("Pattern")){
					visitElement_Pattern(nodeElement,patternNameVsRegex);
				}
				
				break;
			}
		}
	}

	/**
	 * Stores an entry as soon as both attributes have been read, in either order. When the regex
	 * has no plain group, appendNamedGroupName returns null, a warning is logged and the name is
	 * left out of the map.
	 */
	private void visitElement_Pattern(Element element, Map patternNameVsRegex) {
		String name = null;
		String regex = null;
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);

			if (attr.getName().equals("regex")) {
				regex = attr.getValue();
			}
			if (attr.getName().equals("name")) {
				name = attr.getValue();
			}

			if (name != null && regex != null) {
				// For name day1 and regex (\d{2}), the stored regex is (?<day>\d{2}).
				String groupName = getGroupNameBasedOnKey(name);
				regex = appendNamedGroupName(regex,  groupName);
				if (regex != null) {
					patternNameVsRegex.put(name, regex);
					name = null;
					regex = null;
				} else {
					LOGGER.info(" WARNING:::  DateTimeScanner Unable to process regex for :::::: " + name );
				}
			}
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;
				break;
			}
		}
	}
	private void visitElement_DatePatternList(Element element,  Map patternNameVsRegex) {
		// getAttribute returns an empty string, not null, when connectors is absent. The value is
		// used by every DatePattern under this list.
		String delimiters  = element.getAttribute("connectors");
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;
				if (nodeElement.getTagName().equals("DatePattern")) {
					visitElement_DatePattern(nodeElement, patternNameVsRegex, delimiters);
				}
				break;
			}
		}
	}
	
	private void visitElement_DatePattern(Element element, Map patternNameVsRegex, String delimiter) {
		String type = null;
		boolean isConnectorGreedy = false;
		boolean isUTCFormat = false;
		String keyInMap = "dateFormats";
		String namedPatternKeyName = "?<date>";
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (attr.getName().equals("connector")) {
				String tempVal = attr.getValue();
				isConnectorGreedy = "2".equals(tempVal);
			}
			if (attr.getName().equals("type")) {
				type = attr.getValue();
			}
			if (attr.getName().equals("isUTCFormat")) {
				isUTCFormat = Boolean.parseBoolean(attr.getValue());

			}
			// formPattern runs for each attribute visited after type has been read. Each such pass
			// adds a pattern built with the connector and isUTCFormat values read up to then.
			if (type != null) {
				formPattern(type, isConnectorGreedy, keyInMap, namedPatternKeyName, patternNameVsRegex, false, delimiter, isUTCFormat);
			}
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;
				break;
			}
		}
	}
	private void visitElement_TimePatternList(Element element, Map patternNameVsRegex) {
		String delimiter = element.getAttribute("connectors");
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;
				if (nodeElement.getTagName().equals("TimePattern")) {
					visitElement_TimePattern(nodeElement, patternNameVsRegex, delimiter);
				}
				break;
			}
		}
	}

	private void visitElement_TimePattern(Element element, Map patternNameVsRegex, String delimiter) {
		String type = null;
		String keyInMap = "timeFormats";
		String namedPatternKeyName = "?<time>";
		boolean isConnectorGreedy = false;
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if(attr.getName().equals("type")){
				type = attr.getValue();
			}
			if (attr.getName().equals("connector")) {
				String tempVal = attr.getValue();
				isConnectorGreedy = "2".equals(tempVal);
			}
			// As with dates, each attribute visited after type adds a pattern. Time patterns never
			// get the T suffix.
			if (type != null) {
				formPattern(type, isConnectorGreedy, keyInMap, namedPatternKeyName, patternNameVsRegex, true, delimiter);
			}
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element nodeElement = (Element) node;
				break;
			}
		}
	}


	/**
	 * Allows one optional whitespace character, or the start of the input, before the group;
	 * matched whitespace stays outside the date or time group.
	 */
	private String startPattern = "(?:\\s|^)?";
	
	private void formPattern(String type, boolean isConnectorGreedy, String keyInMap, String namedPatternKeyName, Map patternNameVsRegex, boolean isTimePattern, String delimiter) {
		formPattern(type, isConnectorGreedy, keyInMap, namedPatternKeyName, patternNameVsRegex, isTimePattern, delimiter, false);
	}
	
	/**
	 * For type day,month,year, connectors [-/] and a connector other than 2, the result is
	 * (?:\s|^)?(?<date>R1[-/]R2[-/]R3), where each R is the stored regex for that name. With
	 * connector 2, each [-/] becomes [-/]*.
	 */
	private void formPattern(String type, boolean isConnectorGreedy, String keyInMap, String namedPatternKeyName, Map patternNameVsRegex, boolean isTimePattern, String delimiter, boolean isUTCFormat) {
		String[] subPatterns = type.split(",");
		int size = subPatterns != null ? subPatterns.length : 0;
		StringBuilder sb = null;
		for (int i = 0; i < size; i++) {
			String tempVal = (String) subPatterns[i];
			String regex = (String) patternNameVsRegex.get(tempVal);
			if (sb == null) {
				sb = new StringBuilder();
				sb.append(startPattern);
				sb.append("(");
				sb.append(namedPatternKeyName);
				sb.append(regex);
			} else {
				// Falls back to \W only for null. An absent connectors attribute gives an empty
				// string, so the blocks are joined with nothing between them, and the * then
				// applies to the last atom of the previous block's regex.
				sb.append(delimiter == null ? "\\W" : delimiter);
				sb.append(isConnectorGreedy ? "*" : "");
				sb.append(regex);
			}
		}
		if (sb != null) {
			sb.append(")"); //final bracket
			// The T goes after the closing bracket, outside the date group. FormatIdentifier
			// checks for this ending to leave out the separator before the time.
			sb = isUTCFormat == true ? sb.append("T") : sb;
			NamedPattern np = NamedPattern.compile(sb.toString());
			List patterns = (List) patternList.get(keyInMap);
			if (patterns == null) {
				patterns = new ArrayList();
				patternList.put(keyInMap, patterns);
			}
			patterns.add(np);
		}
	}

	/**
	 * Names such as day1 or dayShort both become the group name day. Names without one of these
	 * four prefixes are used unchanged and must be valid group names.
	 */
	private String getGroupNameBasedOnKey(String key) {
		if (key.startsWith("day")) {
			return "day";
		} else if (key.startsWith("month")) {
			return "month";
		} else if (key.startsWith("year")) {
			return "year";
		} else if (key.startsWith("hour")) {
			return "hour";
		}
		return key;
	}

	/**
	 * Only the first plain group is renamed, and later groups stay unnamed. The result is null
	 * when the regex has no plain group.
	 */
	private String appendNamedGroupName(String regex, String groupName) {

		StringBuffer tempBuffer = null;
		NamedMatcher nm = np.matcher(regex);
		if (nm.find()) {
			tempBuffer = new StringBuffer();
			nm.appendReplacement(tempBuffer, "(?<"+groupName+">");
			nm.appendTail(tempBuffer);
			LOGGER.info(" Original String is ::::: " +regex + " Modified String is :::::::::: " +tempBuffer.toString());
		}

		return tempBuffer != null ? tempBuffer.toString() : null;
	
	}

}
