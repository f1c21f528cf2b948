/*
 * Helpers that set up database bulk uploads: clearing old rows for a key, filling a
 * BulkUploadDetailsBean with table, column order and delimiters, and starting the uploader threads
 * that drain a file queue. The table-and-column overload of createNewBulkUploader builds the bean
 * from the factory's handler and the server line separator. It then delegates to the bean-based
 * overload, which starts the threads.
 */
package com.calvodex.itsf.common.database;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.calvodex.itsf.common.database.handlers.DataBaseHandlerFactory;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.processor.ITSMaxProcessorInfo;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Logger;

public class  DatabaseBulkUploadHandler {
	private static final Logger LOGGER = Logger.getLogger(DatabaseBulkUploadHandler.class.getName());
	public static void clearOldComputerEntries(String tableName, String columnName, Object identityOrUniqueKey) throws DataAccessException {
		LOGGER.info("clearOldComputerEntries called for table :" + tableName);
		long time = System.currentTimeMillis();
		// The criteria pairs the column of the given table with the key value; deleteExistingRows
		// then removes the rows it selects, and the elapsed milliseconds are logged.
		Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), identityOrUniqueKey, 0);
		ITSFDBUtil.deleteExistingRows(tableName, criteria);
		LOGGER.info("Time taken to flush old Data :" + (System.currentTimeMillis() - time));
	}

	public static CommonQueueProcessor<String> createNewBulkUploader(ConcurrentQueue<String> queue, String targetTableName, String columnOrder) {
				DataBaseSpecificActions handler = DataBaseHandlerFactory.getInstance().getDataBaseHandler();
		BulkUploadDetailsBean bean = new BulkUploadDetailsBean();
		loadDetailsBean(bean, targetTableName, columnOrder);
	        bean.setFieldTerminator(handler.getFieldDelimiter());
        	bean.setLineTerminator(ITSFServerDetailsBean.getLineSeparator());
	        bean.setEncloseChar(handler.getEncloseChar());
		return createNewBulkUploader(queue, bean);
	}

	/**
	 * Instantiate new Bulk Uploaders
	 * @param queue
	 * @param bean
	 * @return
	 */
	public static CommonQueueProcessor<String> createNewBulkUploader(ConcurrentQueue<String> queue, BulkUploadDetailsBean bean) {
		DataBaseBulkUploader uploader = new DataBaseBulkUploader(queue, bean);
		// A single uploader, and so one bean, is shared by all started threads. The loop starts
		// getDbdump_dynamic() of them, and when that value is zero or less no thread is started
		// but the uploader is still returned.
		for (int count = 0; count < ITSMaxProcessorInfo.getDbdump_dynamic(); count++) {
			Thread thred = uploader.start();
			thred.setName(DataBaseBulkUploader.class.getName());
		}
		return uploader;
	}

	public static void loadDetailsBean(BulkUploadDetailsBean bean, String targetTableName, String columnOrder) {
		bean.setColumnOrder(columnOrder);
		bean.setTableName(targetTableName);
	}

}
