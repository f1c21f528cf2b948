/*
 * Manages Azure AD tenant backups: it reads and stores each tenant's settings row, queues a backup
 * operation and runs it on its own thread. backupNow checks that backup is enabled and that no
 * operation is queued or running. It then inserts an AzureOperations row as IN_QUEUE and hands the
 * row's id to runBackup. runBackup marks the row IN_PROGRESS, gets an app token and picks or
 * creates the full-backup record that names the index. It pages through users, then groups,
 * indexing each object, and stores the final status, count and end time through setStatus.
 */
package com.calvodex.rmp.azure.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backups of Azure AD tenants (AzureTenantConfiguration, AzureOperations, AzureFullbackupInfo):
 * their settings, and runs that read the tenant's users and groups through the Graph API into the
 * index azureobjbackupdata_&lt;tenant&gt;_&lt;full backup&gt;.
 */
public class BackupSettingsServer {

    /**
     * These table names are package-private because BackupSettingsUtil reads them.
     */
    static final String TENANTS = "AzureTenantConfiguration";
    static final String OPERATIONS = "AzureOperations";
    static final String FULL_BACKUPS = "AzureFullbackupInfo";

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * The settings of the tenant (-1 for all tenants): {"TENANTS": [...]}.
     */
    public static JSONObject getBackupSettings(long tenantId) throws Exception {
        JSONArray tenants = new JSONArray();
        // A tenantId of -1 passes a null criteria, so every tenant row is read; any other id
        // yields only the matching rows, possibly none.
        for (Iterator<?> rows = CommonUtil.getPersistence().get(TENANTS, tenantId == -1 ? null : eq(TENANTS, "TENANT_ID", tenantId)).getRows(TENANTS); rows.hasNext();) {
            Row row = (Row) rows.next();
            // The stored BACKUP_SETTINGS JSON is the base of each entry, and the column values put
            // next overwrite any keys of the same name in it. A null column starts from an empty
            // object.
            JSONObject tenant = new JSONObject(row.get("BACKUP_SETTINGS") == null ? "{}" : row.get("BACKUP_SETTINGS").toString());
            tenant.put("TENANT_ID", row.get("TENANT_ID")).put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"))
                    .put("IS_BACKUP_ENABLED", Boolean.TRUE.equals(row.get("IS_BACKUP_ENABLED")))
                    .put("REPOSITORY_ID", row.get("REPOSITORY_ID") == null ? JSONObject.NULL : row.get("REPOSITORY_ID"))
                    .put("ARCHIVE_REPOSITORY_ID", row.get("ARCHIVE_REPOSITORY_ID") == null ? JSONObject.NULL : row.get("ARCHIVE_REPOSITORY_ID"));
            tenants.put(tenant);
        }
        return new JSONObject().put("TENANTS", tenants);
    }

    /**
     * Stores the settings of params "schedule" (domainId the tenant, repositoryId,
     * archiveRepositoryId and the rest kept as they are). Returns the JSON text {"d": 2} when
     * stored, {"d": 0, "e": reason} otherwise.
     */
    public static String saveBackupSettings(JSONObject params) {
        try {
            // schedule may arrive as a JSON object or as its text; passing it through toString and
            // parsing it again accepts both.
            JSONObject schedule = new JSONObject(params.get("schedule").toString());
            long tenantId = schedule.getLong("domainId");
            DataObject dataObject = CommonUtil.getPersistence().get(TENANTS, eq(TENANTS, "TENANT_ID", tenantId));
            if (dataObject.isEmpty()) {
                return new JSONObject().put("d", 0).put("e", "rmp.azure.tenant_not_configured").toString();
            }
            Row row = dataObject.getFirstRow(TENANTS);
            // Repository ids change only when given, so a save without them keeps the current
            // ones. The whole schedule, domainId included, is then stored as the settings text.
            if (schedule.has("repositoryId")) {
                row.set("REPOSITORY_ID", schedule.getLong("repositoryId"));
            }
            if (schedule.has("archiveRepositoryId")) {
                row.set("ARCHIVE_REPOSITORY_ID", schedule.getLong("archiveRepositoryId"));
            }
            row.set("BACKUP_SETTINGS", schedule.toString());
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            return new JSONObject().put("d", 2).toString();
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in saveBackupSettings: " + LogWriter.getStackTrace(e));
            return new JSONObject().put("d", 0).put("e", String.valueOf(e.getMessage())).toString();
        }
    }

