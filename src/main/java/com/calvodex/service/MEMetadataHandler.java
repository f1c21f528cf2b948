/*
 * Builds JSON metadata files from the agent tables and writes them through the file access API.
 * For application agents, one query joins the application, agent, metadata, dependency-mapping and
 * version tables into a single data object. Each agent's metadata rows are then split by OS type
 * into windows, linux and mac arrays, together with an ordered list of dependency UUIDs. For
 * server provisioning, matching rows are listed with file key, path and modified time and written
 * per tenant, either for one tenant ID or for every MeTenantDetails row. The publish methods catch
 * and log every exception rather than throwing it, so callers get no failure signal beyond the
 * log.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.util.MeApplicationMetadataInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MEMetadataHandler.java is a Metadata structure generator class. This class generates the metadata json
 * of all the agents and writes it to the respective locations based on the configuration settings of the product.
 */
public class MEMetadataHandler {

    /**
     * Created lazily on the first getInstance call and reused afterwards; the handler keeps no
     * per-call state, only its two loggers.
     */
    private static MEMetadataHandler meMetadataHandler = null;
    private final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
    /**
     * The activity log gets one line per published agent, separate from the detailed framework
     * log.
     */
    private final Logger activityLogger = Logger.getLogger("MeAgentActivityLogger");

    public static MEMetadataHandler getInstance() {
        if (meMetadataHandler == null) {
            meMetadataHandler = new MEMetadataHandler();
        }
        return meMetadataHandler;
    }

    /**
     * API to publish all the application agents metadata
     */
    public void publishApplicationAgentMetadata() {
        // Passing null sends both entry points through one code path and one set of start and end
        // log lines.
        publishApplicationAgentMetadata(null);
    }

    /**
     * API Regenerate application agent metadata from application library.
     *
     * @param applicationAgentNames names of the application agents to regenerate
     * @throws MEAgentException
     */
    public void regenerateApplicationMetadata(String[] applicationAgentNames) throws MEAgentException {
        // Only delegates to the provisioning API; this method writes no metadata files itself.
        MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().regenerateApplicationAgentMetadata(applicationAgentNames);
    }

