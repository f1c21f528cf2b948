/*
 * Streams an XML import file with StAX and turns configured elements into log records that are
 * indexed in batches, one batch per group element. Start tags read attribute values into three
 * places: fields of enclosing parent elements, kept per element name; fields of the current group;
 * and fields of the current log record. A configured character field instead switches on text
 * capture until its end tag. At each log end tag the record gets the attributes of still-open
 * parent elements and is held. At a group end tag, if group fields were read, each held record
 * gets the common and group fields and is then stored as reference data or indexed.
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
 * XMLParser implementation where XML will be read from file and parsed, and the logs will be grouped as per the
 * configured group nodes.
 *
 */
public class XMLGroupWiseParser extends BaseXMLParser {

    /**
     * One factory per parser instance; the three properties below are set on it again at the start
     * of every parse call, before a reader is created.
     */
    private final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance(); //xml input, reads XML data from a file
    private static final Logger LOGGER = Logger.getLogger(XMLGroupWiseParser.class.getName());

    /**
     * This method parses the XML import file and indexes the extracted logs.
     *
     * @param xmlParsingDetails The object containing details about the XML root, start node, end node etc.
     * @throws BaseStatusCode when the file can't be found or read, or the data can't be accessed
     */
    @Override
    public void parse(XMLParsingDetails xmlParsingDetails) throws BaseStatusCode {
        //A portion of the XML can hold details common to several records, e.g. a summary node with a few record
        //nodes under it. Such portions are marked by the group starting nodes; the fields read on group nodes
        //are added to every log collected within the group.
        try {
            // Maps each parent element name to whether that element is currently open: start tags
            // set it true and end tags set it false. A detail naming a parent element reads its
            // fields only while that flag is true.
            Hashtable<String, Boolean> parentNodes = xmlParsingDetails.getParentNodes(); //nodes which passes common parent fields
            // Node definitions by kind, taken from the parsing details: group-level, parent-level
            // and per-log fields. For each element, the entries getNodeDetail returns for its name
            // are scanned for fields.
            ArrayList<XMLNodeDetails> groupNodeDetails = xmlParsingDetails.getNodeDetails().get(XMLNodeTypes.GROUP.get());
            ArrayList<XMLNodeDetails> parentNodeDetails = xmlParsingDetails.getNodeDetails().get(XMLNodeTypes.PARENT.get());
            ArrayList<XMLNodeDetails> logNodeDetails = xmlParsingDetails.getNodeDetails().get(XMLNodeTypes.LOG.get());
            // Merged into each indexed log before the group fields, so a group field with the same
            // key overrides the common value.
            Hashtable<String, Object> commonLogData = xmlParsingDetails.getCommonLogData();
            // Group and log start names are matched with an exact, case-sensitive contains check,
            // while the end tags of character fields are matched ignoring case.
            ArrayList<String> groupStartNode = xmlParsingDetails.getGroupStartingNode();
            ArrayList<String> logStartNode = xmlParsingDetails.getLogStartingNode();
            Long parserFormatId = xmlParsingDetails.getParserFormatId();

            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false); // This disables external entities to prevent a XXE attack
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This disables DTDs entirely for that factory
            xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            //reader to read the XML from the file
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new FileInputStream(xmlParsingDetails.getImportData().getfileLoc()));
            // Logs closed inside the current group wait here until the group's end tag adds the
            // group fields and indexes them; a new list replaces it at every group end.
            ArrayList<Hashtable<String, Object>> logHolder = new ArrayList<Hashtable<String, Object>>(); //temp holder for the log details
            // Attribute and character values read on group elements; one map is shared by all logs
            // held for the current group.
            Hashtable<String, Object> groupCommonFields = new Hashtable<String, Object>();
            // Current log record: created lazily at the first start tag whose log node detail has
            // fields, and set back to null once it is moved into logHolder.
            Hashtable<String, Object> log = null;
            // onGroupNode is true from a group start tag to its end tag; range is true while text
            // of the selected character field is being collected; processNode decides whether the
            // fields of a detail bound to a parent element are read.
            boolean onGroupNode = false, processNode = true, range = Boolean.FALSE;
            // characterFieldDetails is the selected character field, shared by the group and log
            // cases; only one can collect text at a time.
            XMLFieldDetails characterFieldDetails = null;
            // characterNodeGroup or characterNode records whose end tag should store the collected
            // text, into the group fields or into the log respectively.
            String characterNode = null, characterNodeGroup = null, attributeName, attributeValue, node;
            ArrayList<XMLNodeDetails> groupNodeDetail;
            // Collects trimmed text chunks for the selected character field; a new builder is made
            // after each value is stored.
            StringBuilder fullCharacter = new StringBuilder();
            // Collects one parent detail's attribute values, then is filed under the element name
            // in parentAttributes and replaced with a new map.
            Hashtable<String, Object> tempLog = new Hashtable<String, Object>();
            // Parent attribute values keyed by element name. An entry is removed at that element's
            // end tag, so only parents that are still open are merged into a closing log.
            Hashtable<String, Hashtable<String, Object>> parentAttributes = new Hashtable<String, Hashtable<String, Object>>();
            // Optional class for log records, looked up by key; when it is null or cannot be
            // instantiated, a plain Hashtable is used instead.
            Class logClassImpl = ObjectFactory.getClassImpl("LOG_CLASS_IMPL");
            // Counts logs handed to indexing. Reference-parsing logs are not counted, and the
            // total is stored only at END_DOCUMENT.
            long logCount = 0;
            while (xmlStreamReader.hasNext()) { //run till xml stream contains any data
                int event = xmlStreamReader.next(); //returns the type of event
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT: //when tag is encountered
                        node = xmlStreamReader.getLocalName();
                        // The flag is set before any fields are read, so the group start element
                        // itself can supply group and log fields.
                        if (groupStartNode.contains(node)) { //check if the group starting node is encountered
                            onGroupNode = true;
                        }
                        if (parentNodes.containsKey(node)) {
                            parentNodes.put(node, Boolean.TRUE);
                        }
                        // Parent fields are read on every start tag, inside or outside a group.
                        ArrayList<XMLNodeDetails> parentNodeDetail = getNodeDetail(node, parentNodeDetails);
                        for (XMLNodeDetails nodeDetail : parentNodeDetail) {
                            ArrayList<XMLFieldDetails> parentFieldsDetails = nodeDetail.getXmlFieldDetails();
                            if (parentFieldsDetails.size() > 0) {
                                for (XMLFieldDetails fieldDetail : parentFieldsDetails) {
                                    // A parent detail tied to an enclosing element is read only
                                    // while that element is open.
                                    if (nodeDetail.getParentElement() != null) {
                                        processNode = parentNodes.get(nodeDetail.getParentElement());
                                    }
                                    if (processNode) {
                                        logBuilder(tempLog, fieldDetail, xmlStreamReader.getAttributeValue(null, fieldDetail.getAttributeName()), node);
                                    }
                                }
                                // Filed only when the detail has fields; a later detail with
                                // fields for the same element name replaces this entry.
                                parentAttributes.put(node, tempLog);
                                tempLog = new Hashtable<String, Object>();
                            }
                        }
                        // Group and log fields are read only between a group's start and end tags.
                        if (onGroupNode) {
                            groupNodeDetail = getNodeDetail(node, groupNodeDetails); //get the groups defined for the node
                            groupLoop:
                            for (XMLNodeDetails nodeDetail : groupNodeDetail) {
                                ArrayList<XMLFieldDetails> groupFieldDetails = nodeDetail.getXmlFieldDetails(); //get the fields to be extracted
                                for (XMLFieldDetails fieldData : groupFieldDetails) {
                                    if (nodeDetail.getParentElement() != null) {
                                        processNode = parentNodes.get(nodeDetail.getParentElement());
                                    }
                                    if (processNode) {
                                        // Character content is not available at the start tag, so
                                        // capture is switched on here and the text is taken at the
                                        // matching end tag.
                                        if (fieldData.isCharacter()) {
                                            characterNodeGroup = node;
                                            characterFieldDetails = fieldData;
                                            // An expected attribute value of the literal text
                                            // "null" means no attribute filter, and capture starts
                                            // at once. Otherwise the element must carry the named
                                            // attribute with that value, ignoring case: an
                                            // expected value of error matches type="ERROR".
                                            if (!"null".equals(fieldData.getAttributeValue())) {
                                                attributeName = fieldData.getAttributeName();
                                                attributeValue = xmlStreamReader.getAttributeValue(null, attributeName);
                                                if (attributeValue != null) {
                                                    if (attributeValue.equalsIgnoreCase(fieldData.getAttributeValue())) {
                                                        range = Boolean.TRUE;
                                                        // Switching capture on ends the scan of all
                                                        // remaining group details for this element.
                                                        break groupLoop;
                                                    }

                                                } else {
                                                    // A missing filter attribute also ends the scan, but
                                                    // capture stays off.
                                                    break groupLoop;
                                                }
                                            } else {
                                                range = Boolean.TRUE;
                                            }
                                        } else {
                                            // Attribute-valued group field: logBuilder gets the
                                            // target map, the field definition, the attribute
                                            // value (null if absent) and the element name.
                                            logBuilder(groupCommonFields, fieldData, xmlStreamReader.getAttributeValue(null, fieldData.getAttributeName()), node);
                                        }
                                    }
                                }
                            }
                            ArrayList<XMLNodeDetails> logNodeDetail = getNodeDetail(node, logNodeDetails);
                            logLoop:
                            for (XMLNodeDetails nodeDetail : logNodeDetail) {
                                ArrayList<XMLFieldDetails> logFields = nodeDetail.getXmlFieldDetails();
                                if (logFields.size() > 0) {
                                    // One record collects fields across several start tags until a
                                    // log end tag moves it into logHolder.
                                    if (log == null) {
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
                                }
                                // Null here means no detail with fields has created a record yet,
                                // so reading log fields is skipped.
                                if (log != null) {
                                    for (XMLFieldDetails fieldData : logFields) {
                                        if (nodeDetail.getParentElement() != null) {
                                            processNode = parentNodes.get(nodeDetail.getParentElement());
                                        }
                                        if (processNode) {
                                            if (fieldData.isCharacter()) {
                                                characterNode = node;
                                                characterFieldDetails = fieldData;
                                                if (!"null".equals(fieldData.getAttributeValue())) {
                                                    attributeName = fieldData.getAttributeName();
                                                    attributeValue = xmlStreamReader.getAttributeValue(null, attributeName);
                                                    if (attributeValue != null) {
                                                        if (attributeValue.equalsIgnoreCase(fieldData.getAttributeValue())) {
                                                            range = Boolean.TRUE;
                                                            break logLoop;
                                                        } else {
                                                            // The attribute is present but holds another value,
                                                            // so the next field of the same detail is tried
                                                            // instead of ending the scan.
                                                            continue;
                                                        }
                                                    } else {
                                                        break logLoop;
                                                    }
                                                } else {
                                                    range = Boolean.TRUE;
                                                    break logLoop;
                                                }
                                            } else {
                                                logBuilder(log, fieldData, xmlStreamReader.getAttributeValue(null, fieldData.getAttributeName()), node);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        break;

                    case XMLStreamConstants.CHARACTERS: //if element contains character
                    case XMLStreamConstants.CDATA:
                        if (range) { //if the current character field is being listened for
                            // Text can arrive in several events, and each chunk is trimmed before
                            // it is appended: "  12 " followed by " 34" gives "1234".
                            fullCharacter.append(xmlStreamReader.getText().trim()); //get character data
                        }

                        break;

                    case XMLStreamConstants.END_ELEMENT: //if end tag encountered
                        node = xmlStreamReader.getLocalName();
                        // Reset at every end tag; during a start tag, only details that name a
                        // parent element change it.
                        processNode = true;
                        if (parentNodes.containsKey(node)) {
                            parentNodes.put(node, Boolean.FALSE);
                        }
                        // Group text is stored before log text. Both checks share range and
                        // characterFieldDetails.
                        if (node.equalsIgnoreCase(characterNodeGroup) && range) { //if node contains character data
                            logBuilder(groupCommonFields, characterFieldDetails, fullCharacter.toString(), node);
                            range = Boolean.FALSE;
                            characterNodeGroup = null;
                            fullCharacter = new StringBuilder();
                        }

                        if (node.equalsIgnoreCase(characterNode) && range) { //if node contains character data
                            logBuilder(log, characterFieldDetails, fullCharacter.toString(), node);
                            range = Boolean.FALSE;
                            characterNode = null;
                            fullCharacter = new StringBuilder();
                        }
                        // The closing element's own entry is dropped before merging, so only
                        // enclosing open parents add to a log. For <Batch id="7"><Rec/></Batch>
                        // with Batch as a parent node, the log closed at </Rec> gets Batch's
                        // fields.
                        parentAttributes.remove(node);
                        if (logStartNode.contains(node)) {
                            // Records that are empty or were never created are not held.
                            if (log != null && !log.isEmpty()) {
                                if (!parentAttributes.isEmpty()) {
                                    Object[] keys = parentAttributes.keySet().toArray();
                                    for (Object key : keys) {
                                        // Parent values are added after the log's own fields and
                                        // overwrite any with the same key.
                                        log.putAll(parentAttributes.get(key));
                                    }
                                }
                                logHolder.add(log);
                                log = null;
                            }
                        }
                        if (groupStartNode.contains(node)) { //if the group starting node is encountered
                            onGroupNode = false;
                            // Held logs are finished only when group fields were read; either way
                            // logHolder is reset below at every group end.
                            if (!groupCommonFields.isEmpty()) {
                                for (Hashtable<String, Object> eachLog : logHolder) {
                                    // Common data is merged first and the group fields after it,
                                    // so group values win on duplicate keys.
                                    if (!commonLogData.isEmpty()) {
                                        eachLog.putAll(commonLogData);
                                    }
                                    eachLog.putAll(groupCommonFields);
                                    // In reference parsing, each log is stored as reference data
                                    // and is neither counted nor indexed.
                                    if (xmlParsingDetails.isReferenceParsing()) {
                                        xmlParsingDetails.setReferenceLogData(eachLog);
                                        continue;
                                    }
                                    // When reference data is present, mergeReferenceLogs adds it
                                    // to the log before the indexing steps.
                                    if (xmlParsingDetails.getReferenceLogDataWithKey().size() > 0) {
                                        mergeReferenceLogs(eachLog, xmlParsingDetails);
                                    }
                                    // Indexing steps run in this order: field details from the
                                    // import data, the count, the time check, recording the TIME
                                    // value on the parsing details, then post-processing and
                                    // indexing under the format id.
                                    xmlParsingDetails.getImportData().getFieldDetails(eachLog);
                                    logCount++;
                                    checkTimeField(eachLog);
                                    xmlParsingDetails.setLogTime(eachLog.get("TIME"));
                                    XMLImportProcessHandler.postProcessLogAndIndex(eachLog, parserFormatId);
                                }
                                // A fresh map keeps this group's values out of the next group.
                                groupCommonFields = new Hashtable<String, Object>();
                            }
                            logHolder = new ArrayList<Hashtable<String, Object>>();
                        }
                        break;

                    case XMLStreamConstants.END_DOCUMENT: //end of document encountered
                        // At end of input, handler state is released, the reader is closed and
                        // every working and configuration collection is emptied before the count
                        // is recorded.
                        XMLImportProcessHandler.clearObjects();
                        xmlStreamReader.close();
                        parentNodes.clear();
                        groupNodeDetails.clear();
                        parentNodeDetails.clear();
                        logNodeDetails.clear();
                        commonLogData.clear();
                        groupStartNode.clear();
                        logStartNode.clear();
                        logHolder.clear();
                        groupCommonFields.clear();
                        if (log != null) {
                            log.clear();
                        }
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
