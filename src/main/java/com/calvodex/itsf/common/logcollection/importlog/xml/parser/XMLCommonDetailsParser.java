/*
 * Reads an XML file once with StAX to gather the values of the COMMON node definitions into one
 * record, stored through setCommonLogData. The shared parentNodes map is set to TRUE at an
 * element's start tag and FALSE at its end tag, so a definition tied to a parent element applies
 * only inside that parent. Attribute fields are written at the start tag, while character fields
 * collect the element's text until its end tag. Parsing stops at the end of the document, or
 * earlier once enough entries are collected.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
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

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLCommonDetailsParser extends BaseXMLParser {
    private static final Logger LOGGER = Logger.getLogger(XMLCommonDetailsParser.class.getName());
    /**
     * There is one factory per parser instance; parse sets its external entity and DTD properties
     * on every call, before creating a reader.
     */
    private final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();

    @Override
    public void parse(XMLParsingDetails xmlParsingDetails) throws BaseStatusCode {
        try {
            ArrayList<XMLNodeDetails> commonNodeDetails = xmlParsingDetails.getNodeDetails().get(XMLNodeTypes.COMMON.get());
            Hashtable<String, Boolean> parentNodes = xmlParsingDetails.getParentNodes();

            Hashtable<String, Object> commonLogData = new Hashtable<>();

            // XXE Prevention
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD,false);
            xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new FileInputStream(xmlParsingDetails.getImportData().getfileLoc()));
            // The stream is opened before this check, so with no COMMON definitions the reader is
            // closed at the end without common data being set.
            if(!commonNodeDetails.isEmpty()) {

                XMLFieldDetails characterFieldDetail = null;
                String characterNode = null;
                boolean listenForCharacter = false;
                boolean processNode = true;
                StringBuilder fullCharacter = new StringBuilder();

                eventLoop:
                while (xmlStreamReader.hasNext()) {

                    int event = xmlStreamReader.next();
                    switch (event) {
                        case XMLStreamConstants.END_DOCUMENT:
                            xmlParsingDetails.setCommonLogData(commonLogData);
                            xmlStreamReader.close();
                            return;

                        case XMLStreamConstants.START_ELEMENT:
                            String node = xmlStreamReader.getLocalName();
                            // Early stop: this compares the number of keys collected with the
                            // number of COMMON node definitions, not fields. With three
                            // definitions each filling one key, parsing ends at the first start
                            // tag after the third value is stored.
                            if(commonLogData.size() == commonNodeDetails.size()){
                                xmlParsingDetails.setCommonLogData(commonLogData);
                                xmlStreamReader.close();
                                return;
                            }

                            if(parentNodes.containsKey(node)) {
                                parentNodes.put(node, Boolean.TRUE);
                            }

                            ArrayList<XMLNodeDetails> commonNodeDetail = getNodeDetail(node, commonNodeDetails);

                            for(XMLNodeDetails nodeDetail : commonNodeDetail) {

                                ArrayList<XMLFieldDetails> commonFieldDetails = nodeDetail.getXmlFieldDetails();

                                for (XMLFieldDetails fieldData : commonFieldDetails) {

                                    // A field whose node has no parent element keeps whatever
                                    // processNode the previous field set, starting from true.
                                    if(nodeDetail.getParentElement() != null) {
                                        processNode = parentNodes.get(nodeDetail.getParentElement());
                                    }

                                    if(processNode) {
                                        if(fieldData.isCharacter()) {

                                            // These are recorded before the filter check, so a
                                            // field that fails its filter still becomes the
                                            // pending character field until another replaces it.
                                            characterNode = node;
                                            characterFieldDetail = fieldData;

                                            // The literal string null marks a character field with
                                            // no attribute filter. With a filter, a matching
                                            // attribute starts text capture and a different value
                                            // moves on to the next field. A missing attribute
                                            // leaves the capture flag as it was.
                                            if(!"null".equals(fieldData.getAttributeValue())) {
                                                String attributeName = fieldData.getAttributeName();
                                                String attributeValue = xmlStreamReader.getAttributeValue(null, attributeName);
                                                if (attributeValue != null) {
                                                    if (attributeValue.equalsIgnoreCase(fieldData.getAttributeValue())) {
                                                        listenForCharacter = Boolean.TRUE;
                                                    } else {
                                                        continue;
                                                    }
                                                }
                                            } else {
                                                listenForCharacter = Boolean.TRUE;
                                            }
                                            // the element's text is read next, skip its remaining fields
                                            continue eventLoop;
                                        } else {

                                            // Attribute fields are written at once from the
                                            // current start tag. A missing attribute passes null,
                                            // which logBuilder skips unless a transform is
                                            // configured.
                                            logBuilder(commonLogData, fieldData, xmlStreamReader.getAttributeValue(null, fieldData.getAttributeName()), node);

                                        }
                                    }
                                }
                            }
                            break;

                        case XMLStreamConstants.CHARACTERS:
                        case XMLStreamConstants.CDATA:
                            if(listenForCharacter) {
                                // Each text chunk is trimmed before it is appended, so text split
                                // across events, or child text read during capture, is joined
                                // without surrounding whitespace; "  ab  " yields ab.
                                fullCharacter.append(xmlStreamReader.getText().trim());
                            }
                            break;

                        case XMLStreamConstants.END_ELEMENT:
                            node = xmlStreamReader.getLocalName();
                            // Clearing the flag at the end tag closes the parent's scope for
                            // definitions tied to it.
                            if(parentNodes.containsKey(node)) {
                                parentNodes.put(node, Boolean.FALSE);
                            }
                            // Text is written only when the capturing element closes. Capture
                            // state then resets so the next character field starts empty.
                            if(node.equalsIgnoreCase(characterNode) && listenForCharacter) {
                                logBuilder(commonLogData, characterFieldDetail, fullCharacter.toString(), node);
                                listenForCharacter = Boolean.FALSE;
                                characterNode = null;
                                fullCharacter = new StringBuilder();
                            }
                            break;

                    }
                }
            }
            // Reached when there are no COMMON definitions; the common record is then not set.
            xmlStreamReader.close();
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // A missing file maps to status 5000 and unreadable XML to 65535, both logged at
            // SEVERE.
            throw BaseStatusCode.getBaseStatusCode(5000);
        } catch (XMLStreamException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
}
