/*
 * Buffers the extracted text of one file and runs the policy checks on it in chunks. The
 * constructor splits the path with Policy.getFileDetails into file name, share path, type and
 * server. Callers feed text through updateContents, which runs Policy.checkPolicy each time the
 * buffer passes maxCharCount and then starts a new buffer. processLastSet must be called once at
 * the end: it checks the leftover text and hands the collected violationArray to the violation
 * cacher. The two stopwatches switch so that parsing time and pattern-matching time are measured
 * separately.
 */
package com.calvodex.fap.common.server.dlp;

import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.eventprocess.RAViolationsEventProcessing;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;

public class FilePolicyBroker extends PolicyBroker{
	private static Logger logger = Logger.getLogger(FilePolicyBroker.class.getName());

	private int sleepTimeInMillis = 25;	
	private String entityName;
	
	private StringBuilder stringBuilder = null;
	private String fileOwner;
	private String fileType;

    private Long domainId = null;
    private Long onedriveId = null;
    private String entityId = null;

	private FilePolicyBroker(String entityName, ArrayList<Policy> policies, int source, String fileOwner) throws ExclusionSatisfiedException 
	{
		this.sleepTimeInMillis = RaParams.getFileScanThreadSleepTime();
		this.maxCharCount = RaParams.getMaxCharToProcessRules();
		this.entityName = entityName;
		this.policies = policies;
		this.violationCount= new HashMap();
		this.violationMap = new HashMap();
		// The extra 100 chars of capacity leave room for the append that pushes the buffer past
		// maxCharCount.
		stringBuilder = new StringBuilder(maxCharCount+100);
		HashMap fileProps = Policy.getFileDetails(entityName);
		this.fileName = (String)fileProps.get("fileName");
		this.sharePath = (String) fileProps.get("sharePath");
		// strip the "\\server" prefix from share paths of sources other than 1
		if(source != 1) {
			// Example: "\\srv\data\x" gives shareIdx 2; the next backslash is at 5, so sharePath
			// becomes "\data\x". If there is no backslash after the server name, indexOf returns
			// -1 and substring throws.
			Integer shareIdx = this.sharePath.indexOf("\\\\")+2;
			Integer shareIdx2 =this.sharePath.indexOf("\\", shareIdx);
			this.sharePath = this.sharePath.substring(shareIdx2);	
		}
		this.fileType = (String)fileProps.get("fileType");
		this.serverName = (String) fileProps.get("serverName");
		this.dataSource = source;
		this.fileOwner = fileOwner;
		this.size = 0L;
	}

	public static FilePolicyBroker getInstance(String filePath, ArrayList<Policy> policies, int source, String fileOwner) throws ExclusionSatisfiedException
	{
		FilePolicyBroker broker = null;
		broker = new FilePolicyBroker(filePath, policies, source, fileOwner);
		return broker;
	}

	@Override
	public String getFileOwner() {
		return fileOwner;
	}
	public void setFileOwner(String name) {
		this.fileOwner = name;
	}
	public String getFileType() {
		return fileType;
	}
	@Override
	public String getFullEntityName() {
		return entityName;
	}

	@Override
	public Long getDomainId() {
		return domainId;
	}
	@Override
	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	@Override
	public Long getOnedriveId() { return onedriveId; }
	@Override
	public void setOnedriveId(Long onedriveId) {
		this.onedriveId = onedriveId;
	}

	@Override
	public String getEntityId() { return entityId; }
	@Override
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	@Override
	public void updateContents(char[] buf, int offset, int length) throws ExclusionSatisfiedException 
	{			
		// Records the time of the first text chunk only; later calls leave it unchanged.
		if(firstTikaParseTime == null) {
			firstTikaParseTime = new Timestamp(new Date().getTime());
		}
		stringBuilder.append(buf, offset, length);
		// The check runs only once the buffer is longer than maxCharCount, so a chunk can exceed
		// that limit by up to one append. Example: with a limit of 1000, appends of 600 and then
		// 500 give 1100 chars, and those 1100 chars are checked together.
		if(stringBuilder.length()>maxCharCount){
				dataSetCount++;
				suspendWatch(networkIOAndParsingWatch);
				startWatch(patternMatchWatch);
				Policy.checkPolicy(this.policies, this, stringBuilder.toString());
				stringBuilder = new StringBuilder(maxCharCount+100);
				suspendWatch(patternMatchWatch);
				startWatch(networkIOAndParsingWatch);
			
		}
		
	}

	public void updateContents(String sampleContent)	throws ExclusionSatisfiedException 
	{
		// form a char array
		char [] chars = sampleContent.toCharArray();
		// call the updateContents(char [], int, int)
		updateContents(chars, 0, chars.length);
		
	}
  	@Override
	public void processLastSet() throws ExclusionSatisfiedException
	{
		// Text left below the limit would otherwise never be checked. This flush must run before
		// the violations are sent, because it can add new violations.
		if(stringBuilder.length()>0)
		{
			suspendWatch(networkIOAndParsingWatch);
			startWatch(patternMatchWatch);
			Policy.checkPolicy(policies, this, stringBuilder.toString());
			stringBuilder=new StringBuilder();							
			suspendWatch(patternMatchWatch);
			startWatch(networkIOAndParsingWatch);

		}
	
		try{
			// Violations are forwarded in one batch, and the array is replaced so they are not
			// sent a second time. A failure here is printed, not thrown.
			if(violationArray.length() >0) {
				RAViolationsEventProcessing.getInstance().getViolationCacher().addEvent(violationArray);
				violationArray = new JSONArray();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	
		
	}
	
	@Override
	public void setInstanceId(Long sourceId) {
		// Does nothing for file sources.
		return;
	}

	private Timestamp firstTikaParseTime = null;
	public Timestamp getFirstTikaParseTime() {
		return this.firstTikaParseTime;
	}

	/**
	 * Counts the chunks checked inside updateContents; the final flush in processLastSet is not
	 * counted.
	 */
	private Integer dataSetCount = 0;
	public Integer getDataSetCount() {
		return this.dataSetCount;
	}

	@Override
	public void checkContent(String line, int count, int colNum) throws ExclusionSatisfiedException {
		
	}
}
