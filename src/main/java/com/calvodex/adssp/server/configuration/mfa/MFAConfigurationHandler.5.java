package com.calvodex.adssp.server.configuration.mfa;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.RSAAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAConfigurationHandler
    {

    private static Logger logger = Logger.getLogger(MFAConfigurationHandler.class.getName());
   public static void updateParams(JSONObject requestObject,JSONObject responseObject) throws Exception
    {
        try
        {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
            // Without a policy id the request is ignored and no status is returned.
            if(!requestObject.has("policyId"))
            {
                return;
            }
            Long policyId = requestObject.getLong("policyId");
            Long verificationId = requestObject.getLong("AUTHENTICATOR_ID");
            if(!PolicyHandler.isPolicyPresent(policyId))
            {
                // RELOAD asks the client to refresh, since the policy it is editing no longer
                // exists.
                responseObject.put("eSTATUS", rb.getString("adssp.common.text.unexpected_error"));
                responseObject.put("RELOAD", true);
                return;
            }
            // Only ids 1 to 20 are accepted; anything else returns without any status, which also
            // keeps the == comparisons on Long below valid, since Long.valueOf caches small
            // values.
            if(verificationId<=0 || verificationId>20) 
            {
                return;
            }
            // RSA configuration writes files, so on a cluster that forbids file updates it is
            // refused before anything is stored.
            if(RSA_VERIFICATION_ID == verificationId && ClusterUtil.isClusteringEnabled() && !ClusterUtil.isFileUpdateAllowed())
            {
                responseObject.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
                return;
            }

            // This runs before the authenticator validates the request, so it takes effect even
            // when setConfiguration rejects it.
            addIdentityDetail(policyId, verificationId);
            JSONObject authenticatorDetail = getAuthenticatorDetails().getJSONObject(Long.toString(verificationId));
            // The class named in the authenticator details needs a public no-argument constructor;
            // a missing entry or class throws, and the catch below returns the exception message
            // as eSTATUS.
            MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class.forName(authenticatorDetail.optString("AUTHENTICATOR_CLASS", null)).getConstructor().newInstance();
            if(!mfaObject.setConfiguration(policyId,requestObject,responseObject))
            {
                // eSTATUS is set only when the authenticator supplied a messageType; otherwise the
                // response carries no status.
                if(responseObject.has("messageType"))
                {
                    responseObject.put("eSTATUS", responseObject.optString("statusMessage", "adssp.common.text.failure"));
                }
                return;
            }
            // A request without IS_ENABLED is treated as enabling the mode.
            boolean isVerificationEnabled = !requestObject.has("IS_ENABLED") || requestObject.optBoolean("IS_ENABLED");
            JSONArray enabledModes = isAuthEnabled(policyId,verificationId);
            // Disabling is refused while isAuthEnabled reports modes that depend on this one, so
            // the stored flag stays untouched.
            if(!isVerificationEnabled && enabledModes != null)
            {
                String errorStatus = rb.getString("adssp.config.selfservice.identity_ver.status.cannot_disable_one_mode") + " ";
                int  noOfEnabledModes = enabledModes.length();
                if(noOfEnabledModes > 1)
                {
                    for(int i=0;i<noOfEnabledModes-1;i++)
                    {
                        // The joined list for keys A, B, C reads "A, B and C."; for two keys "A
                        // and B."; an empty array leaves only the base text and a trailing space.
                        errorStatus += rb.getString(enabledModes.getString(i)) + ( (i<noOfEnabledModes-2 ) ? ", " : " and "+rb.getString(enabledModes.getString(i+1))+".");
                    }
                }
                else if(noOfEnabledModes == 1)
                {
                    errorStatus += rb.getString(enabledModes.getString(0)) +".";
                }
                responseObject.put("eSTATUS", errorStatus);
                return;
            }
            updateIdentityDetail(policyId, verificationId, "SSPEnrollmentSettings", isVerificationEnabled);
            JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
            // The custom TOTP entry gets a fixed heading key before the display name is resolved
            // below.
            authenticatorDetails.getJSONObject(Long.toString(CUSTOM_TOTP_AUTH_VERIFICATION_ID)).put("AUTHENTICATOR_DISPLAY_NAME", "adssp.domain.enrollment.custom_totp_auth.heading");
            String authFactorName = rb.getString(authenticatorDetails.getJSONObject(verificationId.toString()).optString("AUTHENTICATOR_DISPLAY_NAME", null));
            String statusString = rb.getString("adssp.common.text.configured");
            Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
            String statusMessage;
            // These modes report enabled or disabled and add the association hint only when
            // enabling; other modes always report configured plus the hint.
            if (Arrays.asList(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, MFAConfigurationHandler.RSA_VERIFICATION_ID, MFAConfigurationHandler.PN_VERIFICATION_ID, MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID, MFAConfigurationHandler.TOTP_VERIFICATION_ID, MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID).contains(verificationId)) {
                statusString = isVerificationEnabled ? rb.getString("ads.common.text.enabled") : rb.getString("adssp.admin.common.text.disabled");
                statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString) + (isVerificationEnabled ? (isLocalUserPolicy ? " " + rb.getString("adssp.configuration.selfservice.mfa.local_user_mfa.identity_ver.status.success_update.associate_auth") : " " + rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth")) : "");

                // RSA with integration type 1 pushes its per-configuration files to the other
                // nodes, using the config id linked to this policy.
                if (verificationId == MFAConfigurationHandler.RSA_VERIFICATION_ID && 1 == requestObject.optInt("INTEGRATION_TYPE")) {
                    Criteria criteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), MFAConfigurationHandler.RSA_VERIFICATION_ID, 0));
                    Long configuredId = (Long) DBUtil.getColumnValue("SSPAuthConfigVsPolicies", "CONFIG_ID", criteria);
                    MFAConfigurationHandler.updateSDConfInCluster(configuredId);
                }
            } else
            {
                statusMessage = MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"), authFactorName, statusString) + " " + ((isLocalUserPolicy) ? (rb.getString("adssp.configuration.selfservice.mfa.local_user_mfa.identity_ver.status.success_update.associate_auth")) : (rb.getString("adssp.config.selfservice.identity_ver.status.success_update.associate_auth")));
            }
            responseObject.put("sSTATUS", statusMessage);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: updateParams : Exception - ",e);
            responseObject.put("eSTATUS", e.getMessage());
        }
    }

    /**
     * These ids are the AUTHENTICATOR_ID values in SSPEnrollmentSettings and, as strings, the keys
     * of getAuthenticatorDetails.
     */
    public static final Long SQA_VERIFICATION_ID = 1L;

    public static final Long MAIL_VERIFICATION_ID = 2L;

    public static final Long AUTHENTICATOR_VERIFICATION_ID = 3L;

    public static final Long RSA_VERIFICATION_ID = 5L;

    public static final Long RADIUS_VERIFICATION_ID = 6L;

    public static final Long PN_VERIFICATION_ID = 7L;

    public static final Long FINGER_PRINT_VERIFICATION_ID = 8L;

    public static final Long TOTP_VERIFICATION_ID = 10L;

