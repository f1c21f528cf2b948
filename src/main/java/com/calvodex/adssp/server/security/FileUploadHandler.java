/*
 * Counts mail attachment uploads per HTTP session and stops a session once its count reaches a
 * threshold read once from system parameters. getInstance builds the shared instance, and the
 * threshold lives in a static field that every instance reads. Each trackMailAttachment call
 * increments a session counter. Once the counter reaches half the threshold, the call tries to
 * mail the administrator, and at the full threshold it throws ADSSPException.
 */
package com.calvodex.adssp.server.security;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This Class is used for tracking the number of Mail attachments uploaded in a session
 * against the configured threshold. Here,
 * 1. Threshold is read from the System Parameter Table and defaults to 100.
 * 2. Counter will be Incremented on each request and will act as marker for number of mails under which the user have sent the request.
 */

public class FileUploadHandler
{

    private static final Logger LOGGER = Logger.getLogger(FileUploadHandler.class.getName());
    private static final int DEFAULT_MAX_MAILATTACHMENT_THRESHOLD = 100;
    private static final String MAIL_ATTACHMENT_THRESHOLD_KEY = "MAILATTACHMENT_THRESHOLD_VALUE";
    private static final String SUSPICIOUS_UPLOAD_NOTIFIED_KEY = "IS_SUSPIOUS_FILE_UPLOAD_NOTIFIED_TO_ADMIN";
    private static FileUploadHandler instance = null;
    private static int mailAttachmentThreshold;


    /**
     * Assigns the static threshold, so constructing any instance changes the limit used by all of
     * them.
     */
    public FileUploadHandler(int mailAttachmentThreshold)
    {
        FileUploadHandler.mailAttachmentThreshold = mailAttachmentThreshold;
    }

    public synchronized static FileUploadHandler getInstance()
    {
        try
        {
            if (instance == null)
            {
                String maxFileAttachmentThreshold = ADSSPPersUtil.getSyMParameter("MAX_MAILATTACHMENT_THRESHOLD");
                // A missing parameter gives the default 100; a value that does not parse as an int
                // throws, and the catch below also falls back to 100.
                instance = new FileUploadHandler(maxFileAttachmentThreshold != null ? Integer.parseInt(maxFileAttachmentThreshold) : DEFAULT_MAX_MAILATTACHMENT_THRESHOLD);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching the Data from System Params", e);
            instance = new FileUploadHandler(DEFAULT_MAX_MAILATTACHMENT_THRESHOLD);
        }
        return instance;
    }

    public void trackMailAttachment(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        Integer maxFileUploadCounter = (Integer) session.getAttribute(MAIL_ATTACHMENT_THRESHOLD_KEY);
        boolean isAdminNotified = (session.getAttribute(SUSPICIOUS_UPLOAD_NOTIFIED_KEY) == null) ? false : (Boolean) session.getAttribute(SUSPICIOUS_UPLOAD_NOTIFIED_KEY);

        // The first call in a session starts the counter at 1 with no threshold check, so even a
        // threshold of 0 or 1 lets one upload through and rejects the second.
        if(maxFileUploadCounter == null)
        {
            session.setAttribute(MAIL_ATTACHMENT_THRESHOLD_KEY, 1);
            session.setAttribute(SUSPICIOUS_UPLOAD_NOTIFIED_KEY,false);
        }
        else if(maxFileUploadCounter >= mailAttachmentThreshold)
        {
            throw new ADSSPException("adssp.security.alert.suspiciousupload.logout.error_msg");
        }
        else
        {
            // Integer division: a threshold of 100 gives 50, so the first notification attempt
            // comes on call 51; a threshold of 5 gives 2.
            if(maxFileUploadCounter >= (mailAttachmentThreshold/2) && !isAdminNotified)
            {
                try
                {
                    LOGGER.log(Level.SEVERE, "Suspicious attempts of Mail Upload have been detected from the user : {0}. Please check and free the Disk Space", AuthUtil.getUserCredential().getLoginName());
                    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    String subject = rb.getString("adssp.security.alert.suspiciousupload.mail.subject");
                    String content = rb.getString("adssp.security.alert.suspiciousupload.mail.content");
                    Properties mailServerProp = ServerUtil.getMailServerSettings();
                    String userEmails = mailServerProp.getProperty("ADMIN_MAIL_ID");
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("MAIL_SUBJECT", subject); //No I18N
                    map.put("MAIL_CONTENT", content); //No I18N
                    map.put("MAIL_IDS", userEmails.split(",")); //No I18N
                    String statusMessage = SendMailAPI.getInstance().sendMail(map,new Hashtable<>(),mailServerProp);
                    // The flag turns true only when the status equals the success key, so a failed
                    // send is tried again on each later call until one succeeds.
                    session.setAttribute(SUSPICIOUS_UPLOAD_NOTIFIED_KEY,statusMessage.equals("adssp.common.text.mail_sent_success"));
                    LOGGER.log(Level.SEVERE, "Mail sent to Admin on Disk Space Alert on Suspicious file Upload :: {0}", statusMessage);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Unable to send mail for the Admin on Security Alert", e);
                }
            }
            session.setAttribute(MAIL_ATTACHMENT_THRESHOLD_KEY, maxFileUploadCounter + 1);
        }

    }
}
