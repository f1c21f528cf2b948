/*
 * Configures the table of reports offered as alert sources and enriches each row with alert
 * metadata. getDefaultCriteria keeps normal reports of the requested CATEGORY_ID, optionally
 * narrowed to one group by repType. Unless the IS_SERVERREPORTS_SHOW system property is true, it
 * also adds a criterion on the AD report IDs. customizeSearchResults does a few bulk reads:
 * application log format names, the page's reports with their fields, groups and categories, and
 * field type data. It then uses these per row to attach alert fields, log type, host type,
 * converted report criteria and a localized description.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.alerts.AlertProfileDataRetriever;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertReportTableModel extends BaseClientDBTableModel {

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        try{
            String categoryId = requestHandler.getString("CATEGORY_ID");
            String repType = requestHandler.getString("repType");

            Criteria cr1= new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), "normal", 0);
            // fetches all reports of particular category
            Criteria logTypeCrit = new Criteria(Column.getColumn("FwReportsCategoriesToDeviceTypeMapping", "CATEGORY_ID"), categoryId,0);
            Criteria cr6 = null;

            // A repType of "All", in any case, adds no group criterion.
            if(!repType.equalsIgnoreCase("All")) {
                //fetches reports of particular group inside a category
                cr6 = new Criteria(Column.getColumn("FwReportsGroups", "GROUP_NAME"), repType, 0);
            }
            Criteria crt = cr1.and(logTypeCrit);
            Criteria crtfin = cr6 == null ? crt : crt.and(cr6);

            // Boolean.valueOf is false for an unset property, so the AD report criterion applies
            // by default. It is added only when the ID list is non-empty.
            if(!Boolean.valueOf(System.getProperty("IS_SERVERREPORTS_SHOW"))){
                ArrayList<Long> adReportIds = ELAReportsUtil.getADReportIds();
                if(!adReportIds.isEmpty()){
                    crtfin = crtfin.and(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), adReportIds.toArray(), 9));
                }
            }

            return crtfin;

        } catch (Exception e) {
            // Any failure is printed, and null is then returned as the default criteria.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("ITSAlertVsReportMapping", "ALERT_NAME"), true);
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        // Key-based search conditions are applied to
        // ITSAlertVsReportMapping.IS_TRANSLATION_NEEDED.
        return Column.getColumn("ITSAlertVsReportMapping", "IS_TRANSLATION_NEEDED");
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        try{
            Set<String> alertExcludeFields = AlertUtil.getAlertExcludeFields();
            ProductBundle i18n = ProductBundle.getInstance();
            List<Long> reportIDList =new ArrayList<>();
            // The first pass gathers every row's report ID so related tables can be read in one
            // query. optLong yields 0 when the key is absent.
            for(int i =0; i < resultJsonArray.length(); i++)
            {
                JSONObject eachRow=resultJsonArray.getJSONObject(i);
                Long reportID = eachRow.optLong("FwReports_REPORT_ID");
                reportIDList.add(reportID);
            }

            // FORMAT_IDENTITY values of application log formats. A row whose log type is in this
            // list is marked app, otherwise host.
            SelectQuery selectQuery = LogFormatHandler.getApplicationSQ();
            DataObject formatDetailsDO= PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator dooItr=formatDetailsDO.getRows("ELALogFormatDetails");
            List<String> formatDetailsNamesList=new ArrayList();
            while (dooItr.hasNext()){
                Row row=(Row) dooItr.next();
                formatDetailsNamesList.add((String) row.get("FORMAT_IDENTITY"));
            }

            List<String> tables=Arrays.asList("FwReports","FwReportsVsADSFields","ADSFields","FwReportsGroups","FwReportsCategories");
            // A single read loads the five listed tables for all report IDs on this page.
            Criteria reportCrit= new Criteria(Column.getColumn("FwReports","REPORT_ID"), reportIDList.toArray(new Long[0]), 8);
            DataObject doo = PersistenceDBUtil.getPersistence().get(tables,reportCrit);
            Iterator tempItr=doo.getRows("FwReportsCategories");

            // Maps each category name to its report IDs by walking category, then groups, then
            // reports through the DataObject's row relations. A repeated category name replaces
            // the earlier list.
            Map<String,List<Long>> parentMap=new HashMap<>();
            while (tempItr.hasNext()){
                Row tempRow=(Row)tempItr.next();
                List<Long> IDsList=new ArrayList<>();
                Iterator groupItr=doo.getRows("FwReportsGroups",tempRow);
                while (groupItr.hasNext()){
                    Iterator reportIr=doo.getRows("FwReports",((Row)groupItr.next()));
                    while (reportIr.hasNext()){
                        Row reportRow=(Row) reportIr.next();
                        IDsList.add((Long) reportRow.get("REPORT_ID"));
                    }
                }
                parentMap.put((String) tempRow.get("CATEGORY_NAME"),IDsList);
            }
            DataObject dataObject = AlertUtil.getFieldTypeDataobject();
            for(int i =0; i < resultJsonArray.length(); i++)
            {

                JSONObject eachRow=resultJsonArray.getJSONObject(i);
                Long reportID = eachRow.optLong("FwReports_REPORT_ID");

                Criteria reportCriteria = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportID,0);
                // Links from this report to its fields. Each link row is resolved to its ADSFields
                // row to get the field NAME.
                Iterator report_vs_field_itr=doo.getRows("FwReportsVsADSFields",reportCriteria);
                JSONArray reportFieldsArray = new JSONArray();

                while(report_vs_field_itr.hasNext()) {
                    Row field_row = doo.getRow("ADSFields",(Row)report_vs_field_itr.next());
                    String fieldName = (String)field_row.get("NAME");

                    // Excluded fields are skipped. Each kept field gets a value, a localized title
                    // and every key from getFieldTypeAndOptions merged in, and a repeated value or
                    // title key would overwrite them.
                    if(!alertExcludeFields.contains(fieldName)){
                        JSONObject obj = new JSONObject();
                        obj.put("value", fieldName);
                        obj.put("title", AlertProfileDataRetriever.getI18NJString(fieldName, i18n.getBundle()));
                        JSONObject fieldOptions = AlertProfileDataRetriever.getFieldTypeAndOptions(dataObject, fieldName);
                        Iterator<String> keys = fieldOptions.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            obj.put(key, fieldOptions.get(key));
                        }
                        reportFieldsArray.put(obj);
                    }
                }
                // ALERTSEVERITY is appended last to every row as a String field, whatever fields
                // the report has.
                JSONObject obj = new JSONObject();
                obj.put("value", "ALERTSEVERITY");
                obj.put("title",AlertProfileDataRetriever.getI18NJString("ALERTSEVERITY",i18n.getBundle()));
                obj.put("runtimetype", "String");
                reportFieldsArray.put(obj);

                eachRow.put("FwReports_ALERTFIELDS",reportFieldsArray);
                // The log type is the first category whose list contains the report, or null if
                // none does. HashMap iteration order decides which one wins when several match.
                String tempLogType=getFormatNameForReportID(parentMap,reportID);
                eachRow.put("FwReports_LOGTYPE",tempLogType);
                // FwReports_CRITERIA holds JSON text. It is parsed and converted into
                // FwReports_REPORTCRITERIA, with the Windows flag derived from the same JSON.
                JSONObject jsonObject=new JSONObject(eachRow.getString("FwReports_CRITERIA"));
                eachRow.put("FwReports_REPORTCRITERIA",ReportsQueryBuilder.convertReportJSONToCriteria(jsonObject, ReportsQueryBuilder.isWindowsCriteria(jsonObject)));
                if(formatDetailsNamesList.contains(tempLogType))
                    eachRow.put("FwReports_HOST_TYPE","app");
                else
                eachRow.put("FwReports_HOST_TYPE","host");
                // Localizing the alert description
                String description = eachRow.getString("ITSAlertVsReportMapping_ALERT_DESCRIPTION");
                // The stored description serves as a resource key and is replaced by its
                // translation.
                if(description != null){
                    eachRow.put("ITSAlertVsReportMapping_ALERT_DESCRIPTION", i18n.getString(description));
                }
            }
        }catch (Exception e){
            // An exception stops enrichment of the later rows, and the array is returned with
            // whatever was already added.
            e.printStackTrace();
        }
        return resultJsonArray;
    }

    /**
     * Linear scan over every category entry, returning the first key whose ID list contains
     * reportID.
     */
    private String getFormatNameForReportID(Map<String,List<Long>> map,Long reportID){
        for (Map.Entry<String,List<Long>> entry : map.entrySet()) {
            String key =entry.getKey();
            List<Long> values =entry.getValue();
            if(values.contains(reportID)) return  key;
        }
        return null;
    }
}
