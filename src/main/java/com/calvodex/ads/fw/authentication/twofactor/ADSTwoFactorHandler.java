/*
 * Reads the two-factor switch from the auth config, lists the enabled authentication modes from
 * their table, and reports or removes user enrolments. Each enrolment records the user's chosen
 * mode and the enrolment time. Every read and delete goes straight to the persistence layer;
 * nothing is cached.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-factor authentication: whether it is on (TFA_ENABLED in ADSAuthConfigParams), the enabled
 * modes (ADSTFAModes, by PAMMODULE_ID) and each user's enrolment (ADSTFAUserEnrollment).
 */
public class ADSTwoFactorHandler {

    private ADSTwoFactorHandler() {
    }

    public static boolean isTwoFactorAuthEnabled() {
        // A missing parameter, or any text other than true, reads as false.
        return Boolean.parseBoolean(AuthConfigHandler.getParam("TFA_ENABLED", "false"));
    }

    public static List<Long> getEnabledTFAModes() throws Exception {
        List<Long> modes = new ArrayList<Long>();
        // Only rows flagged enabled are read; the list is empty when none are.
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSTFAModes", new Criteria(Column.getColumn("ADSTFAModes", "IS_ENABLED"), Boolean.TRUE, 0));
        for (Iterator<?> rows = dataObject.getRows("ADSTFAModes"); rows.hasNext();) {
            modes.add((Long) ((Row) rows.next()).get("PAMMODULE_ID"));
        }
        return modes;
    }

    /** USER_ID and IS_ENROLLED, with the user's PAMMODULE_ID and ENROLLED_TIME when enrolled. */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws Exception {
        JSONObject details = new JSONObject();
        Long userId = AuthUtil.getUserId(loginName, domainName);
        // Put first so the key is always present; an unknown user gets only IS_ENROLLED false,
        // without USER_ID.
        details.put("IS_ENROLLED", false);
        if (userId == null) {
            return details;
        }
        details.put("USER_ID", userId);
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSTFAUserEnrollment", new Criteria(Column.getColumn("ADSTFAUserEnrollment", "USER_ID"), userId, 0));
        if (!dataObject.isEmpty()) {
            // Only the first enrolment row of the user is reported.
            Row row = dataObject.getFirstRow("ADSTFAUserEnrollment");
            details.put("IS_ENROLLED", true);
            details.put("PAMMODULE_ID", row.get("PAMMODULE_ID"));
            details.put("ENROLLED_TIME", row.get("ENROLLED_TIME"));
        }
        return details;
    }

    /** Removes the enrolment of each user id in the array. */
    public static void deleteUserEnrollment(JSONArray userIds) throws Exception {
        // An empty array returns without a delete; getLong throws for an entry that is not a
        // number.
        if (userIds.length() == 0) {
            return;
        }
        Long[] ids = new Long[userIds.length()];
        // The ids are gathered into one array, so a single delete with one criterion covers them
        // all.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = userIds.getLong(i);
        }
        DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "USER_ID"), ids, 8));
    }
}
