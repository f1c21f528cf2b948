/*
 * Collects parsed log records for one host or application into a text batch and hands the batch to
 * LogIndexingAPI as a single document. Callers feed records through addToBuffer, which first
 * flushes the pending batch through updateIndex when 250 records are held or when the record's
 * DATE differs from the batch's. updateIndex can also be called directly to push a partial batch.
 * Each record's indexed fields are joined with the indexer's field and line delimiters, and
 * non-Oracle records also add their MESSAGE to a second buffer that is sent as the MSGFIELD field.
 * One lock object guards the record buffer during appends and flushes, and init resets the batch
 * state after each flush attempt.
 */
package com.adventnet.sa.server.lc;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;

public class LogBuffer {

	private static final Logger LOGGER = Logger.getLogger(LogBuffer.class.getName());

	private static final String FIELD_SEPARATOR = LogIndexingAPI
			.getInstance().getFieldDelimiter();
	private static final String RECORD_SEPARATOR = LogIndexingAPI.getInstance().getLineDelimiter();
	private static final String MSG_SEPARATOR = LogIndexingAPI.getInstance().getMsgDelimiter();

	private String type = null;
	private Long hostId = null;
	private String hostName = null;
	private Long appId = null;
	private Long formatId = null;
	/**
	 * Field names for this type, in the order their values are written into each record line.
	 */
	private List indexFields = null;
	/**
	 * DATE of the current batch; 0 means no record has been seen yet.
	 */
	private int previousDate = 0;
	/**
	 * Extra fields sent with each batch; for types that keep messages, the last slot stays null
	 * except while a batch is being sent.
	 */
	private Field[] luceneFields = null;

	private StringBuffer logBuffer = new StringBuffer();
	private StringBuffer msgBuffer = new StringBuffer();

	private LogIndexingAPI indexer = LogIndexingAPI.getInstance();

	private int recordCount = 0;
	/**
	 * TIME of the first and latest record in the batch, passed to the indexer as strings; 0 means
	 * the batch is empty.
	 */
	private long batchStartTime = 0;
	private long batchEndTime = 0;
	private Object syncObj = new Object();

	public LogBuffer(String type, Long hostId, String hostName, Long appId,
			Long formatId) {

		this.type = type.toLowerCase();
		this.hostName = hostName.toLowerCase();
		indexFields = FieldRepository.get_instance().getIndexFields(type);
		// Only Oracle and Printer carry application and format ids; all other types are keyed by
		// host id.
		if(type.equalsIgnoreCase("Oracle")||type.equalsIgnoreCase("Printer")) {
			this.appId = appId;
			this.formatId = formatId;
			initAppLuceneFields();
		} else {
			this.hostId = hostId;
			initLuceneFields();
		}
		indexer.getFieldDelimiter();
	}

	private void initLuceneFields() {
		FieldType ft = new FieldType();
		ft.setStored(true);
		ft.setTokenized(true);

		Field hostId = new Field("HOSTID", this.hostId.toString(), ft);
		Field hostName = new Field("HOSTNAME", this.hostName.toString(), ft);
		Field hostType = new Field("HOSTTYPE", type, ft);
		luceneFields = new Field[] { hostType, hostId, hostName, null };
	}

	private void initAppLuceneFields() {
		FieldType ft = new FieldType();
		ft.setStored(true);
		ft.setTokenized(true);

		Field appId = new Field("APPID", this.appId.toString(), ft);
		Field formatId = new Field("FORMATID", this.formatId.toString(), ft);
		Field hostName = new Field("HOSTNAME", this.hostName.toString(), ft);
		luceneFields = new Field[] { hostName, appId, formatId };

		// Printer keeps a fourth slot because updateIndex writes index 3 for every type except
		// Oracle; Oracle batches carry only three fields.
		if (type.equalsIgnoreCase("Printer")) {
			luceneFields = new Field[] { hostName, appId, formatId, null };
		} else {
			luceneFields = new Field[] { hostName, appId, formatId };
		}
	}

