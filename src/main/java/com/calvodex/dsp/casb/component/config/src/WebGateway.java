/*
 * Represents one registered web gateway agent, built from its server config row, and coordinates
 * everything the server does with it: building UI and agent config JSON, enabling, disabling and
 * deleting it, stamping version times, registering it and starting sync jobs. Per-table helper
 * objects (CA, client certificate, proxy chain, sync status, version) are created lazily, each
 * given this gateway, and updateGatewayServer routes column writes to the helper row that owns a
 * table. Ping checks run through createPing, then tcpPing and httpPing, which share a cached map
 * of one-permit semaphores keyed by the ping key so the TCP side can wait for the agent's HTTP
 * ping. Each ping stage writes its timestamp and state to the ping status table, which
 * getPingPongStatus and getLastPingData read back for display.
 */
package com.calvodex.dsp.casb.component.config.src;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.component.communication.tcp.TcpClient;
import com.calvodex.dsp.casb.component.config.ca.CAManager;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayCA;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayClientCert;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayConfig;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayProxyChain;
import com.calvodex.dsp.casb.component.config.src.objects.GatewaySource;
import com.calvodex.dsp.casb.component.config.src.objects.GatewaySyncStatus;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayVersion;
import com.calvodex.dsp.casb.component.time.CasbDateFormat;
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.calvodex.dsp.casb.constants.enumeration.CPStatus;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.constants.enumeration.ProxyChainTypes;
import com.calvodex.dsp.casb.constants.enumeration.TrustActionTypes;
import com.calvodex.dsp.casb.constants.enumeration.WGinitSyncState;
import com.calvodex.dsp.casb.constants.enumeration.WGpingPongState;
import com.calvodex.dsp.casb.deploy.common.threadjob.sync.WebGatewaySyncThreadJob;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbTimeUtil;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerCredentialBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpWgSyncUtilBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreadJobBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ThreadJobManager;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.net.ConnectException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the config row eagerly and every other helper lazily, so a caller that only needs config()
 * never touches the other tables through this object.
 */
public class WebGateway
{

	/**
	 * Only the config helper is built here; ca(), clientCert(), proxyChain(), syncStatus() and
	 * version() build theirs on first use.
	 */
	public WebGateway(Row gatewayConfigRow)
	{
		this.config = new GatewayConfig(this, gatewayConfigRow);
	}

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	public static final String REPOSITORY_PREFIX = "DspWgAuditData";
	public static final String FILEUPLOAD_REPOSITORY_PREFIX = "DspWgFileUploadAuditData";

	/**
	 * Becomes TRUE only through markAsDeleted, which deleteServerSync calls during
	 * deleteGatewayServer; nothing in this class sets it back.
	 */
	private Boolean markedAsDeleted = Boolean.FALSE;

	private GatewayConfig config = null;

	public GatewayConfig config()
	{
		return this.config;
	}

	@Deprecated
	private GatewaySource source = null;

	@Deprecated
	public GatewaySource source()
	{
		if (this.source == null)
		{
			this.source = new GatewaySource(this);
		}
		return this.source;
	}

	private GatewayCA ca = null;

	/**
	 * Builds the CA helper on the first call and returns the same instance afterwards; the same
	 * lazy pattern is used by clientCert(), proxyChain(), syncStatus() and version().
	 */
	public GatewayCA ca()
	{
		if (this.ca == null)
		{
			this.ca = new GatewayCA(this);
		}
		return this.ca;
	}

	private GatewayClientCert clientCert = null;

	public GatewayClientCert clientCert()
	{
		if (clientCert == null)
		{
			this.clientCert = new GatewayClientCert(this);
		}
		return this.clientCert;
	}

	private GatewayProxyChain proxyChain = null;

	public GatewayProxyChain proxyChain()
	{
		if (this.proxyChain == null)
		{
			this.proxyChain = new GatewayProxyChain(this);
		}
		return this.proxyChain;
	}

	private GatewaySyncStatus syncStatus = null;

	public GatewaySyncStatus syncStatus()
	{
		if (this.syncStatus == null)
		{
			this.syncStatus = new GatewaySyncStatus(this);
		}
		return this.syncStatus;
	}

	private GatewayVersion version = null;

	public GatewayVersion version()
	{
		if (this.version == null)
		{
			this.version = new GatewayVersion(this);
		}
		return this.version;
	}

	private void markAsDeleted()
	{
		markedAsDeleted = Boolean.TRUE;
	}

	/**
	 * Shortcut to the config row's SOURCE_ID, the key every table lookup in this class filters on.
	 */
	public Long sourceID()
	{
		return config().sourceID();
	}

	public Boolean isDeleted()
	{
		return this.markedAsDeleted;
	}

	/**
	 * Blocks the TCP ping thread until httpPing releases this key's semaphore or 30 seconds pass,
	 * returning true only in the first case. createPing must already have stored a semaphore under
	 * this key in the cached PING_PONG_MAP, otherwise the map lookup fails. The entry is removed
	 * and released on both paths, so a key can be waited on once, and the map is put back into the
	 * cache so the removal is kept.
	 */
	private Boolean pingPongLock(String pingPongUniqueKey) throws Exception
	{
		Map<String, Semaphore> pingPongLockMap = (Map) CacheHandler.get("PING_PONG_MAP");

		// take the only permit of this ping key's semaphore
		pingPongLockMap.get(pingPongUniqueKey).acquire();

		// wait up to 30 seconds for the HTTP ping to release the permit
		if (pingPongLockMap.get(pingPongUniqueKey).tryAcquire(30, TimeUnit.SECONDS))
		{
			pingPongLockMap.remove(pingPongUniqueKey).release();
			CacheHandler.put("PING_PONG_MAP", pingPongLockMap);
			return true;
		}
		else
		{
			pingPongLockMap.remove(pingPongUniqueKey).release();
			CacheHandler.put("PING_PONG_MAP", pingPongLockMap);
			return false;
		}
	}

