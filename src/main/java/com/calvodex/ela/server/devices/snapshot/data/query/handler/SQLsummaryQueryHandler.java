/*
 * Builds the name/value rows of a device summary panel for a SQL Server log source. getData runs
 * the join from getDefaultQuery, narrowed to one host. It does so only when the caller has full
 * data access or the host is in its allowed devices. It then walks the fetched rows of each table
 * to derive last message time, collection status, instance count, DDL/DML auditing, and counts of
 * audited databases and columns. Labels come from the user's resource bundle, and neither the
 * table argument nor getResult affects the output.
 */
package com.calvodex.ela.server.devices.snapshot.data.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLsummaryQueryHandler extends BaseQueryHandler{
	private static final Logger LOGGER = Logger.getLogger(SQLsummaryQueryHandler.class.getName());
	private static final String NAME = "name";
	private static final String VALUE = "value";

	@Override
	public Query getDefaultQuery() {
		// Rooted at ELAConfiguredLogFormats so every other table hangs off the configured format;
		// getData later reads each joined table's rows separately from the returned DataObject.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		// SQL Server details are matched by the format's FORMAT_CONFIG_ID against APPID, which is
		// why getData compares collection rows' FORMAT_CONFIG_ID with the APPID it reads.
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "SQLServerDetails", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "APPID" }, 1));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 1));
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 1));
		selectQuery.addJoin(new Join("SQLServerDetails", "SQLServerColumns", new String[] { "SERVER_ID" }, new String[] { "SERVER_ID" }, 1));
		selectQuery.addJoin(new Join("SQLServerDetails", "SQLServerDatabases", new String[] { "SERVER_ID" }, new String[] { "SERVER_ID" }, 1));
		// getData counts rows of SQLServerDatabases and SQLServerColumns, so at least one column
		// of each of those tables must stay selected here.
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_MSG_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("SQLServerDetails", "SERVER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("SQLServerDetails", "IS_AUDITING_ENABLED"));
		selectQuery.addSelectColumn(Column.getColumn("SQLServerDetails", "APPID"));
		selectQuery.addSelectColumn(Column.getColumn("SQLServerDatabases", "SERVER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("SQLServerDatabases", "DATABASE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("SQLServerColumns", "COLUMN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
		return selectQuery;
	}

	@Override
	public void appendAllCriteria(Query query, JSONObject json) throws Exception {

	}

	@Override
	public LinkedList<HashMap<Object, Object>> getResult(JSONObject json) throws Exception {
		LinkedList<HashMap<Object, Object>> table = new LinkedList<HashMap<Object, Object>>();
		return table;
	}

	@Override
	public JSONArray getData(JSONObject json, LinkedList<HashMap<Object, Object>> table) throws JSONException {
		SelectQuery selectQuery = (SelectQuery) getDefaultQuery();
		JSONArray sqlJson = new JSONArray();
		// The host is the first entry of CRITERIA.deviceCriteria.selectedElements and is cast to
		// Integer, which the allowed-devices lookup also compares against; a missing key throws
		// JSONException to the caller because this is outside the try.
		Integer hostId = (Integer) json.getJSONObject("CRITERIA").getJSONObject("deviceCriteria").getJSONArray("selectedElements").get(0);
		// When neither condition holds, no query runs and the empty array is returned.
		if (json.optBoolean("FULL_DATA_ACCESS") || JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES")).contains(hostId)) {
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
			selectQuery.setCriteria(criteria);
			try {
				// Falls back to yyyy-MM-dd HH:mm:ss when the user's settings carry no TIME_FORMAT;
				// an absent USER_ID is read as 0.
				String dateFormat = PersonalizeUtil.getDateTimeFormat(Long.valueOf(json.optLong("USER_ID")), (Locale) json.opt("LOCALE")).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
				Format simpleformat = new SimpleDateFormat(dateFormat);
				ADSResourceBundle i18n = I18N.getInstance().getBundle(Long.valueOf(json.optLong("USER_ID")));
				DataObject deviceDataObject = DBHandler.getPersistenceObject().get(selectQuery);
				String dateTime = null;
				// One pass over SQLServerDetails: count ends as the number of instance rows,
				// isAudit turns true if any row has auditing enabled, and appId keeps the APPID of
				// the last row visited.
				Iterator itr = deviceDataObject.getRows("SQLServerDetails");
				int count = 0;
				Long appId = null;
				Boolean isAudit = false;
				while (itr.hasNext()) {
					Row rowData = (Row) itr.next();
					appId = ((Long) rowData.get("APPID")).longValue();
					if ((Boolean) rowData.get("IS_AUDITING_ENABLED")) {
						isAudit = true;
					}
					count++;
				}
				// Only the first collection row whose FORMAT_CONFIG_ID equals appId is used: its
				// status is kept, and its last message time is formatted unless it is null or 0,
				// in which case dateTime stays null and the time row is omitted.
				Iterator appResourcesIterator = deviceDataObject.getRows("ELAConfiguredLogCollection");
				Integer logColStatus = null;
				while (appResourcesIterator.hasNext()) {
					Row rowData = (Row) appResourcesIterator.next();
					if (((Long) rowData.get("FORMAT_CONFIG_ID")).longValue() != appId.longValue()) {
						continue;
					}
					logColStatus = ((Integer) rowData.get("LAST_COLLECTION_STATUS")).intValue();
					if ((rowData.get("LAST_MSG_TIME") == null) || (((Long) rowData.get("LAST_MSG_TIME")).longValue() == 0L)) {
						break;
					}
					dateTime = DeviceUtil.getLastMsgTimeFormat(rowData.get("LAST_MSG_TIME"), simpleformat);
					break;
				}
				// Rows are appended in display order: last message time (optional), status,
				// instance count, DDL/DML auditing, database auditing, column integrity.
				JSONObject row = new JSONObject();
				if (dateTime != null) {
					row.put(NAME, i18n.getString("ela.device.summary.last_msg_time"));
					row.put(VALUE, dateTime);
					sqlJson.put(row);
				}
				row = new JSONObject();
				row.put(NAME, i18n.getString("ela.device.summary.status"));
				// Only status 1 counts as collected and gets the green tick icon class; any other
				// value, or no matching collection row, shows the failed label.
				if ((logColStatus != null) && (logColStatus.equals(Integer.valueOf(1)))) {
					row.put("customFields", new JSONObject().put("CLASS", "fw-inline-icon fw-icn-tick-green-circle-md fw-ml-m3 fw-mr-1"));
					row.put(VALUE, i18n.getString("ela.device.summary.collected"));
				} else {
					row.put(VALUE, i18n.getString("ads.common.status.failed"));
				}
				sqlJson.put(row);
				row = new JSONObject();
				row.put(NAME, i18n.getString("ela.device.summary.total_instance_used"));
				row.put(VALUE, count);
				sqlJson.put(row);
				row = new JSONObject();
				row.put(NAME, i18n.getString("ela.table.460.sqlserverdetails.ddldml"));
				row.put(VALUE, isAudit.booleanValue() ? i18n.getString("ela.device.summary.configured") : i18n.getString("ela.device.summary.not_configured"));
				sqlJson.put(row);
				// count is reused: reset to 0 and set to the number of SQLServerDatabases rows,
				// e.g. 3 rows give the value "3 " followed by the database-configured label, while
				// 0 gives the no-database label.
				itr = deviceDataObject.getRows("SQLServerDatabases");
				count = 0;
				row = new JSONObject();
				while (itr.hasNext()) {
					itr.next();
					count++;
				}
				row.put(NAME, i18n.getString("ela.table.460.sqlserverdetails.dbaudit"));
				row.put(VALUE, count != 0 ? Integer.toString(count) + " " + i18n.getString("ela.device.summary.database_configured") : i18n.getString("ela.device.summary.no_database_configured"));
				sqlJson.put(row);
				// Same counting pattern, now over SQLServerColumns rows, with the column labels.
				itr = deviceDataObject.getRows("SQLServerColumns");
				count = 0;
				row = new JSONObject();
				while (itr.hasNext()) {
					itr.next();
					count++;
				}
				row.put(NAME, i18n.getString("ela.table.460.sqlserverdetails.columninteg"));
				row.put(VALUE, count != 0 ? Integer.toString(count) + " " + i18n.getString("ela.device.summary.column_configured") : i18n.getString("ela.device.summary.no_column_configured"));
				sqlJson.put(row);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting SQLsummary data ", e);
			}
		}
		return sqlJson;
	}
}
