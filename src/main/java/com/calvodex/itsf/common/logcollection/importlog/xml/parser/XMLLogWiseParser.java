/*
 * Streams an XML import file with StAX and emits one log record per configured log element,
 * indexing each one as soon as its end tag is read. Start tags store the attribute values of
 * configured parent elements per element name. Inside a log element, they also read attribute
 * fields into the current record or switch on capture of one character field. End tags store the
 * captured text and merge the attributes of still-open parent elements into the record. At a log
 * end tag, common data is added and the record is stored as reference data or indexed before a new
 * record starts.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.factory.XMLImportProcessHandler;
import com.calvodex.itsf.common.logcollection.importlog.xml.constants.XMLNodeTypes;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLFieldDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLNodeDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLParsingDetails;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XMLParser implementation where XML will be read from file and parsed, and the logs will
 * be set individually.
 *
 */
public class XMLLogWiseParser extends BaseXMLParser {

    private static final Logger LOGGER = Logger.getLogger(XMLLogWiseParser.class.getName());
    /**
     * One factory per parser instance; its properties are set again on every parse call before the
     * reader is created.
     */
    private final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance(); //xml input, reads XML data from a file

    /**
     * This method parses the XML import file and indexes the extracted logs.
     *
     * @param xmlParsingDetails The object containing details about the XML root, start node, end node etc.
     * @throws BaseStatusCode when the file can't be found or read, or the data can't be accessed
     */
    @Override
    public void parse(XMLParsingDetails xmlParsingDetails) throws BaseStatusCode {
        try {
            // Open flag per parent element name. Here parent attribute fields are read regardless
            // of the flag; only log details that name a parent element consult it.
            Hashtable<String, Boolean> parentNodes = xmlParsingDetails.getParentNodes(); //nodes which passes common parent fields
            ArrayList<XMLNodeDetails> parentNodeDetails = xmlParsingDetails.getNodeDetails().get(XMLNodeTypes.PARENT.get());
            ArrayList<XMLNodeDetails> logNodeDetails = xmlParsingDetails.getNodeDetails().get(XMLNodeTypes.LOG.get());
            // Merged into each log last, at its end tag, so common values override parent and
            // field values with the same key.
            Hashtable<String, Object> commonLogData = xmlParsingDetails.getCommonLogData();
            Long parserFormatId = xmlParsingDetails.getParserFormatId();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false); // This disables external entities to prevent a XXE attack
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This disables DTDs entirely for that factory
            xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            //reader to read the XML from the file
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new FileInputStream(xmlParsingDetails.getImportData().getfileLoc()));

