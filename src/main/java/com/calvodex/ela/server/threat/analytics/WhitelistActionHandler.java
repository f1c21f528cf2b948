/*
 * Handles whitelist requests for threat sources from the threat analytics window.
 * toggleWhitelistSource checks that the product is not in demo mode and that the user has threat
 * delegation, then runs the add or remove operation through WhitelistDataHandler and returns a
 * localized success message. isWhiteListedSource splits a raw source into feed type and data and
 * asks ThreatManagementAPI whether it is whitelisted.
 */
package com.calvodex.ela.server.threat.analytics;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.data.WhitelistDataHandler;

import org.json.JSONObject;

public class WhitelistActionHandler {

    private static final ProductBundle I18N = ProductBundle.getInstance();

    /**
     * OPERATION selects the action, and unknown values give status 7427. A missing OPERATION
     * yields null, and switching on a null String throws NullPointerException instead of 7427.
     */
    public static String toggleWhitelistSource(JSONObject reqJsonObject) throws BaseStatusCode {
        if (!CommonUtil.isDemo() && ThreatManagementAPI.isThreatDelegated(UserHandler.getUserId())) {
            String operation = reqJsonObject.optString("OPERATION", null);
            switch (operation) {
                case "WHITELIST_SOURCE": {
                    // The source is first split into a feed_type and a data value;
                    // ThreatFeedType.valueOf throws if feed_type names no enum constant.
                    JSONObject jsonObject = WhitelistDataHandler.getInstance().getIpUrlCIDRDomainFromSource(reqJsonObject.optString("THREAT_SOURCE", null));
                    WhitelistDataHandler.getInstance().validateAndAddToWhitelistedSource(new ThreatSourceValue(ThreatFeedType.valueOf(jsonObject.optString("feed_type", null)), jsonObject.optString("data", null)), "-", reqJsonObject.optString("LOGIN_NAME").toString(), false);
                    return I18N.getString("ember_threat_analytics_window_whitelist_success");
                }
                case "REMOVE_FROM_WHITELISTED_SOURCES": {
                    WhitelistDataHandler.getInstance().deleteWhitelistedSource(reqJsonObject.optString("THREAT_SOURCE", null));
                    return I18N.getString("ember_threat_analytics_window_remove_from_whitelist_success");
                }
                default: {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
            }
        } else {
            // Demo mode or a user without threat delegation is refused with status 7426 before the
            // request is read.
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    /**
     * getString throws JSONException if feed_type or data is absent from the split result, so an
     * unparseable source raises an exception instead of returning false.
     */
    public static boolean isWhiteListedSource(String threatSource) {
        WhitelistDataHandler whitelistDataHandler = WhitelistDataHandler.getInstance();
        JSONObject whitelistSourceData = whitelistDataHandler.getIpUrlCIDRDomainFromSource(threatSource);
        ThreatSourceValue threatSourceValue =  new ThreatSourceValue(ThreatFeedType.valueOf(whitelistSourceData.getString("feed_type")), whitelistSourceData.getString("data"));
        return ThreatManagementAPI.isWhiteListed(threatSourceValue);
    }
}
