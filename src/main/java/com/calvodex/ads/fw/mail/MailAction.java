/*
 * Builds and sends MIME mail from a JSON description through an SMTP server described by a
 * settings JSON. For each send, getSession first turns the settings into a Session with host,
 * port, SSL or STARTTLS and optional authentication. buildMessage then assembles the sender,
 * recipients, subject, a UTF-8 body part and one part per attached file, and Transport delivers
 * the result. sendMail sends one message to all TO_ADDRESSES together, while sendBulkMailMsg
 * reuses one session to send a separate message to each address. The one-argument overload reads
 * the stored settings through MailHandler.
 */
package com.calvodex.ads.fw.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends mail through the configured mail server. A mail is a JSON of TO_ADDRESSES and CC_ADDRESS
 * (comma-separated), SUBJECT, MESSAGE, ENABLE_HTML_FORMAT and attachments: FILE_NAME with
 * DIRECTORY_PATH, or FILE_NAME as an array of {SERVER_FILE_NAME, DIRECTORY_PATH}.
 */
public class MailAction {

    public static void sendMail(JSONObject mail) throws Exception {
        sendMail(mail, MailHandler.getMailSettings());
    }

    /**
     * Sends the mail through the mail server of the settings.
     */
    public static void sendMail(JSONObject mail, JSONObject serverSettings) throws Exception {
        Session session = getSession(serverSettings);
        // The whole TO_ADDRESSES text goes to buildMessage, which parses it as a comma-separated
        // list, so every recipient shares one message and sees the other recipients.
        Transport.send(buildMessage(session, mail, serverSettings, mail.optString("TO_ADDRESSES", "")));
    }

    /**
     * Sends the mail to each of its recipients on its own.
     */
    public static void sendBulkMailMsg(JSONObject mail, JSONObject serverSettings) throws Exception {
        Session session = getSession(serverSettings);
        // Splitting on commas and skipping blank pieces means "a@x, ,b@x" gives two messages, one
        // to a@x and one to b@x, each with the trimmed address.
        for (String recipient : mail.optString("TO_ADDRESSES", "").split(",")) {
            if (!recipient.trim().isEmpty()) {
                // Each recipient gets a fresh copy parsed from the mail's text, so removing
                // CC_ADDRESS never changes the caller's object; without the removal every CC
                // address would receive one copy per recipient.
                JSONObject single = new JSONObject(mail.toString());
                single.remove("CC_ADDRESS");
                Transport.send(buildMessage(session, single, serverSettings, recipient.trim()));
            }
        }
    }

    static Session getSession(JSONObject serverSettings) {
        // An absent or empty SERVER_NAME fails before any property is set, so the getString below
        // always finds a value.
        if (serverSettings == null || serverSettings.optString("SERVER_NAME", "").isEmpty()) {
            throw new IllegalStateException("No mail server is configured");
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", serverSettings.getString("SERVER_NAME"));
        properties.put("mail.smtp.port", serverSettings.optString("PORT", "25"));
        // A CONNECTION_SECURITY name in the settings wins; only when it is absent is
        // CONNECTION_SECURITY_ID turned into a name through MailHandler, and with neither the
        // connection stays plain.
        String security = serverSettings.optString("CONNECTION_SECURITY", null);
        if (security == null) {
            security = MailHandler.getSecurityName(serverSettings.opt("CONNECTION_SECURITY_ID"));
        }
        security = security == null ? "" : security.toUpperCase(Locale.ENGLISH);
        // SSL is tested first, so a name containing both, such as SSL/TLS, enables implicit SSL,
        // while a name with only TLS asks for STARTTLS and makes it required.
        if (security.contains("SSL")) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else if (security.contains("TLS")) {
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "true");
        }
        final String userName = serverSettings.optString("USER_NAME", "");
        final String password = serverSettings.optString("PASSWORD", "");
        // Authentication is switched on only for a non-empty USER_NAME; the password may be empty
        // and is handed as is to the authenticator, which the session asks for credentials when it
        // connects.
        if (!userName.isEmpty()) {
            properties.put("mail.smtp.auth", "true");
            return Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(userName, password);
                }
            });
        }
        return Session.getInstance(properties);
    }

    static MimeMessage buildMessage(Session session, JSONObject mail, JSONObject serverSettings, String to) throws Exception {
        MimeMessage message = new MimeMessage(session);
        String from = serverSettings.optString("FROM_MAIL_ID", "");
        // Without FROM_MAIL_ID this method sets no From address.
        if (!from.isEmpty()) {
            message.setFrom(new InternetAddress(from));
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        String cc = mail.optString("CC_ADDRESS", "");
        if (!cc.isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        message.setSubject(mail.optString("SUBJECT", ""), "UTF-8");
        MimeBodyPart body = new MimeBodyPart();
        String text = mail.optString("MESSAGE", "");
        // ENABLE_HTML_FORMAT missing or false gives a plain-text part; true sends MESSAGE as HTML.
        if (mail.optBoolean("ENABLE_HTML_FORMAT")) {
            body.setContent(text, "text/html; charset=UTF-8");
        } else {
            body.setText(text, "UTF-8");
        }
        // The body is wrapped in a multipart even when there are no attachments, so the text part
        // always comes first and each file follows it.
        MimeMultipart content = new MimeMultipart();
        content.addBodyPart(body);
        for (File attachment : getAttachments(mail)) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            part.setFileName(attachment.getName());
            content.addBodyPart(part);
        }
        message.setContent(content);
        return message;
    }

    private static List<File> getAttachments(JSONObject mail) {
        List<File> files = new ArrayList<File>();
        Object fileName = mail.opt("FILE_NAME");
        // An array FILE_NAME gives one file per element, each with its own DIRECTORY_PATH and a
        // required SERVER_FILE_NAME; a non-empty string gives one file under the mail's
        // DIRECTORY_PATH; any other value yields no attachments.
        if (fileName instanceof JSONArray) {
            JSONArray fileArray = (JSONArray) fileName;
            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject file = fileArray.getJSONObject(i);
                files.add(new File(file.optString("DIRECTORY_PATH", ""), file.getString("SERVER_FILE_NAME")));
            }
        } else if (fileName instanceof String && !((String) fileName).isEmpty()) {
            files.add(new File(mail.optString("DIRECTORY_PATH", ""), (String) fileName));
        }
        return files;
    }
}
