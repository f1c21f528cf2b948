package com.calvodex.itsf.common.logcollection.importlog.xml.parser;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.base.XMLParser;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLParsingDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLReferenceDetail;
import com.calvodex.itsf.common.logcollection.importlog.xml.processor.XMLImportProcessor;
import com.calvodex.itsf.common.logcollection.importlog.xml.utils.XMLImportUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements BaseXMLParser to get the reference details from the main XML and use it to get the values from the sub XML
 * file.
 *
 *
 */
public class XMLReferenceDetailsParser extends BaseXMLParser {

    private static final Logger LOGGER = Logger.getLogger(XMLReferenceDetailsParser.class.getName());

    /**
     * It retrieves the details from the respective XML file with respect to the reference log details in the main XML.
     * Reads the import setting details from the respective reference parser format and applied to the import of the
     * sub XML. The log detail will be flushed from the reference parsing details once it is stored with its lookup field.
     *
     * @param xmlParsingDetails The Data holder object which holds the log related details
     * @throws BaseStatusCode when the data can't be accessed
     */
    @Override
    public void parse(XMLParsingDetails xmlParsingDetails) throws BaseStatusCode, IllegalAccessException, ClassNotFoundException, InstantiationException {
        // Only DataAccessException is converted here. A BaseStatusCode from the nested parsers,
        // and the exceptions in the signature, pass through unchanged.
        try {
            ArrayList<XMLReferenceDetail> referenceNodeDetails = xmlParsingDetails.getReferenceNodes();
            XMLParser xmlParser;
            XMLParsingDetails referenceParsingDetails;
            // Each reference node gets its own details object, so settings from one sub format
            // never mix with another's.
            for (XMLReferenceDetail referenceNodeDetail : referenceNodeDetails) {
                referenceParsingDetails = new XMLParsingDetails();
                Long subFormatID = referenceNodeDetail.getSubFormatId();
                String lookupField = referenceNodeDetail.getLookupField();
                // This flag makes the handler parser store its logs with setReferenceLogData
                // instead of indexing them.
                referenceParsingDetails.setReferenceParsing(true);
                referenceParsingDetails.setLookUpField(lookupField);
                // The main import data object is shared with the sub parse.
                referenceParsingDetails.setImportData(xmlParsingDetails.getImportData());
                XMLImportProcessor.initializeXmlImportDetails(subFormatID, xmlParsingDetails.getImportData(), referenceParsingDetails);
                // The handler class is read only after this first pass over the same details
                // object.
                xmlParser = new XMLCommonDetailsParser();
                xmlParser.parse(referenceParsingDetails);
                xmlParser = XMLImportUtils.getParserHandlerInstance(referenceParsingDetails.getHandlerClass());
                xmlParser.parse(referenceParsingDetails);
                // Stored under the lookup field before the flush. This is the data that
                // mergeReferenceLogs reads through getReferenceLogDataWithKey during the main
                // parse.
                xmlParsingDetails.setReferenceLogDataWithKey(lookupField, referenceParsingDetails.getReferenceLogData());
                referenceParsingDetails.flushReferenceLogData();
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }
}
