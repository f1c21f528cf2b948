/*
 * Reports Office 365 tenants and the state of their Azure AD app registration. When GeneralUtil
 * reports the integration, getTenantsDetails hands the request to the integrated product.
 * Otherwise it reads the non-deleted RMPO365AccountConfiguration rows and marks each one with
 * exactly one status flag. getAllO365TenantName reads the name from the stored Azure AD secret.
 */
package com.calvodex.rmp.tenants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TenantConfigUtil {

    /**
     * The tenant's name; "-" when it is unknown.
     */
    public static String getAllO365TenantName(long tenantId) {
        return TenantConfigurationServer.getAzureAdSecret(tenantId).optString("TENANT_NAME", "-");
    }

    /**
     * One entry per account (accountId -1 for all) with the state of its app registration
     * (AAD_APP_ENABLED, AAD_APP_GRANT_CONSENT, AAD_APP_UPDATE_CONSENT or NO_AAD_APP).
     */
    public static JSONArray getTenantsDetails(long accountId, boolean retrieveSensitiveInfo, boolean fromDataMigration) {
        if (GeneralUtil.isRMPIntegratedToOMP()) {
            // In integrated mode the local table is not read and both flags are passed through; in
            // local mode retrieveSensitiveInfo and fromDataMigration are ignored.
            return O365Util.getTenantsDetailsFromOMP(accountId, retrieveSensitiveInfo, fromDataMigration);
        }
        JSONArray tenants = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            // The value -1 means all accounts; any other value adds an account id filter, so an
            // unknown id yields an empty array.
            if (accountId != -1) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
            for (Iterator<?> rows = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria).getRows("RMPO365AccountConfiguration"); rows.hasNext();) {
                Row row = (Row) rows.next();
                JSONObject tenant = new JSONObject().put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID")).put("O365_ACCOUNT", row.get("O365_ACCOUNT"));
                // The checks run in order, so a missing client id wins over any status. A status
                // other than the two consent values, including null, counts as enabled.
                if (row.get("CLIENT_ID") == null) {
                    tenant.put("NO_AAD_APP", true);
                } else if ("REQUIRE_CONSENT".equals(row.get("STATUS"))) {
                    tenant.put("AAD_APP_GRANT_CONSENT", true);
                } else if ("UPDATE_CONSENT".equals(row.get("STATUS"))) {
                    tenant.put("AAD_APP_UPDATE_CONSENT", true);
                } else {
                    tenant.put("AAD_APP_ENABLED", true);
                }
                tenants.put(tenant);
            }
        } catch (Exception e) {
            // On a failure the accounts gathered so far are still returned, which may be an empty
            // array.
            LogWriter.office365.severe("Exception in getTenantsDetails: " + LogWriter.getStackTrace(e));
        }
        return tenants;
    }
}