	public void addToBuffer(Log log) {
		LOGGER.log(Level.FINER,"Received Log"+log);
		// DATE must be an Integer, otherwise the cast throws before anything is buffered.
		int currentDate = (Integer) log.get("DATE");
		if (previousDate == 0) {
			previousDate = currentDate;
		}

		// flush the batch when it is full or the date changes
		if (recordCount >= 250 || previousDate != currentDate) {
			// The flush happens before the new record is appended, so the 251st record becomes the
			// first of a new batch, and a record with a new DATE starts its own batch.
			updateIndex();
			previousDate = currentDate;
		}

		// buffering current log
		long timeInMillis = 0;
		try {
			// TIME may be a Long or a numeric String; any other type makes the fallback cast
			// throw.
			timeInMillis = (Long) log.get("TIME");
		} catch (ClassCastException e) {
			timeInMillis = Long.parseLong((String) log.get("TIME"));
		}

		if (batchStartTime == 0) {
			batchStartTime = timeInMillis;
			batchEndTime = timeInMillis;
		} else {
			batchEndTime = timeInMillis;
		}

		synchronized (syncObj) {// this is to have threadsafe action
			// Each value is followed by the field delimiter and the record ends with the line
			// delimiter; a missing value is appended as the text null.
			for (int i = 0; i < indexFields.size(); i++) {
				String field = (String) indexFields.get(i);
				logBuffer.append((Object) log.get(field));
				logBuffer.append(FIELD_SEPARATOR);
			}

			logBuffer.append(RECORD_SEPARATOR);
		}
		// TODO make it dynamic
		if(!(type.equalsIgnoreCase("oracle"))){
			// Oracle batches keep no message text, which matches their three-field array.
			msgBuffer.append((Object) log.get("MESSAGE"));
			msgBuffer.append(MSG_SEPARATOR);
		}
		
		recordCount++;
	}

	public boolean updateIndex() {

		boolean isRecordPresent = false;
		if (recordCount > 0) {
			synchronized (syncObj) {// this is to have threadsafe action
				try {
					LOGGER.log(Level.FINE, "About to update index : "
							+ batchStartTime + ", " + batchEndTime + ", "
							+ recordCount);
					if (recordCount > 0) {
						if(type.equalsIgnoreCase("oracle")){
							// Both buffers are lowercased before sending, and the start and end
							// times are passed as decimal strings.
							indexer.updateDocToIndex(
									logBuffer.toString().toLowerCase(),
									"" + batchStartTime, "" + batchEndTime,
									luceneFields);
						} else {
							FieldType ft = new FieldType();
							ft.setStored(true);
							luceneFields[3] = new Field("MSGFIELD", msgBuffer
									.toString().toLowerCase(), ft);
							indexer.updateDocToIndex(
									logBuffer.toString().toLowerCase(),
									"" + batchStartTime, "" + batchEndTime,
									luceneFields);
						}
						// True only when the indexer call returned without a LogSearchException.
						isRecordPresent = true;
					} else {
						isRecordPresent = false;
					}

				} catch (LogSearchException e) {
					e.printStackTrace();
					isRecordPresent = false;
				} finally {
					// Runs even after a failed send, so the batch is discarded rather than kept
					// for the next flush.
					init();
				}
			}
		}
		return isRecordPresent;

	}

	/**
	 * Starts a new empty batch; clearing slot 3 keeps one batch's messages from being sent with
	 * the next batch.
	 */
	private void init() {
		logBuffer = null;
		logBuffer = new StringBuffer();
		batchStartTime = 0;
		batchEndTime = 0;
		recordCount = 0;
		// TODO make it dynamic
		if (!type.equalsIgnoreCase("oracle")) {
			msgBuffer = new StringBuffer();
			luceneFields[3] = null;
		}

	}

	public String toString() {
		return "Log Buffer for host: " + hostName;
	}

}
