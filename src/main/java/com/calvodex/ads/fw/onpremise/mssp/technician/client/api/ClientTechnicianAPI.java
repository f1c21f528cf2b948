/*
 * Exposes servlet-facing operations that add, update, delete, enable or disable technicians and
 * return JSON built from the centralised technician handler's result. Each single operation runs
 * through an anonymous RequestPreExecutor: its constructor builds the request handler, locale
 * bundle and operation-specific params, then getResult calls execute, which calls the handler and
 * hands its reply to processHandlerResponse. syncTechnician instead loops over a list of actions,
 * calls the handler once per action and merges all replies into one response. Params for add and
 * update also carry per-product delegation details read from the persistence tables.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.client.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTechnicianAPI {        
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Lazily created singleton; volatile so that the double-checked read in getInstance sees a
     * fully constructed object.
     */
    private volatile static ClientTechnicianAPI instance = null;

    /**
     * Double-checked locking: only the first caller that finds the field null enters the lock and
     * builds the object. If construction throws, the error is logged, null is returned and a later
     * call tries again.
     */
    public static ClientTechnicianAPI getInstance() {
        if (instance == null) {
            synchronized (ClientTechnicianAPI.class) {
                if (instance == null) {
                    try {
                        instance = new ClientTechnicianAPI();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Failed to load Data Bean for Client Delegation", e.getMessage());
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Each public operation subclasses this anonymously, so execute can use the params, bundle and
     * builder that the constructors set up before getResult is called.
     */
    abstract static class RequestPreExecutor {
        ClientRequestHandler requestHandler;
        /**
         * Read from the request only so that a failure logged in getResult can name the call.
         */
        String mtCall;
        ResponseBuilder responseBuilder;
        /**
         * Stays null when the two-argument constructor is used, so execute must not rely on it in
         * that case.
         */
        JSONObject params;
        ADSResourceBundle resourceBundle;

        /**
         * The response content type is set to JSON here, and the bundle follows the locale
         * resolved by the request handler.
         */
        public RequestPreExecutor(HttpServletRequest req, HttpServletResponse resp) throws Exception {
            requestHandler = new ClientRequestHandler(req, resp);
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            responseBuilder = new ResponseBuilder();
            resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            mtCall = req.getParameter("mTCall");
        }

        /**
         * Because params are built in the constructor, a malformed userDetails or delegation
         * parameter throws out of the public method before getResult's catch is reached.
         */
        public RequestPreExecutor(HttpServletRequest req, HttpServletResponse resp, String operation) throws Exception {
            this(req, resp);
            params = generateRequestParams(req, operation); // to construct the request params based on the operation to be performed
        }

        // Parsing the response from handler and constructing the response for API
        public void processHandlerResponse(JSONObject handlerResponse) throws IOException{
        
            // A missing COMPONENT_RESPONSE is replaced by an empty object, so the parsing and the
            // key added below still work without it.
            JSONObject productResponseDetails = handlerResponse.has("COMPONENT_RESPONSE") ? handlerResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
            parseComponentsResponse(productResponseDetails); // to modify the products response based on their errors and actions taken

            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();

            // Missing STATUS_CODE falls back to 0; a RESPONSE containing ROWS then overrides
            // whatever the handler reported with 7425.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            if(responseJSON.has("ROWS"))
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
            // The parsed per-product results go out under the same COMPONENT_RESPONSE key they
            // arrived under.
            responseBuilder.addKeyPair("COMPONENT_RESPONSE", productResponseDetails);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }

        /**
         * Implementations call the handler and then processHandlerResponse, which writes the
         * reply.
         */
        abstract void execute() throws Exception;

        /**
         * Any exception from execute, including one thrown while writing the response, is logged
         * with mtCall and turned into status 9002 on the builder.
         */
        public void getResult() {
            try {
                execute();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred during operation : {0} - {1}", new Object[] { mtCall, e });
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
            }
        }
    }

    /**
     * The executor writes the HTTP response itself, so every public operation returns null.
     */
    public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new RequestPreExecutor(request, response, "ADD") {
            @Override
            void execute() throws Exception {
                JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().addTechnician(params, resourceBundle);
                processHandlerResponse(handlerResponse);
            }
        }.getResult();
        return null;
    }

    public String updateTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new RequestPreExecutor(request, response, "UPDATE") {
            @Override
            void execute() throws Exception {
                JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().updateTechnician(params, resourceBundle);
                processHandlerResponse(handlerResponse);
            }
        }.getResult();
        return null;
    }

    public String deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new RequestPreExecutor(request, response, "DELETE") {
            @Override
            void execute() throws Exception {
                JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().deleteTechnicians(params, resourceBundle);
                processHandlerResponse(handlerResponse);
            }
        }.getResult();
        return null;
    }

    public String enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        new RequestPreExecutor(request, response, "ENABLE_DISABLE_OPERATION") {
            @Override
            void execute() throws Exception {
                JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(params, resourceBundle);
                processHandlerResponse(handlerResponse);
            }
        }.getResult();
        return null;
    }

    /**
     * Unlike the other operations, this one does not use RequestPreExecutor and lets any exception
     * from the handler or from parsing propagate to the caller.
     */
    public String syncTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);

        JSONObject handlerResponse = new JSONObject();
        JSONObject apiResponse = new JSONObject();
        // These three codes are kept as strings, one each for the ADD, UPDATE and enable actions;
        // "0" means that action reported no error or did not run.
        String statusCode = String.valueOf(0);
        String enableStatusCode = String.valueOf(0);
        String modifyStatusCode = String.valueOf(0);
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());

        // ACTIONS must be a URL-encoded JSON array of strings, for example ["ADD","enable"], and
        // the actions run in that order.
        JSONArray actions = new JSONArray(URLDecoder.decode(request.getParameter("ACTIONS")));
        for(Object obj : actions) {
            String action = (String) obj;
            handlerResponse = new JSONObject();
            JSONObject productResponseDetails = new JSONObject();
            // Only "ADD", "UPDATE" and the lowercase "enable" are handled; any other action leaves
            // handlerResponse empty, and it is still stored under its own name below.
            switch (action) {
                case "ADD":
                    handlerResponse = CentralisedTechnicianHandler.getInstance().addTechnician(generateRequestParams(request, action), resourceBundle);
                    productResponseDetails = handlerResponse.has("COMPONENT_RESPONSE") ? handlerResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
                    parseComponentsResponse(productResponseDetails);
                    handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
                    if(handlerResponse.has("STATUS_CODE"))
                        statusCode = String.valueOf(handlerResponse.getInt("STATUS_CODE"));
                break;

                case "UPDATE":
                    handlerResponse = CentralisedTechnicianHandler.getInstance().updateTechnician(generateRequestParams(request, action), resourceBundle);
                    productResponseDetails = handlerResponse.has("COMPONENT_RESPONSE") ? handlerResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
                    parseComponentsResponse(productResponseDetails);
                    handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
                    if(handlerResponse.has("STATUS_CODE"))
                        modifyStatusCode = String.valueOf(handlerResponse.getInt("STATUS_CODE"));
                break;

                // "enable" is passed on as the operation, so generateRequestParams builds
                // technician ids and IS_ENABLED rather than delegation params.
                case "enable":
                    handlerResponse = CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(generateRequestParams(request, action), resourceBundle);
                    productResponseDetails = handlerResponse.has("COMPONENT_RESPONSE") ? handlerResponse.getJSONObject("COMPONENT_RESPONSE") : new JSONObject();
                    parseComponentsResponse(productResponseDetails);
                    handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
                    if(handlerResponse.has("STATUS_CODE"))
                        enableStatusCode = String.valueOf(handlerResponse.getInt("STATUS_CODE"));
                break;
            }
            
            // Each action's own code is replaced by the code that BaseStatusCode resolves for it
            // before being stored.
            if(handlerResponse.has("STATUS_CODE")) 
                handlerResponse.put("STATUS_CODE", BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)).getStatusCode());
            
            // A repeated action name overwrites the earlier entry, so only the last run of each
            // action is reported.
            apiResponse.put(action, handlerResponse);
        }

        // The overall status is only 0 or 7425. For example, if ADD returned 0 but enable returned
        // 12, enableStatusCode is "12", so statusCode becomes "7425".
        if(!statusCode.equalsIgnoreCase(String.valueOf(0)) || 
                !enableStatusCode.equalsIgnoreCase(String.valueOf(0)) || 
                !modifyStatusCode.equalsIgnoreCase(String.valueOf(0)))
            statusCode = String.valueOf(7425);
        responseBuilder.addKeyPair("RESPONSE", apiResponse);
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.parseLong(statusCode)));
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    // Generating the params for each operation and adding the param for product delegations by product name as key
    private static JSONObject generateRequestParams(HttpServletRequest request, String operation) throws Exception {
        // The bundle follows the servlet request's locale, which can differ from the locale the
        // request handler resolves.
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request.getLocale());
        
        JSONObject reqParams = new JSONObject();

        // userDetails must hold JSON array text for every operation; for update, its first entry's
        // userList supplies the user name.
        JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));
        reqParams.put("userDetails", userDetails);
        
        // Delete and enable or disable only need the ids of the listed technicians; add and update
        // need account and delegation data.
        if(!operation.equalsIgnoreCase("ADD") && !operation.equalsIgnoreCase("UPDATE")) {
            reqParams.put("TECHNICIAN_IDS", TechnicianUtil.getTechnicianIDs(userDetails));
            // When action is present, IS_ENABLED is "true" only for "enable" in any case, and
            // "false" for any other value; when action is absent, the key is not set.
            if(request.getParameter("action") != null)
                reqParams.put("IS_ENABLED", request.getParameter("action").equalsIgnoreCase("enable") ? "true" : "false");
        } else {
            // The role arrives by name and is stored as its role id string.
            if (request.getParameter("SELECTED_ROLES") != null) {
                String selectedRole = request.getParameter("SELECTED_ROLES");
                reqParams.put("SELECTED_ROLES", (AuthUtil.getRoleId(selectedRole)).toString());
            }
            if (request.getParameter("PASSWORD") != null) {
                reqParams.put("PASSWORD", request.getParameter("PASSWORD"));
            }
            if (request.getParameter("EMAIL_ID") != null) {
                reqParams.put("EMAIL_ID", request.getParameter("EMAIL_ID"));
            }
            // Authentication type is fixed, and the description is always the localized default
            // text, not a value from the request.
            reqParams.put("AUTH_TYPE", "PRODUCT_AUTHENTICATION");
            reqParams.put("DESCRIPTION", resourceBundle.getString("ads.mssp.technician.default_description"));

            // productDelegations is a JSON object keyed by product name; when it is absent, null
            // is passed and the product query is not narrowed by name.
            JSONObject requestDelegations = request.getParameter("productDelegations") != null ? new JSONObject(request.getParameter("productDelegations")) : null;
            reqParams.put("productDelegations", generateProductDelegationsParam(operation, userDetails, requestDelegations));
        }
        return reqParams;
    }

    // Generating the params required to execute each operation on products for delegation attached to it
    private static JSONArray generateProductDelegationsParam(String operation, JSONArray userDetails, JSONObject productDelegationParams) {

        // Products that fail below are left out, so the caller may receive fewer entries than
        // matching products, or an empty array.
        JSONArray productDelegationsList =  new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProductDetails"));
            selectQuery.addJoin(new Join("ADSProductDetails", "ADSProductDelegationDetails", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1));
            selectQuery.addJoin(new Join("ADSProductDetails", "ADSProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 2));
            // Matches product rows by comparing their id with the current application's product id
            // and keeping only those flagged as supporting product authentication.
            Criteria criteria = new Criteria(new Column("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
            criteria = criteria.and(new Criteria(new Column("ADSProductDelegationDetails", "IS_PRODUCT_AUTHENTICATION_AVAILABLE"), true, 0));
            // When a delegation map was sent, rows are further restricted using the product names
            // that are its keys.
            if(productDelegationParams != null)
                criteria = criteria.and(new Criteria(new Column("ADSProducts", "PRODUCT_NAME"), productDelegationParams.keySet().toArray(), 8));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            
            // One entry is built per matching ADSProducts row, each describing the operation to
            // run on that product.
            for (Iterator<Row> i = dataObject.getRows("ADSProducts"); i.hasNext();) {
                Row tableRow = (Row) i.next();
                Long productId = (Long) tableRow.get("PRODUCT_ID");
                String productName = (String) tableRow.get("PRODUCT_NAME");
                JSONObject requestedDelegations = null;

                // A product with no entry in the map gets null here.
                if(productDelegationParams != null)
                    requestedDelegations = productDelegationParams.optJSONObject(productName);
                try {
                    String componentOperation = operation;
                    // For update, the product is checked for an existing technician record; if
                    // there is none, that product receives ADD instead, so a product newly
                    // delegated to an existing technician is created there.
                    if (operation.equalsIgnoreCase("UPDATE")) {
                        // Only the first user name of the first userDetails entry is looked up, so
                        // an update covers one technician.
                        String userName = userDetails.getJSONObject(0).getJSONArray("userList").getString(0);
                        Long userID = null;
                        if (operation.equalsIgnoreCase("UPDATE")) {
                            userID = AuthUtil.getUserId(userName, CommonUtil.getApplicationDomainName());
                        }

                        Criteria componentTechnicianCriteria = new Criteria(new Column("ADSTechnicianVsProducts", "PRODUCT_ID"),productId, 0);
                        componentTechnicianCriteria = componentTechnicianCriteria.and(new Criteria(new Column("ADSTechnicianVsProducts", "USER_ID"), userID, 0));
                        DataObject componentTechnicianDetails = CommonUtil.getPersistence().get("ADSTechnicianVsProducts", componentTechnicianCriteria);

                        // Technician not yet present in this product, so it has to be added there
                        if(componentTechnicianDetails.isEmpty()) {
                            componentOperation = "ADD";
                        }
                    }

                    JSONObject productDetails = new JSONObject();
                    productDetails.put("PRODUCT_ID", productId);
                    productDetails.put("PRODUCT_NAME", CommonUtil.getProductName(productId));

                    // The delegation names and types, when given, narrow what TechnicianUtil
                    // returns for the product; otherwise null is passed for that filter.
                    String[] requestedDelegationsList = null;
                    if (requestedDelegations != null && requestedDelegations.has("delegations"))
                        requestedDelegationsList = requestedDelegations.getJSONArray("delegations").toList().toArray(new String[0]);
                    String[] requestedDelegationTypes = null;
                    if (requestedDelegations != null && requestedDelegations.has("delegationTypes"))
                        requestedDelegationTypes = requestedDelegations.getJSONArray("delegationTypes").toList().toArray(new String[0]);
                    JSONArray delegationDetailsArray = TechnicianUtil.getProductDelegationParameters(productId, requestedDelegationTypes, requestedDelegationsList);

                    JSONObject productDelegations = new JSONObject();
                    for (Object delegationDetailsObj : delegationDetailsArray) {
                        JSONObject delegationDetails = (JSONObject) delegationDetailsObj;
                        // Ids come back as strings and are converted to longs in place; for
                        // example, {"key":"k","value":[{"id":"12"}]} becomes "k":[{"id":12}] in
                        // the delegations object.
                        JSONArray valueArray = delegationDetails.getJSONArray("value");
                        valueArray.forEach(value -> {
                            JSONObject valueJSON = (JSONObject) value;
                            valueJSON.put("id", Long.parseLong(valueJSON.getString("id")));
                        });
                        productDelegations.put(delegationDetails.getString("key"), valueArray);
                    }
                    productDetails.put("delegations", productDelegations);
                    // The roles field maps the component's role id, as a string, to the requested
                    // role name.
                    String roleName = requestedDelegations.getString("ROLE_NAME");
                    productDetails.put("roles", new JSONObject().put(TechnicianUtil.getComponentRoleID(productId, roleName).toString(),roleName));
                    productDetails.put("OPERATION", componentOperation);
                    // Only update entries carry IS_PASSWORD_REQ.
                    if(operation.equalsIgnoreCase("UPDATE")) {
                        productDetails.put("IS_PASSWORD_REQ", true);
                    }

                    productDelegationsList.put(productDetails);
                } catch (Exception e) {
                    // Any failure while building one product's entry is logged with its id, and
                    // the loop continues with the next product.
                    LOGGER.log(Level.WARNING, "Exception while getting product delegation details for productId : {0}", productId);
                }
            }
        } catch (DataAccessException e) {
            // A failed product query is logged, and whatever has been collected is still returned
            // rather than thrown.
            LOGGER.log(Level.SEVERE, "Exceptions while generating product delegation parameters : {0}", e.getMessage());
        }
        return productDelegationsList;
    }

    /**
     * Modifies the map in place: every value must be a JSON object with a RESPONSE object, or
     * getJSONObject throws a JSONException to the caller.
     */
    private static void parseComponentsResponse(JSONObject productResponseDetails) {
        for(Iterator<String> i = productResponseDetails.keys();i.hasNext();) {
            JSONObject productResponse = productResponseDetails.getJSONObject((String)i.next());
            // Each product's raw RESPONSE is replaced by the form OnPremMSSPTechnicianUtil
            // produces, while the product keys stay the same.
            productResponse.put("RESPONSE", OnPremMSSPTechnicianUtil.parseComponentResponse(productResponse.getJSONObject("RESPONSE")));
        }
    }
}
