/*
 * Turns an IDMMailerInfo into the JSON mail request of the product's MailAction and sends it.
 * Address lists are joined into comma-separated strings, the HTML body wins over the text when it
 * is not empty, and each attachment entry becomes a file of the export base path. Any exception on
 * the way, including a send failure, is logged and reported as false rather than thrown.
 */
package com.calvodex.idmf.fw.mail;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.idmf.fw.export.IDMExportHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The identity manager's mail in an installed product: sent through the product's mail server
 * (ADSMailSettings). The HTML body is sent when there is one, else the text; attachments are
 * files of the export folder (UNIQUE_FILE_NAME of each attachment entry). A mail that cannot be
 * sent, or a product without a mail server, gives false.
 */
public class IDMMailerImpl extends IDMBaseMailerImpl {

    private static final Logger LOGGER = Logger.getLogger(IDMMailerImpl.class.getName());

    @Override
    public String getFromAddress() {
        // An unset FROM_MAIL_ID gives an empty string, not null.
        return MailHandler.getMailSettings().optString("FROM_MAIL_ID", "");
    }

    @Override
    public boolean sendMail(IDMMailerInfo mailInfo) {
        return sendMail(mailInfo, null);
    }

    @Override
    public boolean sendMail(IDMMailerInfo mailInfo, JSONObject additionalParams) {
        try {
            JSONObject mail = new JSONObject();
            mail.put("TO_ADDRESSES", join(mailInfo.getToAddresses()));
            mail.put("CC_ADDRESS", join(mailInfo.getCcAddresses()));
            mail.put("SUBJECT", mailInfo.getSubject() == null ? "" : mailInfo.getSubject());
            boolean isHtml = mailInfo.getEmailBodyHTML() != null && !mailInfo.getEmailBodyHTML().isEmpty();
            // With no HTML body, a null text is sent as the literal text null, since
            // String.valueOf renders null that way.
            mail.put("MESSAGE", isHtml ? mailInfo.getEmailBodyHTML() : String.valueOf(mailInfo.getEmailBodyText()));
            mail.put("ENABLE_HTML_FORMAT", isHtml);
            JSONArray attachments = mailInfo.getAttachmentFileInfoList();
            if (attachments != null && attachments.length() > 0) {
                JSONArray files = new JSONArray();
                for (int i = 0; i < attachments.length(); i++) {
                    // Every entry needs UNIQUE_FILE_NAME: a missing one throws, the catch turns
                    // that into false, and no mail goes out.
                    files.put(new JSONObject().put("SERVER_FILE_NAME", attachments.getJSONObject(i).getString("UNIQUE_FILE_NAME")).put("DIRECTORY_PATH", IDMExportHandler.getBasePath()));
                }
                mail.put("FILE_NAME", files);
            }
            MailAction.sendMail(mail);
            LOGGER.log(Level.INFO, "Mail \"{0}\" sent to {1}", new Object[] {mail.getString("SUBJECT"), mail.getString("TO_ADDRESSES")});
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Mail not sent: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean sendSyncMail(IDMMailerInfo mailInfo, JSONObject additionalParams) {
        // Takes the same path as sendMail, so the call returns only after MailAction.sendMail has
        // returned or thrown.
        return sendMail(mailInfo, additionalParams);
    }

    /**
     * Trims each address and drops null or blank ones, so [" a@x ", "", null, "b@y"] becomes
     * "a@x,b@y"; a null list gives an empty string.
     */
    private static String join(List<String> addresses) {
        StringBuilder joined = new StringBuilder();
        if (addresses != null) {
            for (String address : addresses) {
                if (address != null && !address.trim().isEmpty()) {
                    joined.append(joined.length() == 0 ? "" : ",").append(address.trim());
                }
            }
        }
        return joined.toString();
    }
}
