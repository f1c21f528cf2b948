/*
 * Reads application-agent records from a static store (MEStaticDBHandler) and a dynamic store
 * (MEDynamicDBHandler) and turns them into JSON views or per-tenant store files. getInstance hands
 * out one lazily created shared handler, and callers use its methods in any order.
 * MeAgentDependenciesCheck builds a directed graph from dependency rows and runs a depth-first
 * search to report whether any cycle exists. publishTenantApplicationAgentStore goes from target
 * mappings to status rows to agent rows, merges one status object per agent, groups agents by
 * tenant and writes one store file per tenant. The lookup methods build a criteria on name or UUID
 * and pass the fetched rows to shared private converters that nest status, tenant targets,
 * metadata and versions into JSON.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.util.MEApplicationMetadata;
import com.calvodex.meagent.util.MEApplicationMetadataConfigParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no data between calls apart from the shared instance and its two loggers, so each method
 * reads the stores afresh on every call.
 */
public class MEAgentHandler {

    /**
     * Holds the instance that getInstance returns; it stays null until the first call.
     */
    private static MEAgentHandler meAgentHandler = null;

    /**
     * Receives start, end, search-result and failure messages for the operations below.
     */
    private final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
    /**
     * Gets one entry for each tenant whose application agent store file is written in
     * publishTenantApplicationAgentStore.
     */
    private final Logger activityLogger = Logger.getLogger("MeAgentActivityLogger");

    /**
     * Creates the handler on the first call and returns that same object on every later call.
     */
    public static MEAgentHandler getInstance() {
        if (meAgentHandler == null) {
            meAgentHandler = new MEAgentHandler();
        }
        return meAgentHandler;
    }

