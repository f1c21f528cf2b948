package com.calvodex.adssp.server.configuration.mfa;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigurationHandler {
    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());

    /**
     * Returns true at the first module/endpoint pair with an enabled row for this authenticator in
     * any of the given policies. Each pair costs one query.
     */
    public static boolean isAuthenticatorInUse(List<Long> associatedPolicies, Long authId) throws Exception {
        // The two arrays are read in pairs by index, so "LOGIN" appears several times, once for
        // each endpoint. Keep both arrays the same length and in the same order.
        String moduleNames[] = {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "LOGIN", "LOGIN", "LOGON", "LOGIN", "LOGIN", "OFFLINE_LOGIN"};
        String endpointNames[] = {"PRODUCT", "PRODUCT", "PRODUCT", "SSO_APPLICATIONS", "MACHINE", "VPN", "OWA", "MACHINE"};
        for (int i = 0; i < moduleNames.length; i++) {
            Criteria criteria = new Criteria(Column.getColumn("SSPMFASettings", "AUTHENTICATOR_ID"), authId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "POLICY_ID"), associatedPolicies.toArray(), 8));

            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "IS_ENABLED"), true, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("SSPMFASettings", "MODULE_ID"), (MFAUtil.getMFAAccessModuleId(moduleNames[i], endpointNames[i])), 0));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPMFASettings", criteria);
            if (!dataObject.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static void disableConfiguration(Long authId, List<Long> associatedPolicies) throws Exception {
        // Any failure is rethrown as a bare message key. The original exception is not attached as
        // the cause.
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("SSPEnrollmentSettings");
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), authId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), associatedPolicies.toArray(), 8));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_ENABLED", false);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            throw new Exception("ERROR_WHILE_DISABLING_CONFIGURATION");
        }
    }

    /**
     * Adds an enrollment row for this policy/authenticator pair only if none exists, so calling it
     * again adds nothing. The new row starts disabled and not mandatory. Its priority is copied
     * from the authenticator's own row.
     */
    public static void addIdentityDetail(Long policyId, Long verificationId) {
        try {
            Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, 0);
            cri = cri.and(new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), verificationId, 0));
            DataObject authDO = CommonUtil.getPersistence().get("SSPAuthenticators", new Criteria(Column.getColumn("SSPAuthenticators", "AUTHENTICATOR_ID"), verificationId, 0));
            Long priority = (Long) authDO.getFirstRow("SSPAuthenticators").get("PRIORITY");

            if (!DBUtil.isRowExist("SSPEnrollmentSettings", cri)) {
                Row row = new Row("SSPEnrollmentSettings");
                row.set("POLICY_ID", policyId);
                row.set("AUTHENTICATOR_ID", verificationId);
                row.set("IS_ENABLED", false);
                row.set("PRIORITY", priority);
                row.set("IS_MANDATORY", false);
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: addIdentityDetail : Exception - ", ex);
        }
    }

    /**
     * For SSPMFASettings the check joins through the endpoint-module and endpoint tables so it can
     * match by module and endpoint name. For any other table, only the authenticator id and
     * enabled flag are checked.
     */
    public static boolean isAuthenticatorEnabled(Long authenticatorID, String moduleName, String endpointName, String tableName) {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "AUTHENTICATOR_ID"), authenticatorID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_ENABLED"), true, 0));
        if (tableName.equalsIgnoreCase("SSPMFASettings")) {
            try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPMFASettings"));
                Join join1 = new Join(Table.getTable("SSPMFASettings"), Table.getTable("SSPMFAEndpointModule"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2);
                Join join2 = new Join(Table.getTable("SSPMFAEndpointModule"), Table.getTable("SSPMFAEndpoint"), new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, 2);
                criteria = criteria.and(new Criteria(Column.getColumn("SSPMFAEndpoint", "ENDPOINT_NAME"), endpointName, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("SSPMFAEndpointModule", "MODULE_NAME"), moduleName, 0));
                selectQuery.addJoin(join1);
                selectQuery.addJoin(join2);
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("SSPMFASettings", "*"));
                DataObject dataObject = DBUtil.getPersistence().get(selectQuery);
                return !dataObject.isEmpty();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurs in isAuthenticatorEnabled method: " + e.getMessage());
            }
        }
        return DBUtil.isRowExist(tableName, criteria);
    }

    public static boolean isEndpointMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGON", "MACHINE", "SSPMFASettings"); // No I18N
    }

    public static boolean isOWAMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "OWA", "SSPMFASettings"); // No I18N
    }

    public static boolean isVPNMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "VPN", "SSPMFASettings"); // No I18N
    }

    public static boolean isSSPLogonMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "PRODUCT", "SSPMFASettings"); // No I18N
    }

    public static boolean isSSPSSOMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "LOGIN", "SSO_APPLICATIONS", "SSPMFASettings"); // No I18N
    }

    public static boolean isRPMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "RESET_PASSWORD", "PRODUCT", "SSPMFASettings"); // No I18N
    }

    public static boolean isUAMFAEnabledForAuthenticator(Long authenticatorID) {
        return isAuthenticatorEnabled(authenticatorID, "UNLOCK_ACCOUNT", "PRODUCT", "SSPMFASettings"); // No I18N
    }

    /**
     * Stops at the first enabled module. Each check runs its own query.
     */
    public static boolean isAuthenticatorAssociatedToAnyModule(Long authId){
        return isEndpointMFAEnabledForAuthenticator(authId) ||
            isSSPLogonMFAEnabledForAuthenticator(authId) ||
            isSSPSSOMFAEnabledForAuthenticator(authId) ||
            isRPMFAEnabledForAuthenticator(authId) ||
                isUAMFAEnabledForAuthenticator(authId)||
                isOWAMFAEnabledForAuthenticator(authId)||
                isVPNMFAEnabledForAuthenticator(authId);
    }

    public static final Long DUO_VERIFICATION_ID = 4l;
    public static final Long SMART_CARD_VERIFICATION_ID = 17L;
    /**
     * Only a "radius" module (any case) yields props. Any other value, or a missing one, returns
     * null.
     */
    public static JSONObject getMFAProps(Long policyId, JSONObject requestObject) {
        String mfaModule = requestObject.optString("MFA_MODULE", null);
        return "radius".equalsIgnoreCase(mfaModule) ? RadiusMFAHandler.getRadiusMfaModeProps(policyId, requestObject) : null;
    }

    public static boolean isEndpointMFAEnabled() {
        return isMFAEnabledForAnyPolicy("LOGON", "MACHINE", null) ||
                isMFAEnabledForAnyPolicy("LOGIN", "SSO_APPLICATIONS", null) ||
                isMFAEnabledForAnyPolicy("LOGIN", "OWA", null) ||
                RadiusMFAHandler.isRadiusMFAEnabledForAnyPolicy(null);
    }

    /**
     * If smart card is enabled in any checked module, SSL must be on and client auth is set to
     * "want". Otherwise client auth is switched off. The policy is updated in both cases.
     */
    private static void handleSmartCardClientAuth(Long policyId, Boolean isSSLEnabled, JSONObject responseObject) throws Exception {
        boolean clientAuthFlag = false;
        String clientAuthvalue = "false";
        if (isRPMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID) || isUAMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID)
                || isSSPLogonMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID) || isSSPSSOMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID)
                || isOWAMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID) || isVPNMFAEnabledForAuthenticator(SMART_CARD_VERIFICATION_ID)) {
            if (!isSSLEnabled) {
                throw new Exception("adssp.sca.tfa.ssl.error.alert");
            }
            clientAuthFlag = true;
            clientAuthvalue = "want";
        }
        SmartCardConfigHandler.updateClientAuth(policyId, clientAuthFlag, clientAuthvalue);
        // wSTATUS tells the caller that the client-auth change needs a restart.
        if (SmartCardConfigHandler.getIsRestartRequired()) {
            responseObject.put("wSTATUS", true);
        }
    }

    /**
     * Keys are authenticator ids in string form. A non-numeric key throws inside the loop and is
     * only logged. The result is then whatever was found before it, which is false unless a match
     * came earlier. A missing IS_ENABLED reads as false.
     */
    public static Boolean isAuthenticatorEnabled(JSONObject mfaAuthDetails, Long authId) throws Exception{
        Boolean isEnabled = false;
        try {
            Iterator iterator=mfaAuthDetails.keys();
            while(iterator.hasNext())
            {
                String identityId=(String) iterator.next();
                JSONObject jsonObject = mfaAuthDetails.getJSONObject(identityId);
                if(authId.equals(Long.parseLong(identityId))){
                    isEnabled=jsonObject.optBoolean("IS_ENABLED");
                }
            }
        } catch(Exception e){
            logger.log(Level.SEVERE,":: Exception in isAuthenticatorEnabled :: "+e.getMessage(), e);
        }
        return isEnabled;
    }

    /**
     * Counts joined rows whose web SDK version is 4 and whose auth id is the Duo id. Any error
     * reports false.
     */
    public static boolean isDuoV4ConfiguredInAnyPolicies(){
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPDuoConfiguration")); // No I18N
            String[] configID = {"CONFIG_ID"};
            Join join = new Join("SSPDuoConfiguration", "SSPAuthConfigVsPolicies", configID, configID, 2); // No I18N
            sq.addJoin(join);
            Criteria duoV4Criteria = new Criteria(Column.getColumn("SSPDuoConfiguration", "WEB_SDK_VERSION"), new Integer(4), 0); // No I18N
            Criteria duoAuthIDCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), DUO_VERIFICATION_ID, 0); // No I18N
            Criteria criteria = duoV4Criteria.and(duoAuthIDCriteria);
            sq.setCriteria(criteria);
            Integer noOfDuoV4ConfiguredPolicies = DBUtil.getCount(sq);
            return noOfDuoV4ConfiguredPolicies != null && noOfDuoV4ConfiguredPolicies>0 ;
        }catch (Exception e){
            logger.log(Level.INFO,"Exception while getting the rows for Duo V4 enabled policies: "+e.getMessage());
            return false;
        }
    }

    /**
     * Counts the user's enrolled auths that are enabled for this module and not disabled. Example:
     * enrolled {1,2,3}, module-enabled {2,3,5}, disabled {3} leaves {2}. A size of 1 against
     * noOfFactor 2 returns true.
     */
    public static boolean isNoOfAuthFactorNotSatisfied(EnrollmentToken enrollmentToken, int noOfFactor,int moduleId,JSONArray disabledAuthsArray) throws Exception{
        try {
            List<Long> disabledAuthList = CommonUtil.jsonArrayToArrayListLong(disabledAuthsArray);
            List<Long> moduleEnabledAuthsList = getAuthDetails(enrollmentToken.getPolicyId(),moduleId).get("ENABLED_AUTHS");
            // Copied so that retainAll/removeAll do not change the token's own list.
            List<Long> userEnrolledAuths = new ArrayList<>(enrollmentToken.getEnrolledAuths());
            userEnrolledAuths.retainAll(moduleEnabledAuthsList);
            userEnrolledAuths.removeAll(disabledAuthList);
            return (userEnrolledAuths.size() < noOfFactor);
        } catch(Exception e){
            logger.log(Level.SEVERE,"Exception in isNoOfAuthFactorNotSatisfied method ",e);
            return false;
        }
    }

    /**
     * Every entry gets IS_DISABLED set explicitly, which overwrites any earlier value.
     */
    public static void setDisabledAuthStatus(JSONArray authParams,JSONArray disabledAuthList){
        for(int i=0;i<authParams.length();i++){
            JSONObject authDetail = authParams.getJSONObject(i);
            Long authId = ((JSONObject) authParams.get(i)).getLong("AUTH_ID");
            if(disabledAuthList.toList().contains(authId)){
                authDetail.put("IS_DISABLED",true);
            } else {
                authDetail.put("IS_DISABLED",false);
            }
        }
    }

    /**
     * Merges the reset-password and unlock-account lists. Mandatory entries come first and
     * non-mandatory entries are appended after them. Example: RP has 5 optional and 7 mandatory;
     * UA has 5 mandatory and 7 optional. The result is [7 mandatory, 5 mandatory]. Optional 7 is
     * skipped as already seen, and optional 5 is dropped because UA made it mandatory.
     */
    public static JSONArray getRPUAIdentityDetails(Long policyId, JSONObject requestObject, boolean checkNonSup, boolean getOnlyEnabled){
        JSONArray mfaDetails = new JSONArray();
        JSONArray rpDetails = MFAConfigurationHandler.getIdentityDetails(policyId,requestObject,checkNonSup,"RESET_PASSWORD","PRODUCT",true);
        JSONArray uaDetails = MFAConfigurationHandler.getIdentityDetails(policyId,requestObject,checkNonSup,"UNLOCK_ACCOUNT","PRODUCT",true);
        Set<Long> authIdList = new HashSet<>();
        JSONArray nonMandatoryAuthDetails = new JSONArray();
        getRPUAAuthDetails(rpDetails,mfaDetails,nonMandatoryAuthDetails,authIdList);
        // Only the UA pass can find ids already seen, because the RP pass runs first on an empty
        // set.
        Set<Long> repeatingAuthId = getRPUAAuthDetails(uaDetails,mfaDetails,nonMandatoryAuthDetails,authIdList);
        for (int i=0;i<nonMandatoryAuthDetails.length();i++){
            JSONObject authDetail = nonMandatoryAuthDetails.getJSONObject(i);
            Long authId = authDetail.getLong("AUTHENTICATOR_ID");
            if(!repeatingAuthId.contains(authId)){
                mfaDetails.put(nonMandatoryAuthDetails.get(i));
            }
        }
        return mfaDetails;
    }

    /**
     * An id already in authIdList is skipped when optional. When it is mandatory it is added again
     * and reported as repeating. authIdList is shared across calls and grows with every id placed.
     */
    public static Set<Long> getRPUAAuthDetails(JSONArray moduleDetails, JSONArray mandatoryAuth,JSONArray nonMandatoryAuth,Set authIdList){
        Set<Long> repeatingAuthId = new HashSet<>();
        for (int i=0;i<moduleDetails.length();i++){
            JSONObject authDetail = moduleDetails.getJSONObject(i);
            Long authId = authDetail.getLong("AUTHENTICATOR_ID");
            Boolean isMandatory = authDetail.getBoolean("IS_MANDATORY");
            if(authIdList.contains(authId)){
                if(!isMandatory){
                    continue;
                }
                repeatingAuthId.add(authId);
            }
            if(isMandatory){
                mandatoryAuth.put(authDetail);
                authIdList.add(authId);
            } else {
                nonMandatoryAuth.put(authDetail);
                authIdList.add(authId);
            }
        }
        return repeatingAuthId;
    }

    /**
     * Scenario names are matched to the enum case-insensitively. Unknown names are ignored and
     * leave the mask unchanged.
     */
    public static int getComputedMFAUsageScenarioMask(JSONArray usageScenarios,int mfaBitValueMask) throws Exception{
        int enabledScenarioCount = 0;
        List<String> mfaUseCases = Stream.of(MFAConstants.MachineMFAUsageScenario.values()).map(MFAConstants.MachineMFAUsageScenario::name)
                .collect(Collectors.toList());
        for (int index = 0; index < usageScenarios.length(); index++) {
            JSONObject usageScenario = usageScenarios.getJSONObject(index);
            String scenario = usageScenario.getString("SCENARIO");
            boolean isEnabled = usageScenario.getBoolean("IS_ENABLED");
            LicenseComponentUtil.LICENSE_FEATURES feature;
            if (mfaUseCases.contains(scenario.toUpperCase())) {
                Integer mfaUsageScenarioBitVal = MFAConstants.MachineMFAUsageScenario.valueOf(scenario.toUpperCase()).getBitValue();
                feature = LogonAgentUtils.getWindowsFeatureType(mfaUsageScenarioBitVal);
                // Only a newly enabled scenario, whose bit is not yet in the mask, is rejected for
                // missing a license. A bit that is already set passes even when unlicensed.
                if (isEnabled && ((mfaBitValueMask & mfaUsageScenarioBitVal) == 0) && !LicenseComponentUtil.isFeatureLicensed(feature)) {
                    logger.log(Level.INFO, "MFAConfig :: getComputedMFAUsageScenarioMask : feature is not allowed for the current license : " + feature.getFeatureName());
                    throw new ADSSPException("adssp.common.text.eval_profess2");
                } else if (isEnabled && LicenseComponentUtil.isFeatureLicensed(feature)) {
                    enabledScenarioCount++;
                }
                // The mask is updated for every known scenario, disabled ones included, so each
                // listed scenario's bit follows its IS_ENABLED value.
                mfaBitValueMask = MFAUtil.updateMFABitValueMask(MFAConstants.MachineMFAUsageScenario.valueOf(scenario.toUpperCase()), isEnabled, mfaBitValueMask);
            }
        }
        if(enabledScenarioCount <= 0){
            throw new ADSSPException("adssp.configuration.mfa.computer.select_atleast_one_scenario");
        }
        return mfaBitValueMask;
    }
}