public static void updateSDConfInCluster(Long configId){
        // When the shared sdconf.rec file does not exist, the FileNotFoundException is logged and
        // nothing is sent to the cluster.
        try (FileInputStream inputStream = new FileInputStream(System.getProperty("server.dir") + File.separator + "bin" + File.separator + "sdconf.rec")){
            if(ClusterUtil.isClusteringEnabledAndActive())
            {
                // The lock serialises sdconf distribution across nodes; the finally block releases
                // it under the same clustering check.
                ClusterManager.getInstance().lock("UPDATE_SDCONF");
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                HashMap<String, Object> data = ClusterUtil.constructData("UPDATE_FILES");
                HashMap<String, byte[]> files = new HashMap<>();
                byte[] rsaAPIPropsBytes = FileUtil.getFileContentAsBytes(RSAAuthenticator.RSA_SDK_PROPS_PATH_PREFIX+ configId + ".properties", FileUtil.WHITE_LISTED_FILE_PATHS.RSA_SDK);
                byte[] sdConfBytes = FileUtil.getFileContentAsBytes(RSAAuthenticator.RSA_SDCONF_PATH_PREFIX + configId + ".rec", FileUtil.WHITE_LISTED_FILE_PATHS.RSA_SDK);
                // Files are keyed by their full path so receiving nodes can write them to the same
                // location.
                files.put(RSAAuthenticator.RSA_SDK_PROPS_PATH_PREFIX+ configId + ".properties", rsaAPIPropsBytes);
                files.put(RSAAuthenticator.RSA_SDCONF_PATH_PREFIX + configId + ".rec", sdConfBytes);
                data.put("FILES", files);
                ClusterManager.getInstance().sendMessage(data, (List) null, -1L);
            }
                } catch (FileNotFoundException e) {
                    logger.log(Level.INFO,"sdconf dont exists, hence not copying");
                } catch (Exception e) {
            logger.log(Level.INFO,"Error copying sdconf file to cluster",e);
        }
        finally
            {
            if(ClusterUtil.isClusteringEnabledAndActive())
            {
              ClusterManager.getInstance().unlock("UPDATE_SDCONF");
            }
            }
    }

    public static final Long QR_CODE_VERIFICATION_ID = 9L;

    public static final Long SAML_IDP_VERIFICATION_ID = 11L;
    public static final Long AD_SQA_VERIFICATION_ID = 12L;

    public static Hashtable<String, List<Long>> getConfiguredAuthDetails(Long policyId) 
    {
        Hashtable<String, List<Long>> configurationDetails = new Hashtable<>();
        List<Long> enabledVerifications = new ArrayList<>();
        List<Long> mandatoryVerifications = new ArrayList<>();
        // This call sits outside the try, so its exceptions reach the caller.
        Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);
        try 
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPEnrollmentSettings"));
            Criteria cri = new Criteria(Column.getColumn("SSPEnrollmentSettings", "POLICY_ID"), policyId, 0);
            List<SortColumn> sortColumn = new ArrayList<>();
            // Mandatory rows come first, then ascending priority, and both returned lists keep
            // that order.
            sortColumn.add(new SortColumn("SSPEnrollmentSettings", "IS_MANDATORY", false));
            sortColumn.add(new SortColumn("SSPEnrollmentSettings", "PRIORITY", true));
            selectQuery.setCriteria(cri);
            selectQuery.addSortColumns(sortColumn);
            selectQuery.addSelectColumn(Column.getColumn("SSPEnrollmentSettings", "*"));
            DataObject dataObj = DBUtil.getPersistence().get(selectQuery);
            if(!dataObj.isEmpty()) 
            {
                Iterator it = dataObj.getRows("SSPEnrollmentSettings");
                while(it.hasNext()) 
                {
                    Row r = (Row) it.next();
                    Long verificationId = (Long) r.get("AUTHENTICATOR_ID");
                    boolean isEnabled = (boolean) r.get("IS_ENABLED");
                    // Mail and SMS count as enabled only while their delivery channel is
                    // configured, whatever the stored flag says; SQA always counts as enabled.
                    if(verificationId.equals(MAIL_VERIFICATION_ID)) {
                        isEnabled = MailHandler.isMailConfigured();
                    }
                    else if(verificationId.equals(SMS_VERIFICATION_ID)) {
                        isEnabled = SMSHandler.isSMSConfigured();
                    }
                    else if (verificationId.equals(SQA_VERIFICATION_ID)) {
                        isEnabled = true;
                    }
                    if (isEnabled) {
                        enabledVerifications.add(verificationId);
                        // RADIUS, RSA, SAML IdP, AD SQA, Azure NPS, and custom TOTP with hardware
                        // tokens can be enabled but are never reported as mandatory.
                        if (!verificationId.equals(RADIUS_VERIFICATION_ID) && !verificationId.equals(RSA_VERIFICATION_ID) && !verificationId.equals(SAML_IDP_VERIFICATION_ID) && !verificationId.equals(AD_SQA_VERIFICATION_ID) && !verificationId.equals(AZURE_NPS_MFA_VERIFICATION_ID) && (!verificationId.equals(CUSTOM_TOTP_AUTH_VERIFICATION_ID) || !isHardwareToken) && (boolean) r.get("IS_MANDATORY")) {
                            mandatoryVerifications.add(verificationId);
                        }
                    }
                }
            }
            configurationDetails.put("ENABLED_AUTHS", enabledVerifications);
            configurationDetails.put("MANDATORY_AUTHS", mandatoryVerifications);
        }
        catch(Exception e) 
        {
            // Both keys are added only after the loop, so on any failure the table comes back
            // empty and lookups of either key give null.
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: getConfiguredAuthDetails : Exception - ",e);
        }
        return configurationDetails;
    }

    public static final Long SMS_VERIFICATION_ID = 13L;

    public static final Long MS_AUTH_VERIFICATION_ID = 14L;

    public static final Long ZOHO_ONE_AUTH_VERIFICATION_ID = 16L;

    public static final Long SMART_CARD_VERIFICATION_ID = 17L;

    public static boolean isConfigured(Long... authId) 
    {
        try 
        {
            // The match covers every policy: true if any listed authenticator is enabled anywhere,
            // and false on any database error.
            Criteria criteria = new Criteria(Column.getColumn("SSPEnrollmentSettings", "AUTHENTICATOR_ID"), authId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPEnrollmentSettings","IS_ENABLED"), true, 0));
            return !(CommonUtil.getPersistence().get("SSPEnrollmentSettings", criteria).isEmpty());
        }
        catch(Exception e) 
        {
            logger.log(Level.SEVERE, "MFAConfigurationHandler :: isConfigured : Exception - ",e);
            return false;
        }
    }

    public static final Long CUSTOM_TOTP_AUTH_VERIFICATION_ID = 18L;

    public static final Long AZURE_NPS_MFA_VERIFICATION_ID = 19L;
}
