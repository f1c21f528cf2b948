/*
 * Dispatches a security hardening query by SETTING_NAME. It looks the name up in
 * ADSSecurityHardeningSettings, loads the IMPL_CLASS of the first matching row by reflection, and
 * returns that class's answer. When no row matches or any step fails, it sets IS_CONFIGURED to
 * false on the given params and returns that same object.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Answers for any setting by handing it to the class that ADSSecurityHardeningSettings names for
 * it (SETTING_NAME, IMPL_CLASS). An unknown setting is reported as not configured.
 */
public class SecurityHardeningImpl implements SecurityHardeningInterface {

    private static final Logger LOGGER = Logger.getLogger(SecurityHardeningImpl.class.getName());

    @Override
    public JSONObject getSettings(JSONObject params) {
        try {
            // Only the first matching row is used, so duplicate setting names resolve to whichever
            // row comes first.
            Row settingRow = CommonUtil.getPersistence().get("ADSSecurityHardeningSettings", new Criteria(Column.getColumn("ADSSecurityHardeningSettings", "SETTING_NAME"), params.optString("SETTING_NAME"), 0)).getFirstRow("ADSSecurityHardeningSettings");
            if (settingRow != null) {
                // A new instance is made per call, and the class needs a public no-argument
                // constructor. Any failure here falls through to IS_CONFIGURED false.
                SecurityHardeningInterface impl = (SecurityHardeningInterface) Class.forName((String) settingRow.get("IMPL_CLASS")).newInstance();
                return impl.getSettings(params);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to read the security hardening setting " + params.optString("SETTING_NAME"), e);
        }
        params.put("IS_CONFIGURED", false);
        return params;
    }
}
