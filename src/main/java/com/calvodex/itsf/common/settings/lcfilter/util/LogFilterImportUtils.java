/*
 * Imports log collection filters from an uploaded XML file whose root element is "Filters" and
 * whose children are "Filter" elements. A first pass with no overwrite list imports only new names
 * and collects existing names as duplicates. The client can then resend with a list of names to
 * overwrite, and only those are processed as updates. Each filter is read from its own child
 * elements, its device groups and devices are resolved to IDs, and it is then added to or updated
 * in the database.
 */
package com.calvodex.itsf.common.settings.lcfilter.util;

import com.adventnet.ds.query.Criteria;
import com.calvodex.itsf.common.client.component.handler.ComponentSpecificationHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogFilterImportUtils {
    private static final Logger LOGGER = Logger.getLogger(LogFilterImportUtils.class.getName());

    /**
     * The result carries either a "status" string for the cases that stop the import, or
     * "STATUS_CODE" 0 when every filter processed ran through, or 7427 for an unsupported file
     * version.
     */
    public static JSONObject importFilters(HttpServletRequest request, JSONObject requestJSON, Long userID) throws Exception {
        Document filterDocument = null;
        List<String> filtersChosenForOverWrite = new ArrayList<>();
        InputStream stream = ImplProvider.getFilterImpl().getInputStreamFromImportFile(request, requestJSON);
        filterDocument = ImplProvider.getFilterImpl().getDocumentBuilder().parse(stream);
        JSONObject importResult = new JSONObject();
        // The overwrite list is read from "dbFilterProfileNamesForOverWrite", but only when
        // "dbFilterImportFilePathForOverWrite" is present. An empty list means this is a fresh
        // import.
        if (requestJSON.has("dbFilterImportFilePathForOverWrite")) {
            JSONArray jsonArray = new JSONArray(requestJSON.getString("dbFilterProfileNamesForOverWrite"));
            for (int i=0; i<jsonArray.length();i++){
                filtersChosenForOverWrite.add(jsonArray.getString(i));
            }
        }

        // Normalizing merges adjacent text nodes, so getTextContent on the child elements returns
        // their text in one piece.
        filterDocument.getDocumentElement().normalize();
        if (filterDocument.getElementsByTagName("Filter") == null && filterDocument != null && filtersChosenForOverWrite.isEmpty()) {
            importResult.put("status", "invalidImport");
            return importResult;
        }
        if ("Filters".equals(filterDocument.getDocumentElement().getNodeName())) {
            NodeList filtersNodeList = filterDocument.getElementsByTagName("Filter");
            int importedDBFiltersTotalCount = filtersNodeList.getLength();
            List<String> duplicateProfiles = new ArrayList<>();
            // The loop returns at the first fatal case. Filters imported before that point stay in
            // the database.
            for (int dbFilterIndex = 0; dbFilterIndex < importedDBFiltersTotalCount ; dbFilterIndex++) {
                Node dbFilterNode = filtersNodeList.item(dbFilterIndex);
                int importStatus= 0;
                if (dbFilterNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element dbFilterElement = (Element) dbFilterNode;
                    String filterName = dbFilterElement.getAttribute("Name");
                    boolean isFreshImport = filtersChosenForOverWrite.isEmpty();
                    // When overwriting, filters whose names are not on the chosen list are skipped
                    // silently.
                    if (isFreshImport || filtersChosenForOverWrite.contains(filterName)) {
                        JSONObject isExistingDetails = LogFilterUtils.checkIfExistingFilter(filterName, true, null);
                        if (isExistingDetails.getBoolean("isExisting")) {
                            // An existing predefined filter stops the whole import, even in
                            // overwrite mode.
                            if (isExistingDetails.getBoolean("isPredefined")) {
                                importResult.put("status", "predefinedImport");
                                return importResult;
                            } else if (isFreshImport) {
                                duplicateProfiles.add(filterName);
                                continue;
                            }
                        }
                        // Name validation runs only for filters that get past the existing-name
                        // check. Duplicates collected in a fresh import are not validated here.
                        if (!ITSFCommonUtil.isValidNamePattern(filterName) || filterName.trim().length() <= 0) {
                            importResult.put("status", "invalidFileName");
                            return importResult;
                        }
                        int filterVersion = 0;
                        // The version is read from the root element, so all filters in a file
                        // share one format. With no Version attribute it stays 0, which takes the
                        // default branch.
                        if (filterDocument.getDocumentElement().hasAttribute("Version")) {
                            filterVersion = Integer.parseInt(filterDocument.getDocumentElement().getAttribute("Version"));
                        }
                        LOGGER.log(Level.INFO,"Importing Filter : "+filterName+" | version : "+filterVersion+" | userID : "+userID);

                        switch(filterVersion) {
                            case 1:
                                importStatus=handleFilterV1Import(filterName, dbFilterElement, userID, !isFreshImport);
                                break;
                            default:
                                importResult.put("STATUS_CODE",7427);
                                return importResult;
                        }
                    }
                }
            }
            // Duplicates are reported only after the loop, so every new filter in the same file
            // has already been added. The file path is returned for a second, overwrite call only
            // when the "ALL" page specification allows overwriting profiles.
            if(duplicateProfiles.size() > 0) {
                importResult.put("duplicateFilterProfiles", duplicateProfiles);
                Long pageid = ComponentSpecificationHandler.pageIdFromPageName("ALL");
                JSONObject result = ComponentSpecificationHandler.getSpecificationValueByPageId(pageid);
                if(result.getBoolean("OVERWRITE_FILTER_PROFILE")) {
                    importResult.put("dbFilterImportFilePath", ImplProvider.getFilterImpl().getFilePath(request));
                }
                importResult.put("status", "duplicate");
                return importResult;
            }
        }
        else {
            importResult.put("status", "invalidImport");
            return importResult;
        }
        importResult.put("STATUS_CODE", 0);
        return importResult;
    }

    /**
     * Reads one version 1 filter element. The "Criteria" child supplies the criteria type
     * attribute and a JSON criteria body, and the children "LogTypeGroup", "DeviceGroups" and
     * "Devices" supply the targets. The method returns the status of the database add or update.
     */
    private static int handleFilterV1Import(String filterName, Element dbFilterElement, final Long userID, boolean isDuplicate) throws  Exception {
        Element dbFilterCriteriaNode = (Element) dbFilterElement.getElementsByTagName("Criteria").item(0);
        String criteriaType = dbFilterCriteriaNode.getAttribute("CriteriaType");
        JSONObject criteria = new JSONObject(dbFilterCriteriaNode.getTextContent());
        int status = Integer.parseInt(dbFilterElement.getAttribute("EnableStatus"));
        String logTypeGroup = dbFilterElement.getElementsByTagName("LogTypeGroup").item(0).getTextContent();
        String deviceGroups = dbFilterElement.getElementsByTagName("DeviceGroups").item(0).getTextContent();
        String devices = dbFilterElement.getElementsByTagName("Devices").item(0).getTextContent();

        String[] deviceGroupNames = null;
        HashSet<Long> selectedGroupIDs = new HashSet<>();
        // These placeholder texts mean the field was left unfilled, so no names are resolved for
        // it.
        if(!(deviceGroups.equalsIgnoreCase("Enter HostGroupNames Here")))
        {
            deviceGroupNames = deviceGroups.split(",");
            for(String name : deviceGroupNames)
            {
                // Each group name is resolved to an ID. These IDs are later passed in as the
                // selected groups for normalization.
                selectedGroupIDs.add(DeviceGroupUtil.getDeviceGroupId(name));
            }
        }

        String[] deviceNames = null;
        if(!(devices.equalsIgnoreCase("Enter HostNames Here")))
        {
            deviceNames = devices.split(",");
        }

        Criteria deviceIDCrit = LogFilterUtils.getDeviceCriteria(deviceGroupNames, deviceNames);
        Criteria deviceCrit = LogFilterUtils.getDeviceTypeCriteria(logTypeGroup);
        // If no device criteria were built, devCrit is null regardless of the log type criteria.
        // Otherwise the device criteria are combined with the log type criteria when those exist.
        Criteria devCrit = deviceIDCrit == null ? null : deviceCrit == null ? deviceIDCrit : deviceCrit.and(deviceIDCrit);
        // The device IDs are taken from the map entry for this filter's own log type group.
        HashSet<Long> deviceIDs = (HashSet) LogFilterUtils.fillLogGroupVsDevices(devCrit).get(logTypeGroup);

        HashSet<Long> groupIDs = new HashSet<>();
        // groupIDs starts empty and is filled by the normalization together with deviceIDs.
        LogFilterUtils.normalizeDeviceGroupIDsAndDeviceIDs(groupIDs, deviceIDs, selectedGroupIDs);
        // A filter with no resolved groups or devices is stored disabled, whatever its
        // EnableStatus attribute says.
        if(deviceIDs.isEmpty() && groupIDs.isEmpty())
        {
            status = 0;
        }

        LOGGER.log(Level.INFO,"Filter (v0) Details => Name : "+filterName+" | Status : "+status+" | deviceIDs : "+deviceIDs);
        LOGGER.log(Level.INFO,"Filter (v0) Criteria => logType : "+logTypeGroup+" | criteriaType : "+criteriaType+" | criteria : "+criteria);
        // In overwrite mode the existing row is found by name and updated in place, which keeps
        // its ID. A new row is owned by the importing user.
        if(isDuplicate) {
            Long filterID = LogFilterUtils.getFilterID(filterName);
            return LogFilterUtils.updateFilterInDB(filterID, filterName, status, logTypeGroup, criteriaType, criteria, groupIDs, deviceIDs);
        }
        return LogFilterUtils.addFilterToDB(filterName, status, logTypeGroup, criteriaType, criteria, groupIDs, deviceIDs, userID);
    }
}
