/*
 * Checks whether an XML file conforms to an XSD schema and reports the outcome as a boolean
 * instead of throwing. The XML is read through a StAX stream reader with external entities and DTD
 * support turned off and entity expansion capped. The schema is compiled with doctype declarations
 * rejected, and the validator then consumes the stream reader. Parse, schema and validation errors
 * all collapse into false, so callers cannot tell a mismatch from a broken input.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stax.StAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * This class is responsible to validate XML and XSD files.
 */
public class XMLXsdValidator implements XMLFormatIdentifier {

    private static final Logger LOGGER = Logger.getLogger(XMLXsdValidator.class.getName());

    /**
     * This method will validate the xsd file with the given XML sample and returns whether the validation is
     * successful or not.
     */
    @Override
    public boolean validate(final String xmlPath, final String xsdPath) {
        try {
            // The reader properties must be set on the factory before the stream reader is
            // created, because readers take their settings from the factory at creation time.
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // Disable external entities and DTDs
            xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            xmlInputFactory.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
            xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // Limit entity expansion
            xmlInputFactory.setProperty("http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit", 100);

            final XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new FileInputStream(
                    xmlPath));
            final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // Reject doctype declarations in the schema
            schemaFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
            // A malformed or unreadable schema surfaces here as a SAXException, so it is logged
            // and reported as "did not match" like an ordinary validation failure.
            final Schema schema = schemaFactory.newSchema(new File(xsdPath));

            final Validator validator = schema.newValidator();

            // With no error handler installed, the validator throws on the first schema violation,
            // so reaching the next line means the whole document passed.
            validator.validate(new StAXSource(xmlStreamReader));
            LOGGER.log(Level.INFO,
                    "XSD Validation is completed. XSD matched for the XML Source. XMLPath: {0} and XSDPath: {1}",
                    new Object[] { xmlPath, xsdPath });
            return true;

        } catch (final XMLStreamException | SAXException se) {
            LOGGER.log(
                    Level.INFO,
                    "XSD Validation is completed. XSD did not match for the XML Source. XMLPath: {0} and XSDPath: {1}.  Stacktrace :: {2}",
                    new Object[] { xmlPath, xsdPath, se.getMessage() });
            return false;
        } catch (final IOException ie) {
            LOGGER.log(Level.INFO, "XSD Validation is failed. XMLPath: {0} and XSDPath: {1}", new Object[] { xmlPath,
                    xsdPath });
            LOGGER.log(Level.SEVERE, ie.getMessage(), ie);
            return false;
        }
    }
}
