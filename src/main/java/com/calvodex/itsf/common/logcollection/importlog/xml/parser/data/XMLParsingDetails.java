/*
 * Carries the settings and running state for parsing one XML log: node details per type, reference
 * node entries, reference records keyed by a lookup value, common log data, parent node flags, the
 * start-node settings, parser format id and handler class name, a log count, and the earliest and
 * latest log times seen. Getters return the live collections, so a caller that changes them
 * changes this object's state. clearObjects empties most collections, while the counters, times
 * and scalar settings keep their values.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser.data;

import com.calvodex.itsf.common.logcollection.importlog.xml.data.XMLImportData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Saves data to be used while parsing xml log
 */
public class XMLParsingDetails {

	private Hashtable<String, ArrayList<XMLNodeDetails>> nodeDetails = new Hashtable<>();

	private ArrayList<XMLReferenceDetail> referenceNodes = new ArrayList<>();

	private Hashtable<String,Hashtable<String,Object>> referenceLogData = new Hashtable();

	private  Hashtable<String,Object> commonLogData = new Hashtable();

	private Hashtable<String, Boolean> parentNodes = new Hashtable<>();

	private String logStartingNode = null;
	private String groupStartingNode = null;

	private Long parserFormatId = null;
	private String handlerClass;

	private boolean isReferenceParsing = false;
	private String lookUpField;

	private final Hashtable<String,Hashtable<String, Hashtable<String,Object>>> referenceLogDataWithKey = new Hashtable<>();

	private XMLImportData xmlImportData = null;

	private long logCount = 0;

	private Long logStartsTime = null;
	private Long logEndsTime = null;

	public long getLogCount() {
		return logCount;
	}

	public void setLogCount(long logCount) {
		this.logCount = logCount;
	}

	public XMLImportData getImportData() {
		return xmlImportData;
	}

	public void setImportData(XMLImportData xmlImportData)
	{
		this.xmlImportData = xmlImportData;
	}

	public Hashtable<String, ArrayList<XMLNodeDetails>> getNodeDetails() {
		return nodeDetails;
	}

	public void setNodeDetails(String type, ArrayList<XMLNodeDetails> nodeDetails) {
		this.nodeDetails.put(type, nodeDetails);
	}

	public Hashtable<String,Hashtable<String,Hashtable<String,Object>>>getReferenceLogDataWithKey() { return referenceLogDataWithKey; }

	public void setReferenceLogDataWithKey(String key,Hashtable<String,Hashtable<String,Object>> log) {
		this.referenceLogDataWithKey.put(key,log);
	}

	public boolean isReferenceParsing() {
		return isReferenceParsing;
	}

	public void setReferenceParsing(boolean referenceParsing) {
		isReferenceParsing = referenceParsing;
	}

	public void setLookUpField(String lookUpField) {
		this.lookUpField = lookUpField;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}

	public ArrayList<String> getGroupStartingNode() {

		// Splits the comma-separated setting again on every call and does not trim, so "A, B"
		// gives "A" and " B"; getLogStartingNode works the same way. The setter must be called
		// first because split runs on the stored string.
		String []nodes = this.groupStartingNode.split(",");
		ArrayList<String> groupStartingNodes = new ArrayList<>();
		Collections.addAll(groupStartingNodes, nodes);

		return groupStartingNodes;
	}

	public void setGroupStartingNode(String groupStartingNode) {
		this.groupStartingNode = groupStartingNode;
	}

	public ArrayList<XMLReferenceDetail> getReferenceNodes() {
		return referenceNodes;
	}

	public void setReferenceNodes(XMLReferenceDetail referenceNodes) {
		this.referenceNodes.add(referenceNodes);
	}

	public Hashtable<String, Hashtable<String,Object>> getReferenceLogData() {
		return referenceLogData;
	}

	public void setReferenceLogData(Hashtable<String, Object> referenceLogData) {
		// The record is keyed by String.valueOf of its value under lookUpField, so setLookUpField
		// must come first. A record with no such value is stored under "null", and a later record
		// with the same key replaces the earlier one.
		this.referenceLogData.put(String.valueOf(referenceLogData.get(this.lookUpField)), referenceLogData);
	}

	public Long getParserFormatId() {
		return parserFormatId;
	}

	public void setParserFormatId(Long parserFormatId) {
		this.parserFormatId = parserFormatId;
	}

	public ArrayList<String> getLogStartingNode() {

		String []nodes = this.logStartingNode.split(",");
		ArrayList<String> logStartingNodes = new ArrayList<>();
		Collections.addAll(logStartingNodes, nodes);

		return logStartingNodes;
	}

	public void setLogStartingNode(String logStartingNode) {
		this.logStartingNode = logStartingNode;
	}

	public Hashtable<String,Object> getCommonLogData() {
		return commonLogData;
	}

	public void setCommonLogData(Hashtable<String,Object> commonLogData) {
		this.commonLogData = commonLogData;
	}

	public Hashtable<String, Boolean> getParentNodes() {
		return parentNodes;
	}

	public void setParentNodes(Hashtable<String, Boolean> parentNode) {
		this.parentNodes = parentNode;
	}

	public void flushReferenceLogData() { this.referenceLogData = null; }

	/**
	 * Empties the collections in place. setCommonLogData and setParentNodes store the caller's
	 * table itself, so that caller's table is emptied as well. referenceLogData, logCount and both
	 * times are not reset.
	 */
	public void clearObjects(){
		this.referenceLogDataWithKey.clear();
		this.referenceNodes.clear();
		this.nodeDetails.clear();
		this.commonLogData.clear();
		this.parentNodes.clear();
	}

	/**
	 * Takes any value whose String.valueOf is a whole number, such as a Long or "1500", and passes
	 * it to both bounds. Any other value throws NumberFormatException.
	 */
	public void setLogTime(Object time) {

		Long epoch = Long.valueOf(String.valueOf(time));

		setLogStartsTime(epoch);
		setLogEndsTime(epoch);
	}

	public void setLogStartsTime(Long starts_time) {

		if (logStartsTime == null){

			logStartsTime = starts_time;
		}
		else {

			// The first value is kept as given. After that, only a positive value below the
			// current one moves the start, so 500, then 300, then 0 leaves 300.
			if (starts_time > 0 && logStartsTime > starts_time){

				logStartsTime = starts_time;
			}
		}
	}

	public void setLogEndsTime(Long ends_time) {

		if (logEndsTime == null){

			logEndsTime = ends_time;
		}
		else {

			// Mirrors the start rule but keeps the largest positive value, so 500, then 300, then
			// 800 leaves 800.
			if (ends_time > 0 && logEndsTime < ends_time){

				logEndsTime = ends_time;
			}
		}
	}

	public Long getLogStartsTime() {
		return logStartsTime;
	}

	public Long getLogEndsTime() {
		return logEndsTime;
	}
}
