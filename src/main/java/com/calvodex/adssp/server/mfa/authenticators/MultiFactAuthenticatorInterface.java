package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.adssp.server.db.util.DBUtil;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface for Handling of each class avilable for MFA <br>
 */

public interface MultiFactAuthenticatorInterface
{
    /**
     * Configuration options for respective authenticator
     * 
     * @param configId
     *            - config id
     * @param authId
     *            - authenticator id
     */
    void getConfiguration(Long configId, Long authId, JSONObject requestObject, JSONObject responseObject) throws Exception;

    /**
     * Set configurations for respective authenticator
     * 
     * @param configId
     *            - config id
     * @param dataObject
     *            - dataObject specific to that authenticator
     * @throws Exception
     */
    boolean setConfiguration(Long configId, JSONObject dataObject, JSONObject responseObject) throws Exception;

    /**
     * Remove configurations for respective authenticator
     * 
     * @param configId
     *            - config id
     * @param authId
     *            - authenticator id
     * @throws Exception
     */
    default void removeConfiguration(Long configId, Long authId) throws Exception
    {
        // Deletes the SSPAuthConfigVsPolicies rows that match both the config id and the
        // authenticator id.
        DBUtil.delete("SSPAuthConfigVsPolicies", new String[] { "CONFIG_ID", "AUTH_ID" }, new Long[] { configId, authId }, new int[] { 0, 0 }, new boolean[] { true });
    }

    /**
     * Returns The User is Enrolled for respective Authenticator
     * 
     * @param loginId
     *            - login id
     * @param configId
     *            - config id
     * @param authId
     *            - authenticator id
     * @param loginName
     *            - Login name of the user
     * @param domainName
     *            - Domain name of the user
     * @param requestObject
     *            - request object for MFA
     * @return isEnrolled if enrolled
     */
    String isEnrolled(Long loginId, Long configId, Long authId, String loginName, String domainName, JSONObject requestObject);

    /**
     * Enrollment process for that authenticator
     * 
     * @param requestObject
     *            - passthrought dataObject
     * @param responseObject
     *            - final response
     * @throws Exception
     */
    void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception;

    /**
     * Authentication process for that authenticator
     * 
     * @param requestObject
     *            - passthrought dataObject
     * @param responseObject
     *            - final response
     * @throws Exception
     */
    void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception;

    /**
     * Loads data to be displayed in list view
     * 
     * @param requestObject
     *            - passthrought dataObject
     * @param responseObject
     *            - final response
     * @throws Exception
     */
    void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception;

    /**
     * Disenrolling process for that authenticator
     * 
     * @param requestState
     *            - request state
     * @param selectedModes
     *            - Selected authenticator modes
     * @param isAdmin
     *            - whether invoked by admin
     * @param loginId
     *            - login id
     * @param configId
     *            - config id
     * @param requestObject
     *            - passthrought dataObject
     * @throws Exception
     */
    void disEnroll(String requestState, String[] selectedModes, boolean isAdmin, Long loginId, Long configId, JSONObject requestObject) throws Exception;

    /**
     * To perform multifactor global back option
     * 
     * @param requestObject
     *            - passthrought dataObject
     * @throws Exception
     */
    default void handleBack(JSONObject requestObject, String operation) throws Exception
    {
    }

    /**
     * To determine whether global back option to be available for the current authentication
     * @param requestObject
     *            - passthrought dataObject
     * @param responseObject
     *            - final response
     * @param optionAuthCount
     *            - Count of option authenticators
     * @param noOfFactors
     *            - No of factors available for user
     * @param operation
     *            - Step-up/Enrollment
     * @throws Exception
     * @return Boolean isBackOptionEnabled
     */
    default Boolean isBackAllowedNow(JSONObject requestObject, JSONObject responseObject, Integer optionAuthCount, Integer noOfFactors, String operation) throws Exception
    {
        // Back is refused by default, which also covers any operation other than MFA or
        // ENROLLMENT.
        Boolean allowBackOption = false;
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        // operation must not be null. MFA reads its state from MFA_PROPS in the session, while
        // ENROLLMENT reads separate session attributes.
        if (operation.equals("MFA"))
        {
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
            // If CHOOSE_VERIFICATION is false or absent in MFA_PROPS, back stays refused.
            if (mfaProps.optBoolean("CHOOSE_VERIFICATION"))
            {
                // A missing DISABLED_AUTH_LIST counts as empty.
                JSONArray disabledAuthList = (mfaProps.has("DISABLED_AUTH_LIST")) ? (JSONArray) mfaProps.get("DISABLED_AUTH_LIST") : new JSONArray();
                Integer availableUnverifiedAuthCount=optionAuthCount-disabledAuthList.length();
                // Back is allowed only while more usable authenticators remain than factors are
                // required. For example, 4 option authenticators with 1 disabled leave 3, so
                // MFA_NO_OF_FACTORS of 2 allows back and 3 does not.
                if (mfaProps.optInt("MFA_NO_OF_FACTORS") < availableUnverifiedAuthCount) 
                {
                    allowBackOption = true;
                }
            }
        }
        else if (operation.equals("ENROLLMENT"))
        {
            if (session.getAttribute("DISABLED_AUTH_LIST") != null)
            {
                JSONArray disabledAuthList = (JSONArray) session.getAttribute("DISABLED_AUTH_LIST");
                Integer remainAuthCount = optionAuthCount - disabledAuthList.length();
                // This is the same rule as for MFA but uses the noOfFactors argument, which must
                // not be null when the list exists.
                if ( noOfFactors < remainAuthCount)
                {
                    allowBackOption = true;
                }
            }
            else if (session.getAttribute("CHOOSE_VERIFICATION") != null)
            {
                // Without a disabled list, back is allowed whenever CHOOSE_VERIFICATION is
                // present, whatever its value.
                allowBackOption = true;
            }
        }
        return allowBackOption;
    }
}
