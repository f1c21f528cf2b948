/*
 * Static entry points that AlertProfileAPI calls once a request is parsed, most of which forward
 * to AlertProfileActionHandler or AlertFileImportServlet. For non-admin users, delete, enable and
 * disable first pass the ids in the LIST array to checkIsValidAlertForOperator, and they stop with
 * status 7426 when it rejects them. Export changes nothing. It checks the selected profiles in
 * turn and reports whether they exist, plus the default and correlation flags of a profile.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertProfileHandler {
    public static final Logger LOGGER = Logger.getLogger(AlertProfileHandler.class.getName());

    public static void saveAlertProfile(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Long userId, Boolean isAdmin, Locale locale) throws BaseStatusCode {
        AlertProfileActionHandler.getInstance().saveAlert(reqJsonObject, responseBuilder, userId, isAdmin, locale);
    }

    public static void deleteAlertProfile(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Long userId, Boolean isAdmin, Locale locale) throws DataAccessException {
        // Admins skip the check. For other users, a rejected LIST sets 7426 and returns before
        // anything is deleted, and a missing LIST throws JSONException.
        if (!isAdmin) {
            if (!AlertUtil.checkIsValidAlertForOperator(JSONUtil.toStringArray(reqJsonObject.getJSONArray("LIST")), userId)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                return;
            }
        }
        AlertProfileActionHandler.getInstance().deleteAlert(reqJsonObject, responseBuilder, userId, isAdmin);
    }

    public static void enableAlertProfile(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Long userId, Boolean isAdmin, Locale locale) {
        if (!isAdmin) {
            if (!AlertUtil.checkIsValidAlertForOperator(JSONUtil.toStringArray(reqJsonObject.getJSONArray("LIST")), userId)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                return;
            }
        }
        // ACTION selects enabling in the shared enableOrDisableAlert call, and disableAlertProfile
        // sets DISABLEALERT on the same key instead.
        reqJsonObject.put("ACTION", "ENABLEALERT");
        AlertProfileActionHandler.getInstance().enableOrDisableAlert(reqJsonObject, responseBuilder, userId, isAdmin, locale);
    }

    public static void disableAlertProfile(JSONObject reqJsonObject, ResponseBuilder responseBuilder, Long userId, Boolean isAdmin, Locale locale) {
        if (!isAdmin) {
            if (!AlertUtil.checkIsValidAlertForOperator(JSONUtil.toStringArray(reqJsonObject.getJSONArray("LIST")), userId)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                return;
            }
        }
        reqJsonObject.put("ACTION", "DISABLEALERT");
        AlertProfileActionHandler.getInstance().enableOrDisableAlert(reqJsonObject, responseBuilder, userId, isAdmin, locale);
    }

    public static void importAlertProfile(ClientRequestHandler requestHandler, JSONObject reqJsonObject, ResponseBuilder responseBuilder, HttpServletRequest request) throws Exception {
        AlertFileImportServlet.importAlertProfile(requestHandler, reqJsonObject, responseBuilder, request);
    }

    /**
     * Walks PROFILES in order and stops at the first id that does not exist, or at the first one
     * flagged as default or correlation, so resultObject holds the flags of the last profile
     * examined. For [3, 7], with 3 plain and 7 default, the reply carries 7's flags and
     * isProfileExists true. If 7 did not exist, the reply keeps 3's flags with isProfileExists
     * false and status 7427. An empty PROFILES array returns only isProfileExists true.
     */
    public static void exportAlertProfile(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws Exception {
        JSONObject resultObject = new JSONObject();
        boolean isProfileExists = true;
        JSONArray profiles = reqJsonObject.getJSONArray("PROFILES");
        for (int i = 0; i < profiles.length(); i++) {
            if (!AlertUtil.checkAlertProfileExists(profiles.getLong(i))) {
                isProfileExists = false;
                break;
            } else {
                resultObject = AlertUtil.isDefaultProfile(profiles.getLong(i));
                if (resultObject.getBoolean("isDefault") || resultObject.getBoolean("isCorrelation")) {
                    break;
                }
            }
        }
        if (!isProfileExists) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        resultObject.put("isProfileExists", isProfileExists);
        responseBuilder.setResponse(resultObject);
    }
}
