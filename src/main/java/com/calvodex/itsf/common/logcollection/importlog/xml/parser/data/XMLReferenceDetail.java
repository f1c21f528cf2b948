/*
 * Pairs a lookup field name with a sub-format id as one reference node entry, with a plain getter
 * and setter for each and no checks.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser.data;

/**
 * Saves reference node details
 */
public class XMLReferenceDetail {

	private String lookupField;

	private Long subFormatId;

	public String getLookupField() {
		return lookupField;
	}

	public void setLookupField(String lookUpField) {
		this.lookupField = lookUpField;
	}

	public Long getSubFormatId() {
		return subFormatId;
	}

	public void setSubFormatId(Long subFormatId) {
		this.subFormatId = subFormatId;
	}
}
