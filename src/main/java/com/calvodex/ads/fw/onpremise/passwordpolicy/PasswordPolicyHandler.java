/*
 * Collects the password rules for the current product as one JSON object. It looks up the adapter
 * registered as PASSWORD_POLICY_ADAPTER, reads the ADSPasswordPolicyConfiguration rows that match
 * the adapter's policy criteria, and copies every column of the first matching row into the
 * result.
 */
package com.calvodex.ads.fw.onpremise.passwordpolicy;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The password rules shown where a technician's password is set: the columns of the product's
 * ADSPasswordPolicyConfiguration row, chosen by the product's PasswordPolicyAdapter
 * (PASSWORD_POLICY_ADAPTER).
 */
public class PasswordPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(PasswordPolicyHandler.class.getName());

    public static JSONObject getPasswordPolicyCriteria() {
        JSONObject criteria = new JSONObject();
        try {
            PasswordPolicyAdapter adapter = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PASSWORD_POLICY_ADAPTER");
            DataObject policyDO = CommonUtil.getPersistence().get("ADSPasswordPolicyConfiguration", adapter.getPwdPolicyCriteria());
            Row policyRow = policyDO.getFirstRow("ADSPasswordPolicyConfiguration");
            // When no row matches, the result stays empty instead of failing.
            if (policyRow != null) {
                for (Object column : policyRow.getColumns()) {
                    // A null column becomes JSONObject.NULL, because org.json would drop the key
                    // on a Java null; this way every column of the row appears in the result.
                    criteria.put(column.toString(), policyRow.get(column.toString()) == null ? JSONObject.NULL : policyRow.get(column.toString()));
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the object is returned as far as it was filled, often
            // empty.
            LOGGER.log(Level.SEVERE, "Unable to read the password policy", e);
        }
        return criteria;
    }
}
