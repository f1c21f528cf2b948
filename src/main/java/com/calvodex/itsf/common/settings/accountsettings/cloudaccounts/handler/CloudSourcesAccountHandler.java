/*
 * Reads and writes a cloud account's collection status, stored as LOG_COLLECTION_STATUS in the
 * host's HostDetails row.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CloudSourcesAccountHandler
{

	private static final Logger LOGGER = Logger.getLogger(CloudSourcesAccountHandler.class.getName());

	/**
	 * Returns the status from the first matching HostDetails row. It expects a row for the host
	 * and an integer value.
	 */
	public static int getAccountStatus(String hostId) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL); // No I18N
		DataObject dataObject = DBHandler.getPersistenceObject().get("HostDetails", criteria); // No I18N
		int accountState = Integer.parseInt(dataObject.getFirstRow("HostDetails").get("LOG_COLLECTION_STATUS").toString());

		return accountState;
	}

	public static boolean validateCloudAccount(String hostId, boolean status) throws Exception
	{
		// The collector-down notice goes out only for a failed validation, and before the stored
		// status changes.
		if (!status)
		{
			LOGGER.log(Level.INFO, "Going to notify Cloud Source Collector Down for hostId : {0}", new Object[] { hostId });
			ImplProvider.getCloudSourcesAdapter().notifyCollectorDown(new JSONObject().put("hostId", hostId));
		}
		Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL);

		// True stores ENABLED and false stores CONNECTION_FAILED, which getDataSourceStatus
		// reports as an account connection failure. The post action then receives the same flag,
		// and the flag is returned unchanged.
		ITSFDBUtil.updateColumnValue("HostDetails", new String[] { "LOG_COLLECTION_STATUS" }, new Object[] { status ? LogCollectionStatus.ENABLED.getStatus() : LogCollectionStatus.CONNECTION_FAILED.getStatus() }, criteria);
		ImplProvider.getPostActionsImpl().updateCloudAccountStatus(hostId, status);
		return status;
	}

}
