/*
 * Static helpers behind the server header's actions gather data into JSON for display and run two
 * maintenance tasks. One lists log collectors from the database. Another checks whether the server
 * bind IP changed and, if so, restarts log collection. Others report server status, listening
 * ports and log rates, describe the installed build, and zip the server logs and upload them with
 * a user's feedback message. Nothing is shared between calls except the logger, and most methods
 * catch their own exceptions, log them and return whatever JSON they had built so far.
 */
package com.calvodex.ela.server.common.header;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.logcollector.LogCollectorStatus;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectionStats;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.performance.audit.PerformanceAudit;
import com.calvodex.ela.server.syslogviewer.SysLogViewerHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAHeaderActionsHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ELAHeaderActionsHandler.class.getName());

	/**
	 * Returns one entry per row of the Collectors table, ordered by CID ascending, with the
	 * display name HTML-encoded before it goes into the JSON. A null searchText lists every
	 * collector; a failed query yields an empty array.
	 */
	public static JSONArray getCollectorsList(String searchText) {
		JSONArray resultJSON = new JSONArray();
		try {
			DataObject collectorsDO = null;
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(new Column("Collectors", "*"));
			// Only a non-null search text adds a filter on DISPLAYNAME, so an empty string still
			// sets a criteria.
			if (searchText != null) {
				Criteria crt = new Criteria(Column.getColumn("Collectors",
						"DISPLAYNAME"), searchText, 12);
				sql.setCriteria(crt);
			}
			sql.addSortColumn(new SortColumn("Collectors", "CID", true));
			collectorsDO = PersistenceDBUtil.getPersistence().get(sql);
			if (collectorsDO != null && !collectorsDO.isEmpty()) {
				Iterator collectorItr = collectorsDO.getRows("Collectors");
				while (collectorItr.hasNext()) {
					// The try sits inside the loop, so a bad row is logged and skipped while later
					// rows are still added.
					try {
						JSONObject collectorJSON = new JSONObject();
						Row r = (Row) collectorItr.next();
						String collectorName = (String) r.get("DISPLAYNAME");
						Long collectorID = (Long) r.get("CID");
						collectorJSON.put("COLLECTOR_NAME",IAMEncoder.encodeHTML(collectorName));
						collectorJSON.put("COLLECTOR_ID",collectorID);
						resultJSON.put(collectorJSON);
					} catch (Exception ex) {
						LOGGER.log(Level.INFO,"Exception while getting value from DO and setting in JSON : {0}", ex.getMessage());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting collectorDO : {0}",e.getMessage());
		}
		return resultJSON;
	}
	
	/**
	 * Exceptions are not caught here and reach the caller.
	 */
	public static void handleBindIPUpdate() throws Exception {
		ServerDetailsBean bean = ServerDetailsBean.getInstance();
		// Reloads the URI properties first, because isBindIPUpdated is checked right after and
		// depends on that refresh.
		bean.setUriProperties();
		// Only a changed bind IP updates the collectors' bind settings and restarts the collector
		// process, in that order; the thread then pauses for three seconds before returning.
		if(bean.isBindIPUpdated()) {
			LogCollectorUtil.handleCollectorBindIPUpdate();
			LogCollectorProcess.getInstance().restart(LogCollectorStatus.RESTART_SERVERBINDIP);
			Thread.sleep(3000L);
		}
	}

	/**
	 * Builds the header's server panel from the bean, the port table and the performance audit's
	 * stored log rates. Any exception stops filling at that point, so the caller may get a partial
	 * object.
	 */
	public static JSONObject getServerDetails() {
		JSONObject resultJSON = new JSONObject();
		try {
			ResourceBundle resourceBundle = ProductBundle.getInstance()
					.getBundle();
			ServerDetailsBean bean = ServerDetailsBean.getInstance();

			String serverBindIP = bean.getServerBindIP();
			// When the bind IP is the default one, a localized label meaning all interfaces is
			// shown in its place.
			if (serverBindIP.equals(bean.getDefaultBindIP())) {
				serverBindIP = resourceBundle
						.getString("ads.admin.product_settings.connection.all_interface_ip");
			}

			resultJSON.put("SERVER_IP", serverBindIP);
			resultJSON.put("ACCESS_URL", bean.getAccessURL());
			resultJSON.put("SERVER_NAME", bean.getCustomisedServerName());
			resultJSON.put("PCAP_INTERFACELIST", SysLogViewerHandler.getInstance().getListOfInterfaces());

			getPortDetails(resultJSON);
			
			if (LogCollectorProcess.getInstance().isLogCollectorRunning()) {
				resultJSON.put("SERVER_STATUS",	resourceBundle.getString("customreports.Started"));
			} else {
				resultJSON.put("SERVER_STATUS",	resourceBundle.getString("ServerDetails.Failed"));
			}
			// The stored rate is one comma-separated string. Indexes 0 to 6 are read below, so it
			// needs at least seven fields; fewer throw, which the catch logs, leaving the rate
			// keys out.
			String[] logRate = PerformanceAudit.getInstance().getLogRateFromDB().split(",");
			resultJSON.put("FLOW_RATE",	MessageFormat.format(resourceBundle.getString("ServerDetails.logsSecond"), logRate[0], logRate[2]));
			resultJSON.put("RECEIVING_RATE", MessageFormat.format(resourceBundle.getString("ServerDetails.logspast"), logRate[1], logRate[2]));
			resultJSON.put("CURRENT_HOUR_RATE", MessageFormat.format(resourceBundle.getString("ServerDetails.logsSecond"), logRate[4], logRate[5]));
			resultJSON.put("PACKETS_RECEIVED", logRate[3]);
			// Field 6 must parse as a long, or the flow-rate key is skipped through the catch.
			resultJSON.put("CURRENT_HOUR_FLOW_RATE",LogCollectionStats.getFlowRateDetailsForCurHour(Long.parseLong(logRate[6])));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting server details : {0}", e.getMessage());
		}
		return resultJSON;
	}

	/**
	 * Looks up the SYSLOG and SNMP ports of the default native collector and adds success and
	 * failure arrays per protocol. A protocol whose port object is null or empty adds no keys at
	 * all.
	 */
	private static void getPortDetails(JSONObject resultJSON) {
		JSONObject nativePorts = AgentUtil.getAgentPorts(LCCommonDataProvider.getDefaultnativeCollectorID(), true, new String[]{"SYSLOG","SNMP"});
		JSONObject syslogPorts = nativePorts.optJSONObject("SYSLOG");
		JSONObject snmpPorts = nativePorts.optJSONObject("SNMP");
		
		if(!JSONUtil.isNullOrEmpty(syslogPorts)) {
			resultJSON.put("SUCCESS_UDP_PORTS",getPortDetails(syslogPorts, "UDP", true));
			resultJSON.put("FAILED_UDP_PORTS",getPortDetails(syslogPorts, "UDP", false));
			resultJSON.put("SUCCESS_TCP_PORTS",getPortDetails(syslogPorts, "TCP", true));
			resultJSON.put("FAILED_TCP_PORTS",getPortDetails(syslogPorts, "TCP", false));
			resultJSON.put("SUCCESS_TLS_PORTS",getPortDetails(syslogPorts, "TLS", true));
			resultJSON.put("FAILED_TLS_PORTS",getPortDetails(syslogPorts, "TLS", false));
		}
		if(!JSONUtil.isNullOrEmpty(snmpPorts)) {
			// SNMP traps are read only from the UDP entry.
			resultJSON.put("SUCCESS_SNMP_TRAP_PORTS",getPortDetails(snmpPorts, "UDP", true));
			resultJSON.put("FAILURE_SNMP_TRAP_PORTS",getPortDetails(snmpPorts, "UDP", false));
		}
	}

	// Ports under key "0" are the successful ones; every other key holds failed ports.
	private static JSONArray getPortDetails(JSONObject appPorts, String protocol, boolean isGetSuccess) {
		// For example, with protoPort {"0":[514],"2":[1514]} the success call returns [514] and
		// the failure call returns [1514]; a missing protocol returns an empty array.
		JSONArray resultArray = new JSONArray();
		JSONObject protoPort = appPorts.optJSONObject(protocol);
		if (isGetSuccess && !JSONUtil.isNullOrEmpty(protoPort) && protoPort.has("0")) {
			protoPort.getJSONArray("0").forEach(resultArray::put);
		} else if (!isGetSuccess && !JSONUtil.isNullOrEmpty(protoPort)) {
			// Failed ports from every non-zero key are merged into one array in the order the keys
			// iterate.
			protoPort.keys().forEachRemaining(keyString -> {
				if (!keyString.equals("0")) {
					protoPort.getJSONArray(keyString).forEach(resultArray::put);
				}
			});
		} 
		return resultArray;
	
	}
	/**
	 * Reads build.properties under the troubleshooting folder of server.home. If that file cannot
	 * be opened, the catch returns an empty object.
	 */
	public static JSONObject getBuildDetails(Locale locale) {
		JSONObject resultJSON = new JSONObject();
		String buildFile = System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties";
		Properties buildProp = new Properties();
		ResourceBundle resourceBundle = ProductBundle.getInstance().getBundle();
		try (FileInputStream inputStream = new FileInputStream(buildFile)) {

			ProductBundle bundle = ProductBundle.getInstance();
			buildProp.load(inputStream);

			resultJSON.put("BUILD_VERSION",	buildProp.getProperty("buildversion"));
			String buildNumber = buildProp.getProperty("buildnumber");
			// Beta builds get " (Beta)" appended to the number shown.
			if (CommonUtil.isBetaBuild()) {
				buildNumber += " (Beta)";
			}
			resultJSON.put("BUILD_NUMBER", buildNumber);
			resultJSON.put("BUILD_DATE", buildProp.getProperty("builddate"));
			resultJSON.put("BUILD_TYPE", buildProp.getProperty("buildtype"));
			// DBType defaults to postgres when the system property is absent and is shown
			// upper-cased.
			resultJSON.put("DATABASE", System.getProperty("DBType", "postgres").toUpperCase());

			ServerDetailsBean bean = ServerDetailsBean.getInstance();
			// The default build locale's country applies unless install_lang.txt exists, in which
			// case its country key wins and a missing key means US.
			Locale defaultBuildLocale = bean.getDefaultBuildLocale();
			String install_country = defaultBuildLocale.getCountry();
			String installLangFile = System.getProperty("server.home") + File.separator + "server" + File.separator + "conf" + File.separator + "install_lang.txt";

			File file = new File(installLangFile);
			if (file.exists()) {
				FileInputStream fi = null;
				Properties installProp = new Properties();
				try {
					fi = new FileInputStream(file);
					// A load failure only prints the stack trace, so installProp stays empty and
					// the country falls back to US.
					installProp.load(fi);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (fi != null) {
							fi.close();
						}
					} catch (Exception ex) {
					}
				}
				install_country = (String) installProp.get("country");
				if (install_country == null) {
					install_country = "US";
				}
			}
			// US, JP and CN map to their own localized language names; any country not matched by
			// the chain gets the traditional Chinese label.
			String language = install_country.equals("US") ? resourceBundle.getString("eventlog.settings.language.english") : install_country.equals("JP") ? resourceBundle.getString("eventlog.settings.language.japanese") : install_country.equals("RU") ? "French" : install_country.equals("CN") ? resourceBundle.getString("eventlog.settings.language.simplified.chinese") : resourceBundle.getString("eventlog.settings.language.traditional.chinese");
			resultJSON.put("LANGUAGE", language);

			String[] servicepacks = UpdateManager.getAllServicePackVersions(System.getProperty("server.home"));
			String servicepack;
			try {
				// The last version listed is cut from a fixed offset. Only a null array falls back
				// to "-"; other failures go to the outer catch.
				String temp = servicepacks[servicepacks.length - 1];
				servicepack = temp.substring(48);
			} catch (NullPointerException ex) {
				servicepack = "-";
			}
			resultJSON.put("SERVICE_PACK", servicepack);

			// Server type is reported only when enterprise.txt exists and enterprise properties
			// load. server.type AS shows Admin Server and any other value shows Managed Server;
			// null properties give Server, which is left out.
			File f = new File(System.getProperty("server.home"), "enterprise.txt");
			if (f.exists()) {
				Properties installProps = DistributedSystemProperties.getInstance().getEnterpriseProperties();
				String serverType = (installProps != null) ? ("AS".equals(installProps.get("server.type"))) ? "Admin Server" : "Managed Server" : "Server";
				if (!"Server".equals(serverType)) {
					resultJSON.put("SERVER_TYPE", serverType);
				}
			}
			resultJSON.put("SUPPORT_EMAIL", bundle.getRebrandingString("SupportEMail"));
			resultJSON.put("SALES_EMAIL", bundle.getRebrandingString("SalesEMail"));
			resultJSON.put("COPY_RIGHT_YEAR", bundle.getString("Copyright.Year"));
			resultJSON.put("COMPANY_NAME", bundle.getRebrandingString("CompanyName"));
			resultJSON.put("COMPANY_WEBSITE", bundle.getRebrandingString("CompanyWebsite"));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting build properties : {0}", e.getMessage());
		}
		return resultJSON;
	}
	
	/**
	 * Compresses the logs under server.dir into logs/archive and uploads the resulting file, with
	 * the sender and message from the request, to a fixed support address.
	 */
	public static JSONObject sendFeedBack(JSONObject reqJsonObject) {
		JSONObject returnObject = new JSONObject();
		boolean isGenerated = false;
		boolean uploaded = false;
		try {
			String toAddress = "product-support@vendor.example";
			String homeDir = System.getProperty("server.dir");
			String zipDir = homeDir + File.separator + "logs"+ File.separator + "archive";
			// A null result from compress means no zip was made, so nothing is uploaded and the
			// status is ZIP_NOT_GENERATED.
			String supportFile = CompressLogFiles.compress(homeDir, zipDir);

			// Both fields default to null when the request lacks them.
			String fromAddress = reqJsonObject.optString("FROM_ADDRESS",null);
			String userMessage = reqJsonObject.optString("MAIL_CONTENT",null);

			// uploaded is set right after the upload call returns normally. If compression or
			// upload throws, the catch prints the stack trace and the returned object has no
			// STATUS key.
			if (supportFile != null) {
				isGenerated = true;
				BonitasUpload.uploadFilesToBonitas(fromAddress, toAddress,zipDir + File.separator + supportFile,userMessage, true);
				uploaded = true;
			}
			if (!isGenerated) {
				returnObject.put("STATUS", "ZIP_NOT_GENERATED");
			} else if (!uploaded) {
				returnObject.put("STATUS", "FILE_UPLOAD_FAILED");
			} else {
				returnObject.put("STATUS", "SUCCESS");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnObject;
	}

}
