/*
 * Static helpers that read and write web gateway records in the persistence layer. Most tables are
 * keyed by SOURCE_ID: server config, sync status, proxy chain, MITM config, version, ping-pong,
 * status values and memory usage. The single-row lookups query through DBUtils.getPersistence()
 * and hand back a Row, or null when nothing matched or when a DataAccessException was caught and
 * logged at INFO. createNewGateway first registers the source to obtain its ID, then inserts all
 * five per-gateway rows in one add call. Later changes go through keyed UpdateQuery calls or
 * get-modify-then-add/update upserts, and old telemetry is removed by time-bounded deletes. The
 * only state the methods share is the logger.
 */
package com.calvodex.dsp.casb.component.config.src;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.component.config.aa.AppManager;
import com.calvodex.dsp.casb.component.config.ca.CAManager;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayTson;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CPStatus;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.constants.enumeration.WGinitSyncState;
import com.calvodex.dsp.casb.constants.enumeration.WGpingPongState;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpNotificationBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds only static members, so every method talks to the database directly and keeps nothing
 * between calls.
 */
public class WebGatewayUtil
{
	/**
	 * Private so the class cannot be instantiated; all access goes through the static methods.
	 */
	private WebGatewayUtil()
	{

	}

	/**
	 * Shared by every method here for exception and failure logging.
	 */
	private static Logger logger = Logger.getLogger("CPLogger");

	/**
	 * Wraps the first server-config row whose ENC_API_KEY equals the given key in a WebGateway, or
	 * returns null when no row matches. Unlike the Row lookups below, a DataAccessException
	 * propagates to the caller.
	 */
	public static WebGateway getObjByEncApiKey(String encApiKey) throws DataAccessException
	{

		Criteria gateWayServerCrit = new Criteria(Column.getColumn("DspWgServerConfig", "ENC_API_KEY"), encApiKey, QueryConstants.EQUAL);

		DataObject gateWayServerDO = DBUtils.getPersistence().get("DspWgServerConfig", gateWayServerCrit);
		// The emptiness check keeps getFirstRow from being reached when there is no match, so the
		// caller sees null.
		if (!gateWayServerDO.isEmpty())
		{
			Row row = gateWayServerDO.getFirstRow("DspWgServerConfig");
			return new WebGateway(row);
		}
		else
		{
			return null;
		}
	}


	/**
	 * Looks up a gateway's server-config row by SOURCE_ID; a failed query is logged and reported
	 * as null, the same as "not found".
	 */
	public static Row getGatewayServerRow(Long serverID)
	{
		Row serverObjRow = null;
		try
		{
			Criteria gateWayServerCrit = new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), serverID, QueryConstants.EQUAL);

			DataObject gateWayServerDO = DBUtils.getPersistence().get("DspWgServerConfig", gateWayServerCrit);
			if (!gateWayServerDO.isEmpty())
			{
				serverObjRow = gateWayServerDO.getFirstRow("DspWgServerConfig");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return serverObjRow;
	}

