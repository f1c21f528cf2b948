/*
 * Reads and writes the stored VirusTotal configuration through the persistence layer. Account
 * details live in ITSVirusTotalAccount, keyed by the VirusTotal vendor id, and the enabled flag
 * lives in ITSThreatAnalyticsVendors, keyed by the vendor reference name. addAccountDetails
 * inserts a new account row, whereas updateAuthToken only rewrites rows that already exist. Both
 * scale USER_SINCE by 1000, so, for example, 1600000000 is stored as 1600000000000.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;

import org.json.JSONObject;

public class VirusTotalConfigUtil {
    /**
     * Only the user id, email and since columns are written, and nothing is inserted when no row
     * matches the vendor id; a missing USER_SINCE is stored as 0.
     */
    public static void updateAuthToken(JSONObject accountDetails) throws Exception {

        UpdateQuery updateQuery = new UpdateQueryImpl("ITSVirusTotalAccount");
        updateQuery.setUpdateColumn("USER_ID", accountDetails.optString("USER_ID"));
        updateQuery.setUpdateColumn("USER_EMAIL", accountDetails.optString("USER_EMAIL"));
        updateQuery.setUpdateColumn("USER_SINCE", accountDetails.optLong("USER_SINCE") * 1000);
        Criteria criteria = new Criteria(Column.getColumn("ITSVirusTotalAccount", "VENDOR_ID"), ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorId(), QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Every vendor row whose reference name matches receives the same IS_ENABLED value.
     */
    public static void toggleServer(boolean isEnabled) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSThreatAnalyticsVendors", "REFERENCE_NAME"), ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorName(), QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("ITSThreatAnalyticsVendors");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("IS_ENABLED", isEnabled);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Builds the row from the server response with the VirusTotal vendor id attached, using empty
     * strings and 0 for fields the response lacks.
     */
    public static void addAccountDetails(JSONObject serverResponse) throws BaseStatusCode, DataAccessException {
        JSONObject virusTotalAccount = new JSONObject();
        virusTotalAccount.put("VENDOR_ID", ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorId());
        virusTotalAccount.put("USER_ID", serverResponse.optString("USER_ID"));
        virusTotalAccount.put("USER_EMAIL", serverResponse.optString("USER_EMAIL"));
        virusTotalAccount.put("USER_SINCE", serverResponse.optLong("USER_SINCE") * 1000);

        DBUtil.addRow("ITSVirusTotalAccount", virusTotalAccount);
    }

    /**
     * Reads through the cached persistence and uses only the first matching row; when no row
     * exists, the server counts as disabled.
     */
    public static boolean isServerEnabled() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ITSThreatAnalyticsVendors"));
        Criteria criteria = new Criteria(Column.getColumn("ITSThreatAnalyticsVendors", "REFERENCE_NAME"), ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorName(), QueryConstants.EQUAL);
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "IS_ENABLED"));
        selectQuery.setCriteria(criteria);
        ReadOnlyPersistence persistence = CommonUtil.getCachedPersistence();
        DataObject dataObject = persistence.get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ITSThreatAnalyticsVendors");
            return (boolean) row.get("IS_ENABLED");
        }
        return Boolean.FALSE;
    }
}
