/*
 * Publishes database-sync rows as events, adding rules on top of the MSSP publisher. canPublish
 * holds back the MSSP technician and reverse-proxy modules while MSSP integration is off, and
 * defers every other module to the parent. ADSDomainConfiguration rows that the parent does not
 * take are built by hand: a row is created for the table's module, each column with sync details
 * is added, then the domain's controller list and the credential columns, and finally
 * addRowtoEvent attaches the row to the event. ADSProductDetails rows reach the parent one thread
 * at a time per instance.
 */
package com.calvodex.log360.server.db.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPPublisherImpl;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Log360PublisherImpl extends MSSPPublisherImpl{
    private static Logger out = Logger.getLogger(Log360PublisherImpl.class.getName());
    private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
    /**
     * Modules that may be published only when MSSP integration is on; the list is read-only.
     */
    public static final List<String> msspModules = Collections.unmodifiableList(Arrays.asList(
            "MSSPTechnicianSync", "MSSPTechnicianStatusSync", "MSSPTechnicianRoleSync", "MSSPTechnicianChildSync",
            "MSSPTechnicianChildRoleSync", "ReverseProxyConfig", "ReverseProxyConfigVsProduct"));

    @Override
    protected boolean canPublish(String moduleName) {
        boolean canPublish = true;
        if (!OnPremMSSPClientUtil.isMSSPIntegrated() && msspModules.contains(moduleName)) {
            canPublish = false;
        } else {
            canPublish = super.canPublish(moduleName);
        }
        return canPublish;
    }

    @Override
    public void addRow(Row row) throws Exception {
        // Only ADSDomainConfiguration rows whose operation index is not 3 take the custom path
        // below; all other rows go to the parent unchanged.
        int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();
        if(!tableName.equalsIgnoreCase("ADSDomainConfiguration")){
            super.addRow(row);
        }else if(operation == 3){
            super.addRow(row);
        }else{
            String moduleName = tableModuleMap.get(tableName);
            // Columns that have no sync details in DBSyncModulesContainer are skipped instead of
            // being sent.
            List<Object> columnList = (List) row.getColumns();
            createRow(moduleName,operation);
            for(Object columnName : columnList){
                JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
                if(columnSyncDetails != null){
                    JSONObject column = constructColumn(row, columnSyncDetails);
                    addColumn(column.optString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
                }
            }
            // DOMAIN_NAME must be set on the row, because a null value makes toString throw and
            // addRow fails before addRowtoEvent; DCList may be null when no controller is found.
            addColumn("DCList",getDCList(row.get("DOMAIN_NAME").toString()),null);
            setCredentailDetails(row);
            addRowtoEvent();
        }
    }

    @Override
    public void addRow(Row row, List<String> columnList) throws Exception {
        int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();
        if(tableName.equalsIgnoreCase("ADSProductDetails")){
            // Locks on this publisher so that concurrent product-detail rows are passed to the
            // parent one at a time.
            synchronized (this)
            {
                super.addRow(row, columnList);
            }
        }
        else if (tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
            if (tableName.equalsIgnoreCase("Log360Devices")) {
                String moduleName = tableModuleMap.get(tableName);
                List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
                for (String uniqueColumn : uniqueColumns) {
                    if (!columnList.contains(uniqueColumn)) {
                        columnList.add(uniqueColumn);
                    }
                }
                String[] authColumns = {"IS_AUTHENTICATION_REQUIRED"};
                boolean containsAuthChanges = false;
                for(String authColumn : authColumns) {
                    if (columnList.contains(authColumn)) {
                        containsAuthChanges = true;
                        break;
                    }

                }
                if(containsAuthChanges) {
                    for(String authColumn : authColumns) {
                        if(!columnList.contains(authColumn)) {
                            columnList.add(authColumn);
                        }
                    }
                }
                createRow(moduleName, operation);
                for (String columnName : columnList) {
                    JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
                    if (columnSyncDetails != null) {
                        JSONObject column = constructColumn(row, columnSyncDetails);
                        addColumn(column.optString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
                    }
                }
                addColumn("DCList", getDCList(row.get("DOMAIN_NAME").toString()), null);
                setCredentailDetails(row);
                addRowtoEvent();
            } else {
                // Appends DEVICE_NAME to the caller's own list, even if it is already there,
                // before delegating.
                columnList.add("DEVICE_NAME");
                super.addRow(row, columnList);
            }
        }else {
            super.addRow(row, columnList);
        }
    }
    /**
     * Joins the domain's controllers with commas, e.g. dc1 and dc2 give "dc1,dc2"; an empty list
     * returns null, and so does a failed lookup, which is also logged.
     */
    private static String getDCList(String domainName) {
        String result = null;
        try {
            List<String> dcList = ADSDomainHandler.getDCList(domainName);
            for (String dc : dcList) {
                if (result == null) {
                    result = dc;
                } else {
                    result = result + "," + dc;
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " Exception :: ", e);
        }
        return result;
    }

    /**
     * Adds UserName and Password from the stored credential; with no CREDENTIAL_ID both are sent
     * empty, while an ID with no stored credential adds neither column. A non-Long ID fails the
     * cast and is only logged.
     */
    private void setCredentailDetails(Row row) {
        try{
            Long credentialId = (Long) row.get("CREDENTIAL_ID");
            if(credentialId != null){
                JSONObject credential = ADSDomainHandler.getCredential(credentialId);
                if(credential != null){
                    addColumn("UserName", credential.optString("USER_NAME"), null);
                    addColumn("Password", credential.optString("PASSWORD"), null);
                }
            }else{
                addColumn("UserName", "", null);
                addColumn("Password", "", null);
            }
        }
        catch(Exception e)
        {
            out.log(Level.SEVERE, "Exception :: ", e);
        }
    }
}
