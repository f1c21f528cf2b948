/*
 * Finishes a sign-in by reading the signed-in user's credential and working out roles and policy
 * on one of two paths: the product's own domain, or a directory user. It stores the results in the
 * HTTP session and answers with JSON. Both paths then read the AaaLogin row, from which the role
 * handler builds the permission table whose tab lists go to the client. Any failure after the
 * session is taken invalidates that session and answers 403. A missing credential answers 401
 * before any session is requested.
 */
package com.calvodex.adssp.client.login;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.GroupUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * authorization.do: the step after a sign-in at j_security_check. It puts in the session what the
 * product's pages and servlet APIs read of the signed-in user: ADMP_SESSION_LOGIN_ID, LOGIN_NAME,
 * DOMAIN_NAME, the roles (ROLES), the governing policy (POLICY_ID: the technicians' policy for the
 * product's own accounts, else the policy that covers the domain user), and for a domain user its
 * DN (USER_DN), SID (USER_SID) and groups (userGroups), its enrollment in the policy's
 * verification methods (ENROLLMENT_TOKEN, HAS_ENROLLMENT_PERMISSION, FORCE_ENROLLMENT); then the permissions of those roles and of
 * the policy (ADMP_AAA_DETAILS). The answer names the user, the roles and the tabs it may open.
 */
public class AuthorizationServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AuthorizationServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Null when no signed-in user is known for this call; the answer is then 401 with the
        // session_expired key as eSTATUS.
        Credential credential = AuthUtil.getUserCredential();
        JSONObject result = new JSONObject();
        if (credential == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            result.put("eSTATUS", "adssp.login.common.error.session_expired");
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, result.toString());
            return;
        }
        // getSession creates a session when none exists, so the attributes below always have a
        // session to go into.
        HttpSession session = request.getSession();
        Long loginId = credential.getLoginId();
        String loginName = credential.getLoginName();
        String domainName = credential.getDomainName();
        // All the work inside this try shares one failure path: the catch invalidates the session,
        // which also drops the three identity attributes set just below.
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
            session.setAttribute("LOGIN_NAME", loginName);
            session.setAttribute("DOMAIN_NAME", domainName);
            Long policyId = null;
            ArrayList roles;
            // Accounts of the product's own domain skip the directory: the technician policy
            // applies and roles come from the technician store by login id.
            if (CommonUtil.isADSSPDomain(domainName)) {
                policyId = PolicyHandler.getTechnicianPolicyID();
                roles = TechnicianUtil.getRolesForId(loginId);
            } else {
                // Each attribute comes back as a list of values, hence the get(0) casts below; a
                // user without distinguishedName fails here and the sign-in ends with 403.
                Properties user = UserUtil.getUserObjectDetails(loginName, domainName, new String[] {"distinguishedName", "objectGUID", "objectSID", "memberOf", "primaryGroupID"}, true);
                String userDN = (String) ((ArrayList) user.get("distinguishedName")).get(0);
                // The copy lets the primary group be appended without changing the list held in
                // the returned properties.
                ArrayList groups = user.get("memberOf") == null ? new ArrayList() : new ArrayList((ArrayList) user.get("memberOf"));
                ArrayList primary = (ArrayList) user.get("primaryGroupID");
                // memberOf does not list the primary group, so it is resolved from primaryGroupID
                // and appended; a user listed in two groups whose primary group resolves ends with
                // three entries.
                String primaryGroup = primary == null ? null : GroupUtil.getPrimaryGroup(domainName, (String) primary.get(0));
                if (primaryGroup != null) {
                    groups.add(primaryGroup);
                }
                // The policy is chosen from the lower-cased DN and the full group list; status
                // false leaves policyId null, which skips the enrollment steps below.
                JSONObject permission = PolicyHandler.checkUserPermission(domainName, userDN.toLowerCase(), groups);
                policyId = permission.optBoolean("status") ? (Long) permission.opt("policyId") : null;
                session.setAttribute("USER_DN", userDN);
                if (user.get("objectSID") != null) {
                    session.setAttribute("USER_SID", ((ArrayList) user.get("objectSID")).get(0));
                }
                session.setAttribute("userGroups", groups);
                // Roles depend on the policy found above, so this call must follow the permission
                // check; the groups are passed as GUIDs converted from their DNs.
                roles = ADSSPRoleHandler.getRoles(request, policyId, loginName, domainName, GroupUtil.getGroupsGUIDListFromDN(groups, domainName));
                if (policyId != null) {
                    session.setAttribute("POLICY_ID", policyId);
                    JSONObject requestObject = new JSONObject();
                    CommonUtil.parseRequest(request, requestObject);
                    EnrollmentToken enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, policyId, requestObject);
                    // A null token is not stored, so ENROLLMENT_TOKEN stays absent instead of
                    // holding null.
                    if (enrollmentToken != null) {
                        session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
                    }
                    session.setAttribute("HAS_ENROLLMENT_PERMISSION", EnrollmentHandler.isEnrollmentEnabled(policyId, loginId));
                    session.setAttribute("FORCE_ENROLLMENT", EnrollmentHandler.getForceEnrollStatus(loginId, request));
                }
            }
            // Runs on both paths; setAttribute with null removes the attribute, so a directory
            // user with no policy ends with no POLICY_ID.
            session.setAttribute("POLICY_ID", policyId);
            session.setAttribute("ROLES", roles);
            DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
            // The handler is given the session as well as the policy id, and runs only after ROLES
            // and POLICY_ID are stored.
            Hashtable aaaDetails = ADSSPRoleHandler.getAAADetails(login.getFirstRow("AaaLogin"), rb, policyId, session);
            session.setAttribute("ADMP_AAA_DETAILS", aaaDetails);
            result.put("LOGIN_NAME", loginName);
            result.put("DOMAIN_NAME", domainName);
            result.put("ROLES", roles);
            // JSONObject.NULL keeps the key with an explicit null; putting a Java null would
            // remove the key instead.
            result.put("POLICY_ID", policyId == null ? JSONObject.NULL : policyId);
            result.put("AVAILABLE_TABS", aaaDetails.get("AVAILABLE_TABS"));
            // Self-service tabs are sent only when the permission table holds them.
            if (aaaDetails.containsKey("AVAILABLE_SS_TABS")) {
                result.put("AVAILABLE_SS_TABS", aaaDetails.get("AVAILABLE_SS_TABS"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Sign-in of " + loginName + " (" + domainName + ") not completed", e);
            session.invalidate();
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            // The exception's message becomes eSTATUS; when it is null, put leaves the key out.
            result.put("eSTATUS", e.getMessage());
        }
        // Reached on success and on failure alike; only the missing-credential case returns
        // earlier.
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, result.toString());
    }
}
