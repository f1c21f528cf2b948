/*
 * Buffers rows of typed values into tab-delimited UTF-8 CSV files in one folder and hands each
 * finished file to a DumpFileToRepository queue. addEvent checks a batch against the per-column
 * type list, writes it through a CsvWriter that is opened when first needed, and counts rows. When
 * the count reaches maxLine, or a batch ends and isAppend is false, moveAndCreateNewCsvWriter
 * flushes, queues the file name with its row count and drops the writer, so the next write opens a
 * new file. The writer, row count and file counter are shared state guarded by lock, and another
 * thread may also take that lock to force a rotation. readFile parses such a file back into typed
 * JSON rows.
 */
package com.calvodex.dsp.riskanalysis.component.eventprocess;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;

public class EventCacher {
	
	/**
	 * Writes two batches of 400 four-column rows with maxLine 350 and no dump target. Column 3
	 * holds Integer values, which validateEvent accepts for a "long" column, and column 4 holds
	 * Boolean values, which it accepts for "text".
	 */
	public static void main(String[] args) throws Exception{
		ArrayList<String> dataType =new ArrayList<>();
		dataType.add("text");
		dataType.add("long");
		dataType.add("long");
		dataType.add("text");
		EventCacher x = new EventCacher("E:\\build_test\\performanceTest\\ExampleCo_FAP_64bit_windows\\Tmp\\raTemp","RAIncident",350,dataType, Boolean.TRUE, null);
		JSONArray z=new JSONArray();
		for(int i=0; i< 400; i++) {
			JSONArray obj = new JSONArray();
			obj.put("fdghjkl;gfghjkl;kjhgjkl;"+i);
			obj.put(1L+i);
			obj.put(i);
			obj.put(Boolean.TRUE);
			z.put(obj);
		}
		Long starttime = System.currentTimeMillis();
		x.addEvent(z);
		x.addEvent(z);
		
	}
	
	private String location = null;
	/**
	 * Row count at which the current file is closed and queued; the constructor always replaces
	 * this default.
	 */
	private Integer maxLine = 1000 ;
	private String fileNameSuffix = null;
	private String fileNamePrefix = null;
	/**
	 * Rows written to the current file. It is reset only when getWriter opens a new file, so after
	 * a rotation it still holds the previous file's count.
	 */
	private Integer currentLine = 0;
	private Long fileCreatedTime = null;
	private ArrayList<String> columnDataTypes = null;
	/**
	 * Incremented just before each new file is opened, so the first file carries s1 in its name.
	 */
	private Integer fileCount =0;
	/**
	 * Used as FileOutputStream's append flag. When false, it also makes addEvent rotate after
	 * every batch.
	 */
	private Boolean isAppend = null;
	private CsvWriter csvWriter= null;
	private char delimiter = '\t';
	private DumpFileToRepository dumpFile = null;
	/**
	 * Serialises writing and rotation between addEvent and other threads calling
	 * moveAndCreateNewCsvWriter. A Java monitor is reentrant, so the rotation started inside
	 * addEvent does not block on it.
	 */
	private Object lock = new Object();
	
	public EventCacher(String location, String tableName, Integer maxLine,ArrayList<String> columnDataTypes, Boolean isAppend, DumpFileToRepository dumpFile) {
		this.location = location;
		this.fileNamePrefix = tableName;
		this.maxLine = maxLine;
		this.fileNameSuffix = ".csv";
		this.currentLine = 0;
		this.columnDataTypes = columnDataTypes ;
		this.isAppend = isAppend;
		this.dumpFile= dumpFile;
	}
	
	/**
	 * The creation time and counter are set before getFileLocation runs, so the path names the new
	 * file rather than the previous one.
	 */
	private CsvWriter getWriter() throws Exception {
		if(csvWriter==null) {
			fileCreatedTime = System.currentTimeMillis();
			++fileCount;
			currentLine = 0;
			csvWriter = new CsvWriter(new OutputStreamWriter(new FileOutputStream(getFileLocation(), getIsAppend()), "UTF-8"), delimiter);
		}
		return csvWriter;
	}

	private String getFileLocation() {
		StringBuilder fileName = new StringBuilder();
		fileName.append(getLocation());
		fileName.append(File.separator);
		fileName.append(getFileName());
		return fileName.toString();
	}

	/**
	 * With prefix RAIncidents and count 2 this gives RAIncidents_<millis>s2.csv; the text before
	 * the first underscore is what RAEventProcessing.process reads back as the table name.
	 */
	private String getFileName() {
		StringBuilder fileName = new StringBuilder();
		fileName.append(getFileNamePrefix());
		fileName.append("_");
		fileName.append(getFileCreatedTime());
		fileName.append("s");
		fileName.append(getFileCount());
		fileName.append(getFileNameSuffix());
		return fileName.toString();
	}
	
	public String getLocation() {
		return location;
	}
	
