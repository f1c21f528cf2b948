/*
 * Plain holder for one XML node's name, its optional parent element name, which stays null until
 * set, and the field details gathered for that node.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser.data;

import java.util.ArrayList;

/**
 * Holds Node Details
 */
public class XMLNodeDetails {

	private String nodeName;

	private String parentElement = null;

	private ArrayList<XMLFieldDetails> xmlFieldDetails = new ArrayList();

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getParentElement() {
		return parentElement;
	}

	public void setParentElement(String parentElement) {
		this.parentElement = parentElement;
	}

	public ArrayList<XMLFieldDetails> getXmlFieldDetails() {
		return xmlFieldDetails;
	}

	/**
	 * Appends rather than replaces, so each call adds one more field, and the getter returns this
	 * same live list.
	 */
	public void setXmlFieldDetails(XMLFieldDetails xmlFieldDetails) {
		this.xmlFieldDetails.add(xmlFieldDetails);
	}

}
