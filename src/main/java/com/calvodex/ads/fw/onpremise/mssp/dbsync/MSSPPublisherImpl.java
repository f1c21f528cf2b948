/*
 * Filters and reshapes database row changes before they are published for synchronisation. On an
 * MSSP installation each row goes to the base publisher unless its table's module is in the
 * configured exclusion list. Elsewhere, the single-row addRow lets through only modules that
 * canPublish accepts. It drops product rows about this product and some technician rows whose user
 * belongs to another domain. It builds custom events for technician, role and reverse-proxy tables
 * through the sequence createRow, addColumn calls, addRowtoEvent, with handleTechnicianStatusSync
 * adding the shared user columns to the open row.
 */
package com.calvodex.ads.fw.onpremise.mssp.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPPublisherImpl extends PublisherImpl {

    private static final Logger LOGGER = Logger.getLogger(MSSPPublisherImpl.class.getName());
    /**
     * Table-name to module-name lookup shared with subclasses and loaded once in the static block;
     * a table absent from it gives a null module name, which the MSSP exclusion check treats as
     * not excluded.
     */
    protected static Map<String, String> tableModuleMap = null;
    private static final List<String> MSSP_PUBLISH_EXCLUDE_MODULES;

    static {
	// The product parameter is a comma-separated module list, so "A,B" gives [A, B]; items are not
	// trimmed, so "A, B" yields " B", which matches only a module name with that leading space,
	// and with no parameter the list is empty and nothing is excluded.
	String excludedModules = CommonUtil.getProductParamValue("MSSP_PUBLISH_EXCLUDE_MODULES");
	MSSP_PUBLISH_EXCLUDE_MODULES = excludedModules != null ? Arrays.asList(excludedModules.split(",")) : new ArrayList<>();
	tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
    }

    /**
     * Decides per row whether to publish it unchanged through the base class, drop it, or replace
     * it with a hand-built event; the first matching branch wins, so the table-specific cases take
     * precedence over the operation-index cases below them.
     */
    @Override
    public void addRow(Row row) throws Exception {
        int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();
        String moduleName = tableModuleMap.get(tableName);

        // On MSSP installations no table-specific reshaping is done and only the exclusion list
        // applies.
        if (CommonUtil.isMSSP()) {
            if (!MSSP_PUBLISH_EXCLUDE_MODULES.contains(moduleName)) {
                super.addRow(row);
            }
        } else if (canPublish(moduleName)) {

            // Product rows describing this product itself are not republished, while rows for
            // other products pass through unchanged whatever the operation.
            if (moduleName.equalsIgnoreCase("ProductSync")) { // No I18N
                Long productId = (Long) row.get("PRODUCT_ID");
                if (productId.equals(CommonUtil.getProductId())) {
                    return;
                } else {
                    super.addRow(row);
                }
            } else if (tableName.equals("AaaUserStatus")) { // No I18N
                // The user is looked up by USER_ID, and the row is dropped when their domain
                // differs from the application domain, compared without regard to case.
                Properties userDetails = CommonUtil.getUserDetails((Long) row.get("USER_ID"));
                if (!userDetails.getProperty("DOMAINNAME").equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                    return;
                }
                // Only the status and the user identity columns are published, not the table's own
                // columns, and no original value is passed for the status.
                createRow(moduleName, operation);
                addColumn("TECHNICIAN_STATUS", (String) row.get("STATUS"), null); // No I18N
                handleTechnicianStatusSync(userDetails);
                addRowtoEvent();
            } else if (tableName.equalsIgnoreCase("ADSTechnicianVsProducts")) { // No I18N
                // There is no domain check in this branch, so rows for users of any domain are
                // published, and the event goes under the fixed name MSSPTechnicianChildSync
                // rather than the table's module.
                Properties userDetails = CommonUtil.getUserDetails((Long) row.get("USER_ID"));
                createRow("MSSPTechnicianChildSync", operation); // no i18n
                addColumn("STATUS", (String) row.get("TECHNICIAN_STATUS"), null); // no i18n
                addColumn("PRODUCT_NAME", CommonUtil.getProductName((Long) row.get("PRODUCT_ID")), null); // no i18n
                handleTechnicianStatusSync(userDetails);
                addRowtoEvent();
            } else if (tableName.equalsIgnoreCase("ADSTechnicianVsComponentRoles")) { // no i18n
                Criteria criteria = null;
                // The role row carries only TECHNICIAN_ID, so the technician-product row is read
                // first to find the user and the product; if several rows share the technician,
                // the first one returned is used.
                criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "TECHNICIAN_ID"), row.get("TECHNICIAN_ID"), 0); // no i18n
                DataObject dataObject = CommonUtil.getPersistence().get("ADSTechnicianVsProducts", criteria); // No i18n
                Row componentDetailsRow = dataObject.getFirstRow("ADSTechnicianVsProducts"); // no i18n
                Properties userDetails = CommonUtil.getUserDetails((Long) componentDetailsRow.get("USER_ID")); // no i18n
                if (!userDetails.getProperty("DOMAINNAME").equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                    return;
                }
                criteria = new Criteria(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_ID"), row.get("COMPONENT_ROLE_ID"), 0); // no i18n
                dataObject = CommonUtil.getPersistence().get("ADSComponentRoles", criteria); // No i18n
                Row roleDetailsRow1 = dataObject.getFirstRow("ADSComponentRoles"); // no i18n
                // Created with the fixed operation index 2 instead of the row's own operation, so
                // each change to this table is sent with that one index.
                createRow("MSSPTechnicianChildRoleSync", 2); // no i18n
                handleTechnicianStatusSync(userDetails);
                addColumn("PRODUCT_NAME", CommonUtil.getProductName((Long) componentDetailsRow.get("PRODUCT_ID")), null); // no i18n
                addColumn("ROLE_NAME", (String) roleDetailsRow1.get("COMPONENT_ROLE_NAME"), null); // no i18n
                addColumn("ROLE_ID", String.valueOf(row.get("COMPONENT_ROLE_ID")), null); // no i18n
                addRowtoEvent();
            } else if (tableName.equalsIgnoreCase("AaaAuthorizedRole")) { // no i18n
                Properties userDetails = CommonUtil.getUserDetails((Long) row.get("ACCOUNT_ID")); // no i18n
                // Rows with operation index 3 are never published for this table, and neither is a
                // role grant for a user of another domain.
                if (operation == 3 || !userDetails.getProperty("DOMAINNAME").equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                    return;
                }
                Criteria criteria = null;
                // The role name is not in the grant row, so it is read from AaaRole by ROLE_ID.
                criteria = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), 0); // no i18n
                DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", criteria); // No i18n
                Row roleDetails = dataObject.getFirstRow("AaaRole"); // no i18n
                createRow(moduleName, operation);
                handleTechnicianStatusSync(userDetails);
                addColumn("ROLE_NAME", (String) roleDetails.get("NAME"), null); // no i18n
                addColumn("ROLE_ID", String.valueOf(row.get("ROLE_ID")), null); // no i18n
                addRowtoEvent();

            } else if (operation == 3) { // No I18N
		// For operation index 3, a reverse-proxy configuration row is forwarded only when it is
		// context based, while rows of other modules go to the base publisher.
		if (moduleName.equalsIgnoreCase("ReverseProxyConfig")) {  //NO I18N
		    if ((Boolean) row.get("IS_CONTEXT_BASED")) {  //NO I18N
			addRowtoEvent();
		    }
		} else {
		    super.addRow(row);
		}
            } else if (operation == 1) {
                if (moduleName.equalsIgnoreCase("ProductSync")) { // No I18N
                    Long productId = (Long) row.get("PRODUCT_ID");
                    if (productId.equals(CommonUtil.getProductId())) {
                        return;
                    }
                }
                if (moduleName.equalsIgnoreCase("ReverseProxyConfig") || moduleName.equalsIgnoreCase("ReverseProxyConfigVsProduct")) { //No I18N
                    List<Object> columnList = (List) row.getColumns();
                    createRow(moduleName, operation);

                    // Only columns with sync details registered for this table are copied, and
                    // constructColumn supplies each one's published name, value and original
                    // value.
                    for (Object columnName : columnList) {
                        JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
                        if (columnSyncDetails != null) {
                            JSONObject column = constructColumn(row, columnSyncDetails);
                            addColumn(column.optString("NAME", null), column.optString("VALUE"), column.optString("ORIGINAL_VALUE")); // No I18N
                        }
                    }

                    if (moduleName.equalsIgnoreCase("ReverseProxyConfig") && (Boolean) row.get("IS_CONTEXT_BASED")) { //No I18N
			// Context-based configurations carry the IDs of the products integrated with this one
			// plus this product's own ID as a JSON array; the set drops duplicates, so
			// integrations 5 and 7 with own ID 5 give a list holding 5 and 7 in set order.
			Set<Long> integratedProductLists = new HashSet<>(CommonUtil.getIntegratedProductDetailsID(CommonUtil.getProductName()));
			integratedProductLists.add(CommonUtil.getProductId());
			addColumn("CHILD_COMPONENT_LIST", new JSONArray(integratedProductLists).toString(), new JSONArray(integratedProductLists).toString()); //No I18N
		    } else if (moduleName.equalsIgnoreCase("ReverseProxyConfigVsProduct") && (ReverseProxyHandler.getContextBasedConfigId().equals(row.get("CONFIG_ID")))) { //No I18N
                        // Product links are published only for the context-based configuration,
                        // with the linked product's name sent as both value and original value.
                        Long contextConfig = ReverseProxyHandler.getContextBasedConfigId();
                        Long rowConfig = (Long) row.get("CONFIG_ID"); //No I18N
                        if (!contextConfig.equals(rowConfig)) {
                            return;
                        }

                        Long productId = (Long) row.get("PRODUCT_ID"); //No I18N
                        String productName = CommonUtil.getProductName(productId);
                        addColumn("PRODUCT_NAME", productName, productName);
                    } else {
                        // Any other row of these two modules returns here after createRow and the
                        // column copying, without addRowtoEvent being called.
                        return;
                    }
                    addRowtoEvent();
                } else {
                    // Operation index 1 rows of other modules pass through unchanged.
                    super.addRow(row);
                }
            } else {
                // Every other operation index goes to the base publisher unchanged.
                super.addRow(row);
            }
        }
    }

    /**
     * Column-list variant that rebuilds the same technician and role tables as custom events
     * without consulting canPublish and without filtering operation index 3 role grants; here the
     * technician-product case checks the domain and uses the table's own module name.
     */
    @Override
    public void addRow(Row row, List<String> columnList) throws Exception {
        String tableName = row.getOriginalTableName();
        String moduleName = tableModuleMap.get(tableName);
        int operation = row.getOperationIndex();

        if(CommonUtil.isMSSP()) {
            if (!MSSP_PUBLISH_EXCLUDE_MODULES.contains(moduleName)) {
                super.addRow(row, columnList);
            }
        }
        else if (tableName.equals("AaaUserStatus")) { // No I18N
            Properties userDetails = CommonUtil.getUserDetails((Long) row.get("USER_ID"));
            if (!userDetails.getProperty("DOMAINNAME").equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                return;
            }
            createRow(moduleName, operation); // No I18N
            addColumn("TECHNICIAN_STATUS", (String) row.get("STATUS"), null); // No I18N
            handleTechnicianStatusSync(userDetails);
            addRowtoEvent();
        } else if (tableName.equalsIgnoreCase("ADSTechnicianVsProducts")) { // No I18N
            Properties userDetails = CommonUtil.getUserDetails((Long) row.get("USER_ID"));
            if (!userDetails.getProperty("DOMAINNAME").equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                return;
            }
	    createRow(moduleName, operation);
	    handleTechnicianStatusSync(userDetails);
	    addColumn("PRODUCT_NAME", CommonUtil.getProductName((Long) row.get("PRODUCT_ID")), null); // no i18n
	    addColumn("STATUS", (String) row.get("TECHNICIAN_STATUS"), null); // no i18n
	    addRowtoEvent();
        } else if (tableName.equalsIgnoreCase("AaaAuthorizedRole")) { // no i18n
            Properties userDetails = CommonUtil.getUserDetails((Long) row.get("ACCOUNT_ID")); // no i18n
            if (!userDetails.getProperty("DOMAINNAME").equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                return;
            }
            Criteria criteria = null;
            criteria = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), 0); // no i18n
            DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", criteria); // No i18n
            Row roleDetails = dataObject.getFirstRow("AaaRole"); // no i18n
            createRow(moduleName, operation);
            handleTechnicianStatusSync(userDetails);
            addColumn("ROLE_NAME", (String) roleDetails.get("NAME"), null); // no i18n
            addColumn("ROLE_ID", String.valueOf(row.get("ROLE_ID")), null); // no i18n
            addRowtoEvent();
        } else if (moduleName.equalsIgnoreCase("ReverseProxyConfig")){ // NO I18N
            super.addRow(row);
          
        } else {
            super.addRow(row, columnList);
        }
    }

    /**
     * IS_PRODUCT_USER uses a case-sensitive comparison while the callers' domain filters ignore
     * case, so a user in "Corp" when the application domain is "corp" passes those filters yet is
     * sent as "false".
     */
    private void handleTechnicianStatusSync(Properties userDetails) throws Exception {
        addColumn("IS_PRODUCT_USER", (userDetails.getProperty("DOMAINNAME").equals(CommonUtil.getApplicationDomainName()) ? "true" : "false"), null); // No I18N
        addColumn("NAME", userDetails.getProperty("NAME"), null); // No I18N
        addColumn("DOMAINNAME", userDetails.getProperty("DOMAINNAME"), null); // No I18N
    }

}
