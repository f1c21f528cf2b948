/*
 * Serves the conditional access policy configuration requests and wraps each result in a
 * JSON:API-style envelope whose "data" holds objects with "attributes", "id" and "type". Factor,
 * feature, policy and device data come from CAPFactors, CAPFeatureUtil, CAPConfigHandler and the
 * CAPDevicesAPI supplied by IDMAPIFactory. Before reading, updating or deleting a single policy,
 * and before reordering, the CAP data provider is asked for permission. The pattern methods parse
 * an infix boolean expression of factor ids, change or check it, and return it re-rendered. When a
 * method catches an IDMException, it adds an "errors" array to the incoming request object and
 * returns that object instead of a response.
 */
package com.calvodex.idmf.fw.conditionalaccess.configuration;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPDataProviderInterface;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPFactors;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessPolicy;
import com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPDevicesAPI;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureUtil;
import com.calvodex.idmf.fw.error.IDMErrorCode;
import com.calvodex.idmf.fw.error.IDMException;
import com.calvodex.idmf.fw.util.expressionparser.BooleanExpressionParser;
import com.calvodex.idmf.fw.util.expressionparser.ast.Terminal;
import com.calvodex.idmf.fw.util.expressionparser.lexer.LexicalAnalyzer;
import com.calvodex.idmf.fw.util.expressionparser.lexer.Operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through getInstance; it keeps no per-request state, so one shared instance serves every
 * caller.
 */
public class CAPConfigAPI {

    private static final Logger LOGGER = Logger.getLogger(CAPConfigAPI.class.getName());

    /**
     * Created lazily on the first getInstance call and kept for the life of the class.
     */
    private static CAPConfigAPI caAPI;

    /**
     * Synchronized so that two threads making the first call at the same moment cannot both create
     * an instance.
     */
    public static synchronized CAPConfigAPI getInstance() {
        if(caAPI == null){
            caAPI = new CAPConfigAPI();
        }
        return caAPI;
    }

    /**
     * Makes two passes over the factors: the first adds each factor's configuration details and
     * collects its id, and the second emits the entries in ascending id order.
     */
    public JSONObject getAvailableFactors(JSONObject requestObject){
        JSONArray data = new JSONArray();
        JSONObject availableFactors = CAPFactors.getAvailableFactors();
        List<Integer> factorIds = new ArrayList<>();
        Iterator<String> i = availableFactors.keys();
        while(i.hasNext()){
            // Factor keys must be numeric strings, because a non-numeric key makes parseInt throw
            // NumberFormatException.
            int factorId = Integer.parseInt(i.next());
            JSONObject factorDetail = availableFactors.getJSONObject(String.valueOf(factorId));
            // The details come from a factor instance built for this id and are stored on the same
            // detail object that the second loop reads back.
            factorDetail.put("CONFIGURATION_DETAILS", CAPFactors.getInstance(factorId, null).getConfigurationDetails());
            factorIds.add(factorId);
        }
        // Sorting the ids as numbers puts 2 before 10, whereas sorting the string keys would put
        // "10" first.
        Collections.sort(factorIds);

        for(Integer factorId : factorIds){
            JSONObject factorDetails = new JSONObject();
            JSONObject attributes = availableFactors.getJSONObject(factorId.toString());
            // The implementation class and the internal factor name are stripped so that they
            // never reach the response attributes.
            attributes.remove("IMPL_CLASS");
            attributes.remove("FACTOR_NAME");
            factorDetails.put("attributes", attributes);
            factorDetails.put("id", factorId);
            factorDetails.put("type", IDMResources.ResourceType.CA_FACTORS_MODEL.getResType());
            data.put(factorDetails);
        }
        return new JSONObject().put("data",data);
    }

    public JSONObject getAvailableFeatures(JSONObject requestObject){
        JSONArray data = new JSONArray();
        JSONArray features = CAPFeatureUtil.getAllFeatures();
        for(int i=0;i<features.length();i++){
            JSONObject feature = new JSONObject();
            JSONObject attributes = features.optJSONObject(i);
            feature.put("attributes", attributes);
            // optInt gives 0 when a feature has no FEATURE_ID, so such a feature is listed with id
            // 0.
            feature.put("id", attributes.optInt("FEATURE_ID"));
            feature.put("type", IDMResources.ResourceType.CA_FEATURES_MODEL.getResType());
            data.put(feature);
        }
        return new JSONObject().put("data",data);
    }

