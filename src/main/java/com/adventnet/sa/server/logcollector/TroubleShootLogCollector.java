/*
 * Sends an alert mail when the log collector stops and manages the archives of its logs. sendmail
 * runs only when the LogCollectorDownNotification setting is enabled. It maps the exit status to a
 * message key, builds an HTML-style body from the product bundle and the local host name, and
 * fetches recipients and subject from the notification settings before handing them to Mailer.
 * zipLogs and checkLogCollectorZip both act on the shared ZipLogCollectorLogAfterQuit instance,
 * and checkLogCollectorZip also updates the restart counter held by LogCollectorProcess.
 */
package com.adventnet.sa.server.logcollector;

import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TroubleShootLogCollector {

	private static final Logger LOGGER = Logger.getLogger(TroubleShootLogCollector.class.getName());
	/**
	 * Archive count at which zipLogs deletes the oldest quit archive before writing a new one; it
	 * is public and static, so other code can change it.
	 */
	public static int limit = 5;
	/**
	 * These static fields hold values from the most recent sendmail call, and each call overwrites
	 * them.
	 */
	private static String toAddress= null;
	private static String subject= null;
	private static String hostName=null;
	
	public static void sendmail(LogCollectorStatus exitValue)
	{
			if (checkMailConditions())
			{
				ResourceBundle bundle = null;
				bundle = ProductBundle.getInstance().getBundle();
				
				String stopcause = "";
				hostName=InetAddressHandler.getLocalHost().getHostName();
				
				// The exit status is mapped to a bundle key, not to text; the key is resolved
				// against the product bundle on the next line.
				stopcause = LCStatusDetails.getInstance().getLCStatusToDetailsProp(exitValue).getMailNotifText();
				
				// Paragraphs are separated with HTML line breaks.
				String message = bundle.getString(stopcause) + "<br/><br/>" +  bundle.getString("settings.system.server.detail") + " : "+ hostName + "<br/><br/>";
				message += bundle.getString("LogCollector.Alert.Mail2") + "<br/><br/>" + bundle.getString("LogCollector.Alert.SIF") + "<br/><br/>";
				message += bundle.getString("LogCollector.Alert.SIF.Auto") + "<br/><br/>" +
						   bundle.getString("LogCollector.Alert.SIF.Manual");
		
				try
				{
					toAddress = ProductNotificationManager.getMailIdsforNotification("LogCollectorDownNotification");
					subject = ProductNotificationManager.getProductNotificationDetail("LogCollectorDownNotification", "MAIL_SUBJECT");
					// The stored mail subject is itself a key, so it is resolved through the I18N
					// bundle before use.
					subject = I18N.getInstance().getBundle().getString(subject);
					if (toAddress != null)
					{
						Mailer mailer = new Mailer(toAddress, subject, message, true);
						// Only success is logged here; a false result from sendMail produces no
						// log entry.
						if (mailer.sendMail())
							LOGGER.log(Level.INFO, "Logcollector alert mail sent successfully. " + stopcause);
					}
					else {
						LOGGER.log(Level.INFO, "Logcollector alert mail not sent::Mail parameters not received from DB");
					}
				}
				catch (Exception e) {
					// Failures in the lookups or in sending are logged and swallowed, so the
					// caller never sees an exception.
					LOGGER.log(Level.INFO, "", e);
				}
			}
			else
				LOGGER.log(Level.SEVERE, "MailServer is Not Configured");
	}

	private static boolean checkMailConditions()
	{
		// parseBoolean yields false for null or any text other than "true" (in any case), so a
		// missing setting disables the mail.
		boolean status = Boolean.parseBoolean(ProductNotificationManager.getProductNotificationDetail("LogCollectorDownNotification", "IS_ENABLED"));
		return status;
	}

	public static void zipLogs(){
		try{
			ZipLogCollectorLogAfterQuit objZip = ZipLogCollectorLogAfterQuit.getInstance();

			// zipCount also records the archive timestamps that deleteZip reads, so it must run
			// first. With limit 5 and five archives on disk, the oldest is removed and the new one
			// brings the count back to five.
			if(objZip.zipCount() >=  limit){
				objZip.deleteZip();
			}
			LOGGER.log(Level.INFO, "LogCollector: Creating log collector quit files");
			objZip.zipNow();

		}catch(Exception qe){
			qe.printStackTrace();
		}

	}

	public static void checkLogCollectorZip(){
		ZipLogCollectorLogAfterQuit objZip = ZipLogCollectorLogAfterQuit.getInstance();
		// The counter is never reset here. From the sixth call onward, each call deletes the
		// oldest archive, using the timestamps recorded by the last zipCount call.
		LogCollectorProcess.getInstance().restartCount++;
		if(LogCollectorProcess.getInstance().restartCount > 5){
			objZip.deleteZip();
		}
	}

}
