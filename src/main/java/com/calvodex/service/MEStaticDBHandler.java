/*
 * Reads and writes the ME application agent tables through the Persistence API obtained from
 * MeAgentApiFactoryProvider. Lookups build a SelectQuery rooted at MeApplication and join the
 * agent, metadata, version and dependency tables as needed. They return the whole DataObject, or
 * null when the query throws. checkIfTheApplicationIdIsValid and
 * addOrUpdateApplicationAgentVersion then filter that DataObject in memory per table with Criteria
 * instead of issuing further queries. Writes change rows inside the fetched DataObject and save
 * them with a single persistence.update call.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to get Info specific to ME Agent Framework Table . Purely for AppAgent related tables.
 */
public class MEStaticDBHandler {

    /**
     * Single shared instance, created lazily by getInstance; apart from it the class holds only
     * its two final loggers, so callers share no other state.
     */
    private static MEStaticDBHandler meStaticDBHandler = null;
    private final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
    /**
     * Separate activity log that records only the version rows added or updated by
     * addOrUpdateApplicationAgentVersion.
     */
    private final Logger activityLogger = Logger.getLogger("MeAgentActivityLogger");

    /**
     * Creates the handler on the first call and hands back that same object on every later call.
     */
    public static MEStaticDBHandler getInstance() {
        if (meStaticDBHandler == null) {
            meStaticDBHandler = new MEStaticDBHandler();
        }
        return meStaticDBHandler;
    }