    public JSONObject getAllPolicyDetails(JSONObject requestObject) throws Exception {
        JSONObject meta = new JSONObject();
        JSONArray responsePolicies = new JSONArray();
        // The meta object is passed to the handler so it can fill in listing metadata before the
        // flags below are added.
        JSONArray policies = CAPConfigHandler.getAvailablePolicies(requestObject, meta);
        for(int i =0;i<policies.length();i++){
            JSONObject policyRef = policies.getJSONObject(i),
                    policy = new JSONObject();
            policy.put("attributes", policyRef);
            policy.put("id", policyRef.optString("POLICY_ID"));
            policy.put("type", IDMResources.ResourceType.CAP_MODEL.getResType());
            responsePolicies.put(policy);
        }

        CAPDataProviderInterface capDataProvider = IDMAPIFactory.getInstance().getCAPDataProvider();
        // Reordering is offered only when the data provider allows it and the handler also says to
        // show it in the UI. If either check is false, the flag is false.
        meta.put("IS_REORDER_ALLOWED", capDataProvider.isReorderAllowed() && CAPConfigHandler.showReorderInUI());
        meta.put("EXTENDED_REPORT_COLUMNS",capDataProvider.getExtendedReportColumns());
        meta.put("LICENSE_DETAILS",capDataProvider.getFeatureLicenseDetails());
        return new JSONObject()
                .put("data",responsePolicies)
                .put("meta", meta);
    }

    public JSONObject getAllPoliciesGeneralDetails(JSONObject requestObject) throws DataAccessException {
        JSONArray data = new JSONArray();
        JSONArray policies = CAPConfigHandler.getAllPoliciesGeneralDetails(requestObject);
        for(int i =0;i<policies.length();i++){
            JSONObject feature = new JSONObject();
            JSONObject attributes = policies.getJSONObject(i);
            feature.put("attributes", attributes);
            // get, unlike optString, throws JSONException when POLICY_ID is missing, and that
            // exception is not caught here.
            feature.put("id",attributes.get("POLICY_ID"));
            feature.put("type", IDMResources.ResourceType.CAP_GENERAL_DETAILS.getResType());
            data.put(feature);
        }
        return new JSONObject().put("data",data);
    }

    /**
     * When the request has no "data" object, the response carries only the type, with no
     * attributes and no id.
     */
    public JSONObject getPolicyDetail(JSONObject requestObject) throws DataAccessException{
        try {
            JSONObject requestData = requestObject.optJSONObject("data"),
                    responseData = new JSONObject();
            responseData.put("type", IDMResources.ResourceType.CAP_MODEL.getResType());
            if(requestData != null) {
                // optInt yields 0 for a missing id, so the permission check then runs against id
                // 0.
                if(!IDMAPIFactory.getInstance().getCAPDataProvider().hasUpdatePermission(requestData.optInt("id"))){
                    throw new IDMException(IDMErrorCode.ACCESS_DENIED);
                }
                JSONObject policyDetail = CAPConfigHandler.getPolicyDetails(requestData.optInt("id"));
                responseData.put("attributes", policyDetail);
                responseData.put("id", policyDetail.optInt("POLICY_ID"));
            }
            JSONObject responseObject = new JSONObject()
                    .put("data",responseData);
            return responseObject;
        }catch (IDMException e){
            // On an error, the caller gets its own request object back with an "errors" array
            // added.
            setErrorInfo(requestObject, e);
        }
        return requestObject;
    }

    /**
     * The policy id must be positive, and the caller needs update permission on it. If the
     * attributes change the factors, the caller must also be authorized for device access.
     */
    public JSONObject updatePolicyDetail(JSONObject requestObject) throws Exception {
        try {
            JSONObject data = requestObject.optJSONObject("data"),
                    responseObject = new JSONObject();
            // A missing "data" object or a missing id gives 0, which is rejected with
            // INVALID_CAP_ID.
            int policyId = data != null ? data.optInt("id") : 0;
            if(policyId <= 0){
                throw new IDMException(IDMErrorCode.INVALID_CAP_ID);
            }
            JSONObject attributes = data.optJSONObject("attributes");
            if(!IDMAPIFactory.getInstance().getCAPDataProvider().hasUpdatePermission(policyId) ||
                    (attributes != null && attributes.has(ConditionalAccessPolicy.UI_CONSTANTS.FACTORS.toString()) && !IDMAPIFactory.getInstance().getCAPDataProvider().isAuthorizedForAccessDevice(attributes))){
                throw new IDMException(IDMErrorCode.ACCESS_DENIED);
            }
            // With no attributes nothing is written, and the current stored policy is still
            // returned.
            if(attributes != null){
                CAPConfigHandler.updatePolicyDetails(policyId,attributes);
            }
            JSONObject responseData = new JSONObject();
            // Reading the policy back after the update makes the response show the stored state
            // rather than echo the request.
            responseData.put("attributes", CAPConfigHandler.getPolicyDetails(policyId));
            responseData.put("type", IDMResources.ResourceType.CAP_MODEL.getResType());
            responseData.put("id", policyId);
            responseObject.put("data", responseData);
            return responseObject;
        }catch (IDMException e){
            setErrorInfo(requestObject, e);
        }
        return requestObject;
    }

