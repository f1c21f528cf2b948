/*
 * Reads the VirusTotal vendor record and its linked account row from the database and turns them
 * into a JSON summary for display. The one-argument overload takes the stored token from the
 * factory's config handler and passes it to the two-argument form. That form runs a single joined
 * query filtered to the VirusTotal vendor name. The enabled and configured flags come from the
 * vendor row, while the user id, email, join date and masked access key come from the account row
 * and the given token. Failures surface as BaseStatusCode 7429.
 */
package com.calvodex.itsf.common.threat.analytics.virustotal.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.calvodex.itsf.common.threat.factory.ThreatFactory;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VirusTotalConfigurationDataProvider {

    public static final Logger LOGGER = Logger.getLogger(VirusTotalConfigurationDataProvider.class.getName());

    /**
     * Looks the token up first, so a failure in the config handler is thrown before any query
     * runs.
     */
    public static JSONObject getConfigurationDetails(TimeZone clientTimeZone) throws BaseStatusCode {
        String accessToken = ThreatFactory.getVirusTotalConfigHandler().getAuthToken();
        return getConfigurationDetails(clientTimeZone, accessToken);
    }

    /**
     * The token is never read by this query; the caller supplies it, and only its masked form
     * reaches the result.
     */
    public static JSONObject getConfigurationDetails(TimeZone clientTimeZone, String accessToken) throws BaseStatusCode {
        Criteria threatAnalyticsVendorNameCriteria = new Criteria(Column.getColumn("ITSThreatAnalyticsVendors", "REFERENCE_NAME"), ITSThreatConstants.ThreatTPIVendors.VIRUSTOTAL.getVendorName(), 0);
        SelectQuery virusTotalConfigurationSelectQuery = new SelectQueryImpl(new Table("ITSThreatAnalyticsVendors"));
        virusTotalConfigurationSelectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_NAME"));
        virusTotalConfigurationSelectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "VENDOR_ID"));
        virusTotalConfigurationSelectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "IS_ENABLED"));
        virusTotalConfigurationSelectQuery.addSelectColumn(Column.getColumn("ITSThreatAnalyticsVendors", "IS_CONFIGURED"));
        virusTotalConfigurationSelectQuery.addSelectColumn(Column.getColumn("ITSVirusTotalAccount", "*"));
        virusTotalConfigurationSelectQuery.addJoin(new Join("ITSThreatAnalyticsVendors", "ITSVirusTotalAccount", new String[]{"VENDOR_ID"}, new String[]{"VENDOR_ID"}, 1));
        virusTotalConfigurationSelectQuery.setCriteria(threatAnalyticsVendorNameCriteria);
        JSONObject returnObject = new JSONObject();
        Persistence persistence;
        try {
            persistence = CommonUtil.getPersistence();
            DataObject dataObject = persistence.get(virusTotalConfigurationSelectQuery);
            // No vendor row for VirusTotal means there is nothing configured to show, and this is
            // reported as 7429.
            if (dataObject.isEmpty()) {
                throw BaseStatusCode.getBaseStatusCode(7429);
            }
            Row threatAnalyticsVendorsRow = dataObject.getFirstRow("ITSThreatAnalyticsVendors");
            returnObject.put("IS_ENABLED", threatAnalyticsVendorsRow.get("IS_ENABLED"));
            returnObject.put("IS_CONFIGURED", threatAnalyticsVendorsRow.get("IS_CONFIGURED"));

            // Any exception while reading the account row is logged and replaced with status 7429,
            // as is every non-status exception in this block.
            Row virusTotalAccountConfigRow = dataObject.getFirstRow("ITSVirusTotalAccount");
            returnObject.put("USER_ID", virusTotalAccountConfigRow.get("USER_ID"));
            String userEmail = (String) virusTotalAccountConfigRow.get("USER_EMAIL");
            // In demo mode the email is masked through StringUtil before it is returned; otherwise
            // it is returned as stored.
            returnObject.put("USER_EMAIL", CommonUtil.isDemo() ? StringUtil.maskString(userEmail, 3) : userEmail);
            Map<Object, Object> transformerArguments = new HashMap<>();
            transformerArguments.put("clienttimezone", clientTimeZone);
            // USER_SINCE is stored as epoch milliseconds and is rendered as a date in the caller's
            // time zone, which is passed under the clienttimezone key.
            returnObject.put("USER_SINCE", TransformerUtil.getDateFromMilliSec((Long) virusTotalAccountConfigRow.get("USER_SINCE"), transformerArguments));
            returnObject.put("ACCESS_KEY", ITSFThreatUtil.getMaskedAccessToken(accessToken));
            return returnObject;

        } catch (BaseStatusCode baseStatusCode) {
            throw baseStatusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching schedule details ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }
}
