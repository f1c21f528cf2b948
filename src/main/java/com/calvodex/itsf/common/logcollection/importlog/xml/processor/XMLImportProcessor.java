/*
 * Runs one XML log import from start to finish. It looks up the format id for the import's app
 * type and checks the file against the stored format identifiers to build a query criteria. It
 * then loads the format, node and field settings into one XMLParsingDetails object and passes that
 * object through up to three parsers in a fixed order. The common parser runs first, the reference
 * parser runs only when reference nodes were loaded, and the format-specific handler runs last.
 * Afterwards the parsed time range is copied back onto the import data and throughput is logged.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.processor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.xml.data.XMLImportData;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.XMLCommonDetailsParser;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.XMLReferenceDetailsParser;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.base.XMLParser;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLParsingDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.utils.XMLImportUtils;
import com.calvodex.itsf.common.logcollection.importlog.xml.validator.XMLFormatIdentifier;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XMLImportProcessor
{	
	private static final Logger LOGGER = Logger.getLogger(XMLImportProcessor.class.getName());
	
	/**
	 * Every parser reads and writes the same xmlParsingDetails, so the order below matters: later
	 * parsers rely on what earlier ones stored.
	 */
	public static void importLog(XMLImportData importData) throws BaseStatusCode, DataAccessException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{	
		long startTime = System.currentTimeMillis();
		// Used memory is total minus free heap, shifted to megabytes by dividing by 1024*1024, so
		// 3,145,728 bytes logs as 3 MB.
		LOGGER.log(Level.INFO, "XML Import Used Memory : Before Starting ::::: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024L * 1024L) + " MB");

		XMLParsingDetails xmlParsingDetails = new XMLParsingDetails();
		Long logTypeID = ITSFFormatUtil.getFormatId(importData.getAppTypeName());
		// Must run before any parser: it fills in the node lists, reference nodes and handler
		// class that the parsers below read.
		initializeXmlImportDetails(logTypeID, importData, xmlParsingDetails);
		
		XMLParser xmlParser = new XMLCommonDetailsParser();
		xmlParser.parse(xmlParsingDetails);
		LOGGER.log(Level.INFO, "XML Import Used Memory : After Common Parsing ::::: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024L * 1024L) + " MB");
		LOGGER.log(Level.INFO, "XML Import ::::: Common Details Parsing Completed - No. of fields parsed - " + xmlParsingDetails.getCommonLogData().size());
		
		// The reference nodes come from the Parser_XMLReferenceDetails rows loaded during
		// initialization; with none, this pass is skipped.
		if(xmlParsingDetails.getReferenceNodes().size() > 0) {
			xmlParser = new XMLReferenceDetailsParser();
			xmlParser.parse(xmlParsingDetails);
			LOGGER.log(Level.INFO, "XML Import Used Memory : After Reference Parsing ::::: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024L * 1024L) + " MB");
			LOGGER.log(Level.INFO, "XML Import ::::: Reference Details Parsing Completed - No. of fields parsed - " + xmlParsingDetails.getReferenceLogDataWithKey().size());
		}
		
		// The handler class name comes from Parser_XMLFormatHandler.HANDLER_CLASS, and its
		// instance is cached and reused across imports.
		xmlParser = XMLImportUtils.getParserHandlerInstance(xmlParsingDetails.getHandlerClass());
		xmlParser.parse(xmlParsingDetails);
		LOGGER.log(Level.INFO, "XML Import Used Memory : After Group/Log wise Parsing ::::: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024L * 1024L) + " MB");
		LOGGER.log(Level.FINE, "XML Import ::::: All Details Parsing Completed");
		
		long endTime = System.currentTimeMillis();
		// The numbers are floats, so a run that takes 0 ms gives Infinity or NaN for eps instead
		// of throwing; 500 logs in 2,000 ms gives 250 per second.
		float timeTakenForImport = (float)(endTime - startTime) / 1000;
		float eps = (float)xmlParsingDetails.getLogCount() / timeTakenForImport;
		importData.setLogStartsTime(xmlParsingDetails.getLogStartsTime());
		importData.setLogEndsTime(xmlParsingDetails.getLogEndsTime());
		
		LOGGER.log(Level.INFO, "XML Import Details : Total Logs parsed: "+ xmlParsingDetails.getLogCount() + " and Events processed per second "+eps);
		return;
	}
	
	/**
	 * Stores the import data on the parsing details first, because the later steps read it from
	 * there.
	 */
	public static void initializeXmlImportDetails(Long logTypeId, XMLImportData xmlImportData, XMLParsingDetails xmlParsingDetails) throws DataAccessException, BaseStatusCode
	{			
		xmlParsingDetails.setImportData(xmlImportData);
				
		Criteria criteria = getCriteriaForFormat(logTypeId, xmlImportData, xmlParsingDetails);
		
		//Populating the format, node and field details from database
		XMLImportUtils.populateDataAdapters(xmlParsingDetails, criteria);
		
		return;
	}
	
	/**
	 * Starts from the log type alone and narrows it to a format name when the file matches an
	 * identifier; throws when nothing matches, unless this is reference parsing.
	 */
	public static Criteria getCriteriaForFormat(Long logTypeID, XMLImportData xmlImportData, XMLParsingDetails xmlParsingDetails) throws DataAccessException, BaseStatusCode
	{
		Criteria criteria = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), logTypeID, 0);
		DataObject dataObject = XMLImportUtils.getFormatIdentifierDO(logTypeID);
		
		// Reference parsing skips the no-match error, so the criteria may come back as just the
		// log type filter.
		boolean isValidated = false;
		if(xmlParsingDetails.isReferenceParsing()) {
			isValidated = true;
		}
		
		if(dataObject.size("Parser_XMLFormatType") > 0) {		
			
			Iterator<?> formatTypeIt = dataObject.getRows("Parser_XMLFormatType");
			
			while(formatTypeIt.hasNext()) {
				Row formatDetailsRow = ((Row) formatTypeIt.next());
				
				String formatName = (String) formatDetailsRow.get("FORMAT_NAME");
				String formatId = String.valueOf(formatDetailsRow.get("XML_FORMAT_ID"));
				
				Criteria formatIdCriteria = new Criteria(Column.getColumn("Parser_XMLFormatIdentifier", "XML_FORMAT_ID"), formatId, 0);
				
				// Only the identifier rows belonging to the current format type are checked
				// against the file.
				Iterator<?> formatIdentifierIt = dataObject.getRows("Parser_XMLFormatIdentifier", formatIdCriteria);
				
				while(formatIdentifierIt.hasNext()) {
					Row formatIdentifierRow = ((Row) formatIdentifierIt.next());
					
					// The stored identifier path is relative and gets the server.dir system
					// property as a prefix.
					String identifierPath = System.getProperty("server.dir") + formatIdentifierRow.get("IDENTIFIER_PATH");
					// Validator instances are cached per class name, so each validator class is
					// created once and shared.
					XMLFormatIdentifier formatIdentifier = XMLImportUtils.getValidatorHandlerInstance(String.valueOf(formatIdentifierRow.get("IDENTIFIER_HANDLER")));
					
					if(formatIdentifier.validate(xmlImportData.getfileLoc(), identifierPath)) {
						
						// The size check counts identifier rows across all format types, so with
						// only one identifier the criteria stays at the log type; each further
						// match adds another FORMAT_NAME condition joined with and.
						if(dataObject.size("Parser_XMLFormatIdentifier") > 1) {
							criteria = criteria.and(new Criteria(Column.getColumn("Parser_XMLFormatType", "FORMAT_NAME"), formatName, 0));
						}
						isValidated = true;
					}		
				}
			}			
		}
		
		if(!isValidated) {
			throw BaseStatusCode.getBaseStatusCode(7427);	
		}
		
		return criteria;
	}
}
