/*
 * Serves the data used by the alert-profile configuration screen over POST. After parsing the
 * "request" JSON and validating the user and OPERATION, most operations fetch one lookup list
 * (report categories, log types, groups, compliance policies, custom fields, message fields,
 * categorized fields) and wrap it under a fixed key. GET_SIGMA_DATA reads an uploaded Sigma rule
 * file through a pluggable handler, converts it from YAML to JSON, and maps its fields, level and
 * logsource to product values. GET_SIGMA_CRITERIA builds alert criteria and display text from a
 * Sigma rule JSON and a field map. A temporary rule file named in the request is deleted in the
 * finally block once the request ends.
 */
package com.calvodex.itsf.common.client.alert;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.FieldUtils;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.alert.data.provider.AlertProfileDataRetriever;
import com.calvodex.itsf.common.alert.sigma.handler.SigmaLogType;
import com.calvodex.itsf.common.alert.util.AlertUtil;
import com.calvodex.itsf.common.sigma.criteria.SigmaToJsonCriteriaBuilder;
import com.calvodex.itsf.common.sigma.handler.SigmaAlertFileHandler;
import com.calvodex.itsf.common.sigma.handler.SigmaFieldsHandler;
import com.calvodex.itsf.common.util.YamlUtil;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertProfileConfigDataRetrieverServlet extends HttpServlet {
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		if (requestString != null) {
			// These are declared outside the try so that the finally block can still see the temp
			// file path and its handler after a failure.
			String saveFileLocation = null;
			SigmaAlertFileHandler sigmaAlertFileHandler = null;
			try {
				JSONObject reqJsonObject = new JSONObject(requestString);
				Long userId = requestHandler.getUserID();
				String operation = reqJsonObject.getString("OPERATION");
				// The boolean result is ignored, so only a BaseStatusCode thrown by the check
				// stops the operation.
				AlertUtil.isValidRequest(userId, operation);
				switch (operation) {
					case "GET_PREDEFINED_ALERT_CATEGORY_DATA": {
						JSONArray reportCategoryArr = AlertProfileDataRetriever.getPredefinedReportCategories(requestHandler.getLocale());
						JSONObject categoryObj = new JSONObject();
						categoryObj.put("LOG_TYPE_DATA",reportCategoryArr);

						responseBuilder.setResponse(categoryObj);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}

					case "GET_LOG_TYPE_DATA":{
						JSONArray logTypeData = AlertProfileDataRetriever.getLogTypes(requestHandler.getLocale());
						JSONObject logTypeObj = new JSONObject();
						logTypeObj.put("LOG_TYPE_DATA", logTypeData);

						responseBuilder.setResponse(logTypeObj);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}

					case "GET_PREDEFINED_ALERT_GROUP_DATA": {
						// The key here is "LOGTYPE", read optionally. When it is absent the id is
						// 0. GET_MORE_FIELDS instead requires "LOG_TYPE".
						Long reportCategoryId = reqJsonObject.optLong("LOGTYPE");
						JSONArray predefinedReportCategoriesAndGroups = AlertProfileDataRetriever
								.getPredefinedReportGroups(reportCategoryId,requestHandler.getLocale());
						JSONObject groupObj = new JSONObject();
						groupObj.put("REPORTS_CATEGORY_DATA", predefinedReportCategoriesAndGroups);
						responseBuilder.setResponse(groupObj);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}

					case "GET_COMPLIANCE_POLICIES_LIST": {
						JSONArray compliancePolicies = AlertProfileDataRetriever.getComplianceAlertPolicies(requestHandler.getLocale());
						JSONObject policyData = new JSONObject();
						policyData.put("COMPLIANCE_POLICY_DATA", compliancePolicies);
						responseBuilder.setResponse(policyData);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}

					case "GETCUSTOMFIELDS":{
						JSONArray customFields = AlertProfileDataRetriever.getCustomFields(requestHandler.getLocale());
						JSONArray logtypeList = AlertProfileDataRetriever.getLogTypeList(requestHandler.getLocale());

						JSONObject custom = new JSONObject();
						custom.put("CUSTOM_FIELDS", customFields);
						custom.put("LOGTYPE_LIST", logtypeList);
						custom.put("adsComparators",FieldUtils.getADSComparators(requestHandler.getLocale()));

						JSONObject adsFieldDetails = FieldUtils.getADSFieldDetails(requestHandler.getLocale());
						// Each top-level key of the field details is copied into the same object.
						// Because put replaces existing values, a key named CUSTOM_FIELDS,
						// LOGTYPE_LIST or adsComparators would overwrite the value set above.
						Iterator iterator = adsFieldDetails.keys();
						while(iterator.hasNext()){
							String key = String.valueOf(iterator.next());
							custom.put(key, adsFieldDetails.get(key));
						}

						responseBuilder.setResponse(custom);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}

					case "GET_FORMAT_MESSAGE_FIELDS": {
						JSONArray alertFields = AlertProfileDataRetriever.getAllAlertFields(requestHandler.getLocale());
						JSONObject tempObj = new JSONObject();
						tempObj.put("FORMAT_MSG_FIELDS",alertFields);

						responseBuilder.setResponse(tempObj);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}

					case "GET_MORE_FIELDS":{
						Long categoryId = reqJsonObject.getLong("LOG_TYPE");
						JSONObject temp = new JSONObject();
						JSONArray tempArr = AlertProfileDataRetriever.getCategorisedAlertFields(requestHandler.getLocale(), categoryId);
						temp.put("MORE_FIELDS", tempArr);
						responseBuilder.setResponse(temp);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}

					case "GET_SIGMA_DATA":{

						// The null default leaves saveFileLocation null when the client sends no
						// path, and the finally block then skips deletion.
						saveFileLocation = reqJsonObject.optString("saveFileLocation", null);
						// The file handler implementation is looked up by this key through
						// ObjectFactory and must be a SigmaAlertFileHandler, or the cast throws
						// and the generic 65535 status is used.
						sigmaAlertFileHandler = (SigmaAlertFileHandler) ObjectFactory.getInstance().getImpl("ALERT_SIGMA_IMPORT_IMPL_CLASS");
						String sigmaRule = sigmaAlertFileHandler.readSigmaFile(saveFileLocation);

						JSONObject sigmaJson = YamlUtil.convertYamlToJson(sigmaRule);
						// When the YAML conversion gives null, the response body stays empty.
						if(sigmaJson != null) {
							JSONObject sigmaDetails = new JSONObject();
							sigmaDetails.put("SIGMA_RULE",sigmaJson);
							JSONObject fieldJson = SigmaFieldsHandler.getSigmaFieldsToAdsFields(sigmaJson);

							// optJSONObject and optJSONArray return null for a missing key, and
							// org.json's put with a null value drops the key, so the client sees
							// the key absent rather than null.
							sigmaDetails.put("SIGMA_FIELDS_TO_ADS_FIELDS",fieldJson.optJSONObject("SIGMA_FIELDS_TO_ADS_FIELDS"));
							sigmaDetails.put("INTERSECTING_LOGTYPES",fieldJson.optJSONArray("INTERSECTING_LOGTYPES"));

							// The rule's "level" text is mapped to a criticality. A rule without a
							// level passes an empty string.
							sigmaDetails.put("CRITICALITY",AlertUtil.getSeverityForSigma(sigmaJson.optString("level")));
							sigmaDetails.put("SELECTED_LOGTYPE",SigmaLogType.getSigmaLogType(sigmaJson.optJSONObject("logsource")));

							// These two keys match those returned by GETCUSTOMFIELDS, but here
							// they are filled from LogtypeFieldUtil with the
							// SERVER_VALUE/CLIENT_VALUE arguments.
							sigmaDetails.put("CUSTOM_FIELDS",LogtypeFieldUtil.getAdsFieldsVsLogTypes(
									"SERVER_VALUE","CLIENT_VALUE",requestHandler.getLocale()));
							sigmaDetails.put("LOGTYPE_LIST",LogtypeFieldUtil.getAdsLogTypes("SERVER_VALUE","CLIENT_VALUE",requestHandler.getLocale()));

							responseBuilder.setResponse(sigmaDetails);
						}
						break;
					}

					case "GET_SIGMA_CRITERIA":{
						// The sigmaJson text must parse as a JSON object. Malformed text raises
						// JSONException and ends with status 7427.
						JSONObject sigmaJson = new JSONObject(reqJsonObject.optString("sigmaJson",null));
						JSONObject sigmaCriteria = null;
						if(sigmaJson != null && !sigmaJson.isEmpty()) {
							// sigmaToADSFieldMap must also hold JSON object text. Only the
							// "criteria" member of the builder's result is kept.
							sigmaCriteria = SigmaToJsonCriteriaBuilder.buildCriteria(sigmaJson,
									new JSONObject(reqJsonObject.optString("sigmaToADSFieldMap"))).optJSONObject("criteria");
						}
						// For an empty rule, sigmaCriteria stays null. It is still passed to
						// constructAlertDisplayCriteria, and put drops the ALERT_SIGMA_CRITERIA
						// key.
						JSONObject returnJson = new JSONObject();
						String sigmaDisplayCriteria = AlertUtil.constructAlertDisplayCriteria(sigmaCriteria);
						returnJson.put("ALERT_SIGMA_CRITERIA",sigmaCriteria);
						returnJson.put("ALERT_DISPLAY_CRITERIA",sigmaDisplayCriteria);

						responseBuilder.setResponse(returnJson);
						break;
					}
					default:
						break;
				}

			} catch (BaseStatusCode bsc) {
				responseBuilder.setStatus(bsc);
			} catch (JSONException e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (Exception e) {
				responseBuilder.setStatus(
						BaseStatusCode.getBaseStatusCode(65535, "itsf.alert.error_fetching_profile_report_data"));
			} finally {
				// This runs on success and on failure. Only GET_SIGMA_DATA sets saveFileLocation,
				// so the other operations never delete anything.
				if(saveFileLocation != null) {
					sigmaAlertFileHandler.deleteTempFile(saveFileLocation);
				}
			}
		} else {
			// Without a "request" parameter this servlet reports 7427, while AlertHomePageServlet
			// writes a response with no status set.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse()); 
	}
}