    /**
     * API to publish application agent metadata
     *
     * @param appIds application agent ids to publish; null or empty publishes all
     */
    public void publishApplicationAgentMetadata(List appIds) {
        try {
            logger.log(Level.INFO,"----------------------- START OF PUBLISHING APPLICATION AGENT METADATA -----------------------");
            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
            // This criterion on APPLICATION_NAME and "ME Agent Server" applies to the
            // MeApplication base table, so it decides which applications' agents enter the whole
            // data object.
            Criteria excludeHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Server", 1);

            // All columns of every joined table are selected because each later lookup filters
            // this one in-memory data object instead of querying again.
            meApplicationAgentQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentQuery.setCriteria(excludeHostAgent);

            // The joins chain application to agent, agent to metadata, agent to dependency
            // mappings, and metadata to version rows.
            meApplicationAgentQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1));
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1));
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgent", "MeAplAgentDependenciesMapping", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1));
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1));
            // The result is sorted on the metadata ORDER column, and each JSON entry also carries
            // that value as "order".
            SortColumn metadataOrder = new SortColumn(Column.getColumn("MeApplicationAgentMetadata", "ORDER"), true);

            meApplicationAgentQuery.addSortColumn(metadataOrder);

            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            DataObject meApplicationAgentDo = persistence.get(meApplicationAgentQuery);
            // When the query returns nothing, no file is written and only the start and end log
            // lines appear.
            if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
                Criteria metadataIdsCriteria = null;
                // The IDs narrow only the agent rows walked below; the data object still holds
                // every agent, so dependency UUIDs of agents outside appIds can still be resolved.
                if (appIds != null &&appIds.size() >0) {
                    metadataIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), appIds.toArray(), 8);
                }
                Iterator meAgents = meApplicationAgentDo.getRows("MeApplicationAgent", metadataIdsCriteria);
                while (meAgents.hasNext()) {
                    Row meAgent = (Row) meAgents.next();
                    String agentName = (String) meAgent.get("APPLICATION_AGENT_NAME");
                    String agentUuid = (String) meAgent.get("APPLICATION_AGENT_UUID");
                    // A null agent name throws here at toUpperCase, which ends the whole run
                    // through the outer catch.
                    logger.log(Level.INFO,"-----------Application Agent Metadata for "+agentName.toUpperCase()+"-----------");
                    // The dependency-mapping rows for this agent are picked from the loaded data
                    // object by its APPLICATION_AGENT_ID.
                    Iterator meDependenciesIterator = meApplicationAgentDo.getRows("MeAplAgentDependenciesMapping", new Criteria(Column.getColumn("MeAplAgentDependenciesMapping", "APPLICATION_AGENT_ID"), (meAgent.get("APPLICATION_AGENT_ID")), 0));

                    // Keying by DEPENDENCIES_ORDER sorts dependencies in ascending order, and a
                    // repeated order keeps only the last UUID put. For example, orders 2, 1, 2 for
                    // A, B, C give [B, C].
                    TreeMap<Integer, String> dependencies = new TreeMap<Integer, String>();
                    while (meDependenciesIterator.hasNext()) {
                        Row dependenciesRow = (Row) meDependenciesIterator.next();
                        // Unboxing a null DEPENDENCIES_ORDER throws NullPointerException, which
                        // ends the run through the outer catch.
                        int order = (Integer) dependenciesRow.get("DEPENDENCIES_ORDER");
                        // DEPENDENCIES_APPLICATION_ID is matched against APPLICATION_AGENT_ID, so
                        // the dependency must be an agent row loaded by this query; it is recorded
                        // by UUID, not by name.
                        Row meAgentDependentRow = meApplicationAgentDo.getRow("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), dependenciesRow.get("DEPENDENCIES_APPLICATION_ID"), 0));
                        String agentUUID = (String) meAgentDependentRow.get("APPLICATION_AGENT_UUID");
                        dependencies.put(order, agentUUID);
                    }

                    // Copying the values in TreeMap key order yields the UUIDs sorted by
                    // dependency order.
                    ArrayList<String> depString = new ArrayList<String>();
                    for (Map.Entry<Integer, String> entry : dependencies.entrySet()) {
                        depString.add(entry.getValue());
                    }
                    Iterator iterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), (meAgent.get("APPLICATION_AGENT_ID")), 0));
                    // There is one array per supported OS; metadata rows with any other OS_TYPE
                    // are dropped by the switch below.
                    JSONArray windowsMetadataArray = new JSONArray();
                    JSONArray macMetadataArray = new JSONArray();
                    JSONArray linuxMetadataArray = new JSONArray();
                    while (iterator.hasNext()) {
                        Row agentMetadata = (Row) iterator.next();
                        // METADATA_ID links this metadata row to its version row.
                        Long meAgentId = (Long) agentMetadata.get("METADATA_ID");
                        String handlerClass = (String) agentMetadata.get("HANDLER_CLASS");
                        JSONObject customMetadataObject = null;

                        // HANDLER_CLASS must name a MeApplicationMetadataInterface implementation
                        // with a public no-argument constructor, and it is instantiated again for
                        // each metadata row. A loading or instantiation failure ends the run
                        // through the outer catch, so agents not yet written are skipped.
                        if (handlerClass != null) {
                            MeApplicationMetadataInterface meApplicationMetadataInterface = (MeApplicationMetadataInterface) Class.forName(handlerClass).newInstance();
                            customMetadataObject = meApplicationMetadataInterface.getCustomMetadataObject();
                            logger.log(Level.INFO, "Custom Metadata Info updated for " + agentName);
                        }

                        JSONObject metadataJson = new JSONObject();
                        Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), (meAgentId), 0);
                        Row rows = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteria);
                        // Without a version row, the entry lacks agent_url, agent_version and
                        // checksum_value.
                        if (rows != null) {
                            String publishUrl = (String) rows.get("PUBLISH_URL");
                            metadataJson.put("agent_url", publishUrl);
                            metadataJson.put("agent_version", rows.get("APPLICATION_VERSION"));
                            metadataJson.put("checksum_value", rows.get("APPLICATION_CHECKSUM"));
                        }
                        // The remaining keys copy metadata columns as stored; org.json leaves out
                        // any key whose value is null.
                        metadataJson.put("order", agentMetadata.get("ORDER"));
                        metadataJson.put("agent_register", agentMetadata.get("REGISTER_LIB"));
                        metadataJson.put("agent_notification", agentMetadata.get("NOTIFICATION_LIB"));
                        metadataJson.put("install_dir", agentMetadata.get("INSTALLATION_DIR"));
                        metadataJson.put("min_os_version", agentMetadata.get("MIN_OS_VERSION"));
                        metadataJson.put("system_architecture", agentMetadata.get("SYSTEM_ARCHITECTURE"));
                        metadataJson.put("application_tag", agentMetadata.get("APPLICATION_TAG_NAME"));
                        metadataJson.put("application_name", agentName);
                        metadataJson.put("application_uuid", agentUuid);

                        if (customMetadataObject != null) {
                            metadataJson.put("configuration", customMetadataObject);
                        }
                        String osType = (String) agentMetadata.get("OS_TYPE");

                        // A String switch throws NullPointerException on a null OS_TYPE, and
                        // matching is case-sensitive, so "Windows" matches no case and that entry
                        // is dropped.
                        switch (osType) {
                            case "windows":
                                windowsMetadataArray.put(metadataJson);
                                logger.log(Level.INFO, "Windows OS metadata added ");
                                break;
                            case "linux":
                                linuxMetadataArray.put(metadataJson);
                                logger.log(Level.INFO, "Linux OS metadata added ");
                                break;
                            case "mac":
                                macMetadataArray.put(metadataJson);
                                logger.log(Level.INFO, "MAC OS metadata added ");
                                break;
                        }

                    }

                    // For an agent named X, the path passed to getMetadataFilePath is X, then the
                    // separator, then X-metadata.json; the file is written even when all three OS
                    // arrays are empty.
                    String metadataFileName = agentName + "-metadata.json";
                    String filePath = MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(agentName+File.separator+ metadataFileName);
                    JSONObject metadataObjCollection = new JSONObject();
                    metadataObjCollection.put("windows", windowsMetadataArray);
                    metadataObjCollection.put("linux", linuxMetadataArray);
                    metadataObjCollection.put("mac", macMetadataArray);
                    // The published shape is {"agents": {"windows": [...], "linux": [...], "mac":
                    // [...]}, "dependencies": [...]}, and "dependencies" is left out when the
                    // agent has none.
                    JSONObject metadataPublishJSON = new JSONObject();
                    metadataPublishJSON.put("agents", metadataObjCollection);
                    if (!depString.isEmpty()) {
                        metadataPublishJSON.put("dependencies", depString);
                    }
                    // getBytes encodes the JSON text with the platform default charset.
                    MeAgentApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metadataPublishJSON.toString().getBytes());
                    activityLogger.log(Level.INFO, "Application Agent Metadata published : " + agentName);
                    logger.log(Level.INFO, "Metadata File published ");
                    logger.log(Level.INFO,"--------------------------------------------------------------------------------------------");
                }
            }
            logger.log(Level.INFO,"----------------------- END OF PUBLISHING APPLICATION AGENT METADATA -----------------------");
        } catch (Exception e) {
            // Any exception stops the run at that point; files already written stay in place, and
            // later agents are not written in this run.
            logger.log(Level.SEVERE, "Caught exception while publishing agent Metadata ", e);
        }
    }

    /**
     * API to publish server Provisioning metadata
     */
    public void publishServerProvisioningMeta(Long tenantID) {
        try {
            JSONObject serverProvision = new JSONObject();
            JSONArray metadata = new JSONArray();
            // The criteria on "-1" and on tenantID are combined with or, so rows of both kinds go
            // into this tenant's single file.
            Criteria criteria = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "TENANT_ID"), "-1", 0);
            Criteria tenantAppStore = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "TENANT_ID"), tenantID, 0);

            DataObject object = MEDynamicDBHandler.getInstance().getServerProvisioning(criteria.or(tenantAppStore));
            // With no matching rows, the file is still written with an empty metadata array.
            if (!object.isEmpty()) {
                Iterator meMappingIterator = object.getRows("MeServerProvisioningMetadata");
                while (meMappingIterator.hasNext()) {
                    JSONObject agentMetaData = new JSONObject();
                    Row meMappingRow = (Row) meMappingIterator.next();
                    String file_key = (String) meMappingRow.get("FILE_KEY");
                    String file_path = (String) meMappingRow.get("FILE_PATH");
                    // MODIFIED_TIME is written as its toString text; a null value throws, and the
                    // file is then not written.
                    String modified_time = (meMappingRow.get("MODIFIED_TIME").toString());

                    agentMetaData.put("file_key", file_key);
                    // The path is FILE_PATH, then the separator, then the name
                    // serverProvisioningFilePath gives for FILE_KEY. For example, "conf" and a key
                    // mapped to "a.json" give "conf/a.json" where the separator is "/".
                    agentMetaData.put("file_path", file_path + File.separator + MeAgentServerConstants.serverProvisioningFilePath.get(file_key));
                    agentMetaData.put("modified_time", modified_time);
                    metadata.put(agentMetaData);
                }
            }
            serverProvision.put("metadata", metadata);
            serverProvision.put("isHostServer", true);

            // The file goes to tenantID, then the separator, then meServerProvisioningFile,
            // resolved through getMetadataFilePath, so each tenant gets its own file.
            String filePath = MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(tenantID+File.separator+MeAgentServerConstants.meServerProvisioningFile);
            MeAgentApiFactoryProvider.getFileAccessAPI().writeFile(filePath, serverProvision.toString().getBytes());
        } catch (Exception e) {
            // The exception object is not passed to the logger, so only this message records the
            // failure.
            logger.log(Level.SEVERE, "Exception in writing server-provisioning.json file");
        }
    }

    /**
     * API to publish server Provisioning metadata for every tenant
     */
    public void publishServerProvisioningMetaForAllCustomers() {
        DataObject serverProvisioning = null;
        try {
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MeTenantDetails"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            serverProvisioning = persistence.get(selectQuery);
            if (serverProvisioning != null && !serverProvisioning.isEmpty()) {
                // Repeats the single-tenant logic for each MeTenantDetails row, writing one file
                // per tenant inside one try.
                Iterator meMappingIterator = serverProvisioning.getRows("MeTenantDetails");
                while (meMappingIterator.hasNext()) {
                    JSONObject serverProvision = new JSONObject();
                    Row TenantId = (Row) meMappingIterator.next();
                    Criteria criteria = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "TENANT_ID"), "-1", 0);
                    // ME_TENANT_ID is converted through its text, so an Integer 5 and a String "5"
                    // both become Long 5; non-numeric text throws NumberFormatException and stops
                    // the remaining tenants.
                    Criteria tenantAppStore = new Criteria(Column.getColumn("MeServerProvisioningMetadata", "TENANT_ID"), Long.valueOf(Long.parseLong(TenantId.get("ME_TENANT_ID").toString())), 0);
                    DataObject object = MEDynamicDBHandler.getInstance().getServerProvisioning(criteria.or(tenantAppStore));
                    JSONArray metadata = new JSONArray();
                    // A null or empty result still gives the tenant a file with an empty metadata
                    // array.
                    if (object != null && !object.isEmpty()) {
                        Iterator meServerIterator = object.getRows("MeServerProvisioningMetadata");
                        while (meServerIterator.hasNext()) {
                            JSONObject agentMetaData = new JSONObject();
                            Row meServerData = (Row) meServerIterator.next();

                            String file_key = (String) meServerData.get("FILE_KEY");
                            String file_path = (String) meServerData.get("FILE_PATH");
                            String modified_time = (meServerData.get("MODIFIED_TIME").toString());

                            agentMetaData.put("file_key", file_key);
                            agentMetaData.put("file_path", file_path + File.separator + MeAgentServerConstants.serverProvisioningFilePath.get(file_key));
                            agentMetaData.put("modified_time", modified_time);
                            metadata.put(agentMetaData);
                        }
                    }
                    serverProvision.put("metadata", metadata);
                    serverProvision.put("isHostServer", true);

                    // The path uses the raw ME_TENANT_ID value's string form rather than the
                    // parsed Long.
                    String filePath = MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(TenantId.get("ME_TENANT_ID") + File.separator + MeAgentServerConstants.meServerProvisioningFile);
                    MeAgentApiFactoryProvider.getFileAccessAPI().writeFile(filePath, serverProvision.toString().getBytes());
                }
            }
        } catch (Exception e) {
            // One failure ends the loop, so tenants after it get no file in this run.
            logger.log(Level.SEVERE, "Exception in writing server-provisioning.json file");
        }
    }

}
