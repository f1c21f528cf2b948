/*
 * Adds a security-string criterion to the file-info report for one user, group or well-known SID.
 * The input's userId and objectClass choose a details table, and the first matching row gives the
 * SID string. That SID and this view's server ID are passed to
 * FileAnalysisViewUtil.getFullControlSecurityIdList. The map entry for the SID is stored under
 * ${SECURITY_STRING_CRITERIA} alongside the base criteria.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class UsersWithFullControlView extends FileInfoReportView {

    public UsersWithFullControlView(JSONObject dataMap) throws Exception {
        super(dataMap);
    }

    /**
     * Reads SID_STRING from the first row of the table whose given column matches userId. Returns
     * null when no row is found, or when any exception occurs; both cases are only logged.
     */
    private static String convertIdtoSid(Long userId, String tableName, String columnName) {
        String userSID = null;
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, columnName), userId, 0);
            DataObject dobj = CommonUtil.getPersistence().get(tableName, crit);
            if (dobj.containsTable(tableName)) {
                userSID = dobj.getFirstRow(tableName).get("SID_STRING").toString();
            } else {
                logger.log(Level.WARNING, "UserId " + userId + "not found in table " + tableName);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "DataAccessException while trying to convert user id to sid." + ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while trying to convert user id to sid." + ex);
        }
        return userSID;
    }

    /**
     * Generate Custom Criteria HashMap from the given JSON Data
     */
    @Override
    public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
        HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
        customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
        customQueryHashMap.put("${SECURITY_STRING_CRITERIA}", getUniqueSecurityKeyList(inputParamsJSON));
        return customQueryHashMap;
    }

    protected String getUniqueSecurityKeyList(JSONObject jsonData) throws Exception {
        Long userId = jsonData.getLong("userId");
        String userSid = null;
        // objectClass 1 uses the user table, 2 the group table and 3 the well-known SID table. Any
        // other value leaves userSid null, and that null is still passed on and used as the lookup
        // key.
        if (jsonData.getInt("objectClass") == 1) {
            userSid = convertIdtoSid(userId, "DspUserGeneralDetails", "USER_ID");
        } else if (jsonData.getInt("objectClass") == 2) {
            userSid = convertIdtoSid(userId, "DspGroupGeneralDetails", "GROUP_ID");
        } else if (jsonData.getInt("objectClass") == 3) {
            userSid = convertIdtoSid(userId, "DspWellKnownSIDDetails", "UNIQUE_ID");
        }
        // The returned map is keyed by SID, so only the entry for this SID is returned. The value
        // is null when the map has no such key.
        HashMap<String, String> securityIdListMap = FileAnalysisViewUtil.getFullControlSecurityIdList(userSid, this.getServerID(), null);
        return securityIdListMap.get(userSid);
    }
}
