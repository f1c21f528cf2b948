/*
 * Serves the alert profile screens over HTTP. Each public handler reads a JSON string from the
 * "request" parameter, checks the caller and its OPERATION through AlertUtil, and does one job:
 * build create or edit form data, save, update, delete, enable or disable, import, or export. It
 * then writes a JSON reply with a status code. Handlers share no state apart from the lazily
 * created single instance and the logger; per-call state lives in a fresh ClientRequestHandler and
 * ResponseBuilder. Database writes go through AlertProfileDBHandler, which prepares DataObjects,
 * and the feature adapter, which is handed the Persistence method to run. Export streams an XML
 * attachment through fillResponse instead of a JSON body.
 */
package com.calvodex.itsf.common.client.alert;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.alert.configuration.AlertProfile;
import com.calvodex.itsf.common.alert.constant.AlertProfileSeverity;
import com.calvodex.itsf.common.alert.constant.AlertType;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;
import com.calvodex.itsf.common.alert.export.AlertProfileExportHandler;
import com.calvodex.itsf.common.alert.export.AlertProfileImportHandler;
import com.calvodex.itsf.common.alert.handler.AlertProfileDBHandler;
import com.calvodex.itsf.common.alert.sigma.handler.SigmaAlertFileImportHandler;
import com.calvodex.itsf.common.alert.util.AlertUtil;
import com.calvodex.itsf.common.correlation.util.CorrelationConfigDataProvider;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so the one instance can serve concurrent requests with all state kept
 * per call.
 */
public class AlertProfileAPI {

    private static final Logger      LOGGER        = Logger.getLogger(AlertProfileAPI.class.getName());

    /**
     * Marked volatile so a thread that reads a non-null reference outside the lock also sees a
     * fully constructed object, which the double-checked locking in getInstance depends on.
     */
    private static volatile AlertProfileAPI instance = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private AlertProfileAPI() {
    }