	/**
	 * Queues the bare file name, not the full path, together with the row count. If either is
	 * missing it throws an exception naming it, and the file name is checked first.
	 */
	private void dumpFile(String fileName) throws Exception {
		if(dumpFile!=null && fileName!=null) {
			dumpFile.addTempFiletoQueue(fileName ,getCurrentLine());
		}else {
			if (fileName==null) {
				throw new Exception("File name is Empty");
			}
			if (dumpFile==null) {
				throw new Exception("DumpFileToRepository is Empty");
			}
		}
	}
	
	public Long getFileCreatedTime() {
		return fileCreatedTime;
	}

	public Integer getMaxLine() {
		return maxLine;
	}

	public String getFileNameSuffix() {
		return fileNameSuffix;
	}

	public String getFileNamePrefix() {
		return fileNamePrefix;
	}

	public Integer getCurrentLine() {
		return currentLine;
	}
	
	public Integer getFileCount() {
		return fileCount;
	}

	public Boolean getIsAppend() {
		return isAppend;
	}

	/**
	 * The row that brings the count to maxLine, e.g. the 300th row with maxLine 300, hands the
	 * file off, and the next write opens a new one.
	 */
	private void incrementCurrentLineNumber() throws Exception{
		currentLine = getCurrentLine() + 1;
		if((getCurrentLine()) >= getMaxLine()) {
			moveAndCreateNewCsvWriter();
		}
	}
	
	public void moveAndCreateNewCsvWriter() throws Exception {
		synchronized(lock) {
			// The rotation depends on the row counter, not on whether a writer is currently open.
			if(getCurrentLine()>0) {
				getWriter().flush();
				// getCurrentLine still holds this file's row count here, because the reset happens
				// only in getWriter.
				dumpFile(getFileName());
				try {
					getWriter().close();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
				// Clearing the writer is what makes the next getWriter call open a fresh file.
				csvWriter = null;
			}
		}
		
	}

	public void addEvent(JSONArray events) throws Exception {
		if(events!=null && events.length()>=1) {
			// The whole batch is checked before any row is written, so one bad value rejects the
			// batch with no partial output.
			validateEvent(events);
			synchronized(lock) {
				for(int index =0; index< events.length(); index++) {
					JSONArray event = events.getJSONArray(index);
					for(int subIndex =0; subIndex < event.length(); subIndex ++) {
						Object value = event.get(subIndex);
						if(value==null) {
							// A null value becomes an empty field, which keeps the column
							// positions aligned.
							getWriter().write("");
						}else {
							getWriter().write(value.toString());
						}
					}
					getWriter().endRecord();
					incrementCurrentLineNumber();
				}
				getWriter().flush();
				// In non-append mode each batch ends up in its own queued file.
				if(!getIsAppend()) {
					moveAndCreateNewCsvWriter();
				}
			}
		}else {
			throw new Exception("## Event list is Empty");
		}
	}
	
	/**
	 * Types are looked up by column position, so a row may not have more values than
	 * columnDataTypes has entries. A "text" column accepts String or Boolean, a "long" column
	 * accepts Integer or Long, and null values pass. Line numbers in the error message start at 1.
	 */
	private Boolean validateEvent(JSONArray events) throws Exception {
		int lineNumber = 1;
		for(int mainIndex= 0; mainIndex<events.length(); mainIndex++) {
			JSONArray event = events.getJSONArray(mainIndex);
			for(int subIndex= 0; subIndex<event.length(); subIndex++) {
				Object value = event.get(subIndex);
				if(value!=null) {
					if(value instanceof String && columnDataTypes.get(subIndex).equals("text")) {
						
					}
					else if(value instanceof Integer && columnDataTypes.get(subIndex).equals("long")) {
						
					}
					else if(value instanceof Boolean && columnDataTypes.get(subIndex).equals("text")) {
						
					}
					else if(value instanceof Long && columnDataTypes.get(subIndex).equals("long")) {
						
					}else {
						throw new Exception("Invalid data on line "+lineNumber+" on column "+(subIndex+1)+" and the value is "+event);
					}
				}
			}
			lineNumber++;
		}
		return Boolean.TRUE;
	}
	 
	public JSONArray readFile(String fileName) throws Exception{
		if(fileName!=null && !fileName.equals("")) {
			CsvReader reader = new CsvReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"),delimiter);
			JSONArray incidentArr = new JSONArray();
			while(reader.readRecord()) {
				String[] values =  reader.getValues();
				Integer index = 0;
				JSONArray jArray = new JSONArray();
				for(String val : values) {
					// Only non-empty values in "long" columns become Long; empty "long" fields and
					// every other type stay as strings.
					if(columnDataTypes.get(index).equals("text")) {
						jArray.put(val);
					}else if(columnDataTypes.get(index).equals("long") && !val.equals("")) {
						jArray.put(Long.parseLong(val));
					}else {
						jArray.put(val);
					}
					index++;
				}
				incidentArr.put(jArray);
			}	
			try {
				reader.close();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			return incidentArr;
		}else {
			throw new Exception("# FileName is invalid");
		}
	}

}
