/*
 * Tracks and evaluates multi-factor enrollment for self-service users. It builds EnrollmentToken
 * objects from the policy's module configuration, drives the enrollment page action, and keeps
 * per-user records in the SSPUserPropertyMap and SSPEnrollmentDetails tables. The stored
 * ENROLLMENT_TYPE is a bit mask: authIdVsEnrollment gives each authenticator id its bit, and the
 * updateEnrollmentType overloads set or clear those bits as auths are enrolled or removed. Session
 * attributes carry state between calls, such as the cached ENROLLMENT_TOKEN, POLICY_ID, and the
 * authList and authListFailure lists that the acknowledgement senders read and then clear. A
 * second group (getEnrollmentData, verifyVCRegistration, isRegistered and the is*Registered
 * helpers) answers per-method registration questions directly from database rows, LDAP attributes
 * and mobile-app records.
 */
package com.calvodex.adssp.server.selfservice.enrollment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.ProfileBuilder;
import com.adventnet.sym.adsm.common.server.admin.SecondaryAttributesHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.tfa.MobileOneAuthHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.PersonalizeHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.mfa.endpoint.RadiusMFAHandler;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.CustomTOTPAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.FIDOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.ZohoOneAuthenticator;
import com.calvodex.adssp.server.mfa.util.EnrollmentSyncUpdate;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TabCustomization;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentHandler
{

    private static final Logger LOGGER = Logger.getLogger(EnrollmentHandler.class.getName());

    // Enrollment type bit for each authenticator, indexed by authenticator id
    public static Long[] authIdVsEnrollment =
    {
            0L, 2L, 4L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L, 4096L, 8192L,
            8L, 16384L, 32768L, 65536L, 131072L, 262144L, 524288L, 1048576L
    };


    /**
     * Builds a new token for the session's user. Enrollment client properties, when present in the
     * session, take precedence over the regular self-service login id. Their LOGIN_ID and
     * POLICY_ID are read with getLong, so a missing key throws JSONException. When neither
     * attribute is present, the user cannot be identified and is sent to the error page through
     * RedirectException.
     */
    public static EnrollmentToken computeEnrollmentToken(JSONObject requestObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        if (session.getAttribute("ENROLLMENT_CLIENT_PROPS") != null)
        {
            JSONObject enrollmentClientProps = (JSONObject) session.getAttribute("ENROLLMENT_CLIENT_PROPS");
            Long loginId = enrollmentClientProps.getLong("LOGIN_ID");
            Long policyId = enrollmentClientProps.getLong("POLICY_ID");
            return new EnrollmentToken(loginId, policyId, requestObject);
        }
       // Fallback for a normal logged-in session. The POLICY_ID attribute may be null here, and it
       // is passed to the token unchanged.
       if (session.getAttribute("ADMP_SESSION_LOGIN_ID") != null)
        {
           Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
           Long policyId = (Long) session.getAttribute("POLICY_ID");
           return new EnrollmentToken(loginId, policyId, requestObject);
        }
        throw new RedirectException("/ErrorPage.do", true);
    }

    /**
     * Entry point of the enrollment page action. It reuses the token cached in the session, or
     * computes and caches one. While enrollable auths remain, it lets the token process the
     * submitted step. It then either reports failure or finalises success with acknowledgements,
     * tab hiding and redirect. RedirectException and ADSSPException reach the caller, while any
     * other exception is logged and swallowed. The finally block fills the display fields in every
     * case, so responseObject is usable even after an error.
     */
    public static void doAction(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.get("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        // The token is kept in the session across requests so that its step counters and enrolled
        // lists survive between submits. It is computed only on the first call of a session.
        if (enrollmentToken == null)
        {
            enrollmentToken = computeEnrollmentToken(requestObject);
            session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
        }
        Long policyId = enrollmentToken.getPolicyId();
        Long loginId = enrollmentToken.getLoginId();
        try
        {
            // The enroll action and the blocking flags run only while the token still lists auths
            // to enroll. For a user with nothing left to enroll, control goes straight to the
            // success branch below.
            if (enrollmentToken.containsEnrollableAuths())
            {
                // The blocking flag and the module bit are stored in the session for the duration
                // of the step. The finally block reads IS_MODULE_BLOCKING_ENABLED to decide
                // whether to report remaining attempts.
                Boolean isModuleEnabled = MFAUtil.isModuleEnabled(policyId, MFAConstants.BlockingModule.ENROLLMENT.getBitValue());
                session.setAttribute("IS_MODULE_BLOCKING_ENABLED", isModuleEnabled);
                session.setAttribute("BLOCKING_MODULE_TYPE", MFAConstants.BlockingModule.ENROLLMENT.getBitValue());
                enrollmentToken.doEnrollAction(requestObject, responseObject);
            }
            // Failure branch: the user is still not enrolled after this step. An admin failure
            // mail is sent only when the step put an eSTATUS error into the response and the token
            // supports enrollment acknowledgements. A step that leaves no eSTATUS sends nothing.
            if (!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths())
            {
                if (responseObject.has("eSTATUS") && enrollmentToken.isSupportEnrollmentAckNotification())
                {
                    sendEnrollmentFailureAcknowledgment(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), "NEW_USER_ENROLLMENT");
                }
            }
            else
            {
                // Success branch, reached when the token reports enrolled or has nothing left to
                // enroll. The ENROLLMENT_STATUS session attribute and LOAD=ENROLLMENT_SUCCESS tell
                // the page to show the success view.
                JSONObject enrollmentStatus = new JSONObject();
                enrollmentStatus.put("STATUS", "SUCCESS");
                session.setAttribute("ENROLLMENT_STATUS", enrollmentStatus);
                responseObject.put("LOAD", "ENROLLMENT_SUCCESS");
                if (enrollmentToken.isSupportEnrollmentAckNotification())
                {
                    sendEnrolledAcknowledgement(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), "NEW_USER_ENROLLMENT");
                }
                String pssOperation = (String) session.getAttribute("PSS_OPERATION");
                // The blocking attributes set before the step are removed, so later pages in this
                // session do not apply enrollment blocking.
                session.removeAttribute("BLOCKING_MODULE_TYPE");
                session.removeAttribute("IS_MODULE_BLOCKING_ENABLED");
                // For a session flagged with IS_SYSTEM_MFA_ENROLLMENT and holding a system MFA
                // session, a product enrollment token is computed on a separate thread so this
                // response does not wait for it. Its return value is ignored and errors are only
                // logged. loginId and policyId are effectively final locals, which is what lets
                // the anonymous thread capture them.
                if(MFAUtil.hasSystemMFASession(session) && Boolean.valueOf(String.valueOf(session.getAttribute("IS_SYSTEM_MFA_ENROLLMENT"))))
                {
                    new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                getProductEnrollmentToken(loginId, policyId, new JSONObject());
                            }
                            catch (Exception e)
                            {
                                LOGGER.log(Level.SEVERE, ":: Exception in the doAction : " + e.getMessage(), e);
                            }
                        }
                    }.start();
                }
                // The enrollment tab is hidden only when the session asks for it, the token is the
                // product enrollment token, and the user is enrolled. In that case the ENROLLMENT
                // permission is revoked in the session's AAA details and the tab is removed from
                // AVAILABLE_SS_TABS.
                Boolean isHideEnrollment = Boolean.valueOf(String.valueOf(session.getAttribute("HIDE_ENROLLMENT_TAB")))
                        && enrollmentToken.isProductEnrollmentToken()
                        && enrollmentToken.isEnrolled();
                if (isHideEnrollment)
                {
                    PrivilegeAuthorizer.Handler.addOrRemovePermission((Hashtable) session.getAttribute("ADMP_AAA_DETAILS"), PrivilegeAuthorizer.PERMISSION.ENROLLMENT, false);
                    Hashtable aaaDetails = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
                    JSONArray availableTabs = (JSONArray) aaaDetails.get("AVAILABLE_SS_TABS");
                    ADSSPRoleHandler.removeFromAvailableTabs(TabCustomization.ENROLLMENT_TAB_ID, availableTabs);
                    // The IS_TFA_SKIPPED_USER marker is cleared as well, so the session-timeout
                    // rule in the finally block that is keyed on it no longer applies.
                    if(session.getAttribute("IS_TFA_SKIPPED_USER") !=null)
                    {
                        session.removeAttribute("IS_TFA_SKIPPED_USER");
                    }
                }
                // When the token carries a response API, control leaves through an exception. For
                // the list-view API with the tab now hidden, the page gets LOAD=N/A and an
                // ADSSPException stops further enrollment actions. Otherwise a RedirectException
                // sends the client to that API, with the extra true flag only on the list-view
                // path.
                if (!StringUtil.isEmpty(enrollmentToken.getResponseAPI()))
                {
                    if (enrollmentToken.getResponseAPI().equalsIgnoreCase("/ServletAPI/selfservice/getListViewData"))
                    {
                        if (isHideEnrollment)
                        {
                            // The hide-after-success flag is set only when neither the SAML_REQ_ID
                            // nor the OAUTH_REQUEST_ID cookie is present, or when the response
                            // holds a DUO_V4_sSTATUS. COOKIES must exist in requestObject, because
                            // optJSONObject returns null when it is absent and the chained
                            // optString would then throw.
                            if ((StringUtil.isEmpty(requestObject.optJSONObject("COOKIES").optString("SAML_REQ_ID")) && (StringUtil.isEmpty(requestObject.optJSONObject("COOKIES").optString("OAUTH_REQUEST_ID")))) || responseObject.has("DUO_V4_sSTATUS"))
                            {
                                responseObject.put("HIDE_ENROLLMENT_TAB_AFTER_SUCCESSFUL_ENROLLMENT", true);
                            }
                            responseObject.put("LOAD", "N/A");
                            throw new ADSSPException("Enrollment action is restricted for the user");
                        }
                        throw new RedirectException(enrollmentToken.getResponseAPI(), true);
                    }
                    throw new RedirectException(enrollmentToken.getResponseAPI());
                }
            }
        }
        catch (RedirectException e)
        {
           // Control-flow exceptions are rethrown unchanged so the caller can perform the redirect
           // or show the restriction. Only other exceptions are logged and swallowed.
           throw e;
        }
        catch (ADSSPException e)
        {
           throw e;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred While : " + e.getMessage(), e);
        }
        finally
        {
             // Runs after every outcome, including rethrown exceptions, so the page always
             // receives the display name, domain and step counters. IS_ENROLLED is true when no
             // enrollable auths remain, which is not the same test as isEnrolled().
             responseObject.put("WELCOME_NAME", PersonalizeHandler.getUserDisplayName(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId()).optString("WELCOME_NAME"));
             responseObject.put("DOMAIN_USER_NAME", enrollmentToken.getLoginName());
             responseObject.put("DOMAIN_NAME", enrollmentToken.getDomainName());
             responseObject.put("TOTAL_STEPS", enrollmentToken.getTotalSteps());
             responseObject.put("CURRENT_STEP", enrollmentToken.getCurrentStep());
             responseObject.put("IS_ENROLLED", !enrollmentToken.containsEnrollableAuths());
             // When enrollment blocking is on, the remaining attempts are copied from the user's
             // blocked-details record if it has them. Any IS_BLOCKING_ENABLED_ENROLLMENT key is
             // then dropped from the response.
             if (session != null && session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null && (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED"))
            {
                JSONObject userBlockedDetails = MFAUtil.getUserBlockedDetails(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId());
                if (userBlockedDetails.has("attemptsRemaining"))
                {
                    responseObject.put("ATTEMPTS_REMAINING", userBlockedDetails.optLong("attemptsRemaining"));
                }
                responseObject.remove("IS_BLOCKING_ENABLED_ENROLLMENT");
            }
            // When PSS_PROPS exists, the session timeout follows its SESSION_EXPIRY_TIME. The
            // value is in minutes and defaults to 5 when it cannot be read as an int. It is
            // converted to seconds before MFAUtil applies its buffer; for example, 5 minutes
            // becomes 300 seconds.
            if (session.getAttribute("PSS_PROPS") != null)
            {
                JSONObject pssProps = (JSONObject) session.getAttribute("PSS_PROPS");
                if (pssProps.has("SESSION_EXPIRY_TIME"))
                {
                    responseObject.put("SESSION_EXPIRY_TIME", pssProps.optString("SESSION_EXPIRY_TIME"));
                    int expiryTime = pssProps.optInt("SESSION_EXPIRY_TIME", 5);
                    session.setMaxInactiveInterval(MFAUtil.getBufferedSessionExpiryTime(expiryTime * 60)); //set timeout in seconds
                }
            }
            else if ((Boolean.valueOf(String.valueOf(session.getAttribute("IS_TFA_SKIPPED_USER"))) || Boolean.valueOf(String.valueOf(session.getAttribute("IS_SYSTEM_MFA_ENROLLMENT"))) || Boolean.valueOf(String.valueOf(session.getAttribute("IS_RADIUS_MFA_ENROLLMENT")))) && session.getAttribute("SESSION_EXPIRY_TIME") != null)
            {
                // Without PSS_PROPS, a session flagged with IS_TFA_SKIPPED_USER,
                // IS_SYSTEM_MFA_ENROLLMENT or IS_RADIUS_MFA_ENROLLMENT uses its own
                // SESSION_EXPIRY_TIME attribute. That attribute must be a numeric String, because
                // it is cast and parsed with Integer.parseInt. For example, "10" gives 600 seconds
                // before buffering.
                responseObject.put("SESSION_EXPIRY_TIME", session.getAttribute("SESSION_EXPIRY_TIME"));
                int expiryTime = Integer.parseInt((String) session.getAttribute("SESSION_EXPIRY_TIME"));
                session.setMaxInactiveInterval(MFAUtil.getBufferedSessionExpiryTime(expiryTime * 60)); //set timeout in seconds
            }
            // Auth options listed in the session's DISABLED_AUTH_LIST are marked disabled in the
            // returned options. When there is no such list, an empty array is passed.
            if(responseObject.has("AUTH_OPTIONS"))
            {
                JSONArray disabledAuthList = (session.getAttribute("DISABLED_AUTH_LIST") != null) ? (JSONArray) session.getAttribute("DISABLED_AUTH_LIST") : new JSONArray();
                MFAConfigurationHandler.setDisabledAuthStatus(responseObject.getJSONArray("AUTH_OPTIONS"), disabledAuthList);
            }
        }
    }

    /**
     * Adds or refreshes the SSPEnrollmentDetails row for one login and authenticator, inside the
     * caller's DataObject only. Nothing is written to the database here, so the caller must
     * persist dataObject afterwards. Re-enrolling replaces ENROLLED_TIME with the current time
     * instead of adding a second row. Errors are logged, and dataObject is left as far as the code
     * got.
     */
    public static void register(Long loginId, Long verificationId, DataObject dataObject)
    {
        try
        {
            Long enrolledTime = System.currentTimeMillis();
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, 0));
            Row row = dataObject.getRow("SSPEnrollmentDetails", criteria);
            if (row == null)
            {
                row = new Row("SSPEnrollmentDetails");
                row.set("LOGIN_ID", loginId);
                row.set("AUTHENTICATOR_ID", verificationId);
                row.set("ENROLLED_TIME", enrolledTime);
                dataObject.addRow(row);
            }
            else
            {
                row.set("ENROLLED_TIME", enrolledTime);
                dataObject.updateRow(row);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in enrollmentRegister method :: " + e.getMessage(), e);
        }
    }

    /**
     * Performs the same upsert as the DataObject overload, but with a timestamp supplied by the
     * caller, and it loads and persists the row itself. When several rows match, only the first
     * one's time is updated. Errors are logged, not thrown.
     */
    public static void register(Long loginId, Long verificationId, Long enrolledTime)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentDetails", criteria);
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("SSPEnrollmentDetails");
                row.set("ENROLLED_TIME", enrolledTime);
                dataObject.updateRow(row);
            }
            else
            {
                Row row = new Row("SSPEnrollmentDetails");
                row.set("LOGIN_ID", loginId);
                row.set("AUTHENTICATOR_ID", verificationId);
                row.set("ENROLLED_TIME", enrolledTime);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in register method :: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the enrollment-detail rows for this login and authenticator. Persistence errors
     * propagate to the caller.
     */
    public static void removeRegistered(Long loginId, Long verificationId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, 0));
        CommonUtil.getPersistence().delete(criteria);
    }

    /**
     * Bulk form: deletes this authenticator's rows for the login ids compared against the derived
     * column. isIN picks which of the two comparison constants is used against that column.
     */
    public static void removeRegistered(DerivedColumn derivedLoginId, Long verificationId, boolean isIN) throws Exception
    {
        int queryConstant = (isIN) ? 8 : 9;
        Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), derivedLoginId, queryConstant);
        criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, 0));
        DataAccess.delete(criteria);
    }
    
    /**
     * Reads one column from the user's SSPUserPropertyMap row. It returns 0 when the user has no
     * row or the read fails. An existing row returns the stored value as it is, which may be null
     * if the column is unset.
     */
    public static Long getEnrollmentType(Long loginId, String columnName)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap", c);
            if (!obj.isEmpty())
            {
                Row row = obj.getFirstRow("SSPUserPropertyMap");
                return (Long) row.get(columnName);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getEnrollmentType method :: " + e.getMessage(), e);
        }
        return 0L;
    }

    public static Long getEnrollmentType(Long loginId)
    {
        return getEnrollmentType(loginId, "ENROLLMENT_TYPE");
    }

    /**
     * Writes the stored bit mask for one user, in one of three cases. No row and a non-zero mask
     * creates a registered row. No row and a zero mask creates a placeholder marked partially
     * enrolled. An existing row with a non-zero mask is updated. An existing row with a zero mask
     * is left untouched, although the DataObject is still persisted.
     */
    public static void updateEnrollmentType(Long loginId, Long enrollmentType, Boolean isEnrolled, boolean isModified)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap", c);
            if (obj.isEmpty() && enrollmentType > 0)
            {
                Row row = new Row("SSPUserPropertyMap");
                row.set("ENROLLED_TIME", System.currentTimeMillis());
                row.set("USER_LOGIN_ID", loginId);
                row.set("REGISTRATION_STATUS", 1);
                row.set("ENROLLMENT_TYPE", enrollmentType);
                // IS_PARTIALLY_ENROLLED is stored as the inverse of isEnrolled: true gives 0,
                // while false or null gives 1.
                row.set("IS_PARTIALLY_ENROLLED", ((isEnrolled != null && isEnrolled == true) ? 0 : 1));
                obj.addRow(row);
            }
            else if(obj.isEmpty() && enrollmentType == 0)
            {
                Row row = new Row("SSPUserPropertyMap");
                row.set("USER_LOGIN_ID", loginId);
                row.set("IS_PARTIALLY_ENROLLED", 1);
                obj.addRow(row);
            }
            else if(enrollmentType > 0)
            {
                Row row = obj.getFirstRow("SSPUserPropertyMap");
                Long enrollmentTypeValue = (Long) row.get("ENROLLMENT_TYPE");
                row.set("REGISTRATION_STATUS", 1);
                row.set("ENROLLMENT_TYPE", enrollmentType);
                row.set("IS_PARTIALLY_ENROLLED", ((isEnrolled != null && isEnrolled == true) ? 0 : 1));
                // ENROLLED_TIME restarts only when the previous mask was 0, so adding another auth
                // for an already enrolled user keeps the original time. MODIFIED_TIME is stamped
                // only when the caller marks the call as a modification.
                if(enrollmentTypeValue == 0)
                {
                    row.set("ENROLLED_TIME", System.currentTimeMillis());
                }
                if (isModified)
                {
                    row.set("MODIFIED_TIME", System.currentTimeMillis());
                }
                obj.updateRow(row);
            }
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateEnrollmentType method :: " + e.getMessage(), e);
        }
    }
    
    /**
     * Recomputes the user's bit mask from the token. It then either stores the mask or, for the
     * enrollment-update scheduler, leaves it on the token. The first loop sets the bit of each
     * enabled auth that is enrolled or partially enrolled and clears the bits of the other enabled
     * auths. Bits of auths that the policy does not enable are kept as they were read.
     */
    public static void updateEnrollmentType(EnrollmentToken enrollmentToken, boolean isModified)
    {
        try
        {
            Long oldEnrollmentType = getEnrollmentType(enrollmentToken.getLoginId());
            Long policyId = enrollmentToken.getPolicyId();
            List<Long> enabledAuths = enrollmentToken.getEnabledAuths();
            Set<Long> enrolledAuths = new HashSet<Long>(enrollmentToken.getEnrolledAuths());
            enrolledAuths.addAll(enrollmentToken.getPartiallyEnrolledAuths());
            // Worked example: stored mask 6 (bits 2 and 4), enabled auths 1, 2 and 3, enrolled set
            // {1, 3}. Auth 1's bit 2 is already set. Auth 2 is not enrolled and bit 4 is set, so
            // the mask becomes 6 - 4 = 2. Auth 3 adds bit 16, giving 18. Subtraction happens only
            // when the bit is set, so it never borrows from another bit.
            for(long authId : enabledAuths)
            {
                // authId indexes authIdVsEnrollment directly. An id outside the table throws
                // ArrayIndexOutOfBoundsException, which the catch below only logs, and the stored
                // mask is then left unchanged.
                long authEnrollmentType = authIdVsEnrollment[(int) authId];
                if (enrolledAuths.contains(authId))
                {
                    if ((oldEnrollmentType & authEnrollmentType) == 0)
                    {
                        oldEnrollmentType = oldEnrollmentType | authEnrollmentType;
                    }                    
                }
                else if ((oldEnrollmentType & authEnrollmentType) != 0)
                {
                    oldEnrollmentType = oldEnrollmentType - authEnrollmentType;
                }
            }
            // Second pass over the token's enrolled set plus the two fixed ids. Auths already in
            // the enrolled set get isSkip and keep whatever the first pass gave them. For the
            // others, the authenticator class named in the authenticator details is instantiated
            // and asked. A reply of TRUE or PARTIAL sets the bit, and anything else clears it.
            JSONObject authDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            // custom TOTP and FIDO are always checked against their authenticators
            Set<Long> configuredAuths = new HashSet<Long>();
            configuredAuths.addAll(enrolledAuths);
            configuredAuths.add(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            configuredAuths.add(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID);
            for (long authId : configuredAuths)
            {
                Boolean isEnrolled = false;
                Boolean isSkip = enrolledAuths.contains(authId);
                if(isSkip)
                {
                    isEnrolled = true;
                }
                else
                {
                    JSONObject authProp = authDetails.getJSONObject(Long.toString(authId));
                    // AUTHENTICATOR_CLASS must name a class that implements
                    // MultiFactAuthenticatorInterface and has a public no-argument constructor. A
                    // missing entry makes Class.forName fail, and the whole update is then
                    // abandoned with only a log entry.
                    Class c = Class.forName(authProp.optString("AUTHENTICATOR_CLASS", null));
                    MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
                    String enrollmentValue = authInstance.isEnrolled(authId, enrollmentToken.getLoginId(), policyId, enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), new JSONObject());
                    isEnrolled = "TRUE".equalsIgnoreCase(enrollmentValue) || "PARTIAL".equalsIgnoreCase(enrollmentValue);
                }
                Long currentEnrollmentType = authIdVsEnrollment[(int) authId];
                if (!isSkip && isEnrolled)
                {
                    oldEnrollmentType = oldEnrollmentType | currentEnrollmentType;
                }
                else if (!isEnrolled)
                {
                    if ((oldEnrollmentType & currentEnrollmentType) != 0)
                    {
                        oldEnrollmentType = oldEnrollmentType - currentEnrollmentType;
                    }
                }
            }            
            // On the scheduler path the mask is only set on the token, and the database is not
            // touched here.
            if(!enrollmentToken.isEnrollmentUpdateScheduler())
            {
                updateEnrollmentType(enrollmentToken.getLoginId(), oldEnrollmentType, enrollmentToken.isEnrolled(), isModified);
            }    
            else
            {
                enrollmentToken.setEnrollmentType(oldEnrollmentType);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateEnrollmentType method :: " + e.getMessage(), e);
        }
    }
    
    /**
     * Writes masks computed elsewhere for many users, using one read and one write.
     * enrollmentTypeDetails is keyed by the login id as a string. It must hold an entry with
     * ENROLLMENT_TYPE and IS_ENROLLED for every id in usersList. A missing entry throws, and
     * because the write happens after the loop, the whole batch is then discarded.
     */
    public static void updateBulkEnrollmentType(JSONObject enrollmentTypeDetails, ArrayList usersList)
    {
        String tableName = "SSPUserPropertyMap";
        try
        {
        	Criteria c = new Criteria(Column.getColumn(tableName, "USER_LOGIN_ID"), usersList.toArray(), 8);
        	DataObject obj = CommonUtil.getPersistence().get(tableName, c);
        	for(int i = 0; i < usersList.size(); i++)
            {
                Long loginId = (Long) usersList.get(i);
                JSONObject userDetails = enrollmentTypeDetails.getJSONObject(loginId.toString());
                Long enrollmentType = userDetails.getLong("ENROLLMENT_TYPE");
                Boolean isEnrolled = userDetails.getBoolean("IS_ENROLLED");
                Long tokenGeneratedTime = userDetails.optLong("TOKEN_GENERATED_TIME");
                Row row = obj.getRow(tableName, new Criteria(Column.getColumn(tableName, "USER_LOGIN_ID"), loginId, 0));
                // A user without a row gets one only when the mask is non-zero. A user with no row
                // and a zero mask is skipped.
                if(row == null && enrollmentType > 0)
                {
                    row = new Row(tableName);
                    row.set("ENROLLED_TIME", System.currentTimeMillis());
                    row.set("USER_LOGIN_ID", loginId);
                    row.set("REGISTRATION_STATUS", 1);
                    row.set("ENROLLMENT_TYPE", enrollmentType);
                    row.set("IS_PARTIALLY_ENROLLED", ((isEnrolled != null && isEnrolled == true) ? 0 : 1));
                    obj.addRow(row);
                }
                else if (row != null && enrollmentType >= 0 && tokenGeneratedTime > (Long) row.get("ENROLLED_TIME") && tokenGeneratedTime > (Long) row.get("MODIFIED_TIME"))
                {
                    // An existing row is overwritten only when TOKEN_GENERATED_TIME is later than
                    // both its ENROLLED_TIME and its MODIFIED_TIME. This keeps an older computed
                    // result from replacing a newer change. For example, token time 1000 against
                    // ENROLLED_TIME 900 and MODIFIED_TIME 1100 leaves the row alone. A missing
                    // token time reads as 0 and never qualifies.
                    Long enrollmentTypeValue = (Long) row.get("ENROLLMENT_TYPE");
                    // A zero mask on this path clears REGISTRATION_STATUS to 0, unlike the
                    // single-user writer, which leaves a zero-mask row untouched.
                    row.set("REGISTRATION_STATUS", (enrollmentType != 0) ? 1 : 0);
                    row.set("ENROLLMENT_TYPE", enrollmentType);
                    row.set("IS_PARTIALLY_ENROLLED", ((isEnrolled != null && isEnrolled == true) ? 0 : 1));
                    if (enrollmentTypeValue == 0)
                    {
                        row.set("ENROLLED_TIME", System.currentTimeMillis());
                    }
                    obj.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(obj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateBulkEnrollmentType method :: " + e.getMessage(), e);
        }
    }
    
    /**
     * Flips one authenticator's bit in the stored mask and writes the result back with isEnrolled
     * null, which marks the row partially enrolled. For example, disenrolling the auth whose bit
     * is 16 from mask 18 gives 2. Enrolling the auth whose bit is 4 into mask 2 gives 6.
     */
    public static void updateEnrollmentType(Long loginId, boolean isDisenroll, long authId, boolean isModified)
    {
        try
        {
            Long enrollmentType = getEnrollmentType(loginId);
            Long authEnrollmentType = authIdVsEnrollment[(int) authId];
            if (isDisenroll && ((enrollmentType & (authEnrollmentType)) != 0))
            {
                enrollmentType = enrollmentType - authEnrollmentType;
            }
            else if ((enrollmentType & (authEnrollmentType)) == 0)
            {
                enrollmentType = enrollmentType | authEnrollmentType;
            }
            updateEnrollmentType(loginId, enrollmentType, null, isModified);            
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateEnrollmentType method :: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces all five per-module disabled-enrollment masks for a user in one update. It returns
     * false, and creates nothing, when the user has no property row. Database errors are rethrown
     * to the caller.
     */
    public static boolean updateDisabledModes(Long loginId, Long tfaModes, Long winTFAModes, Long ssoMFAModes, Long owaMFAModes, Long offlineMFAModes) throws Exception
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap", c);
            if (obj.isEmpty())
            {
                return false;
            }
            Row row = obj.getFirstRow("SSPUserPropertyMap");
            row.set("DISABLED_TFA_ENROLLMENTS", tfaModes);
            row.set("DISABLED_SSO_APPS_MFA_ENROLLMENTS", ssoMFAModes);
            row.set("DISABLED_WIN_TFA_ENROLLMENTS", winTFAModes);
            row.set("DISABLED_OWA_MFA_ENROLLMENTS", owaMFAModes);
            row.set("DISABLED_OFFLINE_MFA_ENROLLMENTS", offlineMFAModes);
            obj.updateRow(row);
            CommonUtil.getPersistenceLite().update(obj);
            return true;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Single-column form of updateDisabledModes. columnName is passed straight to row.set, so it
     * must name a column of SSPUserPropertyMap.
     */
    public static boolean updateDisabledModes(Long loginId, String columnName, Long columnValue) throws Exception
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap", c);
            if (obj.isEmpty())
            {
                return false;
            }
            Row row = obj.getFirstRow("SSPUserPropertyMap");
            row.set(columnName, columnValue);
            obj.updateRow(row);
            CommonUtil.getPersistenceLite().update(obj);
            return true;
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Loads the user's property rows, lets ProfileBuilder mark them enrolled for the policy, and
     * persists the result. Failures are only logged.
     */
    public static void setEnrolled(Long loginId,Long policyId)
    {
        try
        {
            Criteria c =  new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj  = CommonUtil.getPersistence().get("SSPUserPropertyMap", c);
            ProfileBuilder.updateEnrollStatusDO(obj, loginId,policyId);
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in setEnrolled method :: " + e.getMessage() , e);
        }
    }
    
    /**
     * Returns the stored enrollment time of one authenticator. It returns 0 when there is no row
     * or the lookup fails.
     */
    public static Long getEnrolledTime(Long loginId, Long verificationId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentDetails", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentDetails", "AUTHENTICATOR_ID"), verificationId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPEnrollmentDetails", criteria);
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getFirstRow("SSPEnrollmentDetails");
                return (Long) row.get("ENROLLED_TIME");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getEnrolledTime method :: " + e.getMessage(), e);
        }
        return 0l;
    }
    
    /**
     * Formats an enrollment time for display in the user's time zone. A null locale falls back to
     * the locale of the default bundle. A non-positive time, such as the 0 that getEnrolledTime
     * returns, yields the localized not-available text.
     */
    public static String getFormattedEnrolledTime(Long loginId, Locale locale, Long enrolledTime)
    {
        if (locale == null)
        {
            locale = ResourceBundleMgr.getInstance().getBundle().getLocale();
        }
        if (enrolledTime <= 0)
        {
            return ResourceBundleMgr.getInstance().getBundle(locale).getString("adssp.reports.enrollment.status.NA");
        }
        return TimeZoneUtil.getTimeInCustomFormat(enrolledTime, loginId, locale);
    }
    
    /**
     * Decides whether the user may remove authId. It gathers each module's enabled auths, minus
     * the ones the user disabled for that module where such a column exists. It then counts how
     * many of them the user has fully enrolled. Removal is refused when the auth is mandatory, or
     * when removing it would breach a module's factor rule. On refusal, eSTATUS in responseObject
     * carries the message key.
     */
    public static boolean isAbleToRemove(EnrollmentToken enrollmentToken, Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        Hashtable<String, List<Long>> enrollmentConf = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
        List<Long> enrollmentMandatoryAuths = enrollmentConf.get("MANDATORY_AUTHS");
        Hashtable<String, List<Long>> rpMfaConf = MFAConfigurationHandler.getAuthDetails(policyId, MFAConstants.MFAAccessModule.RESET_MODULE_ID);
        Hashtable<String, List<Long>> uaMfaConf = MFAConfigurationHandler.getAuthDetails(policyId, MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID);
        
        List<Long> rpMfaOptional = rpMfaConf.get("ENABLED_AUTHS");
        List<Long> uaMfaOptional = uaMfaConf.get("ENABLED_AUTHS");
        
        JSONArray columns = new JSONArray();
        columns.put("RP_MFA_NO_OF_FACTORS").put("UA_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("SYSTEM_MFA_NO_OF_FACTORS").put("VPN_MFA_NO_OF_FACTORS");
        JSONObject authenticationFactors = MFAUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
        
        Hashtable<String, List<Long>> tfaConf = MFAConfigurationHandler.getAuthDetails(policyId, MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID);
        List<Long> tfaOptional = tfaConf.get("ENABLED_AUTHS");
        // Whether the auth is configured for each module is recorded before the user's disabled
        // auths are removed. An auth the user disabled therefore still counts as configured in the
        // zero-enrolled checks below.
        boolean isAuthConfiguredTFA = tfaOptional.contains(authId);
        tfaOptional.removeAll(MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_TFA_ENROLLMENTS"));
        
        Hashtable<String, List<Long>> ssoMfaconf = MFAConfigurationHandler.getAuthDetails(policyId, MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID);
        List<Long> ssoMfaOptional = ssoMfaconf.get("ENABLED_AUTHS");
        boolean isAuthConfiguredSSOMFA = ssoMfaOptional.contains(authId);
        ssoMfaOptional.removeAll(MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_SSO_APPS_MFA_ENROLLMENTS"));
        
        Hashtable<String, List<Long>> winTfaConf = MFAConfigurationHandler.getAuthDetails(policyId, MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID);
        List<Long> winTfaOptional = winTfaConf.get("ENABLED_AUTHS");
        boolean isAuthConfiguredWinTFA = winTfaOptional.contains(authId);
        winTfaOptional.removeAll(MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_WIN_TFA_ENROLLMENTS"));
        
        Hashtable<String, List<Long>> vpnMfaConf = MFAConfigurationHandler.getAuthDetails(policyId, MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID);
        List<Long> vpnMfaOptional = vpnMfaConf.get("ENABLED_AUTHS"); 
        
        Hashtable<String, List<Long>> owaMfaConf = MFAConfigurationHandler.getAuthDetails(policyId,MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID);
        List<Long> owaMfaOptional = owaMfaConf.get("ENABLED_AUTHS");
        boolean isAuthConfiguredOwaMFA = owaMfaOptional.contains(authId);
        owaMfaOptional.removeAll(MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_OWA_MFA_ENROLLMENTS"));
        
        Hashtable<String, List<Long>> offlineMfaConf = MFAConfigurationHandler.getAuthDetails(policyId,MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID);
        List<Long> offlineMfaOptional = offlineMfaConf.get("ENABLED_AUTHS");        
        boolean isAuthConfiguredOfflineMFA = offlineMfaOptional.contains(authId);
        offlineMfaOptional.removeAll(MFAConfigurationHandler.getUserDisabledAuths(enrollmentToken.getLoginId(), "DISABLED_OFFLINE_MFA_ENROLLMENTS"));        
        // The offline factor count comes from its own settings table and must parse as an int. A
        // missing or non-numeric value throws out of this method.
        int offlineMFANoOfFactor = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "NO_OF_FACTORS", "SSPOfflineMFASettings"));
        
        int tfaEnrollCount = 0;
        int ssoMfaEnrollCount = 0;
        int rpMfaEnrollCount = 0;
        int uaMfaEnrollCount = 0;
        int winTFAEnrollCount = 0;
        int owaMFAEnrollCount = 0;
        int vpnMFAEnrollCount = 0;
        int offlineMFAEnrollCount = 0;
        // Only fully enrolled auths are counted. Partially enrolled ones do not help a module meet
        // its factor count.
        for (Long tfaAuth : tfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(tfaAuth))
            {
                tfaEnrollCount++;
            }
        }
        for (Long tfaAuth : ssoMfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(tfaAuth))
            {
                ssoMfaEnrollCount++;
            }
        }
        for (Long tfaAuth : winTfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(tfaAuth))
            {
                winTFAEnrollCount++;
            }
        }
        for (Long tfaAuth : owaMfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(tfaAuth))
            {
                owaMFAEnrollCount++;
            }
        }
        for (Long tfaAuth : offlineMfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(tfaAuth))
            {
                offlineMFAEnrollCount++;
            }
        }
        for (Long mfaAuth : vpnMfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(mfaAuth))
            {
                vpnMFAEnrollCount++;
            }
        }
        for (Long mfaAuth : rpMfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(mfaAuth))
            {
                rpMfaEnrollCount++;
            }
        }
        for (Long mfaAuth : uaMfaOptional)
        {
            if (enrollmentToken.getEnrolledAuths().contains(mfaAuth))
            {
                uaMfaEnrollCount++;
            }
        }
        // Mail, SMS and FIDO each have their own removal rule, and these rules are checked first.
        // When such a rule allows removal, the method returns true even if the auth is mandatory
        // or needed by a module.
        if(authId.equals(MFAConfigurationHandler.MAIL_VERIFICATION_ID) && VCMailAuthenticator.isAbleToRemove(enrollmentToken))
        {
            return true;
        }
        if(authId.equals(MFAConfigurationHandler.SMS_VERIFICATION_ID) && VCMobileAuthenticator.isAbleToRemove(enrollmentToken))
        {
            return true;
        }
        if(authId.equals(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID) && FIDOAuthenticator.isAbleToRemove(enrollmentToken, requestObject))
        {
            return true;
        }
        // Mandatory enrollment auths are refused outright, before any factor counting is
        // considered.
        if(enrollmentMandatoryAuths.contains(authId))
        {
            responseObject.put("eSTATUS", "adssp.domain_user.enrollment.authenticators.remove_forced");
            return false;
        }
        else if(tfaOptional.contains(authId) && tfaEnrollCount == authenticationFactors.optInt("PRODUCT_MFA_NO_OF_FACTORS", 1) ||
           ssoMfaOptional.contains(authId) && ssoMfaEnrollCount == authenticationFactors.optInt("SSO_APPS_MFA_NO_OF_FACTORS", 1) ||
           (isAuthConfiguredSSOMFA && ssoMfaEnrollCount == 0) ||
           (isAuthConfiguredTFA && tfaEnrollCount == 0) ||
           (isAuthConfiguredWinTFA && winTFAEnrollCount == 0) ||
           (isAuthConfiguredOfflineMFA && offlineMFAEnrollCount == 0) ||
           (isAuthConfiguredOwaMFA && owaMFAEnrollCount == 0) ||
           rpMfaOptional.contains(authId) && rpMfaEnrollCount <= authenticationFactors.optInt("RP_MFA_NO_OF_FACTORS", 1) ||
           uaMfaOptional.contains(authId) && uaMfaEnrollCount <= authenticationFactors.optInt("UA_MFA_NO_OF_FACTORS", 1) ||
           winTfaOptional.contains(authId) && winTFAEnrollCount <= authenticationFactors.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1) || 
           offlineMfaOptional.contains(authId) && offlineMFAEnrollCount <= offlineMFANoOfFactor ||
           vpnMfaOptional.contains(authId) && vpnMFAEnrollCount <= authenticationFactors.optInt("VPN_MFA_NO_OF_FACTORS", 1) ||
           owaMfaOptional.contains(authId) && owaMFAEnrollCount <= authenticationFactors.optInt("OWA_MFA_NO_OF_FACTORS", 1))
        {
            // The refusal test groups its terms this way because && binds tighter than ||. Product
            // login and SSO apps refuse when the enrolled count equals the required factors.
            // Reset, unlock, machine, offline, VPN and OWA refuse when the count is at or below
            // it. Any module configured with the auth but with nothing enrolled also refuses.
            // Example: with reset needing 2 factors, 3 enrolled reset auths pass that term, while
            // 2 enrolled refuse.
            responseObject.put("eSTATUS", "adssp.domain_user.enrollment.authenticators.remove_used");
            return false;
        }
        return true;
    }
    
    /**
     * Builds a token for one MFA module table. The factor column is chosen from the table name:
     * SSPWinTFAVerificationsSettings uses SYSTEM_MFA_NO_OF_FACTORS,
     * SSPSSOAppsMFAVerificationsSettings uses SSO_APPS_MFA_NO_OF_FACTORS, and any other table uses
     * PRODUCT_MFA_NO_OF_FACTORS. Each defaults to 1. A module with no configured auths is left
     * out, so the token then gets an empty module list.
     */
    public static EnrollmentToken getEnrollmentTokenForMFAModule(Long loginId, Long policyId, JSONObject requestObject, boolean isMobile, String moduleName) throws Exception
    {
        JSONArray enrollmentModules = new JSONArray();
        JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, moduleName, true);
        String factorConstant = "SSPWinTFAVerificationsSettings".equalsIgnoreCase(moduleName) ? "SYSTEM_MFA_NO_OF_FACTORS" : ("SSPSSOAppsMFAVerificationsSettings".equalsIgnoreCase(moduleName) ? "SSO_APPS_MFA_NO_OF_FACTORS" : "PRODUCT_MFA_NO_OF_FACTORS");
        int noOfFactors = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put(factorConstant), "SSPSecurity").optInt(factorConstant, 1);
        if (tfaAuthDetails.length() > 0)
        {
            enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", tfaAuthDetails).put("NO_OF_FACTORS", noOfFactors).put("MODULE_TABLE", moduleName));
        }
        requestObject.put("ENROLL_MODULES", enrollmentModules);
        // SSPWinTFAVerificationsSettings gets no response API, while the other tables return to
        // the list view after enrollment. AD security questions are never offered through this
        // token.
        requestObject.put("RESPONSE_API", ("SSPWinTFAVerificationsSettings".equalsIgnoreCase(moduleName)) ? null : "/ServletAPI/selfservice/getListViewData");
        requestObject.put("UNSUPPORTED_ENROLL_METHODS", new JSONArray().put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID));
        return new EnrollmentToken(loginId, policyId, requestObject);
    }
    
    /**
     * Resolves the user's login and domain names from the login id, then delegates to the full
     * overload.
     */
    public static EnrollmentToken getProductEnrollmentToken(Long loginId, Long policyId, JSONObject requestObject) throws Exception
    {
        Properties dNDet = ADAuthHandler.getLoginUserDetails(loginId);
        String domainName = dNDet.getProperty("LOGIN_DOMAIN_NAME");
        String loginName = dNDet.getProperty("LOGIN_NAME");
        return getProductEnrollmentToken(loginId, loginName, domainName, policyId, requestObject);
    }
    
    /**
     * Assembles the module list that a product enrollment token enforces, in a fixed order. The
     * policy's mandatory auths come first; their NO_OF_FACTORS equals their count, so every one is
     * required. Reset and unlock follow when enrollment is allowed and the feature is on. Product
     * login, SSO apps and the endpoint modules come after them. Each entry carries AUTH_DETAILS,
     * NO_OF_FACTORS and a module id.
     */
    public static JSONArray getProductEnrollmentModule(Long policyId, JSONObject requestObject) throws Exception
    {
        JSONArray columns = new JSONArray();
        columns.put("RP_MFA_NO_OF_FACTORS").put("UA_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("SYSTEM_MFA_NO_OF_FACTORS").put("VPN_MFA_NO_OF_FACTORS").put("OWA_MFA_NO_OF_FACTORS");
        JSONObject authenticationFactors = MFAUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
        JSONArray enrollmentModules = new JSONArray();
        Hashtable<String, List<Long>> enrollmentAuths = MFAConfigurationHandler.getConfiguredAuthDetails(policyId);
        List<Long> mandatoryAuths = enrollmentAuths.get("MANDATORY_AUTHS");
        if (mandatoryAuths.size() > 0)
        {
            JSONArray enrollmentAuthDetails = new JSONArray();
            for (Long authId : mandatoryAuths)
            {
                enrollmentAuthDetails.put(new JSONObject().put("AUTHENTICATOR_ID", authId).put("IS_ENABLED", true).put("IS_MANDATORY", true));
            }
            enrollmentModules.put(new JSONObject().put("NO_OF_FACTORS", mandatoryAuths.size()).put("AUTH_DETAILS", enrollmentAuthDetails).put("MODULE_ID", "SSPEnrollmentSettings"));
        }
        // Reset and unlock entries are added whenever their feature is on, even when their auth
        // list is empty. The remaining modules are added only when they have at least one auth.
        if (PolicyHandler.isEnrollAllowed(policyId))
        {
            if (PolicyHandler.isRPEnabled(policyId))
            {
                JSONArray rpMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "RESET_PASSWORD", "PRODUCT", true);
                enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", rpMfaAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("RP_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.RESET_MODULE_ID));
            }
            if (PolicyHandler.isUAEnabled(policyId))
            {
                JSONArray uaMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "UNLOCK_ACCOUNT", "PRODUCT", true);
                enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", uaMfaAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("UA_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID));
            }
        }
        JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "PRODUCT", true);
        JSONArray ssoMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "SSO_APPLICATIONS", true);
        JSONArray winTFAAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGON", "MACHINE", true);
        JSONArray owaMFAAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "OWA", true);
        JSONArray vpnMfaAuthDetails = RadiusMFAHandler.getRadiusMfaConfiguration(policyId, requestObject, true, true);
        JSONArray offlineMfaAuthDetails = OfflineMFAHandler.getConfiguration(policyId, requestObject, true, true);
        
        // From product version 6.0, the SSO apps module is covered by the ENDPOINT_MFA module
        // license. Older versions need the separate CLOUD_APPS_MFA license.
        LicenseManager licenseMgr = LicenseManager.getInstance();
        boolean isMFAModLicensed = licenseMgr.isModuleLicensed("ENDPOINT_MFA");
        boolean isSSOAppsModuleLicensed = (licenseMgr.getLicenseProductVersion(null) >= 6.0) ? isMFAModLicensed : licenseMgr.isModuleLicensed("CLOUD_APPS_MFA");

        if (tfaAuthDetails.length() > 0)
        {
            enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", tfaAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("PRODUCT_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID));
        }
        if (ssoMfaAuthDetails.length() > 0 && isSSOAppsModuleLicensed)
        {
            enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", ssoMfaAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("SSO_APPS_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID));
        }
        // The endpoint modules (machine logon, OWA, VPN and offline) also need SSL enabled, the
        // ENDPOINT_MFA license and their own feature license.
        if (ADSSPPersUtil.isSSLEnabled() && isMFAModLicensed)
        {
            if (winTFAAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA))
            {
                enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", winTFAAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID));
            }
            if (owaMFAAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA))
            {
                enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", owaMFAAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("OWA_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID));
            }
            if (vpnMfaAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA))
            {
                enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", vpnMfaAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("VPN_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID));
            }
            if (offlineMfaAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA))
            {
                // The offline factor count must parse as an int. A missing value throws and fails
                // the whole module list.
                int offlineMFANoOfFactor = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "NO_OF_FACTORS", "SSPOfflineMFASettings"));
                enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", offlineMfaAuthDetails).put("NO_OF_FACTORS", offlineMFANoOfFactor).put("MODULE_ID", MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID));
            }
        }
        return enrollmentModules;
    }
    
    /**
     * Lists the authenticator ids that the user may not enroll through this channel. AD security
     * questions are always excluded. Native-app requests also exclude FIDO, plus further auths
     * when MobileUtil reports that the app lacks the feature support. Mail and SMS are excluded
     * when the policy disallows secondary mail or mobile enrollment. The custom TOTP id can be
     * added twice, and since this is a JSONArray, duplicates are kept.
     */
    public static JSONArray getUnSupportedEnrollmentMethods(Long policyId, JSONObject requestObject) throws Exception
    {
        JSONArray UNSUPPORTED_ENROLL_METHODS = new JSONArray();
        UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID);
        if (requestObject.optBoolean("IS_NATIVE_APP"))
        {
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID);
        }
        if (requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject, new Long(145L),new Long(141L)))
        {
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID);
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
        }
        if(requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject, new Long(161L),new Long(157L)))
        {
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        }
        if (requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject, new Long(163L), new Long(158L)) && TOTPUtil.isHardwareToken(policyId))
        {
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        }
        if (!VCMailAuthenticator.isSecondaryMailEnrollmentAllowed(policyId))
        {
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.MAIL_VERIFICATION_ID);
        }
        if (!VCMobileAuthenticator.isSecondaryMobileEnrollmentAllowed(policyId))
        {
            UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.SMS_VERIFICATION_ID);
        }
        return UNSUPPORTED_ENROLL_METHODS;
    }

    /**
     * Returns the product enrollment token for a user. A product token already cached in the
     * session for the same login is returned as it is. Otherwise the modules are built, unless the
     * caller supplied ENROLL_MODULES. When there are no modules, the method returns null, and
     * callers must handle that. requestObject is modified and keeps IS_PRODUCT_ENROLLMENT_TOKEN,
     * RESPONSE_API and the unsupported list afterwards.
     */
    public static EnrollmentToken getProductEnrollmentToken(Long loginId, String loginName, String domainName, Long policyId, JSONObject requestObject) throws Exception
    {
        HttpSession session = (requestObject.has("SESSION"))?(HttpSession) requestObject.get("SESSION"):null;
        if(session != null)
        {
            EnrollmentToken enrollmentToken = ((session.getAttribute("ENROLLMENT_TOKEN") != null)?(EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN"):null);
            if(enrollmentToken != null && enrollmentToken.isProductEnrollmentToken() && loginId.equals(enrollmentToken.getLoginId()))
            {
                return enrollmentToken;
            }
        }
        if (!requestObject.has("ENROLL_MODULES"))
        {
            JSONArray enrollmentModules = getProductEnrollmentModule(policyId, requestObject);
            if(enrollmentModules.length() <= 0)
            {
                LOGGER.log(Level.INFO,"Enrollment Module is Empty for userId: "+ loginId +" policyId: "+ policyId +" domainName: "+ domainName);
                return null;
            }
            requestObject.put("ENROLL_MODULES", enrollmentModules);
        }
        requestObject.put("IS_PRODUCT_ENROLLMENT_TOKEN", true);
        if(!requestObject.has("RESPONSE_API"))
        {
            requestObject.put("RESPONSE_API", "/ServletAPI/selfservice/getListViewData");
        }
        requestObject.put("UNSUPPORTED_ENROLL_METHODS", getUnSupportedEnrollmentMethods(policyId, requestObject));
        // UPDATE_ENROLLMENT_TYPE is present only while the constructor runs and is removed right
        // after. Later tokens built from the same requestObject therefore do not inherit it.
        requestObject.put("UPDATE_ENROLLMENT_TYPE",true);
        EnrollmentToken productEnrollmentToken = new EnrollmentToken(loginId, policyId, loginName, domainName, requestObject);
        requestObject.remove("UPDATE_ENROLLMENT_TYPE");
        return productEnrollmentToken;
    }

    /**
     * Refreshes an existing token in place. Unlike getProductEnrollmentToken, it always rebuilds
     * the modules and overwrites any ENROLL_MODULES already in requestObject.
     * UPDATE_ENROLLMENT_TYPE is again present only during the token call.
     */
    public static void reComputeEnrollmentToken(EnrollmentToken enrollmentToken, JSONObject requestObject) throws Exception
    {
        requestObject.put("ENROLL_MODULES", getProductEnrollmentModule(enrollmentToken.getPolicyId(), requestObject));
        requestObject.put("IS_PRODUCT_ENROLLMENT_TOKEN", true);
        requestObject.put("UNSUPPORTED_ENROLL_METHODS", getUnSupportedEnrollmentMethods(enrollmentToken.getPolicyId(), requestObject));
        requestObject.put("UPDATE_ENROLLMENT_TYPE",true);
        enrollmentToken.reComputeEnrollmentToken(requestObject);
        requestObject.remove("UPDATE_ENROLLMENT_TYPE");
    }
    
    /**
     * Returns true when any entry in the auth-details array is the PN, TOTP, QR code or finger
     * print authenticator. An empty array gives false. Every entry must carry AUTHENTICATOR_ID, or
     * getLong throws.
     */
    public static boolean isMobileAuthEnabledPolicy(JSONArray array)
    {
        for (int i = 0; i < array.length(); i++)
        {
            Long authenticatorId = array.getJSONObject(i).getLong("AUTHENTICATOR_ID");
            if (authenticatorId == MFAConfigurationHandler.PN_VERIFICATION_ID || authenticatorId == MFAConfigurationHandler.TOTP_VERIFICATION_ID || authenticatorId == MFAConfigurationHandler.QR_CODE_VERIFICATION_ID || authenticatorId == MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the user's permissions allow reset or unlock, or when any of the product,
     * SSO apps, machine, OWA or VPN login modules offers one of the mobile-app authenticators.
     * Only JSONException is caught, for example a missing permission key. The flags computed
     * before it are kept.
     */
    public static boolean isEnrollmentEnabledForMobileAuth(Long policyId, Long loginId)
    {
        Boolean resetPwd = false;
        Boolean unlockPwd = false;
        boolean isTFAEnabled = false;
        boolean isSSOMFAEnabled = false;
        boolean isWinTFAEnabled = false;
        boolean isVpnMFAEnabled = false;
        boolean isOwaMFAEnabled = false;
        try
        {
            JSONObject permit = PolicyHandler.getUserPermissionsfromPId(policyId, loginId);
            isTFAEnabled = isMobileAuthEnabledPolicy(MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGIN", "PRODUCT", true));
            isSSOMFAEnabled = isMobileAuthEnabledPolicy(MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGIN", "SSO_APPLICATIONS", true));
            isWinTFAEnabled = isMobileAuthEnabledPolicy(MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGON", "MACHINE", true));
            isOwaMFAEnabled = isMobileAuthEnabledPolicy(MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGIN", "OWA", true));
            isVpnMFAEnabled = isMobileAuthEnabledPolicy(RadiusMFAHandler.getRadiusMfaConfiguration(policyId, new JSONObject(), true, true));
            if (permit != null)
            {
                resetPwd = (Boolean) permit.get("RESET_PASSWORD");
                unlockPwd = (Boolean) permit.get("UNLOCK_ACCOUNT");
            }
        }
        catch (JSONException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isEnrollmentEnabledForMobileAuth method :: " + e.getMessage(), e);
        }
        return (resetPwd || unlockPwd || isTFAEnabled || isSSOMFAEnabled || isWinTFAEnabled || isVpnMFAEnabled || isOwaMFAEnabled);
    }

    /**
     * Returns true when the policy has anything to enroll. That means reset or unlock enabled in
     * its configuration, or any login module, offline included, with at least one configured auth.
     * For the technician policy, the reset and unlock settings are not consulted. Only
     * JSONException is caught.
     */
    public static boolean isEnrollmentEnabled(Long policyId, Long loginId)
    {
        Boolean resetPwd = false;
        Boolean unlockPwd = false;
        boolean isTFAEnabled = false;
        boolean isSSOMFAEnabled = false;
        boolean isWinTFAEnabled = false;
        boolean isVpnMFAEnabled = false;
        boolean isOwaMFAEnabled = false;
        boolean isOfflineMFAEnabled = false;
        try
        {
                        isTFAEnabled = ((MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGIN", "PRODUCT", true)).length() > 0);
                        isSSOMFAEnabled = ((MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGIN", "SSO_APPLICATIONS", true)).length() > 0);
                        isWinTFAEnabled = ((MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGON", "MACHINE", true)).length() > 0);
                        isOwaMFAEnabled = ((MFAConfigurationHandler.getIdentityDetails(policyId, new JSONObject(), true, "LOGIN", "OWA", true)).length() > 0);
                        isVpnMFAEnabled = ((RadiusMFAHandler.getRadiusMfaConfiguration(policyId, new JSONObject(), true, true)).length() > 0);
                        isOfflineMFAEnabled = ((OfflineMFAHandler.getConfiguration(policyId, new JSONObject(), true, true)).length() > 0);
            
            if (!policyId.equals(PolicyHandler.getTechnicianPolicyID()))
            {
                JSONObject permit = PolicyHandler.getPolicyConfigProps(policyId);
                if (permit != null)
                {
                    resetPwd = (Boolean) permit.get("RESET_PASSWORD");
                    unlockPwd = (Boolean) permit.get("UNLOCK_ACCOUNT");
                }
            }
        }
        catch (JSONException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isEnrollmentEnabled method :: " + e.getMessage(), e);
        }
        return (resetPwd || unlockPwd || isTFAEnabled || isSSOMFAEnabled || isWinTFAEnabled || isVpnMFAEnabled || isOwaMFAEnabled || isOfflineMFAEnabled);
    }
    
    
    /**
     * Looks up the login id by account name and domain, then delegates. When no AaaLogin row
     * matches, or the lookup fails, a null id is passed on.
     */
    public static boolean isEnrolled(String sAMAccountName, String domainName)
    {
        Long loginId = null;
        try
        {
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), sAMAccountName, 0, false);
        crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
        DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", crit);
        if (!dataObject.isEmpty())
        {
            Row row = dataObject.getFirstRow("AaaLogin");
            if (row != null)
            {
                loginId = (Long) row.get("LOGIN_ID");
            }
        }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"Exception in isEnrolled method :: "+ ex.getMessage(), ex);
        }
        boolean isEnroll = isEnrolled(loginId, new JSONObject());
        return isEnroll;
    }

    /**
     * Resolves the policy from the session's POLICY_ID when requestObject holds a session, and
     * otherwise from the permission check. It then reports whether the product enrollment token
     * counts as enrolled. Any failure gives false, including the null token returned when no
     * modules are configured.
     */
    public static boolean isEnrolled(Long loginId, JSONObject requestObject)
    {
        boolean isEnrolled = false;
        try
        {
            Long policyId = null;
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            JSONObject policyObj = new JSONObject();
            if (!domainDetails.isEmpty())
            {
                String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                String logonName = domainDetails.getProperty("LOGIN_NAME");
                 if (requestObject != null && requestObject.opt("SESSION") != null)
                {
                    HttpSession session = (HttpSession) requestObject.opt("SESSION");
                    policyId = (Long) session.getAttribute("POLICY_ID");
                }
                if(policyId == null)
                {
                    policyObj = PolicyHandler.checkPermission(domainName, logonName);
                    policyId = (Long) policyObj.get("policyId");
                }
                isEnrolled = getProductEnrollmentToken(loginId, policyId, requestObject).isEnrolled();
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception in isEnrollmentEnabledForMobileAuth method :: "+ e.getMessage(), e);
        }
        return isEnrolled;
                  
    }
    
    /**
     * Fills the placeholders shared by enrollment notifications: the time, the host and IP from
     * result, and the access URL. For native-app requests it also adds the device id as
     * EXEMPTED_DEVICE. Both senders later replace dateTime with getPresentDateTime(request, 1L)
     * for the admin mail.
     */
    public static void keyPairValueData(JSONObject request, Hashtable keyPairValue, Long policyId, String action, JSONObject result) throws Exception
    {
        keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, null));
        keyPairValue.put("hostName", result.get("host"));
        keyPairValue.put("ipAddress", result.get("ip"));
        keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
        if(request.optBoolean("IS_NATIVE_APP"))
        {
            if (request.has("DEVICE_ID"))
            {
                keyPairValue.put("EXEMPTED_DEVICE", request.optString("DEVICE_ID"));
            }
        }
    }

    /**
     * Mails the administrators about a failed enrollment step. The authenticators named are the
     * ones collected in the session's authListFailure, which is read and cleared here, so each
     * failure is reported once. action must be NEW_USER_ENROLLMENT, ENROLLMENT_MODIFICATION or
     * DISENROLLMENT. Hashtable rejects null values, so any other action makes the actionPhrase put
     * throw. Exceptions propagate to the caller.
     */
    public static void sendEnrollmentFailureAcknowledgment(JSONObject request, Long policyId, String domainName, String logonName, String action) throws Exception
    {
        ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
        Hashtable keyPairValue = new Hashtable();
        String ipAddress = request.optString("IP_ADDRESS");
        JSONObject result = CommonUtil.getHostDetails(request, ipAddress);
        keyPairValueData(request,keyPairValue, policyId, action, result);
        List<Long> authListFailure = getAuthIdFailure(request);
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String authenticatorName = constructAuthDisplayName(EnrollmentHandler.getLocalizedAuthenticatorNames(authListFailure, policyId, rb));
        keyPairValue.put("authenticatorName", authenticatorName);
        if(action.equals("NEW_USER_ENROLLMENT"))
        {
             keyPairValue.put("EnrollmentAction", adminRb.getString("adssp.admin.policies.adv_policy_config.new_user_fail_enrollment"));
        }
        else if(action.equals("ENROLLMENT_MODIFICATION"))
        {
             keyPairValue.put("EnrollmentAction", adminRb.getString("adssp.admin.policies.adv_policy_config.enrollment_fail_modification"));
        }
        else if(action.equals("DISENROLLMENT"))
        {
             keyPairValue.put("EnrollmentAction", adminRb.getString("adssp.admin.policies.adv_policy_config.dis_fail_enrollment"));
        }       
        keyPairValue.put("actionPhrase", keyPairValue.get("EnrollmentAction"));
        keyPairValue.put("action", adminRb.getString("adssp.common.text.mfa_enrollment"));
        keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, 1L));
        PolicyNotifications.sendMailToAdmin(domainName, logonName, policyId, keyPairValue, "ENROLLMENT",false);
    }
        
    /**
     * Reports a completed enrollment. It notifies the user on each channel the policy enables for
     * this action, writes an audit record and forwards it to the log forwarder, then mails the
     * administrators. The authenticators named come from the session's authList, which is read and
     * cleared here. All exceptions are logged and swallowed, so a notification problem does not
     * fail the caller.
     */
    public static void sendEnrolledAcknowledgement(JSONObject request, Long policyId, String domainName, String logonName, String action)
    {
        try
        {
            ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
            Hashtable keyPairValue = new Hashtable();
            String ipAddress = request.optString("IP_ADDRESS");
            JSONObject result = CommonUtil.getHostDetails(request, ipAddress);
            keyPairValueData(request, keyPairValue, policyId, action, result);
            List<Long> authList = getAuthId(request);
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String authenticatorName = constructAuthDisplayName(EnrollmentHandler.getLocalizedAuthenticatorNames(authList, policyId, rb));
            keyPairValue.put("authenticatorName", authenticatorName);
            if (action.equals("NEW_USER_ENROLLMENT"))
            {
                keyPairValue.put("EnrollmentAction", adminRb.getString("adssp.admin.policies.adv_policy_config.new_user_enrollment"));
            }
            else if (action.equals("ENROLLMENT_MODIFICATION"))
            {
                keyPairValue.put("EnrollmentAction", adminRb.getString("adssp.admin.policies.adv_policy_config.enrollment_modification"));
            }
            else if (action.equals("DISENROLLMENT"))
            {
                keyPairValue.put("EnrollmentAction", adminRb.getString("adssp.admin.policies.adv_policy_config.dis_enrollment"));
            }
            // One notification id is added for each of the mail, SMS and push notification-type
            // settings that is enabled for this action. sendNotification is skipped when none of
            // them is enabled.
            ArrayList nIds = new ArrayList();
            if (AdvancedPolicyHandler.isEnableNotificationType(policyId, "ENROLLMENT_MAIL_NOTIFICATION_TYPES", action))
            {
                nIds.add(Long.valueOf(13L));
            }
            if (AdvancedPolicyHandler.isEnableNotificationType(policyId, "ENROLLMENT_SMS_NOTIFICATION_TYPES", action))
            {
                nIds.add(Long.valueOf(14L));
            }
            if (AdvancedPolicyHandler.isEnableNotificationType(policyId, "ENROLLMENT_PUSH_NOTIFICATION_TYPES", action))
            {
                nIds.add(Long.valueOf(19L));
            }
            if (!nIds.isEmpty())
            {
                PolicyNotifications.sendNotification(domainName, logonName, policyId, nIds, keyPairValue);
            }
            // The audit entry is always recorded with the success status key and the resolved IP
            // and host.
            JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(logonName, domainName, System.currentTimeMillis(), "adssp.admin.policies.policy_config.apc_enrollment", result.optString("ip"), result.optString("host"), "", "adssp.common.text.success");
            LOGGER.log(Level.INFO, "calling logForwarder : "+jsonLog.toString());
            LogForwarderAPI.getInstance().sendMessage(jsonLog);
            // The admin mail reuses the same table. The action phrase and a fresh dateTime are
            // added only after the user notifications have gone out.
            keyPairValue.put("actionPhrase", keyPairValue.get("EnrollmentAction"));
            keyPairValue.put("action", adminRb.getString("adssp.common.text.mfa_enrollment"));
            keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, 1L));
            PolicyNotifications.sendMailToAdmin(domainName, logonName, policyId, keyPairValue, "ENROLLMENT", true);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isEnrollmentEnabledForMobileAuth method :: " + e.getMessage(), e);
        }
    }
    
    /**
     * Reads and clears the session's list of successfully enrolled auths. It returns null when
     * nothing was recorded.
     */
    private static List<Long> getAuthId(JSONObject request) throws Exception
    {
        HttpSession session = (HttpSession) request.get("SESSION");
        List<Long> authList = (List<Long>) session.getAttribute("authList");
        session.removeAttribute("authList");
        return authList;
    }
    
    /**
     * Reads and clears the session's list of failed auths. It returns null when nothing was
     * recorded.
     */
    private static List<Long> getAuthIdFailure(JSONObject request) throws Exception
    {
        HttpSession session = (HttpSession) request.get("SESSION");
        List<Long> authList = (List<Long>) session.getAttribute("authListFailure");
        session.removeAttribute("authListFailure");
        return authList;
    }
    
    /**
     * Orders auths by the PRIORITY in their authenticator details, using a 20-slot array indexed
     * by PRIORITY - 1. Two auths with the same priority keep only the later one. A priority of 0
     * or above 20, or an auth with no details, throws, and the input list is then returned
     * unsorted. Example: auth 5 with priority 3 and auth 2 with priority 1 come back as [2, 5].
     */
    public static List<Long> getAuthsByDefaultPriority(List<Long> authsToBeSorted)
    {
        try
        {
            List<Long> sortedAuthList = new ArrayList<Long>();
            Long[] sortedAuths = new Long[20];
            JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            for(Long authId : authsToBeSorted)
            {
                JSONObject authDetails = authenticatorDetails.optJSONObject(authId.toString());
                long priority = authDetails.optLong("PRIORITY");
                sortedAuths[((int)priority - 1)] = authId;
            }
            for(Long sortedAuth : sortedAuths)
            {
                if(sortedAuth != null)
                {
                    sortedAuthList.add(sortedAuth);
                }
            }
            return sortedAuthList;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while sorting auths. So, returning parameter itself");
            return authsToBeSorted;
        }
    }
    
    /**
     * Maps auth ids to display-name resource keys from the authenticator details, keeping the
     * input order. BACKUP_VC_AUTHENTICATOR_ID uses a fixed key instead of its details. Custom TOTP
     * uses the name configured for the policy, HTML-escaped. For any other id, a missing details
     * entry makes getJSONObject throw JSONException.
     */
    public static List<String> getAuthenticatorDisplayNames(List<Long> authList, Long policyId)
    {
         List authenticatorNames = new ArrayList();
         JSONObject authDetails = MFAConfigurationHandler.getAuthenticatorDetails();
         for(int i=0;i<authList.size();i++)
         {
             Long authId = authList.get(i);
             String authName = (authId != MFAConfigurationHandler.BACKUP_VC_AUTHENTICATOR_ID) ? authDetails.getJSONObject(Long.toString(authId)).optString("AUTHENTICATOR_DISPLAY_NAME", "") : "idm.mfa.backup.backup_verification_codes"; 
             if(authId == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)
             {
                 authName = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null);
                 authName = StringEscapeUtils.escapeHtml(authName);
             }
             authenticatorNames.add(authName);
         }
        return authenticatorNames;
    }
    
    public static List<String> getLocalizedAuthenticatorNames(List<Long> authList, Long policyId, ADSSPResourceBundle rb)
    {
        return getLocalizedAuthenticatorNames(getAuthenticatorDisplayNames(authList, policyId),  rb);
    }
    
    /**
     * Translates every entry through the bundle, treating each name as a resource key.
     */
    public static List<String> getLocalizedAuthenticatorNames(List<String> authNames, ADSSPResourceBundle rb) 
    {
        List<String> translatedAuthNames = new ArrayList<String>();
        for(String name : authNames) 
        {
            translatedAuthNames.add(rb.getString(name));
        }
        return translatedAuthNames;
    }
    
    /**
     * Joins the names with a bare comma, so ["Mail", "SMS"] becomes "Mail,SMS". An empty list
     * gives an empty string.
     */
    public static String constructAuthDisplayName(List authDisplayNames)
    {
        return String.join(",",authDisplayNames);
    }

    /**
     * Decides whether the user must be forced into enrollment. It returns true only when the
     * session holds USER_DN and userGroups, the user maps to a policy, enrollment is enabled for
     * it, FORCE_ENROLLMENT is "1", the user is not yet enrolled, and the PSS module is purchased.
     * The force flag is read for the session's POLICY_ID, while enablement uses the policy
     * resolved from the user's groups. Any exception gives false.
     */
    public static boolean getForceEnrollStatus(Long loginId, HttpServletRequest request)
    {
        try
        {
            HttpSession session = request.getSession();
            Properties domainDetails = com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
            String userDN = (String) session.getAttribute("USER_DN");
            ArrayList userGroups = (ArrayList) session.getAttribute("userGroups");
            if(userDN == null || userGroups == null)
            {
                return false;
            }
            Hashtable policyHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkUserPermission(domainName,userDN,userGroups);
            if (!(Boolean) policyHash.get("status"))
            {
                return false;
            }
            Long policyId = (Long) policyHash.get("policyId");
            boolean isPSSPurchased = LicenseUtil.isPSSModulePurchased();
            JSONObject enrollmentConfig = MFAAdvancedConfigHandler.getModuleFlagValues((Long) request.getSession().getAttribute("POLICY_ID"), "ENROLLMENT");
            boolean isForceEnrollmentEnabled = enrollmentConfig.optString("FORCE_ENROLLMENT").equalsIgnoreCase("1");
            if(!isEnrollmentEnabled(policyId,loginId) || !isForceEnrollmentEnabled ||
               isEnrolled(loginId, request).equals("true") || !isPSSPurchased)
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getForceEnrollStatus method :: " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }
    
    /**
     * Records the one-auth mobile modes for this login and device. With no row for the given token
     * and login, the device's old enrollment and this user's modes from it are removed. A new
     * unique token is then generated, a row inserted, and the request flagged as having a new
     * token. Otherwise the row is rewritten, keeping ENROLLED_TIME and stamping MODIFIED_TIME. The
     * token is always published as ONE_AUTH_UNIQUE_TOKEN, even after an error.
     */
    public static void updateOneAuthEnrollmentStatus(HttpServletRequest request, String uniqueToken, Long loginId, Long bitVal)
    {
        String oneAuthUniqueToken = uniqueToken;
        try
        {
            String deviceId = com.calvodex.adssp.server.mobile.MobileUtil.getDeviceID(request);
            String deviceName = request.getParameter("DEVICE_NAME");
            Criteria criteria = new Criteria(new Column("SSPMobileOneAuthEnrollment", "UNIQUE_TOKEN"), oneAuthUniqueToken, 0);
            criteria = criteria.and(new Criteria(new Column("SSPMobileOneAuthEnrollment", "USER_LOGIN_ID"), loginId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPMobileOneAuthEnrollment", criteria);
            Long currentTime = System.currentTimeMillis();
            if(dataObject.isEmpty())
            {
                // The device's enrolled modes are read before removeOldEnrollment runs, and that
                // value is then passed to removeOneAuthEnrollment.
                Long enrolledValues = MobileOneAuthHandler.getEnrolledValuesForDevice(deviceId);
                MobileOneAuthHandler.removeOldEnrollment(deviceId);
                MobileOneAuthHandler.removeOneAuthEnrollment(loginId, enrolledValues);
                dataObject = CommonUtil.getPersistence().constructDataObject();
                oneAuthUniqueToken = MobileOneAuthHandler.getUniqueToken();
                Row row = new Row("SSPMobileOneAuthEnrollment");
                row.set("USER_LOGIN_ID", loginId);
                row.set("UNIQUE_TOKEN", oneAuthUniqueToken);
                row.set("ENROLLED_MODES", bitVal);
                row.set("DEVICE_ID", deviceId);
                row.set("DEVICE_NAME", deviceName);
                row.set("ENROLLED_TIME", currentTime);
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
                request.setAttribute("IS_NEW_ONE_AUTH_UNIQUE_TOKEN_GENERATED", true);
            }
            else
            {
                Iterator iterator = dataObject.getRows("SSPMobileOneAuthEnrollment");
                Long enrolledTime = 0l;
                if(iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    enrolledTime = (Long) row.get("ENROLLED_TIME");
                }
                // A new Row carrying the same key values is passed to updateRow, not the fetched
                // one. Only the first fetched row's ENROLLED_TIME is carried over.
                Row row = new Row("SSPMobileOneAuthEnrollment");
                row.set("USER_LOGIN_ID", loginId);
                row.set("UNIQUE_TOKEN", oneAuthUniqueToken);
                row.set("DEVICE_ID", deviceId);
                row.set("DEVICE_NAME", deviceName);
                row.set("ENROLLED_MODES", bitVal);
                row.set("ENROLLED_TIME", enrolledTime);
                row.set("MODIFIED_TIME", currentTime);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);

            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateOneAuthEnrollmentStatus method :: " + e.getMessage(), e);
        }
        request.setAttribute("ONE_AUTH_UNIQUE_TOKEN", oneAuthUniqueToken);
    }

    /**
     * Splits the user's enrollment methods into ENROLLED and YET_TO_ENROLL lists of resource keys.
     * regIds, allIDs and enrollmentMethods are index-aligned, so adding a method means adding it
     * to all three at the same position. The lists are filled only when the user counts as
     * enrolled and the policy forces identity verification. A method goes to YET_TO_ENROLL only if
     * it is in the mandatory list. On error, the table may lack both keys.
     */
    public static Hashtable getEnrollmentMethodsStatus(Long loginId, HttpServletRequest request)
    {          
        Hashtable hash = new Hashtable();
        String isEnrolled = "false";
        ArrayList yetToEnrollList = new ArrayList();
        ArrayList EnrolledList = new ArrayList();
        try
        {
            Properties domainDetails = com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler.getLoginUserDetails(loginId);
            if(!domainDetails.isEmpty())
            {
                String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                String logonName = domainDetails.getProperty("LOGIN_NAME");
                Hashtable policyHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkPermission(domainName,logonName);
                Long policyId = (Long) policyHash.get("policyId");
                Hashtable vcParams = new Hashtable();
                vcParams.put("LOGIN_ID",loginId);
                vcParams.put("POLICY_ID",policyId);
                vcParams.put("LOGON_NAME",logonName);
                vcParams.put("DOMAIN_NAME",domainName);
                verifyVCRegistration(vcParams);
                JSONObject regData = getEnrollmentData(logonName,domainName, loginId, policyId, request);
                isEnrolled = (String) regData.get("isEnrolled");
                // VERIFICATION_CODE counts as registered only when both the module flag in regData
                // and the address check in verifyVCRegistration agree.
                boolean isVCReg = ((Boolean) regData.get("isVCReg")) && ((Boolean) vcParams.get("IS_VCREGISTERED"));
                boolean[] regIds = {((Boolean) regData.get("isSQAReg")),isVCReg,((Boolean) regData.get("isAuthReg")),((Boolean) regData.get("isDuoReg")),((Boolean) regData.get("isRSAReg")),((Boolean) regData.get("isRadiusReg")),((Boolean) regData.get("isPushReg")),((Boolean) regData.get("isFingerprintReg")),((Boolean) regData.get("isQRReg")),((Boolean)regData.get("isTotpReg")),((Boolean)regData.get("isSAMLIDPAuthReg")),((Boolean)regData.get("isADQuestionsReg"))};
                boolean isIdentityForced = (Boolean)regData.get("isIdentityForced");
                ArrayList verifyIds = IdentityVerifyHandler.getMandatoryVerifyList(policyId, request, false);
                Long[] allIDs = {IdentityVerifyHandler.SQA_VERIFICATION_ID, IdentityVerifyHandler.CODE_VERIFICATION_ID,IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID,IdentityVerifyHandler.DUO_VERIFICATION_ID,IdentityVerifyHandler.RSA_VERIFICATION_ID,IdentityVerifyHandler.RADIUS_VERIFICATION_ID,IdentityVerifyHandler.PN_VERIFICATION_ID,IdentityVerifyHandler.FINGER_PRINT_VERIFICATION_ID,IdentityVerifyHandler.QR_CODE_VERIFICATION_ID,IdentityVerifyHandler.TOTP_VERIFICATION_ID,IdentityVerifyHandler.SAML_IDP_VERIFICATION_ID,IdentityVerifyHandler.AD_SQA_VERIFICATION_ID};
                String[] enrollmentMethods = {"adssp.reports.enrolled_rep.sqa","adssp.domainuser.selfservice.linkaccounts.verification_code","adssp.domain_user.enrollment.auth.heading","adssp.admin.policies.identity_verify.authenticator_duo","adssp.login.tfa.rsa_heading","adssp.login.tfa.radius_heading","adssp.enrollment.push_notification_auth.heading","adssp.enrollment.finger_print_auth.heading","adssp.enrollment.qr_code_auth.heading","adssp.enrollment.totp_auth.heading","adssp.enrollment.saml_idp_auth.heading","adssp.enrollment.AD_questions"};
                if(isEnrolled.equals("true") && isIdentityForced)
                {
                    for(int i=0;i<regIds.length;i++)
                    {
                        if(regIds[i])
                        {
                            EnrolledList.add(enrollmentMethods[i]);
                        }
                        else if(verifyIds.contains(allIDs[i]))
                        {
                            yetToEnrollList.add(enrollmentMethods[i]);
                        }
                    }
                }
            }
            hash.put("ENROLLED",EnrolledList);
            hash.put("YET_TO_ENROLL",yetToEnrollList);
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getEnrollmentMethodsStatus method :: " + ex.getMessage(), ex);
        }     
        return hash;  
    }
    
    /**
     * Identity verification counts as forced whenever the policy lists at least one mandatory
     * verification method.
     */
    public static JSONObject getEnrollmentData(String logonName, String domainName, Long loginId, Long policyId, HttpServletRequest request)
    {
        ArrayList mandatoryIds = IdentityVerifyHandler.getMandatoryVerifyList(policyId, request, false);
        boolean isIdentityForced = mandatoryIds.size()!=0;
        return getEnrollmentData(logonName, domainName, loginId, policyId, isIdentityForced, request);
    }
    
    /**
     * Collects per-method registration flags for the user. Each flag needs the policy's module
     * flag to be "1" and, for most methods, evidence of registration. RSA, RADIUS, SAML IdP and
     * VERIFICATION_CODE count whenever the flag is on. When the user has a property row,
     * isEnrolled comes from REGISTRATION_STATUS: "true" only for status 1, otherwise left empty.
     * Without a row, it is "true" when any flag is set.
     */
    public static JSONObject getEnrollmentData(String logonName, String domainName, Long loginId, Long policyId, boolean isIdentityForced, HttpServletRequest request)
    {
        String isEnrolled = "";
        JSONObject regData = new JSONObject();
        try
        {
            JSONObject json = IdentityVerifyHandler.getMFAModuleFlagValues(policyId);
            JSONObject mobileAppAuth = MobileOneAuthHandler.getMobileAppAuthRegValues(request, loginId);
            boolean isVCReg = json.optString("VERIFICATION_CODE",null).equals("1");
            boolean isSQAReg = json.optString("SECURITY_QA_AUTH",null).equals("1") && isUserQExist(loginId);
            boolean isAuthReg = json.optString("ENABLE_MOBILE_AUTH",null).equals("1") && isMobAuthRegistered(loginId);
            boolean isYKAuthReg = json.optString("YK_AUTH",null).equals("1") && isYKAuthRegistered(loginId);
            // ZOHO_ONE_AUTH and CUSTOM_TOTP_AUTH are read with getString, so a missing flag
            // throws. regData then comes back without any flags.
            boolean isZohoOneAuthReg = json.getString("ZOHO_ONE_AUTH").equals("1") && EnrollmentHandler.isZohoOneAuthRegistered(loginId,policyId,domainName,logonName);
            boolean isCustomTOTPAuthReg = json.getString("CUSTOM_TOTP_AUTH").equals("1") && EnrollmentHandler.isCustomTOTPRegistered(loginId,policyId,domainName,logonName);
            boolean isMSReg = json.optString("MS_AUTH", null).equals("1") && isMSAuthRegistered(loginId);
            boolean isDuoReg = json.optString("DUO_WEB",null).equals("1") && isDuoEnrollmentRegistered(loginId);
            boolean isRSAReg = json.optString("RSA",null).equals("1");
            boolean isRadiusReg = json.optString("RADIUS",null).equals("1");
            boolean isPushAuthReg = json.optString("PUSH_NOTIFICATION_AUTH",null).equals("1")&& mobileAppAuth.optString("PUSH_NOTIFICATION_AUTH",null).equals("true");
            boolean isFPAuthReg = json.optString("FINGER_PRINT_AUTH",null).equals("1") && mobileAppAuth.optString("FINGER_PRINT_AUTH",null).equals("true");
            boolean isQRAuthReg = json.optString("QR_CODE_AUTH",null).equals("1") && mobileAppAuth.optString("QR_CODE_AUTH",null).equals("true");
            boolean isTotpAuthReg = json.optString("TOTP_AUTH",null).equals("1")&& mobileAppAuth.optString("TOTP_AUTH",null).equals("true");
            boolean isSAMLIDPAuthReg = json.optString("SAML_IDP_AUTH",null).equals("1");
            boolean isADQuestionsReg = json.optString("AD_SECURITY_QUESTION", null).equals("1") && isADMFAAnswersExist(domainName, logonName, policyId);
            Criteria crit = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap", crit);
            if(!obj.isEmpty())
            {
                Row r = obj.getRow("SSPUserPropertyMap", crit);
                Integer regStatus = (Integer)r.get("REGISTRATION_STATUS");
                if(regStatus.equals(1))
                {
                    isEnrolled = "true";
                }           
            }
            else
            {
                isEnrolled = (!isSQAReg && !isAuthReg && !isYKAuthReg && !isZohoOneAuthReg && !isCustomTOTPAuthReg && !isMSReg && !isVCReg && !isRSAReg && !isDuoReg && !isRadiusReg && !isPushAuthReg && !isFPAuthReg && !isQRAuthReg && !isTotpAuthReg && !isSAMLIDPAuthReg && !isADQuestionsReg)?"false":"true";
            }        
            regData.put("isEnrolled", isEnrolled);
            regData.put("isVCReg", isVCReg);
            regData.put("isSQAReg", isSQAReg);
            regData.put("isAuthReg", isAuthReg);
            regData.put("isYKAuthReg", isYKAuthReg);
            regData.put("isMSReg", isMSReg);
            regData.put("isDuoReg", isDuoReg);
            regData.put("isRSAReg", isRSAReg);
            regData.put("isRadiusReg", isRadiusReg);
            regData.put("isPushReg", isPushAuthReg);
            regData.put("isCustomTOTPAuthReg", isCustomTOTPAuthReg);
            regData.put("isFingerprintReg", isFPAuthReg);
            regData.put("isQRReg", isQRAuthReg);
            regData.put("isTotpReg", isTotpAuthReg);
            regData.put("isSAMLIDPAuthReg", isSAMLIDPAuthReg);
            regData.put("isIdentityForced", isIdentityForced);
            regData.put("isADQuestionsReg", isADQuestionsReg);
            regData.put("isZohoOneAuthReg", isZohoOneAuthReg);
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getEnrollmentData method :: " + ex.getMessage(), ex);
        }       
        return regData;
    }
    
    /**
     * Adds authId once to the session's list of successfully enrolled auths. The list is created
     * on first use and written back to the session. sendEnrolledAcknowledgement later consumes and
     * clears it.
     */
    public static void setAuthList(HttpSession session,Long authId)
    {
        List<Long> authList = (List<Long>) session.getAttribute("authList");
        if(authList == null)
        {
            authList = new ArrayList<Long>();
        }
        if(!authList.contains(authId))
        {
            authList.add(authId);
        }
        session.setAttribute("authList",authList);
    }
    
    /**
     * Adds authId once to the session's failure list, which sendEnrollmentFailureAcknowledgment
     * consumes and clears.
     */
    public static void setAuthListFailure(HttpSession session,Long authId)
    {
        List<Long> authListFailure = (List<Long>) session.getAttribute("authListFailure");
        if(authListFailure == null)
        {
            authListFailure = new ArrayList<Long>();
        }
        if(!authListFailure.contains(authId))
        {
            authListFailure.add(authId);
        }
        session.setAttribute("authListFailure",authListFailure);
    }
    
    /**
     * Marks Duo enrollment for the user. A first enrollment inserts a row with ENROLLED_TIME and
     * returns true. An existing row gets MODIFIED_TIME only when shouldOverwriteEnrollment is set.
     * The method returns false when nothing was written or on error.
     */
    public static boolean setEnrolledforDuo(Long loginId, boolean shouldOverwriteEnrollment)
    { 
        try
        {
            Long time = System.currentTimeMillis();
            Criteria c = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPDuoAuthenticator", c);
            Row row = obj.getRow("SSPDuoAuthenticator", c);            
            if(row == null)
            {
                row = new Row("SSPDuoAuthenticator");
                row.set("ENROLLED_TIME", time);
                row.set("USER_LOGIN_ID", loginId);
                obj.addRow(row);
                CommonUtil.getPersistenceLite().update(obj);
                return true;
            }
            else if(shouldOverwriteEnrollment)
            {
                row.set("MODIFIED_TIME", time);
                obj.updateRow(row);
                CommonUtil.getPersistenceLite().update(obj);
                return true;
            }
           
        }
        catch(Exception e)
        {
           LOGGER.log(Level.SEVERE,"Exception in setEnrolledforDuo method :: "+e.getMessage(), e);
        }
        return false; 
    } 
    
    
    /**
     * Dispatches a registration check by verification id. RSA, RADIUS and SAML IdP always count as
     * registered. The mobile-app modes read the app's registration values and fall through to
     * false when that lookup throws. AD questions use the session's POLICY_ID instead of the
     * policyId argument. Unknown ids give false.
     */
    public static boolean isRegistered(HttpServletRequest request,Long loginId, Long identityId, Long policyId, String domainName, String logonName)
    {
        HttpSession session=request.getSession();
        if(identityId.equals(IdentityVerifyHandler.SQA_VERIFICATION_ID))
        {
           return isUserQExist(loginId);
        }
        else if(identityId.equals(IdentityVerifyHandler.CODE_VERIFICATION_ID))
        {
           return isVCRegistered(loginId, policyId, logonName, domainName);
        }
        else if(identityId.equals(IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID))
        {
           return isMobAuthRegistered(loginId);
        }
        else if(identityId.equals(IdentityVerifyHandler.YUBIKEY_AUTH_VERIFICATION_ID))
        {
           return isYKAuthRegistered(loginId);
        }
        else if(identityId.equals(IdentityVerifyHandler.MS_AUTH_VERIFICATION_ID))
        {
            return isMSAuthRegistered(loginId);
        }
        else if(identityId.equals(IdentityVerifyHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID))
        {
            return isCustomTOTPRegistered(loginId, policyId, domainName, logonName);
        }
        else if(identityId.equals(IdentityVerifyHandler.ZOHO_ONE_AUTH_VERIFICATION_ID))
        {
             return isZohoOneAuthRegistered(loginId, policyId, domainName, logonName);
        }
        else if(identityId.equals(IdentityVerifyHandler.DUO_VERIFICATION_ID))
        {
            return isDuoEnrollmentRegistered(loginId);
        }
        else if(identityId.equals(IdentityVerifyHandler.RSA_VERIFICATION_ID) || identityId.equals(IdentityVerifyHandler.RADIUS_VERIFICATION_ID) || identityId.equals(IdentityVerifyHandler.SAML_IDP_VERIFICATION_ID))
        {
           return true;
        }
        else if(identityId.equals(IdentityVerifyHandler.PN_VERIFICATION_ID))
        {
          try
          {
                JSONObject mobileAppAuth = MobileOneAuthHandler.getMobileAppAuthRegValues(request, loginId);
                return mobileAppAuth.optString("PUSH_NOTIFICATION_AUTH", null).equals("true");
                
          }
          catch(Exception e)
          {
                LOGGER.log(Level.SEVERE,"Exception in isRegistered method :: "+e.getMessage(),e);
          }
          
        }
        else if(identityId.equals(IdentityVerifyHandler.FINGER_PRINT_VERIFICATION_ID))
        {
            try
            {
                JSONObject mobileAppAuth = MobileOneAuthHandler.getMobileAppAuthRegValues(request, loginId);
                return mobileAppAuth.optString("FINGER_PRINT_AUTH", null).equals("true");

            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception in isRegistered method :: "+e.getMessage(),e);
            }
        }
        else if(identityId.equals(IdentityVerifyHandler.QR_CODE_VERIFICATION_ID))
        {
            try
            {
                JSONObject mobileAppAuth = MobileOneAuthHandler.getMobileAppAuthRegValues(request, loginId);
                return mobileAppAuth.optString("QR_CODE_AUTH", null).equals("true");
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception in isRegistered method :: "+e.getMessage(),e);
            }
        }
        else if(identityId.equals(IdentityVerifyHandler.TOTP_VERIFICATION_ID))
        {
            try
            {
                JSONObject mobileAppAuth = MobileOneAuthHandler.getMobileAppAuthRegValues(request, loginId);
                return mobileAppAuth.optString("TOTP_AUTH", null).equals("true");
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception in isRegistered method :: "+e.getMessage(),e);
            }
        }
        else if (identityId.equals(IdentityVerifyHandler.AD_SQA_VERIFICATION_ID))
        {
            return isADMFAAnswersExist(loginId,(Long)session.getAttribute("POLICY_ID") );
        }
        return false;
    }
	
    /**
     * Returns true when the user has any SSPMobileAuthenticator row.
     */
    public static boolean isMobAuthRegistered(Long loginId)
    {  
        Criteria criteria = new Criteria(Column.getColumn("SSPMobileAuthenticator", "LOGIN_ID"), loginId, 0);
        return DBUtil.isRowExist("SSPMobileAuthenticator", criteria);
    }
    /**
     * Resolves the user's domain and account name from the policy handler's properties for this
     * login, then delegates.
     */
    public static boolean isADMFAAnswersExist(Long loginId,Long policyId)
    {
        Hashtable hash = new Hashtable();
        hash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getProps(loginId);
        String domainName = (String)hash.get("DomainName");
        String samAccountName = (String)hash.get("SamAccountName");
        return isADMFAAnswersExist(domainName,samAccountName,policyId);
    }
    
    /**
     * Checks whether the user has answered enough AD-attribute security questions. Answers are
     * read from the user's LDAP attributes, and an attribute with a non-empty first value counts
     * as answered. Any unanswered mandatory question gives false. When the policy sets a numeric
     * random-question count, the answered total must reach it. Otherwise one answered mandatory
     * question, or every question answered, is enough.
     */
    public static boolean isADMFAAnswersExist(String domainName, String samAccountName, Long policyId)
    {
        try
        {
            ArrayList questionList = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getMFAADSecurityQuestions(policyId, null);
            if(questionList.size() < 1)
            {
                return false;
            }
            String randQueStr = AdvancedPolicyHandler.getRequiredPCValue(policyId, "AD_SECQA_RANDOM_QUES", "SSPQASettings");
            // A non-numeric or missing setting becomes -1, which turns off the count rule below.
            int ranQue = NumberUtils.isNumber(randQueStr) ? Integer.parseInt(randQueStr) : -1;
            Properties domainDetails = DomainHandler.getConfiguredValues(domainName, 1L);
            ArrayList<String> attrList = new ArrayList<String>();
            attrList.add("objectSID");
            attrList.add("samAccountName");
            // objectSID and samAccountName are always requested, and each question's attribute is
            // added only once.
            for (int i = 0; i < questionList.size(); i++)
            {
                JSONObject jObj = (JSONObject) questionList.get(i);
                String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
                if(!attrList.contains(attrLDAPName)) {
                    attrList.add(attrLDAPName);
                }
            }
            Hashtable answersMap = new Hashtable();
            try
            {
                String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName=" + StringUtil.ldapEscape(samAccountName) + "))";
                ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrList, searchString);
                // The first search result is taken as the user. An empty result or an LDAP failure
                // is caught below and leaves no answers, so every mandatory question then fails.
                Properties p = (Properties) list.get(0);
                for(String ldapName : attrList)
                {
                    if (p.get(ldapName) != null)
                    {
                        ArrayList values = (ArrayList) p.get(ldapName);
                        String answer = (String) values.get(0);
                        if(answer != null && answer != "")
                        {
                             // Attribute names are lower-cased on both sides, so the lookups match
                             // whatever case the question's attribute name uses.
                             answersMap.put(ldapName.toLowerCase(), answer);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception in isADMFAAnswersExist method :: " + e.getMessage(), e);
            }
            int noOfEnrolledMandQues = 0;
            int noOfEnrolledNonMandQues = 0;
            for (int i = 0; i < questionList.size(); i++)
            {
                JSONObject jObj = (JSONObject) questionList.get(i);
                String attrLDAPName = (String) jObj.get("ATTRIB_LDAP_NAME");
                // Worked example: question A is mandatory and answered, B and C are optional with
                // B answered, and the random count is 2. A brings the mandatory count to 1, which
                // is not 2, so the loop goes on. Afterwards the total of 2 reaches 2 and the
                // result is true. The early return fires only when mandatory answers alone reach
                // the count.
                if ((Boolean) jObj.get("IS_MANDATORY"))
                {
                    if(!answersMap.containsKey(attrLDAPName.toLowerCase()))
                    {
                         return false;
                    }
                    else if(ranQue == ++noOfEnrolledMandQues){
                        return true;
                    }
                }
                else
                {
                    if (answersMap.containsKey(attrLDAPName.toLowerCase()))
                    {
                        noOfEnrolledNonMandQues++;
                    }
                }
            }
            int noOfEnrolledQues = noOfEnrolledMandQues + noOfEnrolledNonMandQues;
            if(ranQue > 0) {
                if (noOfEnrolledQues >= ranQue) {
                    return true;
                } else {
                    return false;
                }
            }
            //when one of the mandatory questions are enrolled(or) all of the questions are enrolled
            if(noOfEnrolledMandQues > 0){
                return true;
            }
            else if(noOfEnrolledQues == questionList.size() && noOfEnrolledQues > 0){
                return true;
            }
            else{
                return false;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isADMFAAnswersExist method :: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Wraps verifyVCRegistration with a parameter table and returns its IS_VCREGISTERED result.
     */
    public static boolean isVCRegistered(Long loginId, Long policyId, String logonName, String domainName)
    {
        Boolean isReg = false;
        Hashtable vcParams = new Hashtable();
        try
        {
            vcParams.put("LOGIN_ID",loginId);
            vcParams.put("POLICY_ID",policyId);
            vcParams.put("LOGON_NAME",logonName);
            vcParams.put("DOMAIN_NAME",domainName);
            verifyVCRegistration(vcParams);
            isReg = ((Boolean) vcParams.get("IS_VCREGISTERED"));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isVCRegistered method :: " + e.getMessage(), e);
        }
        return isReg;
    }

    /**
     * Determines whether the user has a usable secondary mail or mobile for the VERIFICATION_CODE
     * module. It stores IS_VCREGISTERED and ENROLLMENT_TYPE in vcParams. Enabled channels come
     * from the policy's notification settings. Addresses may come from AD attributes or from the
     * user's stored personal data. If anything fails, vcParams is left without the result keys.
     */
    public static void verifyVCRegistration(Hashtable vcParams)
    {
        try
        {
            Long loginId = (Long)vcParams.get("LOGIN_ID");
            Long policyId = (Long)vcParams.get("POLICY_ID");
            String domainName = (String)vcParams.get("DOMAIN_NAME");
            String logonName = (String)vcParams.get("LOGON_NAME");
            boolean isReg = false;
            JSONObject json = new JSONObject();
            try
            {
                String[] notIds = {Long.toString(4L),Long.toString(5L)};
                // The two notification settings read here supply isMailEnabled and isSmsEnabled.
                // Each must be present with an ENABLED value, or the lookup throws.
                Hashtable notify = APCUtil.getPolNotVals(policyId, notIds);
                Long isMailEnabled = (Long) (Long)(((Hashtable) notify.get(4L)).get("ENABLED"));
                Long isSmsEnabled = (Long)(Long)(((Hashtable)notify.get(5L)).get("ENABLED"));
                json = APCModuleHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
                // A forced channel must be backed by a stored personal value, because an AD
                // attribute alone does not satisfy the forced part of the test below.
                boolean secMailForced = isMailEnabled.equals(1L) && ((String)json.get("FORCE_SEC_MAIL")).equals("1");
                boolean secMobForced = isSmsEnabled.equals(1L) && ((String)json.get("FORCE_SEC_MOBILE")).equals("1");
                Properties properties=new Properties();

                // AD based enrollment process
                if (isMailEnabled.equals(1L) && isSmsEnabled.equals(1L))
                {
                    properties = SecondaryAttributesHandler.getNotificationAttributes(logonName,domainName);
                }
                else if (isMailEnabled.equals(1L) || isSmsEnabled.equals(1L))
                {
                    String attributeType = isMailEnabled.equals(1L) ? "MAIL" : "MOBILE";
                    properties = SecondaryAttributesHandler.getNotificationAttributes(logonName,domainName,attributeType);
                }
                ArrayList adMobList = new ArrayList();
                ArrayList adMailList = new ArrayList();

                if (properties.get("MOBILE_NUMBERS") != null)
                {
                    adMobList = (ArrayList) properties.get("MOBILE_NUMBERS");
                }
                if (properties.get("MAIL_IDS") != null)
                {
                    adMailList = (ArrayList) properties.get("MAIL_IDS");
                }

                // DB based      
                boolean isMailReg = false;
                boolean isMobReg = false;
                String[] ele = {"EMAIL_ADDRESSES","MOBILE_NUMBERS"};
                Hashtable secMailMob = UserUtil.getUserPersonal(loginId, ele);
                isMailReg = isMailEnabled.equals(1L) && (!adMailList.isEmpty() || (secMailMob.get(ele[0]) != null && !secMailMob.get(ele[0]).equals("")))
                        && ((!secMailForced) || (secMailForced && (secMailMob.get(ele[0]) != null && !secMailMob.get(ele[0]).equals(""))));
                isMobReg = isSmsEnabled.equals(1L) && (!adMobList.isEmpty() || (secMailMob.get(ele[1]) != null && !secMailMob.get(ele[1]).equals("")))
                        && ((!secMobForced) || (secMobForced && (secMailMob.get(ele[1]) != null && !secMailMob.get(ele[1]).equals(""))));
                // Combination rule: when both channels are forced, both are needed. When one is
                // forced, that channel is needed. When none is forced, either channel is enough.
                // Example: mail is forced, mobile is not, and the user has only an AD mobile
                // number. isMobReg is then true, but isReg is false because isMailReg is false.
                isReg = (secMailForced && secMobForced) ? (isMailReg && isMobReg) : (secMailForced) ? isMailReg : (secMobForced) ? isMobReg : (isMailReg || isMobReg);
                vcParams.put("IS_VCREGISTERED",isReg);
                // This part of the mask adds 4 for mail and 8 for mobile, so both together give
                // 12. getEnrollmentType(loginId, policyId) uses the same values for these methods.
                Long enrollmentType = 0L;
                if(isReg)
                {
                    if(isMailReg)
                    {
                       enrollmentType = enrollmentType + 4L;
                    }
                    if(isMobReg)
                    {
                       enrollmentType = enrollmentType + 8L;
                    }
                }
                vcParams.put("ENROLLMENT_TYPE",enrollmentType);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception in verifyVCRegistration method :: " + ex.getMessage(), ex);
            }
        }
        catch (Exception e)
        {
           LOGGER.log(Level.SEVERE,"Exception in verifyVCRegistration method :: "+e.getMessage(),e);
        }
    }

    /**
     * Computes the enrollment mask from live registration checks instead of the stored column.
     * Each registered method adds its own power of two, so the sum equals a bitwise OR. For
     * example, security questions plus a secondary mail give 2 + 4 = 6. The mobile-app values are
     * fetched before the try block, so a failure there is not caught here.
     */
    public static Long getEnrollmentType(Long loginId, Long policyId)
    {
        Long enrollmentType = 0L;
        JSONObject mobileAppAuth = MobileOneAuthHandler.getMobileAppAuthRegValues(loginId);
        try
        {
            if(isUserQExist(loginId)) {
                enrollmentType = enrollmentType + 2L;
            }
            if(isVCSecMailRegistered(loginId)) {
                enrollmentType = enrollmentType + 4L;
            }
            if(isVCSecMobRegistered(loginId)) {
                enrollmentType = enrollmentType + 8L;
            }
            if(isMobAuthRegistered(loginId)) {
                enrollmentType = enrollmentType + 16L;
            }
            if(isYKAuthRegistered(loginId)) {
                enrollmentType = enrollmentType + 32768L;
            }
            if(isDuoEnrollmentRegistered(loginId)) {
                enrollmentType = enrollmentType + 32L;
            }
            if(mobileAppAuth.optString("PUSH_NOTIFICATION_AUTH",null).equals("true")) {
                enrollmentType = enrollmentType + 256L;
            }
            if(mobileAppAuth.optString("FINGER_PRINT_AUTH",null).equals("true")) {
                enrollmentType = enrollmentType + 512L;
            }
            if(mobileAppAuth.optString("QR_CODE_AUTH",null).equals("true")) {
                enrollmentType = enrollmentType + 1024L;
            }
            if(mobileAppAuth.optString("TOTP_AUTH",null).equals("true")) {
                enrollmentType = enrollmentType + 2048L;
            }
            if(isADMFAAnswersExist(loginId,policyId)) 
            {
                enrollmentType = enrollmentType + 8192L;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getEnrollmentType method :: " + e.getMessage(), e);
        }
        return enrollmentType;
    }
    
    /**
     * Returns true when the user's personal data holds a non-empty EMAIL_ADDRESSES value. Errors
     * give false.
     */
    public static boolean isVCSecMailRegistered(Long loginId)
    {
        boolean ret = false;
        try
        {
            Hashtable secMail = UserUtil.getUserPersonal(loginId, new String[]{"EMAIL_ADDRESSES"});
            ret = (secMail.get("EMAIL_ADDRESSES") != null && !"".equals(secMail.get("EMAIL_ADDRESSES")));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isVCSecMailRegistered method :: " + e.getMessage(), e);
        }
        return ret;
    }
    
    /**
     * Stores a mask as given. It creates a registered row when the user has none; otherwise it
     * replaces only ENROLLMENT_TYPE and leaves the times and status untouched.
     */
    public static void updateEnrollmentType(Long loginId, Long enrollmentType)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), loginId, 0);
            DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap", c);
            if (obj.isEmpty())
            {
                Row row = new Row("SSPUserPropertyMap");
                row.set("ENROLLED_TIME", System.currentTimeMillis());
                row.set("USER_LOGIN_ID", loginId);
                row.set("REGISTRATION_STATUS", new Integer(1));
                row.set("ENROLLMENT_TYPE", enrollmentType);
                obj.addRow(row);
            }
            else
            {
                Row row = obj.getFirstRow("SSPUserPropertyMap");
                row.set("ENROLLMENT_TYPE", enrollmentType);
                obj.updateRow(row);
            }
            CommonUtil.getPersistenceLite().update(obj);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in updateEnrollmentType method :: " + e.getMessage(), e);
        }
    }
         
    /**
     * A Duo row is required. When the policy has no Duo Auth API configured, the row alone counts
     * as registered. Otherwise Duo is asked, with the last argument always true because the empty
     * case returned earlier. Errors give false.
     */
    public static boolean isDuoEnrollmentRegistered(Long loginId)
    {
        boolean ret = false;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("SSPDuoAuthenticator", "USER_LOGIN_ID"), loginId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("SSPDuoAuthenticator", crit);
            if(dobj.isEmpty())
            {               
                return false;
            }
            JSONObject userDetails = ADSSPUserHandler.getLogonUserDetails(loginId);
            String logonName = userDetails.optString("LOGON_NAME",null);
            String domainName = userDetails.optString("DOMAIN_NAME",null);
            Hashtable policyHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkPermission(domainName,logonName);
            Long policyId = (Long) policyHash.get("policyId");
            if(!DUOAuthenticator.isAuthAPIConfigured(policyId)){
                return true;
            }
            return DUOAuthenticator.isDuoAuthApiEnrolled(logonName,domainName,policyId,(!dobj.isEmpty()));
        }
        catch(Exception e)
        {
           LOGGER.log(Level.SEVERE,"Exception in isDuoEnrollmentRegistered method :: "+e.getMessage(),e);
        }
        return ret;
    }
    
    /**
     * Builds the one-auth mode mask from the request and saves it. For each mode, a request
     * parameter of "1" sets its bit and any other value clears it. An absent parameter keeps the
     * bit from this token's previous enrollment. Example: a mode at position 2 sent as "1"
     * contributes 1 << 2 = 4. Without ONE_AUTH_UNIQUE_TOKEN on the request, the previous bits read
     * as 0.
     */
    public static void registerMobileOneAuth(HttpServletRequest request, Long loginId)
    {
       try
       {
           JSONArray modeProps = MobileOneAuthHandler.getOneAuthProps();
           String oneAuthUniqueToken = (String) request.getAttribute("ONE_AUTH_UNIQUE_TOKEN");
           Long prevValue = (Long) EnrollmentHandler.getPrevEnrolledValue(oneAuthUniqueToken, loginId);
           Long bitVal = 0L;
           for(int i=0; i<modeProps.length(); i++)
           {
               JSONObject mode = modeProps.getJSONObject(i);
               String modeName = mode.optString("MODE_NAME", null);
               Long modeId = mode.getLong("MODE_ID");
               Long modePos = MobileOneAuthHandler.getModePos(modeId);
               String modeVal = ((request.getParameter(modeName) != null)?((request.getParameter(modeName).equals("1"))? "1" : "0") : MobileOneAuthHandler.getBitValue(modePos, prevValue));
               if(modeVal.equals("1"))
               {
                    bitVal = bitVal | ( 1 << (int) (long)modePos );
               }
           }
           EnrollmentHandler.updateOneAuthEnrollmentStatus(request, oneAuthUniqueToken, loginId, bitVal);
       }
       catch(Exception e)
       {
            LOGGER.log(Level.SEVERE,"Exception occurred :: " + e.getMessage(), e);
       }
    }

    /**
     * Returns ENROLLED_MODES from the first row matching this token and login. It returns 0 for an
     * empty token, no row, or an error.
     */
    public static Long getPrevEnrolledValue(String uniqueToken, Long loginId)
    {
        try
        {
            if(uniqueToken != null && !uniqueToken.equals(""))
            {
                Criteria cri = new Criteria(new Column("SSPMobileOneAuthEnrollment", "USER_LOGIN_ID"), loginId, 0);
                cri = cri.and(new Criteria(new Column("SSPMobileOneAuthEnrollment", "UNIQUE_TOKEN"), uniqueToken, 0));
                DataObject dataObj = CommonUtil.getPersistence().get("SSPMobileOneAuthEnrollment", cri);
                if(!dataObj.isEmpty())
                {
                    Iterator it = dataObj.getRows("SSPMobileOneAuthEnrollment");
                    if(it.hasNext())
                     {
                        Row row = (Row) it.next();
                        return (Long) row.get("ENROLLED_MODES");
                    }
                }
            }
        }
        catch (Exception e)
        {
             LOGGER.log(Level.SEVERE,"Exception in getPrevEnrolledValue method :: "+e.getMessage(), e);
        }
        return 0l;
    }
    
    public static boolean isVCSecMobRegistered(Long loginId)
    {
        boolean ret = false;
        try
        {
            Hashtable secMob = UserUtil.getUserPersonal(loginId, new String[]{"MOBILE_NUMBERS"});
            ret = (secMob.get("MOBILE_NUMBERS") != null && !"".equals(secMob.get("MOBILE_NUMBERS")));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isVCSecMobRegistered method :: " + e.getMessage(), e);
        }
        return ret;
    }
	
    /**
     * Joins the login row to both question-answer map tables. It returns true when either table
     * has a row for the user, and false otherwise or on error.
     */
    public static Boolean isUserQExist(Long loginId)
    {
        try
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Join buildTablejoin = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPBuildInQAMap"), new String[]
            {
                "LOGIN_ID"
            }, new String[]
            {
                "USER_LOGIN_ID"
            }, 1);
            Join customTablejoin = new Join(Table.getTable("AaaLogin"), Table.getTable("SSPCustomQAMap"), new String[]
            {
                "LOGIN_ID"
            }, new String[]
            {
                "USER_LOGIN_ID"
            }, 1);
            sq.addSelectColumn(new Column(null, "*"));
            sq.addJoin(buildTablejoin);
            sq.addJoin(customTablejoin);
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
            sq.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (dataObject.size("SSPBuildInQAMap") > 0) 
            {
                return true;
            }
            else if (dataObject.size("SSPCustomQAMap") > 0) 
            {
                return true;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in isUserQExist method :: " + e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Classifies enrollment across reset and unlock only, returning "true", "partial" or "false".
     * A factor count stored as 0 is raised to 1. Both modules are always added, even with no
     * auths, and the unsupported list is the fixed UNSUPPORTED_MFA_ENROLL_METHODS. Errors print a
     * stack trace and give "false".
     */
    public static String isEnrolledForMFA(Long loginId, HttpServletRequest request)
    {
        String isEnrolled = "false";
        try {
            JSONObject requestObject = new JSONObject();
            CommonUtil.parseRequest(request, requestObject);
            MFAUtil.parseRequestForMFA(request, requestObject);
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            if (!domainDetails.isEmpty()) {
                String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                String logonName = domainDetails.getProperty("LOGIN_NAME");
                Hashtable policyHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkPermission(domainName, logonName);
                Long policyId = (Long) policyHash.get("policyId");
                JSONArray enrollmentModules = new JSONArray();
                JSONArray rpMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "RESET_PASSWORD", "PRODUCT", true);
                JSONArray uaMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "UNLOCK_ACCOUNT", "PRODUCT", true);
                JSONObject noOfFactors = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("RP_MFA_NO_OF_FACTORS").put("UA_MFA_NO_OF_FACTORS"), "SSPSecurity");
                int rpNoOfFactors = noOfFactors.optInt("RP_MFA_NO_OF_FACTORS");
                int uaNoOfFactors = noOfFactors.optInt("UA_MFA_NO_OF_FACTORS");
                enrollmentModules.put(new JSONObject().put("MODULE_ID", MFAConstants.MFAAccessModule.RESET_MODULE_ID).put("NO_OF_FACTORS", (rpNoOfFactors == 0) ? 1 : rpNoOfFactors).put("AUTH_DETAILS", rpMfaAuthDetails));
                enrollmentModules.put(new JSONObject().put("MODULE_ID", MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID).put("NO_OF_FACTORS", (uaNoOfFactors == 0) ? 1 : uaNoOfFactors).put("AUTH_DETAILS", uaMfaAuthDetails));
                requestObject.put("ENROLL_MODULES", enrollmentModules);
                requestObject.put("UNSUPPORTED_ENROLL_METHODS", Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MFA_ENROLL_METHODS));
                requestObject.put("RESPONSE_API", "/ServletAPI/accounts/selfservice");
                EnrollmentToken enrollmentToken = new EnrollmentToken(loginId, policyId, requestObject);
                isEnrolled = (enrollmentToken.isEnrolled()) ? "true" : ((enrollmentToken.isPartiallyEnrolled()) ? "partial" : "false");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isEnrolled;
    }
     
    /**
     * Only a TRUE reply counts here. A PARTIAL reply is treated as not registered, unlike in
     * updateEnrollmentType.
     */
    public static boolean isZohoOneAuthRegistered(Long loginId, Long policyId, String domainName, String loginName){
        ZohoOneAuthenticator zohoAuth = new ZohoOneAuthenticator();
        return "TRUE".equalsIgnoreCase(zohoAuth.isEnrolled(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, loginId, policyId, loginName, domainName, new JSONObject()));
    }
        
    /**
     * Only a TRUE reply counts here. A PARTIAL reply is treated as not registered.
     */
    public static boolean isCustomTOTPRegistered(Long loginId, Long policyId, String domainName, String loginName){
        CustomTOTPAuthenticator auth = new CustomTOTPAuthenticator();
        return "TRUE".equalsIgnoreCase(auth.isEnrolled(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, loginId, policyId, loginName, domainName, new JSONObject()));
    }

    /**
     * Returns true when the user has any SSPMicrosoftAuthenticator row. Errors give false.
     */
    public static boolean isMSAuthRegistered(Long loginId){
        String tableName = "SSPMicrosoftAuthenticator";
        try 
        {
            Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            DataObject dobj = CommonUtil.getPersistence().get(tableName, crit);
            if(!dobj.isEmpty()){
                return true;
            }
            return false;
        } 
        catch (Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception in isMSAuthRegistered method :: " + ex.getMessage(), ex);
            return false;
        } 
    }
    
    /**
     * Returns true when the user has any SSPYubikeyAuthenticator row. Errors give false.
     */
    public static boolean isYKAuthRegistered(Long loginId)
    {
        String tableName = "SSPYubikeyAuthenticator";
        try 
        {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            return DBUtil.isRowExist(tableName, criteria) ? true : false;
        } 
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in isYKAuthRegistered method :: " + ex.getMessage(), ex);
        }
        return false;
    }
    
    /**
     * Form with no request; the policy is then resolved from the permission check.
     */
    public static String isEnrolled(Long loginId) {
        return isEnrolled(loginId, (HttpServletRequest) null);
    }
    
    /**
     * Returns "true" or "false" from the product enrollment token. The policy comes from the
     * request's session when set there, and otherwise from the permission check. With a request,
     * its parameters are parsed into requestObject and SKIP_NATIVE_CHECK is set. Native-app
     * requests then replace the answer with isEnrolledForMFANative, which may also return
     * "partial". Errors give "false".
     */
    public static String isEnrolled(Long loginId,HttpServletRequest request) 
    {
        String isEnrolled = "false";
        try 
        {
            Long policyId = null;
            Properties domainDetails = com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler.getLoginUserDetails(loginId);
            if (!domainDetails.isEmpty()) 
            {
                String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                String logonName = domainDetails.getProperty("LOGIN_NAME");
                if(request != null)
                {
                    HttpSession session = request.getSession(); 
                    policyId = (Long) session.getAttribute("POLICY_ID");
                }
                if(policyId == null)
                {
                    Hashtable policyHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkPermission(domainName, logonName);
                    policyId = (Long) policyHash.get("policyId");
                }
                JSONObject requestObject = new JSONObject();
                if (request != null)
                {
                    CommonUtil.parseRequest(request, requestObject);
                    MFAUtil.parseRequestForMFA(request, requestObject);
                    requestObject.put("SKIP_NATIVE_CHECK", true);
                }
                EnrollmentToken productEnrollmentToken = getProductEnrollmentToken(loginId, policyId, requestObject);
                isEnrolled = String.valueOf(productEnrollmentToken.isEnrolled());
                if (request != null && requestObject.optBoolean("IS_NATIVE_APP"))
                {
                    isEnrolled = isEnrolledForMFANative(loginId, request);
                }
            }
        } 
        catch (Exception ex) 
        {
            LOGGER.log(Level.SEVERE,"Exception in isEnrolled method :: "+ ex.getMessage() ,ex);
        }
        return isEnrolled;
    }

    /**
     * Native-app enrollment check over every module the app can face, VPN included through its
     * identity details. Reset and unlock are always added. The others need configured auths and
     * the same license and SSL gates as getProductEnrollmentModule. Besides returning the status
     * string, it sets NATIVE_MFA_ENROLL_STATUS on the request.
     */
    public static String isEnrolledForMFANative(Long loginId, HttpServletRequest request)
    {
        String isEnrolled = "false";
        try
        {
            JSONObject requestObject = new JSONObject();
            CommonUtil.parseRequest(request, requestObject);
            MFAUtil.parseRequest(request, requestObject);
            Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
            if (!domainDetails.isEmpty())
            {
                String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
                String logonName = domainDetails.getProperty("LOGIN_NAME");
                Hashtable policyHash = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkPermission(domainName, logonName);
                Long policyId = (Long) policyHash.get("policyId");
                JSONArray columns = new JSONArray();
                columns.put("RP_MFA_NO_OF_FACTORS").put("UA_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("SYSTEM_MFA_NO_OF_FACTORS").put("VPN_MFA_NO_OF_FACTORS").put("OWA_MFA_NO_OF_FACTORS");
                JSONObject authenticationFactors = MFAUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
                JSONArray enrollmentModules = new JSONArray();
                JSONArray rpMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "RESET_PASSWORD", "PRODUCT", true);
                JSONArray uaMfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "UNLOCK_ACCOUNT", "PRODUCT", true);
                JSONArray tfaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "PRODUCT", true);
                JSONArray owaAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "OWA", true);
                JSONArray vpnAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "VPN", true);
                JSONArray onlineMachineMFAAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGON", "MACHINE", true);
                JSONArray offlineMachineMFAAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "OFFLINE_LOGIN", "MACHINE", true);
                JSONArray cloudAppsMFAAuthDetails = MFAConfigurationHandler.getIdentityDetails(policyId, requestObject, true, "LOGIN", "SSO_APPLICATIONS", true);
                LicenseManager licenseMgr = LicenseManager.getInstance();
                boolean isMFAModLicensed = licenseMgr.isModuleLicensed("ENDPOINT_MFA");
                boolean isSSOAppsModuleLicensed = (licenseMgr.getLicenseProductVersion(null) >= 6.0) ? isMFAModLicensed : licenseMgr.isModuleLicensed("CLOUD_APPS_MFA");
                enrollmentModules.put(new JSONObject().put("MODULE_ID", MFAConstants.MFAAccessModule.RESET_MODULE_ID).put("NO_OF_FACTORS", authenticationFactors.optInt("RP_MFA_NO_OF_FACTORS", 1)).put("AUTH_DETAILS", rpMfaAuthDetails));
                enrollmentModules.put(new JSONObject().put("MODULE_ID", MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID).put("NO_OF_FACTORS", authenticationFactors.optInt("UA_MFA_NO_OF_FACTORS", 1)).put("AUTH_DETAILS", uaMfaAuthDetails));
                if (tfaAuthDetails.length() > 0)
                {
                    enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", tfaAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("PRODUCT_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID));
                }
                if (cloudAppsMFAAuthDetails.length() > 0 && isSSOAppsModuleLicensed)
                {
                    enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", cloudAppsMFAAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("SSO_APPS_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID));
                }
                if (ADSSPPersUtil.isSSLEnabled() && isMFAModLicensed)
                {
                    if (onlineMachineMFAAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_LOGON_MFA))
                    {
                        enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", onlineMachineMFAAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID));
                    }
                    if (offlineMachineMFAAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA))
                    {
                        int offlineMFANoOfFactor = Integer.parseInt(MFAUtil.getRequiredPCValue(policyId, "NO_OF_FACTORS", "SSPOfflineMFASettings"));
                        enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", offlineMachineMFAAuthDetails).put("NO_OF_FACTORS", offlineMFANoOfFactor).put("MODULE_ID", MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID));
                    }
                    if (owaAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA))
                    {
                        enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", owaAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("OWA_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID));
                    }
                    if (vpnAuthDetails.length() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA))
                    {
                        enrollmentModules.put(new JSONObject().put("AUTH_DETAILS", vpnAuthDetails).put("NO_OF_FACTORS", authenticationFactors.optInt("VPN_MFA_NO_OF_FACTORS", 1)).put("MODULE_ID", MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID));
                    }
                }
                requestObject.put("ENROLL_MODULES", enrollmentModules);
                JSONArray UNSUPPORTED_ENROLL_METHODS = new JSONArray();
                UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID);
                // The unsupported list is built here for the native app: AD questions always, FIDO
                // for every native request, and further auths when MobileUtil reports missing
                // feature support.
                if(requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject, new Long(161L),new Long(157L)))
                {
                    UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID);
                }
                if(requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject, new Long(161L),new Long(156L)))
                {
                    UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                }
                if (requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject, new Long(163L), new Long(158L)) && TOTPUtil.isHardwareToken(policyId)){
                    UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                }
                if(requestObject.optBoolean("IS_NATIVE_APP"))
                {
                    UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID);
                }
                if(requestObject.optBoolean("IS_NATIVE_APP") && !MobileUtil.isThisFeatureSupported(requestObject, new Long(145L),new Long(141L)))
                {
                    UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID);
                    UNSUPPORTED_ENROLL_METHODS.put(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
                }
                requestObject.put("UNSUPPORTED_ENROLL_METHODS", UNSUPPORTED_ENROLL_METHODS);
                requestObject.put("RESPONSE_API", "/ServletAPI/accounts/selfservice");
                EnrollmentToken enrollmentToken = new EnrollmentToken(loginId, policyId, requestObject);
                // The user counts as "true" whenever no enrollable auths remain, even if the token
                // is not enrolled. Otherwise "partial" or "false" follows the token.
                isEnrolled = (!(enrollmentToken.isEnrolled()) && (enrollmentToken.containsEnrollableAuths())) ? ((enrollmentToken.isPartiallyEnrolled()) ? "partial" : "false") : "true";
                String isEnrolledForMFAPartial = (isEnrolled.equalsIgnoreCase("partial")) ? ((!enrollmentToken.containsEnrollableAuths())? "true" :"false") :"false" ;
                String isEnrolledForMFAFalse = (isEnrolled.equalsIgnoreCase("false")) ? ((!enrollmentToken.containsEnrollableAuths()) ? "true" :"false") :"false" ;
                request.setAttribute("NATIVE_MFA_ENROLL_STATUS",(isEnrolled.equalsIgnoreCase("true") || isEnrolledForMFAPartial.equalsIgnoreCase("true") || isEnrolledForMFAFalse.equalsIgnoreCase("true") ));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return isEnrolled;
    }
    
    /**
     * Runs the sync job on a new plain thread and returns at once. A null job is ignored, and
     * errors while starting the thread are logged.
     */
    public static void startEnrollmentSyncThread(EnrollmentSyncUpdate enrollmentSyncUpdate)
    {
        try
        { 
            if(enrollmentSyncUpdate != null)
            {
                Thread thread = new Thread(enrollmentSyncUpdate);
                thread.start();
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception in startEnrollmentSyncThread method :: " + e.getMessage(), e);
        }
    }
    
    
    /**
     * Returns the distinct CONFIG_ID values of the given table by grouping on that column. The
     * table name is used as given and must have a CONFIG_ID column. On failure, the result is null
     * if the error came before the set was created, or a partial set otherwise. The connection and
     * data set are closed in every case.
     */
    public static Set<Long> getAllConfigId(String sspAuthConfigTableName)
    {
    	Connection connection = null;
    	DataSet dataSet = null;
		Set<Long> confidIdSet = null;
    	try
    	{
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(sspAuthConfigTableName));
        	sq.addSelectColumn(Column.getColumn(sspAuthConfigTableName, "CONFIG_ID"));
        	sq.addGroupByColumn(Column.getColumn(sspAuthConfigTableName, "CONFIG_ID"));
        	RelationalAPI relationalAPI = RelationalAPI.getInstance();
        	connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            confidIdSet = new HashSet<Long>();
            while(dataSet.next()) {
            	confidIdSet.add(dataSet.getAsLong("CONFIG_ID"));
            }
    	}
    	catch(Exception exception)
    	{
    		LOGGER.log(Level.WARNING, "Exception in getAllConfigId() ::: " + exception.getMessage(),exception);
    	}
    	finally
    	{
    		DBUtil.closeQuietly(connection, dataSet);
    	}
		return confidIdSet;
    }
}
