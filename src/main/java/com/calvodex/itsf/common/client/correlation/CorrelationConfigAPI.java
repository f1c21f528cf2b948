/*
 * Serves correlation-rule configuration requests from the web client and writes a JSON status
 * back. Each handler follows the same sequence: wrap the request in ClientRequestHandler, set a
 * JSON content type, read the params parameter, check the user ID and the mTCall operation with
 * CorrelationUtil.isValidRequest, parse params, delegate to CorrelationRuleConfigHandler,
 * CorrelationCustomDataHandler or the notification handler from CorrelationFactory, and map the
 * outcome onto a BaseStatusCode. The response is written after the try block on every path, and
 * each handler returns null. The class is a lazily created singleton obtained through getInstance.
 */
package com.calvodex.itsf.common.client.correlation;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.correlation.config.CorrelationRuleConfigHandler;
import com.calvodex.itsf.common.correlation.constants.CorrelationConstants;
import com.calvodex.itsf.common.correlation.data.CorrelationCustomDataHandler;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;
import com.calvodex.itsf.common.correlation.util.CorrelationUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationConfigAPI {
	private static final Logger LOGGER = Logger.getLogger(CorrelationConfigAPI.class.getName());
	/**
	 * volatile makes the instance written inside the synchronized block visible to threads that
	 * read it in the unsynchronized first check of getInstance.
	 */
	private static volatile CorrelationConfigAPI instance = null;

	/**
	 * Double-checked locking: the outer check avoids taking the class lock once the instance
	 * exists, and the inner check stops two threads that both saw null from creating two
	 * instances.
	 */
	public static CorrelationConfigAPI getInstance() {
		if (instance == null) {
			synchronized (CorrelationConfigAPI.class) {
				if (instance == null) {
					instance = new CorrelationConfigAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * enableDisableCorrRule
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String enableDisableCorrRule(HttpServletRequest request, HttpServletResponse response) throws IOException {

		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();

		try {
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			// params carries the JSON payload; when it is missing, nothing is updated and the else
			// branch below answers with status 7427.
			String req = requestHandler.getRequestParameter("params");
			Long userID = requestHandler.getUserID();
			String operation = request.getParameter("mTCall");
			// The user and operation are validated before params is parsed, so a rejected request
			// never reaches parsing or the rule handler; the thrown BaseStatusCode is caught below
			// and becomes the response status 7426.
			if (!CorrelationUtil.isValidRequest(userID, operation)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			if (req != null) {
				JSONObject reqJsonObject = new JSONObject(req);
				requestHandler.resolveDefaultEncytdFields(reqJsonObject);
				// LIST is read with get and re-parsed from its string form, so it may arrive
				// either as a JSON array or as a string holding one; both "[3,4]" and [3,4] yield
				// the same two-element array.
				JSONArray ruleList = new JSONArray(reqJsonObject.get("LIST").toString());
				// Only the exact value ENABLE turns reporting on; any other STATUS, including
				// enable in lower case, passes false.
				if(!CorrelationRuleConfigHandler.enableDisableCorrelationReport(ruleList,
						reqJsonObject.getString("STATUS").equals("ENABLE"), userID)) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				}
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} catch (BaseStatusCode baseStatusCode) {
			// A BaseStatusCode thrown in the try keeps its own code, while any other exception,
			// such as malformed JSON or a missing STATUS key, is reported as 7427.
			responseBuilder.setStatus(baseStatusCode);
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs on success and failure alike: the status message is resolved for the user's locale
		// and written out, and an IOException from writing propagates to the caller.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * addRemColumn
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String addRemColumn(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);;
			String req = requestHandler.getRequestParameter("params");
			Long userID = requestHandler.getUserID();
			String opr = request.getParameter("mTCall");
			if (!CorrelationUtil.isValidRequest(userID, opr)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			if(req != null){
				JSONObject reqJsonObject = new JSONObject(req);
				// CONFIGURED_COLUMNS is converted from its string or array form into a real
				// JSONArray and put back, so the copy later handed to CorrelationCustomDataHandler
				// carries an array.
				JSONArray configuredColumns = new JSONArray(reqJsonObject.get("CONFIGURED_COLUMNS").toString());
				reqJsonObject.put("CONFIGURED_COLUMNS", configuredColumns);
				requestHandler.resolveDefaultEncytdFields(reqJsonObject);
				// In demo mode the change is refused with status 7426, after the payload has
				// already been parsed.
				if(CommonUtil.isDemo()){
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				String operation = reqJsonObject.getString("OPERATION");
				// Status 0 is set before the operation so it stands unless a failure replaces it;
				// an OPERATION other than MANAGERULE or an ACTION other than ADDREM_COLUMN
				// therefore returns 0 without changing anything.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				if(operation.equalsIgnoreCase("MANAGERULE")){
					if(reqJsonObject.getString("ACTION").equalsIgnoreCase("ADDREM_COLUMN")){
						// A fresh JSONObject built from the serialized request is passed, so the
						// handler works on its own copy rather than on reqJsonObject.
						if(!CorrelationCustomDataHandler.addRemColumn(new JSONObject(reqJsonObject.toString()), requestHandler.getLocale())){
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
						}
					}
				}
			}else{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} catch (BaseStatusCode e) {
			responseBuilder.setStatus(e);
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * createRule
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String createRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			Long userID = requestHandler.getUserID();
			String req = requestHandler.getRequestParameter("params");
			String operation = request.getParameter("mTCall");
			if (!CorrelationUtil.isValidRequest(userID, operation)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			// When params is absent no rule is created and no status is set in this method.
			if (req != null) {
				JSONObject requestJSONObject = new JSONObject(req);
				requestHandler.resolveDefaultEncytdFields(requestJSONObject);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				// Only the RULE sub-object is handed over; a false result is reported as 7431.
				if(!CorrelationRuleConfigHandler.addNewCorrelationRule(requestJSONObject.getJSONObject("RULE"), userID, requestHandler.getLocale())){
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
				}
			}
		} catch (BaseStatusCode e) {
			responseBuilder.setStatus(e);
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * reConfigureRule
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String reConfigureRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);;
			Long userID = requestHandler.getUserID();
			String req = requestHandler.getRequestParameter("params");
			String operation = request.getParameter("mTCall");
			if (!CorrelationUtil.isValidRequest(userID, operation)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			if (req != null) {
				JSONObject requestJSONObject = new JSONObject(req);
				requestHandler.resolveDefaultEncytdFields(requestJSONObject);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				// reConfigureCorrelationRule signals failure by returning null rather than false,
				// which maps to 7432; its last argument is passed as false here.
				if(CorrelationRuleConfigHandler.reConfigureCorrelationRule(requestJSONObject.getJSONObject("RULE"), requestHandler.getLocale(),userID,false) == null){
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				}
			}
		} catch (BaseStatusCode e) {
			responseBuilder.setStatus(e);
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * enableDisableRule
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String enableDisableRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			String req = requestHandler.getRequestParameter("params");
			Long userId = requestHandler.getUserID();
			String operation = request.getParameter("mTCall");
			if (!CorrelationUtil.isValidRequest(userId, operation)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			if(req != null){
				JSONObject requestJSONObject = new JSONObject(req);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				// RULE_LIST must be a string holding a JSON array, such as "[5,9]", because it is
				// cast to String before parsing; an actual array in that field makes the cast fail
				// and the request ends with 7427.
				String ruleList = (String)requestJSONObject.get("RULE_LIST");
				JSONArray ruleListArray = new JSONArray(ruleList);
				// The exact value ENABLE enables the listed rules and any other STATUS disables
				// them, both calls passing false as the third argument.
				if(requestJSONObject.getString("STATUS").equals("ENABLE")){
					if(!CorrelationRuleConfigHandler.enableDisableCorrelationRule(ruleListArray, CorrelationConstants.CorrelationStatus.ENABLE, false, requestHandler.getLocale())){
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
					}
				} else {
					if(!CorrelationRuleConfigHandler.enableDisableCorrelationRule(ruleListArray, CorrelationConstants.CorrelationStatus.DISABLE, false, requestHandler.getLocale())){
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
					}
				}
			}
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * enableDisableAllRules
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String enableDisableAllRules(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);;
			String req = requestHandler.getRequestParameter("params");
			Long userID = requestHandler.getUserID();
			String operation = request.getParameter("mTCall");
			if (!CorrelationUtil.isValidRequest(userID, operation)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			if(req != null){
				JSONObject requestJSONObject = new JSONObject(req);
				// Only STATUS is read from the payload; no rule list is taken from the request.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				if(requestJSONObject.getString("STATUS").equals("ENABLE")){
					// null is passed in place of a rule list, which with the unread RULE_LIST is
					// what separates this from enableDisableRule.
					if(!CorrelationRuleConfigHandler.enableDisableCorrelationRule(null, CorrelationConstants.CorrelationStatus.ENABLE, false, requestHandler.getLocale())){
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
					}
				} else {
					if(!CorrelationRuleConfigHandler.enableDisableCorrelationRule(null, CorrelationConstants.CorrelationStatus.DISABLE, false, requestHandler.getLocale())){
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
					}
				}
			}
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		} catch (Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
		public String enableDisableNotification(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			try
			{
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
				String req = requestHandler.getRequestParameter("params");
				Long userID = requestHandler.getUserID();
				String operation = request.getParameter("mTCall");
				if (!CorrelationUtil.isValidRequest(userID, operation)) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				if(req != null)
				{
					JSONObject requestJSONObject = new JSONObject(req);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					// As in enableDisableRule, RULE_LIST is expected as a string holding a JSON
					// array, and STATUS ENABLE maps to true while any other value maps to false.
					String ruleList = (String)requestJSONObject.get("RULE_LIST");
					JSONArray ruleListArray = new JSONArray(ruleList);
					if(requestJSONObject.getString("STATUS").equals("ENABLE"))
					{
						if(!CorrelationFactory.getNotificationHandler().enableDisableCorrelationNotification(ruleListArray, true, requestHandler.getLocale()))
						{
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
						}
					}
					else
					{
						if(!CorrelationFactory.getNotificationHandler().enableDisableCorrelationNotification(ruleListArray, false, requestHandler.getLocale()))
						{
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
						}
					}
				}
			}catch (Exception e)
			{
				// There is no separate BaseStatusCode catch in this handler; whatever this clause
				// catches is reported as 7427.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			return null;
		}
		
		public String updateRuleInfo(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			try
			{
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);;
				String req = requestHandler.getRequestParameter("params");
				Long userID = requestHandler.getUserID();
				String operation = request.getParameter("mTCall");
				if (!CorrelationUtil.isValidRequest(userID, operation)) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				if(req != null)
				{
					JSONObject requestJSONObject = new JSONObject(req);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					// The whole request object is passed rather than a sub-object, and the user ID
					// is fetched from the request handler a second time instead of reusing userID.
					if(!CorrelationRuleConfigHandler.updateCorrelationInfo(requestJSONObject, requestHandler.getLocale(), requestHandler.getUserID()))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
					}
				}
			}catch (Exception e)
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			return null;
		}
		
		public String deleteRule(HttpServletRequest request, HttpServletResponse response) throws IOException
		{

			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			try
			{
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);;
				String req = requestHandler.getRequestParameter("params");
				Long userID = requestHandler.getUserID();
				String operation = request.getParameter("mTCall");
				if (!CorrelationUtil.isValidRequest(userID, operation)) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				if(req != null)
				{
					JSONObject requestJSONObject = new JSONObject(req);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					// RULE_ID must be present and numeric; a missing or non-numeric value throws
					// and ends with 7427, while a false result from the delete maps to 7433.
					if(!CorrelationRuleConfigHandler.deleteCorrelationRule(requestJSONObject.getLong("RULE_ID"), false))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
					}
				}
			}catch (Exception e)
			{
				// As in the other handlers without a BaseStatusCode catch, anything caught here
				// becomes 7427.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			return null;
		}
}
