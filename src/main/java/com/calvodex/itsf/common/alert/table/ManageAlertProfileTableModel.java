/*
 * Supplies the query, criteria and row post-processing for a table that lists alert profiles, by
 * overriding hooks of ClientTableDBModel. The default criteria limit rows to visible profiles, to
 * the requesting user's own profiles unless that user is an alert admin, and optionally to one
 * enabled state. The filter criteria narrow the rows by alert type and IS_ENABLED.
 * customizeSearchResults marks disabled rows, and postProcessResult adds localized source and
 * notification strings to each row from one extra database fetch.
 */
package com.calvodex.itsf.common.alert.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAlertProfileTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(ManageAlertProfileTableModel.class.getName());

    /**
     * The join to the created-by mapping is what lets getDefaultCriteria filter on USER_ID.
     */
    public SelectQuery getDefaultSelectQuery() {
        String[] profileId = {"ALERT_PROFILE_ID"};
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSAlertProfileConfigurations"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAlertProfileConfigurations", "IS_TRANSLATION_NEEDED"));
        selectQuery.addJoin(new Join("ITSAlertProfileConfigurations", "ITSAlertProfileCreatedByUserMapping", profileId, profileId, 1));
        return selectQuery;
    }

    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"), true);
    }

    /**
     * A failure while checking admin rights becomes status 65535 instead of falling back to the
     * non-admin view.
     */
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Long userId = requestHandler.getUserID();
        boolean isAdmin = false;
        try {
            isAdmin = AlertProfileDataRetriever.getAlertAdapter().isAlertAdmin(userId);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(65535, "itsf.alert.error_while_checking_user_access");
        }

        Criteria criteria = new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "IS_VISIBLE"), 1L, 0);

        // Non-admin users only see the profiles they created
        if (!isAdmin) {
            criteria = criteria.and(Column.getColumn("ITSAlertProfileCreatedByUserMapping", "USER_ID"), userId, 0);
        }

        // PROFILE_VIEW defaults to "all", which adds no enabled-state condition. "enabled"
        // compares IS_ENABLED to 1 with comparator 0, and any other value, such as "disabled",
        // uses comparator 1.
        String profileView = tableRequestHandler.getOptString("PROFILE_VIEW","all");

       if(!profileView.equalsIgnoreCase("all")){
           criteria = criteria.and(Column.getColumn("ITSAlertProfileConfigurations","IS_ENABLED"),1L,profileView.equalsIgnoreCase("enabled") ? 0 : 1);
       }

        return criteria;
    }

    /**
     * When the request gives an ALERT_TYPE value, the listing is limited to that type. Without
     * one, the column is matched with comparator 9 against the pair of correlation alert types
     * instead of a single value.
     */
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        String alertType=tableRequestHandler.getOptString("ALERT_TYPE",null);
        Criteria criteria;
        if(alertType != null && !alertType.isEmpty()) {
            criteria=new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_TYPE"), alertType, 0);
        } else {
            String[] nonDefaultAlertTypes = {AlertType.CORRELATION.getValue(),AlertType.CORRELATIONACTION.getValue()};
            criteria=new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_TYPE"), nonDefaultAlertTypes, 9);
        }
        // Boolean.parseBoolean yields true only for "true" in any case, so any other non-empty
        // value, such as "yes", filters on false.
        String isEnabled = requestHandler.getRequestParameter("IS_ENABLED");
        if (isEnabled != null && !isEnabled.isEmpty()) {
            Boolean isEnabledObj = Boolean.parseBoolean(isEnabled);
            criteria=criteria.and(Column.getColumn("ITSAlertProfileConfigurations", "IS_ENABLED"), isEnabledObj, 0);
        }
        return criteria;
    }

    /**
     * This is the same column that getDefaultSelectQuery selects explicitly.
     */
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return Column.getColumn("ITSAlertProfileConfigurations", "IS_TRANSLATION_NEEDED");
    }

    /**
     * Copies each row into a new array and marks it with disabledRow when IS_ENABLED is false. A
     * row without that key defaults to enabled and stays unmarked. A JSONException is logged and
     * the append still runs, so the output keeps the input's order.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {

        JSONArray resultArr = new JSONArray();
        for(int i=0;i < resultJsonArray.length();i++){
            JSONObject resultObj = null;
            try {
                resultObj = resultJsonArray.getJSONObject(i);
                if(!resultObj.optBoolean("ITSAlertProfileConfigurations_IS_ENABLED",true)){
                    resultObj.put("disabledRow",true);
                }
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, "Exception while setting disabled row in result array ", e);
            }
            resultArr.put(resultObj);
        }

        return resultArr;
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        String[] profileId = {"ALERT_PROFILE_ID"};
        String[] notificationId = {"NOTIFICATION_TYPE_ID"};
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSAlertProfileConfigurations"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("ITSAlertProfileConfigurations", "ITSSourceToAlertProfileMapping", profileId, profileId, 1));
        selectQuery.addJoin(new Join("ITSAlertProfileConfigurations", "ITSSourceGroupToAlertProfileMapping", profileId, profileId, 1));
        selectQuery.addJoin(new Join("ITSAlertProfileConfigurations","ITSAlertToAvailableNotificationMapping",profileId,profileId,1));
        selectQuery.addJoin(new Join("ITSAlertProfileConfigurations","ITSAlertProfileAdditionalConfigurations",profileId,profileId,1));
        // Notification types are joined from the mapping table rather than the profile table, so a
        // profile reaches its display names only through its mapping rows.
        selectQuery.addJoin(new Join("ITSAlertToAvailableNotificationMapping","ITSAvailableNotificationTypes",notificationId,notificationId,1));
        DataObject dataObject = null;
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle adsResourceBundle = null;
        try {
            // The bundle is loaded once before the loop because every row's source and
            // notification text is localized with it.
            adsResourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting resource bundle : ",e);
            throw BaseStatusCode.getBaseStatusCode(65535,"itsf.alert.error_while_getting_language_resource");

        }
        try {
            dataObject = DBHandler.getPersistenceObject().get(selectQuery);

            for (int i = 0; i < resultJSONArray.length(); i++) {
                JSONObject rowJSON = resultJSONArray.getJSONObject(i);

                if(!rowJSON.optBoolean("ITSAlertProfileConfigurations_IS_ENABLED",true)){
                    rowJSON.put("disabledRow",true);
                }

                Long alertProfileId = rowJSON.optLong("ITSAlertProfileConfigurations_ALERT_PROFILE_ID");

                // A result row whose ID is not in the fetched data gets neither of the two added
                // fields.
                Row alertProfileConfigurationRow = dataObject.getRow("ITSAlertProfileConfigurations", new Criteria(Column.getColumn("ITSAlertProfileConfigurations", "ALERT_PROFILE_ID"), alertProfileId, 0));

                if (alertProfileConfigurationRow != null) {
                    // Narrows the full fetch to the rows linked to this one profile, so the size
                    // checks and iterators below see only its own entries.
                    DataObject subDataObject = dataObject.getDataObject(dataObject.getTableNames(), alertProfileConfigurationRow);
                    StringBuffer sourceNames = new StringBuffer();
                    Criteria selectAllCriteria = new Criteria(Column.getColumn("ITSAlertProfileAdditionalConfigurations", "CONFIGURATION_NAME"),"selectAllDevices",0);

                    // The selectAllDevices setting overrides the individual lists, so such a
                    // profile shows the localized "all" label even if group or source mappings
                    // exist.
                    if("true".equalsIgnoreCase((String) subDataObject.getValue("ITSAlertProfileAdditionalConfigurations","CONFIGURATION_VALUE",selectAllCriteria))){
                        sourceNames.append(adsResourceBundle.getString("itsf.alert.severity.all"));
                    } else if ((subDataObject.size("ITSSourceGroupToAlertProfileMapping") > 0) || (subDataObject.size("ITSSourceToAlertProfileMapping") > 0)) {
                        Iterator<Row> sourceGroupsIterator = subDataObject.getRows("ITSSourceGroupToAlertProfileMapping");
                        while (sourceGroupsIterator.hasNext()) {
                            Row sourceGroupRow = sourceGroupsIterator.next();
                            String groupName = (String) sourceGroupRow.get("SOURCE_GROUP_NAME");
                            sourceNames.append(groupName).append(", ");
                        }
                        Iterator<Row> sourcesIterator = subDataObject.getRows("ITSSourceToAlertProfileMapping");
                        while (sourcesIterator.hasNext()) {
                            Row sourceRow = sourcesIterator.next();
                            String sourceName = (String) sourceRow.get("SOURCE_NAME");
                            sourceNames.append(sourceName).append(", ");
                        }
                    }

                    // Strips the final two-character separator. A profile with neither the setting
                    // nor any mappings ends up with an empty string.
                    if (sourceNames.toString().endsWith(", ")) {
                        rowJSON.put("ITSAlertProfileConfigurations_ALERT_SOURCES", sourceNames.substring(0, sourceNames.length()-2));
                    } else {
                        rowJSON.put("ITSAlertProfileConfigurations_ALERT_SOURCES", sourceNames.toString());
                    }



                    StringBuffer notificationType = new StringBuffer();

                    if (subDataObject.size("ITSAlertToAvailableNotificationMapping") > 0) {

                        // Each display name from the joined notification types is a resource key,
                        // and it is translated before being joined with ", ".
                        Iterator<Row> availableNotificationTypesIterator = subDataObject.getRows("ITSAvailableNotificationTypes");
                        while (availableNotificationTypesIterator.hasNext()) {
                            Row availableNotificationRow = availableNotificationTypesIterator.next();
                            String displayKey = (String) availableNotificationRow.get("NOTIFICATION_TYPE_DISPLAY_NAME");
                            notificationType.append(adsResourceBundle.getString(displayKey));
                            notificationType.append(", ");
                        }
                    } else {
                        // "-" marks a profile with no notification mapping. The trimming below
                        // leaves it as is because it does not end with ", ".
                        notificationType.append("-");
                    }



                    if (notificationType.toString().endsWith(", ")) {
                        rowJSON.put("ITSAlertProfileConfigurations_ALERT_NOTIFICATION", notificationType.substring(0, notificationType.length()-2));
                    } else {
                        rowJSON.put("ITSAlertProfileConfigurations_ALERT_NOTIFICATION", notificationType.toString());
                    }

                }

            }

            // The input array is changed in place and then returned.
            return resultJSONArray;
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting notification and source entries for alert profiles : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429, "itsf.alert.error_while_getting_alert_profile_configuration");
        }
    }
}
