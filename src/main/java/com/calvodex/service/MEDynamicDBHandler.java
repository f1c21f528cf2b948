/*
 * Reads and writes the agent framework's tables through one shared handler: UESParams flags,
 * per-agent status rows in MeApplicationAgentStatus, their links to tenants in
 * MeApplicationAgentTargetMapping, tenant records in MeTenantDetails, and server provisioning
 * metadata. The main path is meApplicationStatusUpdate. It takes a JSON array of status entries
 * and first makes sure each referenced tenant has a MeTenantDetails row. It then filters agent IDs
 * through MEStaticDBHandler, upserts status and mapping rows, adds status-0 rows for dependency
 * parents that lack one, saves everything and asks MEAgentHandler to republish the store for the
 * mapped tenants. The select helpers that take a Criteria build joined queries, so one DataObject
 * carries several tables that the update code then searches in memory. They log and swallow
 * exceptions, so callers must handle a null result.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no table data between calls; each method gets a Persistence from MeAgentApiFactoryProvider
 * when it runs. The only shared state is the singleton reference and the two loggers.
 */
public class MEDynamicDBHandler {

    /**
     * Shared instance, created by getInstance on its first call and reused afterwards.
     */
    private static MEDynamicDBHandler meDynamicDBHandler = null;
    /**
     * Framework logger for diagnostic detail and for caught failures.
     */
    private final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
    /**
     * Separate activity logger that gets a short record of each tenant creation, status change and
     * dependent-agent link, apart from the framework log.
     */
    private final Logger activityLogger = Logger.getLogger("MeAgentActivityLogger");

    /**
     * Returns the one shared handler, creating it when the reference is still null.
     */
    public static MEDynamicDBHandler getInstance() {
        if (meDynamicDBHandler == null) {
            meDynamicDBHandler = new MEDynamicDBHandler();
        }
        return meDynamicDBHandler;
    }

