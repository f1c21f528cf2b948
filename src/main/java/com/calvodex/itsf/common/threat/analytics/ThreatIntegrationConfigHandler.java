/*
 * Keeps the link between a threat-analytics vendor and its stored key-based credential, and
 * switches the vendor's enabled and configured flags. A new key goes through setAuthCredential,
 * which returns the credential ID. setServerConfigured(long, long) then records the
 * vendor-to-credential mapping and turns both flags on. Later, getAuthCredID finds that ID so
 * updateAuthToken can replace the key in place.
 */
package com.calvodex.itsf.common.threat.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ThreatIntegrationConfigHandler {

    public static final Logger LOGGER = Logger.getLogger(ThreatIntegrationConfigHandler.class.getName());

    /**
     * Returns null when the vendor has no mapping row. If several rows match, only the first row's
     * ID is used. The read goes through the cached persistence, so it may reflect cached data
     * rather than a fresh database read.
     */
    public static Long getAuthCredID(long vendorID) throws Exception {
        Long authCredID = null;
        Criteria crit = new Criteria(Column.getColumn("ITSThreatAnalyticsVendorsVsADSAuthCredentials", "VENDOR_ID"), vendorID, 0);
        SelectQuery query = new SelectQueryImpl(new Table("ITSThreatAnalyticsVendorsVsADSAuthCredentials"));
        query.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendorsVsADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
        query.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendorsVsADSAuthCredentials", "VENDOR_ID"));
        query.setCriteria(crit);
        DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ITSThreatAnalyticsVendorsVsADSAuthCredentials");
            authCredID = Long.valueOf(row.get("AUTH_CREDENTIAL_ID").toString());
        }
        return authCredID;
    }

    /**
     * Builds a KEY_BASED credential request from the key, saves the credential as a new entry, and
     * returns the ID read from the credential after it is saved.
     */
    public static long setAuthCredential(String key) throws Exception {
        JSONObject requestParams = new JSONObject();
        requestParams.put("AUTH_TOKEN", key);
        requestParams.put("TYPE", "KEY_BASED");
        // The cast throws ClassCastException if the handler returns any other credential type.
        KeyBasedCredentials credential = (KeyBasedCredentials) CredentialHandler.getCustomCredential(requestParams);
        credential.setAuthToken(key);
        CredentialHandler.createNewCredentialEntry(credential);
        return credential.getAuthCredentialId();
    }

    /**
     * The mapping row is inserted before the vendor row is updated, and both steps share one
     * catch. Any exception from either step is replaced by status code 7429, and the original
     * cause is not kept.
     */
    public static void setServerConfigured(long vendorID, long authCredID) throws BaseStatusCode {
        try {
            JSONObject threatAuthCredRow = new JSONObject();
            threatAuthCredRow.put("AUTH_CREDENTIAL_ID", authCredID);
            threatAuthCredRow.put("VENDOR_ID", vendorID);
            DBUtil.addRow("ITSThreatAnalyticsVendorsVsADSAuthCredentials", threatAuthCredRow);

            // Both IS_ENABLED and IS_CONFIGURED are set to true together for the matching
            // VENDOR_ID.
            Criteria vendorTableCriteria = new Criteria(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_ID"), vendorID, 0);
            UpdateQuery updateQuery = new UpdateQueryImpl("ITSThreatAnalyticsVendors");
            updateQuery.setCriteria(vendorTableCriteria);
            updateQuery.setUpdateColumn("IS_ENABLED", true);
            updateQuery.setUpdateColumn("IS_CONFIGURED", true);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Matches on STATIC_VENDOR_ID rather than VENDOR_ID and sets both flags to the same value, so
     * passing false disables and unconfigures the vendor. It never throws: failures are only
     * logged.
     */
    public static void setServerConfigured(long staticVendorId, boolean isConfigured) {
        try {
            Criteria vendorTableCriteria = new Criteria(Column.getColumn("ITSThreatAnalyticsVendors", "STATIC_VENDOR_ID"), staticVendorId, 0);
            UpdateQuery updateQuery = new UpdateQueryImpl("ITSThreatAnalyticsVendors");
            updateQuery.setCriteria(vendorTableCriteria);
            updateQuery.setUpdateColumn("IS_ENABLED", isConfigured);
            updateQuery.setUpdateColumn("IS_CONFIGURED", isConfigured);
            CommonUtil.getPersistence().update(updateQuery);
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to set server status, staticVendorId:{0}, isConfigured:{1}", new Object[]{staticVendorId, isConfigured});
        }

    }


    /**
     * Loads the existing credential by ID, overwrites only its token and writes it back. The
     * credential ID is unchanged, so the vendor mapping stays valid. Any failure, including a
     * non-key-based credential, surfaces as status code 7429.
     */
    public static void updateAuthToken(String authToken, long authCredID) throws BaseStatusCode {
        try {
            KeyBasedCredentials credentials = (KeyBasedCredentials)CredentialHandler.getCredential(authCredID);
            credentials.setAuthToken(authToken);
            CredentialHandler.updateCredentialEntry(credentials);
        }catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }
}
