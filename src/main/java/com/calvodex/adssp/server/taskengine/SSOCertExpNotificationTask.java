/*
 * Checks for SAML SSO applications whose signing certificates are near expiry and, if any exist,
 * mails each configured admin address an HTML table of application names and expiry dates.
 * executeTask only wraps the check with start and end logs. Both methods catch and log exceptions,
 * so the scheduler never sees a failure. The mail body comes from a localized template whose
 * {{emailContent}} placeholder is replaced with the generated table. One parameter map is built
 * once and reused for every recipient, with only the recipient-specific keys replaced before each
 * send.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSOCertExpNotificationTask implements Task{
	
	private static Logger logger = Logger.getLogger(SSOCertExpNotificationTask.class.getName());
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try{
			logger.log(Level.INFO, "SSOCertExpNotificationTask scheduler Starting............"); //No I18N
			notifySAMLSSOCertificateExpiration();
			logger.log(Level.INFO, "SSOCertExpNotificationTask scheduler ending............"); //No I18N
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in SSOCertExpNotificationTask.executeTask method :: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
	
	/**
	 * This method notifiy the ssp admin about the sso certificate expiration details
	 */
	private void notifySAMLSSOCertificateExpiration() {
		try{
			JSONArray expiringApplicationList = SSOSAMLHandler.getSAMLSSOCertExpiringApps();
			
			// With an empty list, no mail settings are read and nothing is sent.
			if(!expiringApplicationList.isEmpty()) {
                Properties mailServerProp = ADSMPersUtil.getMailServerSettings();
                Hashtable statusProps = new Hashtable();
               
                HashMap map = new HashMap();
                // The subject is placed in the mail map as this key string; only the message key
                // is looked up in the bundle below.
                String sub = "adssp.admin.sso.certificate.notification_subject"; //No I18N
                String msg = "adssp.admin.sso.certificate.notification_message"; //No I18N
               
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                // msg now holds the localized template. If it lacks {{emailContent}}, the replace
                // further down leaves it unchanged and the table is not included.
                msg = rb.getString(msg);
                
                StringBuilder emailContentBuilder = new StringBuilder();
                // The header row uses localized column titles for application name and expiry
                // date.
                emailContentBuilder.append("</br><table style='border: 1px solid black; border-collapse:collapse; font-size:13px;color:#000;line-height:24px;font-family:arial,verdana,helvetica,sans;'>")
                .append("<tr><th style='border: 1px solid black;  padding:3px'>").append(rb.getString("idm.iamapps.app_config.application_name")).append("</th>")
                .append("<th style='border: 1px solid black;  padding:3px'>").append(rb.getString("adssp.admin.sso.certificate.notification_message.expiry_date")).append("</th></tr>");
                
                for(int i = 0;i<expiringApplicationList.length();i++) {
                	JSONObject application = expiringApplicationList.getJSONObject(i);
                	String appName = application.getString("APPLICATION_NAME");
                	// String.valueOf accepts whatever type EXPIRY_DATE holds, so a numeric value
                	// is printed as its digits.
                	String appExpiryDate = String.valueOf(application.get("EXPIRY_DATE"));
                	
                	// Each application gets one row, and its name cell is capped at 250px with an
                	// ellipsis.
                	emailContentBuilder.append("<tr>")
                    .append("<td style='border: 1px solid black; padding:3px; max-width: 250px; text-overflow: ellipsis; overflow: hidden; white-space: nowrap;'>").append(appName).append("</td>")
                    .append("<td style='border: 1px solid black; padding:3px'>").append(appExpiryDate).append("</td>")
                    .append("</tr>");
                }
                
                emailContentBuilder.append("</table><br/>");
                String finalEmailContent = emailContentBuilder.toString();
                msg = msg.replace("{{emailContent}}",finalEmailContent);

                String adMailId = (String) mailServerProp.get("ADMIN_MAIL_ID");  //No I18N
                String[] mailIds = adMailId.split(",");              //No I18N
                map.put("MAIL_SUBJECT", sub);                           //No I18N
                map.put("MAIL_CONTENT", msg);                                  //No I18N
                map.put("ATTACHMENT_TYPE", "attType");                        //No I18N
                map.put("DIRECTORY_PATH", "");    //No I18N
                map.put("MAIL_PRIORITY", "");    //No I18N
                map.put("DOMAIN_NAME", "");      //No I18N
                // The timestamp is set once before the loop, so all recipients share the same sent
                // time.
                map.put("MAIL_SENT_TIME", System.currentTimeMillis());  //No I18N
                map.put("NOTIFICATION_TYPE", "adssp.admin.sso.certificate.notification_type.mail"); //No I18N
                map.put("ACTION_NAME", "adssp.admin.sso.certificate.notification_action.mail_to_admin"); //No I18N
                // Each address gets its own sendMail call with a one-element MAIL_IDS array. NAME
                // and OBJECT_GUID are set to the address itself, and statusProps is shared across
                // every call.
                for (int i = 0; i < mailIds.length; i++){
                    final String mail = mailIds[i];
                    map.put("MAIL_IDS", new String[]{mail});  //No I18N
                    map.put("NAME", mail);
                    map.put("OBJECT_GUID", mail);
                    SendMailAPI.getInstance().sendMail(map, statusProps, mailServerProp);
                }
			}
		}catch(Exception e) {
			// The send loop is inside this try, so an exception for one recipient stops the mails
			// to the remaining addresses.
			logger.log(Level.SEVERE, "Exception in sso certificate expiry admin notification method :: "+e.getMessage(), e);
		}
	}
}
