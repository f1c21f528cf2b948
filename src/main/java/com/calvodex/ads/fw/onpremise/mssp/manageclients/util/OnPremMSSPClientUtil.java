/*
 * Keeps the client records of an MSSP setup in table FwMSSPClients and works out each client's
 * status. Client rows are added, edited and removed by CLIENT_ID, which holds the client's product
 * id, so they can be joined to the ADSProducts and ADSProductDetails rows for the same product.
 * Status comes from HealthDataStore: the one-argument getClientStatus takes the product's
 * component array, and the two-argument overload judges the component for the current product
 * before counting the other components that are not up. A cached Boolean saying whether any client
 * row exists is filled lazily by isClientIntegrated through refreshClientsCache. The add, edit and
 * remove methods here do not refresh that cache.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.mssp.constants.MSSPClientStatus;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.adapter.OnPremMSSPClientAdapter;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremMSSPClientUtil {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    /**
     * Cache key for a Boolean that is true when FwMSSPClients holds at least one row.
     */
    private static final String IS_CLIENT_INTEGRATED_IN_MSSP_CACHE = "IS_CLIENT_INTEGRATED_IN_MSSP_CACHE";
    
    public static OnPremMSSPClientAdapter getOnPremClientAdapter() throws Exception {
        return (OnPremMSSPClientAdapter) ObjectFactory.getInstance().getImpl("MSSP_CLIENT_ADAPTER");
    }
    
    public static DataObject getClientDataObject(Long clientId) throws DataAccessException {
        return DBUtil.getDataObject("FwMSSPClients", "CLIENT_ID", clientId, 0);
    }
    
    /**
     * CLIENT_ID is taken from PRODUCT_ID, so the client row shares its key with the product rows
     * that getClientDetails joins on. A new client always starts with status SUCCESS. getLong and
     * getString throw a JSONException if PRODUCT_ID, NAME or EMAIL is missing.
     */
    public static void addClient(JSONObject settings) throws DataAccessException {
        JSONObject row = new JSONObject();
        row.put("CLIENT_ID",settings.getLong("PRODUCT_ID"));
        row.put("NAME",settings.getString("NAME"));
        row.put("EMAIL", settings.getString("EMAIL"));
        row.put("STATUS_ID", MSSPClientStatus.getStatusId("SUCCESS"));

        DBUtil.addRow("FwMSSPClients", row);
    }
    
    /**
     * Matches the row by the same PRODUCT_ID value that it writes into CLIENT_ID, so the key does
     * not change. Every edit also resets the status to SUCCESS.
     */
    public static void editClient(JSONObject settings) throws DataAccessException {
        JSONObject row = new JSONObject();
        row.put("CLIENT_ID", settings.getLong("PRODUCT_ID"));
        row.put("NAME",settings.getString("NAME"));
        row.put("EMAIL", settings.getString("EMAIL"));
        row.put("STATUS_ID", MSSPClientStatus.getStatusId("SUCCESS"));
        Criteria criteria = new Criteria(new Column("FwMSSPClients", "CLIENT_ID"), settings.getLong("PRODUCT_ID"), QueryConstants.EQUAL);
        DBUtil.updateRow("FwMSSPClients",criteria,row);
    }
    
    public static void removeClient(Long clientId) throws DataAccessException, BaseStatusCode {
        Criteria criteria = new Criteria(Column.getColumn("FwMSSPClients", "CLIENT_ID"),clientId,QueryConstants.EQUAL);
        DBUtil.deleteRow("FwMSSPClients",criteria);
    }
    
    public static JSONObject getClientDetails(Long productId) throws Exception{
        JSONObject clientDetails = new JSONObject();

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProducts"));
        sql.addSelectColumn(Column.getColumn("ADSProducts", "*"));
        sql.addSelectColumn(Column.getColumn("ADSProductDetails", "*"));
        sql.addSelectColumn(Column.getColumn("FwMSSPClients", "*"));

        // Both joins are inner, so the query returns rows only when the product has both a client
        // row and a details row.
        Join join1 = new Join("ADSProducts", "FwMSSPClients", new String[]{"PRODUCT_ID"},new String[]{"CLIENT_ID"}, Join.INNER_JOIN);
        Join join2 = new Join("ADSProducts", "ADSProductDetails", new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"}, Join.INNER_JOIN);
        sql.addJoin(join1);
        sql.addJoin(join2);

        sql.setCriteria(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        DataObject dao = CommonUtil.getPersistence().get(sql);

        Row clientRow = dao.getFirstRow("FwMSSPClients");
        Row productDetailsRow = dao.getFirstRow("ADSProductDetails");
        
        clientDetails.put("NAME", clientRow.get("NAME"));
        clientDetails.put("EMAIL", clientRow.get("EMAIL"));
        // Reported as PRODUCT_ID; the join makes CLIENT_ID equal to the product id.
        clientDetails.put("PRODUCT_ID", clientRow.get("CLIENT_ID"));
        clientDetails.put("HOST", productDetailsRow.get("HOST"));
        clientDetails.put("PROTOCOL", productDetailsRow.get("PROTOCOL"));
        clientDetails.put("PORT", productDetailsRow.get("PORT"));
        
        return clientDetails;
    }
    
    public static void updateClientStatus(Long clientId, String status) {
        try{
            Criteria criteria = new Criteria(new Column("FwMSSPClients", "CLIENT_ID"), clientId, QueryConstants.EQUAL);
            // The status name is mapped to its id and passed as a string. Any exception is logged
            // rather than thrown, so callers cannot tell whether the update failed.
            DBUtil.updateRows("FwMSSPClients", criteria, "STATUS_ID", String.valueOf(MSSPClientStatus.getStatusId(status)));
         }catch(Exception exception){
            LOGGER.log(Level.SEVERE, "ONPrem MSSP Client status update failed. ", exception);
         }
         
    }
    
    public static void validate(JSONObject settings) throws Exception {
        String updateType = settings.getString("UPDATE_TYPE");
        // PRODUCT_ID is used first, then ADS_PRODUCT_ID; if both are absent the id is 0.
        Long productId = settings.optLong("PRODUCT_ID",settings.optLong("ADS_PRODUCT_ID"));
        String clientName = settings.getString("NAME");
        validateClientName(productId,clientName,updateType);
    }
    
    /**
     * Rejects a name that another client already uses. For an "update" (any case), the client's
     * own row is excluded, so keeping an unchanged name passes. For example, editing client 5
     * named "Acme" passes unless some other client, such as 7, is also named "Acme". Any other
     * update type checks every row.
     */
    public static void validateClientName(Long productId, String clientName, String updateType) throws Exception{
        Criteria c = new Criteria(Column.getColumn("FwMSSPClients", "NAME"), clientName, QueryConstants.EQUAL);
        if(updateType.equalsIgnoreCase("update")){
            c = c.and(new Criteria(Column.getColumn("FwMSSPClients", "CLIENT_ID"), productId, QueryConstants.NOT_EQUAL));
        }
        if(!com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get("FwMSSPClients",c).isEmpty()){
            // The exception message is a JSON string that carries a message key under
            // STATUS_MESSAGE.
            throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.mssp.admin.integration_settings.message.duplicate_client_details").toString());
        }
    }
    
    /**
     * VersionManager signals incompatibility by throwing, so any exception here is read as
     * incompatible.
     */
    public static boolean isClientCompatible(Long productId, JSONObject componentHealthData) {
        try{
            VersionManager.isVersionCompatible(productId, componentHealthData);
            return true;
        }
        catch(Exception exception){
            return false;
        }
    }
    
    /**
     * Counts the components whose STATUS is not "UP", ignoring case. getString throws if an entry
     * has no STATUS.
     */
    public static int getUnreachableComponentsCount(JSONArray healthDataArray) {
        int unreachableComponentsCount = 0;
        for(int i=0; i<healthDataArray.length(); i++){
            JSONObject componentHealthData = healthDataArray.getJSONObject(i);
            if(!componentHealthData.getString("STATUS").equalsIgnoreCase("UP")){
                unreachableComponentsCount++;
            }
        }
        return unreachableComponentsCount;
    }
    
    public static String getClientStatus(Long productId) {
        // Uses the first element of the stored health data, and inside it the component array
        // keyed by the product id as a string.
        JSONObject healthData = HealthDataStore.getInstance().getProductHealthData(productId).getJSONObject(0);
        JSONArray healthDataArray = healthData.optJSONArray(productId.toString());
        return getClientStatus(productId, healthDataArray);
    }
    
    public static boolean isClientReachable(Long productId) {
        String clientStatus = getClientStatus(productId);
        // PARTIALLY_REACHABLE, INCOMPATIBLE and SUCCESS all count as reachable.
        return !(clientStatus.equalsIgnoreCase("UNREACHABLE"));
    }
    
    /**
     * Only a component whose PRODUCT_NAME matches the current product can yield UNREACHABLE
     * (STATUS missing or not "UP") or INCOMPATIBLE, and the first such result returns at once. If
     * any component at all is not up, the result is PARTIALLY_REACHABLE. For example, [current
     * product UP and compatible, other product DOWN] gives PARTIALLY_REACHABLE.
     */
    public static String getClientStatus(Long productId, JSONArray healthDataArray){
        for(int i=0; i<healthDataArray.length(); i++) {
            JSONObject componentHealthData = healthDataArray.getJSONObject(i);
            if(componentHealthData.getString("PRODUCT_NAME").equalsIgnoreCase(com.calvodex.ads.fw.common.util.CommonUtil.getProductName())){
                // optString turns a missing STATUS into "", which counts as not up.
                // getUnreachableComponentsCount instead uses getString, which throws on a missing
                // STATUS.
                if(!componentHealthData.optString("STATUS").equalsIgnoreCase("UP")){
                    return (String)"UNREACHABLE";
                }
        
                else if(!isClientCompatible(productId,componentHealthData)){
                    return (String)"INCOMPATIBLE";
                }
            }
        }
        
        if(getUnreachableComponentsCount(healthDataArray)>0){
            return (String)"PARTIALLY_REACHABLE";
        }
        
        return (String)"SUCCESS";
    }
    
    /**
     * Always false on an MSSP installation. Otherwise it is true when any integrated product under
     * the current product name has the MSSP_SUPPORT feature enabled.
     */
    public static boolean isMSSPIntegrated() {
        if (!com.calvodex.ads.fw.common.util.CommonUtil.isMSSP()) {
            List<Long> productList = CommonUtil.getIntegratedProductDetailsID(CommonUtil.getProductName());
            for (Long productId : productList) {
                if (FeatureUtil.isFeatureEnabled(productId, "MSSP_SUPPORT")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void refreshClientsCache() {
        try {
            // A null criteria reads the whole table, so the flag is true when at least one client
            // row exists. If this fails, the cached value is left as it was.
            CacheHandler.put(IS_CLIENT_INTEGRATED_IN_MSSP_CACHE, !com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("FwMSSPClients", (Criteria) null).isEmpty());
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while refreshing clients cache ", e);
        }
    }

    public static boolean isClientIntegrated() {
        Boolean isClientIntegrated = (Boolean) CacheHandler.get(IS_CLIENT_INTEGRATED_IN_MSSP_CACHE);
        try {
            // On a cache miss the table is read once and the cache is read again.
            if (isClientIntegrated == null) {
                refreshClientsCache();
                isClientIntegrated = (Boolean) CacheHandler.get(IS_CLIENT_INTEGRATED_IN_MSSP_CACHE);
            }
        }
        catch(Exception e) {
            LOGGER.log( Level.SEVERE, "Exception occured while checking if client is integrated ", e );
            return false;
        }
        return isClientIntegrated;
    }
}
