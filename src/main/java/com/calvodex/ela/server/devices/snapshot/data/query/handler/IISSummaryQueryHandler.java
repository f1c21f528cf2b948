/*
 * Builds the summary list for an IIS web server host: a JSON array of name/value entries giving
 * last message time, collection status, imported log file count, number of sites, configuration
 * change log state and monitor interval. getData checks that the caller may see the selected host,
 * narrows the query from getDefaultQuery to that host, runs it once and reads each entry from the
 * rows of the joined tables. getResult returns an empty list and appendAllCriteria adds nothing,
 * so getData builds its own query and ignores the data list passed to it. Labels come from the
 * requesting user's resource bundle.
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
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.application.webserver.iis.constants.IISApplicationConstants;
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

public class IISSummaryQueryHandler extends BaseQueryHandler {
    private static final Logger LOGGER = Logger.getLogger(IISSummaryQueryHandler.class.getName());

    private static final String NAME = "name";

    private static final String VALUE = "value";

    /**
     * Joins each configured log format to its web server configuration, that server's IIS
     * application info, its audit rows and its host; getData later restricts the query to one
     * DEVICE_ID.
     */
    @Override
    public Query getDefaultQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "WebServerConfiguration", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APPID"}, 1));
        selectQuery.addJoin(new Join("WebServerConfiguration", "IISApplicationInfo", new String[]{"WEBSERVER_ID"}, new String[]{"WEBSERVER_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "IISLogAuditDetails", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APPID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("WebServerConfiguration", "LAST_MSG_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("WebServerConfiguration", "LAST_COLLECTION_STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("WebServerConfiguration", "APPID"));
        selectQuery.addSelectColumn(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("IISApplicationInfo", "*"));
        selectQuery.addSelectColumn(Column.getColumn("WebServerConfiguration", "MONITOR_INTERVAL"));
        selectQuery.addSelectColumn(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("IISLogAuditDetails", "APPID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        return selectQuery;
    }

    @Override
    public LinkedList<HashMap<Object, Object>> getResult(JSONObject jsonobject) throws Exception {
        LinkedList<HashMap<Object, Object>> table = new LinkedList<>();
        return table;
    }

    @Override
    public void appendAllCriteria(Query selectQueryImpl, JSONObject jsonobject) throws Exception {
    }

    @Override
    public JSONArray getData(JSONObject json, LinkedList<HashMap<Object, Object>> data) throws JSONException {
        SelectQuery selectQuery = (SelectQuery) getDefaultQuery();
        JSONArray sqlJson = new JSONArray();
        // The host is the first selected element of the device criteria and must be an Integer;
        // this read sits outside the try, so a missing key throws JSONException to the caller.
        Integer hostId = (Integer) json.getJSONObject("CRITERIA").getJSONObject("deviceCriteria").getJSONArray("selectedElements").get(0);
        // Without full data access the host must be among ALLOWED_DEVICES; otherwise the method
        // returns an empty array without querying.
        if (json.optBoolean("FULL_DATA_ACCESS") || JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES")).contains(hostId)) {
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostId, 0);
            selectQuery.setCriteria(criteria);
            try {
                // Uses the user's personalized TIME_FORMAT, falling back to "yyyy-MM-dd HH:mm:ss"
                // when that setting is absent.
                String dateFormat = PersonalizeUtil.getDateTimeFormat(json.optLong("USER_ID"), (Locale) json.opt("LOCALE")).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
                Format simpleformat = new SimpleDateFormat(dateFormat);
                ADSResourceBundle i18n = I18N.getInstance().getBundle(json.optLong("USER_ID"));
                DataObject deviceDataObject = DBHandler.getPersistenceObject().get(selectQuery);
                Iterator itr = deviceDataObject.getRows("WebServerConfiguration");
                String dateTime = null;
                Long logColStatus = null;
                // Only the first web server configuration row is read here; its collection status
                // is kept for the status lookup further down.
                if (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    dateTime = DeviceUtil.getLastMsgTimeFormat(row.get("LAST_MSG_TIME"), simpleformat);
                    logColStatus = Long.valueOf((int) (row.get("LAST_COLLECTION_STATUS")));
                }
                JSONObject coldata = new JSONObject();
                // Each entry is a name/value object appended in display order; a missing last
                // message time shows as "-".
                coldata.put("name", i18n.getString("ela.device.summary.last_msg_time"));
                coldata.put("value", dateTime == null ? "-" : dateTime);
                sqlJson.put(coldata);
                // Counts the audit rows joined for this host and shows the count as the number of
                // imported files, so three rows give 3 and none gives "-".
                itr = deviceDataObject.getRows("IISLogAuditDetails");
                int i = 0;
                while (itr.hasNext()) {
                    itr.next();
                    i++;
                }

                // for getting webserver monitoring data

                itr = deviceDataObject.getRows("IISApplicationInfo");
                Long siteData = 0L;
                String configData = null;
                JSONObject status = null;
                // Sites, configuration log state and server status come from the first IIS
                // application info row; without one they keep their defaults and show as "-" or
                // the not-configured label.
                if(itr.hasNext()) {
                    Row row = (Row) itr.next();
                    siteData = (Long) row.get("NUMBER_OF_SITES");
                    configData = ((Boolean)row.get("IS_CONFIG_LOG_COLLECTION_ENABLED")).booleanValue()? i18n.getString("ads.admin.product_settings.securityhardening.button.enabled.captcha"):i18n.getString("ela.device.summary.not_configured");
                   // The status is computed from the server id together with the collection status
                   // read earlier, so that read must come first.
                   status = (JSONObject) IISUtil.getWebServerStatus((Long) row.get("WEBSERVER_ID"), logColStatus);
                }
                String msg = null;
                Long statuscode = null;
                if(status != null){
                    // STATUS_MESSAGE holds a resource key, translated here for the user.
                    msg = i18n.getString((String) status.get("STATUS_MESSAGE"));
                    statuscode = (Long) status.getLong("STATUS_CODE");
                }
                coldata = new JSONObject();
                coldata.put("name",i18n.getString("ela.device.summary.status"));
                coldata.put("value",msg!=null?msg:"-");
                // A success code replaces the message with the collected text and adds a green
                // tick icon with a tooltip.
                if(statuscode == IISApplicationConstants.STATUS_SUCCESS){
                    coldata.put("customFields",new JSONObject().put("CLASS","fw-inline-icon fw-icn-tick-green-circle-md fw-ml-m3 fw-mr-1").put("isToolTipNeeded",Boolean.TRUE));
                    coldata.put("value",i18n.getString("ela.device.summary.collected"));
                }
                else if (statuscode == IISApplicationConstants.STATUS_FAILED && new JSONObject(String.valueOf(status)).opt("FAILED_SITES")!= null) {
                    coldata.put("customFields",new JSONObject().put("isToolTipNeeded",Boolean.TRUE));
                    coldata.put("value", i18n.getString("ela.device.summary.unabletofetch") + " " + status.get("FAILED_SITES") + " " + i18n.getString("ela.application.sites"));
                }
                sqlJson.put(coldata);

                coldata = new JSONObject();
                coldata.put("name", i18n.getString("ela.device.summary.total_file_imported"));
                coldata.put("value", i == 0 ? "-" : i);
                sqlJson.put(coldata);
                coldata = new JSONObject();
                coldata.put("name",i18n.getString("ela.device.summary.no_of_sites"));
                // Zero sites show as "-".
                coldata.put("value",siteData ==  0 ? "-" : siteData);
                sqlJson.put(coldata);
                coldata = new JSONObject();
                coldata.put("name",i18n.getString("ela.device.summary.configuration_change_log"));
                coldata.put("value",configData==null?i18n.getString("ela.device.summary.not_configured"):configData);
                sqlJson.put(coldata);

                // The configuration rows are read again from the start for the monitor interval; a
                // value of 15 shows as 15 followed by the localized minutes word.
                itr = deviceDataObject.getRows("WebServerConfiguration");
                String int_min = null;
                if(itr.hasNext()){
                    Row row = (Row) itr.next();
                    int_min = row.get("MONITOR_INTERVAL") + " " +  i18n.getString("ads.common.text.minutes");
                }
                coldata = new JSONObject();
                coldata.put("name",i18n.getString("ela.table.706.webserverconfiguration.monitor_interval"));
                coldata.put("value", int_min==null ? "-" : int_min);
                sqlJson.put(coldata);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting IISummary data ", e);
            }
        }

        return sqlJson;
    }
}
