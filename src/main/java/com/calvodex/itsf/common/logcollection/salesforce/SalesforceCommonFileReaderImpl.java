/*
 * Gathers the state a Salesforce log read needs and puts it into taskParams before collection
 * starts. The file reader id, cloud account id, last read time and source come from the store
 * config of the collection, the last message time comes from the ELAConfiguredLogCollection row,
 * and the user and report scan times and their device config ids come from the host's
 * ITSDeviceConfigParams. The method returns true unconditionally.
 */
package com.calvodex.itsf.common.logcollection.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.logcollection.logcollector.jdk.BaseJDKLCollector;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.ConfigParamsUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import org.json.JSONObject;

public abstract class SalesforceCommonFileReaderImpl extends BaseJDKLCollector {

	@Override
	public boolean preActions(Long scheduleId, DataObject dataObject, JSONObject taskParams) throws Exception {
		// The host id keys the four per-host lookups at the end of the method.
		String hostId = taskParams.get("hostId").toString();

		taskParams.put("salesforceFileReaderId", LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(),"FILE_READER_UID"));	//No I18N
		taskParams.put("cloudAccountId", LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(),"CLOUD_ACCOUNT_UID"));	//No I18N
		taskParams.put("lastScanTime", LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(),"LAST_READ_TIME"));	//No i18N
		// This value is read straight from the ELAConfiguredLogCollection row in the given data
		// object, not through LogStoreUtil, so that row must be in the data object.
		taskParams.put("lastMsgTime", dataObject.getRow("ELAConfiguredLogCollection", new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), taskParams.get("collectionConfigId").toString(), QueryConstants.EQUAL)).get("LAST_MSG_TIME"));	//No i18N
		taskParams.put("source", LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(), "SOURCE"));	//NO I18N

		taskParams.put("userLastScanTime",ConfigParamsUtil.getConfigParam("ITSDeviceConfigParams","HOST_ID",dataObject,hostId,"USER_LAST_SCAN_TIME"));	//NO I18N
		taskParams.put("reportLastScanTime",ConfigParamsUtil.getConfigParam("ITSDeviceConfigParams","HOST_ID",dataObject,hostId,"REPORT_LAST_SCAN_TIME"));	//NO I18N
		
		// This is the DEVICE_CONFIG_ID of the config row that holds USER_LAST_SCAN_TIME, so each
		// id pairs with its own scan time.
		taskParams.put("userConfigId",ConfigParamsUtil.getConfigColumnValue("ITSDeviceConfigParams","HOST_ID",dataObject,hostId,"USER_LAST_SCAN_TIME","DEVICE_CONFIG_ID"));	//NO I18N
		taskParams.put("reportConfigId",ConfigParamsUtil.getConfigColumnValue("ITSDeviceConfigParams","HOST_ID",dataObject,hostId,"REPORT_LAST_SCAN_TIME","DEVICE_CONFIG_ID"));	//NO I18N
		return true;
	}

}
