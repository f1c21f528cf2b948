/*
 * Collects violation entries, each holding a violation text, front and back display texts and a
 * confidence level, in a list that getRecords returns directly, so callers can change it.
 */
package com.calvodex.fap.common.server.dlp;

import java.util.ArrayList;

public class ViolationRecordsSet {

	protected ArrayList<ViolationRecord> records = new ArrayList();

	protected ViolationRecordsSet(){}

	protected void addRecord(ViolationRecord record){
		records.add(record);
	}

	public ArrayList<ViolationRecord> getRecords(){
		return records;
	}

	/**
	 * Always returns true.
	 */
	public boolean addViolationRecord(String violationText, String displayTextFront, String displayTextBack, Integer confidenceLevel){
		ViolationRecord record = new ViolationRecord(violationText, displayTextFront, displayTextBack, confidenceLevel);
		addRecord(record);
		return true;
	}

	/**
	 * Inner, non-static class: each instance is tied to an enclosing ViolationRecordsSet, so
	 * outside code needs a set to create one.
	 */
	public class ViolationRecord{
		public String violationText;
		public String displayTextFront;
		public String displayTextBack;
		public Integer confidenceLevel;

		public ViolationRecord(String violationText, String displayTextFront, String displayTextBack, Integer conidenceLevel){
			this.violationText = violationText;
			this.displayTextFront = displayTextFront;
			this.displayTextBack = displayTextBack;
			this.confidenceLevel = conidenceLevel;
		}

		/**
		 * Without a confidence argument, the level defaults to 50.
		 */
		public ViolationRecord(String violationText, String displayTextFront, String displayTextBack){
			this.violationText = violationText;
			this.displayTextFront = displayTextFront;
			this.displayTextBack = displayTextBack;
			this.confidenceLevel = 50;
		}
	}
}