    /**
     * When the provider forbids reordering, the priorities are ignored without an error and the
     * full policy list is still returned.
     */
    public JSONObject reOrderPolicies(JSONObject requestObject) throws Exception {
        try {
            if(IDMAPIFactory.getInstance().getCAPDataProvider().isReorderAllowed()) {
                // getJSONObject throws JSONException when POLICY_ID_VS_PRIORITY is absent, and the
                // catch below does not handle that exception.
                CAPConfigHandler.reOrderPolicies(requestObject.getJSONObject("POLICY_ID_VS_PRIORITY"));
            }
            return getAllPolicyDetails(requestObject);
        }
        catch (IDMException e){
            setErrorInfo(requestObject, e);
        }
        return requestObject;
    }

    public JSONObject createNewPolicy(JSONObject requestObject) throws Exception {
        try{
            JSONObject data = requestObject.optJSONObject("data"),
                    responseObject = new JSONObject();

            JSONObject attributes = data.optJSONObject("attributes");
            // A new policy must include the factors attribute, and the caller must be authorized
            // for device access with those attributes. Otherwise the request is denied.
            if(attributes == null || !attributes.has(ConditionalAccessPolicy.UI_CONSTANTS.FACTORS.toString()) ||
                    !IDMAPIFactory.getInstance().getCAPDataProvider().isAuthorizedForAccessDevice(attributes)){
                throw new IDMException(IDMErrorCode.ACCESS_DENIED);
            }
            // The id returned by the handler is used to read the stored policy back for the
            // response.
            Integer policyId = CAPConfigHandler.createPolicy(attributes);
            JSONObject responseData = new JSONObject();
            responseData.put("attributes", CAPConfigHandler.getPolicyDetails(policyId));
            responseData.put("type", IDMResources.ResourceType.CAP_MODEL.getResType());
            responseData.put("id", policyId);
            responseObject.put("data", responseData);
            return responseObject;
        }catch (IDMException e){
            setErrorInfo(requestObject, e);
        }
        return requestObject;
    }

    /**
     * Applies the same positive-id and update-permission checks as updatePolicyDetail. On success
     * it returns an empty JSON object.
     */
    public JSONObject deletePolicy(JSONObject requestObject) throws Exception {
        try {
            JSONObject data = requestObject.optJSONObject("data"),
                    responseObject = new JSONObject();
            int policyId = data != null ? data.optInt("id") : 0;
            if (policyId <= 0) {
                throw new IDMException(IDMErrorCode.INVALID_CAP_ID);
            }
            if(!IDMAPIFactory.getInstance().getCAPDataProvider().hasUpdatePermission(policyId)){
                throw new IDMException(IDMErrorCode.ACCESS_DENIED);
            }
            CAPConfigHandler.deletePolicy(policyId);
            return responseObject;
        }catch (IDMException e){
            setErrorInfo(requestObject, e);
        }
        return requestObject;
    }

    public JSONObject validatePattern(JSONObject requestObject) {
        JSONObject responseObject = new JSONObject();
        try{
            String criteriaPattern = requestObject.optString("INFIX_NOTATION");
            JSONArray enabledFactors = requestObject.optJSONArray("ALLOWED_FACTORS");
            // optString returns an empty string for a missing key, so a missing pattern and a
            // blank one both end here as INVALID_EXPRESSION.
            if(criteriaPattern.trim().isEmpty()){
                throw new IDMException(IDMErrorCode.INVALID_EXPRESSION);
            }
            // It stays null when ALLOWED_FACTORS is absent, and the lexer is then given no list of
            // allowed words.
            List<String> allowedWordChars = null;
            if(enabledFactors != null) {
                allowedWordChars = new ArrayList<>();
                for(int i=0;i<enabledFactors.length();i++) {
                    allowedWordChars.add(enabledFactors.optString(i));
                }
            }
            LexicalAnalyzer lexer = LexicalAnalyzer.getLexer(criteriaPattern, allowedWordChars);
            BooleanExpressionParser parser = new BooleanExpressionParser(lexer);
            parser.build();
            // The pattern is returned rebuilt from the parsed tree with single spaces as
            // separators, not as the caller typed it.
            return responseObject.put("INFIX_NOTATION",parser.infix(" "));
        }catch (IDMException e){
            setErrorInfo(requestObject, e);
        }
        return requestObject;
    }

