/*
 * Turns an action into queued executions and later delivers its completion callback. doPreProcess
 * records one executable action group for the action. It then queues either the action itself or,
 * when its properties carry a BULK list, cloned sub-actions in batches, and finally submits the
 * queue. When the callback has a limited-data-sync key, it caches a mapping from the group's key
 * to the callback's key. sendCallback, run under a per-group lock, writes the group id to the
 * callback's storage stream, drops that cached key and calls onComplete.
 */
package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;

public class APFActionEngine {

	private static final Logger LOGGER = Logger.getLogger(APFActionEngine.class.getName());

	public static void doPreProcess(APFActionBean action) throws Exception {

		APFActionInput actionInput = action.getActionInput();
		APFActionQueueBean queue = new APFActionQueueBean();
		Persistence persistence = CommonUtil.getPersistence();
		DataObject executableActionsDO = persistence.constructDataObject();
		HashMap props = actionInput.getProperties();

		/**
		 * Constructing ExecutableActionGroup, one group for the action
		 */
		Row executableActionGroupRow = APFActionEngineUtil.addExecutableActionGroupEntry(action, actionInput,
				executableActionsDO);

		// Each BULK entry is the property map of one sub-action; all sub-actions share the single
		// group row and are queued in batches of the configured size.
		if (props != null && props.containsKey("BULK")) {
			ArrayList<APFActionBean> subActionGroup = new ArrayList<APFActionBean>();
			ArrayList<HashMap> propertiesArray = (ArrayList<HashMap>) props.get("BULK");
			Long batchSize = APFActionEngineUtil.getActionBatchSize(actionInput);

			Long propertiesArrayIndex = 1l;
			for (HashMap propertiesObject : propertiesArray) {
				// Each sub-action gets a clone of the parent input with its own properties, and a
				// UNIQUE_IDENTIFIER entry, if present, becomes its request id.
				APFActionInput subActionInput = actionInput.clone();
				subActionInput.setProperties(propertiesObject);
				if (propertiesObject.containsKey("UNIQUE_IDENTIFIER")) {
					subActionInput.setRequestId(propertiesObject.get("UNIQUE_IDENTIFIER"));
				}
				APFActionBean subAction = new APFActionBean(action.getEventVsActionId(), action.getActionExecutionId(),
						subActionInput, action.getActionResult().clone()).build();
				// The group index is the sub-action's position within its current batch,
				// restarting at zero after each flush.
				subAction.setGroupIndex((long) subActionGroup.size());
				subActionGroup.add(subAction);

				// Flushes when the batch is full or the last entry is reached; for example 5
				// entries with batch size 2 flush after entries 2, 4 and 5, giving batches of 2, 2
				// and 1, while batch size 8 flushes once after entry 5.
				if ((batchSize == propertiesArray.size()) && (batchSize == subActionGroup.size())
						|| (batchSize > propertiesArray.size())
								&& (propertiesArrayIndex.longValue() == propertiesArray.size())
						|| (batchSize < propertiesArray.size())
								&& ((batchSize == subActionGroup.size()) || (propertiesArrayIndex.longValue() == propertiesArray.size()))) {
					APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, subActionGroup, executableActionsDO,
							queue, 1);
					// A new DataObject and an emptied list let the next batch start without the
					// rows already queued.
					executableActionsDO = persistence.constructDataObject();
					subActionGroup.clear();
				}

				propertiesArrayIndex++;
			}
			// The last entry always triggers a flush, so only an empty BULK list leaves the queue
			// empty here.
			if (queue.isEmpty()) {
				LOGGER.log(Level.SEVERE, "Action is skipped for [" + action.getEventVsActionId() + "] due to empty payload");
			}
		} else {
			APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, 
					new ArrayList<APFActionBean>(Collections.singletonList(action)), executableActionsDO, queue, 0);
		}

		// Links the group's sync key to the callback's sync key so the mapping can be looked up by
		// group id until sendCallback removes it.
		if ((action.getActionCallback() != null)
				&& APFAMCommonUtil.hasLimitedDataSyncKey(action.getActionCallback().getRefId().toString())) {
			CacheHandler.put(
					APFAMCommonUtil.getLimitedDataSyncKey(action.getExecutableActionGroupId().toString()),
					APFAMCommonUtil.getLimitedDataSyncKey(action.getActionCallback().getRefId().toString()));
		}

		// Nothing is submitted until every batch, or the single action, has been added to the
		// queue.
		queue.submitQueue();
	}

	public static void sendCallback(Long executableActionGroupId, Long executableActionId) throws Exception {
		// If the lock for this group cannot be taken, the method returns without sending anything.
		if (APFLockUtil.lock("ACTION_CALLBACK_LOCK_KEY" + executableActionGroupId)) {
			try {
				Row executableActionGroupRow = (Row) DBUtil.getRowFromTable("APFExecutableActionGroup",
						"EXECUTABLE_ACTION_GROUP_ID", executableActionGroupId);
				APFEventActionCallbackInterface actionCallback = (APFEventActionCallbackInterface) SerializationUtils
						.deserialize((InputStream) executableActionGroupRow.get("CALLBACK_INSTANCE"));
				// A failure writing to storage is only logged, so the cache cleanup and onComplete
				// still run.
				try {
					OutputStream outputStream = APFDataStorageUtil.getOutputStream(actionCallback.getRefId().toString());
					outputStream.write(SerializationUtils.serialize(executableActionGroupId.toString()));
					DBUtil.safeClose(outputStream);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Unable to send action callback sent for :: ["+executableActionId +" ," + executableActionGroupId
							+ "] due to " + e.getMessage(), e);
				}
				// Removes the entry doPreProcess cached under this group's key.
				String limitedSyncKey = APFAMCommonUtil.getLimitedDataSyncKey(executableActionGroupId.toString());
				if (CacheHandler.containsKey(limitedSyncKey)) {
					CacheHandler.removeCache(limitedSyncKey);
				}
				LOGGER.log(Level.INFO, "Action callback sent for :: ["+executableActionId +" ," + executableActionGroupId + "]");
				try {
					actionCallback.onComplete();
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception occurred on callback handling for :: ["+executableActionId +" ," + executableActionGroupId + "]", e);
				}
			} finally {
				// Released in finally so an exception while reading or deserializing the row
				// cannot leave the group locked.
				APFLockUtil.unlock("ACTION_CALLBACK_LOCK_KEY" + executableActionGroupId);
			}
		}
	}
}
