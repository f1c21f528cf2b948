package com.adventnet.la.util;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.itsf.onpremise.mail.SmtpMailer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One mail of the log server, sent through the mail server configured in the product's mail
 * settings.
 */
public class Mailer {

    private static final Logger LOGGER = Logger.getLogger(Mailer.class.getName());

    private String toAddress;
    private final String subject;
    private final String message;
    private final boolean isHTMLFormat;
    private Map<String, String> inlineImages;
    private final List<String> attachments = new ArrayList<String>();

    public Mailer(String subject, String message, boolean isHTMLFormat) {
        this(null, subject, message, isHTMLFormat);
    }

    /**
     * @param toAddress comma-separated mail addresses
     */
    public Mailer(String toAddress, String subject, String message, boolean isHTMLFormat) {
        this.toAddress = toAddress;
        this.subject = subject;
        this.message = message;
        this.isHTMLFormat = isHTMLFormat;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    /**
     * Images shown in the HTML body as src="cid:KEY", the value being the image file.
     */
    public void addInlineImages(Map<String, String> inlineImages) {
        this.inlineImages = inlineImages;
    }

    /**
     * @param type the kind of the file (FILE, ZIP); every kind is attached as it is
     */
    public void addAttachment(String filePath, String type) {
        attachments.add(filePath);
    }

    /**
     * True when the mail server accepted the mail.
     */
    public boolean sendMail() {
        if (toAddress == null || toAddress.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "Mail \"{0}\" not sent, no recipient", subject);
            return false;
        }
        JSONObject settings = MailHandler.getMailSettings();
        String server = settings.optString("SERVER_NAME", "");
        if (server.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "Mail \"{0}\" not sent, no mail server is configured", subject);
            return false;
        }
        try {
            String from = settings.optString("FROM_MAIL_ID", "");
            if (from.isEmpty()) {
                from = ProductBundle.getInstance().getRebrandingString("Default_FromMail");
            }
            SmtpMailer mailer = new SmtpMailer(server, from, toAddress, null, subject,
                    attachments.isEmpty() ? null : String.join(",", attachments),
                    settings.optString("USER_NAME", null), settings.optString("PASSWORD", null),
                    settings.optString("PORT", "25"), settings.optString("CONNECTION_SECURITY", null));
            if (inlineImages != null) {
                mailer.addInlineImages(inlineImages);
            }
            String error = mailer.sendMessage(message, isHTMLFormat);
            if (error != null) {
                LOGGER.log(Level.INFO, "Mail \"{0}\" to {1} not sent: {2}", new Object[]{subject, toAddress, error});
            }
            return error == null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Mail \"" + subject + "\" to " + toAddress + " not sent", e);
            return false;
        }
    }

    /**
     * Sends the mail on a thread of the given name and returns at once.
     */
    public void sendMailInBackground(String threadName) {
        new Thread(this::sendMail, threadName).start();
    }
}
