/*
 * Maintains FIM templates and their link to collection configs, then tells log-collector agents
 * about the result. A template is a named, platform-bound set of include locations, each with
 * optional file-type filters and exclude paths. handleTemplateLocations is the main entry point.
 * For add, modify or delete it writes the FIM_Template, FIM_TemplateRequest and
 * FIM_TemplateExclude rows, resolves the devices whose collection configs map to the affected
 * templates, and sends each device an enable or disable request. handleAgentTemplateMapping
 * separately brings one collection config's FIM_AgentTemplateMapping rows in line with a selected
 * id list. New rows are queued in one DataObject and added in a single call, while updates and
 * deletes run as immediate queries.
 */
package com.calvodex.itsf.common.settings.fim.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.fim.constants.FIMConstants;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.settings.fim.util.FIMUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the logger is the only shared state, so calls need no instance and no
 * setup order.
 */
public class FIMTemplateConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(FIMTemplateConfigHandler.class.getName());
    
    /**
     * Handles the given JSON array of template IDs by updating the FIM Agent Template Mapping.
     * The template IDs are set in the FIM_AgentTemplateMapping table for the given collection config ID.
     *
     * @param slid         - the collection config ID
     * @param selectedTemplateIDS  - the JSON array of template IDs
     */
    public static void handleAgentTemplateMapping(long slid, JSONArray selectedTemplateIDS) {
        try {
            // Ids mapped to this config before the change. The loop below removes each
            // still-selected id from this list, so afterwards it holds only the ids to unmap.
            List oldTemplateSlid = FIMDBUtil.getIDs("FIM_AgentTemplateMapping", "TEMPL_ID", "COLLECTION_CONFIG_ID", slid);
            LOGGER.log(Level.INFO, "Old Template Location " + oldTemplateSlid + " Template " + selectedTemplateIDS);
            long templId;
            DataObject doo = PersistenceHandler.getPersistence().constructDataObject();
            for (int index = 0; index < selectedTemplateIDS.length(); ++index) {
                // An entry that is missing or not numeric yields -1, which is then handled like
                // any other id.
                templId = selectedTemplateIDS.optLong(index, -1);
                // Example: old mapping [1,2,3] and selection [2,4]. Id 2 is dropped from the list,
                // a row is queued for 4, and 1 and 3 are left to be deleted after the insert.
                if (oldTemplateSlid.contains(templId)) {
                    oldTemplateSlid.remove(templId);
                    continue;
                }
                addAgentTemplateMappingRow(doo, slid, templId);
            }
            // Calls add only when at least one new mapping row was queued.
            if (!doo.isEmpty()) {
                PersistenceHandler.getPersistence().add(doo);
            }
            // Removals run one delete query per stale id, and only after the new rows are stored.
            for (int index = 0; index < oldTemplateSlid.size(); ++index) {
                // The cast assumes getIDs returns Long elements, which the contains and remove
                // calls above also rely on when they box the id.
                deleteAgentTemplateMappingRow(slid, ((Long) oldTemplateSlid.get(index)));
            }
        } catch (Exception e) {
            // Any failure is logged at INFO and swallowed, so the caller gets no signal. Rows
            // inserted before the failure stay in place.
            LOGGER.log(Level.INFO,
                       "FIMTemplateConfigHandler::handleAgentTemplateMapping::Exception :: " + e + " Object received::" +
                       selectedTemplateIDS);
        }
    }
    
    /**
     * Only queues the row in the caller's DataObject. Nothing is stored until that object is
     * added.
     */
    private static void addAgentTemplateMappingRow(DataObject doo, long slid, long templId) throws DataAccessException {
        Row agentTemplateMappingRow = new Row("FIM_AgentTemplateMapping");
        agentTemplateMappingRow.set("TEMPL_ID", templId);
        agentTemplateMappingRow.set("COLLECTION_CONFIG_ID", slid);
        doo.addRow(agentTemplateMappingRow);
    }
    
    public static void handleTemplateLocations(FIMConstants.Operation operation, JSONObject template) throws BaseStatusCode, DataAccessException {
        try {
            boolean duplicateTemplate;
            // Starts empty, so an operation that matches no branch notifies no agent.
            Set<Long> deviceForTemplates = new HashSet<>();
            if (operation == FIMConstants.Operation.ADD) {
                duplicateTemplate = false;
                String templName = (String) template.get("title");
                String platformName = (String) template.get("PLATFORM");
                DataObject doo = PersistenceHandler.getPersistence().constructDataObject();
                // Checks whether a template with this name already exists on the platform. If it
                // does, the new locations are merged into it instead of creating a second
                // template.
                Long templId = getTempLocId(templName, platformName);
                if (templId != null) {
                    addTemplateDetail(doo, templId, template, platformName);
                    duplicateTemplate = true;
                } else {
                    templId = addTemplate(doo, templName, platformName);
                    addTemplateDetail(doo, templId, template, platformName);
                }
                // A single add stores the template row together with its request and exclude rows.
                // Their foreign keys were filled in from values that generateValues assigned while
                // the rows were being queued.
                PersistenceHandler.getPersistence().add(doo);
                // For a newly created id, this only finds configs if mapping rows already exist
                // for that id.
                deviceForTemplates = getDeviceForTemplate(new Long[]{templId});
                // The status code is thrown after the merged locations are stored but before
                // updateTemplateToAgent, so no agent is told about a duplicate-name add.
                if (duplicateTemplate) {
                    throw BaseStatusCode.getBaseStatusCode(1004021l);
                }
            } else if (operation == FIMConstants.Operation.MODIFY) {
                String templName = (String) template.get("title");
                String platformName = (String) template.get("PLATFORM");
                long templId = template.getLong("ID");
                // Default templates are rejected before any write takes place.
                if (FIMUtil.isDefaultTemplate(templId)) {
                    throw BaseStatusCode.getBaseStatusCode(1004016l);
                }
                // getPlatformId returns a Long that is unboxed here. A null id causes a
                // NullPointerException, which the generic catch below only logs.
                updateTemplate(templId, FIMPlatforms.getPlatformId(platformName), templName);
                updateTemplateDetail(templId, template, platformName);
                deviceForTemplates = getDeviceForTemplate(new Long[]{templId});
            } else if (operation == FIMConstants.Operation.DELETE) {
                // Devices are resolved before deleteTemplates runs, so the lookup sees the
                // mappings as they were before the delete.
                Long[] templateIDs = JSONUtil.toLongArray(template.getJSONArray("IDS"));
                deviceForTemplates = getDeviceForTemplate(templateIDs);
                deleteTemplates(templateIDs);
            }

            //Update the template to destination agent
            updateTemplateToAgent(deviceForTemplates);

        } catch (BaseStatusCode | DataAccessException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in handling FIMTemplate locations " + e);
        }

    }

    /**
     * Collects the distinct collection config ids mapped to any of the given templates and
     * resolves them to device ids. The set removes a config that is shared by several templates.
     */
    private static Set<Long> getDeviceForTemplate(Long[] templateIDs) throws DataAccessException {
        Criteria templCrt = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), templateIDs, 8);
        Set<Long> configIds = new HashSet<>();
        DataObject doo = PersistenceHandler.getPersistence().get("FIM_AgentTemplateMapping", templCrt);
        Iterator<Row> itr = doo.getRows("FIM_AgentTemplateMapping");
        Row pRow;
        while (itr.hasNext()) {
            pRow = itr.next();
            Long loc = (Long) pRow.get("COLLECTION_CONFIG_ID");
            if (loc != null) {
                configIds.add(loc);
            }
        }

        return ITSFLogCollectorUtil.getAssociatedDeviceIDs(configIds);
    }

    /**
     * Reads the current FIM device set once and then handles each device. It records an audit
     * entry and sends ENABLE if the device is still in that set, or DISABLE if not, to the
     * device's collector. Example: devices {5,7} with FIM set {5} gives ENABLE for 5 and DISABLE
     * for 7.
     */
    private static void updateTemplateToAgent(Set<Long> deviceIds) throws Exception {
        Set<Long> currentFIMDevice = FIMDBUtil.getDeviceIdsForFIM();
        Long agentId;
        for (Long deviceId : deviceIds) {
            agentId = ITSFLogCollectorUtil.getAssociatedRLCID(deviceId);
            ImplProvider.getAuditImpl().fimModifyAudit(DeviceUtil.getDeviceName(deviceId));
            if (!currentFIMDevice.contains(deviceId)) {
                LCModifiedData modifiedData = new LCModifiedData(deviceId, LCModifiedCategory.FIM, LCModifiedOperation.DISABLE);
                modifiedData.setCollectorId(agentId);
                ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData);
            } else {
                LCModifiedData modifiedData = new LCModifiedData(deviceId, LCModifiedCategory.FIM, LCModifiedOperation.ENABLE);
                modifiedData.setCollectorId(agentId);
                ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData);
            }
        }
    }

    /**
     * generateValues fills TEMPL_ID before the row is stored, so callers can use the id in child
     * rows queued in the same DataObject. An unknown platform returns null and queues nothing.
     */
    private static Long addTemplate(DataObject doo, String templName, String platformName) throws Exception {
        Long platformId = FIMPlatforms.getPlatformId(platformName);
        if (platformId != null) {
            Row templateRow = new Row("FIM_Template");
            templateRow.set("TEMPL_NAME", templName);
            templateRow.set("PLATFORM_ID", platformId);
            doo.addRow(templateRow);
            DataAccess.generateValues(templateRow);
            return (Long) templateRow.get("TEMPL_ID");
        }
        /*Invalid platform*/
        return platformId;
    }

    private static void addTemplateDetail(DataObject doo, Long templId, JSONObject template, String platformName)
            throws Exception {
        // A null id, which comes from an unknown platform, adds no location rows.
        if (templId == null) {
            return;
        }
        JSONArray includeLocations = template.getJSONArray("locations");
        for (int index = 0; index < includeLocations.length(); ++index) {
            JSONObject location = (JSONObject) includeLocations.getJSONObject(index);
            String include = (String) location.get("include");
            // Include paths that are null or fail validation for the platform are skipped without
            // any error.
            if (include != null && FIMUtil.isValidLocation(include, platformName)) {
                int user = JSONUtil.getBooleanAsInt(location, "username");
                // On Linux the username flag is always stored as 1, whatever the request says.
                if (platformName.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
                    user = 1;
                }
                boolean isIncl;
                String fileType;
                // If both keys are present, excludetypes wins. ISINCLUDE=false marks the listed
                // types as excluded. With neither key, the location includes everything and
                // FILETYPE is null.
                if (location.has("excludetypes")) {
                    isIncl = false;
                    fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("excludetypes"));
                } else if (location.has("includetypes")) {
                    isIncl = true;
                    fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("includetypes"));
                } else {
                    isIncl = true;
                    fileType = null;
                }
                // If this include is already stored for the template, its existing LOC_ID is
                // returned. Excludes then attach to that row instead of a new one.
                Long reqLocId = addTemplateRequest(doo, templId, include, user, isIncl, fileType, platformName);

                if (location.has("exclude")) {
                    JSONArray excludeArr = location.getJSONArray("exclude");
                    for (int excludeEle = 0; excludeEle < excludeArr.length(); ++excludeEle) {
                        String excludeLoc = (String) excludeArr.get(excludeEle);
                        // "*" is accepted without path validation. Every other exclude must be
                        // valid for the platform.
                        if (excludeLoc.equalsIgnoreCase("*") || FIMUtil.isValidLocation(excludeLoc, platformName)) {
                            addTemplateExcludeRow(doo, reqLocId, excludeLoc, platformName);
                        }
                    }
                }
            }
        }
    }

    private static Long addTemplateRequest(DataObject doo, long templId, String include, int user, boolean isIncl, String fileType,
                                           String platform) throws Exception {
        // Looks up an existing request row for this include within the template. If one is found,
        // it is returned unchanged and the user, isIncl and fileType passed in are not applied to
        // it.
        Long locId = FIMDBUtil.getReqIdFromFIM(include, templId, platform, "FIM_TemplateRequest", "INCL_LOC", "TEMPL_ID", "LOC_ID");
        if (locId == null) {
            Row templateRequestRow = new Row("FIM_TemplateRequest");
            templateRequestRow.set("TEMPL_ID", templId);
            templateRequestRow.set("INCL_LOC", include);
            templateRequestRow.set("USERNAME", user);
            templateRequestRow.set("ISINCLUDE", isIncl);
            templateRequestRow.set("FILETYPE", fileType);
            doo.addRow(templateRequestRow);
            // Fills in LOC_ID now, while the row is only queued, so exclude rows can reference it
            // before the DataObject is stored.
            DataAccess.generateValues(templateRequestRow);
            locId = (Long) templateRequestRow.get("LOC_ID");
        }
        return locId;
    }

    private static void addTemplateExcludeRow(DataObject doo, long reqLocId, String excludeLoc, String platform) throws Exception {
        Long fimId = FIMDBUtil.getReqIdFromFIM(excludeLoc, reqLocId, platform, "FIM_TemplateExclude", "EXCL_LOC", "LOC_ID", "FIM_ID");
        // A "*" exclude is queued even when already stored. Any other path is queued only if
        // absent for this LOC_ID, and otherwise just logged.
        if (fimId == null || excludeLoc.equalsIgnoreCase("*")) {
            Row agentExcludeRow = new Row("FIM_TemplateExclude");
            agentExcludeRow.set("LOC_ID", reqLocId);
            agentExcludeRow.set("EXCL_LOC", excludeLoc);
            doo.addRow(agentExcludeRow);
        } else {
            LOGGER.info("Already the exclude location is present for this agent::FIM_ID" + fimId + " Location::" + excludeLoc);
        }
    }

    /**
     * Every modify also clears ISDEFAULT and writes TEMPL_ID back with its own value.
     */
    private static void updateTemplate(long templId, long platformId, String templName) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("FIM_Template");
        Criteria criteria = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templId, 0);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("TEMPL_ID", templId);
        updateQuery.setUpdateColumn("PLATFORM_ID", platformId);
        updateQuery.setUpdateColumn("TEMPL_NAME", templName);
        updateQuery.setUpdateColumn("ISDEFAULT", false);
        PersistenceHandler.getPersistence().update(updateQuery);
    }

    /**
     * The name comparison is case-sensitive only for Linux, and the platform id must match too.
     * Returns the first matching TEMPL_ID, or null when there is none.
     */
    private static Long getTempLocId(String templName, String platform) throws Exception {
        Long id = null;
        boolean caseSensitive = false;
        if (platform.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
            caseSensitive = true;
        }
        Long platformId = FIMPlatforms.getPlatformId(platform);
        Criteria criteria = new Criteria(Column.getColumn("FIM_Template", "TEMPL_NAME"), templName, 2, caseSensitive);
        criteria = criteria.and(new Criteria(Column.getColumn("FIM_Template", "PLATFORM_ID"), platformId, 0));
        DataObject doo = PersistenceHandler.getPersistence().get("FIM_Template", criteria);
        if (!doo.isEmpty()) {
            // A null criteria row returns the first FIM_Template row of the fetched object.
            Row fimTemplateRow = doo.getRow("FIM_Template", (Row) null);
            if (fimTemplateRow != null) {
                id = (Long) fimTemplateRow.get("TEMPL_ID");
            }
        }
        return id;
    }

    private static void updateTemplateDetail(long templId, JSONObject template, String platform) throws Exception {
        JSONArray includeLocations = template.getJSONArray("locations");
        // All request rows of the template are removed first, and the locations below are then
        // re-added from the request.
        FIMDBUtil.deleteFIMRow(templId, "FIM_TemplateRequest", "TEMPL_ID");
        DataObject doo = DataAccess.constructDataObject();
        for (int pos = 0; pos < includeLocations.length(); ++pos) {
            JSONObject location = (JSONObject) includeLocations.getJSONObject(pos);
            String include = (String) location.get("include");
            if (include != null && FIMUtil.isValidLocation(include, platform)) {
                // Unlike addTemplateDetail, the username flag is not forced to 1 for Linux here.
                int user = JSONUtil.getBooleanAsInt(location, "username");
                boolean isIncl;
                String fileType;
                if (location.has("excludetypes")) {
                    isIncl = false;
                    fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("excludetypes"));
                } else if (location.has("includetypes")) {
                    isIncl = true;
                    fileType = JSONUtil.jsonArrayToString((JSONArray) location.get("includetypes"));
                } else {
                    isIncl = true;
                    fileType = null;
                }
                Long reqLocId = null;
                reqLocId = addTemplateRequest(doo, templId, include, user, isIncl, fileType, platform);
                if (location.has("exclude")) {
                    // Exclude rows for this LOC_ID are cleared only when the location carries an
                    // exclude key. Without the key, existing excludes are left in place.
                    FIMDBUtil.deleteFIMRow(reqLocId, "FIM_TemplateExclude", "LOC_ID");
                    JSONArray excludeArr = location.getJSONArray("exclude");
                    for (int excludeEle = 0; excludeEle < excludeArr.length(); ++excludeEle) {
                        String excludeLoc = (String) excludeArr.get(excludeEle);
                        if (excludeLoc.equalsIgnoreCase("*") || FIMUtil.isValidLocation(excludeLoc, platform)) {
                            addTemplateExcludeRow(doo, reqLocId, excludeLoc, platform);
                        }
                    }
                }
            }
        }
        // The re-added request and exclude rows are stored in one add, and only if something was
        // queued.
        if (!doo.isEmpty()) {
            PersistenceHandler.getPersistence().add(doo);
        }
    }

    /**
     * Rewrites every column of the single request row identified by LOC_ID.
     */
    private static void updateTemplateRow(long reqLocId, long templId, String include, int user, boolean isIncl, String fileType)
            throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("FIM_TemplateRequest");
        Criteria criteria = new Criteria(Column.getColumn("FIM_TemplateRequest", "LOC_ID"), reqLocId, 0);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("TEMPL_ID", templId);
        updateQuery.setUpdateColumn("INCL_LOC", include);
        updateQuery.setUpdateColumn("USERNAME", user);
        updateQuery.setUpdateColumn("ISINCLUDE", isIncl);
        updateQuery.setUpdateColumn("FILETYPE", fileType);
        PersistenceHandler.getPersistence().update(updateQuery);
    }
    
    /**
     * Deletes every FIM_AgentTemplateMapping row of the collection config. Template and request
     * rows are not touched.
     */
    public static void deleteAllTemplateRequestRow(long slid) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "COLLECTION_CONFIG_ID"), slid, 0);
	DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_AgentTemplateMapping");
	deleteQuery.setCriteria(criteria);
	PersistenceHandler.getPersistence().delete(deleteQuery);
    }

    /**
     * Returns true when a delete was issued and false when the id is a default template, which is
     * left unchanged.
     */
    private static boolean deleteTemplate(long tempId) throws DataAccessException {
        if (!FIMUtil.isDefaultTemplate(tempId)) {
            Criteria c = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), tempId, 0);
            DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_Template");
            deleteQuery.setCriteria(c);
            PersistenceHandler.getPersistence().delete(deleteQuery);
            return true;
        }
        return false;
    }

    /**
     * Deletes only the requested templates that are not default and not mapped to any collection
     * config. A status code is raised when fewer were deleted than requested.
     */
    private static void deleteTemplates(Long[] tempIds) throws Exception {
        Criteria configuredTemplCrt = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), tempIds, 8);
        DataObject dataObject = PersistenceHandler.getPersistence().get("FIM_AgentTemplateMapping", configuredTemplCrt);
        // Clamps the count to at least zero so the array below can always be created.
        int configuredTempIdsLength = (dataObject.size("FIM_AgentTemplateMapping")>0) ? dataObject.size("FIM_AgentTemplateMapping") : 0;
        Long[] configuredTempIdsList = new Long[configuredTempIdsLength];
        if (configuredTempIdsLength > 0) {
            Iterator itr = dataObject.getRows("FIM_AgentTemplateMapping");
            Row row;
            int i = 0;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                // Each mapping row adds one entry, so a template mapped to two configs appears
                // twice. That is harmless, since the list is only used to exclude ids from the
                // delete.
                configuredTempIdsList[i++] = (Long) row.get("TEMPL_ID");
            }
        }
        Criteria templCrt = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), tempIds, 8);
        Criteria defaultTemplCrt = new Criteria(Column.getColumn("FIM_Template", "ISDEFAULT"), false, 0);
        Criteria crt = templCrt.and(defaultTemplCrt);
        // The mapped-template exclusion is added only when some requested ids are mapped.
        if (configuredTempIdsList != null && configuredTempIdsList.length > 0) {
            crt = crt.and(new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), configuredTempIdsList, 9));
        }
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_Template");
        deleteQuery.setCriteria(crt);
        // Counts the matching rows with the same criteria just before deleting, so validTempl
        // equals the number of templates the delete removes.
        DataObject dataObject1 = PersistenceHandler.getPersistence().get("FIM_Template", crt);
        int validTempl = dataObject1.size("FIM_Template");
        PersistenceHandler.getPersistence().delete(deleteQuery);
        // The status code is thrown after the delete has run, so eligible templates stay deleted.
        // Example: ids [1,2,3] with 2 being default gives validTempl 2, so 3 > 2 raises an error.
        // Because the exception propagates, handleTemplateLocations skips the agent update.
        if (tempIds.length > validTempl) {
            if (validTempl<0 && configuredTempIdsLength<0) {
                throw BaseStatusCode.getBaseStatusCode(1004015l);
            } else if (validTempl < 0 && configuredTempIdsLength > 0) {
                throw BaseStatusCode.getBaseStatusCode(1004028l);
            } else {
                throw BaseStatusCode.getBaseStatusCode(1004014l);
            }

        }
    }

    /**
     * Removes only the single mapping that pairs this collection config with this template.
     */
    private static void deleteAgentTemplateMappingRow(long slid, Long templId) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "COLLECTION_CONFIG_ID"), slid, 0);
        Criteria c1 = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), templId, 0);
        Criteria crt = c.and(c1);
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_AgentTemplateMapping");
        deleteQuery.setCriteria(crt);
        PersistenceHandler.getPersistence().delete(deleteQuery);
    }
}
