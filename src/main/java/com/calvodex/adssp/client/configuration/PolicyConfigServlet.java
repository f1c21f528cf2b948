/*
 * Serves the admin policy configuration screens. Each public handler reads request parameters and
 * checks the caller's rights through PrivilegeAuthorizer. It then hands reads and writes to
 * PolicyHandler and related handlers, and writes one JSON object back with
 * CommonUtil.setResponseJSON. Most handlers build responseObj in a try block. On ADSSPException
 * they put its message key in eSTATUS; on any other exception they put a localized
 * unexpected-error text, in several cases with RELOAD. They write the reply after the catch
 * blocks. setResponse adds the shared page data, which is the domains, the paged policy list, the
 * layouts and, when one policy is shown, its properties; the advanced-policy handlers rename
 * fields through one fixed name map.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.LayoutHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyConfigServlet
{
    /**
     * Shared by all handlers and by the static helpers, which log and swallow their own failures.
     */
    private static Logger logger = Logger.getLogger(PolicyConfigServlet.class.getName());
    /**
     * Volatile, so a thread that sees a non-null reference in getInstance's unlocked first check
     * also sees a fully constructed object.
     */
    private static volatile PolicyConfigServlet instance = null;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static PolicyConfigServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (PolicyConfigServlet.class)
            {
                if (instance == null)
                    instance = new PolicyConfigServlet();
            }
        }
        return instance;
    }

    /**
     * Loads the default page. If PolicyHandler reports the policy set as updated, setResponse
     * leaves out the single-policy block; otherwise it loads the default domain policy's
     * properties. Any exception is only logged, so in that case this method writes no body.
     */
    public void getPolicyConfigDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject responseObj = new JSONObject();
            // The same flag goes to setResponse, where false means "also include the details of
            // policyId".
            Boolean isPolicyUpdated = PolicyHandler.isPolicyUpdated();
            responseObj.put("IS_POLICY_UPDATED", isPolicyUpdated);
            Long policyId = PolicyHandler.getDefaultDomainPolicyID();
            setResponse(request, responseObj, isPolicyUpdated, policyId);
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getPolicyConfigDetails", e);
        }
    }

    /**
     * Returns the page data for a policy being copied, plus the full policy list for the clone
     * dialog; both navigation and search arguments are null here, so the list is not narrowed by
     * the request. OLD_POLICY_ID must parse as a long, and a missing or non-numeric value ends in
     * the generic branch with RELOAD.
     */
    public void getClonedPolicyDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            Long policyId = Long.parseLong(request.getParameter("OLD_POLICY_ID"));
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId))
            {
                // The exception message is a resource key, not text; the catch below puts the key
                // itself into eSTATUS.
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            responseObj.put("IS_POLICY_UPDATED", false);
            setResponse(request, responseObj, false, policyId);
            responseObj.put("ALL_POLICY_DETAILS", PolicyHandler.getPolicyDetails(null, null, rb));
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in getClonedPolicyDetails::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
            responseObj.put("RELOAD", true);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Loads one policy for editing after an authorization check. If the id is authorized but no
     * such policy exists, eSTATUS is set and setResponse is skipped, so the reply carries only
     * IS_POLICY_UPDATED false and the status.
     */
    public void editPolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");

            }
            responseObj.put("IS_POLICY_UPDATED", false);
            if (!PolicyHandler.isPolicyPresent(policyId))
            {
                responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            }
            else
            {
                setResponse(request, responseObj, false, policyId);
            }
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in editPolicy::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
            responseObj.put("RELOAD", true);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Handles both create and update, chosen by METHOD: "add", compared without case, creates; any
     * other value takes the update path. POLICY_PROPS holds the general settings as JSON. The
     * optional SELECTED_OU_LIST and SELECTED_GROUP_LIST parameters are JSON arrays of GUIDs. On
     * success the reply holds a localized sSTATUS with the policy name and a pointer to the MFA
     * step for that policy id.
     */
    public void updatePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            String method = request.getParameter("METHOD");
            JSONObject policyGen = new JSONObject(request.getParameter("POLICY_PROPS"));
            // The reserved-name check ignores case, so "systempolicy" is refused too. This path
            // puts a resource key in eSTATUS and writes nothing.
            if (policyGen.optString("POLICY_NAME").equalsIgnoreCase("SystemPolicy"))
            {
                responseObj.put("eSTATUS", "adssp.configuration.policy_configuration.reserved_policy_name");
            }
            else
            {
                String domainName = request.getParameter("DOMAIN_NAME");
                Long loginId = AuthUtil.getUserCredential().getLoginId();
                // Domain access is always checked; the per-policy check runs only for "update",
                // since an add has no stored id to authorize. If METHOD is missing, method is null
                // and equalsIgnoreCase throws, which ends in the unexpected-error branch.
                if (!PrivilegeAuthorizer.isAuthorizedDomain(domainName) || (method.equalsIgnoreCase("update") && !PrivilegeAuthorizer.isAuthorizedForPolicies(domainName, policyGen.optLong("POLICY_ID"))))
                {
                    throw new ADSSPException("adssp.login.permission_denied_contact_admin");
                }
                // optLong gives 0 when POLICY_ID is absent, so a new policy is checked with id 0,
                // the same as the add branch below; on update the policy's own id is passed.
                if(PolicyHandler.isAlreadyExists(policyGen.optString("POLICY_NAME"),policyGen.optLong("POLICY_ID")))
                    {
                    throw new ADSSPException("adssp.admin.policy_alert.name_already_use");
                }
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                if (!domainDetails.has("DOMAIN_NAME"))
                {
                    responseObj.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
                }
                domainName = domainDetails.optString("DOMAIN_NAME", null);
                policyGen.put("DOMAIN_NAME", domainName);
                // Stored as the string "1" or "0": only "true", in any case, gives "1", and a
                // missing parameter gives "0".
                String dontInherit = Boolean.parseBoolean(request.getParameter("DONT_INHERIT_OUS")) ? "1" : "0";
                // A null array means the list was not sent; on update both lists must be sent for
                // the criteria to be rewritten.
                String[] ouGuids = request.getParameter("SELECTED_OU_LIST") != null ? com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(new JSONArray(request.getParameter("SELECTED_OU_LIST"))) : null;
                String[] groupGuids = request.getParameter("SELECTED_GROUP_LIST") != null ? com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(new JSONArray(request.getParameter("SELECTED_GROUP_LIST"))) : null;
                Long policyId;
                // Starts as the "added" message, which the update branch replaces; the policy name
                // is URI-encoded by StringUtil before MessageFormat inserts it.
                String statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_added"), StringUtil.encodeURIComponent(policyGen.optString("POLICY_NAME", null)));
                JSONObject policyProps;
                if (method.equalsIgnoreCase("add"))
                {
                    if(PolicyHandler.isAlreadyExists(policyGen.getString("POLICY_NAME"), 0l))
                    {
                        throw new ADSSPException("adssp.admin.policy_alert.name_already_use");
                    }
                    // The new policy takes the next priority computed for its domain before it is
                    // stored.
                    policyGen.put("PRIORITY", PolicyHandler.getNewPolicyPriority(domainName));
                    // Order matters: the policy row is stored first to get its id, which every
                    // later step needs. The criteria come next, then the security-question
                    // settings, the self-update layout, and the default advanced-policy and
                    // authenticator rows for that id.
                    policyId = PolicyHandler.addPolicyConfig(policyGen, true);
                    PolicyHandler.addOrUpdatePolicyCri(policyId, method, domainName, groupGuids, ouGuids, loginId,dontInherit);
                    // getBoolean throws if RESET_PASSWORD, UNLOCK_ACCOUNT or SELF_UPDATE is absent
                    // or not a boolean, which ends in the unexpected-error branch, so the client
                    // must always send all three.
                    if (policyGen.getBoolean("RESET_PASSWORD") || policyGen.getBoolean("UNLOCK_ACCOUNT"))
                    {
                        JSONObject requestObject = new JSONObject();
                        // parseRequest fills requestObject from the request, and queAnsPolicy
                        // reads it with the new policy id.
                        com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestObject);
                        SQAAuthenticator.queAnsPolicy(requestObject, policyId, "add");
                    }
                    if (policyGen.getBoolean("SELF_UPDATE"))
                    {
                        SULayoutHandler.customizeLayout(request, policyId);
                    }
                    AdvancedPolicyHandler.addAPCRows(policyId);
                    MFAConfigurationHandler.addAuthenticatorRows(policyId);
                    MFAConfigurationHandler.assignUnMappedPolicies();
                    // Passing true skips the single-policy block in setResponse, so the reply
                    // holds the refreshed list but no policy form data; the id 0 is then not used.
                    setResponse(request, responseObj, true, 0l);
                }
                else
                {
                    // The update path reads the id from POLICY_PROPS with getLong, which throws if
                    // it is missing.
                    policyId = policyGen.getLong("POLICY_ID");
                    HttpSession session = request.getSession();
                    Hashtable aaaDetails = null;
                    // AAA details are read from the session only for domain-user technicians; for
                    // other logins null is passed down.
                    if (ADSSPRoleHandler.isDomainUserTechnician(loginId))
                    {
                        aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
                    }
                    // The logged-in user's policy id from the session goes to updatePolicyConfig
                    // and is compared with policyId below, to spot a technician editing the policy
                    // they belong to.
                    Long loggedInUserPolicyId = (Long) session.getAttribute("POLICY_ID");
                    PolicyHandler.updatePolicyConfig(policyId, policyGen, loggedInUserPolicyId, aaaDetails);
                    // Criteria are rewritten only when both lists are sent; if either is missing,
                    // the stored OUs and groups stay as they are.
                    if (ouGuids != null && groupGuids != null)
                    {
                        PolicyHandler.addOrUpdatePolicyCri(policyId, method, domainName, groupGuids, ouGuids, loginId,dontInherit);
                    }
                    if (policyGen.getBoolean("SELF_UPDATE"))
                    {
                        SULayoutHandler.customizeLayout(request, policyId);
                        // When a domain-user technician edits their own policy, setSUProps
                        // rebuilds the self-update properties in their session, using the
                        // session's DOMAIN_NAME.
                        if (ADSSPRoleHandler.isDomainUserTechnician(loginId) && policyId.equals(loggedInUserPolicyId))
                        {
                            String loggedInUserDomainName = (String) session.getAttribute("DOMAIN_NAME");
                            ADSSPRoleHandler.setSUProps(loginId, loggedInUserPolicyId, loggedInUserDomainName, aaaDetails, session, rb);
                        }
                    }
                    else
                    {
                        PolicyHandler.delThisOpt("update", policyId);
                    }
                    // Unlike the add path, this reply follows PolicyHandler's flag: when no update
                    // is pending, setResponse also loads the default domain policy's properties.
                    setResponse(request, responseObj, PolicyHandler.isPolicyUpdated(), PolicyHandler.getDefaultDomainPolicyID());
                    statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_updated"), StringUtil.encodeURIComponent(policyGen.optString("POLICY_NAME", null)));
                }
                policyProps = new JSONObject();
                policyProps.put("DONT_INHERIT_OUS", dontInherit);
                // For both add and update, DONT_INHERIT_OUS is written for SSPPolicyGeneral as "1"
                // or "0".
                MFAUtil.setRequestedPCValues(policyId, "SSPPolicyGeneral", policyProps);
                // For self-update policies the layout is customized once more here, after the call
                // made in each branch.
                if(policyGen.getBoolean("SELF_UPDATE"))
                {
                    SULayoutHandler.customizeLayout(request, policyId);
                }
                responseObj.put("IS_POLICY_UPDATED", true);
                // The MFA hint uses String.replace, not MessageFormat, so only the literal "{0}"
                // is swapped: for policy id 42 it becomes "42", and no other placeholder is
                // touched.
                statusMessage = statusMessage + "<br>" + rb.getString("adssp.config.selfservice.policy_config.status.configure_multi_fact_details").replace("{0}", policyId.toString());
                responseObj.put("sSTATUS", statusMessage);
            }
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in updatePolicy::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
            responseObj.put("RELOAD", true);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Creates a new policy from an existing one, using OLD_POLICY_ID, OLD_POLICY_NAME,
     * POLICY_PROPS and DOMAIN_NAME. The target domain may differ from the source policy's domain,
     * and that decides where the OU and group lists come from.
     */
    public void clonePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            Long oldPolId = Long.parseLong(request.getParameter("OLD_POLICY_ID"));
            String oldPolicyDomainName = com.calvodex.adssp.server.util.CommonUtil.getDomainName(oldPolId);
            String oldPolName = request.getParameter("OLD_POLICY_NAME");
            JSONObject policyGen = new JSONObject(request.getParameter("POLICY_PROPS"));
            // With a null default, trim throws when POLICY_NAME is missing, which ends in the
            // unexpected-error branch; otherwise spaces at the ends are removed before the
            // duplicate check.
            String newPolName = policyGen.optString("POLICY_NAME", null).trim();
            String domainName = request.getParameter("DOMAIN_NAME");
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            // The source policy is authorized against the target domain name.
            if (!PrivilegeAuthorizer.isAuthorizedForPolicies(domainName, oldPolId))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
            if (!domainDetails.has("DOMAIN_NAME"))
            {
                responseObj.put("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
            }
            domainName = domainDetails.optString("DOMAIN_NAME", null);
            policyGen.put("DOMAIN_NAME", domainName);
            // The priority is computed for the target domain, as for a newly added policy.
            policyGen.put("PRIORITY", PolicyHandler.getNewPolicyPriority(domainName));
            if (!PolicyHandler.isPolicyPresent(oldPolId))
            {
                responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
                responseObj.put("RELOAD", true);
            }
            else if(!PolicyHandler.isAlreadyExists(newPolName, 0l))
            {
                // Lists come from one of three cases. If either list parameter is sent, both are
                // parsed from the request. If none is sent and the target domain equals the
                // source's, the source policy's OU and group GUIDs are copied. A cross-domain
                // clone without lists is refused with invalid_request_param; for example, copying
                // a policy into another domain with no OU or group selected takes that third case.
                String[] ouGuids = null, groupGuids = null;
                
                if (( (request.getParameter("SELECTED_OU_LIST") != null && request.getParameter("SELECTED_GROUP_LIST") != null) ||
                                  request.getParameter("SELECTED_OU_LIST") != null || request.getParameter("SELECTED_GROUP_LIST") != null) )
                {
                    ouGuids=com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(new JSONArray(request.getParameter("SELECTED_OU_LIST")));
                    groupGuids=com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(new JSONArray(request.getParameter("SELECTED_GROUP_LIST")));
                }
                else if (oldPolicyDomainName.equals(domainName) && request.getParameter("SELECTED_OU_LIST") == null && request.getParameter("SELECTED_GROUP_LIST") == null)
                {                                       
                    JSONObject policyProps = new JSONObject();
                    // getDomainPolicyProps fills policyProps with GUIDs; OU_LIST and GROUP_LIST
                    // are each read with getJSONArray, so both must be present.
                    PolicyHandler.getDomainPolicyProps(oldPolId, policyProps, "OBJECT_GUID", "OBJECT_GUID", rb);
                    ouGuids = com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(policyProps.getJSONArray("OU_LIST"));
                    groupGuids = com.calvodex.adssp.server.util.CommonUtil.getArrayFromJSONArray(policyProps.getJSONArray("GROUP_LIST"));                    
                }
                else
                {
                    throw new ADSSPException("adssp.common.invalid_request_param");
                }
                
                Long policyId = PolicyHandler.addPolicyConfig(policyGen, false);
                if (policyGen.getBoolean("SELF_UPDATE"))
                {
                    SULayoutHandler.customizeLayout(request, policyId);
                }
                // Same "1"/"0" rule as in updatePolicy.
                String dontInherit = Boolean.parseBoolean(request.getParameter("DONT_INHERIT_OUS")) ? "1" : "0";
                // Bundles both ids, both names and both domains for PolicyHandler.clonePolicy.
                JSONObject polDetails = new JSONObject();
                polDetails.put("NEW_POLICY_NAME", newPolName);
                polDetails.put("OLD_POLICY_NAME", oldPolName);
                polDetails.put("NEW_DOMAIN_NAME", domainName);
                polDetails.put("NEW_POLICY_ID", policyId);
                polDetails.put("OLD_POLICY_ID", oldPolId);
                polDetails.put("DONT_INHERIT_OUS", dontInherit);
                polDetails.put("OLD_POLICY_DOMAIN_NAME", oldPolicyDomainName);
                PolicyHandler.clonePolicy(polDetails);
                // True with id 0 leaves out single-policy data, as after an add.
                setResponse(request, responseObj, true, new Long(0));
                responseObj.put("IS_POLICY_UPDATED", true);
                String statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_success_copied"), StringUtil.encodeURIComponent(newPolName), StringUtil.encodeURIComponent(oldPolName));
                statusMessage = statusMessage + "<br>" + rb.getString("adssp.config.selfservice.policy_config.status.configure_multi_fact_details").replace("{0}", policyId.toString());
                responseObj.put("sSTATUS", statusMessage);
                // These copies run after sSTATUS is already in responseObj; if one throws, the
                // generic catch adds eSTATUS to the same object, so the reply carries both keys.
                PolicyHandler.copyPolicyScheduler(policyId, oldPolId);
                PolicyHandler.addOrUpdatePolicyCri(policyId, "add", domainName, groupGuids, ouGuids, loginId,dontInherit);
                PolicyHandler.copyDictionary(policyId, oldPolId);
            }
            else
            {
                // Duplicate name: nothing is stored, and the reply carries the page data and the
                // formatted message.
                setResponse(request, responseObj, true, new Long(0));
                String statusMessage = MessageFormat.format(rb.getString("adssp.admin.policies.policy_config.policy_name_already_exists"), StringUtil.encodeURIComponent(newPolName));
                responseObj.put("eSTATUS", statusMessage);
            }
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            // Unlike updatePolicy, this branch sets no RELOAD flag.
            logger.log(Level.SEVERE, "::Exception in clonePolicy::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Allows deletion only when PolicyHandler.checkDeletePolicy agrees and MFAUtil counts no users
     * enrolled in security questions or custom TOTP. As a side effect it writes
     * CONTAINS_ENROLLED_USERS into responseObj. With 2 enrolled users, the flag is true and false
     * is returned whatever checkDeletePolicy says. Any exception is logged at INFO and reads as
     * "cannot delete".
     */
    public boolean canDeletePolicy(Long policyId, String domainName, JSONObject responseObj)
    {
        try
        {
            Boolean canDeletePolicy = PolicyHandler.checkDeletePolicy(policyId, domainName);
            Long enrolledUserCount = MFAUtil.getSQAAndCustomTOTPEnrollmentCount(policyId);
            // A null count would make the unboxing throw, which the catch turns into false.
            Boolean containsEnrolledUsers = enrolledUserCount > 0;
            responseObj.put("CONTAINS_ENROLLED_USERS", containsEnrolledUsers);
            return canDeletePolicy && containsEnrolledUsers == false;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in canDeletePolicy ::" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reports whether a policy can be deleted, without deleting it. The technician policy is
     * refused with the same permission error as an unauthorized one; otherwise CAN_DELETE_POLICY
     * and CONTAINS_ENROLLED_USERS are both set in the reply.
     */
    public void checkDeletePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
            String domainName = request.getParameter("DOMAIN_NAME");
            if (!PrivilegeAuthorizer.isAuthorizedForPolicies(domainName, policyId) || policyId.equals(PolicyHandler.getTechnicianPolicyID()))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            responseObj.put("CAN_DELETE_POLICY", canDeletePolicy(policyId, domainName, responseObj));
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in checkDeletePolicy::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
            responseObj.put("RELOAD", true);
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }
    
    /**
     * Deletes a policy after the same refusals as checkDeletePolicy plus canDeletePolicy. A delete
     * blocked by enrolled users is reported as permission denied, not as a separate status. The
     * scratch JSONObject passed to canDeletePolicy discards CONTAINS_ENROLLED_USERS.
     */
    public void deletePolicy(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
            String domainName = request.getParameter("DOMAIN_NAME");
            // POLICY_NAME must be present, because getBytes on null throws into the
            // unexpected-error branch; the value is encoded and decoded again as UTF-8.
            String policyName = new String(request.getParameter("POLICY_NAME").getBytes("UTF-8"), "UTF-8");
            if (!PrivilegeAuthorizer.isAuthorizedForPolicies(domainName, policyId) || policyId.equals(PolicyHandler.getTechnicianPolicyID()) || !canDeletePolicy(policyId, domainName, new JSONObject()))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            if (PolicyHandler.checkDeletePolicy(policyId, domainName))
            {
                // responseObj is replaced by the object deletePolicy returns, so every later key
                // is added to that object.
                responseObj = PolicyHandler.deletePolicy(policyId, policyName, domainName , rb);
                Boolean isPolicyUpdated = PolicyHandler.isPolicyUpdated();
                responseObj.put("IS_POLICY_UPDATED", isPolicyUpdated);
                // After the delete, the agent's OFFLINE_MFA and WINDOWS_LOGON_TFA values are
                // recomputed from whether any remaining policy enables MFA for offline login or
                // logon on machines. The removed policy may have been the only one that did.
                AgentSchedulerHandler.setCustomPropValue("OFFLINE_MFA", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("OFFLINE_LOGIN", "MACHINE",null));
                AgentSchedulerHandler.setCustomPropValue("WINDOWS_LOGON_TFA", MFAConfigurationHandler.isMFAEnabledForAnyPolicy("LOGON","MACHINE",null));
                setResponse(request, responseObj, isPolicyUpdated, PolicyHandler.getDefaultDomainPolicyID());
            }
            else
            {
                throw new ADSSPException("adssp.admin.policies.policy_config.status_unable.message");
            }
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in deletePolicy::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Returns the policy list with both navigation and search arguments null, plus the configured
     * domains; exceptions are only logged, so no body is written on failure.
     */
    public void getAllPolicyDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject responseObj = new JSONObject();
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            responseObj.put("ALL_POLICY_DETAILS", PolicyHandler.getPolicyDetails(null, null, rb));
            responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getAllPolicyDetails", e);
        }
    }

    /**
     * The keys of POLICY_PRIORITY_MAP are policy ids as strings, and all of them are turned into
     * longs and authorized together before setPolicyPriority stores the map. For {"3":…,"7":…},
     * ids 3 and 7 are checked in one call.
     */
    public void setPolicyPriority(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            JSONObject policyPriorityMap = new JSONObject(request.getParameter("POLICY_PRIORITY_MAP"));
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(StringUtil.stringSetToLongArray(policyPriorityMap.keySet())))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            PolicyHandler.setPolicyPriority(policyPriorityMap);
            Boolean isPolicyUpdated = PolicyHandler.isPolicyUpdated();
            responseObj.put("IS_POLICY_UPDATED", isPolicyUpdated);
            setResponse(request, responseObj, isPolicyUpdated, PolicyHandler.getDefaultDomainPolicyID());
            responseObj.put("sSTATUS", rb.getString("adssp.configuration.policy_config.pol_priority_save_success"));
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in setPolicyPriority::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Returns advanced-policy settings with keys renamed by setClientData. With ALL_POLICIES=true
     * the reply also holds every policy's properties, and the settings shown are the default
     * domain policy's. Otherwise POLICY_ID is required and authorized.
     */
    public void getAPCDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            Long policyId;
            if(request.getParameter("ALL_POLICIES")!=null && Boolean.parseBoolean(request.getParameter("ALL_POLICIES")))
            {
                JSONArray allPolicies = PolicyHandler.getPolicyProps(rb);
                responseObj.put("ALL_POLICIES", allPolicies);
                policyId = PolicyHandler.getDefaultDomainPolicyID();
            }
            else
            {
                policyId = Long.parseLong(request.getParameter("POLICY_ID"));
                if (!PrivilegeAuthorizer.isAuthorizedForPolicy(policyId))
                {
                    throw new ADSSPException("adssp.login.permission_denied_contact_admin");
                }
            }
            setClientData(AdvancedPolicyHandler.getAPCDetails(policyId, rb), responseObj);
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in getAPCDetails::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Steps run in order: authorize the POLICY_ID inside APC_SETTINGS_DETAILS, set the name,
     * rename keys, check the admin templates, then save. A failure at any step stops the save.
     */
    public void setAPCDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            JSONObject requestObj = new JSONObject(request.getParameter("APC_SETTINGS_DETAILS"));
            if (!PrivilegeAuthorizer.isAuthorizedForPolicy(Long.valueOf(requestObj.getLong("POLICY_ID"))))
            {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            // The separate POLICY_NAME parameter overwrites any name inside APC_SETTINGS_DETAILS.
            requestObj.put("POLICY_NAME", request.getParameter("POLICY_NAME"));
            // NOTIFICATION_DETAILS is not in the name map, so renaming leaves it in place for the
            // macro check.
            setRequestData(requestObj);
            validateAdminMacros(requestObj);
            // On success the reply is exactly the object that AdvancedPolicyHandler returns.
            responseObj = AdvancedPolicyHandler.setAPCDetails(requestObj, rb);
        }
        catch (ADSSPException e)
        {
            logger.log(Level.SEVERE, "::Exception message::" + e.getMessage());
            responseObj.put("eSTATUS", e.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in setAPCDetails::" + e.getMessage());
            responseObj.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
        }
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    // Admin notification templates must not carry the %password% macro
    private static void validateAdminMacros(JSONObject requestObject)
    {
        // getJSONObject throws when NOTIFICATION_DETAILS is absent. Each of the six values is
        // lowercased before the test, so "Your %Password%" is rejected too. A missing key reads as
        // "" and passes.
        JSONObject notificationDetails = requestObject.getJSONObject("NOTIFICATION_DETAILS");
        String[] adminNotifications =
        {
            "MAIL_CONTENT_9", "SUBJECT_9", "MAIL_CONTENT_21", "SUBJECT_21", "MAIL_CONTENT_33", "SUBJECT_33"
        };
        for (String notification : adminNotifications)
        {
            if (notificationDetails.optString(notification).toLowerCase().contains("%password%"))
            {
                throw new ADSSPException("adssp.common.error.inavlid_request");
            }
        }
    }

    /**
     * Adds the data shared by every policy screen to responseObj. When isPolicyUpdated is false,
     * it also adds POLICY_ID, that policy's properties (DN and GUID forms) and its self-update
     * layout id. Exceptions are logged and swallowed, so callers still send whatever was added
     * before the failure.
     */
    private static void setResponse(HttpServletRequest request, JSONObject responseObj, Boolean isPolicyUpdated, Long policyId)
    {
        try
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
            JSONObject navigationDetails = com.calvodex.adssp.server.util.CommonUtil.getDefaultNavigationDetails();
            // A NAVIGATION_DETAILS parameter replaces the default navigation; without
            // SEARCH_DETAILS the search is an empty object.
            if (request.getParameter("NAVIGATION_DETAILS") != null)
            {
                navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            }
            JSONObject searchDetails = new JSONObject();
            if (request.getParameter("SEARCH_DETAILS") != null)
            {
                searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
            }
            responseObj.put("POLICY_DETAILS", PolicyHandler.getPolicyDetails(navigationDetails, searchDetails, rb));
            Boolean sortAllowed = PolicyHandler.isSortAllowed();
            responseObj.put("IS_SORT_ALLOWED", sortAllowed);
            responseObj.put("NAVIGATION_DETAILS", navigationDetails);
            responseObj.put("SEL_DOMAIN_DATA", new JSONObject("{\"DOMAIN_NAME \":'',\"OBJECT_GUID\":'',\"DONT_INHERIT_OUS\":false}"));
            HashMap suLayouts = LayoutHandler.getLayouts();
            JSONObject suLayoutObj = new JSONObject();
            // The first layout seen with a non-zero LAYOUT_ID becomes the default: for layouts 3
            // and 7 seen in that order, the default is 3. HashMap iteration order is unspecified,
            // so which one comes first is not fixed.
            Long defaultLayoutId = 0L;
            Iterator it = suLayouts.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry mapElement = (Map.Entry) it.next();
                JSONObject obj = (JSONObject) mapElement.getValue();
                suLayoutObj.put(obj.optString("LAYOUT_ID", null), obj.optString("LAYOUT_NAME", null));
                if (defaultLayoutId == 0)
                {
                    defaultLayoutId = obj.getLong("LAYOUT_ID");
                }
            }
            responseObj.put("SU_LAYOUTS", suLayoutObj);
            if (!isPolicyUpdated)
            {
                responseObj.put("POLICY_ID", policyId);
                PolicyHandler.getDomainPolicyProps(policyId, responseObj, "DISTINGUISHED_NAME", "OBJECT_GUID", rb);
                Long layoutID = LayoutHandler.getLayoutID(policyId);
                // A stored layout id of 0 means none is assigned, so the default is reported; with
                // the example above, that is 3.
                responseObj.put("POLICY_SU_LAYOUT_ID", (layoutID == 0) ? defaultLayoutId : layoutID);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in setResponse", e);
        }
    }

    /**
     * Renames server keys for the reply: a key found in the map is written under its mapped name,
     * and any other key passes through unchanged. For example, UNBLOCK_MODE comes out as UM, while
     * POLICY_ID stays POLICY_ID. A failure stops the copy, and the failure is logged.
     */
    private static void setClientData(JSONObject serverDataObj, JSONObject responseObj)
    {
        JSONObject clientVsDBColName = getClientVsDBColName();
        try
        {
            Iterator<String> keys = serverDataObj.keys();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                responseObj.put(clientVsDBColName.optString(key, key), serverDataObj.get(key));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in setClientData", e);
        }
    }

    /**
     * Reverses the renaming in place. For each map entry, the value sent under the short name is
     * stored under the long name and the short name is removed, so UM becomes UNBLOCK_MODE. get
     * throws on a missing short name, and one try wraps the whole loop, so every mapped short name
     * must be present or the remaining renames are skipped.
     */
    private static void setRequestData(JSONObject requestObj)
    {
        JSONObject clientVsDBColName = getClientVsDBColName();
        try
        {
            Iterator<String> keys = clientVsDBColName.keys();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                requestObj.put(key, requestObj.get(clientVsDBColName.optString(key, null)));
                requestObj.remove(clientVsDBColName.optString(key, null));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in setRequestData", e);
        }
    }

    /**
     * Keys are the names used with AdvancedPolicyHandler, and values are the names in the request
     * and response JSON; 30 pairs, built fresh on each call.
     */
    private static JSONObject getClientVsDBColName()
    {
        JSONObject clientVsDBColName = new JSONObject();
        try
        {
            clientVsDBColName.put("UNBLOCK_MODE", "UM");
            clientVsDBColName.put("MAX_ATTEMPTS", "MBA");
            clientVsDBColName.put("RESET_ATTEMPTS", "RBA");
            clientVsDBColName.put("BLOCKING_DURATION", "BD");
            clientVsDBColName.put("PREVENT_RU", "PRU");
            clientVsDBColName.put("PREVENT_RP_LIMIT", "PRP_LIMIT");
            clientVsDBColName.put("PREVENT_RP_DAYS", "PRP_DAYS");
            clientVsDBColName.put("PREVENT_UA_LIMIT", "PUA_LIMIT");
            clientVsDBColName.put("PREVENT_UA_DAYS", "PUA_DAYS");
            clientVsDBColName.put("UA_WHILE_RP", "UA_DURING_RP");
            clientVsDBColName.put("CHANGE_PWD_NEXT_LOGON", "CPNL");
            clientVsDBColName.put("SEND_AUTO_GEN_PWD", "SEND_AGP");
            clientVsDBColName.put("PREVENT_COPY_PASTE", "PREVENT_CP");
            clientVsDBColName.put("ENABLE_RETRY", "RETRY_RESET");
            clientVsDBColName.put("SHOW_DOMAIN_INFO", "SHOW_DOMAIN_INFO_CP");
            clientVsDBColName.put("PASSWORD_STRENGTH", "ENABLE_PSA");
            clientVsDBColName.put("ENFORCE_PWD_HIS", "ENABLE_PASS_HIS");
            clientVsDBColName.put("ONLY_PWD_EXPIRED", "ONLY_PASS_EXP");
            clientVsDBColName.put("HIDE_OLD_PWD", "HIDE_OLD_PASS");
            clientVsDBColName.put("HIDE_PERSONALIZE", "HIDE_PERSONALIZE_LINK");
            clientVsDBColName.put("HIDE_LINK_ACCOUNTS", "ENABLE_FORCE_SYNC");
            clientVsDBColName.put("MAKE_AD_OPTIONAL", "SET_AD_AS_OPTIONAL");
            clientVsDBColName.put("DESELECT_PWD_SYNC_BY_DEFAULT", "SET_DESELECT_PWD_SYNC");
            clientVsDBColName.put("PWD_SYNC_ON_SUCCESS", "SYNC_PWD_ON_AD_SUCC");
            clientVsDBColName.put("UNLOCK_SYNC_ON_SUCCESS", "SYNC_UNLOCK_ON_AD_SUCC");
            clientVsDBColName.put("UNLOCK_LINKED_ACC_ON_PWD_RESET", "SYNC_UNLOCK_LINKED_ACC_ON_PWD_RESET");
            clientVsDBColName.put("HIDE_APPLICATION_TAB", "HIDE_APP_TAB_FOR_EU");
            clientVsDBColName.put("CHANGE_PWD_AFTER_ARP", "ENABLE_CHNE_PWD_ARP");
            clientVsDBColName.put("ENABLE_SSO_AUTO_LAUNCH", "SSO_APP_AUTO_LAUNCH_OPT");
            clientVsDBColName.put("SSO_AUTO_LAUNCH_ORIGIN", "SSO_APP_AUTO_LAUNCH_ORIGIN");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getClientVsDBColName", e);
        }
        return clientVsDBColName;
    }
}
