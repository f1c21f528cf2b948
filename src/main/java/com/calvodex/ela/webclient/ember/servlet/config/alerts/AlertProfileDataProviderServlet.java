/*
 * Answers the data requests of the alert-profile editor. Each POST carries a "request" JSON
 * parameter whose OPERATION value selects the lookup: profile details, report data, field and
 * comparator lists, user-name completion, Sigma rule conversion or the category list. Each branch
 * fills one shared ResponseBuilder, either by passing it to AlertProfileDataRetriever or by
 * setting a JSON object or array on it. A missing parameter or a JSON parsing error gives status
 * 7427, and other exceptions give 65535. The response is written once at the end, with its status
 * message resolved for the caller's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.search.handlers.TagHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.alerts.AlertProfileDataRetriever;
import com.calvodex.ela.server.common.alerts.sigma.handler.SigmaAlertDataHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.search.implementations.SearchPreprocessImpl;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.config.alerts.listener.AlertsQueryListener;
import com.calvodex.itsf.common.alert.constant.AlertProfileCategory;
import com.calvodex.itsf.common.alert.sigma.handler.SigmaAlertFileImportHandler;
import com.calvodex.itsf.common.alert.sigma.handler.SigmaLogType;
import com.calvodex.itsf.common.sigma.criteria.SigmaToJsonCriteriaBuilder;
import com.calvodex.itsf.common.sigma.handler.SigmaFieldsHandler;
import com.calvodex.itsf.common.util.YamlUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertProfileDataProviderServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(AlertProfileDataProviderServlet.class.getName());

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        // The content type is set before any branch runs, so it also applies to error responses.
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = elarequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                Long userId = elarequestHandler.getUserID();
                // OPERATION defaults to null, and switching on a null String throws
                // NullPointerException, which the generic catch below reports as 65535.
                String operation = reqJsonObject.optString("OPERATION", null);

                // An unknown operation falls to default and leaves the response empty with no
                // status set.
                switch (operation) {
                    //common scripts for edit and save
                    case "GET_DATA":
                    case "GET_EDIT_DATA":
                        // Tags in the user's search text are replaced first, and the result is
                        // then preprocessed for the alerts query. The rewritten text goes back
                        // under the same key, so getDetails receives it in place of the raw input.
                        String criteria = reqJsonObject.optString("userCriteraForSearch", null);
                        if(criteria != null) {
                            TagHandler tagHandler = new TagHandler();
                            criteria = tagHandler.checkAndReplace(criteria);
                            criteria = new SearchPreprocessImpl().preprocessCriteria(criteria, AlertsQueryListener.class);
                            reqJsonObject.put("userCriteraForSearch", criteria);
                        }
                        // The last argument says whether the caller's access resource allows the
                        // TECHNICIANS_AND_ROLES action.
                        AlertProfileDataRetriever.getDetails(reqJsonObject, responseBuilder, userId, elarequestHandler.getLocale(), elarequestHandler.getUserAccessResource().isValidAction("TECHNICIANS_AND_ROLES"));
                        break;
                    case "GETREPORTDATA":
                        AlertProfileDataRetriever.getReportData(reqJsonObject, userId, responseBuilder);
                        break;
                    case "GETCUSTOMFIELDS":
                        JSONObject customField = AlertProfileDataRetriever.getCustomFields(true);
                        responseBuilder.setResponse(customField);
                        break;
                    case "GET_COMPARATOR_DETAILS":
                        JSONObject comparatorDetails = AlertProfileDataRetriever.getComparatorDetails(elarequestHandler.getLocale());
                        responseBuilder.setResponse(comparatorDetails);
                        break;
                    case "AUTOCOMPLETE":
                        String field = reqJsonObject.optString("FIELD", null);
                        String value = reqJsonObject.optString("VALUE", null);
                        // Only a FIELD of USERNAME is answered, and any other field leaves the
                        // response empty.
                        if ("USERNAME".equals(field)) {
                            AlertProfileDataRetriever.getUserName(value, responseBuilder);
                        }
                        break;

                    case "GET_SIGMA_DATA": {

                        // saveFileLocation names a Sigma rule file that was saved earlier in a
                        // temp folder.
                        String saveFileLocation = reqJsonObject.optString("saveFileLocation", null);

                        SigmaAlertDataHandler sigmaAlertDataHandler = new SigmaAlertDataHandler();
                        String sigmaRule = sigmaAlertDataHandler.readSigmaFile(saveFileLocation);
                        // The file is removed right after it is read and before its YAML is
                        // converted, whether or not the conversion then succeeds.
                        sigmaAlertDataHandler.deleteTempFile(saveFileLocation); //delete sigma file from temp folder

                        JSONObject sigmaJson = YamlUtil.convertYamlToJson(sigmaRule);
                        // When the YAML yields null or an empty object, no response body is set
                        // and no status is added.
                        if (sigmaJson != null && !sigmaJson.isEmpty()) {
                            JSONObject sigmaDetails = new JSONObject();
                            sigmaDetails.put("SIGMA_RULE", sigmaJson);
                            // One call maps Sigma field names to ADS fields and also returns the
                            // log types those fields share, and both parts are copied into the
                            // reply.
                            JSONObject fieldJson = SigmaFieldsHandler.getSigmaFieldsToAdsFields(sigmaJson);
                            sigmaDetails.put("SIGMA_FIELDS_TO_ADS_FIELDS", fieldJson.optJSONObject("SIGMA_FIELDS_TO_ADS_FIELDS"));
                            sigmaDetails.put("INTERSECTING_LOGTYPES", fieldJson.optJSONArray("INTERSECTING_LOGTYPES"));
                            // The rule's "level" sets the suggested criticality, and its
                            // "logsource" block sets the preselected log type.
                            sigmaDetails.put("CRITICALITY", AlertUtil.getAlertSeverityForSigma(sigmaJson.optString("level")));
                            sigmaDetails.put("SELECTED_LOGTYPE", SigmaLogType.getSigmaLogType(sigmaJson.optJSONObject("logsource")));
                            // The full ADS field and log-type lists are added with labels for the
                            // request locale, so the client can adjust the field mapping.
                            sigmaDetails.put("CUSTOM_FIELDS", LogtypeFieldUtil.getAdsFieldsVsLogTypes("SERVER_VALUE", "CLIENT_VALUE", elarequestHandler.getLocale()));
                            sigmaDetails.put("LOGTYPE_LIST", LogtypeFieldUtil.getAdsLogTypes("SERVER_VALUE", "CLIENT_VALUE", elarequestHandler.getLocale()));

                            responseBuilder.setResponse(sigmaDetails);
                        }
                        break;
                    }

                    case "GET_SIGMA_CRITERIA": {
                        // The client sends back the Sigma rule JSON and its Sigma-to-ADS field
                        // map. The rule's "detection" value is read as text and parsed again as
                        // its own object to reach the timeframe.
                        JSONObject sigmaJson = reqJsonObject.optJSONObject("sigmaJson", null);
                        JSONObject detection = new JSONObject(sigmaJson.optString("detection"));
                        String timeFrame = detection.optString("timeframe", null);
                        JSONObject sigmaCriteria = null;
                        JSONObject sigmaToAdsFieldMap = new JSONObject(reqJsonObject.optString("sigmaToADSFieldMap"));

                        if (sigmaJson != null && !sigmaJson.isEmpty()) {
                            // Base criteria are built only for a non-empty rule. Log-source
                            // criteria are then added to that result, and the display text is
                            // built from the combined criteria.
                            sigmaCriteria = SigmaToJsonCriteriaBuilder.buildCriteria(sigmaJson, sigmaToAdsFieldMap).optJSONObject("criteria");
                        }

                        JSONObject returnJson = new JSONObject();
                        sigmaCriteria = com.calvodex.itsf.common.alert.util.AlertUtil.addLogSourceBasedCriteriaToSigma(sigmaJson, sigmaCriteria, sigmaToAdsFieldMap);
                        String sigmaDisplayCriteria = com.calvodex.itsf.common.alert.util.AlertUtil.constructAlertDisplayCriteria(sigmaCriteria);
                        returnJson.put("ALERT_SIGMA_CRITERIA", sigmaCriteria);
                        returnJson.put("ALERT_DISPLAY_CRITERIA", sigmaDisplayCriteria);
                        // ALERT_THRESHOLD_TIME is the detection timeframe converted to minutes, or
                        // null when the rule has no timeframe.
                        returnJson.put("ALERT_THRESHOLD_TIME", (timeFrame != null ? Integer.valueOf(SigmaAlertFileImportHandler.formatToMinutes(timeFrame)) : null));
                        responseBuilder.setResponse(returnJson);
                        break;
                    }

                    case "GET_ALERT_CATEGORY_DATA":
                        JSONArray resultArr = new JSONArray();
                        ADSResourceBundle resourceBundle;
                        try {
                            // The bundle is looked up with UserHandler.getUserId(), not the userId
                            // read from this request, and a failure ends the branch by throwing
                            // status 1001000.
                            resourceBundle = I18N.getInstance().getBundle(UserHandler.getUserId());
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error occurred while getting Resource bundle", e);
                            throw BaseStatusCode.getBaseStatusCode(1001000);
                        }

                        // The all-profiles and profile-based entries are always listed, and each
                        // entry pairs a SERVER_VALUE with its localized CLIENT_VALUE.
                        JSONObject alertType = new JSONObject();
                        alertType.put("SERVER_VALUE", AlertProfileCategory.ALL_PROFILES.getValue());
                        alertType.put("CLIENT_VALUE", resourceBundle.getString(AlertProfileCategory.ALL_PROFILES.getI18NText()));
                        resultArr.put(alertType);

                        alertType = new JSONObject();
                        alertType.put("SERVER_VALUE", AlertProfileCategory.PROFILE_BASED.getValue());
                        alertType.put("CLIENT_VALUE", resourceBundle.getString(AlertProfileCategory.PROFILE_BASED.getI18NText()));
                        resultArr.put(alertType);

                        // The correlation-based category is added only on an admin server or when
                        // the user may create and manage correlation rules, so the list holds two
                        // or three entries.
                        if (DistributedSystemProperties.getInstance().isAdminServer() || TechnicianUtil.hasAccessforAction(userId, "CREATE_MANAGE_CORRELATION_RULES")) {
                            alertType = new JSONObject();
                            alertType.put("SERVER_VALUE", AlertProfileCategory.CORRELATION_BASED.getValue());
                            alertType.put("CLIENT_VALUE", resourceBundle.getString(AlertProfileCategory.CORRELATION_BASED.getI18NText()));
                            resultArr.put(alertType);
                        }
                        responseBuilder.setResponse(resultArr);
                        break;

                    default:
                        break;
                }
            } catch (JSONException e) {
                // Bad JSON in the parameter, or a missing or malformed field read by a branch,
                // reports 7427.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                // Other failures print the stack trace and report 65535.
                e.printStackTrace();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            // A request with no "request" parameter at all also reports 7427.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
