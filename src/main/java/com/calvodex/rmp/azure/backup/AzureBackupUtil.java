/*
 * Looks up which backup repository and archive repository a tenant uses. A missing tenant or any
 * read failure is turned into an empty JSON object instead of an exception.
 */
package com.calvodex.rmp.azure.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import org.json.JSONObject;

public class AzureBackupUtil {

    /**
     * {REPOSITORY_ID, ARCHIVE_REPOSITORY_ID} of the tenant (AzureTenantConfiguration); empty when
     * the tenant is not configured or cannot be read.
     */
    public static JSONObject getTenantRepositories(long tenantId) {
        Row row;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("AzureTenantConfiguration",
                    new Criteria(Column.getColumn("AzureTenantConfiguration", "TENANT_ID"), tenantId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return new JSONObject();
            }
            // When several rows match the tenant id, only the first is read.
            row = dataObject.getFirstRow("AzureTenantConfiguration");
        } catch (Exception e) {
            LogWriter.azure.severe("Tenant " + tenantId + " not read: " + LogWriter.getStackTrace(e));
            return new JSONObject();
        }
        // Null columns are put as JSONObject.NULL so both keys are present whenever a row was
        // found; putting a plain null would drop the key.
        return new JSONObject().put("REPOSITORY_ID", row.get("REPOSITORY_ID") == null ? JSONObject.NULL : row.get("REPOSITORY_ID"))
                .put("ARCHIVE_REPOSITORY_ID", row.get("ARCHIVE_REPOSITORY_ID") == null ? JSONObject.NULL : row.get("ARCHIVE_REPOSITORY_ID"));
    }
}