    public JSONObject removePatternFactor(JSONObject requestObject) {
        JSONObject responseObject = new JSONObject();
        try{
            String criteriaPattern = requestObject.optString("INFIX_NOTATION");
            // A missing FACTOR_ID becomes 0, so the parser is then asked to remove the terminal
            // "0".
            int factorId = requestObject.optInt("FACTOR_ID");
            // No allowed-word list is given here, so the pattern is not checked against the
            // enabled factors.
            LexicalAnalyzer lexer = LexicalAnalyzer.getLexer(criteriaPattern, null);
            BooleanExpressionParser parser = new BooleanExpressionParser(lexer);
            parser.build();
            // The factor id is compared as a string terminal, the same form the lexer produces for
            // the numbers in the pattern.
            parser.removeTerminal(new Terminal(Integer.toString(factorId)));
            responseObject.put("INFIX_NOTATION", parser.infix(" "));
            return responseObject;
        }catch (IDMException e){
            setErrorInfo(requestObject, e);
        }
        return requestObject;
    }

    /**
     * Adds a factor id to a pattern with AND unless the factor is already present. Any failure
     * other than an IDMException is reported as INVALID_EXPRESSION.
     */
    public JSONObject addPatternFactor(JSONObject requestObject) {
        JSONObject responseObject = new JSONObject();
        try{
            String criteriaPattern = requestObject.optString("INFIX_NOTATION").trim();
            int factorId = requestObject.optInt("FACTOR_ID");
            // An empty pattern needs no parsing. For example, an empty pattern with FACTOR_ID 5
            // returns "5".
            if(!criteriaPattern.isEmpty()) {
                LexicalAnalyzer lexer = LexicalAnalyzer.getLexer(criteriaPattern, null);
                BooleanExpressionParser parser = new BooleanExpressionParser(lexer);
                parser.build();
                // The terminal check stops a factor that already appears in the pattern from being
                // added a second time.
                if (!parser.isTerminalExists(Integer.toString(factorId))) {
                    parser.addTerminal(Integer.toString(factorId), Operator.AND);
                }
                responseObject.put("INFIX_NOTATION",parser.infix(" "));
            }
            else{
                responseObject.put("INFIX_NOTATION",Integer.toString(factorId));

            }
            return responseObject;
        }catch (IDMException e){
            setErrorInfo(requestObject, e);
        }catch (Exception ex){
            setErrorInfo(requestObject, new IDMException(IDMErrorCode.INVALID_EXPRESSION));
        }
        return requestObject;
    }

    public JSONObject getAllDevices(JSONObject requestObject) {
        CAPDevicesAPI devicesAPI = IDMAPIFactory.getInstance().getCAPDevicesAPI();
        JSONObject responseObject = new JSONObject();
        // The selected directory is passed as its own argument, and the full request is passed too
        // for the remaining report options.
        responseObject.put("REPORT_DETAILS", devicesAPI.getDevicesReportData(requestObject.optString("SELECTED_DIRECTORY"), requestObject));
        return responseObject;
    }

    public JSONObject getDevicesViewData(JSONObject requestObject) {
        CAPDevicesAPI devicesAPI = IDMAPIFactory.getInstance().getCAPDevicesAPI();
        JSONObject responseObject = new JSONObject();
        responseObject.put("REPORT_VIEW_DATA", devicesAPI.getDevicesViewData());
        return responseObject;
    }

    /**
     * Callers pass the request object here, so the error is attached to the object they go on to
     * return. An existing "errors" key is replaced.
     */
    private void setErrorInfo(JSONObject responseObject, IDMException error){
        JSONArray errorsArray = new JSONArray();
        try {
            errorsArray.put(JSONAPIUtil.getErrorObject(error.getErrorCode().getI18nMsg()));
        }catch (Exception e){
            // If building the error object fails, the failure is logged and an empty "errors"
            // array is still attached.
            LOGGER.log(Level.SEVERE,":: Exception in the setErrorInfo:: "+e.getMessage(),e); //No I18N
        }
        responseObject.put("errors",errorsArray);
    }
}
