/*
 * Serves the system-resource pages as one shared instance: it reports the current settings and log
 * flow, turns an estimated events-per-second load into CPU, RAM and disk recommendations, and runs
 * the per-domain EPS measurement. getCurrentUsage gathers retention settings and live flow rates
 * from the database and collector helpers. The client sends these figures back, possibly edited,
 * to getRecommendation, which feeds them to one recommender per ResourceAttributes constant and
 * compares the results with this machine's cores, RAM and disk. getEPS clears stored flow-rate
 * rows and static FlowRateDataHandler state before queuing domains, and abortEPSCalculation stops
 * that work. Each endpoint writes its JSON reply itself through ClientRequestHandler.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.systemdiagnostics.sysrescalculator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.jni.PerfCounterJNIHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util.ELALFUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.recommendation.BaseResourceRecommender;
import com.calvodex.ela.server.settings.systemdiagnostics.recommendation.RecommenderFactory;
import com.calvodex.ela.server.settings.systemdiagnostics.recommendation.ResourceAttributes;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateDataHandler;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateMonitorQueue;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.ResourceDataHandler;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.rest.commons.OPRestUtils;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemResourceRecommendationAPI {

	private static final Logger LOGGER = Logger.getLogger(SystemResourceRecommendationAPI.class.getName());

	private SystemResourceRecommendationAPI() {

	}

	/**
	 * Created eagerly when the class loads and, with the private constructor, the only instance,
	 * so every caller shares it; the class keeps no fields of its own beyond the logger.
	 */
	private static final SystemResourceRecommendationAPI INSTANCE = new SystemResourceRecommendationAPI();

	public static SystemResourceRecommendationAPI getInstance() {
		return INSTANCE;
	}

	public void getCurrentUsage(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject response = new JSONObject();
			// Any DataAccessException or runtime failure from these three lookups drops into the
			// catch, which sets only a failure status and no body.
			response.put("INDEX_LOG", this.getIndexLog());
			response.put("ARCHIVE_LOG", this.getArchiveRawLog());
			response.put("LOG_FLOW", this.getCurrentEPS());

			String osName = System.getProperty("os.name");

			// Reads the operating system of the server JVM, not the browser's: any name starting
			// with "Win" gives WINDOWS, anything else SYSLOGS.
			if (osName.startsWith("Win")) {
				response.put("OS_TYPE", "WINDOWS");
			} else {
				response.put("OS_TYPE", "SYSLOGS");
			}
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			responseBuilder.setResponse(response);
		} catch (final Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/**
	 * All five values are strings because the client shows them as they are; sizes and units must
	 * be formatted before this call.
	 */
	public JSONObject constructJSON(String iconName, String attributeName, String available, String recommended,
			String color) {
		JSONObject systemConfiguration = new JSONObject();
		systemConfiguration.put("ICON_NAME", iconName);
		systemConfiguration.put("ATTRIBUTE_NAME", attributeName);
		systemConfiguration.put("AVAILABLE", available);
		systemConfiguration.put("RECOMMENDED", recommended);
		systemConfiguration.put("COLOR", color);
		return systemConfiguration;
	}

	public void getRecommendation(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		JSONArray resourceInformation = new JSONArray();
		JSONObject recommend = new JSONObject();
		try {
			String request = req.getParameter("request");
			// The request parameter holds JSON whose DATA object mirrors the shape getCurrentUsage
			// returns, plus the per-type syslog split the client adds.
			JSONObject json = new JSONObject(request);
			JSONObject epsData = json.getJSONObject("DATA").getJSONObject("LOG_FLOW");
			int windowsEPS = (int) epsData.get("WINDOWS");
			// The syslog fields may arrive as an empty string when left blank, and that case
			// counts as 0. WINDOWS and OTHER_LOGS get no such check.
			int type1SyslogEPS = epsData.get("TYPE1_SYSLOG").toString().equals("") ? 0
					: (int) epsData.get("TYPE1_SYSLOG");
			int type2SyslogEPS = epsData.get("TYPE2_SYSLOG").toString().equals("") ? 0
					: (int) epsData.get("TYPE2_SYSLOG");
			int type3SyslogEPS = epsData.get("TYPE3_SYSLOG").toString().equals("") ? 0
					: (int) epsData.get("TYPE3_SYSLOG");
			int type4SyslogEPS = epsData.get("TYPE4_SYSLOG").toString().equals("") ? 0
					: (int) epsData.get("TYPE4_SYSLOG");
			int otherlogsEPS = (int) epsData.get("OTHER_LOGS");

			int archiveRetentionDays = (int) json.getJSONObject("DATA").getJSONObject("ARCHIVE_LOG")
					.get("ARCHIVE_RETENTION_PERIOD");
			int indexRetentionDays = (int) json.getJSONObject("DATA").getJSONObject("INDEX_LOG").get("RETENTION_PERIOD");
			int zipIndexAfterDays = (int) json.getJSONObject("DATA").getJSONObject("INDEX_LOG").get("ZIP_INTERVAL");

			ResourceBundle rb = ProductBundle.getInstance().getBundle();
			PerfCounterJNIHandler percountobj = new PerfCounterJNIHandler();
			JSONObject diskDetail = ELADUUtil.fetchDUMethodInvoker(false);
			int availableProcessors = Runtime.getRuntime().availableProcessors();
			// The total RAM figure is divided by 1024 and kept to one decimal for display with a
			// GB suffix, so 16384.0 becomes "16.0". The string is parsed back later for the colour
			// check.
			String availableRAM = String.format("%.1f", ((Double) percountobj.GetSystemRAMUsage().get("TotalRAMAvailable")) / 1024.0);
			// Archive and index space are summed separately from the same disk-utilisation
			// snapshot, so one fetch serves both.
			long availableArchiveDiskSpace = this.getDiskSpace(diskDetail, "ARCHIVE");
			long availableIndexDiskSpace = this.getDiskSpace(diskDetail, "INDEX");
			HashMap<String, Long> recommendationArg = new HashMap<>();
			recommendationArg.put("windowsEPS", (long)windowsEPS);
			recommendationArg.put("type1EPS", (long)type1SyslogEPS);
			recommendationArg.put("type2EPS", (long)type2SyslogEPS);
			recommendationArg.put("type3EPS", (long)type3SyslogEPS);
			recommendationArg.put("type4EPS", (long)type4SyslogEPS);
			recommendationArg.put("otherLogsEPS", (long)otherlogsEPS);
			// The weighted log unit is derived from the same EPS values and passed alongside them,
			// so each recommender sees raw rates and the combined unit.
			recommendationArg.put("logUnitInK", (long)getLogUnit(windowsEPS,type1SyslogEPS,type2SyslogEPS,type3SyslogEPS,type4SyslogEPS, otherlogsEPS));
			recommendationArg.put("ARCHIVE_RETENTION_DAYS", (long)archiveRetentionDays);
			recommendationArg.put("INDEX_RETENTION_DAYS", (long)indexRetentionDays);
			recommendationArg.put("ZIP_INDEX_AFTER_DAYS", (long)zipIndexAfterDays);

			HashMap<String, JSONObject> recommendation = new HashMap<>();
			// One recommender runs per enum constant, with results keyed by getName(). The code
			// below reads the INDEX, CPU, RAM and DISK entries directly, so those names must exist
			// among the constants.
			for(ResourceAttributes res : ResourceAttributes.class.getEnumConstants()){
				BaseResourceRecommender recom = RecommenderFactory.getRecommender(res, recommendationArg);
				recommendation.put(res.getName(),recom.getRecommendation());
			}

			boolean nodeSplit = recommendation.get("INDEX").getBoolean("NODE_SPLIT");
			boolean managedServerSplit = recommendation.get("INDEX").getBoolean("MANAGED_SERVER_SPLIT");
			boolean notEnoughTrendData = recommendation.get("INDEX").getBoolean("NOT_ENOUGH_TREND_DATA");
			// When the index recommender calls for a managed-server split, cores and RAM are fixed
			// at 24 and 64 instead of the computed values.
			String recommendedCore = managedServerSplit ? "24" : String.valueOf(recommendation.get("CPU").getLong("RECOMMENDATION"));
			String recommendedRam,recommendedArchiveSpace,recommendedIndexSpace;
			recommendedRam = managedServerSplit ? "64" :ResourceDataHandler.getRAMRecommendation(recommendation.get("RAM").getInt("RECOMMENDATION"),recommendation.get("INDEX").getLong("RECOMMENDATION"));
			// With a managed-server split, the archive and index disk figures are divided by the
			// TOTAL count from the index result, giving a share per server rather than the whole
			// amount.
			recommendedArchiveSpace = managedServerSplit ? String.valueOf(recommendation.get("DISK").getDouble("RECOMMENDATION")/recommendation.get("INDEX").getDouble("TOTAL")) : String.valueOf(recommendation.get("DISK").getLong("RECOMMENDATION"));
			recommendedIndexSpace = managedServerSplit ? String.valueOf(recommendation.get("INDEX").getDouble("RECOMMENDATION")/recommendation.get("INDEX").getDouble("TOTAL")) : String.valueOf(recommendation.get("INDEX").getLong("RECOMMENDATION"));

			// The colour is always computed against the undivided CPU recommendation, even when
			// the displayed recommendation is the fixed split value.
			resourceInformation.put(this.constructJSON("icn-cpu-core", rb.getString("Server.recommendation.cpu_cores"),
					String.valueOf(availableProcessors), String.valueOf(recommendedCore),
					ResourceDataHandler.getRecommendationColor(availableProcessors, recommendation.get("CPU").getLong("RECOMMENDATION"))));
			// RAM colour compares parsed doubles, so both strings must be plain numbers at this
			// point; the " GB" suffix is added only to the displayed text.
			resourceInformation.put(this.constructJSON("icn-cpu-ram", rb.getString("Server.recommendation.ram"),
					availableRAM + " GB", recommendedRam + " GB",
					ResourceDataHandler.getRecommendationColor(Double.parseDouble(availableRAM), Double.parseDouble(recommendedRam))));
			// Available and recommended archive sizes go through the same display conversion; the
			// colour uses the raw long values.
			resourceInformation.put(
					this.constructJSON("icn-disk-space", rb.getString("Server.recommendation.archive_disk_space"),
							GenericHandlerUtil.convertSizeForDisplay(String.valueOf(availableArchiveDiskSpace), "0.0"),
							GenericHandlerUtil.convertSizeForDisplay(String.valueOf(recommendedArchiveSpace), "0.0"),
							ResourceDataHandler.getRecommendationColor(availableArchiveDiskSpace, recommendation.get("DISK").getLong("RECOMMENDATION"))));
			resourceInformation.put(
					this.constructJSON("icn-disk-space", rb.getString("Server.recommendation.index_disk_space"),
							GenericHandlerUtil.convertSizeForDisplay(String.valueOf(availableIndexDiskSpace), "0.0"),
							GenericHandlerUtil.convertSizeForDisplay(String.valueOf(recommendedIndexSpace), "0.0"),
							ResourceDataHandler.getRecommendationColor(availableIndexDiskSpace, recommendation.get("INDEX").getLong("RECOMMENDATION"))));
			recommend.put("RECOMMENDATION", resourceInformation);
			// Chart data and daily archive usage come only from the DISK recommender, independent
			// of any split.
			recommend.put("chartData", ResourceDataHandler.getGraphData(recommendation.get("DISK").getJSONObject("CHART_DATA")));
			recommend.put("ARCHIVE_USAGE_PER_DAY", GenericHandlerUtil.convertSizeForDisplay(String.valueOf(recommendation.get("DISK").getLong("ARCHIVE_USAGE_PER_DAY")), "0.0"));
			recommend.put("NOT_ENOUGH_TREND_DATA", notEnoughTrendData);
			// Node-split details are added only when the index recommender flags them, so clients
			// must treat INDEX_NODE_SPLIT as optional; MANAGED_SERVER below is optional in the
			// same way.
			if (nodeSplit) {
				JSONObject indexRecommendation = new JSONObject();
				indexRecommendation.put("NODE_COUNT", recommendation.get("INDEX").get("NODE_COUNT"));
				indexRecommendation.put("DISK_SPACE", GenericHandlerUtil.convertSizeForDisplay(String.valueOf(recommendation.get("INDEX").get("RECOMMENDATION")), "0.0"));
				indexRecommendation.put("INDEX_SPECIFICATION", ResourceDataHandler.getIndexRequirements());
				recommend.put("INDEX_NODE_SPLIT", indexRecommendation);
			}

			if(managedServerSplit){
				JSONObject managedServerRecommendation = new JSONObject();
				managedServerRecommendation.put("LOW_FLOW", recommendation.get("INDEX").get("LOW_FLOW"));
				managedServerRecommendation.put("NORMAL_FLOW", recommendation.get("INDEX").get("NORMAL_FLOW"));
				managedServerRecommendation.put("HIGH_FLOW", recommendation.get("INDEX").get("HIGH_FLOW"));
				managedServerRecommendation.put("TOTAL", recommendation.get("INDEX").getInt("TOTAL"));
				managedServerRecommendation.put("MANAGED_SERVER_SPECIFICATION", ResourceDataHandler.getManagedServerRequirements());
				recommend.put("MANAGED_SERVER", managedServerRecommendation);
			}
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			responseBuilder.setResponse(recommend);
		} catch (final Exception e) {
			// Any missing key, bad cast or parse failure above ends here: the failure is logged
			// and the reply carries a failure status with no recommendation body.
			LOGGER.log(Level.INFO, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	public JSONObject getArchiveRawLog() throws DataAccessException {
		JSONObject archiveRawLog = new JSONObject();
		archiveRawLog.put("ARCHIVE_RETENTION_PERIOD", getArchiveRetention());
		return archiveRawLog;
	}

	/**
	 * Converts the stored archive retention into days for the recommender. An empty
	 * ArchiveConfigurations table or an unmatched mode leaves 0.
	 */
	public long getArchiveRetention() throws DataAccessException {
		DataObject dobj = DataAccess.get("ArchiveConfigurations", (Criteria) null);
		long archiveRetentionDays = 0;
		if (!dobj.isEmpty()) {
			Row archiveConf = dobj.getFirstRow("ArchiveConfigurations");
			long archiveRetentionTime = (long) archiveConf.get("ARCHIVE_STORE_RETENTION_TIME");
			String archiveRetentionMode = archiveConf.get("ARCHIVE_STORE_RETENTION_MODE").toString();
			// A stored time of -1 is treated as one year regardless of mode, so it yields 365
			// days.
			if (archiveRetentionTime == -1) {
				archiveRetentionDays = 365;
			} else if (archiveRetentionMode.contains("DAYS")) {
				archiveRetentionDays = archiveRetentionTime;
			} else if (archiveRetentionMode.contains("WEEKS")) {
				archiveRetentionDays = archiveRetentionTime * 7;
			} else if (archiveRetentionMode.contains("MONTHS")) {
				archiveRetentionDays = archiveRetentionTime * 30;
			} else if (archiveRetentionMode.contains("YEARS")) {
				archiveRetentionDays = archiveRetentionTime * 365;
			}

		}
		return archiveRetentionDays;
	}

	public JSONObject getIndexLog() throws DataAccessException {
		JSONObject indexLog = new JSONObject();
		// Reads the single archiveTime setting, the number of days after which index data is
		// zipped. If no row matches, getFirstRow fails and the whole getCurrentUsage call reports
		// failure.
		DataObject dO = DataAccess.get("IndexConfigurations",
				new Criteria(new Column("IndexConfigurations", "CONF_NAME"), "archiveTime", 0));
		long archiveDays = Long
				.parseLong((String) dO.getFirstRow("IndexConfigurations").get("CONF_VALUE"));
		indexLog.put("RETENTION_PERIOD", OPRestUtils.getDBretentionDays());
		indexLog.put("ZIP_INTERVAL", archiveDays);
		return indexLog;
	}

	/**
	 * Collects current flow rates per log type from the collector-type buckets. Windows is the sum
	 * of local and remote native collectors, syslogs one reading over both native types, and other
	 * logs one reading over the JDK and native types.
	 */
	public JSONObject getCurrentEPS() {

		JSONObject currentUsage = new JSONObject();
		try {

			long localWin = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.WINDOWS,
					new long[] { LCCommonDataProvider.getNativeCollectorTypeID() }, false);
			long remoteWin = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.WINDOWS,
					new long[] { LCCommonDataProvider.getRemoteNativeCollectorTypeID() }, false);
			long syslogs = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.SYSLOGS,
					new long[] { LCCommonDataProvider.getNativeCollectorTypeID(),
							LCCommonDataProvider.getRemoteNativeCollectorTypeID() },
					false);
			long otherLogs = ELALFUtil.getLFCurrData(LogFormats.LogFormatType.OTHERLOGS,
					new long[] { LCCommonDataProvider.getJdkCollectortypeID(),
							LCCommonDataProvider.getNativeCollectorTypeID() },
					false);
			currentUsage.put("WINDOWS", localWin + remoteWin);
			currentUsage.put("SYSLOGS", syslogs);
			currentUsage.put("OTHER_LOGS", otherLogs);
			return currentUsage;
		} catch (final Exception e) {
			// Checked failures are wrapped so that getCurrentUsage's catch still reports them as a
			// failure status.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Totals the disk capacity for the ARCHIVE or INDEX category across its partitions, counting
	 * each server and root location pair once. If two entries share server A and root C, only the
	 * first one's TOTAL_SPACE is added.
	 */
	public long getDiskSpace(JSONObject diskDetails, String type) {
		long available = 0;
		try {
			JSONArray categoryPartition = diskDetails.getJSONObject(type).getJSONArray("CATEGORY_PARTITION");
			ArrayList<String> serverName = new ArrayList<String>();
			int len = categoryPartition.length();
			int index = 0;
			for (index = 0; index < len; index++) {
				JSONObject categoryInfo = categoryPartition.getJSONObject(index);
				if (categoryInfo.has("SERVER_NAME") && categoryInfo.has("ROOT_LOCATION")) {
					String server = categoryInfo.get("SERVER_NAME").toString();
					String disk = categoryInfo.get("ROOT_LOCATION").toString();
					// The key joins server name and root location, so the same root on two servers
					// is counted twice, as intended for separate machines.
					String serverDisk = server + ":\\\\" + disk;
					if (!serverName.contains(serverDisk)) {
						available += Long.parseLong(categoryInfo.getJSONObject("ATTR_INFO").get("TOTAL_SPACE").toString());
						// A partition whose size shows as "0 Bytes" is summed but not recorded, so
						// a later entry with the same key can still add its space.
						if(!GenericHandlerUtil.convertSizeForDisplay(categoryInfo.getJSONObject("ATTR_INFO").get("TOTAL_SPACE").toString(), "0.00").equals("0 Bytes")){
							serverName.add(serverDisk);
						}
					}
				}
			}
		} catch (Exception exp) {
			// On any parse or lookup failure the error is logged and the sum gathered so far is
			// returned, rather than an exception.
			LOGGER.log(Level.INFO,exp.getMessage(),exp);
		}
		return available;
	}

	/**
	 * Weights each rate by a per-type factor (Windows 6, syslog types 1 to 4, other logs sharing
	 * type 4's factor) and divides by 1000. For example, 100 Windows, 200 type1, 50 type4 and 50
	 * other gives 600+200+400 = 1200, which becomes 1; integer division drops the remainder, so
	 * any total under 1000 gives 0.
	 */
	public long getLogUnit(int windowsEPS, int type1, int type2, int type3, int type4, int otherlogsEPS){

		long windowsLogUnit = windowsEPS * 6;
		long type1SyslogLogUnit = type1 * 1;
		long type2SyslogLogUnit = type2 * 2;
		long type3SyslogLogUnit = type3 * 3;
		long type4SyslogLogUnit = (type4 + otherlogsEPS) * 4;

		return (windowsLogUnit + type1SyslogLogUnit + type2SyslogLogUnit + type3SyslogLogUnit + type4SyslogLogUnit) / 1000;

	}


	//EPS calculation
	public String getEPSSummary(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

		ResponseBuilder responseBuilder = new ResponseBuilder();
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		try {
			JSONObject response = new JSONObject();
			response.put("CALCULATED_EPS", ResourceDataHandler.getTotalEPS("EPS"));
			response.put("ESTIMATED_EPS", ResourceDataHandler.getTotalEPS("ESTIMATED_EPS"));
			response.put("TOTAL_DEVICES", ResourceDataHandler.getTotalDevice());
			response.put("INACTIVE_DEVICES", ResourceDataHandler.getTotalInActiveDevice());
			response.put("OU_DATA", ResourceDataHandler.getTotalOUData());
			response.put("TIME", ResourceDataHandler.getGeneratedTime());
			// Upper-cases the year and day letters of the display date pattern for the client's
			// date library, so "dd/MM/yyyy" becomes "DD/MM/YYYY"; the month letters are kept.
			response.put("FORMAT",DateFormatUtil.getDisplayDateformat().replace("yyyy", "YYYY").replace("dd", "DD"));
			responseBuilder.setResponse(response);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (Exception exp) {
			// Any failure in the summary lookups yields this status and an empty response body.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		// The reply has already been written to the servlet response, so the returned string is
		// always null.
		return null;
	}

	public String getEPS(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		String request = req.getParameter("request");
		JSONObject json = new JSONObject(request);
		// Only GET_EPS and ABORT_EPS are handled; any other operation writes a reply without
		// setting a status first. A missing OPERATION key throws before any reply is written.
		if (json.getString("OPERATION").equals("GET_EPS")) {
		   try {
				JSONArray requestData = json.getJSONArray("DATA");
				// Static collection state is reset and processing marked off before new domains
				// are queued, so results from an earlier run do not mix with the new one.
				FlowRateDataHandler.inactiveDevice = new JSONObject();
				FlowRateDataHandler.collectedDevice = new JSONObject();
				FlowRateMonitorQueue.getInstance().setProcessStatus(false);
				for (int i = 0; i < requestData.length(); i++) {
					JSONObject obj = (JSONObject) requestData.getJSONObject(i);
					// Stored domain and device rates are removed before the domain is re-added, so
					// each domain starts its measurement from empty tables. Both deletes log and
					// swallow their own errors, so the loop goes on even if one fails.
					deleteDomainDetails(obj.getLong("DOMAIN_ID"));
					deleteDeviceDetails(obj.getLong("DOMAIN_ID"));
					ResourceDataHandler.addDomain(obj.getLong("DOMAIN_ID"), obj);
				}
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			} catch (final Exception e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}else if(json.getString("OPERATION").equals("ABORT_EPS")){
			abortEPSCalculation();
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	public void downloadEPSSummary(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		SystemDiagnosticsUtil.downloadEPSSummary(req, resp);
	}

	/**
	 * Loads every DomainLogFlowRate row, deletes the matching domain's rows from the in-memory
	 * DataObject, then persists those deletions with DataAccess.update.
	 */
	public void deleteDomainDetails(long domainId){
		try {
			SelectQuery domainSql = new SelectQueryImpl(Table.getTable("DomainLogFlowRate"));
			domainSql.addSelectColumn(Column.getColumn("DomainLogFlowRate", "*"));
			DataObject dataObject = PersistenceDBUtil.getPersistence().get(domainSql);
			Criteria domain = new Criteria(Column.getColumn("DomainLogFlowRate", "DOMAIN_ID"), domainId, 0);
			dataObject.deleteRows("DomainLogFlowRate",domain);
			DataAccess.update(dataObject);
		}catch(Exception e){
			LOGGER.log(Level.INFO,e.getMessage(),e);
		}
	}

	public void deleteDeviceDetails(long domainId){
		try{
		   	SelectQuery domainSql = new SelectQueryImpl(Table.getTable("DeviceLogFlowRate"));
		   	domainSql.addSelectColumn(Column.getColumn("DeviceLogFlowRate","*"));
		   	domainSql.addSelectColumn(Column.getColumn("ELADomainComputerDetails","*"));
		   	// The join on OBJECT_GUID brings in each device's domain, so the domain criterion on
		   	// ELADomainComputerDetails can pick the DeviceLogFlowRate rows to delete; only rows of
		   	// that table are removed.
		   	domainSql.addJoin(new Join("DeviceLogFlowRate","ELADomainComputerDetails", new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"}, 1));
		   	DataObject dataObject = PersistenceDBUtil.getPersistence().get(domainSql);
		   	Criteria domain = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainId, 0);
		   	dataObject.deleteRows("DeviceLogFlowRate",domain);
			DataAccess.update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
	   	}
	}

	/**
	 * Returns every configured domain as id and name pairs, in the order the rows come back, for
	 * the client to choose which domains to measure.
	 */
	public String getDomainList(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		try {
			JSONObject response = new JSONObject();
			SelectQuery domainSql = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			domainSql.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "*"));
			DataObject doo = DataAccess.get(domainSql);
			Iterator domains = doo.getRows("ADSDomainConfiguration");
			JSONArray domainDetails = new JSONArray();
			while (domains.hasNext()) {
				JSONObject domainJson = new JSONObject();
				Row domain = (Row) domains.next();
				Long domainId = (Long) domain.get("DOMAIN_ID");
				String domainName = (String) domain.get("DOMAIN_NAME");
				domainJson.put("DOMAIN_ID", domainId);
				domainJson.put("DOMAIN_NAME", domainName);
				domainDetails.put(domainJson);
			}
			response.put("DOMAIN", domainDetails);
			responseBuilder.setResponse(response);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (Exception exp) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Stops the queued EPS work first, then updates the stored domain status so the domains
	 * reflect the abort.
	 */
	public void abortEPSCalculation(){
		FlowRateMonitorQueue.getInstance().stopEPSCalculation();
		FlowRateDataHandler.updateDomainStatus();
	}
}
