/*
 * Uploads data files taken from a shared queue into the database, one file per process call, by
 * asking the database handler for a dump command and then running it. The handler comes from
 * DataBaseHandlerFactory once, in a static block, and every uploader instance shares it. Each
 * instance has its own BulkUploadDetailsBean describing the target. After a successful dump the
 * file is deleted if the bean asks for it, while a failed dump leaves the file in place and is
 * only logged.
 */
package com.calvodex.itsf.common.database;

import com.calvodex.itsf.common.database.handlers.DataBaseHandlerFactory;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class DataBaseBulkUploader extends ConcurrentQueueProcessor<String> {
	private static final Logger LOGGER = Logger.getLogger(DataBaseBulkUploader.class.getName());
	private BulkUploadDetailsBean bean = null;
	private static DataBaseSpecificActions handler = null;
	static {
		handler = DataBaseHandlerFactory.getInstance().getDataBaseHandler();
	}

	/**
	 * Sole Constructor
	 * 
	 * @param queue Concurrent queue from which objects are polled and processed
	 * @param bean details of the bulk upload target
	 */
	public DataBaseBulkUploader(ConcurrentQueue<String> queue, BulkUploadDetailsBean bean) {
		super(queue, DataBaseBulkUploader.class.getName());
		this.bean = bean;
	}

	/**
	 * Post invoked process goes here
	 */
	@Override
	public void postInvoke() {
		super.postInvoke();
		LOGGER.info("DataBaseBulkUploader Exited process");
	}

	/**
	 * process abstract methods goes here
	 */
	@Override
	public void process(String data) throws Exception {
		processFile(handler, data);
	}

	/**
	 * File Polled from the concurrent queue going to process here
	 * 
	 * @param handler
	 * @param file
	 * @throws InterruptedException
	 */
	private void processFile(DataBaseSpecificActions handler, String file) throws InterruptedException {
		try {
			boolean uploadStatus = true;
			Pair<String, ArrayList<String>> query = handler.loadDumpDataQuery(bean, file);
			LOGGER.info("Going to process Query :" + formatMSSQLQuery(handler.getDebugDumpQuery(query)));
			// A null query skips the dump but leaves uploadStatus true, so the file is still
			// reported as processed and may be deleted.
			if (query != null) {
				uploadStatus = handler.dumpData(query.getKey(), file, query.getValue());
			}
			if (uploadStatus) {
				LOGGER.info("Dump Query SuccessFully processed :" + formatMSSQLQuery(handler.getDebugDumpQuery(query)));
				if (bean.isDeleteAfterDump()) {
					FileHandler.deleteFile(file);
				}
			} else {
				LOGGER.info("Dump Query Failed :" + formatMSSQLQuery(handler.getDebugDumpQuery(query)));
			}
		}
		catch (IllegalArgumentException exp) {
			LOGGER.info("Exception while file processing : " + exp.getMessage());
		}
	}

	/**
	 * Cuts the command text at the earlier of "-U" and "-P" so the user and password arguments
	 * stay out of the log; for example "bcp t in f -S h -U u -P p" becomes "bcp t in f -S h ".
	 * Both flags must occur after position zero, otherwise the text, or null, is returned
	 * unchanged.
	 */
	public static String formatMSSQLQuery(String query) {
		int uIndex = query == null ? -1 : query.indexOf("-U");
		int pIndex = query == null ? -1 : query.indexOf("-P");
		if (uIndex > 0 && pIndex > 0) {
			return query.substring(0, uIndex < pIndex ? uIndex : pIndex);
		}
		return query;
	}
}
