/*
 * Publishes changed rows of the login, user-status and domain-configuration tables as module rows
 * for synchronization, and leaves other tables to the inherited PublisherImpl. Each row it builds
 * follows one order: createRow opens it under the module mapped from the table, and addColumn adds
 * module columns from the column sync details plus derived extras such as DCList, credentials,
 * technician status and role. addRowtoEvent then finishes it. addRow(Row) handles whole rows and
 * addRow(Row, List) handles rows with a list of changed columns.
 */
package com.calvodex.fap.common.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to sync many domain data to fap.
 */
public class FAPPublisherImpl extends PublisherImpl {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * Fetched once at class load and shared by all instances.
     */
    private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();


    @Override
    public void addRow(Row row) throws Exception {
        int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();
        String moduleName = tableModuleMap.get(tableName);
        List<Object> columnList = (List) row.getColumns();

        // Product domain users are skipped, except for operation -1 and deletes
        if(tableName.equalsIgnoreCase("AaaLogin")) {
            String domainName = (String) row.get("DOMAINNAME");
            // Example: operation 1 for a user of the application domain returns here and publishes
            // nothing, while operation 3 or -1 for the same user goes on.
            if (!(operation == -1) && !(operation == 3) && domainName.equals(CommonUtil.getApplicationDomainName())) {
                return;
            }
            // Operation -1 is published as 2; every other value is kept.
            createAndAddColumns(row, moduleName, tableName, columnList, operation == -1 ? 2 : operation);
            if (domainName.equals(CommonUtil.getApplicationDomainName())) {
                // Set only for users of the application domain; other users get no IS_PRODUCT_USER
                // column in this branch.
                addColumn("IS_PRODUCT_USER", "true", null);
            }
            if(operation != 3){

                // For operation 3 no status or role lookups are made, so those columns are absent
                // from the row.
                handleTechnicianSync((Long) row.get("USER_ID"));
            }
            addRowtoEvent();
        }
        else if(!tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
            super.addRow(row);
        }
        else{
            // Operation 3 rows of domain configuration go to the inherited handling instead of the
            // custom column set below.
            if(operation == 3) {
                super.addRow(row);
                return;
            }
            createRow(moduleName,operation);
            //AddColumn
            for(Object columnName : columnList)
            {
                JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName,columnName.toString());
                if(columnSyncDetails != null)
                {
                    JSONObject column = constructColumn(row,columnSyncDetails);
                    addColumn(column.get("NAME").toString(),column.get("VALUE").toString(),column.get("ORIGINAL_VALUE").toString());
                }
            }
            // DCList is computed through ADSDomainHandler.getDCList for the row's DOMAIN_NAME, not
            // read from the row, and may be null.
            addColumn("DCList",getDCList(row.get("DOMAIN_NAME").toString()),null);
            setCredentailDetails(row);
            addRowtoEvent();
        }
    }

    @Override
    public void addRow(Row row, List<String> columnList) throws Exception {
        int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();

        // A status change publishes the new STATUS plus the login's name, domain and product-user
        // flag, whatever columns are in the list.
        if(tableName.equals("AaaUserStatus"))
        {
            String moduleName = tableModuleMap.get(tableName);
            createRow(moduleName, operation);
            Long userId = (Long) row.get("USER_ID");
            addColumn("TECHNICIAN_STATUS", (String) row.get("STATUS"),null);
            handleTechnicianStatusSync(userId);
            addRowtoEvent();
        }
        else if(tableName.equalsIgnoreCase("ADSDomainConfiguration")) {
            String moduleName = tableModuleMap.get(tableName);
            // Unique columns are always included, even when unchanged; the caller's list is
            // extended in place, so it must accept additions.
            List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
            for(String uniqueColumn : uniqueColumns)
            {
                if (!columnList.contains(uniqueColumn))
                    columnList.add(uniqueColumn);
            }
            //When any credential related column changed, send all of them.
            String[] credentialRelatedColumns = {"IS_AUTHENTICATION_REQUIRED"};
            boolean isColumnChangeMade = false;
            for(String credentialRelatedColumn : credentialRelatedColumns) {
                if (columnList.contains(credentialRelatedColumn)) {
                    isColumnChangeMade = true;
                    break;
                }
            }
            if (isColumnChangeMade){
                for(String credentialRelatedColumn : credentialRelatedColumns) {
                     if (!columnList.contains(credentialRelatedColumn))
                        columnList.add(credentialRelatedColumn);
                }
            }

            // The row is opened only after the column list is final; columns follow the list
            // order, and names without sync details are skipped.
            createRow(moduleName, operation);

            for(String columnName : columnList)
            {
                JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName,columnName);
                if(columnSyncDetails != null)
                {
                    JSONObject column = constructColumn(row,columnSyncDetails);

                    addColumn(column.get("NAME").toString(),column.get("VALUE").toString(),column.get("ORIGINAL_VALUE").toString());
                }
            }
            addColumn("DCList",getDCList(row.get("DOMAIN_NAME").toString()),null);
            // Credentials are added on every update, whatever columns changed.
            setCredentailDetails(row);
            addRowtoEvent();
            return;
        }

        else{
            super.addRow(row,columnList);
        }

    }

    protected JSONObject constructColumn(Row row , JSONObject columnSyncDetails) throws Exception{

        JSONObject result = new JSONObject();
        Object value = null;
        // Both the current and the original value pass through
        // DBSyncModulesContainer.getColumnValue with the same column details, so VALUE and
        // ORIGINAL_VALUE are in the same module form.
        Object originalValue = row.getOriginalValue(columnSyncDetails.get("COLUMN_NAME").toString());
        if(columnSyncDetails != null)
        {
            value = row.get(columnSyncDetails.get("COLUMN_NAME").toString());
            String stringValue = value == null?null:value.toString();
            value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.get("COLUMN_NAME").toString(), stringValue, columnSyncDetails);
            stringValue = originalValue == null?null:originalValue.toString();
            originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.get("COLUMN_NAME").toString(), stringValue, columnSyncDetails);
        }

        // NAME is the module column name, not the table column name.
        result.put("NAME", columnSyncDetails.get("MODULE_COLUMN_NAME").toString());

        // Null values are stored as JSONObject.NULL rather than omitted, so the VALUE and
        // ORIGINAL_VALUE keys are always present.
        if(value != null)
            result.put("VALUE",value.toString());
        else
            result.put("VALUE",JSONObject.NULL);

        if(originalValue != null)
            result.put("ORIGINAL_VALUE",originalValue.toString());
        else
            result.put("ORIGINAL_VALUE",JSONObject.NULL);

        return result;
    }

    /**
     * Used by the login branch: it opens the row with the given operation and adds every column of
     * the row that has sync details, in column order.
     */
    private void createAndAddColumns(Row row, String moduleName, String tableName, List<Object> columnList, int operation) throws Exception
    {
        createRow(moduleName,operation);

        //AddColumn
        for(Object columnName : columnList)
        {

            JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName,columnName.toString());
            if(columnSyncDetails != null)
            {
                JSONObject column = constructColumn(row,columnSyncDetails);
                addColumn(column.getString("NAME"),column.get("VALUE").toString(),column.get("ORIGINAL_VALUE").toString());

            }
        }
    }

    /**
     * Joins the entries from ADSDomainHandler.getDCList with commas, so [dc1, dc2] becomes
     * dc1,dc2, which FAPExecutorImpl splits back. An empty list yields null, and after an
     * exception whatever was joined so far is returned.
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
            out.log(Level.INFO, "Exception in EPAPublisher getDCList ", e);
        }
        return result;
    }

    /**
     * Adds UserName and Password from the stored credential when the row has a CREDENTIAL_ID, or
     * empty values when it has none. If the id is set but no credential is found, neither column
     * is added. An exception is logged, and any column added before it remains.
     */
    private void setCredentailDetails(Row row) {
        try {
            Long credentialId = (Long) row.get("CREDENTIAL_ID");
            if (credentialId != null) {
                JSONObject credential = ADSDomainHandler.getCredential(credentialId);
                if (credential != null) {
                    addColumn("UserName", credential.get("USER_NAME").toString(), null);
                    addColumn("Password", credential.get("PASSWORD").toString(), null);
                }
            } else {
                addColumn("UserName", "", null);
                addColumn("Password", "", null);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in EPAPublisher setCredentailDetails ", e);
        }
    }

    /**
     * Translates the user's role key through the resource bundle, then adds the first
     * AaaUserStatus row's STATUS as TECHNICIAN_STATUS and the role as a one-element JSON array in
     * RoleDetails. With no user details the role stays null.
     */
    private void handleTechnicianSync(Long userId) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap userDetails = TechnicianHandler.getUserDetails(userId);
        String roleName = null;
        if (userDetails != null && userDetails.size() > 0)
            roleName = rb.getString((String) userDetails.get("ROLE"));

        Row aaaUserStatus = DBUtil.getFirstRow("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus","USER_ID"),userId,QueryConstants.EQUAL));
        addColumn("TECHNICIAN_STATUS",(String)aaaUserStatus.get("STATUS"),null);
        addColumn("RoleDetails",new JSONArray().put(roleName).toString(),null);
    }

    /**
     * Takes the first AaaLogin row for the user and adds whether its domain is the application
     * domain, plus its NAME and DOMAINNAME, so a status-only change still carries the user's
     * identity.
     */
    private void handleTechnicianStatusSync(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
        Row aaaLoginRow = dataObject.getFirstRow("AaaLogin");
        String domainName = (String) aaaLoginRow.get("DOMAINNAME");
        addColumn("IS_PRODUCT_USER", domainName.equals(CommonUtil.getApplicationDomainName()) ? "true" : "false", null);
        addColumn("NAME", (String) aaaLoginRow.get("NAME"), null);
        addColumn("DOMAINNAME", (String) aaaLoginRow.get("DOMAINNAME"), null);
    }
}
