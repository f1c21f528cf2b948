/*
 * Declares the operations the log collection filter code leaves to an implementation: locating and
 * reading an import file, severity conversion, auditing, access and feature checks, user name
 * lookup, predefined-filter criteria, profile lifecycle callbacks, modification checks, an XML
 * DocumentBuilder and sync updates. The servlet in this document calls isFeatureRestricted and
 * getDocumentBuilder on the object returned by ImplProvider.getFilterImpl().
 */
package com.calvodex.itsf.common.settings.lcfilter.adapter;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;

public interface FilterAdapter {

    String getFilePath(HttpServletRequest req) throws Exception;

    InputStream getInputStreamFromImportFile(HttpServletRequest req, JSONObject progressDetails) throws Exception;

    Object convertSeverity(Object severity, boolean getStringValue, String logType) throws Exception;

    void handleAuditing(String conjunction, List<String> auditInfo) throws Exception;

    boolean isAccessible(UserAccessResource resource) throws Exception;

    String getUserName(Long userId) throws DataAccessException;

    Criteria getPredefinedFilters();

    /**
     * Device IDs arrive as a HashSet, so a device listed twice is passed once; assignedToAgents is
     * handed through as given.
     */
    void addProfile(Long profileId, JSONObject profileAuditDetails, HashSet<Long> deviceIds, String filterName, boolean assignedToAgents);

    void updateProfile(Long modifyProfileId, JSONObject profileAuditDetails, HashSet<Long> deviceIds, String filterName, boolean assignedToAgents);

    void enableProfile(Long profileId);

    void disableProfile(Long profileId);

    void deleteProfile(Long profileId);

    boolean isModifiable(JSONObject zohoFilterObject, long technicianID) throws Exception;

    /**
     * The servlet actions refuse with status 7426 whenever this returns true for the code
     * LOG_COLLECTION_FILTER.
     */
    boolean isFeatureRestricted(String featureCode);

    DocumentBuilder getDocumentBuilder();

    void handleFilterSyncUpdate(HashSet<Long> ids, LCModifiedOperation filterOperation) throws DataAccessException;
}