    /**
     * Starts a backup of the tenant. An empty object when started; {"ERROR_MSG": key} when the
     * tenant's backup is disabled or a backup of it runs already.
     */
    public static JSONObject backupNow(long tenantId, String initiator, AzureConstants.AzureOperationType type) {
        JSONObject result = new JSONObject();
        try {
            DataObject tenant = CommonUtil.getPersistence().get(TENANTS, eq(TENANTS, "TENANT_ID", tenantId));
            // A tenant with no configuration row is reported the same way as one whose backup is
            // turned off.
            if (tenant.isEmpty() || !Boolean.TRUE.equals(tenant.getFirstRow(TENANTS).get("IS_BACKUP_ENABLED"))) {
                return result.put("ERROR_MSG", "rmp.azure.backup_disabled");
            }
            // Counts this tenant's operations that are IN_QUEUE or IN_PROGRESS, so a queued
            // operation blocks a new start just as a running one does.
            if (BackupSettingsUtil.getActiveOperationsCount(tenantId).getInt("ACTIVE_OPERATIONS") > 0) {
                return result.put("ERROR_MSG", "rmp.azure.backup_running");
            }
            Long lastFullBackup = getLastFullBackupId(tenantId);
            // With no full backup on record the requested type is replaced: an INCREMENTAL_BACKUP
            // request for a new tenant runs as INIT_BACKUP.
            AzureConstants.AzureOperationType runType = lastFullBackup == null ? AzureConstants.AzureOperationType.INIT_BACKUP : type;
            DataObject dataObject = new WritableDataObject();
            Row operation = new Row(OPERATIONS);
            operation.set("TENANT_ID", tenantId);
            operation.set("OPERATION_TYPE", runType.ordinal());
            operation.set("STATUS", AzureConstants.AzureOperationStatus.IN_QUEUE.ordinal());
            operation.set("START_TIME", new Timestamp(System.currentTimeMillis()));
            operation.set("INITIATOR", initiator);
            dataObject.addRow(operation);
            CommonUtil.getPersistence().add(dataObject);
            // OPERATION_ID is read back from the added row; it is the key setStatus later uses to
            // find this operation.
            long operationId = (Long) operation.get("OPERATION_ID");
            // The run happens on a new thread named after the tenant, so the method returns once
            // the row is queued. Failures inside the run are recorded on the operation row, not in
            // this result.
            new Thread(() -> runBackup(tenantId, operationId, runType, lastFullBackup), "AzureBackup-" + tenantId).start();
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in backupNow: " + LogWriter.getStackTrace(e));
            result.put("ERROR_MSG", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * Scans all full backups whose DOMAIN_ID is the tenant id and keeps the largest FULLBACKUP_ID;
     * the result is null when the tenant has none.
     */
    private static Long getLastFullBackupId(long tenantId) throws Exception {
        Long last = null;
        for (Iterator<?> rows = CommonUtil.getPersistence().get(FULL_BACKUPS, eq(FULL_BACKUPS, "DOMAIN_ID", tenantId)).getRows(FULL_BACKUPS); rows.hasNext();) {
            Long id = (Long) ((Row) rows.next()).get("FULLBACKUP_ID");
            last = last == null || id > last ? id : last;
        }
        return last;
    }

    /**
     * Updates the operation row in place. A non-null count also stamps END_TIME; the IN_PROGRESS
     * call passes null so both stay untouched. Errors are only logged.
     */
    private static void setStatus(long operationId, AzureConstants.AzureOperationStatus status, Integer count, String message) {
        try {
            UpdateQuery query = new UpdateQueryImpl(OPERATIONS);
            query.setCriteria(eq(OPERATIONS, "OPERATION_ID", operationId));
            query.setUpdateColumn("STATUS", status.ordinal());
            if (count != null) {
                query.setUpdateColumn("OBJECTS_COUNT", count);
                query.setUpdateColumn("END_TIME", new Timestamp(System.currentTimeMillis()));
            }
            if (message != null) {
                query.setUpdateColumn("MESSAGE", message);
            }
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.azure.severe("Status of operation " + operationId + " not stored: " + e.getMessage());
        }
    }

    /**
     * A full (first) backup gets its own index; later ones update the last full backup's index.
     */
    private static void runBackup(long tenantId, long operationId, AzureConstants.AzureOperationType type, Long lastFullBackup) {
        setStatus(operationId, AzureConstants.AzureOperationStatus.IN_PROGRESS, null, null);
        ESIndexer indexer = null;
        try {
            JSONObject secret = TenantConfigurationServer.getAzureAdSecret(tenantId);
            // AZURE_ENVIRONMENT defaults to 1 when the secret lacks it. The resolved environment
            // supplies the Graph base URL used for the token and for every request.
            Environment environment = Environment.getEnvironmentName(Environment.getEnvNamefromId(secret.optInt("AZURE_ENVIRONMENT", 1)));
            JSONObject token = TokenVendor.getAppToken(secret.getString("TENANT_NAME"), secret.getString("CLIENT_ID"), secret.getString("CLIENT_SECRET"),
                    environment.msGraph(), environment.name());
            // A token response without access_token stops the run, using its ERROR_MSG or a
            // default key as the failure message.
            if (!token.has("access_token")) {
                throw new Exception(token.optString("ERROR_MSG", "rmp.o365.configuration.authentication_failed"));
            }
            // An incremental run with an earlier full backup reuses that backup's id. Any other
            // type, or no earlier full backup, adds a new AzureFullbackupInfo row, so the objects
            // go to a new index.
            long fullBackupId = lastFullBackup == null || type != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP ? addFullBackup(tenantId, operationId, type) : lastFullBackup;
            indexer = new ESIndexer("AzureBackup-" + operationId);
            String index = "azureobjbackupdata_" + tenantId + "_" + fullBackupId;
            int count = 0;
            for (String kind : new String[] {"users", "groups"}) {
                // Each page's @odata.nextLink is followed until a page has none; optString then
                // returns null and the loop ends.
                String next = environment.msGraph() + "v1.0/" + kind + "?$top=999";
                while (next != null) {
                    HttpResponse response = RequestHandler.makeRequest(next, token.getString("access_token"), "GET", null, null, null);
                    String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                    // The body is read before the status check so a non-200 reply's text goes into
                    // the failure message.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception("HTTP " + response.getStatusLine().getStatusCode() + ": " + text);
                    }
                    JSONObject page = new JSONObject(text);
                    JSONArray values = page.optJSONArray("value");
                    for (int i = 0; values != null && i < values.length(); i++) {
                        // Each object keeps its Graph fields plus OBJECT_TYPE and OPERATION_ID,
                        // and its Graph id serves as the document id.
                        Map<String, Object> source = values.getJSONObject(i).toMap();
                        source.put("OBJECT_TYPE", kind);
                        source.put("OPERATION_ID", operationId);
                        indexer.indexDocument(new ESIndexer.Document(index, "_doc", values.getJSONObject(i).getString("id")).setSource(source));
                        count++;
                    }
                    next = page.optString("@odata.nextLink", null);
                }
            }
            // The indexer is closed before its failure flag is read. Failed indexing yields
            // COMPLETED_WITH_WARNINGS, with the count of objects handed over, rather than FAILED.
            indexer.close();
            setStatus(operationId, indexer.isFailed() ? AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS : AzureConstants.AzureOperationStatus.COMPLETED, count, null);
        } catch (Exception e) {
            LogWriter.azure.severe("Backup of tenant " + tenantId + " failed: " + LogWriter.getStackTrace(e));
            // indexer is still null when the failure came earlier, such as during token or
            // full-backup setup. Either way the run is marked FAILED with count 0.
            if (indexer != null) {
                indexer.close();
            }
            setStatus(operationId, AzureConstants.AzureOperationStatus.FAILED, 0, e.getMessage());
        }
    }

    private static long addFullBackup(long tenantId, long operationId, AzureConstants.AzureOperationType type) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(FULL_BACKUPS);
        row.set("OPERATION_ID", operationId);
        row.set("DOMAIN_ID", tenantId);
        // BACKUP_TYPE records INIT_BACKUP for a first backup and FULL_BACKUP for every other type,
        // so a RESTORE or ROLLBACK reaching here is stored as FULL_BACKUP.
        row.set("BACKUP_TYPE", type == AzureConstants.AzureOperationType.INIT_BACKUP ? type.ordinal() : AzureConstants.AzureOperationType.FULL_BACKUP.ordinal());
        row.set("STATUS", ArchiveConstants.FullbackupStatus.Live.getId());
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        // The FULLBACKUP_ID read back here becomes the suffix of the index name.
        return (Long) row.get("FULLBACKUP_ID");
    }
}
