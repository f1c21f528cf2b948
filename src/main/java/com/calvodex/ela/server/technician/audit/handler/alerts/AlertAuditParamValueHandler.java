/*
 * Builds a comma-separated list of alert profile names for a JSON array of alert IDs, for use as
 * an audit parameter value. It queries the NotificationType table once for all the IDs, then
 * appends each returned name, marking the ones whose ISRESOLVENEEDED flag is set.
 */
package com.calvodex.ela.server.technician.audit.handler.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class AlertAuditParamValueHandler {

    /**
     * @param alertIdsObj list of alert IDs
     * @return comma separated Alert names of key
     * @throws Exception if the alert names could not be fetched
     */
    public static Object getAlertNamesFromIds(Object alertIdsObj) throws Exception {
        StringBuilder alertProfileNames = new StringBuilder();
        I18N i18n = I18N.getInstance();
        i18n.getBundle();
        // The argument's string form must be a JSON array text such as [101,102]. Its elements
        // become the value list of the IN criteria below.
        JSONArray alertIds = new JSONArray(alertIdsObj.toString());
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationType")); //No I18N
        // 8: IN comparator
        selectQuery.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), alertIds.toList().toArray(), 8)); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFID")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "NOTIFNAME")); //No I18N
        selectQuery.addSelectColumn(Column.getColumn("NotificationType", "ISRESOLVENEEDED")); //No I18N
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator alertRows = dataObject.getRows("NotificationType"); //No I18N
            while (alertRows.hasNext()) {
                Row alertRow = (Row) alertRows.next();
                boolean isResolveNeeded = (Boolean) alertRow.get("ISRESOLVENEEDED"); //No I18N
                String profileName = (String) alertRow.get("NOTIFNAME"); //No I18N
                if (isResolveNeeded) {
                    // Names of profiles that need resolving get the "<i18N>" prefix, so the audit
                    // output can tell them apart from plain names.
                    profileName = "<i18N>" + profileName;
                }
                alertProfileNames.append(profileName).append(",");
            }
        }
        // No matching rows (or a null or empty result) gives an empty string rather than a stray
        // separator.
        if (alertProfileNames.length() == 0) {
            return "";
        }
        // Drops the trailing comma left by the loop. For example, "Disk Full,Login Failure,"
        // becomes "Disk Full,Login Failure".
        return alertProfileNames.substring(0, alertProfileNames.length() - 1);
    }
}
