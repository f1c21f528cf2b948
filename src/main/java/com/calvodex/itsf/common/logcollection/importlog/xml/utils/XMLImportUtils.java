/*
 * Loads XML import settings from the database and creates parser and validator classes by name.
 * populateDataAdapters runs one joined query and copies the format, handler, reference, node,
 * field and transform rows into an XMLParsingDetails. getFormatIdentifierDO runs a smaller query
 * with only the format type and identifier columns, used to pick the format before that load. The
 * two instance maps are static, so each parser or validator class is created once and then shared
 * by every later import in the process.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.logcollection.importlog.xml.constants.XMLNodeTypes;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.base.XMLParser;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLFieldDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLNodeDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLParsingDetails;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.data.XMLReferenceDetail;
import com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.data.XMLFieldTransformParams;
import com.calvodex.itsf.common.logcollection.importlog.xml.validator.XMLFormatIdentifier;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;

public class XMLImportUtils
{
	private static final Logger LOGGER = Logger.getLogger(XMLImportUtils.class.getName());
	private static final Persistence PERSISTENCE = PersistenceHandler.getPersistenceLite();
	
	/**
	 * Keyed by fully qualified class name; a stored instance is returned as is on every later
	 * lookup.
	 */
	private static final HashMap<String, XMLParser> PARSERINSTANCEMAP = new HashMap<String, XMLParser>();
	private static final HashMap<String, XMLFormatIdentifier> VALIDATORINSTANCEMAP = new HashMap<String, XMLFormatIdentifier>();
	
	/**
	 * The criteria picks which rows load, so its shape decides which formats end up in
	 * parsingDetails.
	 */
	public static void populateDataAdapters(XMLParsingDetails parsingDetails, Criteria criteria) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));
		selectQuery.addJoin(new Join("Parser_LogFormats", "Parser_Locale2FormatMapping", new String[] {"FORMAT_ID"}, new String[] {"FORMAT_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_XMLFormatType", new String[] {"LOCALEMAP_ID"}, new String[] {"FORMAT_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLFormatType", "Parser_XMLFormatHandler", new String[] {"FORMAT_HANDLER_ID"}, new String[] {"HANDLER_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLFormatType", "Parser_XMLNodeDetails", new String[] {"XML_FORMAT_ID"}, new String[] {"XML_FORMAT_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLFormatType", "Parser_XMLReferenceDetails", new String[] {"XML_FORMAT_ID"}, new String[] {"XML_FORMAT_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLNodeDetails", "Parser_XMLFieldDetails", new String[] {"NODE_ID"}, new String[] {"NODE_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLNodeDetails", "Parser_XMLNodeType", new String[] {"NODE_TYPE_ID"}, new String[] {"TYPE_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLFieldDetails", "ADSFields", new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLFieldDetails", "Parser_XMLFieldTransformParams", new String[] {"TRANSFORM_ID"}, new String[] {"TRANS_ID"}, 1));
		// Selects every column of every joined table, so node, field, ADSFields and transform rows
		// are all in the one DataObject that getFieldDetails filters in memory.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));		
		selectQuery.setCriteria(criteria);
		DataObject dataObject = PERSISTENCE.get(selectQuery);
		
		// Each format type row calls the same setters, so when several rows match, the last row's
		// format id, starting nodes and handler class are the ones kept.
		Iterator<?> formatType = dataObject.getRows("Parser_XMLFormatType");
		
		while(formatType.hasNext()) {
			Row formatTypeRow = ((Row) formatType.next());
			// String.valueOf turns a null column into the text "null", which NumberUtils.toLong
			// turns into 0, so a missing id shows up as 0 and not as an exception.
			parsingDetails.setParserFormatId(NumberUtils.toLong(String.valueOf(formatTypeRow.get("FORMAT_ID"))));
			parsingDetails.setGroupStartingNode(String.valueOf(formatTypeRow.get("GROUP_STARTING_NODE")));
			parsingDetails.setLogStartingNode(String.valueOf(formatTypeRow.get("LOG_STARTING_NODE")));
			
			Long handlerId = NumberUtils.toLong(String.valueOf(formatTypeRow.get("FORMAT_HANDLER_ID")));
			Criteria criteria1 = new Criteria(Column.getColumn("Parser_XMLFormatHandler", "HANDLER_ID"), handlerId, 0);
			Iterator<?> handlerIterator = dataObject.getRows("Parser_XMLFormatHandler", criteria1);
			
			// Only the first handler row is used; without one, the handler class is never set
			// here.
			if(handlerIterator.hasNext()) {
				Row handler = ((Row) handlerIterator.next());
				parsingDetails.setHandlerClass(String.valueOf(handler.get("HANDLER_CLASS")));
			}		
			
			Long xmlFormatId = NumberUtils.toLong(String.valueOf(formatTypeRow.get("XML_FORMAT_ID")));
			criteria1 = new Criteria(Column.getColumn("Parser_XMLReferenceDetails", "XML_FORMAT_ID"), xmlFormatId, 0);
			Iterator<?> referenceIterator = dataObject.getRows("Parser_XMLReferenceDetails", criteria1);
			
			while(referenceIterator.hasNext()) {
				Row row = (Row) referenceIterator.next();
				XMLReferenceDetail referenceNodeDetail = new XMLReferenceDetail();
				referenceNodeDetail.setLookupField(String.valueOf(row.get("LOOKUP_FIELD")));
				referenceNodeDetail.setSubFormatId((Long) row.get("REFERENCE_FORMAT_ID"));
				
				// Each matching reference row is passed on; a non-empty set of these later turns
				// on the reference parsing pass.
				parsingDetails.setReferenceNodes(referenceNodeDetail);
			}
		}
		
		// Shared by all node types, so a parent name used under any type is recorded once, always
		// with the value FALSE.
		Hashtable<String, Boolean> parentNodes = new Hashtable<>();
		for(XMLNodeTypes type: XMLNodeTypes.values()) {
			String nodeType = String.valueOf(type);
			parsingDetails.setNodeDetails(nodeType, getFieldDetails(dataObject, nodeType, parentNodes));
		}
		parsingDetails.setParentNodes(parentNodes);
	}
	
	/**
	 * Builds the node list for one node type; each node carries its field details, with each
	 * field's indexed name and any transform settings.
	 */
	private static ArrayList<XMLNodeDetails> getFieldDetails(DataObject dataObject, String type, Hashtable<String, Boolean> parentNodes) throws DataAccessException
	{
		ArrayList<XMLNodeDetails> nodeDetails = new ArrayList<XMLNodeDetails>();
		
		// With no rows loaded at all, the result is an empty list, not null.
		if(!dataObject.isEmpty()) {
			Criteria criteria = new Criteria(Column.getColumn("Parser_XMLNodeType", "NODE_TYPE"), type, 0);
			Iterator<?> nodeDetailsIterator = dataObject.getRows("Parser_XMLNodeDetails", criteria);	
			
			while(nodeDetailsIterator.hasNext()) {
				Row nodeDetailsRow = ((Row) nodeDetailsIterator.next());
				XMLNodeDetails xmlNodeDetails = new XMLNodeDetails();
				xmlNodeDetails.setNodeName(String.valueOf(nodeDetailsRow.get("NODE_NAME")));
				
				// A null column comes out of String.valueOf as the text "null", so the test
				// compares against that text.
				String parentNode = String.valueOf(nodeDetailsRow.get("PARENT_NODE_NAME"));
				if(!parentNode.equals("null")) {
					xmlNodeDetails.setParentElement(parentNode);
					parentNodes.put(parentNode, Boolean.FALSE);
				}				
				
				Long nodeId = NumberUtils.toLong(String.valueOf(nodeDetailsRow.get("NODE_ID")));
				criteria = new Criteria(Column.getColumn("Parser_XMLFieldDetails", "NODE_ID"), nodeId, 0);				
				// The sort is redone for every node so that the field rows below come back ordered
				// by PRIORITY.
				dataObject.sortRows("Parser_XMLFieldDetails", new SortColumn[] {new SortColumn("Parser_XMLFieldDetails", "PRIORITY", true)});
				Iterator<?> fieldDetailsIterator = dataObject.getRows("Parser_XMLFieldDetails", criteria);
				
				while(fieldDetailsIterator.hasNext()) {
					Row fieldDetailsRow = ((Row) fieldDetailsIterator.next());
					XMLFieldDetails fieldDetails = new XMLFieldDetails();
					fieldDetails.setAttributeName(String.valueOf(fieldDetailsRow.get("ATTRIBUTE_NAME")));
					fieldDetails.setAttributeValue(String.valueOf(fieldDetailsRow.get("ATTRIBUTE_VALUE")));
					fieldDetails.setCharacter((Boolean) fieldDetailsRow.get("IS_CHARACTER"));
					
					Long fieldId = NumberUtils.toLong(String.valueOf(fieldDetailsRow.get("FIELD_ID")));				
					criteria = new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0);
					Iterator<?> adsFieldIterator = dataObject.getRows("ADSFields", criteria);
					// A field with no matching ADSFields row stops the whole load with an
					// exception.
					if(!adsFieldIterator.hasNext()) {
						throw new IllegalArgumentException("INDEX FIELD NAME cannot be empty");
					}				
					Row uniqueField = ((Row) adsFieldIterator.next());				
					fieldDetails.setIndexFieldName(String.valueOf(uniqueField.get("NAME")));

					// A missing TRANSFORM_ID becomes 0 here, and the transform is attached only
					// when a params row with that TRANS_ID exists.
					Long transformId = NumberUtils.toLong(String.valueOf(fieldDetailsRow.get("TRANSFORM_ID")));		
					criteria = new Criteria(Column.getColumn("Parser_XMLFieldTransformParams", "TRANS_ID"), transformId, 0);		
					Iterator<?> transformArgsIterator = dataObject.getRows("Parser_XMLFieldTransformParams", criteria);
					
					// Only the first matching transform row is used.
					if (transformArgsIterator.hasNext()) {
						Row transformDetailsRow = ((Row) transformArgsIterator.next());
						XMLFieldTransformParams transformDetails = new XMLFieldTransformParams();
						transformDetails.setArgNames(String.valueOf(transformDetailsRow.get("TRANSFORM_ARG_NAME")));
						transformDetails.setArgValues(String.valueOf(transformDetailsRow.get("TRANSFORM_ARG_VALUE")));
						transformDetails.setTransformClass(String.valueOf(transformDetailsRow.get("TRANSFORM_CLASS")));						
						fieldDetails.setTransformDetails(transformDetails);
					}					
					xmlNodeDetails.setXmlFieldDetails(fieldDetails);
				}
				nodeDetails.add(xmlNodeDetails);
			}
		}
		return nodeDetails;
	}
	
	/**
	 * Returns format type and identifier rows for one log type, with no node or field data, so
	 * getCriteriaForFormat can test the file before the full load.
	 */
	public static DataObject getFormatIdentifierDO(Long logTypeID) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Parser_LogFormats"));		
		selectQuery.addJoin(new Join("Parser_LogFormats", "Parser_Locale2FormatMapping", new String[] {"FORMAT_ID"}, new String[] {"FORMAT_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_Locale2FormatMapping", "Parser_XMLFormatType", new String[] {"LOCALEMAP_ID"}, new String[] {"FORMAT_ID"}, 1));
		selectQuery.addJoin(new Join("Parser_XMLFormatType", "Parser_XMLFormatIdentifier", new String[] {"XML_FORMAT_ID"}, new String[] {"XML_FORMAT_ID"}, 1));		
		selectQuery.addSelectColumn(Column.getColumn("Parser_XMLFormatType", "*"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_XMLFormatIdentifier", "*"));

		Criteria criteria = new Criteria(Column.getColumn("Parser_Locale2FormatMapping", "LOCALEMAP_ID"), logTypeID, 0);
		selectQuery.setCriteria(criteria);
		return PERSISTENCE.get(selectQuery);
	}
	
	/**
	 * Creates the class with its no-arg constructor the first time it is asked for and returns the
	 * cached instance after that.
	 */
	public static XMLParser getParserHandlerInstance(String className)
	{	
		return PARSERINSTANCEMAP.computeIfAbsent(className, k -> {
			try {
				return (XMLParser) Class.forName(className).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			// computeIfAbsent stores nothing when the function returns null, so a class that
			// failed to load is tried again on the next call and the caller gets null.
			return null;
		});
	}
	
	public static XMLFormatIdentifier getValidatorHandlerInstance(String className)
	{	
		// Same caching as the parser map, but for format identifier validators; a failed load also
		// returns null here.
		return VALIDATORINSTANCEMAP.computeIfAbsent(className, k -> {
			try {
				return (XMLFormatIdentifier) Class.forName(className).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			return null;
		});
	}
}