	/**
	 * The audit repository name is the prefix joined to the source id by an underscore; source id
	 * 5 gives "DspWgAuditData_5".
	 */
	public String getRepositoryName()
	{
		return REPOSITORY_PREFIX + "_" + config().sourceID();
	}

	/**
	 * Same naming rule for the file upload repository; source id 5 gives
	 * "DspWgFileUploadAuditData_5".
	 */
	public String getFileUploadRepositoryName()
	{
		return FILEUPLOAD_REPOSITORY_PREFIX + "_" + config().sourceID();
	}

	/**
	 * Default values for the add-gateway form when no gateway exists yet. The certificate expiry
	 * is split into 0 months and 5 years, the same month and year split getServerInfoAsJSON
	 * produces from a stored month count. If a put fails, the error is logged and the object built
	 * so far is returned.
	 */
	public static JSONObject getDummyServerInfoAsJSON()
	{
		JSONObject resultJson = new JSONObject();
		try
		{
			resultJson.put("ALIAS", "cp_gateway_default");
			resultJson.put("SOURCE_NAME", "");
			resultJson.put("PROXY_PORT", 8200);
			resultJson.put("HOST_OS", "windows");
			resultJson.put("TLSV1_0", true);
			resultJson.put("TLSV1_1", true);
			resultJson.put("TLSV1_2", true);
			resultJson.put("TLSV1_3", true);
			resultJson.put("MITM_TYPE_OBJ", MITMTypes.getDefaultJsonForUI());
			resultJson.put("CA_CERT_OBJ", CasbClientUtils.getDropdownObj("", ""));
			resultJson.put("CERT_KEYSIZE", 2048);
			resultJson.put("CERT_SIGNATURE_ALGO", "SHA256withRSA");
			resultJson.put("CERT_EXPIRY_DATE_MONTH", 0);
			resultJson.put("CERT_EXPIRY_DATE_YEAR", 5);
			resultJson.put("TRUST_CA_OBJ", TrustActionTypes.getDefaultJsonForUI());
			resultJson.put("TRUST_CERT_EXPIRY_OBJ", TrustActionTypes.getDefaultJsonForUI());
			resultJson.put("TRUST_HOSTNAME_OBJ", TrustActionTypes.getDefaultJsonForUI());
			resultJson.put("PROXY_TYPE_OBJ", ProxyChainTypes.getDefaultJsonForUI());
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}
		return resultJson;
	}

	/**
	 * Collects the stored gateway settings into one object for the edit UI, pulling from the
	 * config, proxy chain, client certificate and CA helpers. The old_ keys repeat current values
	 * so the UI can detect what the user changed.
	 */
	public JSONObject getServerInfoAsJSON() throws Exception
	{
		JSONObject serverMap = new JSONObject();
		serverMap.put("SOURCE_ID", config().sourceID());
		serverMap.put("IS_ENABLED", config().isEnabled());
		serverMap.put("STATUS", config().status());
		serverMap.put("SOURCE_NAME", config().sourceName());
		serverMap.put("ALIAS", config().alias());

		serverMap.put("PROXY_PORT", config().proxyPort());
		serverMap.put("HOST_OS", config().hostOS());

		serverMap.put("MITM_TYPE_OBJ", MITMTypes.getJsonForUI(config().mitm()));
		serverMap.put("old_MITM", config().mitm());

		serverMap.put("TLSV1_0", config().tlsv1_0());
		serverMap.put("TLSV1_1", config().tlsv1_1());
		serverMap.put("TLSV1_2", config().tlsv1_2());
		serverMap.put("TLSV1_3", config().tlsv1_3());

		serverMap.put("PROXY_TYPE_OBJ", ProxyChainTypes.getJsonForUI(proxyChain().proxyChainType()));
		serverMap.put("PROXY_VALUE", proxyChain().proxyChainValue());

		serverMap.put("CERT_KEYSIZE", clientCert().certKeySize());
		serverMap.put("CERT_SIGNATURE_ALGO", clientCert().certSignatureAlgo());
		serverMap.put("CERT_EXPIRY_DATE_MONTHCOUNT", clientCert().certExpiryDate());
		serverMap.put("TRUST_CA_OBJ", TrustActionTypes.getJsonForUI(clientCert().trustCA()));
		serverMap.put("TRUST_CERT_EXPIRY_OBJ", TrustActionTypes.getJsonForUI(clientCert().trustCertExpiry()));
		serverMap.put("TRUST_HOSTNAME_OBJ", TrustActionTypes.getJsonForUI(clientCert().trustHostname()));

		// The CA dropdown is filled only when MITM is not disabled; when disabled, an empty name
		// and value are sent and ca() is never called.
		serverMap.put("CA_CERT_OBJ", CasbClientUtils.getDropdownObj((config().mitm() != MITMTypes.DISABLE.value) ? ca().caName() : "", (config().mitm() != MITMTypes.DISABLE.value) ? ca().caName() : ""));
		serverMap.put("old_CA_CERT_OBJ", CasbClientUtils.getDropdownObj((config().mitm() != MITMTypes.DISABLE.value) ? ca().caName() : "", (config().mitm() != MITMTypes.DISABLE.value) ? ca().caName() : ""));
		// The stored expiry is a month count split into months and years; 30 months gives
		// CERT_EXPIRY_DATE_MONTH 6 and CERT_EXPIRY_DATE_YEAR 2.
		serverMap.put("CERT_EXPIRY_DATE_MONTH", clientCert().certExpiryDate() % 12);
		serverMap.put("CERT_EXPIRY_DATE_YEAR", clientCert().certExpiryDate() / 12);

		// Credential details are added only outside ZCP mode, taken from the credential adapter.
		if (!ZcpUtils.isZcp())
		{
			JSONObject credDetails = ImplSwitcher.getInstance(AdapterCpServerCredentialBase.class).credInfoAsJson(this);

			Boolean isAuthReq = credDetails.getBoolean("IS_AUTHENTICATION_REQUIRED");
			serverMap.put("IS_AUTHENTICATION_REQUIRED", isAuthReq);
			serverMap.put("IS_AUTHENTICATION_REQUIRED_OLD", isAuthReq);

			if (isAuthReq)
			{
				Long domainID = credDetails.has("DOMAIN_ID") ? credDetails.getLong("DOMAIN_ID") : null;

				// No DOMAIN_ID means a plain username credential, sent as AUTH_TYPE 2 with the
				// password masked as "****" so the real secret never reaches the UI; with a domain
				// id it is AUTH_TYPE 1 with a domain dropdown entry.
				if (domainID == null)
				{
					serverMap.put("AUTH_TYPE", 2);
					serverMap.put("AUTH_2_USERNAME", credDetails.get("USER_NAME").toString());
					serverMap.put("AUTH_2_PASSWORD", "****");
				}
				else
				{
					String domainName = credDetails.has("DOMAIN_NAME") ? credDetails.get("DOMAIN_NAME").toString() : null;
					serverMap.put("AUTH_TYPE", 1);
					serverMap.put("AUTH_1_DOMAIN_INFO", CasbClientUtils.getDropdownObjForDomain(domainName, domainID));
				}
			}
		}
		return serverMap;
	}

