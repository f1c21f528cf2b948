/*
 * Keeps a local table of IP ranges and country codes in step with files published on a remote form
 * report, but only while some enabled conditional access policy uses the GEO factor.
 * updateGeoLocationInfo drives the flow. It reads the latest report record, compares its Time and
 * Last_time versions with the version stored in product params, and chooses no update, a partial
 * update or a full reload. Download URLs are built by getCreatorUrlForFileName. A partial update
 * deletes the ranges listed in the expired file and then inserts the new file, while a full update
 * truncates the table and reloads everything. After either one, the record's Time is saved as the
 * current version.
 */
package com.calvodex.idmf.fw.conditionalaccess;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorV2API;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAPGeoLocationDataCollector {



    /**
     * Every catch block in this class logs through this logger at INFO level and then returns
     * normally.
     */
    private static Logger capGeoLocationDataCollectorLogger = Logger.getLogger(CAPGeoLocationDataCollector.class.getName());
    private static CAPGeoLocationDataCollector capGeoLocationDataCollectorInstance = null;


    /**
     * MessageFormat placeholders are owner name, app link name, report view link, record ID, file
     * field name, file path and private link, in that order, as filled by
     * getCreatorUrlForFileName.
     */
    public static final String CREATOR_V2_DOWLOAD_URL_FORMAT = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}/{3}/{4}/download?filepath={5}&privatelink={6}";
    public static final String GEO_DATA_TABLE = "IPGeoLocationData";
    public static final String IP_RANGE_START = "IP_RANGE_START";
    public static final String IP_RANGE_END = "IP_RANGE_END";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
    /**
     * DENY_UPDATE, PARTIAL_UPDATE and FULL_UPDATE are the only values checkGeoVersionUpdateStatus
     * returns.
     */
    public static final String DENY_UPDATE = "DENY_UPDATE";
    public static final String PARTIAL_UPDATE = "PARTIAL_UPDATE";
    public static final String FULL_UPDATE = "FULL_UPDATE";
    /**
     * Product param key holding the version last applied to the local table; it is read with a
     * default of "0" when absent.
     */
    public static final String GEO_VERSION = "IDMF_CA_LAST_UPDATED_GEO_VERSION";
    public static final String ADS_PRODUCT_PARAMS_TABLE = "ADSProductParams";


    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls
     * cannot create two instances.
     */
    public static synchronized CAPGeoLocationDataCollector getInstance()
    {
        if(capGeoLocationDataCollectorInstance == null)
        {
            capGeoLocationDataCollectorInstance = new CAPGeoLocationDataCollector();
        }
        return capGeoLocationDataCollectorInstance;
    }
    /**
     * Updates the local IP geolocation data from the Creator files
     * when any policy uses the geolocation factor.
     */
    public void updateGeoLocationInfo(){
        try {
            if(isGeoLocationEnabledForAnyPolicy()) {
                // Selects the report record whose Sno is GeoInfo; an empty object comes back when
                // no record matches or the call fails.
                JSONObject geoFileDetails = getFileDetailsFromCreator("Sno == \"GeoInfo\"");
                JSONObject geoFileDataUrlDetails = checkForFullSync(geoFileDetails, "GeoInfo");
                // UPDATE_NEEDED is false only for DENY_UPDATE, in which case the table and the
                // stored version are left untouched.
                if (geoFileDataUrlDetails.optBoolean("UPDATE_NEEDED")) {
                    if (geoFileDataUrlDetails.optBoolean("IS_FULL_SYNC_NEEDED")) {
                        String fullSyncUrl = geoFileDataUrlDetails.optString("All_field");
                        if (!StrUtil.isEmpty(fullSyncUrl)) {
                            // Passing true makes addGeoInfoDataInDB truncate the table before
                            // inserting the downloaded rows.
                            addGeoInfoDataInDB(fullSyncUrl, true);
                        }
                    } else {
                        String expiredFieldUrl = geoFileDataUrlDetails.optString("Expired_field");
                        String newFieldUrl = geoFileDataUrlDetails.optString("New_field");
                        // Expired rows are deleted before new rows are added, so a range start
                        // that appears in both files ends up with the new row rather than being
                        // removed.
                        if (!StrUtil.isEmpty(expiredFieldUrl)) {
                            deleteExpiredData(expiredFieldUrl, GEO_DATA_TABLE, IP_RANGE_START, "GeoInfo");
                        }
                        if (!StrUtil.isEmpty(newFieldUrl)) {
                            addGeoInfoDataInDB(newFieldUrl, false);
                        }
                    }
                    // The version is taken from the original record, because the sync details
                    // object carries only URLs and flags, not Time.
                    CommonUtil.setProductParamValue(GEO_VERSION, geoFileDetails.optString("Time", null));
                }
            }
        }
        catch (Exception e)
        {
            capGeoLocationDataCollectorLogger.log(Level.INFO, "Exception in method updateGeoLocationInfo Method::" + e.getMessage(), e);
        }
    }

    /**
     * get file details from creator based on given criteria
     * @param snoCriteria - criteria for the Creator records
     * @return response JSON object
     */
    public static JSONObject getFileDetailsFromCreator(String snoCriteria) {

        JSONObject fileDetails = new JSONObject();
        try {
            CreatorV2API creatorV2API = new CreatorV2API("ZA_THREAT_INFO");
            String viewLink = "Form_Report";
            JSONObject records = creatorV2API.viewRecords(viewLink, snoCriteria);
            // The raw response string is parsed as JSON, and only the first entry of its data
            // array is used; an empty array leaves fileDetails empty.
            String response = records.optString("RESPONSE_STR", null);
            JSONObject fileResponseObject = new JSONObject(response);
            JSONArray fileResponseData = fileResponseObject.getJSONArray("data");
            if (fileResponseData.length() > 0) {
                fileDetails = fileResponseData.getJSONObject(0);
            }
        } catch (Exception e) {
            capGeoLocationDataCollectorLogger.log(Level.INFO, "Exception while getting file details from creator form in getFileDetailsFromCreator:: " + e.getMessage(), e);
        }
        return fileDetails;
    }

    /**
     * Checks for full sync update in provided file details
     * @param fileDetails - JSONObject
     * @param fileName - type of the file, e.g. GeoInfo
     * @return syncDetails - JSONObject
     */
    public static JSONObject checkForFullSync(JSONObject fileDetails,String fileName) {

        JSONObject syncDetails = new JSONObject();
        String syncUpdateStatus = null;
        // Only the GeoInfo file type sets a status here.
        if(fileName.equalsIgnoreCase("GeoInfo")){
            syncUpdateStatus = checkGeoVersionUpdateStatus(fileDetails.optString("Time", null), fileDetails.optString("Last_time", null));
        }

        boolean isUpdatedNeeded = !syncUpdateStatus.equalsIgnoreCase(DENY_UPDATE);
        if (isUpdatedNeeded) {
            boolean isFullSyncNeeded = false;
            if (syncUpdateStatus.equalsIgnoreCase(PARTIAL_UPDATE)) {
                String newFieldFileName = fileDetails.optString("New_field", null);
                String expiredFieldFileName = fileDetails.optString("Expired_field", null);
                // A partial update needs at least one delta file; if both New_field and
                // Expired_field are empty, the code falls through to a full reload from All_field.
                if (!StrUtil.isEmpty(newFieldFileName) || !StrUtil.isEmpty(expiredFieldFileName)) {
                    String newFieldFileNameUrl = getCreatorUrlForFileName(newFieldFileName, "New_field", fileDetails.optString("ID"));
                    String expiredFieldFileNameUrl = getCreatorUrlForFileName(expiredFieldFileName, "Expired_field", fileDetails.optString("ID"));
                    syncDetails.put("New_field", newFieldFileNameUrl);
                    syncDetails.put("Expired_field", expiredFieldFileNameUrl);
                } else {
                    isFullSyncNeeded = true;
                }
            }
            // For example, stored version 5, Time 6 and Last_time 4 gives FULL_UPDATE, so only the
            // All_field URL is built and IS_FULL_SYNC_NEEDED is true.
            if (syncUpdateStatus.equalsIgnoreCase(FULL_UPDATE) || isFullSyncNeeded) {
                String fullSyncFileName = fileDetails.optString("All_field", null);
                String fullSyncUrl = getCreatorUrlForFileName(fullSyncFileName, "All_field", fileDetails.optString("ID"));
                syncDetails.put("All_field", fullSyncUrl);
                isFullSyncNeeded = true;
            }
            // IS_FULL_SYNC_NEEDED and the URL keys are set only when an update is needed;
            // otherwise just UPDATE_NEEDED false is returned.
            syncDetails.put("IS_FULL_SYNC_NEEDED",isFullSyncNeeded);
        }
        syncDetails.put("UPDATE_NEEDED", isUpdatedNeeded);
        return syncDetails;
    }

    /**
     * Checks for sync update status of certain types of files.
     * @param time - last GEO INFO update version from zoho creator
     * @param lastTime - GEO INFO Version previous from zoho
     * @return updateStatus - String
     */
    public static String checkGeoVersionUpdateStatus(String time, String lastTime) {

        // Worked cases with a stored version of 5: Time 6 and Last_time 5 give PARTIAL_UPDATE,
        // Time 6 and Last_time 4 give FULL_UPDATE, and Time 5 gives DENY_UPDATE.
        String updateStatus = DENY_UPDATE;
        Float newVersionFromForm = Float.valueOf(time);
        Float previousVersionFromForm = Float.valueOf(lastTime);
        // With no stored version the default "0" applies, so a first run is partial only when
        // Last_time is also 0, and full otherwise.
        Float currentVersionInDB = Float.valueOf(CommonUtil.getProductParamValue(GEO_VERSION, "0"));
        if (currentVersionInDB < newVersionFromForm) {
            // A partial update is allowed only when the report's previous version equals exactly
            // what the table was last built from, so that applying the delta files brings it to
            // the new version.
            if (currentVersionInDB.floatValue() == previousVersionFromForm.floatValue()) {
                updateStatus = PARTIAL_UPDATE;
            } else {
                updateStatus = FULL_UPDATE;
            }
        }
        return updateStatus;
    }

    /**
     * Returns Creator download url for file with given filename
     * @param fileName - file link holding the filepath parameter
     * @param fieldName - name of the file field in the report
     * @param id - ID of the requested form in the creator DB
     * @return url string.
     */
    public static String getCreatorUrlForFileName(String fileName, String fieldName, String id) {

        JSONObject creatorApiDetails = CreatorV2API.getCreatorDetails("ZA_THREAT_INFO");
        String viewLink = "Form_Report";
        // Adding 9 skips the eight letters of "filepath" and the following "=" sign; for example,
        // "…?filepath=geo.tsv&x=1" becomes "geo.tsv&x=1" here.
        fileName = fileName.substring(fileName.indexOf("filepath")+9);
        // Trims any later query parameters, turning "geo.tsv&x=1" into "geo.tsv".
        fileName = fileName.contains("&")? fileName.substring(0,fileName.indexOf("&")) : fileName;
        String url = MessageFormat.format(CREATOR_V2_DOWLOAD_URL_FORMAT, creatorApiDetails.optString("OWNER_NAME"), creatorApiDetails.optString("APP_LINK_NAME"), viewLink, id, fieldName, fileName, creatorApiDetails.optString("REPORT_PRIVATE_LINK"));
        return url;
    }

    public void addGeoInfoDataInDB(String updateUrl, boolean isFullSync)
    {
        try {
            HttpURLConnection urlConnection = ADSURLConnection.openADSURLConnection(updateUrl);
            // The input stream is opened before the full-sync truncate, so a download that fails
            // to open leaves the existing table contents in place.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                if (isFullSync) {
                    RelationalAPI relapi = RelationalAPI.getInstance();
                    relapi.truncateTable(GEO_DATA_TABLE);
                }
                DataObject obj = CommonUtil.getPersistence().constructDataObject();
                String ipGeoData;
                // i counts every line read, including the header and blank lines, and drives both
                // the header skip and the batch flushes.
                int i = 0;
                // The first line is a header; rows are written in batches of 1000
                while ((ipGeoData = bufferedReader.readLine()) != null) {
                    // Each data line must hold tab-separated numeric start, numeric end and
                    // country code; a line that fails to parse ends the whole load in the catch
                    // below, keeping the batches already written.
                    if (i > 0 && ipGeoData.trim().length() > 0) {
                        String[] splitGeoData = ipGeoData.split("\t");
                        Row row = new Row(GEO_DATA_TABLE);
                        row.set(IP_RANGE_START, Long.parseLong(splitGeoData[0]));
                        row.set(IP_RANGE_END, Long.parseLong(splitGeoData[1]));
                        row.set(COUNTRY_CODE, splitGeoData[2]);
                        obj.addRow(row);
                        if (i % 1000 == 0) {
                            CommonUtil.getPersistence().add(obj);
                            obj = CommonUtil.getPersistence().constructDataObject();
                        }
                    }
                    i++;
                }
                // Writes the rows left over after the last full batch.
                if (!obj.isEmpty()) {
                    CommonUtil.getPersistence().add(obj);
                }
            }
        }
        catch (Exception e){
            capGeoLocationDataCollectorLogger.log(Level.INFO, "updateGeoInfoData error message::" + e.getMessage(), e);
        }
    }

    public static void deleteExpiredData(String expiredFieldUrl, String tableName, String colName, String fileName) {
        try {
            HttpURLConnection urlConnection = ADSURLConnection.openADSURLConnection(expiredFieldUrl);
            try (
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                ArrayList<String> list = new ArrayList<>();
                String geoData;
                int i = 0;
                while ((geoData = bufferedReader.readLine()) != null) {
                    // The header line is skipped only for the GeoInfo file; for other file names
                    // every line, including the first, is collected.
                    if (!fileName.equalsIgnoreCase("GeoInfo") || (fileName.equalsIgnoreCase("GeoInfo") && i > 0)) {
                        list.add(geoData);
                        if (i % 1000 == 0) {
                            // Each collected line is matched as a raw string against colName, and
                            // the batch is deleted at every thousandth line count before the list
                            // is reset.
                            Criteria crit = new Criteria(Column.getColumn(tableName, colName), list.toArray(), 8);
                            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
                            deleteQuery.setCriteria(crit);
                            CommonUtil.getPersistence().delete(deleteQuery);
                            list.clear();
                        }
                    }
                    i++;
                }
                // Deletes the values collected after the last full batch.
                if (!list.isEmpty()) {
                    Criteria crit = new Criteria(Column.getColumn(tableName, colName), list.toArray(), 8);
                    DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
                    deleteQuery.setCriteria(crit);
                    CommonUtil.getPersistence().delete(deleteQuery);
                    list.clear();
                }

            }
        } catch (Exception e) {
            capGeoLocationDataCollectorLogger.log(Level.INFO, "Exception in method deleteIPExpiredData Method::" + e.getMessage(), e);
        }
    }

    public static boolean isGeoLocationEnabledForAnyPolicy() {

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("IDMFConditionalAccessPoliciesVsFactors"));
            // Matches factor rows that are enabled and whose factor name is GEO, the second
            // condition coming from the joined factor table.
            Criteria geoLocationCriteria = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFactors", "IS_ENABLED"), true, 0);
            geoLocationCriteria = geoLocationCriteria.and(new Criteria(Column.getColumn("IDMFConditionalAccessFactors", "FACTOR_NAME"), "GEO", 0));
            // Joins on FACTOR_ID so the factor name condition can filter the policy-versus-factor
            // rows.
            Join join = new Join("IDMFConditionalAccessPoliciesVsFactors", "IDMFConditionalAccessFactors", new String[]{"FACTOR_ID"}, new String[]{"FACTOR_ID"}, 2);
            sq.addSelectColumn(Column.getColumn("IDMFConditionalAccessPoliciesVsFactors", "*"));
            sq.setCriteria(geoLocationCriteria);
            sq.addJoin(join);
            DataObject geoLocationDataObject = CommonUtil.getPersistence().get(sq);
            // Any matching row means at least one policy uses the geolocation factor.
            if (geoLocationDataObject.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            capGeoLocationDataCollectorLogger.log(Level.INFO, "Exception while getting geolocation enabled policy ::" + e.getMessage(), e);
        }
        // A failed query is treated as no policy using geolocation, so updateGeoLocationInfo skips
        // the download.
        return false;
    }

}