    /**
     * <p> This method checks if the application ID is valid or not.</p>
     *
     * @throws DataAccessException
     */
    public Set<Long> checkIfTheApplicationIdIsValid(Set<Long> meApplicationVersionIds)
            throws DataAccessException, MEAgentException {
        // 8 is the IN comparator
        Criteria versionIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"),
                                                   meApplicationVersionIds.toArray(),
                                                   8);
        // Fetches the requested agents together with their joined metadata and version rows in one
        // query. A null return, from a query that threw, skips the loop and yields an empty set. A
        // null id set fails at toArray before any query runs.
        DataObject meAgentDo = getMeApplicationAgent(versionIdsCriteria);
        // Collects the agent ids that have at least one version row; ids absent from the table,
        // and agents with no metadata row, are simply left out. Example: for {10, 20}, where 10
        // has metadata with a version row and 20 is not in the table, the result is {10}.
        Set<Long> copyList = new HashSet<>();
        if (meAgentDo != null && !meAgentDo.isEmpty() && meAgentDo.containsTable("MeApplicationAgent")) {
            Iterator meAgentRows = meAgentDo.getRows("MeApplicationAgent");
            while (meAgentRows.hasNext()) {
                Row meAgentVersionRow = (Row) meAgentRows.next();
                // Kept for the lock name checked below when a metadata row has no version row.
                String applicationName = (String) meAgentVersionRow.get("APPLICATION_AGENT_NAME");
                Criteria metadataCriteria =
                    new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"),
                                 meAgentVersionRow.get("APPLICATION_AGENT_ID"),
                                 0);
                // Picks from the already fetched rows only the metadata of the current agent,
                // since the DataObject holds rows for every requested agent.
                Iterator meMetadataIterator = meAgentDo.getRows("MeApplicationAgentMetadata", metadataCriteria);
                while (meMetadataIterator.hasNext()) {
                    Row metadataRow = (Row) meMetadataIterator.next();
                    Criteria versionCriteria =
                        new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"),
                                     metadataRow.get("METADATA_ID"), 0);
                    // Version rows are matched per metadata id in memory, again without a new
                    // query.
                    Iterator meVersionIterator = meAgentDo.getRows("MeApplicationAgentVersion", versionCriteria);
                    // A metadata row with no version row means provisioning data is missing, and
                    // the whole check fails with an exception instead of skipping that agent. The
                    // tests below only choose the error code, in this order: an earlier
                    // provisioning failure, then a held lock named after the agent, then a plain
                    // missing precondition.
                    if (!meVersionIterator.hasNext()) {
                        if (MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().isPreviousfailure()) {
                            throw new MEAgentException("provisioning not populated due to precondition failure",
                                                       MEAgentErrorCodes.PRECONDITION_FAILED);
                        }
                        // The lock name is the agent name plus _MEAGENT_PROVISION, so an agent
                        // named hostagent is checked under hostagent_MEAGENT_PROVISION.
                        if (MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().isLocked(applicationName.concat(
                                "_MEAGENT_PROVISION"))) {
                            throw new MEAgentException("Version data population is already stared for ALL ME Application Agent and is currently running, please try after sometime",
                                                       MEAgentErrorCodes.INITIATED);
                        }
                        throw new MEAgentException("provisioning not populated and so cannot verify empty rows",
                                                   MEAgentErrorCodes.PRECONDITION_REQUIRE);
                    }
                    while (meVersionIterator.hasNext()) {
                        Row versionRow = (Row) meVersionIterator.next();
                        // Adds the agent id, not a version id, so several version rows for one
                        // agent still leave a single entry in the set.
                        if (versionRow != null)
                            copyList.add((Long) meAgentVersionRow.get("APPLICATION_AGENT_ID"));
                    }
                }
            }
        }
        // The ids come back in no particular order, since a HashSet keeps none.
        return copyList;
    }

    /**
     * Used to fetch all ME Application Agent Dependencies from table.
     */
    public DataObject getAllDependencies() {
        // Stays null if the query throws, so callers must handle a null result as well as an empty
        // one.
        DataObject meDependenciesDo = null;
        try {
            logger.log(Level.INFO, "getAllDependencies(): Fetch AppAgent dependencies details ");
            // No criteria or joins are added, so every dependency mapping row for every agent is
            // loaded.
            SelectQuery meDependenciesSelectQuery =
                new SelectQueryImpl(Table.getTable("MeAplAgentDependenciesMapping"));
            meDependenciesSelectQuery.addSelectColumn(Column.getColumn("MeAplAgentDependenciesMapping", "*"));
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            meDependenciesDo = persistence.get(meDependenciesSelectQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getAllDependencies(): Caught exception while retrieving ME AGENT dependency Info",
                       e);
        }
        return meDependenciesDo;
    }

    /**
     * Used to fetch AppAgent information based on the criteria.
     */
    public DataObject getMEApplicationAgentTable(Criteria criteria) {
        // Unlike getMeApplicationAgent, this joins only MeApplication to MeApplicationAgent, so
        // the result carries no metadata, version or dependency rows.
        DataObject meApplicationAgentInfoDo = null;
        try {
            logger.log(Level.INFO, "getMEApplicationAgentTable(): Fetch AppAgent for: " + criteria);
            SelectQuery meApplicationAgentSeletQuery =
                new SelectQueryImpl(Table.getTable("MeApplication"));
            meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplication",
                                                          "MeApplicationAgent", new String[]{"ME_APPLICATION_ID"},
                                                          new String[]{"ME_APPLICATION_ID"}, 1));
            // With a null criteria the query has no filter and returns every application with its
            // agents.
            if (criteria != null) {
                meApplicationAgentSeletQuery.setCriteria(criteria);
            }
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,
                       "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * Used to fetch AppAgent information based on the criteria.
     */
    public DataObject getMeApplicationAgent(Criteria criteria) {
        DataObject meApplicationAgentInfoDo = null;
        try {
            logger.log(Level.INFO, "getMeApplicationAgent(): Fetch AppAgent details for: " + criteria);
            // Builds one query over five tables, so a single DataObject holds an application, its
            // agents, their metadata, versions and dependency mappings, which callers then filter
            // per table.
            SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
            meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplication", "MeApplicationAgent",
                                                          new String[]{"ME_APPLICATION_ID"},
                                                          new String[]{"ME_APPLICATION_ID"}, 1));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata",
                                                          new String[]{"APPLICATION_AGENT_ID"},
                                                          new String[]{"APPLICATION_AGENT_ID"}, 1));
            // Versions hang off metadata, not the agent directly, which is why callers walk agent,
            // then metadata, then version rows.
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion",
                                                          new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"},
                                                          1));
            // Dependency mappings are joined from the agent table, beside the metadata branch.
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgent", "MeAplAgentDependenciesMapping",
                                                          new String[]{"APPLICATION_AGENT_ID"},
                                                          new String[]{"APPLICATION_AGENT_ID"}, 1));
            // The criteria may name a column of any joined table. The two callers here filter on
            // MeApplicationAgent.APPLICATION_AGENT_ID and on
            // MeApplicationAgentMetadata.APPLICATION_TAG_NAME.
            if (criteria != null) {
                meApplicationAgentSeletQuery.setCriteria(criteria);
            }
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,
                       "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * Used to update the Upgrader and Installer information in  a metadata.
     */
    public void addOrUpdateApplicationAgentVersion(Integer agent_type, String application_version,
                                                   String application_tag, String checksum, String publishUrl,
                                                   String filePath) {
        // Passes a null DataObject, so the seven-argument form fetches the rows itself by tag.
        addOrUpdateApplicationAgentVersion(agent_type, application_version, application_tag, checksum, publishUrl,
                                           filePath, null);
    }

    /**
     * Used to update ME Agent Version information based on the application tag name.
     */
    public void addOrUpdateApplicationAgentVersion(Integer agent_type, String application_version,
                                                   String application_tag, String checksum, String publishUrl,
                                                   String filePath, DataObject meAgentDataObject) {
        // Obtained before the try, so a failure to get the persistence layer reaches the caller
        // instead of being logged.
        Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
        this.logger.log(Level.FINE, "addOrUpdateApplicationAgentVersion(): Updating AppAgent details for: " + application_tag);
        try {
            // The tag selects both the rows to fetch and the metadata row within the DataObject.
            Criteria tagCriteria =
                new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"),
                             application_tag,
                             0);
            // A caller-supplied DataObject is used as is and must already contain the metadata row
            // for this tag and any existing version rows; it is modified and saved in place.
            if (meAgentDataObject == null) {
                meAgentDataObject = getMeApplicationAgent(tagCriteria);
            }
            // Null or empty data, for example an unknown tag, makes the method return without
            // writing anything.
            if (meAgentDataObject != null && !meAgentDataObject.isEmpty()) {
                Row metadataRow = meAgentDataObject.getRow("MeApplicationAgentMetadata", tagCriteria);
                // The metadata row for the tag supplies the METADATA_ID that links the version row
                // to it.
                Long agentMetadataId = (Long) metadataRow.get("METADATA_ID");
                Criteria versionCriteria =
                    new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"),
                                 agentMetadataId, 0);
                // A version row is keyed by metadata id and application type together, so each
                // type keeps its own row per metadata entry.
                Criteria versionTypeCriteria =
                    new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"),
                                 agent_type, 0);
                Row meAgentVersionRow =
                    meAgentDataObject.getRow("MeApplicationAgentVersion", versionCriteria.and(versionTypeCriteria));
                // No row exists for this metadata id and type, so one is inserted with every
                // column set, including the two key columns.
                if (meAgentVersionRow == null) {
                    meAgentVersionRow = new Row("MeApplicationAgentVersion");
                    meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                    meAgentVersionRow.set("APPLICATION_CHECKSUM", checksum);
                    meAgentVersionRow.set("PUBLISH_URL", publishUrl);
                    meAgentVersionRow.set("LOCAL_PATH", filePath);
                    meAgentVersionRow.set("APPLICATION_VERSION", application_version);
                    meAgentVersionRow.set("APPLICATION_TYPE", agent_type);
                    meAgentVersionRow.set("METADATA_ID", agentMetadataId);
                    meAgentDataObject.addRow(meAgentVersionRow);
                    activityLogger.log(Level.INFO, "ME AppAgent Version new row added: " + application_tag);
                    logger.log(Level.INFO, "addOrUpdateApplicationAgentVersion(): new row added: " + application_tag);
                } else {
                    // An existing row only gets a fresh published time and new file details; the
                    // two key columns keep their values.
                    meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                    meAgentVersionRow.set("APPLICATION_CHECKSUM", checksum);
                    meAgentVersionRow.set("PUBLISH_URL", publishUrl);
                    meAgentVersionRow.set("LOCAL_PATH", filePath);
                    meAgentVersionRow.set("APPLICATION_VERSION", application_version);
                    meAgentDataObject.updateRow(meAgentVersionRow);
                    activityLogger.log(Level.INFO, "ME AppAgent Version Existing row updated: " + application_tag);
                    logger.log(Level.INFO,
                               "addOrUpdateApplicationAgentVersion(): existing row updated: " + application_tag);
                }
                // Writes the added or updated row, together with any other changes already in the
                // DataObject, in one call.
                persistence.update(meAgentDataObject);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown; the method returns normally either way.
            logger.log(Level.SEVERE,
                       "addOrUpdateApplicationAgentVersion(): Caught exception while updating Version information" + e);
        }
    }
}
