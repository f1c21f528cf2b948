package com.calvodex.itsf.common.logcollection.importlog.xml.validator;

/**
 * The interface contains signatures to validate or identify XML files.
 */
public interface XMLFormatIdentifier {
	/**
	 * Implementations return true when the XML file conforms to the given XSD.
	 */
	boolean validate(String xmlPath, String xsdPath);
}