    /**
     * Drains the iterator and collects the named column's value from each row in row order,
     * keeping duplicates and nulls; an exhausted iterator yields an empty list. Because the
     * iterator is consumed, callers that still need to walk the same table fetch a second iterator
     * for that walk.
     */
    private static List getColumnValuesAsList(Iterator itr, String columnName) {
        List list = new ArrayList();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Object key = row.get(columnName);
            list.add(key);
        }
        return list;
    }

    /**
     * Returns true when the dependency mappings form a cycle and false otherwise. Each row is an
     * edge from APPLICATION_AGENT_ID to DEPENDENCIES_APPLICATION_ID. Example: rows 1→2, 2→3, 3→1
     * give true, while rows 1→2, 1→3, 2→3 give false. A DataAccessException from the fetch is
     * passed on to the caller.
     */
    public boolean MeAgentDependenciesCheck() throws DataAccessException {
        DataObject dependencyDO = MEStaticDBHandler.getInstance().getAllDependencies();
        logger.log(Level.INFO, " Inside MeAgentDependenciesCheck method");
        if (dependencyDO != null && !dependencyDO.isEmpty()) {
            Iterator dependencyRows = dependencyDO.getRows("MeAplAgentDependenciesMapping");
            // Adjacency lists keyed by the depending agent id; an id that appears only as a
            // dependency gets no key, and isCyclicUtil treats it as having no outgoing edges.
            Map<Long, ArrayList<Long>> graph = new HashMap<>();
            while (dependencyRows.hasNext()) {
                Row row = (Row) dependencyRows.next();
                Long appId = (Long) row.get("APPLICATION_AGENT_ID");
                Long depAppId = (Long) row.get("DEPENDENCIES_APPLICATION_ID");
                // The first edge for an id creates its list and later edges append to it; a
                // repeated row adds a repeated edge, which the search handles because a finished
                // node is answered from visited.
                if (graph.containsKey(appId)) {
                    ArrayList<Long> neighbour = graph.get(appId);
                    neighbour.add(depAppId);
                } else {
                    ArrayList<Long> neighbour = new ArrayList<>();
                    neighbour.add(depAppId);
                    graph.put(appId, neighbour);
                }
            }

            // Only the graph built from the rows is searched, so the answer reflects the mapping
            // table at the moment of the fetch.
            return isCyclic(graph);
        }
        // A null or empty dependency set means there are no edges, so no cycle is reported.
        return false;
    }

    /**
     * Depth-first search from v. recStack holds the nodes on the current path and visited holds
     * every node whose search has started. Reaching a node that is still on the path means an edge
     * leads back into the path, which closes a cycle.
     */
    private Boolean isCyclicUtil(Long v, Map<Long, ArrayList<Long>> graph, Set<Long> visited, Set<Long> recStack) {
        // This test must come before the visited test, because every node on the path is also in
        // visited; in the other order a back edge would return false and no cycle would ever be
        // found.
        if (recStack.contains(v)) {
            return true;
        }

        // A node that is visited but no longer on the path was fully explored without finding a
        // cycle, so exploring it again cannot find one either.
        if (visited.contains(v)) {
            return false;
        }
        // Marking before recursing lets a self-loop be caught: for an edge 5→5, the recursive call
        // finds 5 in recStack and returns true.
        visited.add(v);
        recStack.add(v);

        // Null for ids that never appear as APPLICATION_AGENT_ID, which are leaves of the graph.
        List<Long> it = graph.get(v);
        if (it != null) {
            for (Long l : it) {
                // The first cycle found ends the whole search at once; the nodes still in recStack
                // are not removed, because the sets are thrown away once the search returns.
                if (isCyclicUtil(l, graph, visited, recStack)) {
                    return true;
                }
            }
        }
        // Taking v off the path on the way back keeps a second route into v from looking like a
        // cycle. Example: with edges 1→2, 1→3 and 3→2, node 2 finishes under 1, and reaching it
        // again through 3 returns false through visited.
        recStack.remove(v);
        return false;
    }

    /**
     * Returns true if there is a cycle in given Directed Graph.
     *
     * @param graph
     * @return
     */
    private Boolean isCyclic(Map<Long, ArrayList<Long>> graph) {
        // Both sets are shared by every root, so each node is explored at most once and the total
        // work grows with the number of nodes plus edges.
        Set<Long> visited = new HashSet<>();
        Set<Long> recStack = new HashSet<>();
        // A search starts from each key not yet reached, so disconnected parts of the graph are
        // checked too; nodes without a key are only reached as neighbours.
        for (Map.Entry<Long, ArrayList<Long>> entry : graph.entrySet()) {
            Long u = entry.getKey();
            if (!visited.contains(u)) {
                if (isCyclicUtil(u, graph, visited, recStack)) {
                    logger.log(Level.INFO, "isCyclic: True");
                    return true;
                }
            }
        }
        logger.log(Level.INFO, "isCyclic: False");
        return false;
    }

    /**
     * Publishes for every tenant by passing null, which leaves the tenant criteria unset.
     */
    public void publishTenantApplicationAgentStore() {
        publishTenantApplicationAgentStore(null);
    }

    /**
     * Writes each tenant's store file from the current mappings. It collects status ids from the
     * target mappings, loads those status rows and then the matching agent rows, merges one JSON
     * status object per agent, and records which tenants map to each agent. Every exception is
     * caught and logged at SEVERE, so a failure part way through keeps the files already written
     * and skips the remaining tenants.
     */
    public void publishTenantApplicationAgentStore(List<Long> meTenantId) {
        try {
            logger.log(Level.INFO, "----------------------- START OF PUBLISHING APPLICATION AGENT STORE -----------------------");
            Criteria meTenantIdCriteria = null;
            // A null or empty list leaves the criteria null, so an empty list publishes exactly as
            // the no-argument call does.
            if (meTenantId != null && meTenantId.size() > 0) {
                // The tenant criteria is on MeApplicationAgentTargetMapping.ME_TENANT_ID; it
                // filters the mapping fetch here and is reused to filter each status row's
                // mappings further down.
                meTenantIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "ME_TENANT_ID"), meTenantId.toArray(), 8);
            }
            DataObject meAgentMappingDo = MEDynamicDBHandler.getInstance().getMeTargetMapping(meTenantIdCriteria);
            if (meAgentMappingDo != null && !meAgentMappingDo.isEmpty()) {
                // The status ids of all fetched mapping rows become the filter for the status
                // query; an id that repeats across tenants is repeated in the list as well.
                List sourceIds = this.getColumnValuesAsList(meAgentMappingDo.getRows("MeApplicationAgentTargetMapping"), "ME_APPLICATION_AGENT_STATUS_ID");
                // The id array becomes the value of the status-table criteria, so only status rows
                // referenced by the fetched mappings are loaded.
                Criteria statusIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentStatus", "ME_APPLICATION_AGENT_STATUS_ID"), sourceIds.toArray(), 8);

                // This DataObject is read later for its MeApplicationAgentTargetMapping rows as
                // well, so tenant grouping depends on that table being returned with the status
                // rows.
                DataObject meAgentStatusMapping = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(statusIdCriteria);
                if (meAgentStatusMapping != null && !meAgentStatusMapping.isEmpty()) {
                    // The agent ids found on the status rows drive the static agent query, so
                    // agents with no status row never appear in any file.
                    List applicationAgentIds = this.getColumnValuesAsList(meAgentStatusMapping.getRows("MeApplicationAgentStatus"), "APPLICATION_AGENT_ID");
                    Criteria applicationAgentIdListCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), applicationAgentIds.toArray(), 8);

                    // The condition compares APPLICATION_NAME with "ME Agent Server" and is joined
                    // to the id list through and, so an agent row must satisfy both to be
                    // returned.
                    Criteria applicationAgentExcludeCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Server", 1);
                    // The result carries the agent rows together with their metadata and version
                    // rows, which the loop below looks up by id.
                    DataObject meAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(applicationAgentIdListCriteria.and(applicationAgentExcludeCriteria));

                    // The status iterator is taken here but only walked when agent rows came back;
                    // with no agent rows, both maps stay empty and no file is written.
                    Iterator meApplicationAgentStatusIterator = (Iterator) meAgentStatusMapping.getRows("MeApplicationAgentStatus");
                    // Maps tenant id to the set of agent ids to list in its file; the set keeps an
                    // agent that reaches a tenant through two status rows from being listed twice.
                    Map<Long, Set<Long>> tenantIdAgentList = new HashMap<>();
                    // Maps agent id to one merged status object; the same object is placed in
                    // every tenant file that lists the agent.
                    Map<Long, JSONObject> agentIdStatusObj = new HashMap<>();

                    if (meAgentDo != null && !meAgentDo.isEmpty()) {

                        while (meApplicationAgentStatusIterator.hasNext()) {

                            Row meStatusRow = (Row) meApplicationAgentStatusIterator.next();

                            // A status row whose agent was not returned by the agent query is
                            // skipped, so it adds neither a status object nor any tenant mapping.
                            Row meAgentRow = (Row) meAgentDo.getRow("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meStatusRow.get("APPLICATION_AGENT_ID"), 0));
                            if (meAgentRow == null) {
                                continue;
                            }
                            // Gathers every metadata row of this agent so the newest version
                            // across all of them can be found.
                            Iterator meMetadataRows = (Iterator) meAgentDo.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAgentRow.get("APPLICATION_AGENT_ID"), 0));
                            // Starts at 0 so the loop keeps the largest PUBLISHED_TIME among the
                            // version rows; an agent with no version rows keeps 0. getRow yields a
                            // single version row for each metadata row.
                            Long versionUpdatedTime = 0L;
                            while (meMetadataRows.hasNext()) {
                                Row meMetadataRow = (Row) meMetadataRows.next();
                                Row meVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meMetadataRow.get("METADATA_ID"), 0));
                                if (meVersionRow != null) {
                                    Long versionUpdatedTimeFromDB = (Long) meVersionRow.get("PUBLISHED_TIME");
                                    // Example: version rows with published times 1500 and 1700
                                    // leave 1700. A null PUBLISHED_TIME fails on unboxing here,
                                    // and the outer catch then ends the publish.
                                    if (versionUpdatedTime <= versionUpdatedTimeFromDB) {
                                        versionUpdatedTime = versionUpdatedTimeFromDB;
                                    }
                                }
                            }
                            String agentUUID = (String) meAgentRow.get("APPLICATION_AGENT_UUID");
                            String agentName = (String) meAgentRow.get("APPLICATION_AGENT_NAME");
                            Long agentId = (Long) meAgentRow.get("APPLICATION_AGENT_ID");
                            // Built from the agent name; an agent named foo gives
                            // foo-metadata.json, published under publishedUrl, then foo, then that
                            // file, joined with the platform file separator.
                            String metadataFileName = meAgentRow.get("APPLICATION_AGENT_NAME") + "-metadata.json";
                            String filePublishPath = MeAgentServerConstants.getInstance().publishedUrl + File.separator + agentName + File.separator + metadataFileName;
                            // STATUS is read as an Integer and UPDATED_TIME as a Long; a null
                            // UPDATED_TIME makes the comparison below throw, which ends the
                            // publish through the outer catch.
                            Integer status = (Integer) meStatusRow.get("STATUS");
                            Long mappingUpdatedTime = (Long) meStatusRow.get("UPDATED_TIME");
                            Long updatedTime;

                            // Takes the later of the status row's UPDATED_TIME and the newest
                            // version time. Example: UPDATED_TIME 5000 and version time 7000 give
                            // 7000; on a tie the status row's value is used, which is the same
                            // number.
                            if (mappingUpdatedTime >= versionUpdatedTime) {
                                updatedTime = mappingUpdatedTime;
                            } else {
                                updatedTime = versionUpdatedTime;
                            }

                            // An agent can have several status rows, for instance one for each
                            // group of tenants. The merge raises published_time to the later value
                            // and status to the larger number, while name, UUID and file path stay
                            // as set from the first row seen.
                            if (agentIdStatusObj.containsKey(agentId)) {
                                JSONObject prevStatusObj = agentIdStatusObj.get(agentId);
                                // The values are stored as strings, so they are parsed back before
                                // comparing; a value that is not numeric would throw and end the
                                // publish.
                                Long prevUpdateTime = Long.valueOf(prevStatusObj.getString("published_time"));
                                // Both sides are in the divided unit, since every stored value was
                                // divided by 1000 before storing. Integer division truncates, so
                                // 7999 becomes 7.
                                if (prevUpdateTime <= (updatedTime / 1000L)) {
                                    prevStatusObj.put("published_time", String.valueOf((updatedTime / 1000L)));
                                }
                                int prevStatus = Integer.parseInt(prevStatusObj.getString("status"));
                                if (prevStatus <= status) {
                                    prevStatusObj.put("status", String.valueOf(status));
                                }
                                agentIdStatusObj.put(agentId, prevStatusObj);
                            } else {
                                // The first status row for an agent fills all five fields that
                                // appear in the tenant files.
                                JSONObject statusObj = new JSONObject();
                                statusObj.put("published_time", String.valueOf((updatedTime / 1000L)));
                                statusObj.put("application_name", agentName);
                                statusObj.put("application_uuid", agentUUID);
                                statusObj.put("status", String.valueOf(status));
                                statusObj.put("meta_file_path", filePublishPath);
                                agentIdStatusObj.put(agentId, statusObj);
                            }
                            
                            // Selects the target mappings that belong to this particular status
                            // row, so each tenant is linked only to the agents it is mapped to.
                            Criteria applicationAgentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"), meStatusRow.get("ME_APPLICATION_AGENT_STATUS_ID"), 0);
                            Criteria targetPublishCriteria = applicationAgentIdCriteria;
                            // When tenant ids were given, mappings of other tenants are dropped as
                            // well, so only the requested tenants get a file.
                            if (meTenantIdCriteria != null) {
                                targetPublishCriteria = applicationAgentIdCriteria.and(meTenantIdCriteria);
                            }
                            // The mapping rows are read from the status DataObject, not from
                            // meAgentMappingDo, and filtered in memory without another query.
                            Iterator targetMapping = (Iterator) meAgentStatusMapping.getRows("MeApplicationAgentTargetMapping", targetPublishCriteria);
                            while (targetMapping.hasNext()) {
                                Row targetMappingRow = (Row) targetMapping.next();
                                Long tenantId = (Long) targetMappingRow.get("ME_TENANT_ID");
                                // Adds the agent to the tenant's set, creating the set on the
                                // tenant's first mapping; an agent already in the set is not added
                                // again.
                                if (tenantIdAgentList.containsKey(tenantId)) {
                                    Set<Long> tenantIdAgentSet = tenantIdAgentList.get(tenantId);
                                    tenantIdAgentSet.add(agentId);
                                    tenantIdAgentList.put(tenantId, tenantIdAgentSet);
                                } else {
                                    Set<Long> tenantIdAgentSet = new HashSet<>();
                                    tenantIdAgentSet.add(agentId);
                                    tenantIdAgentList.put(tenantId, tenantIdAgentSet);
                                }
                            }
                        }
                    }
                    // Only tenants with at least one mapped agent get a file; each tenant is
                    // handled once, in the map's iteration order.
                    if (!tenantIdAgentList.isEmpty()) {
                        for (Map.Entry<Long, Set<Long>> obj : tenantIdAgentList.entrySet()) {
                            // The path is resolved by the provisioning API from the tenant id, the
                            // platform separator and the shared store file name.
                            String mefwStatusFilePath = MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(obj.getKey() + File.separator + MeAgentServerConstants.meFwAgentMetaFile);
                            JSONArray agentStatusObjArray = new JSONArray();
                            // Each element is the merged object for that agent, so every tenant
                            // file carries the latest published_time and highest status across all
                            // of the agent's status rows.
                            for (Long agentId : obj.getValue()) {
                                agentStatusObjArray.put(agentIdStatusObj.get(agentId));
                            }
                            // The file's content is a single object whose ApplicationAgentStore
                            // key holds the array of agent status objects.
                            JSONObject agentStore = new JSONObject();
                            agentStore.put("ApplicationAgentStore", agentStatusObjArray);
                            // The JSON text is turned into bytes with the platform default charset
                            // before the file access API writes it.
                            MeAgentApiFactoryProvider.getFileAccessAPI().writeFile(mefwStatusFilePath, agentStore.toString().getBytes());
                            // Runs only after the write returned, recording an appagentstore
                            // provisioning entry for the tenant before its server provisioning
                            // metadata is published.
                            MEDynamicDBHandler.getInstance().addOrUpdateServerProvisioning(obj.getKey().longValue(), "appagentstore");
                            MEMetadataHandler.getInstance().publishServerProvisioningMeta(obj.getKey());
                            // An exception from the write, the record or the publish skips this
                            // log and every later tenant, because the loop sits inside the single
                            // try block.
                            activityLogger.log(Level.INFO, "Application agent store for tenant ID : " + obj.getKey());
                            logger.log(Level.INFO, " Application agent store generated for tenant ID : " + obj.getKey());
                        }
                    }
                }
                // Logged only when target mappings were found; a run with no mappings logs the
                // start message alone.
                logger.log(Level.INFO, "----------------------- END OF PUBLISHING APPLICATION AGENT STORE -----------------------");
            }
        } catch (Exception e) {
            // Only the exception's text is logged, with no stack trace, and nothing is passed on
            // to the caller.
            logger.log(Level.SEVERE, "publishTenantApplicationAgentStore(): Caught exception while generating application agent store: " + e);
        }
    }

    /**
     * Get all Application Agent for the agent criteria with the tenant mapping at the tenant criteria
     *
     * @param agentCriteria
     * @param targetCriteria
     * @return
     */
    public JSONArray getMeApplicationAgents(Criteria agentCriteria, Criteria targetCriteria) {
        // Builds one JSON object per agent row with id and name, STATUS and UPDATED_TIME from one
        // status row, a TARGET array of tenant reference ids with their published times, and
        // METADATA holding nested VERSION arrays. A null criteria is passed on as null to the
        // handlers. The result is an empty array when no agent rows match or a DataAccessException
        // occurs.
        logger.log(Level.FINE, "Inside getMeApplicationAgents method ");
        JSONArray meApplicationAgentArray = new JSONArray();
        try {
            logger.log(Level.FINE, "getMeApplicationAgents() for " + agentCriteria + " " + targetCriteria);
            DataObject dataObject = null;
            DataObject targetDataObject = null;
            // Both branches give the handler the same value, null in the else branch; the branch
            // only chooses the log message.
            if (agentCriteria != null) {
                logger.log(Level.FINE, "Agent criteria: {0} ", agentCriteria);
                dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(agentCriteria);
            } else {
                logger.log(Level.FINE, "Agent criteria is null ");
                dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(null);
            }
            // The status fetch is separate from the agent fetch, so the target criteria narrows
            // only status and tenant data, never the list of agents.
            if (targetCriteria != null) {
                logger.log(Level.FINE, "ME Tenant ID criteria: {0} ", targetCriteria);
                targetDataObject = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(targetCriteria);
            } else {
                logger.log(Level.FINE, "ME Tenant ID criteria is null");
                targetDataObject = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(null);
            }
            // With no agent rows the empty array created above is returned, never null.
            if (dataObject != null && !dataObject.isEmpty()) {
                meApplicationAgentArray = new JSONArray();
                Iterator meAppAgents = dataObject.getRows("MeApplicationAgent");
                while (meAppAgents.hasNext()) {
                    JSONObject meAgentObj = new JSONObject();
                    Row meAppAgent = (Row) meAppAgents.next();
                    meAgentObj.put("APPLICATION_AGENT_ID", meAppAgent.get("APPLICATION_AGENT_ID"));
                    meAgentObj.put("APPLICATION_AGENT_NAME", meAppAgent.get("APPLICATION_AGENT_NAME"));
                    // Defaults used when no status row exists: STATUS 0, UPDATED_TIME -1 and an
                    // empty TARGET, so every agent object carries all five keys.
                    Integer status = 0;
                    Long updatedTime = -1L;
                    JSONArray targetArray = new JSONArray();
                    if (targetDataObject != null && !targetDataObject.isEmpty()) {
                        // getRow yields a single status row even when an agent has several;
                        // getMeApplicationAgentsTenants walks all of them instead.
                        Row agentStatusRow = (Row) targetDataObject.getRow("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));
                        if (agentStatusRow != null) {
                            status = (Integer) agentStatusRow.get("STATUS");
                            updatedTime = (Long) agentStatusRow.get("UPDATED_TIME");
                            Iterator targetMappingRow = (Iterator) targetDataObject.getRows("MeApplicationAgentTargetMapping", new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"), agentStatusRow.get("ME_APPLICATION_AGENT_STATUS_ID"), 0));
                            if (targetMappingRow != null) {
                                while (targetMappingRow.hasNext()) {
                                    JSONObject meTargetObj = new JSONObject();
                                    Row targetRow = (Row) targetMappingRow.next();
                                    // Tenant details come from the same status DataObject, matched
                                    // on ME_TENANT_ID, so TENANT_REF_ID depends on MeTenantDetails
                                    // rows being returned with the status rows.
                                    Row targetDetailsRow = targetDataObject.getRow("MeTenantDetails", new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), targetRow.get("ME_TENANT_ID"), 0));
                                    meTargetObj.put("TENANT_REF_ID", targetDetailsRow.get("TENANT_REF_ID"));
                                    meTargetObj.put("PUBLISHED_TIME", targetRow.get("PUBLISHED_TIME"));
                                    targetArray.put(meTargetObj);
                                }
                            }
                        }
                    }
                    meAgentObj.put("STATUS", status);
                    meAgentObj.put("UPDATED_TIME", updatedTime);
                    meAgentObj.put("TARGET", targetArray);
                    // Metadata comes from the static agent DataObject by agent id, and each
                    // metadata row's versions by METADATA_ID, giving agent, then metadata, then
                    // version nesting.
                    Iterator metadataRows = dataObject.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));

                    JSONArray metadataArray = new JSONArray();
                    while (metadataRows.hasNext()) {
                        Row metadataRow = (Row) metadataRows.next();
                        JSONObject metadataObj = new JSONObject();
                        metadataObj.put("METADATA_ID", metadataRow.get("METADATA_ID"));
                        metadataObj.put("APPLICATION_TAG_NAME", metadataRow.get("APPLICATION_TAG_NAME"));

                        JSONArray versionArray = new JSONArray();

                        Iterator versionRows = dataObject.getRows("MeApplicationAgentVersion", new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataRow.get("METADATA_ID"), 0));

                        while (versionRows.hasNext()) {
                            Row versionRow = (Row) versionRows.next();
                            JSONObject versionObj = new JSONObject();
                            versionObj.put("VERSION_ID", versionRow.get("VERSION_ID"));
                            versionObj.put("APPLICATION_VERSION", versionRow.get("APPLICATION_VERSION"));
                            versionObj.put("PUBLISH_URL", versionRow.get("PUBLISH_URL"));
                            versionArray.put(versionObj);
                        }
                        metadataObj.put("VERSION", versionArray);
                        metadataArray.put(metadataObj);
                    }
                    meAgentObj.put("METADATA", metadataArray);
                    meApplicationAgentArray.put(meAgentObj);
                }
            }

            logger.log(Level.FINE, "End of getMeApplicationAgents method ");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgents(): Caught exception while fetching MeApplicationAgents: " + e);
        }
        return meApplicationAgentArray;
    }

    /**
     * Get all Application Agent for the agent criteria with the tenant mapping at the tenant criteria
     *
     * @param agentCriteria
     * @param targetCriteria
     * @return
     */
    public JSONArray getMeApplicationAgentsTenants(Criteria agentCriteria, Criteria targetCriteria) {
        // Same shape as getMeApplicationAgents, but walks every status row of the agent and writes
        // STATUS into each TARGET entry instead of at agent level. When the status DataObject is
        // null or empty, the TARGET and UPDATED_TIME keys are left out rather than defaulted.
        logger.log(Level.FINE, "Inside getMeApplicationAgents method ");
        JSONArray meApplicationAgentArray = new JSONArray();
        try {
            logger.log(Level.FINE, "getMeApplicationAgents() for " + agentCriteria + " " + targetCriteria);
            DataObject dataObject = null;
            DataObject targetDataObject = null;
            if (agentCriteria != null) {
                logger.log(Level.FINE, "Agent criteria: {0} ", agentCriteria);
                dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(agentCriteria);
            } else {
                logger.log(Level.FINE, "Agent criteria is null ");
                dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(null);
            }
            if (targetCriteria != null) {
                logger.log(Level.FINE, "ME Tenant ID criteria: {0} ", targetCriteria);
                targetDataObject = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(targetCriteria);
            } else {
                logger.log(Level.FINE, "ME Tenant ID criteria is null");
                targetDataObject = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(null);
            }
            if (dataObject != null && !dataObject.isEmpty()) {
                meApplicationAgentArray = new JSONArray();
                Iterator meAppAgents = dataObject.getRows("MeApplicationAgent");
                while (meAppAgents.hasNext()) {
                    JSONObject meAgentObj = new JSONObject();
                    Row meAppAgent = (Row) meAppAgents.next();
                    meAgentObj.put("APPLICATION_AGENT_ID", meAppAgent.get("APPLICATION_AGENT_ID"));
                    meAgentObj.put("APPLICATION_AGENT_NAME", meAppAgent.get("APPLICATION_AGENT_NAME"));
                    if (targetDataObject != null && !targetDataObject.isEmpty()) {
                        // All status rows of this agent are walked, so tenants mapped through
                        // different status rows all end up in one TARGET array.
                        Iterator agentStatusIterator = (Iterator) targetDataObject.getRows("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));
                        JSONArray targetArray = new JSONArray();
                        while (agentStatusIterator.hasNext()) {
                            Row agentStatusRow = (Row) agentStatusIterator.next();
                            Integer status = (Integer) agentStatusRow.get("STATUS");
                            Long updateTime = (Long) agentStatusRow.get("UPDATED_TIME");
                            Iterator targetMappingRow = (Iterator) targetDataObject.getRows("MeApplicationAgentTargetMapping", new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"), agentStatusRow.get("ME_APPLICATION_AGENT_STATUS_ID"), 0));
                            // Set on every status row, so the value from the last row walked is
                            // the one that remains.
                            meAgentObj.put("UPDATED_TIME", updateTime);
                            if (targetMappingRow != null) {
                                while (targetMappingRow.hasNext()) {
                                    JSONObject meTargetObj = new JSONObject();
                                    Row targetRow = (Row) targetMappingRow.next();
                                    Row targetDetailsRow = targetDataObject.getRow("MeTenantDetails", new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), targetRow.get("ME_TENANT_ID"), 0));
                                    meTargetObj.put("TENANT_REF_ID", targetDetailsRow.get("TENANT_REF_ID"));
                                    meTargetObj.put("PUBLISHED_TIME", targetRow.get("PUBLISHED_TIME"));
                                    // Each target carries the status of the status row it was
                                    // mapped through, because tenants of one agent can sit on
                                    // different status rows.
                                    meTargetObj.put("STATUS", status);
                                    targetArray.put(meTargetObj);
                                }
                            }
                        }
                        // Set only inside the non-empty branch, so callers must allow a missing
                        // TARGET key.
                        meAgentObj.put("TARGET", targetArray);
                    }
                    // Metadata and versions are nested exactly as in getMeApplicationAgents,
                    // independent of the status data.
                    Iterator metadataRows = dataObject.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));

                    JSONArray metadataArray = new JSONArray();
                    while (metadataRows.hasNext()) {
                        Row metadataRow = (Row) metadataRows.next();
                        JSONObject metadataObj = new JSONObject();
                        metadataObj.put("METADATA_ID", metadataRow.get("METADATA_ID"));
                        metadataObj.put("APPLICATION_TAG_NAME", metadataRow.get("APPLICATION_TAG_NAME"));

                        JSONArray versionArray = new JSONArray();

                        Iterator versionRows = dataObject.getRows("MeApplicationAgentVersion", new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataRow.get("METADATA_ID"), 0));

                        while (versionRows.hasNext()) {
                            Row versionRow = (Row) versionRows.next();
                            JSONObject versionObj = new JSONObject();
                            versionObj.put("VERSION_ID", versionRow.get("VERSION_ID"));
                            versionObj.put("APPLICATION_VERSION", versionRow.get("APPLICATION_VERSION"));
                            versionObj.put("PUBLISH_URL", versionRow.get("PUBLISH_URL"));
                            versionArray.put(versionObj);
                        }
                        metadataObj.put("VERSION", versionArray);
                        metadataArray.put(metadataObj);
                    }
                    meAgentObj.put("METADATA", metadataArray);
                    meApplicationAgentArray.put(meAgentObj);
                }
            }

            logger.log(Level.FINE, "End of getMeApplicationAgents method ");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgents(): Caught exception while fetching MeApplicationAgents: " + e);
        }
        return meApplicationAgentArray;
    }

    /**
     * Get all tenant available in the table
     *
     * @return
     */
    public JSONArray getAllTenantDetails() {
        // Starts as null, so the method returns null both when no tenant rows exist and when a
        // DataAccessException occurs, not an empty array.
        JSONArray meTenantArray = null;
        try {
            // A null criteria is passed, asking the handler for every tenant row.
            DataObject meDataObject = MEDynamicDBHandler.getInstance().getTenantDetails(null);
            if (meDataObject != null && !meDataObject.isEmpty()) {
                meTenantArray = new JSONArray();
                Iterator meTenantDetails = meDataObject.getRows("MeTenantDetails");
                while (meTenantDetails.hasNext()) {
                    Row tenantRow = (Row) meTenantDetails.next();
                    JSONObject tenantObj = new JSONObject();
                    // Each tenant object holds the internal id, the reference id, the type and the
                    // name.
                    tenantObj.put("ME_TENANT_ID", tenantRow.get("ME_TENANT_ID"));
                    tenantObj.put("TENANT_REF_ID", tenantRow.get("TENANT_REF_ID"));
                    tenantObj.put("TENANT_TYPE", tenantRow.get("TENANT_TYPE"));
                    tenantObj.put("TENANT_NAME", tenantRow.get("TENANT_NAME"));
                    tenantObj.put("TENANT_TYPE", tenantRow.get("TENANT_TYPE"));
                    meTenantArray.put(tenantObj);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getAllTenantDetails(): Caught exception while getAllTenantDetails: " + e);
        }
        return meTenantArray;
    }

    /**
     * Convert the data object to Application detail JSON array
     *
     * @param dataObject
     * @return
     * @throws DataAccessException
     */
    private JSONArray getMeApplicationArrayFromDataObject(DataObject dataObject) throws DataAccessException {
        // Converts agent rows to JSON, returning null for a null or empty DataObject. STATUS,
        // UPDATED_TIME and TARGET come from one status row per agent and are added only when such
        // a row exists, so agents without status have just id, name and METADATA.
        JSONArray meApplicationAgentArray = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            meApplicationAgentArray = new JSONArray();
            // This iterator drives the main loop; a second one is fetched below because
            // getColumnValuesAsList consumes the iterator it receives.
            Iterator meAppAgents = dataObject.getRows("MeApplicationAgent");

            List applicationAgentIds = this.getColumnValuesAsList(dataObject.getRows("MeApplicationAgent"), "APPLICATION_AGENT_ID");
            // One query loads the status rows of all agents in the DataObject, and each agent's
            // row is then picked out in memory rather than queried one by one.
            DataObject targetDataObject = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), applicationAgentIds.toArray(), 8));
            while (meAppAgents.hasNext()) {
                JSONObject meAgentObj = new JSONObject();
                Row meAppAgent = (Row) meAppAgents.next();
                meAgentObj.put("APPLICATION_AGENT_ID", meAppAgent.get("APPLICATION_AGENT_ID"));
                meAgentObj.put("APPLICATION_AGENT_NAME", meAppAgent.get("APPLICATION_AGENT_NAME"));
                if (targetDataObject != null && !targetDataObject.isEmpty()) {
                    // getRow takes a single status row per agent, the same choice as in
                    // getMeApplicationAgents.
                    Row agentStatusRow = (Row) targetDataObject.getRow("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));
                    if (agentStatusRow != null) {
                        Integer status = (Integer) agentStatusRow.get("STATUS");
                        Long updateTime = (Long) agentStatusRow.get("UPDATED_TIME");
                        Iterator targetMappingRow = (Iterator) targetDataObject.getRows("MeApplicationAgentTargetMapping", new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"), agentStatusRow.get("ME_APPLICATION_AGENT_STATUS_ID"), 0));
                        meAgentObj.put("STATUS", status);
                        meAgentObj.put("UPDATED_TIME", updateTime);
                        JSONArray targetArray = new JSONArray();
                        if (targetMappingRow != null) {
                            while (targetMappingRow.hasNext()) {
                                JSONObject meTargetObj = new JSONObject();
                                Row targetRow = (Row) targetMappingRow.next();
                                // The tenant row is looked up in the status DataObject by
                                // ME_TENANT_ID to supply TENANT_REF_ID.
                                Row targetDetailsRow = targetDataObject.getRow("MeTenantDetails", new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), targetRow.get("ME_TENANT_ID"), 0));
                                meTargetObj.put("TENANT_REF_ID", targetDetailsRow.get("TENANT_REF_ID"));
                                meTargetObj.put("PUBLISHED_TIME", targetRow.get("PUBLISHED_TIME"));
                                targetArray.put(meTargetObj);
                            }
                        }
                        meAgentObj.put("TARGET", targetArray);
                    }
                }

                // Metadata and versions come from the DataObject passed in, so its fetch must have
                // returned those tables for METADATA to be filled.
                Iterator metadataRows = dataObject.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));

                JSONArray metadataArray = new JSONArray();
                while (metadataRows.hasNext()) {
                    Row metadataRow = (Row) metadataRows.next();
                    JSONObject metadataObj = new JSONObject();
                    metadataObj.put("METADATA_ID", metadataRow.get("METADATA_ID"));
                    metadataObj.put("APPLICATION_TAG_NAME", metadataRow.get("APPLICATION_TAG_NAME"));

                    JSONArray versionArray = new JSONArray();

                    Iterator versionRows = dataObject.getRows("MeApplicationAgentVersion", new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataRow.get("METADATA_ID"), 0));

                    while (versionRows.hasNext()) {
                        Row versionRow = (Row) versionRows.next();
                        JSONObject versionObj = new JSONObject();
                        versionObj.put("VERSION_ID", versionRow.get("VERSION_ID"));
                        versionObj.put("APPLICATION_VERSION", versionRow.get("APPLICATION_VERSION"));
                        versionObj.put("PUBLISH_URL", versionRow.get("PUBLISH_URL"));
                        versionArray.put(versionObj);
                    }
                    metadataObj.put("VERSION", versionArray);
                    metadataArray.put(metadataObj);
                }
                meAgentObj.put("METADATA", metadataArray);
                meApplicationAgentArray.put(meAgentObj);
            }
        }
        return meApplicationAgentArray;
    }

    /**
     * Convert the data object to Application detail JSON array
     *
     * @param dataObject
     * @return
     * @throws DataAccessException
     */
    private JSONArray getMEApplicationAgentTenantsFromDO(DataObject dataObject) throws DataAccessException {
        // Like getMeApplicationArrayFromDataObject, but walks every status row of an agent and
        // puts STATUS on each TARGET entry; UPDATED_TIME is that of the last status row walked,
        // and there is no agent-level STATUS.
        JSONArray meApplicationAgentArray = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            meApplicationAgentArray = new JSONArray();
            Iterator meAppAgents = dataObject.getRows("MeApplicationAgent");
            List applicationAgentIds = this.getColumnValuesAsList(dataObject.getRows("MeApplicationAgent"), "APPLICATION_AGENT_ID");
            // Status rows for all agents in the DataObject are loaded in one query and filtered in
            // memory per agent.
            DataObject targetDataObject = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), applicationAgentIds.toArray(), 8));
            while (meAppAgents.hasNext()) {
                JSONObject meAgentObj = new JSONObject();
                Row meAppAgent = (Row) meAppAgents.next();
                meAgentObj.put("APPLICATION_AGENT_ID", meAppAgent.get("APPLICATION_AGENT_ID"));
                meAgentObj.put("APPLICATION_AGENT_NAME", meAppAgent.get("APPLICATION_AGENT_NAME"));
                if (targetDataObject != null && !targetDataObject.isEmpty()) {
                    // An agent with no status rows still gets an empty TARGET array here, but no
                    // UPDATED_TIME key.
                    Iterator agentStatusIterator = (Iterator) targetDataObject.getRows("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));
                    JSONArray targetArray = new JSONArray();
                    while (agentStatusIterator.hasNext()) {
                        Row agentStatusRow = (Row) agentStatusIterator.next();
                        Integer status = (Integer) agentStatusRow.get("STATUS");
                        Long updateTime = (Long) agentStatusRow.get("UPDATED_TIME");
                        Iterator targetMappingRow = (Iterator) targetDataObject.getRows("MeApplicationAgentTargetMapping", new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"), agentStatusRow.get("ME_APPLICATION_AGENT_STATUS_ID"), 0));
                        meAgentObj.put("UPDATED_TIME", updateTime);
                        if (targetMappingRow != null) {
                            while (targetMappingRow.hasNext()) {
                                JSONObject meTargetObj = new JSONObject();
                                Row targetRow = (Row) targetMappingRow.next();
                                Row targetDetailsRow = targetDataObject.getRow("MeTenantDetails", new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), targetRow.get("ME_TENANT_ID"), 0));
                                meTargetObj.put("TENANT_REF_ID", targetDetailsRow.get("TENANT_REF_ID"));
                                meTargetObj.put("PUBLISHED_TIME", targetRow.get("PUBLISHED_TIME"));
                                meTargetObj.put("STATUS", status);
                                targetArray.put(meTargetObj);
                            }
                        }
                    }
                    meAgentObj.put("TARGET", targetArray);
                }
                // The metadata section matches the other converters, so only the status and target
                // layout differs.
                Iterator metadataRows = dataObject.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));

                JSONArray metadataArray = new JSONArray();
                while (metadataRows.hasNext()) {
                    Row metadataRow = (Row) metadataRows.next();
                    JSONObject metadataObj = new JSONObject();
                    metadataObj.put("METADATA_ID", metadataRow.get("METADATA_ID"));
                    metadataObj.put("APPLICATION_TAG_NAME", metadataRow.get("APPLICATION_TAG_NAME"));

                    JSONArray versionArray = new JSONArray();

                    Iterator versionRows = dataObject.getRows("MeApplicationAgentVersion", new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataRow.get("METADATA_ID"), 0));

                    while (versionRows.hasNext()) {
                        Row versionRow = (Row) versionRows.next();
                        JSONObject versionObj = new JSONObject();
                        versionObj.put("VERSION_ID", versionRow.get("VERSION_ID"));
                        versionObj.put("APPLICATION_VERSION", versionRow.get("APPLICATION_VERSION"));
                        versionObj.put("PUBLISH_URL", versionRow.get("PUBLISH_URL"));
                        versionArray.put(versionObj);
                    }
                    metadataObj.put("VERSION", versionArray);
                    metadataArray.put(metadataObj);
                }
                meAgentObj.put("METADATA", metadataArray);
                meApplicationAgentArray.put(meAgentObj);
            }
        }
        return meApplicationAgentArray;
    }

    /**
     * Convert the data object to Application detail JSON array
     *
     * @param dataObject
     * @return
     * @throws DataAccessException
     */
    private JSONArray getMEApplicationAgentMappingFromDO(DataObject dataObject) throws DataAccessException {
        // Builds the lighter form with id, name, UPDATED_TIME and TARGET, with per-target STATUS;
        // no METADATA or versions are read, so the DataObject needs only agent rows. Returns null
        // for a null or empty DataObject.
        JSONArray meApplicationAgentArray = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            meApplicationAgentArray = new JSONArray();
            Iterator meAppAgents = dataObject.getRows("MeApplicationAgent");
            List applicationAgentIds = this.getColumnValuesAsList(dataObject.getRows("MeApplicationAgent"), "APPLICATION_AGENT_ID");
            // Status rows are still fetched in one query by the agent ids found in the DataObject.
            DataObject targetDataObject = MEDynamicDBHandler.getInstance().getMeApplicationAgentStatusDo(new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), applicationAgentIds.toArray(), 8));
            while (meAppAgents.hasNext()) {
                JSONObject meAgentObj = new JSONObject();
                Row meAppAgent = (Row) meAppAgents.next();
                meAgentObj.put("APPLICATION_AGENT_ID", meAppAgent.get("APPLICATION_AGENT_ID"));
                meAgentObj.put("APPLICATION_AGENT_NAME", meAppAgent.get("APPLICATION_AGENT_NAME"));
                if (targetDataObject != null && !targetDataObject.isEmpty()) {
                    Iterator agentStatusIterator = (Iterator) targetDataObject.getRows("MeApplicationAgentStatus", new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), meAppAgent.get("APPLICATION_AGENT_ID"), 0));
                    JSONArray targetArray = new JSONArray();
                    while (agentStatusIterator.hasNext()) {
                        Row agentStatusRow = (Row) agentStatusIterator.next();
                        Integer status = (Integer) agentStatusRow.get("STATUS");
                        Long updateTime = (Long) agentStatusRow.get("UPDATED_TIME");
                        Iterator targetMappingRow = (Iterator) targetDataObject.getRows("MeApplicationAgentTargetMapping", new Criteria(Column.getColumn("MeApplicationAgentTargetMapping", "ME_APPLICATION_AGENT_STATUS_ID"), agentStatusRow.get("ME_APPLICATION_AGENT_STATUS_ID"), 0));
                        // Overwritten by each status row, leaving the last row's time.
                        meAgentObj.put("UPDATED_TIME", updateTime);
                        if (targetMappingRow != null) {
                            while (targetMappingRow.hasNext()) {
                                JSONObject meTargetObj = new JSONObject();
                                Row targetRow = (Row) targetMappingRow.next();
                                Row targetDetailsRow = targetDataObject.getRow("MeTenantDetails", new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), targetRow.get("ME_TENANT_ID"), 0));
                                meTargetObj.put("TENANT_REF_ID", targetDetailsRow.get("TENANT_REF_ID"));
                                meTargetObj.put("PUBLISHED_TIME", targetRow.get("PUBLISHED_TIME"));
                                meTargetObj.put("STATUS", status);
                                targetArray.put(meTargetObj);
                            }
                        }
                    }
                    meAgentObj.put("TARGET", targetArray);
                }
                // Each agent is added even when it has no status rows, in which case only id and
                // name are present unless the status DataObject was empty.
                meApplicationAgentArray.put(meAgentObj);
            }
        }
        return meApplicationAgentArray;
    }

    /**
     * get all metadata for an agent using names
     *
     * @param agentsName
     * @return
     */
    public JSONArray getMeApplicationAgentsByNames(String[] agentsName) {
        // Matches APPLICATION_AGENT_NAME against the whole array at once. Returns null when
        // nothing matches or a DataAccessException occurs, and otherwise the full form with
        // status, targets and metadata.
        JSONArray meApplicationAgentArray = null;
        try {
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), agentsName, 8);
            DataObject dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(meAgentCriteria);
            meApplicationAgentArray = getMeApplicationArrayFromDataObject(dataObject);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgentsByNames(): Caught exception while fetching MeApplicationAgents: " + e);
        }
        return meApplicationAgentArray;
    }

    /**
     * get all metadata for an agent using names
     *
     * @param agentsName
     * @return
     */
    public JSONArray getMEApplicationAgentsMappingByName(String[] agentsName) {
        // Fetches through getMEApplicationAgentTable and uses the mapping converter, so the result
        // has status and tenant targets but no metadata; it is null when nothing matches or the
        // fetch fails.
        JSONArray meApplicationAgentArray = null;
        try {
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), agentsName, 8);
            DataObject dataObject = MEStaticDBHandler.getInstance().getMEApplicationAgentTable(meAgentCriteria);
            meApplicationAgentArray = getMEApplicationAgentMappingFromDO(dataObject);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMEApplicationAgentsMappingByName(): Caught exception while fetching MeApplicationAgents: " + e);
        }
        return meApplicationAgentArray;
    }

    /**
     * get all metadata for an agent using names
     *
     * @param agentsName
     * @return
     */
    public JSONArray getMeApplicationAgentsForTenantByNames(String[] agentsName) {
        // Same name lookup as getMeApplicationAgentsByNames, but converted with the tenants form,
        // where every status row is walked and each target carries its own STATUS.
        JSONArray meApplicationAgentArray = null;
        try {
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), agentsName, 8);
            DataObject dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(meAgentCriteria);
            meApplicationAgentArray = getMEApplicationAgentTenantsFromDO(dataObject);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgentsByNames(): Caught exception while fetching MeApplicationAgents: " + e);
        }
        return meApplicationAgentArray;
    }

    /**
     * Invoke the given handler class to get the application details
     *
     * @param className
     * @return
     */
    public JSONArray getVersionRowFromCustomMetaHandler(String className) {
        // Loads the class by name, creates it with its no-argument constructor and casts it to
        // MEApplicationMetadataConfigParser. Each MEApplicationMetadata it returns becomes an
        // object with application_tag, checksum, application_version and publish_url. Any
        // exception, such as an unknown class, a class of another type, a missing public
        // no-argument constructor or a failure in the parser, makes the method return null without
        // logging.
        try {
            MEApplicationMetadataConfigParser metadataConfigParser = (MEApplicationMetadataConfigParser) Class.forName(className).newInstance();
            List<MEApplicationMetadata> metaObjList = metadataConfigParser.applicationAgentProvisioning();
            JSONArray arrayOfObject = new JSONArray();
            // The array keeps the parser's list order, one object per entry; an empty list gives
            // an empty array.
            for (MEApplicationMetadata meta : metaObjList) {
                JSONObject metaObj = new JSONObject();
                metaObj.put("application_tag", meta.getApplicationTag());
                metaObj.put("checksum", meta.getApplicationChecksum());
                metaObj.put("application_version", meta.getApplicationVersion());
                metaObj.put("publish_url", meta.getApplicationPublishUrl());
                arrayOfObject.put(metaObj);
            }
            return arrayOfObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get application details from table for particular application name
     *
     * @param agentName
     * @return
     */
    public JSONObject getMeApplicationAgentByName(String agentName) {
        // Matches a single name for equality and returns the first converted object, or null when
        // there is no match or the fetch fails. When several rows match, only the first in the
        // DataObject's row order is returned.
        JSONObject meApplicationAgentObj = null;
        try {
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), agentName, 0);
            DataObject dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(meAgentCriteria);
            JSONArray array = getMeApplicationArrayFromDataObject(dataObject);
            if (array != null && array.length() > 0) {
                // Element 0 is the first agent row walked by the converter, with STATUS,
                // UPDATED_TIME and TARGET from one status row.
                meApplicationAgentObj = (JSONObject) array.getJSONObject(0);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgentByName(): Caught exception while fetching MeApplicationAgent: " + e);
        }
        return meApplicationAgentObj;
    }

    /**
     * Get application detail for particular application UUID
     *
     * @param agentUuid
     * @return
     */
    public JSONObject getMeApplicationAgentByUUID(String agentUuid) {
        // Same as getMeApplicationAgentByName but matches APPLICATION_AGENT_UUID, returning the
        // first converted object or null.
        JSONObject meApplicationAgentObj = null;
        try {
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_UUID"), agentUuid, 0);
            DataObject dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(meAgentCriteria);
            JSONArray array = getMeApplicationArrayFromDataObject(dataObject);
            if (array != null && array.length() > 0) {
                meApplicationAgentObj = (JSONObject) array.getJSONObject(0);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgentByUUID(): Caught exception while getting MeApplicationAgent: " + e);
        }
        return meApplicationAgentObj;
    }

    /**
     * Get application details for all the list provided
     *
     * @param agentUuids
     * @return
     */
    public JSONArray getMeApplicationAgentsByUUIDs(String[] agentUuids) {
        // Matches the UUID array in one query, but unlike getMeApplicationAgentByUUID it uses the
        // tenants converter, so STATUS sits on each TARGET entry rather than on the agent. Returns
        // null when nothing matches or a DataAccessException occurs.
        JSONArray meApplicationAgentArray = null;
        try {
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_UUID"), agentUuids, 8);
            DataObject dataObject = MEStaticDBHandler.getInstance().getMeApplicationAgent(meAgentCriteria);
            meApplicationAgentArray = getMEApplicationAgentTenantsFromDO(dataObject);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught exception while getAllMeApplicationAgents: " + e);
        }
        return meApplicationAgentArray;
    }
}
