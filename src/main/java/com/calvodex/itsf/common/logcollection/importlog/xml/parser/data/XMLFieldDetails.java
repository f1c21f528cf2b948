package com.calvodex.itsf.common.logcollection.importlog.xml.parser.data;

import com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.data.XMLFieldTransformParams;

/**
 * One field taken from an XML node: the attribute that identifies it, the index field it is
 * stored as, and the transform applied to its value.
 */
public class XMLFieldDetails {

	private String attributeName;

	private String attributeValue;

	/**
	 * True when the value is the node's text rather than an attribute.
	 */
	private boolean character;

	private String indexFieldName;

	/**
	 * Null when the value is stored as read.
	 */
	private XMLFieldTransformParams transformDetails;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public boolean isCharacter() {
		return character;
	}

	/**
	 * A null flag counts as false.
	 */
	public void setCharacter(Boolean character) {
		this.character = Boolean.TRUE.equals(character);
	}

	public String getIndexFieldName() {
		return indexFieldName;
	}

	public void setIndexFieldName(String indexFieldName) {
		this.indexFieldName = indexFieldName;
	}

	public XMLFieldTransformParams getTransformDetails() {
		return transformDetails;
	}

	public void setTransformDetails(XMLFieldTransformParams transformDetails) {
		this.transformDetails = transformDetails;
	}
}