    /*
     * Sets the given system parameter to "true". System parameters are stored in the UESParams table.
     * */
    public void setUESSystemParam(String key) throws DataAccessException {
        // The written value is fixed, so this method can only raise a flag. Removing one goes
        // through deleteUESSystemParam, after which getUESSystemParam returns null for the key.
        String paramValue = "true";
        Criteria criteria = new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), key, QueryConstants.EQUAL, false);
        // DataAccess.get loads the rows matching the name. A null or empty result sends control to
        // the insert branch below.
        DataObject uesParamDo = DataAccess.get("UESParams", criteria);
        if (uesParamDo != null && !uesParamDo.isEmpty()) {
            // Only the first matching row is changed. If several rows share the name, the others
            // keep their old value.
            Row uesParamRow = uesParamDo.getFirstRow("UESParams");
            //Not checking paramvalue or intvalue, assuming that all are not empty and updating param value alone.
            uesParamRow.set("PARAM_VALUE", paramValue);
            uesParamDo.updateRow(uesParamRow);
            logger.log(Level.FINER, "Parameter updated in UESPARAM DB:- param name: " + key + " param value: " + paramValue);
        } else {
            // No row exists yet, so a fresh writable object holding one new row is built. This
            // lets the single update call at the end serve both branches.
            uesParamDo = new WritableDataObject();
            Row uesParamRow = new Row("UESParams");
            uesParamRow.set("PARAM_NAME", key);
            uesParamRow.set("PARAM_VALUE", paramValue);
            uesParamDo.addRow(uesParamRow);
            logger.log(Level.FINER, "Parameter added in UESPARAM DB:- param name: " + key + " param value: " + paramValue);
        }
        // Persists whatever the data object records: the update of the existing row or the insert
        // of the new one. The write goes through the factory-provided persistence, while the read
        // above used DataAccess.
        MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence().update(uesParamDo);
    }

    /**
     * Deletes the UESParams rows whose PARAM_NAME equals key. A DataAccessException is logged and
     * rethrown wrapped in an unchecked RuntimeException, so callers need not declare it but still
     * see the failure.
     */
    public void deleteUESSystemParam(String key) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("UESParams");
            Criteria criteria = new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), key, QueryConstants.EQUAL, false);
            deleteQuery.setCriteria(criteria);
            MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence().delete(deleteQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught exception while deleteSystemParam for key {0}: {1} ", new Object[]{key, e});
            throw new RuntimeException(e);
        }
    }

    /*
     * Returns the PARAM_VALUE of the UESParams row matching the given PARAM_NAME, or null if there is none.
     * */
    public String getUESSystemParam(String key) throws DataAccessException {
        // Stays null when no row matches, so a parameter that was never set and one that was
        // deleted both read back as null.
        String paramValue = null;
        Criteria criteria = new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), key, QueryConstants.EQUAL, false);
        DataObject uesParamDo = DataAccess.get("UESParams", criteria);
        if (uesParamDo != null && !uesParamDo.isEmpty()) {
            // Takes a single UESParams row from the result. The null check covers a data object
            // that is non-empty but holds no row of this table.
            Row securityAddonParamRow = uesParamDo.getRow("UESParams");
            if (securityAddonParamRow == null) {
                return null;
            }
            //Not checking paramvalue or intvalue, assuming that all are not empty and reading param value alone.
            paramValue = (String) securityAddonParamRow.get("PARAM_VALUE");
        }
        return paramValue;
    }

    /**
     * Selects all columns of MeApplicationAgentTargetMapping matching criteria, or every row when
     * criteria is null. Any exception is logged and null is returned, so callers must handle null
     * as well as an empty result.
     */
    public DataObject getMeTargetMapping(Criteria criteria) {
        DataObject meApplicationTargetDo = null;
        try {
            logger.log(Level.FINE, "getMeTargetMapping(): Fetching Status details for tenant group " + criteria);

            SelectQuery meApplicationAgentTargetSelectQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgentTargetMapping"));
            meApplicationAgentTargetSelectQuery.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                meApplicationAgentTargetSelectQuery.setCriteria(criteria);
            }

            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            meApplicationTargetDo = persistence.get(meApplicationAgentTargetSelectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getMeTargetMapping(): Caught exception while retrieving tenant status info from DB", ex);
        }
        return meApplicationTargetDo;
    }

    /**
     * Left-joins each status row to its mapping rows and, through them, to MeTenantDetails. One
     * data object then holds all three tables, and a criteria may name columns of any of them. The
     * left joins keep status rows that have no mapping, with empty tenant columns. Any exception
     * is logged and yields null.
     */
    public DataObject getMeApplicationAgentStatusDo(Criteria criteria) {
        DataObject meApplicationStatusDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgentStatusDo(): Fetching Status details for " + criteria);

            SelectQuery meApplicationAgentStatusSelectQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgentStatus"));
            meApplicationAgentStatusSelectQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentStatusSelectQuery.addJoin(new Join("MeApplicationAgentStatus", "MeApplicationAgentTargetMapping",
                    new String[]{"ME_APPLICATION_AGENT_STATUS_ID"}, new String[]{"ME_APPLICATION_AGENT_STATUS_ID"}, Join.LEFT_JOIN));
            meApplicationAgentStatusSelectQuery.addJoin(new Join("MeApplicationAgentTargetMapping", "MeTenantDetails",
                    new String[]{"ME_TENANT_ID"}, new String[]{"ME_TENANT_ID"}, Join.LEFT_JOIN));
            if (criteria != null) {
                meApplicationAgentStatusSelectQuery.setCriteria(criteria);
            }
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            meApplicationStatusDo = persistence.get(meApplicationAgentStatusSelectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getMeApplicationAgentStatusDo(): Caught exception while retrieving AppAgent Status DO", ex);
        }
        return meApplicationStatusDo;
    }

    /**
     * Upserts one status row per valid agent ID without touching tenants or mappings. Null IDs or
     * a null status skip all work and still return true. Only a DataAccessException returns false;
     * other exceptions propagate.
     */
    public boolean meApplicationStatusUpdateWithoutTenant(Set<Long> meApplicationAgentIds, Integer status) throws MEAgentException {
        try {
            logger.log(Level.INFO, "---------Inside meApplicationStatusUpdateWithoutTenant method---------");
            if (meApplicationAgentIds != null && status != null) {
                logger.log(Level.INFO, "Application Agent IDs: " + Arrays.toString(meApplicationAgentIds.toArray()) + "Status: " + status);
                Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
                // Only the IDs that MEStaticDBHandler accepts go on. If it returns null or an
                // empty set, nothing is written.
                Set<Long> verifiedApplicationIdList = MEStaticDBHandler.getInstance().checkIfTheApplicationIdIsValid(meApplicationAgentIds);
                if (verifiedApplicationIdList != null && !verifiedApplicationIdList.isEmpty()) {
                    Criteria applicationStatusIdCriteria = new Criteria(Column
                            .getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"),
                            verifiedApplicationIdList.toArray(), QueryConstants.IN);
                    // One IN query loads every existing status row for the verified IDs. The loop
                    // below then searches these in memory instead of querying once per ID.
                    DataObject statusDo = getMeApplicationAgentStatusDo(applicationStatusIdCriteria);
                    for (Long verifiedId : verifiedApplicationIdList) {
                        Criteria specificApplicationIdCriteria = new Criteria(Column
                                .getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), verifiedId,
                                QueryConstants.EQUAL);
                        // A failed fetch returns null. A new writable object lets the loop still
                        // insert rows, and it is created only once because later iterations see it
                        // non-null.
                        if (statusDo == null) {
                            statusDo = new WritableDataObject();
                        }
                        // Finds this ID's row among those loaded. Null means the agent has no
                        // status row yet and one is built.
                        Row statusRow = statusDo.getRow("MeApplicationAgentStatus", specificApplicationIdCriteria);
                        if (statusRow == null) {
                            statusRow = new Row("MeApplicationAgentStatus");
                            statusRow.set("STATUS", status);
                            statusRow.set("APPLICATION_AGENT_ID", verifiedId);
                            statusRow.set("UPDATED_TIME", System.currentTimeMillis());
                            statusDo.addRow(statusRow);
                            activityLogger.log(Level.INFO, "Status added successfully without METenant ID for AppAgent: " + verifiedId);
                            logger.log(Level.INFO, "Status added successfully for: " + verifiedId);
                        } else {
                            statusRow.set("STATUS", status);
                            statusRow.set("UPDATED_TIME", System.currentTimeMillis());
                            statusRow.set("APPLICATION_AGENT_ID", verifiedId);
                            statusDo.updateRow(statusRow);
                            activityLogger.log(Level.INFO, "Status added successfully without METenant ID for AppAgent: " + verifiedId);
                            logger.log(Level.INFO, "Status updated successfully for: " + verifiedId);
                        }
                    }
                    // One update writes all the inserts and updates collected in the loop.
                    persistence.update(statusDo);
                }
            }
            logger.log(Level.INFO, "------------------------------------------------------------------");
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "meApplicationStatusUpdateWithoutTenant(): Caught exception while updating status without tenant ID", e);
            return false;
        }
    }

    /**
     * Collects the values under the key tenantIdType from each entry, skipping entries without the
     * key and the value -1. Duplicates are kept: entries with 5, 5 and -1 give [5, 5]. Returns
     * null only for a null array and an empty list when no entry qualifies.
     */
    private List<Long> getTenantIDsFromJSONArray(JSONArray meApplicationStatusArray, String tenantIdType) {
        List<Long> listTenantId = null;
        if (meApplicationStatusArray != null) {
            listTenantId = new ArrayList<>();
            for (int i = 0; i < meApplicationStatusArray.length(); i++) {
                JSONObject meApplicationStatusObject = meApplicationStatusArray.getJSONObject(i);
                if (meApplicationStatusObject.has(tenantIdType)) {
                    // The value must be stored as a Long in the JSON object; any other type makes
                    // this cast throw ClassCastException.
                    Long tenantId = (Long) meApplicationStatusObject.get(tenantIdType);
                    if (tenantId != null && tenantId != -1) {
                        listTenantId.add(tenantId);
                    }
                }
            }
        }
        return listTenantId;
    }

    /*
     * @meApplicationStatusUpdate is the main method which syncs the application status, application-tenant group mapping
     * and tenant group details from JSON format to DB. Each JSON object carries APPLICATION_AGENT_ID, STATUS and the
     * tenant ID under the key given by tenantIdType.
     *
     * Important point to note in Agent capabilities, AppAgent & tenant info forms a composite key. Hence both the individual attributes and combined
     * object should be verified.
     */
    public boolean meApplicationStatusUpdate(JSONArray meApplicationStatusArray, String tenantType, String tenantIdType) throws MEAgentException {
        try {
            logger.log(Level.INFO, "--------------------- START OF ME APPLICATION STATUS UPDATE FLOW ---------------------");
            // Agent IDs and tenant IDs gathered in the first pass feed the verification and bulk
            // queries of the second pass.
            Set<Long> meApplicationAgentIds = new HashSet<>();
            Set<Long> meTargetIds = new HashSet<>();
            DataObject tenantDetailsDo = null;
            if (meApplicationStatusArray != null) {
                Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
                // First pass prepares tenants. One IN query loads the existing MeTenantDetails
                // rows of this type for every tenant ID in the array.
                List<Long> tenantList = getTenantIDsFromJSONArray(meApplicationStatusArray, tenantIdType);
                Criteria tenantIdRefListCriteria = new Criteria(Column
                        .getColumn("MeTenantDetails", tenantIdType), tenantList.toArray(),
                        QueryConstants.IN);
                Criteria tenantTypeRefCriteria = new Criteria(Column
                        .getColumn("MeTenantDetails", "TENANT_TYPE"), tenantType,
                        QueryConstants.EQUAL);
                tenantDetailsDo = getTenantDetails(tenantIdRefListCriteria.and(tenantTypeRefCriteria));
                for (int i = 0; i < meApplicationStatusArray.length(); i++) {
                    JSONObject meApplicationStatusObject = meApplicationStatusArray.getJSONObject(i);
                    // Each entry must carry both the agent ID and the tenant key. The first entry
                    // lacking either aborts the whole call with INVALID_OBJECT before anything is
                    // written, because tenant rows are saved only after this loop.
                    if (!meApplicationStatusObject.has("APPLICATION_AGENT_ID")) {
                        throw new MEAgentException("Application Agent Id number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
                    }
                    if (!meApplicationStatusObject.has(tenantIdType)) {
                        throw new MEAgentException("Tenant Id number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
                    }
                    if (meApplicationStatusObject.has(tenantIdType)) {
                        Long tenantId = (Long) meApplicationStatusObject.get(tenantIdType);
                        // -1 marks an entry with no real tenant, so no tenant row is created for
                        // it. Its agent ID is still gathered below.
                        if (tenantId != null && tenantId != -1) {
                            Criteria tenantIdRefCriteria = new Criteria(Column
                                    .getColumn("MeTenantDetails", tenantIdType), tenantId,
                                    QueryConstants.EQUAL);
                            if (tenantDetailsDo == null) {
                                tenantDetailsDo = new WritableDataObject();
                            }
                            // Searches the rows loaded above plus those added earlier in this
                            // loop, so a tenant repeated in the array gets only one new row.
                            Row tenantDetailsRow = tenantDetailsDo.getRow(
                                    "MeTenantDetails", tenantIdRefCriteria.and(tenantTypeRefCriteria));
                            if (tenantDetailsRow == null) {
                                // The new row sets only the type and the tenant key; ME_TENANT_ID
                                // is not set here.
                                tenantDetailsRow = new Row("MeTenantDetails");
                                tenantDetailsRow.set("TENANT_TYPE", tenantType);
                                tenantDetailsRow.set(tenantIdType, tenantId);
                                tenantDetailsDo.addRow(tenantDetailsRow);
                                logger.log(Level.INFO, "Tenant ID not available in DB, hence adding as new entry");
                                activityLogger.log(Level.INFO, "Tenant ID added newly");
                            }
                        }
                        Long applicationAgentId = (Long) meApplicationStatusObject.get("APPLICATION_AGENT_ID");
                        meApplicationAgentIds.add(applicationAgentId);
                        meTargetIds.add(tenantId);
                    }
                }
                // Tenant rows are written before any status work. The reload further down can then
                // find newly created tenants together with their ME_TENANT_ID.
                persistence.update(tenantDetailsDo);
                // Second pass: only agent IDs that MEStaticDBHandler accepts are processed. If
                // none are, no status, mapping or store publication happens, yet the call still
                // returns true.
                Set<Long> verifiedApplicationIdList = MEStaticDBHandler.getInstance().checkIfTheApplicationIdIsValid(meApplicationAgentIds);
                if (verifiedApplicationIdList != null && !verifiedApplicationIdList.isEmpty()) {
                    // Dependency rows map each agent (child) to the agents it depends on
                    // (parents). A null result makes getMapOfDependencies throw, which reaches the
                    // generic catch and returns false.
                    DataObject depDo = MEStaticDBHandler.getInstance().getAllDependencies();
                    HashMap<Long, List<Long>> mapOfDependencies = this.getMapOfDependencies(depDo);
                    Criteria applicationStatusIdCriteria = new Criteria(Column
                            .getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"),
                            verifiedApplicationIdList.toArray(), QueryConstants.IN);
                    // Takes the parents across all known dependencies, not only those of this
                    // request. Their existing status rows load into depStatusDo, so the dependency
                    // step can tell which parents still lack a row.
                    List<Long> listOfParents = getListOfParentsFromDependencies(mapOfDependencies);
                    Criteria dependencyapplicationStatusIdCriteria = new Criteria(Column
                            .getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"),
                            listOfParents.toArray(), QueryConstants.IN);
                    Criteria tenantIdRefCriteria = new Criteria(Column
                            .getColumn("MeTenantDetails", tenantIdType), meTargetIds.toArray(),
                            QueryConstants.IN);
                    // Reloads the tenants seen in the first pass after the write above, joined to
                    // their mappings, replacing the earlier data object.
                    tenantDetailsDo = getTenantDetails(tenantIdRefCriteria.and(tenantTypeRefCriteria));
                    // Existing status rows are limited to the verified agents that are joined to
                    // one of these tenants of this type. Agents that match nothing get new status
                    // rows in the loop.
                    DataObject statusDo = getMeApplicationAgentStatusDo(
                            applicationStatusIdCriteria.and(tenantIdRefCriteria).and(tenantTypeRefCriteria));
                    DataObject depStatusDo = getMeApplicationAgentStatusDo(
                            dependencyapplicationStatusIdCriteria);
                    for (int i = 0; i < meApplicationStatusArray.length(); i++) {
                        JSONObject meApplicationStatusObject = meApplicationStatusArray.getJSONObject(i);
                        Long applicationAgentId = (Long) meApplicationStatusObject.get("APPLICATION_AGENT_ID");
                        // Entries for rejected agent IDs are skipped without a log line.
                        if (!verifiedApplicationIdList.contains(applicationAgentId)) {
                            continue;
                        }
                        Long tenantId = (Long) meApplicationStatusObject.get(tenantIdType);
                        // STATUS must be an Integer in the JSON. The logs show 1 as enable and any
                        // other value as disable.
                        Integer status = (Integer) meApplicationStatusObject.get("STATUS");
                        Criteria specificTargetIdCriteria = new Criteria(Column
                                .getColumn("MeTenantDetails", tenantIdType), tenantId,
                                QueryConstants.EQUAL);
                        Criteria specificTargetTypeCriteria = new Criteria(Column
                                .getColumn("MeTenantDetails", "TENANT_TYPE"), tenantType,
                                QueryConstants.EQUAL);
                        // Matches the tenant by TENANT_REF_ID regardless of which key tenantIdType
                        // names. With the default key TENANT_REF_ID, this criteria and
                        // specificTargetIdCriteria are the same.
                        Criteria specificTenantRefIdCriteria = new Criteria(Column
                                .getColumn("MeTenantDetails", "TENANT_REF_ID"), tenantId,
                                QueryConstants.EQUAL);
                        Criteria specificApplicationIdCriteria = new Criteria(Column
                                .getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"),
                                applicationAgentId, QueryConstants.EQUAL);
                       
                        Row statusRow = null;
                        // When statusDo came back null or empty, statusRow stays null and the else
                        // branch builds a new row.
                        if (statusDo != null && !statusDo.isEmpty()) {
                            statusRow = statusDo.getRow("MeApplicationAgentStatus", specificApplicationIdCriteria);
                        }
                       if (statusRow != null) {
                            statusRow.set("STATUS", status);
                            statusRow.set("UPDATED_TIME", System.currentTimeMillis());
                            statusRow.set("APPLICATION_AGENT_ID", applicationAgentId);
                            statusDo.updateRow(statusRow);
                            activityLogger.log(Level.INFO, "Application Status Update for Agent ID: {0} Status:  {1}",
                                    new String[]{applicationAgentId.toString(), (status == 1 ? "enable(1)" : "disable(0)")});
                            logger.log(Level.INFO, "Application Status Update for Agent ID: {0} Status Updated to {1}",
                                    new String[]{applicationAgentId.toString(), (status == 1 ? "enable(1)" : "disable(0)")});
                        } else {
                            // New status row for an agent with no row in the loaded set. It is
                            // added to statusDo so it is written with the rest.
                            statusRow = new Row("MeApplicationAgentStatus");
                            statusRow.set("STATUS", status);
                            statusRow.set("APPLICATION_AGENT_ID", applicationAgentId);
                            statusRow.set("UPDATED_TIME", System.currentTimeMillis());
                            statusDo.addRow(statusRow);
                            activityLogger.log(Level.INFO, "Application Status Update for Agent ID: {0} added Status:  {1}",
                                    new String[]{applicationAgentId.toString(), (status == 1 ? "enable(1)" : "disable(0)")});
                            logger.log(Level.INFO, "Application Status Update for Agent ID: {0} added Status Updated to {1}",
                                    new String[]{applicationAgentId.toString(), (status == 1 ? "enable(1)" : "disable(0)")});
                        }
                        
                        // Only entries with a real tenant get a mapping row that links the status
                        // row to the tenant.
                        if (tenantId != null && tenantId != -1) {
                            Row tenantDetailsRow = null;
                            if (tenantDetailsDo != null) {
                                // The tenant must be among the reloaded rows, or the call aborts
                                // with INVALID_OBJECT. statusDo has not been written yet, so none
                                // of this pass's status changes are saved. The tenants from the
                                // first pass are already stored.
                                tenantDetailsRow = tenantDetailsDo.getRow("MeTenantDetails", specificTenantRefIdCriteria.and(specificTargetTypeCriteria));
                                if (tenantDetailsRow == null) {
                                    throw new MEAgentException("Tenant Id is invalid " + "" + "", MEAgentErrorCodes.INVALID_OBJECT);
                                }
                            }
                            // A mapping is identified by the pair of status row ID and
                            // ME_TENANT_ID, the composite of agent and tenant described above.
                            Criteria mappingApplicationAgentStatusIdCriteria = new Criteria(Column
                                    .getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"),
                                    statusRow.get("ME_APPLICATION_AGENT_STATUS_ID"),
                                    QueryConstants.EQUAL);
                            Criteria mappingTenantIdCriteria = new Criteria(Column
                                    .getColumn("MeApplicationAgentTargetMapping", "ME_TENANT_ID"),
                                    tenantDetailsRow.get("ME_TENANT_ID"), QueryConstants.EQUAL);
                            // statusDo holds mapping rows through its left join, so an existing
                            // pair only has its PUBLISHED_TIME refreshed instead of being added
                            // again.
                            Row targetMappingRow = statusDo.getRow("MeApplicationAgentTargetMapping",
                                    mappingApplicationAgentStatusIdCriteria.and(mappingTenantIdCriteria));
                            if (targetMappingRow != null) {
                                targetMappingRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                                statusDo.updateRow(targetMappingRow);
                            } else {
                                // New link between this status row and the tenant, stamped with
                                // the current time in milliseconds.
                                targetMappingRow = new Row("MeApplicationAgentTargetMapping");
                                targetMappingRow.set("ME_APPLICATION_AGENT_STATUS_ID",
                                        statusRow.get("ME_APPLICATION_AGENT_STATUS_ID"));
                                targetMappingRow.set("ME_TENANT_ID",
                                        tenantDetailsRow.get("ME_TENANT_ID"));
                                targetMappingRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                                statusDo.addRow(targetMappingRow);
                            }
                        }
                        logger.log(Level.INFO, "Going to check and add dependent App Agent IDs if applicable");
                        // Adds status rows for this agent's parents that have none. get returns
                        // null for an agent without dependencies, and the callee then returns at
                        // once.
                        checkAndAddDependentAppAgentIdsIfApplicable(statusDo, tenantDetailsDo,
                                specificTargetIdCriteria, specificTargetTypeCriteria, tenantId,
                                depStatusDo, mapOfDependencies.get(applicationAgentId));
                    }
                    // Status rows and their mappings are saved first. Tenant data follows, which
                    // may now hold mapping rows added by the dependency step.
                    persistence.update(statusDo);
                    persistence.update(tenantDetailsDo);
                    // Gathers ME_TENANT_ID from every mapping row joined into tenantDetailsDo,
                    // skipping null and -1. A tenant with several mappings appears once per
                    // mapping; for example, two agents mapped to tenant 4 give [4, 4].
                    List<Long> tenantIdListToBeUpdated = new ArrayList<>();
                    if (tenantDetailsDo != null && !tenantDetailsDo.isEmpty()) {
                        Iterator tenantRows = tenantDetailsDo
                                .getRows("MeApplicationAgentTargetMapping");
                        while (tenantRows.hasNext()) {
                            Row tenantMappingRow = (Row) tenantRows.next();
                            Long id = (Long) tenantMappingRow.get("ME_TENANT_ID");
                            if (id != null && id != -1) {
                                tenantIdListToBeUpdated.add(id);
                            }
                        }
                    }
                    logger.log(Level.INFO, "Going to generate App Store");
                    // Republishes the agent store for the collected tenants, and only after all
                    // rows are written.
                    MEAgentHandler.getInstance().publishTenantApplicationAgentStore(tenantIdListToBeUpdated);
                }
            }
            logger.log(Level.INFO, "--------------------- END OF ME APPLICATION STATUS UPDATE FLOW ---------------------");
            return true;
        } catch (MEAgentException e) {
            logger.log(Level.SEVERE, "meApplicationStatusUpdate(): Caught exception while ApplicationStatusUpdate: ", e);
            throw e;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "meApplicationStatusUpdate(): Caught exception while ApplicationStatusUpdate: ", ex);
            return false;
        }
    }

    /**
     * Flattens the dependency map into distinct parent IDs in first-seen order. For {7:[2,3],
     * 8:[3]}, visiting 7 first gives [2,3]. The HashMap sets the visiting order. An empty map
     * gives an empty list, which then becomes an IN criteria with no values.
     */
    private List<Long> getListOfParentsFromDependencies(HashMap<Long, List<Long>> mapOfDependencies) {
        List<Long> listOfParents = new ArrayList<>();
        Set<Long> keys = mapOfDependencies.keySet();
        for (Long child : keys) {
            List<Long> parents = mapOfDependencies.get(child);
            for (Long parent : parents) {
                if (!listOfParents.contains(parent)) {
                    listOfParents.add(parent);
                }
            }
        }
        return listOfParents;
    }

    /**
     * Builds a map from child agent ID to its distinct parent IDs, read from
     * MeAplAgentDependenciesMapping rows. Rows (7,2), (7,3), (7,2) give {7:[2,3]}. A null data
     * object throws a plain Exception, which meApplicationStatusUpdate turns into a false result.
     */
    private HashMap<Long, List<Long>> getMapOfDependencies(DataObject depDo) throws Exception {
        if (depDo == null) {
            throw new Exception("Dependencies DataObject is null");
        }
        Iterator rows = depDo.getRows("MeAplAgentDependenciesMapping");
        HashMap<Long, List<Long>> mapOfDep = new HashMap<>();
        while (rows.hasNext()) {
            Row r = (Row) rows.next();
            Long child = r.getLong("APPLICATION_AGENT_ID");
            Long parent = r.getLong("DEPENDENCIES_APPLICATION_ID");
            if (mapOfDep.containsKey(child)) {
                List<Long> parents = mapOfDep.get(child);
                if (!parents.contains(parent)) {
                    parents.add(parent);
                    mapOfDep.put(child, parents);
                }
            } else {
                List<Long> parents = new ArrayList<>();
                parents.add(parent);
                mapOfDep.put(child, parents);
            }
        }
        return mapOfDep;
    }

    /**
     * For each parent of one agent that has no status row in depStatusDo, adds a status row with
     * STATUS 0 to statusDo. When the entry has a real tenant, it also maps that row to the tenant
     * in tenantDetailsDo. Parents that already have a status row are left untouched, so their
     * status and mappings are not changed here. Despite its name, the parameter applicationAgentId
     * holds the parent list.
     */
    private void checkAndAddDependentAppAgentIdsIfApplicable(
            DataObject statusDo, DataObject tenantDetailsDo,
            Criteria specificTargetIdCriteria,
            Criteria specificTargetTypeCriteria, Long tenantId,
            DataObject depStatusDo, List<Long> applicationAgentId
    ) throws DataAccessException {
        // Null means the agent has no dependencies.
        if (applicationAgentId == null) {
            logger.log(Level.INFO, "checkAndAddDependentAppAgentIdsIfApplicable(): exiting method since Agent IDs are null");
            return;
        }
        for (Long parent : applicationAgentId) {
            Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), parent, QueryConstants.EQUAL);
            Row statusRow = null;
            // The lookup uses only the parent rows loaded before the update loop began, not rows
            // added to statusDo since.
            if (depStatusDo != null && !depStatusDo.isEmpty()) {
                statusRow = depStatusDo.getRow("MeApplicationAgentStatus", criteria);
            }
            if (statusRow == null) {
                logger.log(Level.INFO, "Dependent AppAgent ID: " + parent + "Adding to manifest path to store. Status: 0 METenant ID: " + tenantId);
                statusRow = new Row("MeApplicationAgentStatus");
                statusRow.set("STATUS", 0);
                statusRow.set("APPLICATION_AGENT_ID", parent);
                statusRow.set("UPDATED_TIME", System.currentTimeMillis());
                statusDo.addRow(statusRow);
                if (tenantId != null && tenantId != -1 && tenantDetailsDo != null && !tenantDetailsDo.isEmpty()) {
                    // Finds the tenant row with the tenant key and type criteria built by the
                    // caller for this entry.
                    Row tenantDetailsRow = tenantDetailsDo.getRow(
                            "MeTenantDetails",
                            specificTargetIdCriteria.and(specificTargetTypeCriteria));
                    Criteria mappingApplicationAgentID = new Criteria(Column
                            .getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"),
                            parent, QueryConstants.EQUAL);
                    // Reads back a status row for this parent from statusDo to get its
                    // ME_APPLICATION_AGENT_STATUS_ID for the mapping lookup.
                    Criteria mappingApplicationAgentStatusIdCriteria = new Criteria(Column
                            .getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"),
                            statusDo.getRow("MeApplicationAgentStatus", mappingApplicationAgentID).get("ME_APPLICATION_AGENT_STATUS_ID"),
                            QueryConstants.EQUAL);
                    Criteria mappingTenantIdCriteria = new Criteria(Column
                            .getColumn("MeApplicationAgentTargetMapping", "ME_TENANT_ID"),
                            tenantDetailsRow.get("ME_TENANT_ID"), QueryConstants.EQUAL);
                    // The mapping goes into tenantDetailsDo, not statusDo, so it is written by the
                    // caller's second update call.
                    Row targetMappingRow = tenantDetailsDo.getRow(
                            "MeApplicationAgentTargetMapping",
                            mappingApplicationAgentStatusIdCriteria.and(mappingTenantIdCriteria));
                    if (targetMappingRow == null) {
                        targetMappingRow = new Row("MeApplicationAgentTargetMapping");
                        targetMappingRow.set("ME_APPLICATION_AGENT_STATUS_ID",
                                statusRow.get("ME_APPLICATION_AGENT_STATUS_ID"));
                        targetMappingRow.set("ME_TENANT_ID",
                                tenantDetailsRow.get("ME_TENANT_ID"));
                        targetMappingRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                        tenantDetailsDo.addRow(targetMappingRow);
                        activityLogger.log(Level.INFO, "Dependent AppAgent (Agent ID:" + parent + ") added for METenant ID: " + tenantDetailsRow.get("ME_TENANT_ID"));
                    }
                }
            }
        }
    }

    /**
     * Selects MeServerProvisioningMetadata rows matching criteria, or all rows when criteria is
     * null. Any exception is logged and yields null.
     */
    public DataObject getServerProvisioning(Criteria criteria) {
        DataObject meServerProvisioningMetadata = null;
        try {
            SelectQuery meServerProvisionSelectQuery = new SelectQueryImpl(Table.getTable("MeServerProvisioningMetadata"));
            meServerProvisionSelectQuery.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                meServerProvisionSelectQuery.setCriteria(criteria);
            }
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            meServerProvisioningMetadata = persistence.get(meServerProvisionSelectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server provisioning Info from DB.", ex);
        }
        return meServerProvisioningMetadata;
    }

    /**
     * Refreshes MODIFIED_TIME on the metadata row for this tenant and file key, or inserts a new
     * row. Times are epoch seconds, so 1700000000123 ms is stored as 1700000000. Failures are only
     * logged.
     */
    public void addOrUpdateServerProvisioning(long tenantID, String file_key) {
        DataObject serverProvisioning = null;
        try {
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            Criteria criteriaFileKey = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "FILE_KEY"), file_key, QueryConstants.EQUAL);
            Criteria criteriaTenantId = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "TENANT_ID"), tenantID, QueryConstants.EQUAL);
            Criteria criteria = criteriaFileKey.and(criteriaTenantId);
            serverProvisioning = getServerProvisioning(criteria);
            if (!serverProvisioning.isEmpty()) {
                // Only one matching row is touched and saved back with update.
                Row metadataRow = serverProvisioning.getRow("MeServerProvisioningMetadata");
                metadataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                serverProvisioning.updateRow(metadataRow);
                persistence.update(serverProvisioning);
            } else {
                if (serverProvisioning == null) {
                    serverProvisioning = new WritableDataObject();
                }
                Row metadataRow = new Row("MeServerProvisioningMetadata");
                metadataRow.set("TENANT_ID", tenantID);
                metadataRow.set("FILE_KEY", file_key);
                // Tenant -1 is the host-level entry; its path is the published URL followed by an
                // me-host-agent folder. Any other tenant gets its relative client data directory.
                if (tenantID == -1) {
                    metadataRow.set("FILE_PATH", MeAgentServerConstants.getInstance().publishedUrl + File.separator + "me-host-agent");
                } else {
                    metadataRow.set("FILE_PATH", MeAgentServerConstants.getRelativeClientDataDir(tenantID));
                }
                metadataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
                serverProvisioning.addRow(metadataRow);
                // A new row is saved with add, while the existing-row branch uses update.
                persistence.add(serverProvisioning);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating ME Server provisioning Info from DB.", ex);
        }
    }

    /**
     * Removes the metadata row with the fixed file key meserverprovisioning for this tenant, so
     * rows under other file keys remain. Failures are only logged.
     */
    public void deleteServerProvisioning(Long tenantID) {
        DataObject serverProvisioning = null;
        try {
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            Criteria criteriaFileKey = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "FILE_KEY"), "meserverprovisioning", QueryConstants.EQUAL);
            Criteria criteriaTenantId = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "TENANT_ID"), tenantID, QueryConstants.EQUAL);
            Criteria criteria = criteriaFileKey.and(criteriaTenantId);
            serverProvisioning = getServerProvisioning(criteria);
            if (!serverProvisioning.isEmpty()) {
                Row metadataRow = serverProvisioning.getRow("MeServerProvisioningMetadata");
                // Deletes only the single row returned, even if more than one matched.
                persistence.delete(metadataRow);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating ME Server provisioning Info from DB.", ex);
        }
    }

    /*
     * Syncs the application status using the default tenant type CustomerInfo, with TENANT_REF_ID as the tenant ID key.
     */
    public boolean meApplicationStatusUpdate(JSONArray meApplicationStatusArray) throws MEAgentException {
        return meApplicationStatusUpdate(meApplicationStatusArray, "CustomerInfo", "TENANT_REF_ID");
    }

    /**
     * Loads tenant rows left-joined to their mappings, so the result holds both MeTenantDetails
     * and MeApplicationAgentTargetMapping rows. meApplicationStatusUpdate reads these mapping
     * rows. Any exception is logged, without a stack trace, and yields null.
     */
    public DataObject getTenantDetails(Criteria criteria) {
        DataObject tenantDetails = null;
        try {
            logger.log(Level.INFO, "Fetching METenantDetails" + criteria);
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            SelectQuery meTenantDetailsSelectQuery = new SelectQueryImpl(Table.getTable("MeTenantDetails"));
            meTenantDetailsSelectQuery.addSelectColumn(new Column(null, "*"));
            meTenantDetailsSelectQuery.addJoin(new Join("MeTenantDetails", "MeApplicationAgentTargetMapping",
                    new String[]{"ME_TENANT_ID"}, new String[]{"ME_TENANT_ID"}, Join.LEFT_JOIN));
            if (criteria != null) {
                meTenantDetailsSelectQuery.setCriteria(criteria);
            }
            tenantDetails = persistence.get(meTenantDetailsSelectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
        }
        return tenantDetails;
    }

    /*
     * Add tenant information by default with tenant type as CustomerInfo
     */
    public Long addOrUpdateTenantDetails(Long tenantId) throws MEAgentException {
        // Passes a null name. An existing tenant is returned as found, not changed.
        return addTenantDetails(tenantId, "CustomerInfo", null);
    }

    /**
     * Returns the ME_TENANT_ID for the tenant with this TENANT_REF_ID and type, inserting the row
     * first when none exists. A new tenant also has its server provisioning metadata published.
     * For an existing tenant the row is only read, so tenantName has no effect.
     */
    public Long addTenantDetails(Long tenantId, String tenantType, String tenantName) throws MEAgentException {
        try {
            logger.log(Level.INFO, "Add or update METenant details for  customer ID: " + tenantId + " Type: " + tenantType);
            // A null ID is rejected with MISSING_VALUE and rethrown below. Any other failure is
            // logged and the method returns null.
            if (tenantId == null) {
                throw new MEAgentException("Tenant Id missing, ", MEAgentErrorCodes.MISSING_VALUE);
            }
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            SelectQuery query = new SelectQueryImpl(Table.getTable("MeTenantDetails"));
            query.addSelectColumn(new Column(null, "*"));
            Criteria tenantIdCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_REF_ID"), tenantId, QueryConstants.EQUAL);
            Criteria tenantTypeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), tenantType, QueryConstants.EQUAL);
            query.setCriteria(tenantIdCriteria.and(tenantTypeCriteria));
            DataObject tenantDetails = persistence.get(query);
            if (tenantDetails == null || tenantDetails.isEmpty()) {
                Row row = new Row("MeTenantDetails");
                row.set("TENANT_REF_ID", tenantId);
                row.set("TENANT_TYPE", tenantType);
                row.set("TENANT_NAME", tenantName);
                tenantDetails = new WritableDataObject();
                tenantDetails.addRow(row);
                // add returns the stored data object, which is then searched by the same criteria
                // to read the row's ME_TENANT_ID.
                tenantDetails = persistence.add(tenantDetails);
                Row tenantPostRow = tenantDetails.getRow("MeTenantDetails", tenantIdCriteria.and(tenantTypeCriteria));
                Long meTenantId = (Long) tenantPostRow.get("ME_TENANT_ID");
                // Provisioning metadata is published only for tenants created here, and before
                // their ID is returned.
                MEMetadataHandler.getInstance().publishServerProvisioningMeta(meTenantId);
                logger.log(Level.INFO, "METenant ID generated for customer ID: " + tenantId + " Type: " + tenantType + " Tenant ID: " + meTenantId);
                activityLogger.log(Level.INFO, "METenant ID generated for customer ID: " + tenantId + " Type: " + tenantType + " Tenant ID: " + meTenantId);
                return meTenantId;
            } else {
                Row row = tenantDetails.getRow("MeTenantDetails");
                Long meTenantId = (Long) row.get("ME_TENANT_ID");
                logger.log(Level.INFO, "METenant ID fetched for customer ID " + tenantId + " Type: " + tenantType + "Tenant ID: " + meTenantId);
                activityLogger.log(Level.INFO, "METenant ID fetched for customer ID " + tenantId + " Type: " + tenantType + "Tenant ID: " + meTenantId);
                return meTenantId;
            }

        } catch (MEAgentException e) {
            throw e;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while adding tenant details in DB.", ex);
        }
        return null;
    }

    /**
     * Deletes a tenant's status rows, then its mappings, then the tenant row, each selected by
     * ME_TENANT_ID and type. The first two deletes find their rows by joining through the mapping
     * and MeTenantDetails, so they must run while those rows still exist. The ID here is the
     * internal ME_TENANT_ID, not TENANT_REF_ID.
     */
    public void deleteTenantDetails(Long tenantId, String tenantType) {
        try {
            logger.log(Level.INFO, "Start delete tenant ID {0}", new Object[]{tenantId});
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            Criteria tenantIdCriteria = new Criteria(new Column("MeTenantDetails", "ME_TENANT_ID"), tenantId, QueryConstants.EQUAL);
            Criteria tenantTypeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), tenantType, QueryConstants.EQUAL);
            DeleteQuery deleteQuery = new DeleteQueryImpl("MeApplicationAgentStatus");
            deleteQuery.addJoin(new Join("MeApplicationAgentStatus", "MeApplicationAgentTargetMapping",
                    new String[]{"ME_APPLICATION_AGENT_STATUS_ID"}, new String[]{"ME_APPLICATION_AGENT_STATUS_ID"}, Join.INNER_JOIN));
            deleteQuery.addJoin(new Join("MeApplicationAgentTargetMapping", "MeTenantDetails",
                    new String[]{"ME_TENANT_ID"}, new String[]{"ME_TENANT_ID"}, Join.INNER_JOIN));
            deleteQuery.setCriteria(tenantIdCriteria.and(tenantTypeCriteria));
            persistence.delete(deleteQuery);
            logger.log(Level.INFO, "Deleted MEAPPLICATIONAGENTSTATUS");
            deleteQuery = new DeleteQueryImpl("MeApplicationAgentTargetMapping");
            deleteQuery.addJoin(new Join("MeApplicationAgentTargetMapping", "MeTenantDetails",
                    new String[]{"ME_TENANT_ID"}, new String[]{"ME_TENANT_ID"}, Join.INNER_JOIN));
            deleteQuery.setCriteria(tenantIdCriteria.and(tenantTypeCriteria));
            persistence.delete(deleteQuery);
            logger.log(Level.INFO, "Deleted MEAPPLICATIONAGENTTARGETMAPPING");
            deleteQuery = new DeleteQueryImpl("MeTenantDetails");
            deleteQuery.setCriteria(tenantIdCriteria.and(tenantTypeCriteria));
            persistence.delete(deleteQuery);
            logger.log(Level.INFO, "Deleted METENANTDETAILS");
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Caught exception while deleting tenant details in DB.", ex);
        }
    }

    /**
     * Resolves the tenant's metadata folder through the provisioning API and deletes it with the
     * file access API. Returns that call's result, or false if any exception is thrown.
     */
    public boolean deleteTenantDirectory(String meTenantID) {
        try {
            String folderPath = MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(meTenantID);
            // Deletes the entire directory and its contents
            return MeAgentApiFactoryProvider.getFileAccessAPI().deleteDirectory(folderPath);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting files from directory ", ex);
            return false;
        }
    }
}
