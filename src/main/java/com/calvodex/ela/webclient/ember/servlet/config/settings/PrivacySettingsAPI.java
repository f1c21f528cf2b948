/*
 * Serves the privacy settings screen. getConfig reports three values as one JSON object: the GDPR
 * flag from a JVM system property, the caller's export-password protection state, and the tracker
 * flag from the SystemConfigurations conf table. saveConfig writes submitted values back to the
 * same places. Both methods build an anonymous subclass of PrivacySettingsRequestHandler: its
 * constructor parses the "request" parameter, execute fills the response, and getResult runs
 * execute and writes the JSON reply. setExportPassword inserts or updates the caller's
 * EventlogUsersPersonal row, keyed by login ID.
 */
package com.calvodex.ela.webclient.ember.servlet.config.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.technician.audit.handler.settings.PrivacySettingsAuditOperationHandler;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.za.ela.utils.Utils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettingsAPI {

    public static final Logger LOGGER = Logger.getLogger(PrivacySettingsAPI.class.getName());

    public static volatile PrivacySettingsAPI instance = null;
    /**
     * The JVM initializes this holder only on the first getInstance call, so the single instance
     * is created lazily without explicit locking.
     */
    private static class PrivacySettingsInstanceProvider {
        public static final PrivacySettingsAPI INSTANCE = new PrivacySettingsAPI();
    }

    private PrivacySettingsAPI() {

    }

    public static PrivacySettingsAPI getInstance() {
        return PrivacySettingsInstanceProvider.INSTANCE;
    }

    public void getConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The overridden execute only fills responseBuilder; getResult, called right after, runs
        // it and writes the reply.
        new PrivacySettingsRequestHandler(request, response) {
            @Override
            void execute() throws DataAccessException {

                // Keys in this object are the same ones saveConfig reads back, so the UI can
                // round-trip them.
                JSONObject privacySettingsConfig = new JSONObject();

                // IS_GDPR_COMPLIANT
                privacySettingsConfig.put("IS_GDPR_COMPLIANT", Boolean.valueOf(System.getProperty("GDPRCompliant", "false")));

                // ENABLE_PASSWORD_PROTECT
                JSONObject exportPasswordProtectionDetails = PrivacySettingsAuditOperationHandler.getExportPasswordProtectionDetails(requestHandler.getUserID(), false);
                privacySettingsConfig.put("ENABLE_PASSWORD_PROTECT", exportPasswordProtectionDetails.getBoolean("isEnabled"));

                // IS_METRACK_ENABLED
                String isMETrackerEnabled = (String) ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "isMETrackerEnabled");
                // Boolean.valueOf yields false for null or any text other than "true" (ignoring
                // case), so a missing conf entry reports false.
                privacySettingsConfig.put("IS_METRACK_ENABLED", Boolean.valueOf(isMETrackerEnabled));

                responseBuilder.setResponse(privacySettingsConfig);
            }
        }.getResult();
    }

    public void saveConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {

        new PrivacySettingsRequestHandler(request, response) {
            @Override
            void execute() throws DataAccessException {

                // IS_GDPR_COMPLIANT
                String isGdprCompliant = String.valueOf(reqJsonObject.optString("IS_GDPR_COMPLIANT", "false"));
                // equalsIgnoreCase(null) is false, so an unset property always triggers a write;
                // the conf table is updated before the property so the stored and in-memory values
                // end up matching.
                if (!isGdprCompliant.equalsIgnoreCase(System.getProperty("GDPRCompliant"))) {
                    ITSFCommonUtil.addorUpdateConfigurationForConfTable("SystemConfigurations", "GDPRCompliant", isGdprCompliant);
                    System.setProperty("GDPRCompliant", isGdprCompliant);
                }

                // IS_METRACK_ENABLED
                Boolean isMeTrackerEnabled = Boolean.parseBoolean(reqJsonObject.optString("IS_METRACK_ENABLED", "false"));
                // Toggles only on a real change; an absent IS_METRACK_ENABLED key defaults to
                // "false" and so disables tracking if it is on.
                if (METrack.isEnable() != isMeTrackerEnabled) {
                    if (isMeTrackerEnabled) {
                        METrack.enable();
                    } else {
                        METrack.disable();
                    }
                }

                // ENABLE_PASSWORD_PROTECT and EXPORT_PASSWORD
                Boolean enablePasswordProtect = Boolean.parseBoolean(reqJsonObject.optString("ENABLE_PASSWORD_PROTECT"));
                String exportPassword = null;
                // With protection off the password stays null, and that null is written to the
                // stored row, clearing any earlier password.
                if (enablePasswordProtect) {
                    exportPassword = reqJsonObject.optString("EXPORT_PASSWORD", null);
                }

                // Runs last, so a DataAccessException here is reported after the GDPR and tracker
                // changes above have already been applied.
                setExportPassword(requestHandler.getUserID(), exportPassword);
            }
        }.getResult();
    }

    /**
     * Sets the export password for a user, creating the EventlogUsersPersonal row on first use and
     * updating it otherwise.
     */
    public static void setExportPassword(Long userId, String password) throws DataAccessException {
        DataObject exportPasswordDO = Utils.getExportPasswordDO(userId);
        // Insert path: no data object at all, or one that lacks the personal table; an empty
        // object is built in the first case so the row has somewhere to go.
        if (exportPasswordDO == null || !exportPasswordDO.containsTable("EventlogUsersPersonal")) {
            if (exportPasswordDO == null) {
                exportPasswordDO = CommonUtil.getPersistence().constructDataObject();
            }
            // The new row is keyed by LOGIN_ID rather than user ID, so the user's AaaLogin row is
            // looked up first; getFirstValue takes the first match.
            DataObject loginTableDO = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
            Long loginId = (Long) loginTableDO.getFirstValue("AaaLogin", "LOGIN_ID");

            // A user with no login row gets nothing written and no error.
            if (loginId != null) {
                Row exportPasswordRow = new Row("EventlogUsersPersonal");
                exportPasswordRow.set("LOGIN_ID", loginId);
                exportPasswordRow.set("EXPORT_PASSWORD", password);
                exportPasswordDO.addRow(exportPasswordRow);
                CommonUtil.getPersistence().add(exportPasswordDO);
            }
        } else {
            // Update path: only the first existing row is changed, and only its EXPORT_PASSWORD
            // column.
            Row exportPasswordRow = exportPasswordDO.getFirstRow("EventlogUsersPersonal");
            exportPasswordRow.set("EXPORT_PASSWORD", password);
            exportPasswordDO.updateRow(exportPasswordRow);
            CommonUtil.getPersistence().update(exportPasswordDO);
        }
    }

    /**
     * Shared template for the two endpoints; subclasses implement execute against the parsed
     * request and the response builder.
     */
    abstract static class PrivacySettingsRequestHandler {
        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        JSONObject reqJsonObject;

        /**
         * reqJsonObject stays null when the "request" parameter is absent or fails to parse; a
         * parse failure is only logged, not reported to the client.
         */
        PrivacySettingsRequestHandler(HttpServletRequest req, HttpServletResponse res) {
            requestHandler = new ClientRequestHandler(req, res);
            responseBuilder = new ResponseBuilder();
            String request = requestHandler.getRequestParameter("request");
            if (request != null) {
                try {
                    reqJsonObject = new JSONObject(request);
                    // The EXPORT_PASSWORD field name is handed to resolveDefaultEncytdFields
                    // before any execute sees the object.
                    requestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[]{"EXPORT_PASSWORD"});
                } catch (JSONException e) {
                    LOGGER.log(Level.SEVERE, "JSON Exception occurred in PrivacySettingsRequestHandler", e);
                }
            }
        }

        abstract void execute() throws DataAccessException;

        /**
         * Only DataAccessException is turned into a status (7429); other exceptions from execute
         * propagate and no reply is written here.
         */
        public void getResult() throws IOException {
            try {
                execute();
            } catch (DataAccessException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                LOGGER.log(Level.SEVERE, "Exception occurred", e);
            }
            // Reached both on success and after a caught DataAccessException, so the client gets a
            // JSON reply in either case.
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }
    }
}