            //Node enclosing each log record.
            ArrayList<String> logNode = xmlParsingDetails.getLogStartingNode();
            Class logClassImpl = null;
            Hashtable<String, Object> log;
            try {
                // A failed lookup is logged and treated as no class, so records fall back to a
                // plain Hashtable.
                logClassImpl = ObjectFactory.getClassImpl("LOG_CLASS_IMPL");
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
            // The first record exists before reading starts; each later one is created right after
            // a log end tag.
            if (logClassImpl != null) {
                try {
                    log = (Hashtable<String, Object>) logClassImpl.newInstance();
                } catch (InstantiationException | IllegalAccessException ex) {
                    log = new Hashtable<String, Object>();
                }
            } else {
                log = new Hashtable<String, Object>();
            }

            // characterFieldDetail is the selected character field; its text is stored at the end
            // tag of the element named by characterNode.
            XMLFieldDetails characterFieldDetail = null;
            String characterNode = null,newNode,attributeName,attributeValue;
            StringBuilder fullCharacter = new StringBuilder();
            // Holds one parent detail's attribute values until they are filed under the element
            // name in parentAttributes.
            Hashtable<String, Object> tempLog = new Hashtable<String, Object>();
            // Parent attribute values keyed by element name; an entry is removed at that element's
            // end tag.
            Hashtable<String, Hashtable<String, Object>> parentAttributes = new Hashtable<String, Hashtable<String, Object>>();
            // onLogNode marks being inside a log element; listenForCharacter is true while the
            // selected field's text is being collected.
            boolean onLogNode = false, listenForCharacter = Boolean.FALSE, processNode = true;
            // Counts indexed logs only; it is stored on the parsing details at END_DOCUMENT.
            long logCount = 0L;

            while (xmlStreamReader.hasNext()) { //run till xml stream contains any data
                int event = xmlStreamReader.next(); //returns the type of event
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT: //when tag is encountered
                        newNode = xmlStreamReader.getLocalName();
                        // Set before any fields are read, so the log element's own attributes can
                        // supply log fields.
                        if (logNode.contains(newNode)) { //check if the log node is encountered
                            onLogNode = true;
                        }
                        if (parentNodes.containsKey(newNode)) {
                            parentNodes.put(newNode, Boolean.TRUE);
                        }
                        // Parent attribute fields are read on every start tag, with no check of an
                        // enclosing element.
                        ArrayList<XMLNodeDetails> parentNodeDetail = getNodeDetail(newNode, parentNodeDetails);
                        for (XMLNodeDetails nodeDetail : parentNodeDetail) {
                            ArrayList<XMLFieldDetails> parentFieldDetails = nodeDetail.getXmlFieldDetails();
                            if (parentFieldDetails.size() > 0) {
                                for (XMLFieldDetails fieldDetail : parentFieldDetails) {
                                    logBuilder(tempLog, fieldDetail, xmlStreamReader.getAttributeValue(null, fieldDetail.getAttributeName()), newNode);
                                }
                                parentAttributes.put(newNode, tempLog);
                                tempLog = new Hashtable<String, Object>();
                            }
                        }
                        // Log fields are read only between a log start tag and its end tag.
                        if (onLogNode) {
                            ArrayList<XMLNodeDetails> logNodeDetail = getNodeDetail(newNode, logNodeDetails); //get the nodes which are in the log
                            logLoop:
                            for (XMLNodeDetails nodeDetail : logNodeDetail) {
                                ArrayList<XMLFieldDetails> fieldsDetails = nodeDetail.getXmlFieldDetails(); //get the details about the fields
                                for (XMLFieldDetails fieldDetail : fieldsDetails) {
                                    if (nodeDetail.getParentElement() != null) {
                                        processNode = parentNodes.get(nodeDetail.getParentElement());
                                    }
                                    if (processNode) {
                                        if (fieldDetail.isCharacter()) { //if the field contains character data
                                            characterNode = newNode;
                                            characterFieldDetail = fieldDetail;
                                            //listen for character data if the expected attribute value is "null" or the attribute matches it
                                            if (!"null".equals(fieldDetail.getAttributeValue())) {
                                                attributeName = fieldDetail.getAttributeName();
                                                attributeValue = xmlStreamReader.getAttributeValue(null, attributeName);
                                                if (attributeValue != null) {
                                                    if (attributeValue.equalsIgnoreCase(fieldDetail.getAttributeValue())) {
                                                        listenForCharacter = Boolean.TRUE;
                                                        // Switching capture on ends the scan over all
                                                        // remaining details for this element.
                                                        break logLoop;
                                                    } else {
                                                        // The attribute holds another value, so the next
                                                        // field of this detail is tried.
                                                        continue;
                                                    }
                                                } else {
                                                    // A missing filter attribute ends the scan without
                                                    // switching capture on.
                                                    break logLoop;
                                                }
                                            } else {
                                                listenForCharacter = Boolean.TRUE;
                                                break logLoop;
                                            }
                                        } else {
                                            // Attribute-valued field: its value, or null if the
                                            // attribute is absent, goes into the current record
                                            // through logBuilder.
                                            logBuilder(log, fieldDetail, xmlStreamReader.getAttributeValue(null, fieldDetail.getAttributeName()), newNode);
                                        }
                                    }
                                }
                            }
                        }

                        break;

                    case XMLStreamConstants.CHARACTERS: //if element contains character
                    case XMLStreamConstants.CDATA:
                        if (listenForCharacter) {
                            // Chunks are trimmed and joined: "  ab" followed by "cd  " gives
                            // "abcd".
                            fullCharacter.append(xmlStreamReader.getText().trim());
                        }
                        break;

                    case XMLStreamConstants.END_ELEMENT: //if end tag encountered
                        newNode = xmlStreamReader.getLocalName();
                        // Reset at every end tag; during a start tag, only details naming a parent
                        // element change it.
                        processNode = true;
                        // Captured text is stored before parent attributes are merged, so a parent
                        // value with the same key overwrites it.
                        if (newNode.equalsIgnoreCase(characterNode) && listenForCharacter) { //if node contains character data
                            logBuilder(log, characterFieldDetail, fullCharacter.toString(), newNode);
                            listenForCharacter = Boolean.FALSE;
                            characterNode = null;
                            fullCharacter = new StringBuilder();
                        }
                        // The closing element's own parent entry is dropped first, so only
                        // enclosing parents that are still open are merged.
                        parentAttributes.remove(newNode);
                        if (parentNodes.containsKey(newNode)) {
                            parentNodes.put(newNode, Boolean.FALSE);
                        }
                        // Runs on every end tag, not just at log ends, so after a log ends, values
                        // of still-open parents are also copied into the new record as later end
                        // tags arrive.
                        if (!parentAttributes.isEmpty()) {
                            Object[] keys = parentAttributes.keySet().toArray();
                            for (Object key : keys) {
                                log.putAll(parentAttributes.get(key));
                            }
                        }
                        // At a log end tag the record is always emitted, even if no field was read
                        // into it.
                        if (logNode.contains(newNode)) {
                            onLogNode = false;
                            if (!commonLogData.isEmpty()) {
                                log.putAll(commonLogData);
                            }
                            // Reference parsing stores the record as reference data; it is neither
                            // counted nor indexed.
                            if (xmlParsingDetails.isReferenceParsing()) {
                                xmlParsingDetails.setReferenceLogData(log);
                            } else {
                                // When reference data exists, mergeReferenceLogs adds it to the
                                // record before indexing.
                                if (xmlParsingDetails.getReferenceLogDataWithKey().size() > 0) {
                                    mergeReferenceLogs(log,xmlParsingDetails);
                                }
                                // Steps run in order: field details from the import data, the
                                // count, the time check, recording TIME on the parsing details,
                                // then post-processing and indexing under the format id.
                                xmlParsingDetails.getImportData().getFieldDetails(log);
                                logCount++;
                                checkTimeField(log);
                                xmlParsingDetails.setLogTime(log.get("TIME"));
                                XMLImportProcessHandler.postProcessLogAndIndex(log, parserFormatId);
                            }
                            // A new record is made with the same class choice as at start, for the
                            // next log element.
                            if (logClassImpl != null) {
                                try {
                                    log = (Hashtable<String, Object>) logClassImpl.newInstance();
                                } catch (InstantiationException | IllegalAccessException ex) {
                                    log = new Hashtable<String, Object>();
                                }
                            } else {
                                log = new Hashtable<String, Object>();
                            }
                        }
                        break;

                    case XMLStreamConstants.END_DOCUMENT: //end of document encountered
                        // At end of input, handler state is released, the reader is closed, and
                        // the working and configuration collections, including the unused next
                        // record, are emptied.
                        XMLImportProcessHandler.clearObjects();
                        xmlStreamReader.close();
                        parentNodes.clear();
                        parentNodeDetails.clear();
                        logNodeDetails.clear();
                        commonLogData.clear();
                        logNode.clear();
                        log.clear();
                        parentAttributes.clear();
                        // The count is stored only here, so a parse that ends with an exception
                        // does not store it.
                        xmlParsingDetails.setLogCount(logCount);
                        xmlParsingDetails.clearObjects();
                        return;
                }
            }
        } catch (FileNotFoundException e) {
            // Each checked failure is logged at SEVERE and rethrown as a BaseStatusCode with its
            // own code; the original exception appears only in the log.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(5000);
        } catch (XMLStreamException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }
}
