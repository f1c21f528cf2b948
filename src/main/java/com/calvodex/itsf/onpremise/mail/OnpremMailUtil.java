/*
 * Sends mail over SMTP using the mail server settings stored in the database. sendMail reads the
 * settings through getMailAttributes and skips sending when none are stored or the server is
 * marked as not configured. Otherwise it joins the address arrays into strings for the SMTP
 * mailer. The result is always a JSON object with a single isMailSent flag.
 */
package com.calvodex.itsf.onpremise.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnpremMailUtil {

	private static final Logger LOGGER = Logger.getLogger(OnpremMailUtil.class.getName());
	
	public static JSONObject sendMail(String subject,String body,JSONArray toAddress,JSONArray ccAddress) throws Exception{
        		
		boolean mailSent = false;
		// A null or empty settings map means no mail settings row exists, and the method then
		// returns isMailSent false without logging anything.
		Map mailServerSettings = getMailAttributes();
		
		if(mailServerSettings != null && !mailServerSettings.isEmpty()){
			// The sender handed to the mailer comes from this service property, and it is null
			// when the property is unset.
			String fromEmail = ObjectFactory.getServiceProperty("ads.mail.from_address", null);
			String server = (String) mailServerSettings.get("SmtpServer");
			// A stored server name of "notConfigured" turns sending off, and the result stays
			// false.
			if("notConfigured".equals(server)){
				LOGGER.log(Level.INFO, "Unable to send mail as SMTP not configured");
			}
	        else{
	            String port = (String) mailServerSettings.get("SmtpServerPort");
	            String username = (String) mailServerSettings.get("uName");
	            String password = (String) mailServerSettings.get("pWord");
	            String auth = (String) mailServerSettings.get("authenticate");
	            String from = (String) mailServerSettings.get("fromId");
	            String tls = (String) mailServerSettings.get("tls");
	                        
	            String status = null;

	            if(toAddress.length() > 0){
	            	SmtpMailer mailer = new SmtpMailer(server, fromEmail, getMailIdsAsString(toAddress), getMailIdsAsString(ccAddress), subject, null, username, password, port, tls);
	                if(mailer != null) {
	                    // A null status is treated below as a successful send, and any returned
	                    // text counts as a failure.
	                    status = mailer.sendMessage(body);
	                }
	            }
	            else {
	                LOGGER.log(Level.INFO, "Unable to send mail, as email-id not present");
	            }
	            
	            if(status == null){
	                LOGGER.log(Level.INFO, "Mail regarding " + body + " sent to : " + toAddress);
	                mailSent =true;
	            }
	            else{
	                LOGGER.log(Level.INFO, "Unable to send mail to : " + toAddress);
	            }
	        }	
		}
		
		return new JSONObject().put("isMailSent", mailSent);
	}
	
	/**
	 * Returns null for an empty array, which is what the mailer receives for an empty CC list.
	 * Otherwise each address is appended after a comma.
	 */
	public static String getMailIdsAsString(JSONArray mailIds) throws Exception{
		if(mailIds.length() == 0){
			return null;
		}
		else{
			String mailIdsAsString = "";
			for(int index=0;index<mailIds.length();index++){
				mailIdsAsString = mailIdsAsString + "," + mailIds.getString(index); 
			}
			return mailIdsAsString;
		}
	}
	
	/**
	 * Reads the mail server row joined to its connection security row and maps its columns to the
	 * keys sendMail reads: SmtpServer, SmtpServerPort, uName, pWord and tls. Returns null when no
	 * mail settings row exists.
	 */
	public static Map getMailAttributes() throws DataAccessException  {
		Map settings = null;
		Row mailSettings = null;

		Table table = new Table("ADSConnectionSecurity");
		SelectQueryImpl sql = new SelectQueryImpl(table);
		sql.addSelectColumn(new Column("ADSConnectionSecurity", "*"));
		sql.addSelectColumn(new Column("ADSMailSettings", "*"));
		sql.addJoin(new Join(new Table("ADSConnectionSecurity"), new Table("ADSMailSettings"),
				new String[] { "CONNECTION_SECURITY_ID" }, new String[] { "CONNECTION_SECURITY_ID" }, 1));
		DataObject doo = DataAccess.get(sql);
		// getRow returns the first ADSMailSettings row, so only one stored mail configuration is
		// ever used.
		mailSettings = doo.getRow("ADSMailSettings");
		if (mailSettings != null) {
			settings = new HashMap();
			String userName = (String) mailSettings.get("USER_NAME");
			settings.put("SmtpServer", mailSettings.get("SERVER_NAME"));
			settings.put("SmtpServerPort", mailSettings.get("PORT"));
			settings.put("uName", userName);
			settings.put("pWord", mailSettings.get("PASSWORD"));
			Long connectionid = (Long) mailSettings.get("CONNECTION_SECURITY_ID");
			// tls holds the NAME of the connection security row that shares this mail row's
			// CONNECTION_SECURITY_ID.
			String tls = (String) doo.getValue("ADSConnectionSecurity", "NAME",
					new Criteria(new Column("ADSConnectionSecurity", "CONNECTION_SECURITY_ID"), connectionid,
							0));
			settings.put("tls", tls);
			// authenticate is set to "Yes" only for a non-blank user name, and fromId only when
			// FROM_MAIL_ID is set. Otherwise those keys are absent from the map.
			if (userName != null && !"".equals(userName.trim())) {
				settings.put("authenticate", "Yes");
			}
			if (mailSettings.get("FROM_MAIL_ID") != null) {
				settings.put("fromId", mailSettings.get("FROM_MAIL_ID"));
			}
		}
		// keep the password out of the log
		Map loggedSettings = settings == null ? null : new HashMap(settings);
		if (loggedSettings != null) {
			loggedSettings.remove("pWord");
		}
		// Logged at FINER, so the settings appear only when that level is enabled for this logger.
		LOGGER.log(Level.FINER, "DEBUG: MailServer details : {0}", loggedSettings);
		return settings;
	}
}
