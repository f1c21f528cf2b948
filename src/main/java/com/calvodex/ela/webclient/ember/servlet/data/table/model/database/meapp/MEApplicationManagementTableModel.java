/*
 * Builds the query behind a table of configured application log sources and limits it to one
 * category and to the devices the session may see. It then rewrites each returned JSON row with a
 * combined per-channel status, a last-message time, flags and a report link text.
 * getDefaultSelectQuery, getDefaultCriteria and getDefaultSortColumn describe which rows to fetch
 * and how they are ordered. customizeSearchResults enriches the rows using those columns plus a
 * second read of the import tables. postProcessResult adds a list of format config ids to the
 * response. The class keeps no instance state, so each method works only from its arguments, the
 * session and fresh database reads.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.meapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.ember.transformer.config.TransformMethodHandler;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEApplicationManagementTableModel extends ClientTableDBModel {

	private static final Logger LOGGER = Logger.getLogger(MEApplicationManagementTableModel.class.getName());

	/**
	 * Roots the query at ELAConfiguredLogFormats, giving one row per configured format. The inner
	 * joins to format details, hosts, host details, category and parser format drop any configured
	 * format that lacks one of those rows. The left joins to collection, store, credentials and
	 * unique identifier keep the row and leave those columns absent when nothing matches.
	 * customizeSearchResults reads the selected columns under keys of the form Table_COLUMN.
	 */
	@Override
	public SelectQuery getDefaultSelectQuery() {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));

		// Left join, so formats with no collection config still appear; the store and credential
		// joins hang off this table, so they are also absent for such formats.
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELASysLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ADSAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSAuthCredentialTypes", new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, Join.INNER_JOIN));

		// Parser_LogFormats is matched on the format's identity string rather than an id, and the
		// join is inner, so a format without a parser entry is left out of the table.
		selectQuery.addJoin(new Join("ELALogFormatDetails", "Parser_LogFormats", new String[]{"FORMAT_IDENTITY"}, new String[]{"FORMAT_NAME"}, Join.INNER_JOIN));
		// APPID holds a FORMAT_CONFIG_ID here; whether this join matched later decides the
		// HTTP/HTTPS status entry and part of the view-report rule.
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "AppResourceUniqueIdentifier", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APPID"}, Join.LEFT_JOIN));
		
		selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Parser_LogFormats", "IS_FILE_IMPORT_SUPPORTED"));

		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"));

		selectQuery.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_DESCRIPTION"));
		// This audit column and the import source and import config columns below only resolve
		// through the custom joins added at the end of the method.
		selectQuery.addSelectColumn(Column.getColumn("ELAImportLogAudit", "LOG_END_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_MSG_TIME", "LAST_MESSAGE_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "IS_ENABLED"));
		selectQuery.addSelectColumn(Column.getColumn("ELASysLogStoreConfig", "STORE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AppResourceUniqueIdentifier", "APPID"));
		selectQuery.addSelectColumn(Column.getColumn("AppResourceUniqueIdentifier", "APPLICATION_KEY"));

		selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "IMPORT_STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations", "CONFIG_SOURCE"));
		selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));

		// Subquery giving the largest SOURCE_ID for each APP_ID among import sources.
		SelectQuery sourceQuery = new SelectQueryImpl(Table.getTable("ELAImportSourceConfigurations"));
		Column sourcecol = (Column) Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID").maximum();
		sourceQuery.addSelectColumn(sourcecol);

		GroupByColumn groupByColumn1 = new GroupByColumn(Column.getColumn("ELAImportSourceConfigurations", "APP_ID"), true);
		ArrayList<GroupByColumn> groupByColumns1 = new ArrayList<>();
		groupByColumns1.add(groupByColumn1);
		sourceQuery.setGroupByClause(new GroupByClause(groupByColumns1));

		DerivedColumn column = new DerivedColumn("DERIVED_MAX_AUDIT_COLUMN", sourceQuery);

		// The join needs both conditions: the source id must be one of the per-app maxima, and its
		// APP_ID must equal this format's config id. For example, with sources 4 and 9 under app
		// 7, the subquery yields 9, and only source 9 is joined to the row for app 7.
		Criteria c1 = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID", "SOURCE_ID_PK"), column, QueryConstants.IN);
		Column appColumn = Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID");
		Criteria c2 = new Criteria(Column.getColumn("ELAImportSourceConfigurations", "APP_ID"), appColumn, QueryConstants.EQUAL);
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAImportSourceConfigurations", c1.and(c2), Join.LEFT_JOIN));
		

		// Left join, so a format whose chosen source has no import config keeps the row with
		// IMPORT_STATUS absent.
		selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ELAImportLogConfigurations",new String[] {"SOURCE_ID"},new String[]{"SOURCE_ID"},Join.LEFT_JOIN));

		// Same pattern for audits: largest AUDIT_ID per SOURCE_ID, and the join also requires the
		// audit's SOURCE_ID to equal the joined source. Only that source's highest-numbered audit
		// supplies LOG_END_TIME, which customizeSearchResults later overwrites.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ELAImportLogAudit"));
		Column col = (Column) Column.getColumn("ELAImportLogAudit", "AUDIT_ID").maximum();
		subQuery.addSelectColumn(col);
		GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn("ELAImportLogAudit", "SOURCE_ID"), true);
		ArrayList<GroupByColumn> groupByColumns = new ArrayList<>();
		groupByColumns.add(groupByColumn);
		subQuery.setGroupByClause(new GroupByClause(groupByColumns));
		DerivedColumn column1 = new DerivedColumn("DERIVED_MAX_AUDIT_COLUMN", subQuery);
		Criteria c3 = new Criteria(Column.getColumn("ELAImportLogAudit", "AUDIT_ID", "AUDIT_ID_PK"), column1, QueryConstants.IN);

		Column sourceColumn = Column.getColumn("ELAImportSourceConfigurations", "SOURCE_ID", "FILE_ID_PK");
		Criteria c4 = new Criteria(Column.getColumn("ELAImportLogAudit", "SOURCE_ID"), sourceColumn, QueryConstants.EQUAL);
		selectQuery.addJoin(new Join("ELAImportSourceConfigurations", "ELAImportLogAudit", c3.and(c4), Join.LEFT_JOIN));

		return selectQuery;
	}

	/**
	 * Starts from a fixed CATEGORY_NAME of ME_APPLICATION and ANDs a DEVICE_ID IN restriction when
	 * the session is limited. On a distributed non-admin server, a session that has
	 * adminServerAccessMap and a Set under HOSTID in the access map is limited to the resolved
	 * devices. Every other case is limited to getAllAllowedDevices, and only when
	 * checkItHasFullDataAccess is false.
	 */
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
		Criteria criteria = new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "ME_APPLICATION", QueryConstants.EQUAL);
		com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler proxyRequestHandler = null;
		try {
			// The session lookup and all delegation helpers below are given this wrapper built
			// from the framework handler; a ServletException here is only logged.
			proxyRequestHandler = new com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler(clientRequestHandler.getRequest(), clientRequestHandler.getResponse());
		} catch (ServletException e) {
			LOGGER.log(Level.SEVERE, "Exception while creating proxyRequestHandler ", e);
		}

		if (ServerDetailsBean.getInstance().isDistributedSetup() && !ServerDetailsBean.getInstance().isAdminServer()) {
			String adminServerID = (String) proxyRequestHandler.getSessionAttribute("adminServerAccessMap");
			if (adminServerID != null) {
				Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(proxyRequestHandler.getSession());
				Object checkThis = null;
				if (accessMap != null) {
					checkThis = accessMap.get("HOSTID");
				}
				// A Set under HOSTID takes precedence over the full-access check, so in this
				// branch the device filter is applied even for a session with full data access.
				if (checkThis != null && checkThis instanceof Set) {
					Set<Object> allowedDevice = DelegationUtil.getResolvedDeviceList((Set) checkThis, proxyRequestHandler);
					criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevice.toArray(new Object[allowedDevice.size()]), QueryConstants.IN));
				} else if (!DelegationUtil.checkItHasFullDataAccess(proxyRequestHandler)) {
					Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(proxyRequestHandler);
					criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), QueryConstants.IN));
				}
			} else if (!DelegationUtil.checkItHasFullDataAccess(proxyRequestHandler)) {
				Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(proxyRequestHandler);
				criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), QueryConstants.IN));
			}
		} else if (!DelegationUtil.checkItHasFullDataAccess(proxyRequestHandler)) {
			Set<Long> allowedDevices = DelegationUtil.getAllAllowedDevices(proxyRequestHandler);
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), allowedDevices.toArray(), QueryConstants.IN));
		}
		return criteria;
	}

	/**
	 * Rows are ordered by the host display name.
	 */
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler) {
		return new SortColumn(Column.getColumn("Hosts", "DISPLAY_NAME"), true);
	}

	/**
	 * Builds, for each row, a statusData array with up to four channel entries (Import, Syslog,
	 * HTTP/HTTPS, Data Enrichment) and folds it into IMPORT_STATUS through getStatusDetails. It
	 * also sets the end time, flags and view-report text. Any exception ends the loop and is
	 * logged, so rows after the failing one keep their raw values, yet the array is still
	 * returned.
	 */
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
		int length = resultJsonArray.length();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
		TimeZone tz = requestHandler.getTimeZone();
		simpleDateFormat.setTimeZone(tz);
		// additionalArgs passes the client's time zone and locale to TransformMethodHandler for
		// the status and date conversions below.
		Map<Object, Object> additionalArgs = new HashMap<>();
		additionalArgs.put("clienttimezone", tz);
		additionalArgs.put("conversionLocale", requestHandler.getLocale());

		try {
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
			// One read loads every import config with its source and configured format per call;
			// the per-row lookups below filter this in-memory DataObject instead of querying
			// again.
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAImportLogConfigurations"));
			selectQuery.addJoin(new Join("ELAImportLogConfigurations","ELAImportSourceConfigurations",new String[] {"SOURCE_ID"},new String[]{"SOURCE_ID"},Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ELAImportSourceConfigurations","ELAConfiguredLogFormats",new String[] {"APP_ID"},new String[]{"FORMAT_CONFIG_ID"},Join.LEFT_JOIN));

			selectQuery.addSelectColumn(new Column("ELAImportLogConfigurations","*"));
			selectQuery.addSelectColumn(new Column("ELAImportSourceConfigurations","*"));
			selectQuery.addSelectColumn(new Column("ELAConfiguredLogFormats","*" ));

			DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
			for (int index = 0; index < length; index++) {
				JSONObject row = resultJsonArray.getJSONObject(index);
				JSONArray statusData = new JSONArray();
				JSONObject impStatus = new JSONObject();
				// Picks this row's import sources whose CONFIG_SOURCE is ME_APPS_IMPORT; getLong
				// throws when the FORMAT_CONFIG_ID key is missing, which the outer catch absorbs.
				Iterator itr = dataObject.getRows("ELAImportSourceConfigurations",new Criteria(Column.getColumn("ELAImportSourceConfigurations", "APP_ID"),row.getLong("ELAConfiguredLogFormats_FORMAT_CONFIG_ID"),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ELAImportSourceConfigurations", "CONFIG_SOURCE"),"ME_APPS_IMPORT",QueryConstants.EQUAL)));
				JSONArray sourceIDs = new JSONArray();
				while(itr.hasNext()){
					Row r = (Row) itr.next();
					sourceIDs.put((Long) r.get("SOURCE_ID"));
				}
				// Keeps the status of the last source examined but stops at the first failed
				// import, so a failure outranks later successes. Example: sources A success, B
				// failed, C success give B's status. If no source has a config row, impStatus
				// stays an empty object, which getStatusDetails counts as a failure because
				// optBoolean returns false.
				if(sourceIDs.length() > 0) {
					for (int i = 0; i < sourceIDs.length(); i++) {
						Row r=dataObject.getRow("ELAImportLogConfigurations",new Criteria(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID"), sourceIDs.get(i), QueryConstants.EQUAL));
						if(r!=null){
							Long importStatus=(Long) r.get("IMPORT_STATUS");
							Object appStatus = new TransformMethodHandler().getMEAppStatus(importStatus,null,additionalArgs);
							impStatus = getCustomStatusMSG(r,appStatus,adsResourceBundle);

							if(!impStatus.optBoolean("STATUS")){
								break;
							}
						}
					}
					// The Import entry is added only when at least one ME_APPS_IMPORT source
					// exists.
					statusData.put(impStatus);
			}
				// A Syslog entry appears only when a syslog store joined; it reports listening
				// when the format is enabled and disabled otherwise.
				if (row.has("ELASysLogStoreConfig_STORE_ID")) {
					if (row.opt("ELAConfiguredLogFormats_IS_ENABLED").equals(1)) {
						statusData.put(new JSONObject().put("STATUS_NAME", "Syslog").put("STATUS", true).put("STATUS_MESSAGE", adsResourceBundle.getString("ela.statuscode.displaytext.event.listening")));
					} else {
						statusData.put(new JSONObject().put("STATUS_NAME", "Syslog").put("STATUS", false).put("STATUS_MESSAGE", adsResourceBundle.getString("ela.statuscode.displaytext.device.disabled")));
					}
				}
				if (row.has("AppResourceUniqueIdentifier_APPID")) {
					if (row.optInt("ELAConfiguredLogFormats_IS_ENABLED") == 1) {
						statusData.put(new JSONObject().put("STATUS_NAME", "HTTP/HTTPS").put("STATUS", true).put("STATUS_MESSAGE", adsResourceBundle.getString("ela.statuscode.displaytext.event.listening.https")));
					} else {
						statusData.put(new JSONObject().put("STATUS_NAME", "HTTP/HTTPS").put("STATUS", false).put("STATUS_MESSAGE", adsResourceBundle.getString("ela.statuscode.displaytext.device.disabled")));
					}
					// Only the presence of APPID matters here; the application key is removed from
					// the returned row.
					row.remove("AppResourceUniqueIdentifier_APPLICATION_KEY");
				}
				if (row.has("ADSAuthCredentialTypes_AUTH_TYPE_NAME")) {
					if (row.optInt("ELAConfiguredLogFormats_IS_ENABLED") == 1) {
						// The Data Enrichment entry is false only for FAILURE; scanning, success
						// and any other state count as success, with the message key chosen by
						// getDataEnrichmentStatusMsg.
						LogCollectionStatus logCollectionStatus = LogCollectionStatus.getStatus((int) row.get("ELAConfiguredLogCollection_LAST_COLLECTION_STATUS"));
						statusData.put(new JSONObject().put("STATUS_NAME", "Data Enrichment").put("STATUS", logCollectionStatus != LogCollectionStatus.FAILURE).put("STATUS_MESSAGE", adsResourceBundle.getString(getDataEnrichmentStatusMsg(row, logCollectionStatus))));
					} else {
						statusData.put(new JSONObject().put("STATUS_NAME", "Data Enrichment").put("STATUS", false).put("STATUS_MESSAGE", adsResourceBundle.getString("ela.statuscode.displaytext.device.disabled")));
					}
				}
				// optLong yields 0 when no import source joined, and then the audit lookup is
				// skipped. The collection's last message time replaces the audit time when that
				// time is later or the audit gave null. Example: audit 1000 and collection 1500
				// give 1500; with neither present the value is 0. A DataAccessException leaves
				// null for convertToDate.
				Long sourceId = row.optLong("ELAImportSourceConfigurations_SOURCE_ID");
				Long endTime = 0l;
				try {
					if(sourceId != 0L){
						endTime = ImportUtils.getAuditTimeForKey("LOG_END_TIME", sourceId, false);
					}
					Long syslogConfiguredLastMessageTime = row.optLong("ELAConfiguredLogCollection_LAST_MSG_TIME");
					if(endTime == null || (endTime < syslogConfiguredLastMessageTime)){
						endTime = syslogConfiguredLastMessageTime;
					}
				} catch (DataAccessException e) {
					endTime = null;
				}
				// Overwrites the LOG_END_TIME that came from the audit join.
				row.put("ELAImportLogAudit_LOG_END_TIME", new TransformMethodHandler().convertToDate(endTime,null,additionalArgs));
				// The raw IMPORT_STATUS column is replaced by the combined status object from
				// getStatusDetails.
				row.put("ELAImportLogConfigurations_IMPORT_STATUS", getStatusDetails(statusData,adsResourceBundle));
				// Data enrichment applications are marked as supporting file import whatever the
				// parser flag says.
				if (LogFormats.getDataEnrichmentApplications().contains(row.getString("ELALogFormatDetails_FORMAT_IDENTITY"))) {
					row.put("Parser_LogFormats_IS_FILE_IMPORT_SUPPORTED", true);
				}
				// Any IS_ENABLED value other than Integer 1 marks the row as disabled.
				if (!row.opt("ELAConfiguredLogFormats_IS_ENABLED").equals(1)) {
					row.put("disabledRow", true);
				}
				String viewReportText=adsResourceBundle.getString("ela.settings.log_sources.me_application.view_report");
				// The report link text becomes "-" for UEM_CLOUD in every case, and for UEM only
				// when no unique identifier row joined.
				if(row.has("ELALogFormatDetails_FORMAT_IDENTITY") && (row.getString("ELALogFormatDetails_FORMAT_IDENTITY").equals(LogFormats.UEM_CLOUD.getFormatName())||(row.getString("ELALogFormatDetails_FORMAT_IDENTITY").equals(LogFormats.UEM.getFormatName())&& !row.has("AppResourceUniqueIdentifier_APPID"))) ){
					viewReportText="-";
				}
				row.put("MEAppViewReport",viewReportText);

			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching table data", e);
		}
		return resultJsonArray;
	}

	/*
	Method: getStatusDetails
	[Desc]: Method returns STATUS OBJECT for multiple log sources in import log status column {STATUS : true/false, STATUS_MESSAGE : message to be displayed near the status icon}
				Example 1: [{syslog:true},{api:false}] --> STATUS_MESSAGE --> "1 Failed"
				Example 2: [{syslog:true},{api:true}] --> STATUS_MESSAGE --> "Success"
		[Param]:
			statusData --> array of per log source status JSONObjects
			adsResourceBundle --> Object used to get localized string
		[Return]:
		 	result --> {STATUS: True/False, STATUS_MESSAGE: multiple log source based status message, STATUS_DATA: all data source status}
	*/
	private JSONObject getStatusDetails(JSONArray statusData,ADSResourceBundle adsResourceBundle){
		int successCount =0;
		JSONObject result = new JSONObject();
		for(int i=0;i<statusData.length();i++){
			JSONObject status = statusData.getJSONObject(i);
			if(status.optBoolean("STATUS")){
				successCount++;
			}
		}
		int count = statusData.length() - successCount;
		result.put("STATUS",(count==0));
		// With several entries, a dropdown flag is set and the message is a summary; for example,
		// three entries with one success give count 2 and the text "2" followed by the localized
		// failed word. With exactly one entry, its own message is used. With none, STATUS is true
		// because count is 0, and the message is "-".
		if(statusData.length()>1)
		{
			result.put("SHOW_STATUS_DROPDOWN",true);
			result.put("STATUS_MESSAGE",(count==0 ? adsResourceBundle.getString("ads.common.text.success"): count+" "+adsResourceBundle.getString("ads.common.text.failed")));
		}
		else{
			result.put("STATUS_MESSAGE", statusData.optJSONObject(0,new JSONObject()).optString("STATUS_MESSAGE","-"));
		}
		result.put("STATUS_DATA",statusData);
		return result;
	}

	/**
	 * Reads STATUS_TYPE and content.message from the object returned by getMEAppStatus and
	 * rewrites that object's message in place. A CUSTOM_STATUS_MSG on the row is used as a
	 * resource key unless the code is one of the three excepted ones; otherwise content.message
	 * itself is looked up as a key, with "-" when absent. Returns a new Import entry.
	 */
	private JSONObject getCustomStatusMSG(Row r,Object meAppStatus,ADSResourceBundle adsResourceBundle){
		JSONObject result =  (JSONObject) meAppStatus;
		Long statusCode = result.getLong("STATUS_TYPE");
		// Status codes 12196, 12195 and 12145 keep their own message and always count as success
		if(r.get("CUSTOM_STATUS_MSG") != null && statusCode != 12196L  && statusCode != 12195L && statusCode != 12145L) {
			result.getJSONObject("content").put("message", adsResourceBundle.getString((String) r.get("CUSTOM_STATUS_MSG")));
		}
		else{
			String status = result.getJSONObject("content").optString("message","-");
			result.getJSONObject("content").put("message", adsResourceBundle.getString(status));
		}
		// Example: STATUS_TYPE 12033 with no custom message gives false, as does any other code
		// once a custom message is set; code 12195 with a custom message still gives true.
		boolean status =(statusCode != 12197L && statusCode != 12033L && statusCode != 12193L && r.get("CUSTOM_STATUS_MSG")==null);
		status =(statusCode == 12196L  || statusCode == 12195L || statusCode == 12145L) ? true : status;
		return new JSONObject().put("STATUS_NAME","Import").put("STATUS_MESSAGE",result.getJSONObject("content").get("message")).put("STATUS",status);
	}

	/**
	 * Collects the FORMAT_CONFIG_ID of every row whose LAST_COLLECTION_STATUS is 2 and adds them
	 * to the response under LIVE_LIST. The key is added whenever the result is non-empty, even if
	 * the list ends up empty. Errors are logged and the rows are returned unchanged.
	 */
	@Override
	public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
									   ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
		try {
			if (resultJSONArray != null && resultJSONArray.length() > 0) {
				ArrayList<Long> liveList = new ArrayList<>();
				for (int i = 0; i < resultJSONArray.length(); i++) {
					JSONObject currentObj = resultJSONArray.getJSONObject(i);
					if (currentObj.has("ELAConfiguredLogCollection_LAST_COLLECTION_STATUS")) {
						int logCollectionStatus = (int) currentObj.get("ELAConfiguredLogCollection_LAST_COLLECTION_STATUS");
						if (logCollectionStatus == 2) {
							liveList.add((Long) currentObj.get("ELAConfiguredLogFormats_FORMAT_CONFIG_ID"));
						}
					}
				}
				responseBuilder.addKeyPair("LIVE_LIST", liveList);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred at postProcessResult: ", e);
		}
		return resultJSONArray;
	}

	/**
	 * Returns a resource key, not display text, because the caller passes the result to the
	 * bundle's getString. For FAILURE, the key is the STATUS_MESSAGE parameter stored for the
	 * collection config id, so that stored value must itself be a bundle key. Any exception from
	 * the lookup reaches the outer catch in customizeSearchResults.
	 */
	private String getDataEnrichmentStatusMsg(JSONObject row, LogCollectionStatus logCollectionStatus) throws Exception {
		switch (logCollectionStatus) {
			case FAILURE:
				return (String) LogStoreUtil.getStoreConfigParam(String.valueOf(row.get("ELAConfiguredLogCollection_COLLECTION_CONFIG_ID")), "STATUS_MESSAGE");

			case SCANNING:
				return "ela.statuscode.displaytext.event.fetching";

			case SUCCESS:
				return "ela.statuscode.displaytext.event.completed";

			default:
				return "ela.statuscode.displaytext.event.enabled";
		}
	}
}