    /**
     * The outer null check skips locking once the instance exists; the inner one, under the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static AlertProfileAPI getInstance() {
        if (instance == null) {
            synchronized (AlertProfileAPI.class) {
                if (instance == null) {
                    instance = new AlertProfileAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Builds what a blank create-profile form needs: every severity and every alert type as a
     * server value plus a localized label, and default notification settings for the caller's
     * locale. It writes the JSON reply itself and returns null; the String return carries nothing.
     */
    public String createNewAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A fresh handler and builder per call keep request state off the shared instance.
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // Malformed JSON in the request parameter makes this constructor throw JSONException,
            // which is reported as status 7427.
            JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
            Long userId = requestHandler.getUserID();
            String operation = reqJsonObject.getString("OPERATION");
            // The result is not used, so this call can stop the request only by throwing; a thrown
            // BaseStatusCode goes straight into the reply as its status.
            AlertUtil.isValidRequest(userId,operation);
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());

            JSONObject newJSONObject = new JSONObject();
            JSONArray severityArray = new JSONArray();
            // getEnumConstants returns constants in declaration order, so the reply list follows
            // the enum. Each entry pairs the stored value with the label found under the
            // constant's i18n key, e.g. {"SERVER_VALUE": v, "CLIENT_VALUE": text for k}.
            AlertProfileSeverity[] availableProfileSeverities = AlertProfileSeverity.class.getEnumConstants();
            for (AlertProfileSeverity alertProfileSeverity : availableProfileSeverities) {
                JSONObject alertSeverityObject = new JSONObject();
                alertSeverityObject.put("SERVER_VALUE", alertProfileSeverity.getValue());
                alertSeverityObject.put("CLIENT_VALUE", adsResourceBundle.getString(alertProfileSeverity.getI18NText()));
                severityArray.put(alertSeverityObject);
            }
            newJSONObject.put("ALERT_SEVERITY", severityArray);

            JSONArray alertTypeArray = new JSONArray();
            AlertType[] availableProfileTypes = AlertType.class.getEnumConstants();
            for (AlertType alertProfileType : availableProfileTypes) {
                JSONObject alertTypeObject = new JSONObject();
                alertTypeObject.put("SERVER_VALUE", alertProfileType.getValue());
                alertTypeObject.put("CLIENT_VALUE", adsResourceBundle.getString(alertProfileType.getI18NText()));
                alertTypeArray.put(alertTypeObject);
            }
            newJSONObject.put("ALERT_TYPE", alertTypeArray);

            // Uses the same locale as the labels above, so the defaults and the lists match in
            // language.
            JSONObject notificationData = AlertProfileDataRetriever.getDefaultNotificationData(requestHandler.getLocale());
            newJSONObject.put("NOTIFICATION_DATA", notificationData);

            responseBuilder.setResponse(newJSONObject);
            // Status 0 is set only after every step above ran without throwing.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

            // Runs only after the reply and status are set. A throw from any earlier step skips
            // it, and a throw from it replaces the status already set with the one chosen by the
            // matching catch.
            AlertProfileDataRetriever.getAlertAdapter().postAlertAction(userId,operation);
        } catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (JSONException e) {
            LOGGER.log(java.util.logging.Level.INFO, "JSONException in profile configurations : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // resolveStatusMsg turns the status into a localized message before writing. The reply is
        // written on every path, success or failure.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Validates a new profile built from ALERT_DETAILS and stores it. An empty DataObject is
     * filled by AlertProfileDBHandler and then handed to the feature adapter, together with a
     * reflective handle to Persistence.add, the feature name ALERT_PROFILES and a count of 1.
     */
    public String saveAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
            Long userId = requestHandler.getUserID();
            String operation = reqJsonObject.getString("OPERATION");
            AlertUtil.isValidRequest(userId,operation);
            // optJSONObject returns null when ALERT_DETAILS is missing or not an object, and
            // AlertProfile then receives null.
            JSONObject alertDetails = reqJsonObject.optJSONObject("ALERT_DETAILS");
            AlertProfile alertProfile = new AlertProfile(alertDetails,userId);
            // The builder is passed in, and true marks this as a new profile. When the check
            // fails, no status is set here and nothing is written, yet postAlertAction below still
            // runs.
            if(AlertUtil.isValidProfile(alertProfile,responseBuilder,true)) {
                try{
                    DataObject newDataObject = DBHandler.getPersistenceObject().constructDataObject();
                    AlertProfileDBHandler.getInstance().createNewAlertProfile(alertProfile, newDataObject);
                    // Persisting is not done directly here. The Method for
                    // Persistence.add(DataObject), the persistence object and the data are handed
                    // over, so the feature adapter runs the add. getMethod failing would land in
                    // the generic 65535 branch.
                    ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("ALERT_PROFILES", true, 1L,
                            Persistence.class.getMethod("add", DataObject.class),DBHandler.getPersistenceObject()
                            , newDataObject);
                }  catch (DataAccessException dae){
                    // A DataAccessException from these steps becomes status 7431 with a message
                    // key, instead of the generic 65535.
                    throw BaseStatusCode.getBaseStatusCode(7431,"itsf.alert.error_while_saving_profile");
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
            AlertProfileDataRetriever.getAlertAdapter().postAlertAction(userId,operation);
        } catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO,"JSONException in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Loads one stored profile for the edit form. It adds the same severity and type lists as the
     * create form, plus predefined report categories as LOG_TYPE_DATA, and passes the admin flag
     * and user id to the DB handler.
     */
    public String editAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
            Long userId = requestHandler.getUserID();
            String operation = reqJsonObject.getString("OPERATION");
            AlertUtil.isValidRequest(userId,operation);
            boolean isAdmin = AlertProfileDataRetriever.getAlertAdapter().isAlertAdmin(userId);
            // ALERT_DETAILS is read as a string and parsed again. If it is missing, optString
            // yields an empty string and the parse throws JSONException, giving status 7427. A
            // missing ALERT_PROFILE_ID gives 0 from optLong.
            String alertDetails = reqJsonObject.optString("ALERT_DETAILS");
            JSONObject alertDetailsObj = new JSONObject(alertDetails);
            Long alertProfileId = alertDetailsObj.optLong("ALERT_PROFILE_ID");
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());

            JSONObject editJSONObject = new JSONObject();
            JSONObject editData = AlertProfileDBHandler.getInstance().editAlertProfile(alertProfileId, userId, isAdmin, adsResourceBundle);

            // Saved notification settings are moved out of EDIT_DATA with remove, so they appear
            // once, at the top level. Otherwise locale defaults are used.
            if(!editData.has("NOTIFICATION_DATA"))
            {
                JSONObject notificationData = AlertProfileDataRetriever.getDefaultNotificationData(requestHandler.getLocale());

                // For a correlation profile, the default mail body is replaced with one built from
                // the rule linked to this profile id, using that rule's actions, fields and name.
                if (editData.optBoolean("isCorrelationProfile")) {
                    Long ruleId = CorrelationUtil.getRuleIdForNotification(alertProfileId);
                    notificationData.put("DEFAULT_MAIL_CONTENT", CorrelationUtil.getDefaultCorrEmailMessage(ruleId, true, CorrelationUtil.getActionsAndFields(ruleId), CorrelationConfigDataProvider.getRuleName(ruleId), null));
                }
                editJSONObject.put("NOTIFICATION_DATA", notificationData);
            }
            else
            {
                // remove returns the value it takes out, so one call both detaches it from
                // editData and places it in the reply.
                editJSONObject.put("NOTIFICATION_DATA", editData.remove("NOTIFICATION_DATA"));
            }
            editJSONObject.put("EDIT_DATA", editData);
            JSONArray severityArray = new JSONArray();
            AlertProfileSeverity[] availableProfileSeverities = AlertProfileSeverity.class.getEnumConstants();

            for (AlertProfileSeverity alertProfileSeverity : availableProfileSeverities) {
                JSONObject alertSeverityObject = new JSONObject();
                alertSeverityObject.put("SERVER_VALUE", alertProfileSeverity.getValue());
                alertSeverityObject.put("CLIENT_VALUE", adsResourceBundle.getString(alertProfileSeverity.getI18NText()));
                severityArray.put(alertSeverityObject);
            }
            editJSONObject.put("ALERT_SEVERITY", severityArray);
            JSONArray alertTypeArray = new JSONArray();
            AlertType[] availableProfileTypes = AlertType.class.getEnumConstants();

            for (AlertType alertProfileType : availableProfileTypes) {
                JSONObject alertTypeObject = new JSONObject();
                alertTypeObject.put("SERVER_VALUE", alertProfileType.getValue());
                alertTypeObject.put("CLIENT_VALUE", adsResourceBundle.getString(alertProfileType.getI18NText()));
                alertTypeArray.put(alertTypeObject);
            }
            editJSONObject.put("ALERT_TYPE", alertTypeArray);

            // Only the edit reply carries report categories; the create reply does not.
            JSONArray reportCategoryArr = AlertProfileDataRetriever.getPredefinedReportCategories(requestHandler.getLocale());
            editJSONObject.put("LOG_TYPE_DATA", reportCategoryArr);

            responseBuilder.setResponse(editJSONObject);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

            AlertProfileDataRetriever.getAlertAdapter().postAlertAction(userId,operation);
        } catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (JSONException e) {
            LOGGER.log(java.util.logging.Level.INFO, "JSONException in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Validates changed profile details and writes them. The DB handler returns JSON holding the
     * prepared DataObject under updateDataObject and a count under alertChangeCount. Both go to
     * the feature adapter with a handle to Persistence.update and the profile's enabled flag.
     */
    public String updateAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
            Long userId = requestHandler.getUserID();
            String operation = reqJsonObject.getString("OPERATION");
            AlertUtil.isValidRequest(userId,operation);
            boolean isAdmin = AlertProfileDataRetriever.getAlertAdapter().isAlertAdmin(userId);
            JSONObject alertDetails = reqJsonObject.optJSONObject("ALERT_DETAILS");
            AlertProfile alertProfile = new AlertProfile(alertDetails,userId);
            // false marks an existing profile for isValidProfile. A profile with no id passes both
            // checks with no write and no status set here, while postAlertAction still runs.
            if(AlertUtil.isValidProfile(alertProfile,responseBuilder,false)) {
                if(alertProfile.getAlertProfileId() != null){
                    try{
                        JSONObject updateJSON = AlertProfileDBHandler.getInstance().updateAlertProfile(alertProfile, isAdmin);
                        // The cast expects the handler to have stored a DataObject under this key;
                        // anything else throws ClassCastException, which is reported as 65535.
                        // optInt below yields 0 when alertChangeCount is absent.
                        DataObject updateDataObject = (DataObject)updateJSON.get("updateDataObject");
                        ObjectFactory.getInstance().getFeatureAdapter().validateFeatureLimitAndPersist("ALERT_PROFILES", alertProfile.isEnabled(),
                                updateJSON.optInt("alertChangeCount"),
                                        Persistence.class.getMethod("update", DataObject.class),
                                        DBHandler.getPersistenceObject(),
                                        updateDataObject);
                    }  catch (DataAccessException dae){
                        // Update failures get their own code and message key, distinct from the
                        // 7431 used when saving.
                        throw BaseStatusCode.getBaseStatusCode(7432,"itsf.alert.error_while_updating_profile");
                    }
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
            }
            AlertProfileDataRetriever.getAlertAdapter().postAlertAction(userId,operation);
        } catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (JSONException e) {
            LOGGER.log(java.util.logging.Level.INFO, "JSONException in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Deletes the profiles listed in ALERT_PROFILE_IDS in one handler call; the boolean it returns
     * decides between status 7433 and 0.
     */
    public String deleteAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
            Long userId = requestHandler.getUserID();
            String operation = reqJsonObject.getString("OPERATION");
            AlertUtil.isValidRequest(userId,operation);
            boolean isAdmin = AlertProfileDataRetriever.getAlertAdapter().isAlertAdmin(userId);
            JSONObject alertDetails = reqJsonObject.optJSONObject("ALERT_DETAILS");
            // If ALERT_DETAILS is missing, alertDetails is null and this line throws, which the
            // generic branch reports as 65535.
            JSONArray alertProfileIds = alertDetails.optJSONArray("ALERT_PROFILE_IDS");
            if (!AlertProfileDBHandler.getInstance().deleteAlert(alertProfileIds, userId, isAdmin)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }

            AlertProfileDataRetriever.getAlertAdapter().postAlertAction(userId,operation);
        } catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (JSONException e) {
            LOGGER.log(java.util.logging.Level.INFO, "JSONException in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Switches the listed profiles on or off together. A false return from the DB handler gives
     * status 7432 with the enable/disable message key.
     */
    public String enableOrDisableAlertProfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
            Long userId = requestHandler.getUserID();
            String operation = reqJsonObject.getString("OPERATION");
            AlertUtil.isValidRequest(userId,operation);
            boolean isAdmin = AlertProfileDataRetriever.getAlertAdapter().isAlertAdmin(userId);
            JSONObject alertDetails = reqJsonObject.optJSONObject("ALERT_DETAILS");
            JSONArray alertProfileIds = alertDetails.optJSONArray("ALERT_PROFILE_IDS");
            // optBoolean yields false when IS_ENABLED is missing or not a boolean, so such a
            // request disables the listed profiles.
            Boolean enableStatus = alertDetails.optBoolean("IS_ENABLED");
            if (!AlertProfileDBHandler.getInstance().enableOrDisableAlertProfiles(alertProfileIds, enableStatus, userId, isAdmin)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432, "itsf.alert.error_while_enable_disable"));
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
            AlertProfileDataRetriever.getAlertAdapter().postAlertAction(userId,operation);
        } catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        } catch (JSONException e) {
            LOGGER.log(java.util.logging.Level.INFO, "JSONException in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception in profile configurations : ",e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Imports profiles from an uploaded file. SIGMA_IMPORT, in any letter case, sends the stream
     * and the whole request JSON to the Sigma handler; any other operation uses the standard
     * handler with the user id and SELECTED_ALERTS. The parser's status string is mapped to a
     * code, and its JSON becomes the body.
     */
    public String alertProfileImport(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {

            JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("request"));
            String operation = reqJSONObject.getString("OPERATION");
            AlertUtil.isValidRequest(requestHandler.getUserID(), operation);
            InputStream stream = AlertProfileDataRetriever.getAlertAdapter().getInputStreamFromImportFile(req);
            JSONObject returnObject;
            // optString yields an empty string when SELECTED_ALERTS is absent; the value is used
            // only on the non-Sigma path.
            String duplicateAlerts = reqJSONObject.optString("SELECTED_ALERTS");
            if(operation.equalsIgnoreCase("SIGMA_IMPORT")) {
                returnObject = SigmaAlertFileImportHandler.importSigmaProfile(stream,reqJSONObject);
            }else {
                returnObject = AlertProfileImportHandler.importAlertProfile(stream, requestHandler.getUserID(), duplicateAlerts);
            }
            // A null result leaves both status and body untouched.
            if(returnObject!=null){

                // getString throws when status is missing, which ends in 1002006. Values other
                // than the four cases, and knownError without a responseError entry, leave the
                // status as it was.
                switch(returnObject.getString("status")){
                    case "duplicate":
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1002003));
                        break;
                    case "invalidname":
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1002004));
                        break;
                    case "invalidprofile":
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1002005));
                        break;
                    case "knownError":
                        if(returnObject.has("responseError")) {
                            // The entry must already be a BaseStatusCode object, not a code
                            // number, or the cast fails.
                            responseBuilder.setStatus((BaseStatusCode)returnObject.get("responseError"));
                        }
                        break;
                }
                responseBuilder.setResponse(returnObject);
            }
        }catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
        }catch(Exception e ){
            LOGGER.log(Level.SEVERE, "Exception while export and import of alert profiles ",e );
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1002006));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * Sends the selected profiles as a downloadable XML file. The operation is checked, and the
     * caller must be authorised for every listed id, before any header is added. The XML is built
     * fully in memory and then copied out by fillResponse; a JSON reply is written only when a
     * failure is caught.
     */
    public String alertProfileExport(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject reqJSONObject = new JSONObject(requestHandler.getRequestParameter("request"));
            String operation = reqJSONObject.getString("OPERATION");
            Long userId = requestHandler.getUserID();
            // getJSONArray throws when ALERT_PROFILE_IDS is missing, ahead of the access checks,
            // and that exception ends in status 1002006.
            JSONArray alertIds = reqJSONObject.getJSONArray("ALERT_PROFILE_IDS");
            boolean isAdmin = AlertProfileDataRetriever.getAlertAdapter().isAlertAdmin(userId);
            AlertUtil.isValidRequest(requestHandler.getUserID(), operation);

            // A false result throws 7426, which the outer catch writes as a JSON reply before any
            // file header is set.
            if(!AlertUtil.isUserAuthorisedAlertProfile(alertIds,isAdmin,userId)) {
                throw BaseStatusCode.getBaseStatusCode(7426, "itsf.alert.alert_profile_not_created_by_user");
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            String exportMode = "attachment";
            // Joins the current time in milliseconds and a random number from 0 to 999 so repeated
            // exports get different names; a clock value of 1000 and a draw of 42 give
            // AlertProfile_1000_42.xml.
            String garb = System.currentTimeMillis() + "_" + new SecureRandom().nextInt(1000);
            String exportFileName = "AlertProfile_" + garb + "." + "xml";
            resp.addHeader("Content-Disposition", exportMode + "; filename=" + exportFileName);
            InputStream inputStream = null;
            try {
                AlertProfileExportHandler.exportAlertProfile(alertIds, outputStream, requestHandler.getUserID(), requestHandler.getLocale());
                // The whole export sits in memory as a byte array before copying begins.
                inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                fillResponse("application/xml", resp, inputStream);
            } catch (final Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while filling response for profile export ", e);
                throw BaseStatusCode.getBaseStatusCode(65535, "Error while exporting profile");
            } finally {
                // inputStream stays null if the export failed before it was created. Closing a
                // byte array stream again after fillResponse closed it has no effect.
                if (inputStream != null) {
                    inputStream.close();
                }
                outputStream.close();
            }
        }catch(BaseStatusCode bsc) {
            responseBuilder.setStatus(bsc);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }catch(Exception e ){
            LOGGER.log(Level.SEVERE, "Exception while export and import of alert profiles ",e );
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1002006));
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }

        return null;
    }

    /**
     * Copies inputStream to the servlet output in 32768-byte chunks after setting the content
     * type. try-with-resources closes both buffered streams, which flushes the last partial buffer
     * and also closes the given input stream and the response output stream.
     */
    public void fillResponse(final String contentType, final HttpServletResponse response, final InputStream inputStream) throws IOException {
        response.setContentType(contentType);
        try (
                final BufferedInputStream bin = new BufferedInputStream(inputStream);
                final BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream());
        ) {
            int len;
            byte[] buff = new byte[32768];
            // read returns -1 at end of stream, which fails the > 0 test. With a non-empty buffer
            // it blocks rather than returning 0, so the loop does not end early.
            while ((len = bin.read(buff)) > 0) {
                bout.write(buff, 0, len);
            }
        }
    }
}
