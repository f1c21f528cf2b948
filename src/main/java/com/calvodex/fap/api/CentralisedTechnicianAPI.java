/*
 * Handles HTTP requests that create, modify, enable or disable, and delete technician accounts in
 * bulk across several domains, and writes a JSON result to the response. Each public handler
 * passes a fixed action key to doAction. doAction first resolves the requesting user's domain flat
 * name and sets that account as the current user credential. It then walks the userDetails array
 * domain by domain and user by user. A failing user is recorded under its domain instead of
 * stopping the batch, and audit entries are written through doInternalAuditing on both success and
 * failure.
 */
package com.calvodex.fap.api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspDomainManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralisedTechnicianAPI {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile CentralisedTechnicianAPI instance = null;

    private static final Logger LOGGER = Logger.getLogger(CentralisedTechnicianAPI.class.getName());

    /**
     * Lazy singleton with double-checked locking: the second null check inside the lock stops two
     * threads that both saw null from each creating an instance.
     */
    public static CentralisedTechnicianAPI getInstance() {
        if (instance == null) {
            synchronized (CentralisedTechnicianAPI.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianAPI();
                }
            }
        }
        return instance;
    }

    /**
     * The four handlers differ only in the action key. A key that matches no case in doAction's
     * switch leaves every user untouched and unaudited, and the result is still STATUS SUCCESS.
     */
    public void createTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject responseJson = doAction(request, "ADD_CENTRALISED_TECHNICIAN");
        response.getWriter().write(responseJson.toString());
    }

    public void modifyTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject responseJson = doAction(request, "UPDATE_CENTRALISED_TECHNICIAN");
        response.getWriter().write(responseJson.toString());
    }

    public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject responseJson = doAction(request, "ENABLE_DISABLE_CENTRALISED_TECHNICIAN");
        response.getWriter().write(responseJson.toString());
    }

    public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject responseJson = doAction(request, "DELETE_CENTRALISED_TECHNICIAN");
        response.getWriter().write(responseJson.toString());
    }

    /**
     * The result starts with no STATUS. STATUS becomes FAILURE once the credential is set and
     * SUCCESS only if no domain reported an error. Error shape: MESSAGE is an array of {MESSAGE:
     * [{userName, ERROR_CODE, MESSAGE?}], domainName}. An exception before the credential is set
     * yields only ERROR_CODE and MESSAGE.
     */
    private JSONObject doAction(HttpServletRequest request, String action) {
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI going to execute action : " + action);
        JSONObject responseJson = new JSONObject();
        JSONArray errorMessage = new JSONArray();
        try {
            String domainFlatName = request.getParameter("domainFlatName");
            // An isProductUser value of "true" in any letter case overrides any supplied
            // domainFlatName with ADSAuthenticator.ADS_AUTHENTICATION.
            if ("true".equalsIgnoreCase(request.getParameter("isProductUser"))) {
                domainFlatName = ADSAuthenticator.ADS_AUTHENTICATION;
            }
            // The domainName lookup runs only when neither parameter supplied a flat name; empty
            // domain details leave it null.
            if (domainFlatName ==  null) {
                JSONObject domainDetails = ADSDomainHandler.getDomainDetails(request.getParameter("domainName"));
                if (domainDetails.length() != 0) {
                    domainFlatName = domainDetails.get("DOMAIN_FLAT_NAME").toString();
                }
            }
            // The account of the requesting userName in the resolved domain becomes the current
            // credential before any technician change or audit is made.
            final WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(request.getParameter("userName"), "System", domainFlatName));

            AuthUtil.setUserCredential(AuthUtil.transform(wcr));

            // Set here so that any exception thrown after this point leaves FAILURE in place; only
            // the no-error branch below replaces it.
            responseJson.put("STATUS", "FAILURE");

            String password = request.getParameter("PASSWORD");

            // Only the first role is used; for example, roles=["Admin","Auditor"] gives roleName
            // "Admin". If roles is absent, null is passed on to createTechnician and getRoleId.
            String roleName = request.getParameter("roles") != null ? new JSONArray(request.getParameter("roles")).getString(0) : null;

            // userDetails must be a JSON array of objects, each with domainName and userList. If
            // it is absent or malformed, the exception goes to the outer catch.
            JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));

            for (int i = 0; i < userDetails.length(); i++) {
                // Collects error entries for this domain only; it is attached to the response
                // after the user loop if non-empty.
                JSONArray message = new JSONArray();

                JSONObject userDetail = userDetails.getJSONObject(i);
                JSONArray userList = userDetail.getJSONArray("userList");

                String domainName = getDomainName(userDetail);
                // False when domainName is PRODUCT_AUTHENTICATION, which getDomainName maps to the
                // product authentication name, or when that name was given directly.
                boolean isDomainUser = !domainName.equals("DataSecurityPlus Authentication");

                // Stays -1 for product-authentication users. For domain users it is looked up
                // inside the per-user try, so a failed lookup fails only that user.
                Long sourceId = -1L;

                for (int j = 0; j < userList.length(); j++) {
                    Long actionId = null;
                    String auditMessage = null;
                    // One object per user; in the update case the password and role failures both
                    // write into this same object.
                    JSONObject errorMsg = new JSONObject();

                    String userName = userList.getString(j);

                    try {
                        // The bundle is resolved from the locale parameter and supplies the
                        // localized failure texts below.
                        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getLocale(request.getParameter("locale")));

                        if (isDomainUser) {
                            sourceId = DspDomainManager.getInstance().getSourceIDFromDomainName(domainName);
                        }

                        // The add and delete cases set the failure action ID and audit key before
                        // the call that can throw, and the success values after it, so the catch
                        // block audits a failure.
                        switch (action) {
                            case "ADD_CENTRALISED_TECHNICIAN":
                                actionId = TechnicianActionsConstants.CREATE_FAIL;
                                auditMessage = "fap.Admin.technician.user_creation_fail";

                                // A user that already exists throws this key, which the catch maps
                                // to HDT001 with no MESSAGE.
                                if (getUserId(userName, domainName) != null) {
                                    throw new Exception("fap.TechnicianHandler.User_Account_Already_Exists");
                                }

                                TechnicianHandler.createTechnician(sourceId, domainName, userName, password, roleName, "user", true);

                                actionId = TechnicianActionsConstants.CREATE;
                                auditMessage = "fap.Admin.technician.user_creation_success";
                                break;
                            case "UPDATE_CENTRALISED_TECHNICIAN":
                                // The password is changed only when a non-empty password is
                                // supplied. Its audit is written here because actionId and
                                // auditMessage are overwritten for the role change that follows.
                                if (password != null && !password.isEmpty()) {
                                    actionId = TechnicianActionsConstants.UPDATE;
                                    auditMessage = "fap.Admin.technician.user_password_change_success";
                                    boolean isSuccess = TechnicianHandler.changePassword(getUserId(userName, domainName), password);
                                    if (!isSuccess) {
                                        actionId = TechnicianActionsConstants.UPDATE_FAIL;
                                        auditMessage = "fap.Admin.technician.user_password_change_fail";
                                        errorMsg.put("userName", userName);
                                        errorMsg.put("ERROR_CODE", "HDT007");
                                        errorMsg.put("MESSAGE", rb.getString("fap.TechnicianConfiguration.failed_password_change"));
                                        message.put(errorMsg);
                                        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action + " for user : " + userName);
                                    }
                                    doInternalAuditing(InternalAuditing.SEVERITY_ATTENTION, actionId, auditMessage, userName, request);
                                }

                                // The role update runs whether or not the password change
                                // succeeded.
                                actionId = TechnicianActionsConstants.UPDATE;
                                auditMessage = "fap.Admin.technician.user_role_change_success";
                                boolean isSuccess = TechnicianHandler.updateUser(getUserId(userName, domainName), TechnicianHandler.getRoleId(roleName), "user", true);
                                if (!isSuccess) {
                                    actionId = TechnicianActionsConstants.UPDATE_FAIL;
                                    auditMessage = "fap.Admin.technician.user_role_change_failure";
                                    errorMsg.put("userName", userName);
                                    errorMsg.put("ERROR_CODE", "HDT007");
                                    // If MESSAGE is already set, the password change also failed,
                                    // so the generic op_failed text replaces the specific one. For
                                    // example, both calls failing leaves op_failed as the message.
                                    errorMsg.put("MESSAGE", errorMsg.has("MESSAGE") ? rb.getString("dsp.webgateway.common.op_failed") : rb.getString("fap.TechnicianConfiguration.failed_update_the_role"));
                                    message.put(errorMsg);
                                    LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action + " for user : " + userName);
                                }
                                break;
                            case "ENABLE_DISABLE_CENTRALISED_TECHNICIAN":
                                // Any value other than "enable" disables the user. This case never
                                // sets actionId, so it writes no audit entry.
                                boolean isEnabled = request.getParameter("action").equals("enable");
                                // isSuccess is the variable declared in the update case; all cases
                                // of a switch share one scope, so it is assigned here without a
                                // new declaration.
                                isSuccess = TechnicianHandler.updateUserStatus(getUserId(userName, domainName), isEnabled, "user", true);
                                if (!isSuccess) {
                                    errorMsg.put("userName", userName);
                                    errorMsg.put("ERROR_CODE", "HDT007");
                                    errorMsg.put("MESSAGE", rb.getString("fap.TechnicianConfiguration.failed_update_the_status"));
                                    message.put(errorMsg);
                                    LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action + " for user : " + userName);
                                }
                                break;
                            case "DELETE_CENTRALISED_TECHNICIAN":
                                actionId = TechnicianActionsConstants.DELETE_FAIL;
                                auditMessage = "fap.Admin.technician.user_deletion_fail";
                                // The return value is not checked; only an exception counts as a
                                // failure here.
                                TechnicianHandler.deleteUser(getUserId(userName, domainName), "user", true);

                                actionId = TechnicianActionsConstants.DELETE;
                                auditMessage = "fap.TechnicianConfiguration.Successfully_deleted_the_user";
                                break;
                        }

                        // Writes the ATTENTION-level audit for add, delete and role updates,
                        // including the role-failure ID set above.
                        if (actionId != null) {
                            doInternalAuditing(InternalAuditing.SEVERITY_ATTENTION, actionId, auditMessage, userName, request);
                        }
                    } catch (Exception e) {
                        // Writes a CRITICAL audit with whichever action ID and message were
                        // current when the exception was thrown.
                        if (actionId != null) {
                            doInternalAuditing(InternalAuditing.SEVERITY_CRITICAL, actionId, auditMessage, userName, request);
                        }

                        errorMsg.put("userName", userName);
                        // The existing-account case gets HDT001 without a MESSAGE; every other
                        // exception gets HDT001's counterpart HDT007 along with the exception
                        // text.
                        if ("fap.TechnicianHandler.User_Account_Already_Exists".equals(e.getMessage())) {
                            errorMsg.put("ERROR_CODE", "HDT001");
                        }
                        else {
                            errorMsg.put("ERROR_CODE", "HDT007");
                            errorMsg.put("MESSAGE", e.getMessage());
                        }

                        message.put(errorMsg);
                        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action + " for user : " + userName);
                        e.printStackTrace();
                    }
                }

                // A domain appears in the response only if at least one of its users failed. It is
                // keyed by the raw request domainName, for example PRODUCT_AUTHENTICATION rather
                // than the mapped name.
                if (message.length() != 0) {
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("MESSAGE", message);
                    messageJson.put("domainName", userDetail.getString("domainName"));
                    errorMessage.put(messageJson);
                }
            }

            // An empty userDetails array also ends here as SUCCESS.
            if (!errorMessage.isEmpty()) {
                responseJson.put("MESSAGE", errorMessage);
            }
            else {
                responseJson.put("STATUS", "SUCCESS");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CentralisedTechnicianAPI Failed Action : " + action);
            responseJson.put("ERROR_CODE", "HDT007");
            responseJson.put("MESSAGE", e.getMessage());
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "CentralisedTechnicianAPI finished execution of action : " + action);
        return responseJson;
    }

    /**
     * Every entry is filed under ADMIN_MODULE with a fixed product label; the fields passed as
     * null are left unset.
     */
    private static void doInternalAuditing(Long severityId, Long actionId, String message, String targetName, HttpServletRequest request) {
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, severityId, actionId, message, null, targetName, null, null, "DATASECURITY PLUS", request);
    }

    private static String getDomainName(JSONObject userDetail) {
        // Maps the PRODUCT_AUTHENTICATION key to the product authentication name; any other
        // domainName is returned unchanged.
        return userDetail.getString("domainName").equals("PRODUCT_AUTHENTICATION") ? "DataSecurityPlus Authentication" : userDetail.getString("domainName");
    }

    /**
     * Domain users are resolved by the flat name obtained through the domain ID; the product
     * authentication name is passed to CommonUtil.getUserId as it is.
     */
    private static Long getUserId(String userName, String domainName) {
        if (!domainName.equals("DataSecurityPlus Authentication")) {
            domainName = DomainDetailsAPI.getDomainFlatName(DomainDetailsAPI.getDomainID(domainName));
        }
        return CommonUtil.getUserId(userName, domainName);
    }
}
