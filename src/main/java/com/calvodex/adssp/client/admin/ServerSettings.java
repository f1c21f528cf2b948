/*
 * Serves the administrator's server settings screens: each public handler reads request parameters
 * or stored configuration, calls a settings handler for mail, notifications, SMS, secondary mail
 * and mobile attributes, the sync-agent access key or privacy options, and writes a JSON reply.
 * Handlers that change or test something return a status object whose sSTATUS or eSTATUS holds a
 * resource-bundle key, localized text or provider message. Secrets that the browser sends
 * client-encrypted are turned back into plain text here before being handed on. SMS saving and SMS
 * testing both run request data through constructSMSSettings, and the instance test handler
 * delegates the actual send to the static sendTestSMS. Callers reach the class through a lazily
 * created singleton.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.agent.passwordmanager.PMHandler;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.admin.SecondaryAttributesHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.backup.ADSSPBackupPasswordProvider;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mail.MailServerHandler;
import com.calvodex.adssp.server.metrack.METrackHandler;
import com.calvodex.adssp.server.reports.export.ExportPasswordProvider;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.sms.SMSHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSettings extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(ServerSettings.class.getName());
    private volatile static ServerSettings instance = null;
    /**
     * Provider type compared, ignoring case, in the instance sendTestSMS to decide whether a
     * failed send's status message is passed to the client unchanged instead of being translated
     * through SMSHandler.getServerResponse.
     */
    public static final String PROVIDER_SMTP = "SMTP";

    /**
     * Double-checked locking: the unsynchronized first test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads that both saw null from each
     * creating one. The field is volatile so a thread that reads it without the lock sees a fully
     * constructed object.
     */
    public static ServerSettings getInstance() {
        if (instance == null) {
            synchronized (ServerSettings.class) {
                if (instance == null) {
                    instance = new ServerSettings();
                }
            }
        }
        return instance;
    }

    private ServerSettings(){}

    /**
     * Wraps the stored mail server settings under MAIL_SETTINGS. On failure the exception is only
     * logged.
     */
    public void getMailSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        try {
            JSONObject mailSettings = MailServerHandler.getMailSettings();
            JSONObject serverSettings = new JSONObject();
            serverSettings.put("MAIL_SETTINGS",mailSettings);
            CommonUtil.setResponseJSON(response,serverSettings.toString());
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in getMailSettings method :: "+e.getMessage(),e);
        }
    }

    /**
     * Same pattern as getMailSettings, with the stored notification settings placed under
     * NOTIFICATION_SETTINGS.
     */
    public void getNotificationSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        try {
            JSONObject notificationSettings = MailServerHandler.getNotificationSettings();
            JSONObject serverSettings = new JSONObject();
            serverSettings.put("NOTIFICATION_SETTINGS",notificationSettings);
            CommonUtil.setResponseJSON(response,serverSettings.toString());
        }catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception in getNotificationSettings method :: "+e.getMessage(),e);
        }
    }

    /**
     * Sends a test mail with the settings MailHandler currently holds, not with anything from the
     * request. The request supplies only the locale for the mail and for the reply text.
     */
    public void sendTestMail(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        try
        {
            JSONObject mailSettings = MailHandler.getMailSettings();
            MailServerHandler.sendTestMail(rb.getLocale(),mailSettings);
            status.put("sSTATUS",rb.getString("adssp.admin.server_settings.test_mail_sent_success"));
        }
        catch(Exception e) // User Visible
        {
            // The failure path expects the exception message to be JSON text carrying responseMsg
            // and, optionally, isTroubleShooingExists and troubleShootingsSteps. That JSON is
            // parsed here and copied into the reply.
            JSONObject responseJSON = new JSONObject(e.getMessage());
            status.put("eSTATUS", responseJSON.optString("responseMsg",null));
            // Troubleshooting fields are added only when the flag is present and equals "true"
            // ignoring case. The action and text go out as one-element arrays, and the steps go
            // out as the string form of whatever value was sent.
            if(responseJSON.has("isTroubleShooingExists") && responseJSON.optString("isTroubleShooingExists",null).equalsIgnoreCase("true")){
                status.put("TROUBLESHOOT_ACTION",new JSONArray().put("serverSettings"));
                status.put("TROUBLESHOOT_TEXT",new JSONArray().put(rb.getString("adssp.common.text.troubleshoot")));
                status.put("TROUBLESHOOT_STEPS",responseJSON.get("troubleShootingsSteps").toString());
            }
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }

    /**
     * Replaces client-encrypted secrets in place with plain text. With IS_MODERN_SMTP_AUTH true,
     * CLIENT_KEY and SECRET_KEY are looked up in CREDENTIAL.CREDENTIAL_JSON, and both nested
     * objects must then exist. Otherwise only the top-level PASSWORD is handled. A key that is
     * absent is skipped, so an update that does not resend a secret passes through unchanged.
     */
    private void decryptClientEncryptedMailSettingsKeys(JSONObject mailSettings) throws Exception {
        boolean isModernAuth = mailSettings.optBoolean("IS_MODERN_SMTP_AUTH", false);
        String[] keysToDecrypt = isModernAuth ? new String[]{"CLIENT_KEY", "SECRET_KEY"} : new String[]{"PASSWORD"};
        JSONObject targetObject = isModernAuth ? mailSettings.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON") : mailSettings;

        for (String key : keysToDecrypt) {
            if (targetObject.has(key)) {
                String encryptedKey = targetObject.getString(key);
                String decryptedKey = ClientEncryptionHandler.getPlainText(encryptedKey, false);
                targetObject.put(key, decryptedKey);
            }
        }
    }

    /**
     * Parses the NOTIFICATION_SETTINGS parameter as JSON and saves it. Any failure, including a
     * missing or malformed parameter, yields the generic unexpected-error text in eSTATUS.
     */
    public void setNotificationSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        try
        {
            JSONObject notificationSettings = new JSONObject(request.getParameter("NOTIFICATION_SETTINGS"));
            MailServerHandler.setNotificationSettings(notificationSettings);
            status.put("sSTATUS",rb.getString("adssp.admin.notification_settings.saved_stgs_success"));
        }catch(Exception e)
        {
            status.put("eSTATUS",rb.getString("ads.common.text.unexpected_error"));
            LOGGER.log(Level.SEVERE,"Exception in setNotifcationSettings",e);
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }
    /**
     * Saves the mail server settings posted as SERVER_SETTINGS, which must hold both
     * CONFIGURATION_SETTINGS and AUTHENTICATION_SETTINGS objects.
     */
    public void setMailSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        try
        {
            JSONObject serverSettings = new JSONObject(request.getParameter("SERVER_SETTINGS"));
            JSONObject configurationSettings = serverSettings.getJSONObject("CONFIGURATION_SETTINGS");
            JSONObject authenticationSettings = serverSettings.getJSONObject("AUTHENTICATION_SETTINGS");
            // The two sections are combined into one flat settings object, because the decryption
            // step and MailServerHandler.setMailSettings work on a single object.
            JSONObject mailSettings = JSONUtil.shallowMerge(configurationSettings,authenticationSettings);
            // Decryption comes before saving so the handler receives plain-text credentials rather
            // than the browser's encrypted form.
            decryptClientEncryptedMailSettingsKeys(mailSettings);
            MailServerHandler.setMailSettings(rb.getLocale(),mailSettings);
            // Runs only after the save succeeded, so the open SMTP connection is closed only when
            // the settings have actually changed.
            SendMailAPI.getInstance().stopSMTPConnection();
            status.put("sSTATUS",rb.getString("adssp.admin.server_settings.saved_stgs_success"));
            // The configured flag is written last. It is set only when the save and the connection
            // stop both completed without throwing.
            ADSSPPersUtil.updateSyMParameter("IS_SMTP_SERVER_CONFIGURED", "true");
        }
        catch(Exception e) // User Visible
        {
            // Errors use the same JSON message shape and troubleshooting handling as sendTestMail.
            JSONObject responseJSON = new JSONObject(e.getMessage());
            status.put("eSTATUS", responseJSON.optString("responseMsg",null));
            if(responseJSON.has("isTroubleShooingExists") && responseJSON.optString("isTroubleShooingExists",null).equalsIgnoreCase("true")){
                status.put("TROUBLESHOOT_ACTION",new JSONArray().put("serverSettings"));
                status.put("TROUBLESHOOT_TEXT",new JSONArray().put(rb.getString("adssp.common.text.troubleshoot")));
                status.put("TROUBLESHOOT_STEPS",responseJSON.get("troubleShootingsSteps").toString());
            }
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }
    /**
     * Returns the stored SMS settings with secrets removed for two provider cases before they
     * reach the browser.
     */
    public void getSMSSettings(HttpServletRequest request,HttpServletResponse response) throws Exception{

        try{
            JSONObject smsSettings = SMSHandler.getSMSSettings();
            // isNull is true both for a missing key and for a JSON null, so selectedProvider is
            // non-null inside this block.
            if (!smsSettings.isNull("SELECTED_PROVIDER"))
            {
                String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);
                // For this provider the whole API_SETTINGS is replaced by an empty object, so none
                // of its stored API values is sent out.
                if(selectedProvider.equalsIgnoreCase("Clickatell")){
                    JSONObject apiSettings = new JSONObject();
                    smsSettings.put("API_SETTINGS", apiSettings);
                }else if(selectedProvider.equalsIgnoreCase("custom")){
                    //Keep stored passwords out of the response
                    JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                    // ACCESS_PARAM is stored as JSON text, so it is parsed, the two password
                    // entries are removed, and the result is written back as text to keep the
                    // shape the browser expects.
                    JSONObject accessParams=new JSONObject(apiSettings.get("ACCESS_PARAM").toString());
                    accessParams.remove("CUSTOM_MAIL_PASSWORD");
                    accessParams.remove("SMPP_PASSWORD");
                    apiSettings.put("ACCESS_PARAM", accessParams.toString());
                }
            }
            CommonUtil.setResponseJSON(response, smsSettings.toString());
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception in getSMSSettings method :: "+e.getMessage(),e);
        }
    }

    /**
     * Prepares OAuth mail settings for a later step. The merged and decrypted settings are parsed,
     * kept in the cache, and addressed by a random UUID returned to the browser.
     */
    public void storeMailSettingsInCache(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        try
        {
            JSONObject serverSettings = new JSONObject(request.getParameter("SERVER_SETTINGS"));
            JSONObject configurationSettings = serverSettings.getJSONObject("CONFIGURATION_SETTINGS");
            JSONObject authenticationSettings = serverSettings.getJSONObject("AUTHENTICATION_SETTINGS");
            JSONObject mailSettings = JSONUtil.shallowMerge(configurationSettings,authenticationSettings);
            decryptClientEncryptedMailSettingsKeys(mailSettings);
            // The two sections are replaced in serverSettings by the merged MAIL_SETTINGS. The
            // rest of the original request then travels with the cached entry as QUERY_PARAMS.
            serverSettings.remove("CONFIGURATION_SETTINGS");
            serverSettings.remove("AUTHENTICATION_SETTINGS");
            serverSettings.put("MAIL_SETTINGS",mailSettings);
            JSONObject parsedMailSettings = MailHandler.parseRequest(mailSettings,request);
            JSONObject credentialJson =parsedMailSettings.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON");
            // optString with a null default returns null for a missing key or a JSON null, so
            // caching happens only when both the client key and the secret key are present after
            // parsing.
            if(credentialJson.optString("CLIENT_KEY",null)!=null && credentialJson.optString("SECRET_KEY",null)!=null)
            {
                UUID uuid = UUID.randomUUID();
                parsedMailSettings.put("QUERY_PARAMS",serverSettings);
                // The cache key is the prefix followed by the UUID's 36-character text form, for
                // example OAUTH_MAIL_SETTING_ plus a value such as
                // 123e4567-e89b-12d3-a456-426614174000. That same UUID text is the one returned in
                // the reply.
                CacheHandler.put("OAUTH_MAIL_SETTING_"+uuid,parsedMailSettings);
                status.put("sSTATUS",rb.getString("ads.admin.server_settings.mail_settings.stored_temp"));
                status.put("UUID",uuid.toString());
            }
            else
                status.put("eSTATUS",rb.getString("ads.admin.server_settings.mail_settings.send_failed"));
        }
        catch(Exception e)
        {
            // Unlike setMailSettings, the failure text here is a localized prefix followed by the
            // raw exception message.
            status.put("eSTATUS",rb.getString("ads.admin.server_settings.mail_settings.send_fail")+" "+e.getMessage());
            LOGGER.log(Level.SEVERE,"Exception in storeMailSettingsInCache method :: "+e.getMessage(),e);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response,status);
    }
    /**
     * Normalizes SMS settings from the browser for saving or testing. ACCESS_PARAM becomes a
     * string in every branch, and PROVIDER_ID is stamped on both the top level and API_SETTINGS.
     * Any exception is logged, and smsSettings is returned in whatever state it had reached, so
     * callers never receive an exception from here.
     */
    public JSONObject constructSMSSettings(JSONObject smsSettings, String providerName, Long providerId, Boolean isSendTestSMS){

        try
        {
            JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
            // Clickatell Test SMS is sent using the saved settings
            if(providerName.equalsIgnoreCase("Clickatell")&& isSendTestSMS)
            {
                if (!SMSHandler.isSMSServerConfigured(providerId)) {
                    throw new Exception("adssp.admin.general.adsearch.save_settings_alert");
                }else{
                    smsSettings = SMSHandler.getSMSSettings();
                    apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                }
            }
            if(apiSettings.has("ACCESS_PARAM")){
                //Decrypt client-encrypted passwords
                String accessParams = null;
                // Custom provider: ACCESS_PARAM is JSON text whose two optional password entries
                // arrive client-encrypted. They are decrypted in place, and the object is turned
                // back into text.
                if(providerName.equalsIgnoreCase("Custom")){
                    JSONObject accessParamsObj = new JSONObject(apiSettings.get("ACCESS_PARAM").toString());
                    if (accessParamsObj.has("CUSTOM_MAIL_PASSWORD")) {
                        accessParamsObj.put("CUSTOM_MAIL_PASSWORD", ClientEncryptionHandler.getPlainText(accessParamsObj.optString("CUSTOM_MAIL_PASSWORD",null)));
                    }
                    if (accessParamsObj.has("SMPP_PASSWORD")) {
                        accessParamsObj.put("SMPP_PASSWORD", ClientEncryptionHandler.getPlainText(accessParamsObj.optString("SMPP_PASSWORD",null)));
                    }
                    accessParams = accessParamsObj.toString();
                }else {
                    // GSM modem: ACCESS_PARAM must be a JSON object, and only its PORT_NUMBER is
                    // kept, so for example {"PORT_NUMBER":"COM3"} becomes "COM3", and a missing
                    // port gives null. Every other provider keeps the string form of whatever was
                    // sent.
                    accessParams = providerName.equalsIgnoreCase(SMSHandler.SMS_PROVIDERS.GSMModem.toString()) ? apiSettings.getJSONObject("ACCESS_PARAM").optString("PORT_NUMBER", null) : apiSettings.get("ACCESS_PARAM").toString();
                }

                apiSettings.put("ACCESS_PARAM", accessParams);
            }
            // The provider id is stored in both places, so code reading either API_SETTINGS or the
            // top-level settings finds it.
            apiSettings.put("PROVIDER_ID", providerId);
            smsSettings.put("PROVIDER_ID", providerId);
            smsSettings.put("API_SETTINGS", apiSettings);

        }catch (Exception e){
            LOGGER.log(Level.SEVERE," Exception in constructSMSSettings method :: " +e.getMessage(),e);
        }
        return smsSettings;
    }
    /**
     * Saves SMS settings after normalization and marks the provider's account as the selected one.
     */
    public void setSMSSettings(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        ADSSPResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        try
        {
            JSONObject smsSettings = new JSONObject((request.getParameter("SMS_SETTINGS")));
            String providerName = smsSettings.optString("SELECTED_PROVIDER",null);
            Long providerId = SMSHandler.getProviderId(providerName);
            smsSettings = constructSMSSettings(smsSettings, providerName, providerId,false);
            // An account object sent by the browser is kept and extended. Otherwise a new one is
            // created.
            JSONObject smsAccount = smsSettings.has("SMS_ACCOUNT") ?  smsSettings.getJSONObject("SMS_ACCOUNT"):new JSONObject();
            smsAccount.put("PROVIDER_ID",providerId);
            smsAccount.put("IS_SELECTED",Boolean.TRUE);
            // The sent-message counter is reset to "0" for every provider except the one compared
            // here, which keeps whatever count it already had.
            if(!providerName.equalsIgnoreCase("Clickatell")){
                smsAccount.put("NO_OF_SMS_SENT", "0");}
            smsSettings.put("SMS_ACCOUNT",smsAccount);
            // The SMTP instance used for SMS is stopped before the new settings are stored.
            SendMailAPI.getSMSSMTPInstance().stopSMTPConnection();
            SMSHandler.setSMSSettings(smsSettings);
            status.put("sSTATUS",rb.getString("adssp.admin.server_settings.sms_settings_success"));
        }
        catch(Exception e) // User Visible
        {
            status.put("eSTATUS", rb.getString("adssp.admin.server_settings.failed_to_save_stgs"));
            LOGGER.log(Level.SEVERE," Exception in setSMSSettings method :: "+e.getMessage(),e);
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }
    /**
     * Sends a test SMS with the submitted settings and stores those settings only if the send
     * succeeds. The reply's status values are resource keys or provider messages.
     */
    public void sendTestSMS(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        try
        {
            JSONObject smsSettings = new JSONObject((request.getParameter("SMS_SETTINGS")));
            String providerName = smsSettings.optString("SELECTED_PROVIDER",null);
            Long providerId = SMSHandler.getProviderId(providerName);
            smsSettings = constructSMSSettings(smsSettings, providerName, providerId,true);
            // Providers other than this one get a fresh selected account with a zero count. The
            // compared provider keeps the account from its reloaded saved settings.
            if (!providerName.equalsIgnoreCase("Clickatell")){
                JSONObject smsAccount = new JSONObject();
                smsAccount.put("PROVIDER_ID", providerId);
                smsAccount.put("IS_SELECTED", Boolean.TRUE);
                smsAccount.put("NO_OF_SMS_SENT", "0");
                smsSettings.put("SMS_ACCOUNT",smsAccount);
            }
            // getString works here because constructSMSSettings has already turned ACCESS_PARAM
            // into a string.
            String accessParams = smsSettings.getJSONObject("API_SETTINGS").getString("ACCESS_PARAM");
            String testMobileNumber = request.getParameter("TEST_MOBILE_NO");
            String testMessage = request.getParameter("TEST_SMS_CONTENT");
            String statusMessage = sendTestSMS(testMobileNumber, testMessage, smsSettings);// To send Test sms
            // Every test attempt is recorded in the delivery audit with the returned status,
            // whether or not it succeeded.
            AuditAPI.notifyDeliveryReport(testMobileNumber, "ADSelfService Plus Authentication", "", "adssp.admin.server_settings.test_sms_notification", "adssp.reports.audit_report.notification_delivery_report.category.admin", "adssp.reports.audit_report.notification_delivery_report.sms", statusMessage, testMobileNumber);//To audit test SMS sent alert
            // Success is either the plain sent key or the success key that the static sendTestSMS
            // returns on a confirmed send. Only then are the tested settings saved, with the SMS
            // SMTP connection stopped first.
            if(statusMessage.equals("adssp.common.text.smssent") || statusMessage.equalsIgnoreCase("adssp.common.text.success")){
                SendMailAPI.getSMSSMTPInstance().stopSMTPConnection();
                SMSHandler.setSMSSettings(smsSettings);
                status.put("sSTATUS","adssp.admin.server_settings.test_sms_sent_success");
            }
            else {
            // On failure the provider type is worked out from the name and access parameters.
            // Non-SMTP types have their status mapped to a readable responseMsg, while SMTP
            // failures pass the status through unchanged.
            String type = SMSHandler.getProviderName(providerName, accessParams);
            if(!type.equalsIgnoreCase(PROVIDER_SMTP)){
                JSONObject serverResponseDetails = SMSHandler.getServerResponse(statusMessage, type);
                status.put("eSTATUS", serverResponseDetails.optString("responseMsg",null));
            }else
                status.put("eSTATUS", statusMessage);
            }
        }
        catch(Exception e) // User Visible
        {
            LOGGER.log(Level.SEVERE," Exception in sendTestSMS method :: "+e.getMessage(),e);
            status.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }

    /**
     * Sends one message with the given settings and returns a status string: the success key, a
     * credit error status, a provider response message, the no-provider key, or the initial empty
     * string if an exception interrupts it. Exceptions are logged at INFO level and not rethrown.
     */
    public static String sendTestSMS(String mobileNos, String msg, JSONObject smsSettings) {
        String statusMessage = "";
        try {
            if(!smsSettings.isNull("SELECTED_PROVIDER")){
            String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);
            JSONObject accDetails = smsSettings.getJSONObject("SMS_ACCOUNT");
            //Check available SMS credits before sending
                String errorStatus = SMSHandler.getCreditAvailableErrorStatus(selectedProvider,msg,accDetails);
                if(errorStatus!=null){
                    statusMessage=errorStatus;
                }
            else {
                Class classToInvoke = null;
                // The provider class is looked up by scanning PROVIDERS for an entry whose name
                // matches the selected provider. If several match, the last one wins. If none
                // matches, classToInvoke stays null and is still passed to SMSHandler.sendSMS.
                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                       if (selectedProvider.equals(provider.optString("PROVIDER_NAME", null))) {
                        classToInvoke = Class.forName(SMSHandler.getProviderClass(provider.optString("PROVIDER_NAME", null)).trim());
                    }
                }
                    // creates properties to invoke the provider class
                    Properties providerProps = new Properties();
                    JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                    // Every API_SETTINGS entry is copied into the provider properties under its
                    // own key, including the normalized ACCESS_PARAM and the PROVIDER_ID added by
                    // constructSMSSettings.
                    Iterator keys = apiSettings.keys();
                    while (keys.hasNext()){
                        String key = (String) keys.next();
                        Object val = apiSettings.get(key);
                        providerProps.put(key,val!=null?val:"");
                    }
                    // Proxy settings are attached as a nested Properties object, and only when
                    // they exist and are not empty.
                    JSONObject proxySet = ProxyHandler.getProxySettings();// To get proxy settings
                    if (proxySet != null) {
                        Properties proxySettings = com.calvodex.ads.fw.util.JSONUtil.getProperties(proxySet);// convert json to Properties
                        if (!proxySettings.isEmpty()) {
                            providerProps.put("PROXY_SETTINGS", proxySettings);
                        }
                    }
                    // creates properties to send Message
                    Properties msgProps = new Properties();
                    // The recipient goes in as a one-element array, so a single test number is
                    // sent as one entry even if it holds several numbers.
                    msgProps.put("NUMBERS", new String[]{mobileNos});
                    msgProps.put("MESSAGE", msg);
                    // The SMS SMTP connection is stopped before each send.
                    SendMailAPI.getSMSSMTPInstance().stopSMTPConnection(); // Stop the smtp connection
                    // Send the message
                    HashMap prop = SMSHandler.sendSMS(classToInvoke, providerProps, msgProps);
                    String result = (String) prop.get("statusMessage");
                    // A sent status becomes the generic success key. Other results are translated
                    // for non-SMTP providers. For an SMTP provider, a failed result leaves
                    // statusMessage as it was.
                    if(result!=null && result.equals("adssp.common.text.smssent"))
                        statusMessage = "adssp.common.text.success";
                    else if(!selectedProvider.equalsIgnoreCase("SMTP")){
                        JSONObject serverResponseDetails = SMSHandler.getServerResponse(result, selectedProvider);
                        statusMessage = serverResponseDetails.optString("responseMsg",null);
                    }
                    // The sent count is updated from isMsgSent, independently of how the status
                    // text was mapped. The unboxing needs the provider result to contain that
                    // flag.
                    boolean isMsgSent = (Boolean) prop.get("isMsgSent");
                    if(isMsgSent)
                        SMSHandler.setSMSSentCount(selectedProvider,msg, accDetails); // Updates the sent SMS count
                }
            }
        else{
                statusMessage = "adssp.admin.server_settings.no_provider_configured";
            }

        } catch(Exception e){
            LOGGER.log(Level.INFO,"Exception in sendTestSMS:"+e);
        }
        return statusMessage;
    }

    /**
     * Returns the configured domains, the default domain, and the secondary mail and mobile
     * attribute details for that list of domains in one reply.
     */
    public void getMailMobileAttributes(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        try
        {
            JSONObject returnObj = new JSONObject();
            JSONArray domainList = DomainHandler.getDomainListObject();
            String defaultDomain = DomainHandler.getDefaultDomain();
            returnObj.put("CONFIGURED_DOMAINS",domainList);
            returnObj.put("DEFAULT_DOMAIN",defaultDomain);
            returnObj.put("MAIL_ATTRIBUTES",SecondaryAttributesHandler.getAttributeDetailsFromDomainList(domainList));
            CommonUtil.setResponseJSON(response,returnObj.toString());
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in getMailMobileAttributes method :: "+e.getMessage(),e);
        }
    }

    /**
     * Saves attribute settings for the domains listed in CHANGED_DOMAINS. The handler can report
     * errors by putting eSTATUS into the shared status object.
     */
    public void setMailMobileAttributes(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        try
        {
            JSONObject attributeDetails = new JSONObject(request.getParameter("ATTRIBUTE_DETAILS"));
            JSONArray changedDomains = new JSONArray(request.getParameter("CHANGED_DOMAINS"));

            // Authorization is checked for every changed domain before anything is written. A
            // refusal comes back as the permission-denied key through the ADSSPException branch.
            if(!PrivilegeAuthorizer.isAuthorizedDomains(changedDomains)) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            SecondaryAttributesHandler.setMailMobileAttributes(attributeDetails,changedDomains,status);
            // The success key is added only when the handler left no eSTATUS, so a partial failure
            // reported by the handler is not overwritten.
            if(!status.has("eSTATUS")){
                status.put("sSTATUS","adssp.admin.server.saved_success");
            }
        }
        catch(ADSSPException e) {
           LOGGER.log(Level.SEVERE,"Exception in setMailMobileAttributes method :: "+e.getMessage(),e);
            status.put("eSTATUS",e.getMessage());
         }
        catch(Exception e) {
            status.put("eSTATUS","adssp.admin.server.save_error");
            LOGGER.log(Level.SEVERE,"Exception in setMailMobileAttributes method :: "+e.getMessage(),e);
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }

    /**
     * Applies one attribute change to a single domain, chosen by ACTION, and returns that domain's
     * refreshed attribute details. An ACTION that matches none of the four values changes nothing
     * and still reports success with the current details.
     */
    public void alterMailMobileAttributes(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        try
        {
            String action = request.getParameter("ACTION");
            String domainName = request.getParameter("DOMAIN_NAME");
            String attribType = request.getParameter("ATTRIBUTE_TYPE");

            // The domain is authorized before any action runs, so every branch below acts only on
            // a domain that passed this check.
            if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.permission_denied_contact_admin");
            }
            if("addAttribute".equals(action))
            {
                String attrib_name = request.getParameter("ATTRIBUTE_NAME");
                SecondaryAttributesHandler.addAttribute(domainName,attribType,attrib_name);
            }
            else if("delAttribute".equals(action))
            {
                String attributeID = request.getParameter("ATTRIBUTE_ID");
                // A missing or non-numeric ATTRIBUTE_ID makes parseLong throw, which lands in the
                // generic save_error branch.
                Long id = Long.parseLong(attributeID);
                SecondaryAttributesHandler.deleteAttribute(id,domainName);
            }
            else if("toggleStatus".equals(action))
            {
                String attrId = request.getParameter("ATTRIBUTE_ID");
                // parseBoolean treats anything other than "true", ignoring case, including a
                // missing parameter, as false.
                Boolean isEnabled = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
                SecondaryAttributesHandler.toggleAttributeStatus(attrId, isEnabled,domainName,attribType);
            }
            else if("setOrder".equals(action))
            {
                JSONArray attribOrder = new JSONArray(request.getParameter("ATTRIBUTE_IN_ORDER"));
                SecondaryAttributesHandler.setAttributeOrder(attribOrder, domainName);
            }
            status.put("sSTATUS","adssp.admin.server.saved_success");
            // Details are fetched after the change, so the reply reflects the new state.
            status.put("MAIL_MOB_ATTRIBUTES",SecondaryAttributesHandler.getAttributeDetails(domainName));
        }
        catch(ADSSPException e) {
            LOGGER.log(Level.SEVERE,"Exception in setMailMobileAttributes method :: "+e.getMessage(),e);
            status.put("eSTATUS", e.getMessage());
        }
        catch(Exception e) {
            status.put("eSTATUS","adssp.admin.server.save_error");
            LOGGER.log(Level.SEVERE,"Exception in alterMailMobileAttributes method :: "+e.getMessage(),e);
        }
        CommonUtil.setResponseJSON(response,status.toString());
    }

    /**
     * Returns the current sync-agent access key. The false argument is the only difference from
     * regenerateAccessKey's call. On failure only the message is logged.
     */
    public void getAccessKey(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            JSONObject responseObject = new JSONObject();
            String accessKey = PMHandler.getSyncAgentAccessKey(false);
            responseObject.put("ACCESS_KEY",accessKey);
            CommonUtil.setResponseJSON(response,responseObject.toString());
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurs at getAccessKey method :: "+e.getMessage());
        }
    }

    public void regenerateAccessKey(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObject = new JSONObject();
        try{
            // Passing true is what regenerateAccessKey relies on. A null or empty returned key is
            // treated as failure, in the same way as an exception.
            if(!StrUtil.isEmpty(PMHandler.getSyncAgentAccessKey(true))){
                responseObject.put("sSTATUS","adssp.admin.passwordsync.access_key.generate_success");
            } else {
                responseObject.put("eSTATUS","adssp.admin.passwordsync.access_key.generate_failed");
            }
        } catch(Exception e){
            responseObject.put("eSTATUS","adssp.admin.passwordsync.access_key.generate_failed");
            LOGGER.log(Level.SEVERE,"Exception occurs at regenerateAccessKey method :: "+e.getMessage());
        }
        CommonUtil.setResponseJSON(response,responseObject.toString());
    }

    /**
     * Stores the validator's per-rule results in result under validatePassword and reports whether
     * any rule value is true. For example, {"minLength":false,"special":true} gives true, and an
     * empty result gives false. Each value must be boolean, or getBoolean throws.
     */
    private static boolean isPasswordRequirementsFailed(JSONObject result,String password)throws Exception{
        JSONObject checkKeys = new JSONObject();
        checkKeys=PPEHandler.validatePrivacySettingsPassword(password);
        result.put("validatePassword", checkKeys);
        boolean passReqfailed=false;
        for(String key1:checkKeys.keySet()) {
            boolean value = checkKeys.getBoolean(key1);
            passReqfailed |= value;
        }
        return passReqfailed;
    }
    /**
     * Saves export-report and database-backup password protection plus the usage statistics
     * choice. Both passwords are validated before anything is written, so a rejected password
     * leaves all settings unchanged.
     */
    public void savePrivacySettings(HttpServletRequest request, HttpServletResponse response)throws Exception{

        JSONObject requestObj = new JSONObject();
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(request);
        try {
            // Request parameters are collected into requestObj. DATA_SECURITY_SETTINGS arrives as
            // JSON text inside it.
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request,requestObj);
            JSONObject dataSecuritySettings = new JSONObject(requestObj.getString("DATA_SECURITY_SETTINGS"));
            Long defaultAdminLoginId = TechnicianUtil.getDefaultAdminLoginId();
            boolean isExportPasswordChanged=false,isDBbackupPasswordChanged=false;
            // Both passwords are decrypted from their client-encrypted form up front. A missing
            // field is read by optString as an empty string before decryption.
            String reportPassword=ClientEncryptionHandler.getPlainText(dataSecuritySettings.optString("exportReportPassword"));
            String backupArchivePassword=ClientEncryptionHandler.getPlainText(dataSecuritySettings.optString("backupArchivePassword"));

            // A new password is checked only when protection is on and a non-empty password was
            // sent. A failure returns the per-rule results with the failure key, and a pass marks
            // the password to be saved.
            if(dataSecuritySettings.optBoolean("protectExportData")&&!StringUtil.isEmpty(reportPassword)){
                JSONObject result = new JSONObject();
                if(isPasswordRequirementsFailed(result,reportPassword)){
                    responseObj.put("failedReportPasswordRequirements",result.getJSONObject("validatePassword"));
                    throw new ADSSPException("adssp.admin.privacy_settings.report_password.pwd_req_report");
                }
                isExportPasswordChanged=true;
            }
            if(dataSecuritySettings.optBoolean("customizeDBBackupPassword")&&!StringUtil.isEmpty(backupArchivePassword)){
                JSONObject result = new JSONObject();
                if(isPasswordRequirementsFailed(result,backupArchivePassword)){
                    responseObj.put("failedDBbackupPasswordRequirements",result.getJSONObject("validatePassword"));
                    throw new ADSSPException("adssp.admin.privacy_settings.report_password.pwd_req_db_backup");
                }
                isDBbackupPasswordChanged=true;
            }
            // Export password: protection off removes the stored password, and protection on with
            // a new password replaces it. Protection on with no password sent keeps the existing
            // one. For example, turning protection off clears it even if a password was also
            // typed.
            if(!dataSecuritySettings.optBoolean("protectExportData")){
                ExportPasswordProvider.removeConfiguredPassword(defaultAdminLoginId);
            }else if(isExportPasswordChanged){
                ExportPasswordProvider.setPassword(defaultAdminLoginId,reportPassword);
            }
            // Same three-way rule for the backup archive password: off clears the custom password,
            // on with a new value sets it, and on with no value keeps it.
            if(!dataSecuritySettings.optBoolean("customizeDBBackupPassword")){
                ADSSPBackupPasswordProvider.clearCustomPassword();
            }else if(isDBbackupPasswordChanged){
                ADSSPBackupPasswordProvider.setPassword(backupArchivePassword);
            }
                // A failure to find or change the usage-statistics schedule is only logged. The
                // saved parameter below is still updated, and the save still reports success.
                try {
                    long sIDMETrack = PersistenceUtil.getIDByNameForSchedule("METrack");
                    METrackHandler.changeSchedulerStatus(sIDMETrack,requestObj.optBoolean("usageStatistics"));
                }catch (Exception e){
                    LOGGER.log(Level.SEVERE,"Exception occurs because of METrack is not Created "+e.getMessage(),e);
                }
                // Stored as "true" or "false". A missing usageStatistics flag is saved as false.
                ADSSPPersUtil.updateSyMParameter("USAGE_STATISTICS",String.valueOf(requestObj.optBoolean("usageStatistics")));
            responseObj.put("sSTATUS", "adssp.admin.privacy_settings.saved_stgs_success");
        }
        catch(ADSSPException ae) {
            responseObj.put("eSTATUS", ae.getMessage());
            // The exception message is a resource key. It goes to the client as a key, and is
            // resolved through the bundle only for the log.
            LOGGER.log(Level.SEVERE, "::Exception message::" + rb.getString(ae.getMessage()));
        }
        catch(Exception e) {
            responseObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            LOGGER.log(Level.SEVERE, "::Exception message::" + e.getMessage(), e);
        }
        CommonUtil.setResponseJSON(response,responseObj.toString());
    }

    /**
     * Reports only whether each password is set, never the password itself. usageStatistics
     * defaults to true when the parameter has never been saved. On an exception the keys gathered
     * so far are still written.
     */
    public void getPrivacySettings(HttpServletRequest request, HttpServletResponse response)throws Exception{

        JSONObject responseObject = new JSONObject();
        try {
           Long defaultAdminLoginId = TechnicianUtil.getDefaultAdminLoginId();
           responseObject.put("isReportPasswordSet",ExportPasswordProvider.isPasswordSet(defaultAdminLoginId.longValue()));
           responseObject.put("isDBBackupPasswordSet",ADSSPBackupPasswordProvider.getPassword()!=null);
            String usageStat= ADSSPPersUtil.getSyMParameter("USAGE_STATISTICS");
            responseObject.put("usageStatistics", usageStat == null ? Boolean.TRUE : Boolean.parseBoolean(usageStat));
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting general details : "+e.getMessage(),e);
        }
        CommonUtil.setResponseJSON(response,responseObject.toString());
    }
}
