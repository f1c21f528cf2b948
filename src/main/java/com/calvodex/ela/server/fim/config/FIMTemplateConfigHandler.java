/*
 * Keeps file-integrity-monitoring templates and their links to agents in the database, then tells
 * the affected agents about the change. handleTemplateLocations is the entry point for template
 * add, modify and delete. Each path writes FIM_Template, FIM_TemplateRequest and
 * FIM_TemplateExclude rows, collects the agents mapped to the template through
 * FIM_AgentTemplateMapping, and passes them to updateTemplateToAgent, which writes an audit entry
 * and sends an enable or disable request per agent. handleAgentTemplateMapping separately brings
 * one agent's template links in line with a selected list. New rows are gathered in a DataObject
 * and persisted in one add, while updates and deletes run as immediate queries.
 */
package com.calvodex.ela.server.fim.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.fim.constants.FIMConstants;
import com.calvodex.ela.server.fim.util.FIMDBUtil;
import com.calvodex.ela.server.fim.util.FIMUtil;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMTemplateConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(FIMTemplateConfigHandler.class.getName());

    /**
     * Syncs the agent's template mappings with the selected IDs as a difference. Each selected ID
     * already mapped is struck from the old list, each new one gets a row, and whatever stays in
     * the old list is deleted. Example: old [5, 7], selected [7, 9] leaves 7 alone, adds 9 and
     * deletes 5. Any exception is only logged at INFO, so callers never see a failure.
     */
    public static void handleAgentTemplateMapping(long slid, JSONArray selectedTemplateIDS) {
        try {
            List oldTemplateSlid = FIMDBUtil.getIDs("FIM_AgentTemplateMapping", "TEMPL_ID", "AGENT_ID", slid);
            LOGGER.log(Level.INFO, "Old Template Location " + oldTemplateSlid + " Template " + selectedTemplateIDS);
            DataObject doo = PersistenceDBUtil.getPersistence().constructDataObject();
            for (int index = 0; index < selectedTemplateIDS.length(); index++) {
                // An entry that is not a number becomes -1 and is then handled like any other ID.
                long templId = selectedTemplateIDS.optLong(index, -1);
                // The primitive is boxed to Long, so both contains and remove match by value and
                // remove does not use the index overload.
                if (oldTemplateSlid.contains(templId)) {
                    oldTemplateSlid.remove(templId);
                } else {
                    addAgentTemplateMappingRow(doo, slid, templId);
                }
            }
            // New mappings are persisted together before the removed ones are deleted one by one.
            if (!doo.isEmpty()) {
                PersistenceDBUtil.getPersistence().add(doo);
            }
            for (int index = 0; index < oldTemplateSlid.size(); index++) {
                deleteAgentTemplateMappingRow(slid, (Long) oldTemplateSlid.get(index));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "FIMTemplateConfigHandler::handleAgentTemplateMapping::Exception ::" + e.getMessage() + " Object received::" + selectedTemplateIDS);
        }
    }

    /**
     * Only stages the row in the caller's DataObject. Nothing reaches the database until that
     * DataObject is added.
     */
    private static void addAgentTemplateMappingRow(DataObject doo, long slid, long templId) throws DataAccessException {
        Row agentTemplateMappingRow = new Row("FIM_AgentTemplateMapping");
        agentTemplateMappingRow.set("TEMPL_ID", templId);
        agentTemplateMappingRow.set("AGENT_ID", slid);
        doo.addRow(agentTemplateMappingRow);
    }

    /**
     * This method is used to handle the Addition, Modification and Deletion of FIM Template.
     *
     * @param operation - Addition, Modification or Deletion of FIM Template.
     * @param template - Template details of FIM.
     * @throws com.calvodex.ads.fw.common.response.BaseStatusCode
     * @throws com.adventnet.persistence.DataAccessException
     */
    public static void handleTemplateLocations(FIMConstants.Operation operation, JSONObject template) throws BaseStatusCode, DataAccessException {
        // Each branch fills agentForTemplates, and the single notification at the end then covers
        // every agent linked to the touched templates. A status code thrown inside a branch skips
        // that notification.
        try {
            Set<Long> agentForTemplates = new HashSet<>();
            //For Addition of Template
            if (operation == FIMConstants.Operation.ADD) {
                boolean duplicateTemplate = false;
                String templName = (String) template.get("title");
                String platformName = (String) template.get("PLATFORM");
                DataObject doo = PersistenceDBUtil.getPersistence().constructDataObject();
                // The name lookup is case-sensitive only for the Linux platform, as implemented in
                // getTempLocId.
                Long templId = getTempLocId(templName, platformName);
                //A template with the same name already exists for this platform
                if (templId != null) {
                    // For a duplicate, the submitted locations are merged into the existing
                    // template instead of creating a second template row.
                    addTemplateDetail(doo, templId, template, platformName);
                    duplicateTemplate = true;
                } else {
                    // Returns null for an unknown platform, and addTemplateDetail then writes
                    // nothing for a null ID.
                    templId = addTemplate(doo, templName, platformName);
                    addTemplateDetail(doo, templId, template, platformName);
                }
                // Rows are persisted even in the duplicate case, before the status code below is
                // raised.
                PersistenceDBUtil.getPersistence().add(doo);
                agentForTemplates = getAgentForTemplate(new Long[]{templId});
                if (duplicateTemplate) {
                    // Thrown after the merge has been saved, so the caller gets an error while the
                    // data stays and updateTemplateToAgent is never reached.
                    throw BaseStatusCode.getBaseStatusCode(20234L);
                }
            } //For Modification of Template
            else if (operation == FIMConstants.Operation.MODIFY) {
                String templName = (String) template.get("title");
                String platformName = (String) template.get("PLATFORM");
                long templId = template.getLong("ID");
                if (FIMUtil.isDefaultTemplate(templId)) {
                    //Cannot modify the default template
                    throw BaseStatusCode.getBaseStatusCode(20229L);
                }
                // Overwrites name and platform and clears ISDEFAULT. The location rows are
                // replaced next, so both steps must run for a consistent template.
                updateTemplate(templId, FIMPlatforms.getPlatformId(platformName), templName);
                updateTemplateDetail(templId, template, platformName);
                agentForTemplates = getAgentForTemplate(new Long[]{templId});
            } //For Deletion of Template
            else if (operation == FIMConstants.Operation.DELETE) {
                Long[] templateIDs = JSONUtil.toLongArray(template.getJSONArray("IDS"));
                // Agents are collected before deletion because the mapping rows are read by
                // template ID. deleteTemplates may throw after deleting some templates, and then
                // no agent is notified.
                agentForTemplates = getAgentForTemplate(templateIDs);
                deleteTemplates(templateIDs);
            }
            updateTemplateToAgent(agentForTemplates);
        } catch (BaseStatusCode | DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, such as a missing JSON key, is printed and swallowed, so the
            // method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * This method is used to get the Slid of Agents configured with specifed Templates.
     *
     * @param templateIDs
     * @return Set of Slid in java.util.Set
     * @throws com.adventnet.persistence.DataAccessException
     */
    private static Set<Long> getAgentForTemplate(Long[] templateIDs) throws DataAccessException {
        // Reads every mapping row for the given template IDs. A null element in the array comes
        // from addTemplate on an unknown platform.
        Criteria templCrt = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), templateIDs, 8);
        // Collecting into a set means an agent mapped to several of the templates is notified only
        // once.
        Set<Long> agentId = new HashSet<>();
        DataObject doo = PersistenceDBUtil.getPersistence().get("FIM_AgentTemplateMapping", templCrt);
        Iterator<Row> itr = doo.getRows("FIM_AgentTemplateMapping");
        while (itr.hasNext()) {
            Row pRow = itr.next();
            Long loc = (Long) pRow.get("AGENT_ID");
            if (loc != null) {
                agentId.add(loc);
            }
        }
        return agentId;
    }

    /**
     * This method is used to updateTemplates to agents based on the Enable Disable Scenario.
     *
     * @param agentIds
     * @throws Exception
     */
    private static void updateTemplateToAgent(Set<Long> agentIds) throws Exception {
        // The current FIM agent set is fetched once up front and decides, per agent, between
        // ENABLE and DISABLE.
        Set<Long> currentFIMAgent = AgentUtil.getSLIdsForFIM();
        for (Long agentId : agentIds) {
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(agentId);
            // The audit entry is committed before the update request, so it is recorded even if
            // sending the request then fails.
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.UPDATE,
                    "AUDIT_UPDATE_FIM", lcDetails.getDeviceInfo().getDisplayname(), "ads.technician_audit.success.message").commitEntry();
            // An agent that is mapped but no longer in the FIM set is told to disable FIM, and the
            // others are told to enable it. Both requests carry the collector's host device ID and
            // the collector ID.
            if (!currentFIMAgent.contains(agentId)) {
                Long deviceId = ITSFLogCollectorUtil.getCollectorHostId(agentId);
                LCModifiedData modifiedData = new LCModifiedData(deviceId, LCModifiedCategory.FIM, LCModifiedOperation.DISABLE);
                modifiedData.setCollectorId(agentId);
                LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
            } else {
                Long deviceId = ITSFLogCollectorUtil.getCollectorHostId(agentId);
                LCModifiedData modifiedData = new LCModifiedData(deviceId, LCModifiedCategory.FIM, LCModifiedOperation.ENABLE);
                modifiedData.setCollectorId(agentId);
                LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
            }
        }
    }

    /**
     * Stages a FIM_Template row and returns its TEMPL_ID, or null when the platform name has no
     * ID.
     */
    private static Long addTemplate(DataObject doo, String templName, String platformName) throws Exception {
        Long platformId = FIMPlatforms.getPlatformId(platformName);
        if (platformId != null) {
            Row templateRow = new Row("FIM_Template");
            //set the template name
            templateRow.set("TEMPL_NAME", templName);
            //set the platform
            templateRow.set("PLATFORM_ID", platformId);
            doo.addRow(templateRow);
            // The key is generated before persistence so that the detail rows staged in the same
            // DataObject can point at this template.
            DataAccess.generateValues(templateRow);
            return (Long) templateRow.get("TEMPL_ID");
        }
        return platformId;
    }

    /**
     * This method is used to Add the given Template Details to the FIM_TemplateRequest.
     *
     * @param doo
     * @param templId
     * @param template
     * @throws Exception
     */
    private static void addTemplateDetail(DataObject doo, Long templId, JSONObject template, String platformName) throws Exception {
        if (templId == null) {
            return;
        }
        JSONArray includeLocations = template.getJSONArray("locations");
        //Adding the rows for corresponding template Id
        for (int index = 0; index < includeLocations.length(); index++) {
            JSONObject location = includeLocations.getJSONObject(index);
            String include = (String) location.get("include");
            if (include != null) {
                int user = JSONUtil.getBooleanAsInt(location, "username");
                // On Linux the username flag is always stored as 1, whatever the JSON says.
                if (platformName.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName())) {
                    user = 1;
                }
                boolean isIncl;
                String fileType;
                // "excludetypes" takes precedence over "includetypes". With neither key the row
                // includes all types and stores a null FILETYPE.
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
                // The returned LOC_ID may belong to an existing row, so exclude rows attach to
                // that row.
                long reqLocId = addTemplateRequest(doo, templId, include, user, isIncl, fileType, platformName);

                // Exclude paths are optional per location, and each one is deduplicated in
                // addTemplateExcludeRow.
                if (location.has("exclude")) {
                    JSONArray excludeArr = location.getJSONArray("exclude");
                    for (int excludeEle = 0; excludeEle < excludeArr.length(); excludeEle++) {
                        String excludeLoc = (String) excludeArr.get(excludeEle);
                        addTemplateExcludeRow(doo, reqLocId, excludeLoc, platformName);
                    }
                }
            }
        }
    }

    /**
     * This method is used to add the values in FIM_TemplateRequest.
     *
     * @param doo
     * @param templId
     * @param include
     * @param user
     * @param isIncl
     * @param fileType
     * @return the Location Id
     * @throws Exception
     */
    private static Long addTemplateRequest(DataObject doo, long templId, String include, int user, boolean isIncl, String fileType, String platform) throws Exception {
        // Before creating a row, looks through FIMDBUtil for an existing FIM_TemplateRequest with
        // the same include path for this template and platform. When one is found, its LOC_ID is
        // returned and the new username, include flag and file types are not written.
        Long locId = FIMDBUtil.getReqIdFromFIM(include, templId, platform, "FIM_TemplateRequest", "INCL_LOC", "TEMPL_ID", "LOC_ID");
        if (locId == null) {
            Row templateRequestRow = new Row("FIM_TemplateRequest");
            templateRequestRow.set("TEMPL_ID", templId);
            templateRequestRow.set("INCL_LOC", include);
            templateRequestRow.set("USERNAME", user);
            templateRequestRow.set("ISINCLUDE", isIncl);
            templateRequestRow.set("FILETYPE", fileType);
            doo.addRow(templateRequestRow);
            // LOC_ID is generated here so exclude rows staged in the same DataObject can reference
            // it.
            DataAccess.generateValues(templateRequestRow);
            locId = (Long) templateRequestRow.get("LOC_ID");
        }
        return locId;
    }

    /**
     * This method is used to insert the values in FIM_TemplateExclude.
     *
     * @param doo
     * @param reqLocId
     * @param excludeLoc
     * @param platform
     * @throws Exception
     */
    private static void addTemplateExcludeRow(DataObject doo, long reqLocId, String excludeLoc, String platform) throws Exception {
        // Looks through FIMDBUtil for an existing exclude row with the same path under this
        // LOC_ID.
        Long fimId = FIMDBUtil.getReqIdFromFIM(excludeLoc, reqLocId, platform, "FIM_TemplateExclude", "EXCL_LOC", "LOC_ID", "FIM_ID");
        //Add exclude row in db only if there's no same exclude row in db; "*" is always added
        if (fimId == null || excludeLoc.equalsIgnoreCase("*")) {
            Row agentExcludeRow = new Row("FIM_TemplateExclude");
            agentExcludeRow.set("LOC_ID", reqLocId);
            agentExcludeRow.set("EXCL_LOC", excludeLoc);
            // FIM_ID is not set here and is left to the persistence layer when doo is added.
            doo.addRow(agentExcludeRow);
        } else {
            LOGGER.info("Already the exclude location is present for this agent::FIM_ID" + fimId + " Location::" + excludeLoc);
        }
    }

    /**
     * Rewrites every column of the template row matched by its ID. ISDEFAULT is always reset to
     * false, so callers must reject default templates beforehand, as handleTemplateLocations does.
     */
    private static void updateTemplate(long templId, long platformId, String templName) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("FIM_Template");
        Criteria criteria = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templId, 2);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("TEMPL_ID", templId);
        updateQuery.setUpdateColumn("PLATFORM_ID", platformId);
        updateQuery.setUpdateColumn("TEMPL_NAME", templName);
        updateQuery.setUpdateColumn("ISDEFAULT", false);
        PersistenceDBUtil.getPersistence().update(updateQuery);
    }

    /**
     * Returns the TEMPL_ID of a template with this name on this platform, or null when none
     * matches. Linux names are compared case-sensitively and other platforms case-insensitively.
     */
    private static Long getTempLocId(String templName, String platform) throws Exception {
        Long id = null;
        boolean caseSensitive = false;
        if (platform.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
            caseSensitive = true;
        }
        Long platformId = FIMPlatforms.getPlatformId(platform);
        Criteria crt = new Criteria(Column.getColumn("FIM_Template", "TEMPL_NAME"), templName, 2, caseSensitive);
        Criteria crt2 = new Criteria(Column.getColumn("FIM_Template", "PLATFORM_ID"), platformId, 0);
        crt = crt.and(crt2);
        DataObject doo = PersistenceDBUtil.getPersistence().get("FIM_Template", crt);
        if (!doo.isEmpty()) {
            // When several rows match, only the first one returned is used.
            Row fimTemplateRow = doo.getRow("FIM_Template", (Row) null);
            if (fimTemplateRow != null) {
                id = (Long) fimTemplateRow.get("TEMPL_ID");
            }
        }
        return (id);
    }

    /**
     * Replaces the template's locations. All existing request rows of the template are deleted
     * first, then the submitted locations are staged and added in one batch.
     */
    private static void updateTemplateDetail(long templId, JSONObject template, String platform) throws Exception {
        JSONArray includeLocations = template.getJSONArray("locations");
        // This delete runs at once, while the new rows are written only at the end, so a failure
        // in between leaves the template with no request rows.
        FIMDBUtil.deleteFIMRow(templId, "FIM_TemplateRequest", "TEMPL_ID");
        DataObject doo = DataAccess.constructDataObject();
        for (int pos = 0; pos < includeLocations.length(); pos++) {
            JSONObject location = includeLocations.getJSONObject(pos);
            String include = (String) location.get("include");
            if (include != null) {
                // Unlike addTemplateDetail, the username flag taken from the JSON is stored as is
                // for Linux too.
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
                    // Old exclude rows of this LOC_ID are cleared only when the location sends an
                    // "exclude" key. Otherwise any exclude rows left under this ID stay as they
                    // are.
                    FIMDBUtil.deleteFIMRow(reqLocId, "FIM_TemplateExclude", "LOC_ID");
                    JSONArray excludeArr = location.getJSONArray("exclude");
                    for (int excludeEle = 0; excludeEle < excludeArr.length(); excludeEle++) {
                        String excludeLoc = (String) excludeArr.get(excludeEle);
                        addTemplateExcludeRow(doo, reqLocId, excludeLoc, platform);
                    }
                }
            }
        }
        // Adding is skipped when every location lacked an include path, because doo is then empty.
        if (!doo.isEmpty()) {
            PersistenceDBUtil.getPersistence().add(doo);
        }
    }

    /**
     * Overwrites every column of one FIM_TemplateRequest row picked by its LOC_ID, and writes
     * immediately instead of staging in a DataObject.
     */
    private static void updateTemplateRow(long reqLocId, long templId, String include, int user, boolean isIncl, String fileType) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("FIM_TemplateRequest");
        Criteria criteria = new Criteria(Column.getColumn("FIM_TemplateRequest", "LOC_ID"), reqLocId, 2);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("TEMPL_ID", templId);
        updateQuery.setUpdateColumn("INCL_LOC", include);
        updateQuery.setUpdateColumn("USERNAME", user);
        updateQuery.setUpdateColumn("ISINCLUDE", isIncl);
        updateQuery.setUpdateColumn("FILETYPE", fileType);
        PersistenceDBUtil.getPersistence().update(updateQuery);
    }

    /**
     * This method is used to delete the template mappings of the given agent.<br>
     *
     * @param agentId
     * @throws DataAccessException
     */
    public static void deleteAllTemplateRequestRow(long agentId) throws DataAccessException {
        Criteria agentIdCri = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "AGENT_ID"), agentId, 2);
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_AgentTemplateMapping");
        deleteQuery.setCriteria(agentIdCri);
        PersistenceDBUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Deletes one template unless FIMUtil reports it as a default template. The return value tells
     * whether the delete query was issued.
     */
    private static boolean deleteTemplate(long tempId) throws DataAccessException {
        if (!FIMUtil.isDefaultTemplate(tempId)) {
            Criteria c = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), tempId, 2);
            DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_Template");
            deleteQuery.setCriteria(c);
            PersistenceDBUtil.getPersistence().delete(deleteQuery);
            return true;
        }
        //Cannot Delete the Default Template
        return false;
    }

    /**
     * Deletes the requested templates that are not default and, as the comment below notes, not
     * attached to an agent. Their IDs are first read from the mapping rows, with one entry per
     * mapping, so the same template can appear more than once.
     */
    private static void deleteTemplates(Long[] tempIds) throws Exception {

        Criteria configuredTemplCrt = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), tempIds, 8);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("FIM_AgentTemplateMapping", configuredTemplCrt);
        int configuredTempIdsLength = dataObject.size("FIM_AgentTemplateMapping") > 0 ? dataObject.size("FIM_AgentTemplateMapping") : 0;
        Long[] configuredTempIdsList = new Long[configuredTempIdsLength];
        if (configuredTempIdsLength > 0) {
            Iterator itr = dataObject.getRows("FIM_AgentTemplateMapping");
            int i = 0;
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                configuredTempIdsList[i++] = (Long) row.get("TEMPL_ID");
            }
        }

        // The eligibility filter is built once and used both for counting and for deleting, so the
        // count matches the rows the delete targets.
        Criteria templCrt = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), tempIds, 8);
        Criteria defaultTemplCrt = new Criteria(Column.getColumn("FIM_Template", "ISDEFAULT"), false, 0);
        Criteria crt = templCrt.and(defaultTemplCrt);

        if (configuredTempIdsList != null && configuredTempIdsList.length > 0) {
            // When no mappings exist, this filter is left out and only the default check limits
            // the delete.
            crt = crt.and(new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), configuredTempIdsList, 9));
        }
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_Template");
        deleteQuery.setCriteria(crt);
        // Counting must happen before the delete, since afterwards the same criteria would match
        // nothing.
        DataObject dataObject1 = PersistenceDBUtil.getPersistence().get("FIM_Template", crt);
        int validTempl = dataObject1.size("FIM_Template");
        PersistenceDBUtil.getPersistence().delete(deleteQuery);
        // Eligible templates are already deleted when this fires. Example: request [3, 4, 5] where
        // 4 is default and 5 is mapped gives validTempl 1, deletes template 3 and then throws. A
        // repeated ID in the request also makes the request count exceed validTempl.
        if (tempIds.length > validTempl) {
            //Some templates were not deleted as they are default templates or attached to an agent
            if (validTempl < 0 && configuredTempIdsLength < 0) {
                throw BaseStatusCode.getBaseStatusCode(1004015L);
            } else if (validTempl < 0 && configuredTempIdsLength > 0) {
                throw BaseStatusCode.getBaseStatusCode(1004028L);
            } else {
                throw BaseStatusCode.getBaseStatusCode(1004014L);
            }
        }
    }

    /**
     * Removes the single mapping that links this agent to this template. It is used for the
     * leftovers found by handleAgentTemplateMapping.
     */
    private static void deleteAgentTemplateMappingRow(long slid, Long templId) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "AGENT_ID"), slid, 0);
        Criteria c1 = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), templId, 0);
        Criteria crt = c.and(c1);
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("FIM_AgentTemplateMapping");
        deleteQuery.setCriteria(crt);
        PersistenceDBUtil.getPersistence().delete(deleteQuery);
    }
}