	/**
	 * String overload that matches ENC_API_KEY instead of SOURCE_ID, with the same null-on-miss
	 * and null-on-error behaviour as the Long overload.
	 */
	public static Row getGatewayServerRow(String dspWgKey)
	{
		Row serverObjRow = null;
		try
		{
			Criteria gateWayServerCrit = new Criteria(Column.getColumn("DspWgServerConfig", "ENC_API_KEY"), dspWgKey, 2);

			DataObject gateWayServerDO = DBUtils.getPersistence().get("DspWgServerConfig", gateWayServerCrit);
			if (!gateWayServerDO.isEmpty())
			{
				serverObjRow = gateWayServerDO.getFirstRow("DspWgServerConfig");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return serverObjRow;
	}

	/**
	 * Returns the MITM config row for a source. Unlike the server lookups there is no isEmpty
	 * guard, so the miss case depends on what getRow returns for an empty DataObject.
	 */
	public static Row getCertRow(Long sourceID)
	{
		Row certRow = null;
		try
		{
			Criteria certCrit = new Criteria(Column.getColumn("DspWgMITMConfig", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);

			DataObject certDO = DBUtils.getPersistence().get("DspWgMITMConfig", certCrit);
			certRow = certDO.getRow("DspWgMITMConfig");
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return certRow;
	}

	/**
	 * Fetches the DspWgVersion row holding the per-source update timestamps written by
	 * createNewGateway; it follows the same unguarded getRow pattern as getCertRow.
	 */
	public static Row getVersionRow(Long sourceID)
	{
		Row versionRow = null;
		try
		{
			Criteria versionCrit = new Criteria(Column.getColumn("DspWgVersion", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);

			DataObject versionDO = DBUtils.getPersistence().get("DspWgVersion", versionCrit);
			versionRow = versionDO.getRow("DspWgVersion");
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return versionRow;
	}

	/**
	 * Looks up a CA certificate entry by CA_ID rather than by source; a DataAccessException is
	 * logged and gives null.
	 */
	public static Row getCARow(Long caID)
	{
		Row caRow = null;
		try
		{
			Criteria caCrit = new Criteria(Column.getColumn("DspWgCACertList", "CA_ID"), caID, QueryConstants.EQUAL);

			DataObject caDO = DBUtils.getPersistence().get("DspWgCACertList", caCrit);
			caRow = caDO.getRow("DspWgCACertList");
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return caRow;
	}

	/**
	 * Returns the proxy-chain row for a source, or null when it is absent or the query fails.
	 */
	public static Row getGatewayProxyChainRow(Long sourceID)
	{
		Row proxyChainRow = null;
		try
		{
			Criteria proxyChainCrit = new Criteria(Column.getColumn("DspWgProxyChainConfig", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);

			DataObject proxyChainDO = DBUtils.getPersistence().get("DspWgProxyChainConfig", proxyChainCrit);
			if (!proxyChainDO.isEmpty())
			{
				proxyChainRow = proxyChainDO.getFirstRow("DspWgProxyChainConfig");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return proxyChainRow;
	}

	/**
	 * Returns the sync-status row whose INIT_SYNC starts as ADDED in createNewGateway, or null
	 * when absent or on error.
	 */
	public static Row getGatewaySyncStatusRow(Long sourceID)
	{
		Row statusRow = null;
		try
		{
			Criteria statusRowCrit = new Criteria(Column.getColumn("DspWgSyncStatus", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);

			DataObject statusRowDO = DBUtils.getPersistence().get("DspWgSyncStatus", statusRowCrit);
			if (!statusRowDO.isEmpty())
			{
				statusRow = statusRowDO.getFirstRow("DspWgSyncStatus");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return statusRow;
	}

	/**
	 * A ping-pong record is identified by both the source and the unique ping key, so both
	 * conditions must match; the first match is returned.
	 */
	public static Row getPingPongRow(Long sourceID, String pingPongUniqueKey)
	{
		Row pingPongRow = null;
		try
		{
			Criteria pingPongCrit = new Criteria(Column.getColumn("DspWgPingPongStatus", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
			pingPongCrit = pingPongCrit.and(Column.getColumn("DspWgPingPongStatus", "PING_UNIQUE_KEY"), pingPongUniqueKey, QueryConstants.EQUAL);

			DataObject pingPongDO = DBUtils.getPersistence().get("DspWgPingPongStatus", pingPongCrit);
			if (!pingPongDO.isEmpty())
			{
				pingPongRow = pingPongDO.getFirstRow("DspWgPingPongStatus");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return pingPongRow;
	}

	/**
	 * Throws Exception("DUP_ALIAS") or Exception("DUP_SERVER") when another gateway already uses
	 * the alias or the source name. Passing serverID excludes that gateway itself, which lets an
	 * edit keep its own values; pass null when creating a new one.
	 */
	public static void checkForDuplicate(Long serverID, String sourceName, String alias) throws Exception
	{

		// A NOT_EQUAL null condition matches every row with a SOURCE_ID, giving a base criteria
		// that the optional conditions can be and-ed onto.
		Criteria wgDupCrit = new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), null, QueryConstants.NOT_EQUAL);
		if (serverID != null)
		{
			wgDupCrit = wgDupCrit.and(new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), serverID, QueryConstants.NOT_EQUAL));
		}
		// The alias condition is built differently in ZCP mode, where the four-argument Criteria
		// with a false flag is used.
		if (!ZcpUtils.isZcp())
		{
			wgDupCrit = wgDupCrit.and(new Criteria(Column.getColumn("DspWgServerConfig", "ALIAS"), alias, QueryConstants.EQUAL));
		}
		else
		{
			wgDupCrit = wgDupCrit.and(new Criteria(Column.getColumn("DspWgServerConfig", "ALIAS"), alias, QueryConstants.EQUAL, false));
		}

		DataObject wgDupDO = DBUtils.getPersistence().get("DspWgServerConfig", wgDupCrit);
		// The alias check runs first, so if both alias and name clash the caller only ever sees
		// DUP_ALIAS.
		if (!wgDupDO.isEmpty())
		{
			throw new Exception("DUP_ALIAS");
		}
		// The criteria is rebuilt from scratch because wgDupCrit already carries the alias
		// condition, which must not apply to the name check.
		Criteria fapServerDupCrit = new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), null, QueryConstants.NOT_EQUAL);
		if (serverID != null)
		{
			fapServerDupCrit = fapServerDupCrit.and(new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), serverID, QueryConstants.NOT_EQUAL));
		}
		fapServerDupCrit = fapServerDupCrit.and(new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_NAME"), sourceName, QueryConstants.EQUAL));

		DataObject fapServerDupDO = DBUtils.getPersistence().get("DspWgServerConfig", fapServerDupCrit);
		if (!fapServerDupDO.isEmpty())
		{
			throw new Exception("DUP_SERVER");
		}
	}


	/**
	 * Registers a new gateway and returns its source ID. The source row is written first by
	 * CasbSourceManager because every row built below needs that ID, and the five gateway rows are
	 * then persisted together in one add. If that final add fails, the source entry already
	 * exists.
	 */
	public static Long createNewGateway(GatewayTson newGateWayJson) throws Exception
	{

		// Enter the new server config details into the Casb Source table
		JSONObject casbSourceDetails = new JSONObject();
		casbSourceDetails.put("SOURCE_NAME", newGateWayJson.SOURCE_NAME());
		casbSourceDetails.put("IS_AUTHENTICATION_REQUIRED", Boolean.FALSE);
		casbSourceDetails.put("USER_NAME", JSONObject.NULL);
		casbSourceDetails.put("PASSWORD", JSONObject.NULL);
		Long sourceID = CasbSourceManager.addORUpdateSource(casbSourceDetails);
		// The encrypted API key is derived from the alias, so the alias must already be final
		// here; updateAllAgentsEncApiKey regenerates it the same way.
		String encapiKey = CasbSecureParams.getEncApiKey(newGateWayJson.ALIAS());
		Row configRow = new Row("DspWgServerConfig");
		configRow.set("SOURCE_ID", sourceID);
		configRow.set("IS_ENABLED", Boolean.TRUE);
		configRow.set("ALIAS", newGateWayJson.ALIAS());
		configRow.set("ENC_API_KEY", encapiKey);
		configRow.set("SOURCE_NAME", newGateWayJson.SOURCE_NAME());
		configRow.set("PROXY_PORT", newGateWayJson.PROXY_PORT());
		// The TCP port is fixed at 8888 for every new gateway and is not taken from the input.
		configRow.set("TCP_PORT", 8888);
		configRow.set("HOST_OS", newGateWayJson.HOST_OS());
		configRow.set("TLSV1_0", newGateWayJson.TLSV1_0());
		configRow.set("TLSV1_1", newGateWayJson.TLSV1_1());
		configRow.set("TLSV1_2", newGateWayJson.TLSV1_2());
		configRow.set("TLSV1_3", newGateWayJson.TLSV1_3());
		configRow.set("MITM_NEW", newGateWayJson.MITM_TYPE_OBJ().value());

		Row syncStatusRow = new Row("DspWgSyncStatus");
		syncStatusRow.set("SOURCE_ID", sourceID);
		syncStatusRow.set("INIT_SYNC", WGinitSyncState.ADDED.toString());

		Row proxyChainRow = new Row("DspWgProxyChainConfig");
		proxyChainRow.set("SOURCE_ID", sourceID);
		proxyChainRow.set("PROXY_TYPE", newGateWayJson.PROXY_TYPE_OBJ().value());
		// PROXY_VALUE is set only when supplied, so a proxy type with no value leaves that column
		// at its table default.
		if (newGateWayJson.PROXY_VALUE() != null)
		{
			proxyChainRow.set("PROXY_VALUE", newGateWayJson.PROXY_VALUE());
		}

		Row mitmConfigRow = new Row("DspWgMITMConfig");
		mitmConfigRow.set("SOURCE_ID", sourceID);
		// A CA certificate path and CA_ID are recorded only for MITM-enabled or mixed gateways. A
		// disabled gateway gets a MITM row with just the key size, algorithm, expiry and trust
		// settings, and getAgentList later skips it.
		if (newGateWayJson.IS_MITM_ENABLED_OR_MIXED())
		{
			String certPath = CasbPath.certificate + newGateWayJson.CA_CERT_OBJ().value();
			mitmConfigRow.set("CERT_PATH", certPath);
			mitmConfigRow.set("CA_ID", CAManager.getCAID(newGateWayJson.CA_CERT_OBJ().value()));

		}

		mitmConfigRow.set("CERT_KEYSIZE", newGateWayJson.CERT_KEYSIZE());
		mitmConfigRow.set("CERT_SIGNATURE_ALGO", newGateWayJson.CERT_SIGNATURE_ALGO());
		mitmConfigRow.set("CERT_EXPIRY_DATE_MONTHCOUNT", newGateWayJson.CERT_EXPIRY());
		mitmConfigRow.set("TRUST_CA", newGateWayJson.TRUST_CA_OBJ().value());
		mitmConfigRow.set("TRUST_CERT_EXPIRY", newGateWayJson.TRUST_CERT_EXPIRY_OBJ().value());
		mitmConfigRow.set("TRUST_HOSTNAME", newGateWayJson.TRUST_HOSTNAME_OBJ().value());

		// The CA, CK, general and both policy timestamps start at the creation time, while the AA
		// and AB times are copied from AppManager so the gateway begins in step with the current
		// authorized and banned service lists.
		Row versionRow = new Row("DspWgVersion");
		versionRow.set("SOURCE_ID", sourceID);
		versionRow.set("CA_UPDATE_TIME", System.currentTimeMillis());
		versionRow.set("CK_UPDATE_TIME", System.currentTimeMillis());
		versionRow.set("GENERAL_CONF_UPDATE_TIME", System.currentTimeMillis());
		versionRow.set("AA_UPDATE_TIME", AppManager.getUpdateTime("CASBAuthorizedServices_", "CASBAuthorizedServices"));
		versionRow.set("AB_UPDATE_TIME", AppManager.getUpdateTime("CASBBannedServices_", "CASBBannedServices"));
		versionRow.set("POLICY_1_UPDATE_TIME", System.currentTimeMillis());
		versionRow.set("POLICY_2_UPDATE_TIME", System.currentTimeMillis());

		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(configRow);
		dataObject.addRow(syncStatusRow);
		dataObject.addRow(proxyChainRow);
		dataObject.addRow(mitmConfigRow);
		dataObject.addRow(versionRow);

		DBUtils.getPersistence().add(dataObject);
		return sourceID;
	}

	/**
	 * Collects the aliases of MITM-enabled gateways that use the given CA, for example to show
	 * which agents a CA change affects. It runs one extra server-config query per MITM row found.
	 */
	public static List<String> getAgentList(Long caID) throws DataAccessException
	{

		Criteria critCert = new Criteria(Column.getColumn("DspWgMITMConfig", "CA_ID"), caID, QueryConstants.EQUAL);
		DataObject dObjCert = DBUtils.getPersistence().get("DspWgMITMConfig", critCert);

		Iterator rows = dObjCert.getRows("DspWgMITMConfig");
		List<String> agentName = new ArrayList<>();

		Row certRow = null;
		Row agentRow = null;
		Long agentID;

		while (rows.hasNext())
		{

			certRow = (Row) rows.next();
			// SOURCE_ID is converted through its string form, so any numeric type stored in the
			// column yields a Long.
			agentID = Long.parseLong(certRow.get("SOURCE_ID").toString());

			Criteria critAgent = new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), agentID, QueryConstants.EQUAL);
			DataObject dObjAgent = DBUtils.getPersistence().get("DspWgServerConfig", critAgent);
			agentRow = dObjAgent.getRow("DspWgServerConfig");
			// MITM_NEW holds the MITMTypes value written by createNewGateway; only DISABLE is
			// excluded, so enabled and mixed gateways are both listed.
			Integer isMitmEnabled = (Integer) agentRow.get("MITM_NEW");

			//consider only agent that has mitm enabled
			if (isMitmEnabled.intValue() != MITMTypes.DISABLE.value)
			{
				agentName.add(agentRow.get("ALIAS").toString());
			}

		}

		return agentName;

	}

	/**
	 * Applies columnKeys[i] = columnValues[i] to both the in-memory row and the database row whose
	 * uniqueColumn equals the row's current value. columnValues must be at least as long as
	 * columnKeys.
	 */
	public static void updateServerObject(Row updateRow, String uniqueColumn, String[] columnKeys, Object[] columnValues) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl(updateRow.getTableName());
		try
		{
			// The match value is read before the loop, so even if uniqueColumn is among the keys
			// being changed, the update still targets the row's old key.
			Criteria c = new Criteria(Column.getColumn(updateRow.getTableName(), uniqueColumn), updateRow.get(uniqueColumn), QueryConstants.EQUAL);
			query.setCriteria(c);

			for (int i = 0; i < columnKeys.length; i++)
			{
				// The in-memory row is changed before the database write, so if the update then
				// throws, updateRow already holds the new values.
				updateRow.set(columnKeys[i], columnValues[i]);
				query.setUpdateColumn(columnKeys[i], columnValues[i]);
			}
			// An empty key array produces no UpdateQuery with zero columns; the method then does
			// nothing.
			if (columnKeys.length > 0)
			{
				DBUtils.PersistenceUpdate(DBUtils.getPersistence(), query);
			}

		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "Casb - Cannot update row " + updateRow.toString());
			throw e;
		}
	}

	/**
	 * Single-column variant that changes the in-memory row only after the database update returns,
	 * so on failure the row keeps its previous value.
	 */
	protected static void updateServerObject(Row updateRow, String uniqueColumn, String columnName, Object columnValue) throws Exception
	{

		UpdateQuery up = new UpdateQueryImpl(updateRow.getTableName()); // new UpdateQuery object
		try
		{
			Criteria c = new Criteria(Column.getColumn(updateRow.getTableName(), uniqueColumn), updateRow.get(uniqueColumn), QueryConstants.EQUAL);
			up.setCriteria(c); // set criteria
			up.setUpdateColumn(columnName, columnValue); // set column name & value which are to be updated
			DBUtils.PersistenceUpdate(DBUtils.getPersistence(), up); // update.
			updateRow.set(columnName, columnValue);
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "Casb - Cannot update row " + updateRow.toString());
			throw e;
		}
	}

	/**
	 * Upserts a ping-pong record and returns 1 on success or -1 on any exception, which is logged
	 * rather than thrown. It loads the row for (source, key) or starts a new one, applies the
	 * given columns and marks the state COMPLETED once all four counters are positive.
	 */
	protected static int updatePingPongStatus(Long sourceID, String pingPongUniqueKey, String[] columnNames, Object[] columnValues)
	{

		Row row = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("DspWgPingPongStatus", "PING_UNIQUE_KEY"), pingPongUniqueKey, QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("DspWgPingPongStatus", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);

			DataObject dObj = DBUtils.getPersistence().get("DspWgPingPongStatus", crit);

			if (dObj.isEmpty())
			{
				row = new Row("DspWgPingPongStatus");
				row.set("SOURCE_ID", sourceID);
				row.set("PING_UNIQUE_KEY", pingPongUniqueKey);
			}
			else
			{
				row = dObj.getFirstRow("DspWgPingPongStatus");
			}

			// columnNames and columnValues are paired by index, in the same way as
			// updateServerObject.
			for (int i = 0; i < columnNames.length; i++)
			{
				row.set(columnNames[i], columnValues[i]);
			}

			// All four counters must be present and numeric. A null column throws from toString,
			// and the call then ends in the catch with -1.
			Long tcpPing = Long.parseLong(row.get("TCP_PING").toString());
			Long tcpPong = Long.parseLong(row.get("TCP_PONG").toString());
			Long httpPing = Long.parseLong(row.get("HTTP_PING").toString());
			Long httpPong = Long.parseLong(row.get("HTTP_PONG").toString());

			// Example: TCP_PING=5, TCP_PONG=6, HTTP_PING=7 and HTTP_PONG=0 leave the state
			// unchanged; a later call setting HTTP_PONG=9 marks it COMPLETED. Nothing here moves
			// the state back afterwards.
			if (tcpPing > 0 && tcpPong > 0 && httpPing > 0 && httpPong > 0)
			{
				row.set("PING_PONG_STATE", WGpingPongState.COMPLETED.name());
			}

			// dObj has not been modified since the fetch, so this isEmpty still reflects whether
			// the record existed and chooses insert versus update.
			if (dObj.isEmpty())
			{
				dObj.addRow(row);
				DBUtils.getPersistence().add(dObj);
			}
			else
			{
				dObj.updateRow(row);
				DBUtils.getPersistence().update(dObj);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot update PingPong Row " + row.toString(), e);
			return -1;
		}

		return 1;
	}

	/**
	 * Deletes only this source's ping-pong rows with INITIATED_TIME strictly before olderThan; a
	 * row stamped exactly at olderThan is kept.
	 */
	protected static void purgePingpongData(Long sourceID, Long olderThan) throws Exception
	{

		// Deletes all data reported for the specific source ID older than the time provided
		Criteria sourceCrit = new Criteria(Column.getColumn("DspWgPingPongStatus", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
		Criteria timeCrit = new Criteria(Column.getColumn("DspWgPingPongStatus", "INITIATED_TIME"), olderThan, QueryConstants.LESS_THAN);
		Criteria deleteCrit = sourceCrit.and(timeCrit);

		// The criteria's column carries the table name, so this delete is limited to
		// DspWgPingPongStatus rows.
		DBUtils.getPersistenceLite().delete(deleteCrit);

	}

	/**
	 * Same time-bounded delete as purgePingpongData, applied to memory samples by RECORDED_TIME
	 * for one source.
	 */
	protected static void purgeMemoryUsageData(Long sourceID, Long olderThan) throws Exception
	{

		// Deletes all data reported for the specific source ID older than the time provided
		Criteria sourceCrit = new Criteria(Column.getColumn("DspWgMemoryUsage", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
		Criteria timeCrit = new Criteria(Column.getColumn("DspWgMemoryUsage", "RECORDED_TIME"), olderThan, QueryConstants.LESS_THAN);
		Criteria deleteCrit = sourceCrit.and(timeCrit);

		DBUtils.getPersistenceLite().delete(deleteCrit);

	}

	/**
	 * Unlike the other purges this is not limited to one source: log rows from every gateway older
	 * than olderThan are removed.
	 */
	protected static void purgeWGServerLogs(Long olderThan) throws Exception
	{

		// Deletes all server log records older than the time provided
		Criteria deleteCrit = new Criteria(Column.getColumn("DspWgServerLogs", "LOGGED_TIME"), olderThan, QueryConstants.LESS_THAN);
		DBUtils.getPersistenceLite().delete(deleteCrit);

	}

	/**
	 * Inserts one memory sample per call; nothing here replaces an earlier sample. The JSON must
	 * contain RECORDED_TIME plus HEAP_MEM, NON_HEAP_MEM, DIRECT_MEM and TOTAL_MEM, each with
	 * AVAILABLE_MEM_KB, USED_MEM_KB and FREE_MEM_KB.
	 */
	protected static void updateMemoryUsage(Long sourceID, JSONObject memoryUsage) throws Exception
	{

		Row row = new Row("DspWgMemoryUsage");

		try
		{
			// A missing sub-object or key makes org.json throw here or below, before anything is
			// written, so a partial sample is never stored.
			JSONObject heapMem = memoryUsage.getJSONObject("HEAP_MEM");
			JSONObject nonHeapMem = memoryUsage.getJSONObject("NON_HEAP_MEM");
			JSONObject directMem = memoryUsage.getJSONObject("DIRECT_MEM");
			JSONObject totalMem = memoryUsage.getJSONObject("TOTAL_MEM");

			row.set("SOURCE_ID", sourceID);
			row.set("RECORDED_TIME", memoryUsage.getLong("RECORDED_TIME"));

			row.set("AVAILABLE_HEAP_MEM_KB", heapMem.getLong("AVAILABLE_MEM_KB"));
			row.set("USED_HEAP_MEM_KB", heapMem.getLong("USED_MEM_KB"));
			row.set("FREE_HEAP_MEM_KB", heapMem.getLong("FREE_MEM_KB"));

			row.set("AVAILABLE_NON_HEAP_MEM_KB", nonHeapMem.getLong("AVAILABLE_MEM_KB"));
			row.set("USED_NON_HEAP_MEM_KB", nonHeapMem.getLong("USED_MEM_KB"));
			row.set("FREE_NON_HEAP_MEM_KB", nonHeapMem.getLong("FREE_MEM_KB"));

			row.set("AVAILABLE_DIRECT_MEM_KB", directMem.getLong("AVAILABLE_MEM_KB"));
			row.set("USED_DIRECT_MEM_KB", directMem.getLong("USED_MEM_KB"));
			row.set("FREE_DIRECT_MEM_KB", directMem.getLong("FREE_MEM_KB"));

			row.set("TOTAL_AVAILABLE_MEM_KB", totalMem.getLong("AVAILABLE_MEM_KB"));
			row.set("TOTAL_USED_MEM_KB", totalMem.getLong("USED_MEM_KB"));
			row.set("TOTAL_FREE_MEM_KB", totalMem.getLong("FREE_MEM_KB"));

			DataObject dObj = DBUtils.getPersistence().constructDataObject();
			dObj.addRow(row);
			DBUtils.getPersistence().add(dObj);
		}
		catch (Exception e)
		{
			// Any failure is logged with its cause and then rethrown as a plain Exception carrying
			// the same message, so callers still see the failure.
			logger.log(Level.SEVERE, "Cannot update Memory Usage Row " + row.toString(), e);
			throw new Exception("Cannot update Memory Usage Row " + row.toString());
		}

	}


	/**
	 * Lists table-prefix entries as maps of PREFIX_ID, TEMPLATE_TABLE_NAME, STORAGE_TYPE and
	 * TABLE_PREFIX. A null prefixIDStr returns every mapped prefix; otherwise the string is first
	 * resolved to its numeric PREFIX_ID.
	 */
	public static List<Map<String, Object>> getTablePrefixList(String prefixIDStr) throws DataAccessException
	{

		String CasbTablePrefixMappingTableName = "DspCasbTablePrefixMapping";

		List<Map<String, Object>> returnMapList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(CasbTablePrefixMappingTableName));

		// The mapping table is joined to DSPTablePrefixes on PREFIX_ID so that the prefix details
		// come back in the same DataObject.
		Join profileJoin = new Join(CasbTablePrefixMappingTableName, "DSPTablePrefixes", new String[] { "PREFIX_ID" }, new String[] { "PREFIX_ID" }, 2);

		sq.addSelectColumn(Column.getColumn(null, "*"));
		if (prefixIDStr != null)
		{
			Long prefixID = CasbQueryUtil.getUVHValues("DSPTablePrefixes", prefixIDStr);

			Criteria tablePrefixCrit = new Criteria(Column.getColumn(CasbTablePrefixMappingTableName, "PREFIX_ID"), prefixID, QueryConstants.EQUAL);
			sq.setCriteria(tablePrefixCrit);
		}

		sq.addJoin(profileJoin);
		DataObject dObj = DBUtils.getPersistence().get(sq);

		if (!dObj.isEmpty())
		{

			// The maps are built from the joined DSPTablePrefixes rows, not from the mapping rows,
			// so each distinct prefix appears once per row the DataObject holds for that table.
			Iterator<Row> iter = dObj.getRows("DSPTablePrefixes");
			while (iter.hasNext())
			{

				Map<String, Object> map = new HashMap<>();
				Row row = iter.next();
				map.put("PREFIX_ID", row.get("PREFIX_ID"));
				map.put("TEMPLATE_TABLE_NAME", row.get("TEMPLATE_TABLE_NAME"));
				map.put("STORAGE_TYPE", row.get("STORAGE_TYPE"));
				map.put("TABLE_PREFIX", row.get("TABLE_PREFIX"));
				returnMapList.add(map);
			}
		}
		return returnMapList;
	}

	/**
	 * Regenerates the encrypted API key of every gateway from its alias and marks each one with
	 * the key-regenerated status code. It also writes that status and a server log entry per
	 * gateway, then refreshes the notification once after the loop.
	 */
	public static void updateAllAgentsEncApiKey()
	{
		try
		{
			Persistence persistence = DBUtils.getPersistence();
			// A null criteria fetches every server-config row.
			DataObject dataObject = persistence.get("DspWgServerConfig", (Criteria) null);
			Iterator<?> iterator = dataObject.getRows("DspWgServerConfig");
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				String alias = row.get("ALIAS").toString();
				WebGateway gateway = WebGatewayManager.getWebGatewayObjectByAlias(alias);
				// The key and status code are changed together in one update call, so the stored
				// key and the status describing it stay consistent.
				gateway.updateGatewayServer("DspWgServerConfig", new String[] { "ENC_API_KEY", "AGENT_STATUS_CODE" }, new Object[] { CasbSecureParams.getEncApiKey(alias), CasbAdsStatusCodes.AGENT_INSTALLATION_KEY_REGENERATED.id() });
				ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).setStatusToDB(gateway);
				ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(gateway, CasbAdsStatusCodes.AGENT_INSTALLATION_KEY_REGENERATED.id());

			}
			// Any exception ends the loop early and is only logged. Gateways already processed
			// keep their new keys, and this notification refresh is then skipped.
			ImplSwitcher.getInstance(AdapterCpNotificationBase.class).refreshCPNotification(CasbAdsStatusCodes.AGENT_INSTALLATION_KEY_REGENERATED.id(), null);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}

	}

	/**
	 * Reads the stored value of one status parameter for a source and maps it to its
	 * CasbAdsStatusCodes entry. It returns null when no row exists or the query fails.
	 */
	public static CasbAdsStatusCodes getStatusCode(CPStatus paramName, Long sourceID)
	{

		Row paramsRow = null;
		CasbAdsStatusCodes statusCodeEnum = null;
		try
		{

			Criteria paramsRowCrit = new Criteria(Column.getColumn("DspWgServerStatusValues", "PARAM_NAME"), paramName.name(), QueryConstants.EQUAL);
			paramsRowCrit = paramsRowCrit.and(new Criteria(Column.getColumn("DspWgServerStatusValues", "SOURCE_ID"), sourceID, QueryConstants.EQUAL));
			DataObject paramsRowDO = DBUtils.getPersistence().get("DspWgServerStatusValues", paramsRowCrit);
			if (!paramsRowDO.isEmpty())
			{
				paramsRow = paramsRowDO.getFirstRow("DspWgServerStatusValues");
				// PARAM_VALUE is parsed as a long, so the stored value must be the numeric status
				// id, which is what updateStatusCode writes.
				Long statusCode = Long.parseLong(paramsRow.get("PARAM_VALUE").toString());
				statusCodeEnum = CasbAdsStatusCodes.getStatusCodeEnum(statusCode);
			}

		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}

		return statusCodeEnum;
	}

	/**
	 * Upserts one status parameter for a source, creating the row on first use and otherwise
	 * overwriting PARAM_VALUE. Failures are logged at INFO and not reported to the caller.
	 */
	public static void updateStatusCode(CPStatus paramName, Long paramValue, Long sourceID)
	{

		Row row = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("DspWgServerStatusValues", "PARAM_NAME"), paramName.name(), QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("DspWgServerStatusValues", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);

			DataObject dObj = DBUtils.getPersistence().get("DspWgServerStatusValues", crit);
			if (dObj.isEmpty())
			{
				row = new Row("DspWgServerStatusValues");
				row.set("SOURCE_ID", sourceID);
				row.set("PARAM_NAME", paramName);
			}
			else
			{
				row = dObj.getFirstRow("DspWgServerStatusValues");
			}
			row.set("PARAM_VALUE", paramValue);
			// As in updatePingPongStatus, dObj is still untouched here, so isEmpty decides between
			// inserting the new row and updating the fetched one.
			if (dObj.isEmpty())
			{
				dObj.addRow(row);
				DBUtils.getPersistence().add(dObj);
			}
			else
			{
				dObj.updateRow(row);
				DBUtils.getPersistence().update(dObj);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}

	}


}