	/**
	 * Deletes the DspWgServerConfig rows matching this source id, then marks this object deleted
	 * and asks the sync adapter to remove the gateway. Failures in that second step are logged
	 * inside deleteServerSync and do not make this method throw.
	 */
	public void deleteGatewayServer() throws Exception
	{
		LOGGER.log(Level.INFO, "Casb - deleteGatewayServer - {0}", config().sourceID());

		Column primColumn = Column.getColumn("DspWgServerConfig", "SOURCE_ID");
		Criteria deleteCrit = new Criteria(primColumn, config().sourceID(), QueryConstants.EQUAL);
		DBUtils.getPersistence().delete(deleteCrit);
		deleteServerSync(this);
	}

	/**
	 * Order matters: the IS_ENABLED flag and status code are written before setStatusToDB and the
	 * log entry, and sync() runs last so the job sees the enabled state. sync() does nothing until
	 * the initial sync has succeeded.
	 */
	public void enableGateway() throws Exception
	{
		LOGGER.log(Level.INFO, "Casb - enableGateway - {0}", config().sourceID());
		WebGatewayUtil.updateServerObject(config().row(), "SOURCE_ID", "IS_ENABLED", Boolean.TRUE);
		WebGatewayUtil.updateStatusCode(CPStatus.AGENT_ENABLED_STATUS, CasbAdsStatusCodes.GATEWAY_ENABLED.id(), config().sourceID());
		ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).setStatusToDB(this);

		ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(this, CasbAdsStatusCodes.GATEWAY_ENABLED.id());
		sync();
	}

	/**
	 * The flag is unboxed, so it must not be null. Whichever branch runs, the same status code is
	 * written to the status table and the server log, separating a license-limit disable from a
	 * manual one.
	 */
	public void disableGateway(Boolean isLicenseLimitExceed) throws Exception
	{
		LOGGER.log(Level.INFO, "Casb - disableGateway - {0}", config().sourceID());
		WebGatewayUtil.updateServerObject(config().row(), "SOURCE_ID", "IS_ENABLED", Boolean.FALSE);
		if (isLicenseLimitExceed)
		{
			WebGatewayUtil.updateStatusCode(CPStatus.AGENT_ENABLED_STATUS, CasbAdsStatusCodes.GATEWAY_DISABLED_LICENSE_LIMIT_EXCEEDED.id(), config().sourceID());
			ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(this, CasbAdsStatusCodes.GATEWAY_DISABLED_LICENSE_LIMIT_EXCEEDED.id());
		}
		else
		{
			WebGatewayUtil.updateStatusCode(CPStatus.AGENT_ENABLED_STATUS, CasbAdsStatusCodes.GATEWAY_DISABLED.id(), config().sourceID());
			ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(this, CasbAdsStatusCodes.GATEWAY_DISABLED.id());
		}
		ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).setStatusToDB(this);
		sync();
	}

	/**
	 * Stamps CK_UPDATE_TIME in the version table with the current time in milliseconds; the two
	 * policy methods below do the same for their own column.
	 */
	public void updateClientKeyStoreTime() throws Exception
	{
		String[] columnKeyList =
		{
			"CK_UPDATE_TIME"
		};
		Object[] columnValueList =
		{
			System.currentTimeMillis()
		};
		updateGatewayServer("DspWgVersion", columnKeyList, columnValueList);
	}

	public void updatePolicy1Time() throws Exception
	{
		String[] columnKeyList =
		{
			"POLICY_1_UPDATE_TIME"
		};
		Object[] columnValueList =
		{
			System.currentTimeMillis()
		};
		updateGatewayServer("DspWgVersion", columnKeyList, columnValueList);
	}

	public void updatePolicy2Time() throws Exception
	{
		String[] columnKeyList =
		{
			"POLICY_2_UPDATE_TIME"
		};
		Object[] columnValueList =
		{
			System.currentTimeMillis()
		};
		updateGatewayServer("DspWgVersion", columnKeyList, columnValueList);
	}

	/**
	 * Routes the write by table name to the helper row that owns it, with that table's key column:
	 * config by SOURCE_ID, proxy chain by PROXY_CHAIN_ID, sync status by UNIQUE_ID, MITM
	 * certificate by CERT_ID, version by SYNC_ID. Any other table name matches no branch and
	 * nothing is written. Keys and values are paired by position.
	 */
	public void updateGatewayServer(String table, String[] columnKeys, Object[] columnValues) throws Exception
	{
		if (table.equals("DspWgServerConfig"))
		{
			WebGatewayUtil.updateServerObject(config().row(), "SOURCE_ID", columnKeys, columnValues);
		}
		else if (table.equals("DspWgProxyChainConfig"))
		{
			WebGatewayUtil.updateServerObject(proxyChain().row(), "PROXY_CHAIN_ID", columnKeys, columnValues);
		}
		else if (table.equals("DspWgSyncStatus"))
		{
			WebGatewayUtil.updateServerObject(syncStatus().row(), "UNIQUE_ID", columnKeys, columnValues);
		}
		else if (table.equals("DspWgMITMConfig"))
		{
			WebGatewayUtil.updateServerObject(clientCert().row(), "CERT_ID", columnKeys, columnValues);
		}
		else if (table.equals("DspWgVersion"))
		{
			WebGatewayUtil.updateServerObject(version().row(), "SYNC_ID", columnKeys, columnValues);
		}
	}

	/**
	 * Passes the agent's memory usage report to WebGatewayUtil under this gateway's source id.
	 */
	public void updateMemoryUsage(JSONObject memoryUsage) throws Exception
	{
		WebGatewayUtil.updateMemoryUsage(config().sourceID(), memoryUsage);
	}
	
	public static String keyCache = "KeyCache";

	/**
	 * Starts a ping: registers a fresh one-permit semaphore under the key in the cached
	 * PING_PONG_MAP, creating the map if the cache has none, and records an INITIATED row. Reusing
	 * a key replaces its earlier semaphore. Must run before tcpPing or httpPing use the same key,
	 * since both look the semaphore up. Returns what updatePingPongStatus returns.
	 */
	public int createPing(String iniatedBy, Long initiatedTime, String pingPongUniqueKey)
	{
		Map<String, Semaphore> pingPongLockMap;

		if (CacheHandler.get("PING_PONG_MAP") == null)
		{
			pingPongLockMap = new HashMap<>();
		}
		else
		{
			pingPongLockMap = (HashMap) CacheHandler.get("PING_PONG_MAP");
		}

		// create semaphore for this Unique ping key
		pingPongLockMap.put(pingPongUniqueKey, new Semaphore(1));

		CacheHandler.put("PING_PONG_MAP", pingPongLockMap);

		return WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
				new String[]
				{
					"INITIATED_BY",
					"INITIATED_TIME",
					"PING_PONG_STATE"
				},
				new Object[]
				{
					iniatedBy,
					initiatedTime,
					WGpingPongState.INITIATED.name()
				});
	}

	/**
	 * Handles the agent's HTTP ping: records its receive time, optionally runs a TCP ping back,
	 * and records the HTTP pong only if that succeeded or was not needed.
	 */
	public Boolean httpPing(Boolean isTcpPingNeeded, Long httpRcvdTime, String pingPongUniqueKey)
	{
		WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
				new String[]
				{
					"HTTP_PING",
					"PING_PONG_STATE"
				},
				new Object[]
				{
					httpRcvdTime,
					WGpingPongState.HTTP_PING_RCVD.name()
				});

		Boolean pingStatus = true;

		if (isTcpPingNeeded)
		{
			// The TCP ping started from here passes false so it does not wait on the semaphore,
			// which would otherwise wait for another HTTP ping.
			pingStatus = tcpPing(false, pingPongUniqueKey);
		}
		if (pingStatus)
		{
			WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
					new String[]
					{
						"HTTP_PONG",
						"PING_PONG_STATE"
					},
					new Object[]
					{
						System.currentTimeMillis(),
						WGpingPongState.HTTP_PONG_SENT.name()
					});
		}
		// When this HTTP ping answers a TCP ping that asked for it, releasing the permit wakes the
		// tryAcquire in pingPongLock. When it started its own TCP ping, no thread is waiting, so
		// nothing is released.
		if (!isTcpPingNeeded)
		{
			Map<String, Semaphore> pingPongLockMap = (Map) CacheHandler.get("PING_PONG_MAP");
			pingPongLockMap.get(pingPongUniqueKey).release();
		}
		return pingStatus;
	}

	/**
	 * Builds the ping detail rows for the UI as key/value pairs with localized labels, plus a
	 * status object whose PING_PONG_STATUS is true only when the stored state is COMPLETED. A
	 * stage timestamp of 0 is shown as "-". A null MESSAGE is shown as the localized success text.
	 * Any failure is logged and the map is returned with whatever was added, possibly empty.
	 */
	public Map<String, Object> getPingPongStatus(String pingPongUniqueKey)
	{
		Map<String, Object> pingData = new HashMap<>();
		JSONArray jsnArr = new JSONArray();
		JSONObject pingPongStatus = new JSONObject();

		String dateFormat = CasbDateFormat.manageServerUI();
		String timezone = CasbTechnicianTimeZone.get();
		AdapterI18NBase rb = I18NUtils.getInstance();
		try
		{
			Row pingPongRow = WebGatewayUtil.getPingPongRow(config().sourceID(), pingPongUniqueKey);

			Long initiatedTime = (Long) pingPongRow.get("INITIATED_TIME");
			Long tcpPing = (Long) pingPongRow.get("TCP_PING");
			Long tcpPong = (Long) pingPongRow.get("TCP_PONG");
			Long httpPing = (Long) pingPongRow.get("HTTP_PING");
			Long httpPong = (Long) pingPongRow.get("HTTP_PONG");

			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_agent_alias")).put("value", this.config.alias()));
			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_initiated_by")).put("value", pingPongRow.get("INITIATED_BY")));
			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_initiated_time")).put("value", CasbTimeUtil.formatDate(initiatedTime, timezone, dateFormat)));
			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_message")).put("value", (pingPongRow.get("MESSAGE") == null) ? rb.getString("fap.common.text.status_msg.success") : pingPongRow.get("MESSAGE")));
			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_tcp_ping")).put("value", (tcpPing != 0) ? CasbTimeUtil.formatDate(tcpPing, timezone, dateFormat) : "-"));
			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_tcp_pong")).put("value", (tcpPong != 0) ? CasbTimeUtil.formatDate(tcpPong, timezone, dateFormat) : "-"));
			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_http_ping")).put("value", (httpPing != 0) ? CasbTimeUtil.formatDate(httpPing, timezone, dateFormat) : "-"));
			jsnArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ping_http_pong")).put("value", (httpPong != 0) ? CasbTimeUtil.formatDate(httpPong, timezone, dateFormat) : "-"));

			pingPongStatus.put("PING_PONG_STATUS", pingPongRow.get("PING_PONG_STATE").toString().equalsIgnoreCase("COMPLETED") ? Boolean.TRUE : Boolean.FALSE);
			pingPongStatus.put("INITIATED_TIME", CasbTimeUtil.formatDate(initiatedTime, timezone, dateFormat));
			pingData.put("pingData", jsnArr);
			pingData.put("pingStatus", pingPongStatus);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}
		return pingData;
	}

	/**
	 * Finds the most recent ping row for this gateway and returns its details through
	 * getPingPongStatus. Returns null when the gateway has no ping rows or the query fails.
	 */
	public Map<String, Object> getLastPingData()
	{
		Row pingPongRow = null;
		String pingPongUniqueKey = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("DspWgPingPongStatus"));
			Column column = new Column("DspWgPingPongStatus", "*");
			Criteria pingPongCrit = new Criteria(Column.getColumn("DspWgPingPongStatus", "SOURCE_ID"), config().sourceID(), QueryConstants.EQUAL);
			// The false flag orders by INITIATED_TIME descending, so getFirstRow below returns the
			// newest ping.
			SortColumn sortColumn = new SortColumn(Column.getColumn("DspWgPingPongStatus", "INITIATED_TIME"), false);

			selectQuery.addSelectColumn(column);
			selectQuery.addSortColumn(sortColumn);
			selectQuery.setCriteria(pingPongCrit);

			DataObject pingPongDO = DBUtils.getPersistence().get(selectQuery);

			if (pingPongDO.isEmpty())
			{
				return null;
			}

			pingPongRow = pingPongDO.getFirstRow("DspWgPingPongStatus");
			pingPongUniqueKey = pingPongRow.get("PING_UNIQUE_KEY").toString();
			return getPingPongStatus(pingPongUniqueKey);
		}
		catch (DataAccessException e)
		{
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return null;
	}

	/**
	 * The TCP client targets the gateway host by its source name and its configured TCP port, with
	 * the given API path.
	 */
	public TcpClient getTcpClient(String url)
	{
		return new TcpClient(config().sourceName(), config().tcpPort(), url);
	}

	/**
	 * Registration handshake: marks the initial sync as requested, gives the gateway an AGENT_UID
	 * from the current time in milliseconds if it has none, then marks the initial sync as
	 * answered. A gateway that already has an AGENT_UID keeps it, so registering again returns the
	 * same id.
	 */
	public Long register() throws Exception
	{
		syncStatus().updateInitSync(WGinitSyncState.INIT_SYNC_REQ);

		ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(this, CasbAdsStatusCodes.WAITING_TO_GATEWAY.id());
		if (config().agentUID() == null)
		{
			long currentTimeMillis = System.currentTimeMillis();
			this.updateGatewayServer("DspWgServerConfig", new String[]
			{
				"AGENT_UID"
			},
					new Object[]
					{
						currentTimeMillis
					});
		}

		syncStatus().updateInitSync(WGinitSyncState.INIT_SYNC_RESP);
		ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(this, CasbAdsStatusCodes.WAITING_FOR_INIT_SYNC.id());
		return config().agentUID();
	}

	/**
	 * Runs a WebGatewaySyncThreadJob for this gateway, passing its alias and the current user's
	 * zuid, but only after the initial sync has succeeded; before that it returns without creating
	 * a job.
	 */
	public void sync() throws Exception
	{
		if (!syncStatus().isInitSyncSucceded())
		{
			return;
		}

		HashMap<String, String> jobInfo = new HashMap<String, String>();

		jobInfo.put("alias", config().alias());
		jobInfo.put("zuid", String.valueOf(ImplSwitcher.getInstance(AdapterIamBase.class).getCurrentZuid()));

		AdapterThreadJobBase job = ThreadJobManager.createNewJob(WebGatewaySyncThreadJob.getInstance());
		// The current stack trace is logged at FINE to show which caller started the sync job.
		LOGGER.log(Level.FINE, "WebGatewaySyncThreadJob : Job created :: JobId {0}, Alias: {1}, \n {2}", new Object[]
		{
			job.getJobId().toString(), config().alias(), Arrays.toString(Thread.currentThread().getStackTrace())
		});
		job.doJob(jobInfo);
	}

	/**
	 * Sets the deleted flag before calling the adapter, so the flag is set even if removing the
	 * sync fails; that failure is only logged.
	 */
	private void deleteServerSync(WebGateway webGateway)
	{
		try
		{
			webGateway.markAsDeleted();
			ImplSwitcher.getInstance(AdapterCpWgSyncUtilBase.class).deleteServerSync(this);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}
	}

	/**
	 * Passes any failure from the sync adapter to the caller unchanged.
	 */
	public void requestSync() throws Exception
	{
		try
		{
			ImplSwitcher.getInstance(AdapterCpWgSyncUtilBase.class).requestSync(this);
		}
		catch (Exception e)
		{
			throw e;
		}

	}

	/**
	 * Sends a TCP ping to the agent and records each stage in the ping status table:
	 * TCP_PING_SENT, then TCP_PONG_RCVD once sendMsg returns. When an HTTP ping is requested, the
	 * state becomes WAITING_FOR_HTTP_PING and the thread blocks in pingPongLock for up to 30
	 * seconds. In ZCP mode no TCP ping is sent and true is returned. Returns false on a connect
	 * failure, any other send failure, or an HTTP ping timeout.
	 */
	public Boolean tcpPing(boolean isHttpPingNeeded, String pingPongUniqueKey)
	{
		if (ZcpUtils.isZcp())
		{
			LOGGER.log(Level.INFO, "Skipped Tcp Ping for SourceId {0}, Alias {1}", new Object[]
			{
				this.config().sourceID(), this.config().alias()
			});
			return true;
		}
		Boolean pingStatus = true;
		try
		{
			TcpClient tcpClient = getTcpClient("api/agent/webgateway/ping");
			JSONObject tcpData = new JSONObject();
			tcpData.put("IS_HTTP_PING_NEEDED", isHttpPingNeeded);
			tcpData.put("PING_KEY", pingPongUniqueKey);
			try
			{
				WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
						new String[]
						{
							"TCP_PING",
							"PING_PONG_STATE"
						},
						new Object[]
						{
							System.currentTimeMillis(),
							WGpingPongState.TCP_PING_SENT.name()
						});

				tcpClient.sendMsg(tcpData, this);

				WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
						new String[]
						{
							"TCP_PONG",
							"PING_PONG_STATE"
						},
						new Object[]
						{
							System.currentTimeMillis(),
							WGpingPongState.TCP_PONG_RCVD.name()
						});
				if (isHttpPingNeeded)
				{
					WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
							new String[]
							{
								"PING_PONG_STATE"
							},
							new Object[]
							{
								WGpingPongState.WAITING_FOR_HTTP_PING.name()
							});
					// A false result means no HTTP ping arrived within 30 seconds, recorded as
					// ERROR_IN_HTTP_PING with a fixed message.
					if (!pingPongLock(pingPongUniqueKey))
					{
						pingStatus = false;
						WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
								new String[]
								{
									"PING_PONG_STATE",
									"MESSAGE"
								},
								new Object[]
								{
									WGpingPongState.ERROR_IN_HTTP_PING.name(),
									"HTTP Ping wait Exceeds 30 Seconds"
								});
					}
				}
			}
			catch (ConnectException e)
			{
				pingStatus = false;
				WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
						new String[]
						{
							"PING_PONG_STATE",
							"MESSAGE"
						},
						new Object[]
						{
							WGpingPongState.ERROR_IN_TCP_PING.name(),
							e.getMessage()
						});
			}
			catch (Exception ex)
			{
				pingStatus = false;
				WebGatewayUtil.updatePingPongStatus(config().sourceID(), pingPongUniqueKey,
						new String[]
						{
							"PING_PONG_STATE",
							"MESSAGE"
						},
						new Object[]
						{
							WGpingPongState.ERROR_IN_TCP_PING.name(),
							ex.getMessage()
						});
				LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
			}
		}
		catch (Exception ex)
		{
			pingStatus = false;
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}

		return pingStatus;
	}

	/**
	 * General settings pushed to the agent. TLS flags and the X-Forwarded-For system parameters
	 * are included only when MITM is not disabled. The two proxy protocol parameters are sent in
	 * every case and default to false when unset.
	 */
	public JSONObject getGeneralConf() throws Exception
	{
		JSONObject confData = new JSONObject();
		confData.put("IS_ENABLED", config().isEnabled());
		confData.put("PROXY_PORT", config().proxyPort());
		confData.put("PROXY_TYPE", proxyChain().proxyChainType());
		confData.put("PROXY_VALUE", proxyChain().proxyChainValue());
		confData.put("MITM", config().mitm());
		confData.put("LAST_DATA_RCVD_TIME", syncStatus().dataRcvdTime());

		if (config().mitm() != MITMTypes.DISABLE.value)
		{
			confData.put("TLSV1_0", config().tlsv1_0());
			confData.put("TLSV1_1", config().tlsv1_1());
			confData.put("TLSV1_3", config().tlsv1_3());
			confData.put("PROCESS_X_FORWARDED_FOR_HEADER_SERVER", CasbCommonUtils.getSysParams(CasbSystemParams.PROCESS_X_FORWARDED_FOR_HEADER_SERVER, Boolean.FALSE));
			confData.put("ADD_X_FORWARDED_FOR_HEADER_CLIENT", CasbCommonUtils.getSysParams(CasbSystemParams.ADD_X_FORWARDED_FOR_HEADER_CLIENT, Boolean.FALSE));
		}
		confData.put("PROCESS_PROXY_PROTOCOL", CasbCommonUtils.getSysParams(CasbSystemParams.PROCESS_PROXY_PROTOCOL, Boolean.FALSE));
		confData.put("SEND_PROXY_PROTOCOL", CasbCommonUtils.getSysParams(CasbSystemParams.SEND_PROXY_PROTOCOL, Boolean.FALSE));

		return confData;
	}

	/**
	 * Certificate settings for the agent; the CA name is added only when MITM is not disabled, so
	 * ca() is not consulted otherwise.
	 */
	public JSONObject getCAConf() throws Exception
	{
		JSONObject certData = new JSONObject();

		certData.put("CERT_KEYSIZE", clientCert().certKeySize());
		certData.put("CERT_SIGNATURE_ALGO", clientCert().certSignatureAlgo());
		certData.put("CERT_EXPIRY_DATE_MONTHCOUNT", clientCert().certExpiryDate());
		certData.put("TRUST_CA", clientCert().trustCA());
		certData.put("TRUST_CERT_EXPIRY", clientCert().trustCertExpiry());
		certData.put("TRUST_HOSTNAME", clientCert().trustHostname());
		if (config().mitm() != MITMTypes.DISABLE.value)
		{
			certData.put("CA_CERT_NAME", ca().caName());
		}
		return certData;
	}

	/**
	 * Derives the keystore name from the CA certificate file name by replacing the "-cacert.cer"
	 * suffix with ".jks"; "root-cacert.cer" becomes "root.jks". A name without that suffix is
	 * returned unchanged.
	 */
	public String getCAKeystoreFileName() throws Exception
	{
		String fileName = CAManager.getCACertFileName(ca().caID()).replace("-cacert.cer", ".jks");
		return fileName;
	}

	/**
	 * Saves the configuration the agent reports about itself into DspWgAgentConfig, one row per
	 * source id, inserting or updating. The server_port and mitm values go through
	 * Integer.parseInt, so a missing or non-numeric value throws before any write; the error is
	 * logged and nothing is stored.
	 */
	public void setAgentConfig(Map<String, String> parameters)
	{
		Row row = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("DspWgAgentConfig", "SOURCE_ID"), this.config().sourceID(), QueryConstants.EQUAL);
			DataObject dObj = DBUtils.getPersistence().get("DspWgAgentConfig", crit);

			if (dObj.isEmpty())
			{
				row = new Row("DspWgAgentConfig");
				row.set("SOURCE_ID", this.config().sourceID());
			}
			else
			{
				row = dObj.getFirstRow("DspWgAgentConfig");
			}
			row.set("DSP_SERVER_PORT", Integer.parseInt(parameters.get("server_port")));
			row.set("DSP_SERVER_PROTOCOL", parameters.get("server_protocol"));
			row.set("ENABLED_STATUS", Boolean.parseBoolean(parameters.get("enable_status")));
			row.set("BUILD_VERSION", parameters.get("build"));
			row.set("MITM", Integer.parseInt(parameters.get("mitm")));
			row.set("TLS_1_0", Boolean.parseBoolean(parameters.get("tlsv1_0")));
			row.set("TLS_1_1", Boolean.parseBoolean(parameters.get("tlsv1_1")));
			row.set("TLS_1_2", Boolean.parseBoolean(parameters.get("tlsv1_2")));
			row.set("TLS_1_3", Boolean.parseBoolean(parameters.get("tlsv1_3")));
			row.set("PROXY_TYPE", parameters.get("proxy_Type"));
			row.set("PROXY_VALUE", parameters.get("proxyValue"));
			row.set("AGENT_PROXY_PORT", parameters.get("agent_proxy_port"));
			row.set("CA_CERT_NAME", parameters.get("caCertName"));

			// dObj still holds the result of the earlier lookup, so this picks insert for a new
			// row and update for an existing one.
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
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
	}

	/**
	 * Returns the stored agent config row for this gateway, or null when none exists or the lookup
	 * fails.
	 */
	public Row getAgentConfRow()
	{
		Row row = null;
		Criteria criteria;
		try
		{
			criteria = new Criteria(Column.getColumn("DspWgAgentConfig", "SOURCE_ID"), this.config().sourceID(), QueryConstants.EQUAL);
			DataObject dObj = DBUtils.getPersistence().get("DspWgAgentConfig", criteria);
			if (dObj.isEmpty())
			{
				row = null;
			}
			else
			{
				row = dObj.getFirstRow("DspWgAgentConfig");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return row;
	}

	/**
	 * Compares the configuration the agent reported with the server's own settings, one entry per
	 * setting: key is a localized label, in_agent and in_server the two values, status whether
	 * they match. Returns an empty array when the agent has not reported. If a comparison throws,
	 * the error is logged and the entries added so far are returned.
	 */
	public JSONArray getAgentServerInfo()
	{
		
		JSONArray jsonArry = new JSONArray();
		Row row = getAgentConfRow();
		AdapterI18NBase rb = I18NUtils.getInstance();
		if (row == null)
		{
			return jsonArry;
		}
		try
		{
			jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.cp_version")).put("in_agent", row.get("BUILD_VERSION")).put("in_server", this.version().agentVersion()).put("status", this.version().agentVersion().equalsIgnoreCase((String)row.get("BUILD_VERSION"))));
			jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.cp_enabled")).put("in_agent", (Boolean)row.get("ENABLED_STATUS") ? rb.getString("dsp.common.true"):  rb.getString("dsp.common.false")).put("in_server", this.config().isEnabled()? rb.getString("dsp.common.true") : rb.getString("dsp.common.false")).put("status", this.config().isEnabled() == (Boolean)row.get("ENABLED_STATUS")));
			// The server's expected port and protocol come from the install info clientUrl;
			// java.net.URL.getPort returns -1 when the URL has no explicit port, which then will
			// not match the agent's stored port.
			URL url = new URL(this.syncStatus().getInstallInfo(null).getString("clientUrl"));
			jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_props_dsp_server_port")).put("in_agent", row.get("DSP_SERVER_PORT")).put("in_server", url.getPort()).put("status", url.getPort() == Integer.parseInt(row.get("DSP_SERVER_PORT").toString())));
			jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_props_dsp_server_protocol")).put("in_agent", row.get("DSP_SERVER_PROTOCOL")).put("in_server", url.getProtocol()).put("status", url.getProtocol().equalsIgnoreCase((String)row.get("DSP_SERVER_PROTOCOL"))));
			jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.deep_packet_inspection")).put("in_agent", MITMTypes.getName(Integer.parseInt(row.get("MITM").toString()))).put("in_server", MITMTypes.getName(this.config().mitm())).put("status", this.config().mitm() == Integer.parseInt(row.get("MITM").toString())));
			// CA and TLS comparisons are added only when the configured MITM value is greater than
			// 1.
			if(this.config().mitm() > 1 ) {
				jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.ca_certificate")).put("in_agent", row.get("CA_CERT_NAME")).put("in_server", this.ca().caName()).put("status", this.ca().caName().equalsIgnoreCase((String)row.get("CA_CERT_NAME"))));
				jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_props_tls1_0")).put("in_agent", (Boolean)row.get("TLS_1_0") ?rb.getString("dsp.common.true") : rb.getString("dsp.common.false") ).put("in_server", this.config().tlsv1_0() ? rb.getString("dsp.common.true") : rb.getString("dsp.common.false")).put("status", this.config().tlsv1_0() == (Boolean)row.get("TLS_1_0")));
				jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_props_tls1_1")).put("in_agent", (Boolean)row.get("TLS_1_1") ?rb.getString("dsp.common.true") : rb.getString("dsp.common.false") ).put("in_server", this.config().tlsv1_1() ? rb.getString("dsp.common.true") : rb.getString("dsp.common.false")).put("status", this.config().tlsv1_1() == (Boolean)row.get("TLS_1_1")));
				jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_props_tls1_3")).put("in_agent", (Boolean)row.get("TLS_1_3") ?rb.getString("dsp.common.true") : rb.getString("dsp.common.false") ).put("in_server", this.config().tlsv1_3() ? rb.getString("dsp.common.true") : rb.getString("dsp.common.false")).put("status", this.config().tlsv1_3() == (Boolean)row.get("TLS_1_3")));
			}
			// Proxy types are compared case-insensitively and shown through localized labels built
			// from the type string.
			jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.proxy_chain")).put("in_agent", rb.getString("dsp.webgateway.config.gateway_server."+row.get("PROXY_TYPE").toString())).put("in_server", rb.getString("dsp.webgateway.config.gateway_server."+this.proxyChain().proxyChainType())).put("status", this.proxyChain().proxyChainType().equalsIgnoreCase((String)row.get("PROXY_TYPE"))));
			// The proxy value is compared only for types other than no_proxy and auto_proxy, after
			// trimming both sides.
			if(!this.proxyChain().proxyChainType().equalsIgnoreCase("no_proxy")&&!this.proxyChain().proxyChainType().equalsIgnoreCase("auto_proxy")) {
				jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_props_proxy_value")).put("in_agent", row.get("PROXY_VALUE")).put("in_server", this.proxyChain().proxyChainValue()).put("status", this.proxyChain().proxyChainValue().trim().equalsIgnoreCase(((String)row.get("PROXY_VALUE")).trim())));
			}
			// The agent's proxy port is stored as text, so it is parsed before being compared with
			// the configured port.
			jsonArry.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_props_proxy_port")).put("in_agent", row.get("AGENT_PROXY_PORT")).put("in_server", this.config().proxyPort()).put("status", this.config().proxyPort() == Integer.parseInt(row.get("AGENT_PROXY_PORT").toString())));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		
		return jsonArry;
	}

}
