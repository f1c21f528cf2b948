/*
 * Builds archive-related notification emails. Each public method picks a localized subject and
 * body from the product bundle, appends the server name to the subject, and adds the affected file
 * names or details to the body as separate lines. All of them pass the result to one private
 * sender, which looks up the recipients configured for archive integrity notifications.
 * Single-file methods wrap the name in a one-element list and delegate to their list versions.
 */
package com.calvodex.ela.server.archive.integrity.notifier;

import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveEmailNotifier {

    private static final Logger LOGGER = Logger.getLogger(ArchiveEmailNotifier.class.getName());

    public static void notifyTamperedArchiveFile(String file, int identifiedType) {
        List<String> fileList = new ArrayList<String>();
        fileList.add(file);
        notifyTamperedArchiveFiles(fileList, identifiedType);
    }

    /**
     * identifiedType 1 selects the creation wording, 2 the loading wording, and any other value
     * keeps the monitoring wording. Each file is appended as its own line in the form "<br/> -
     * name".
     */
    public static void notifyTamperedArchiveFiles(List<String> tamperedFileList, int identifiedType) {
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.email.subject.archivetampered") + ": " + ServerDetailsBean.getInstance().getServerName();
        String message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivetamperedduringmonitor");
        if (identifiedType == 1) {
            message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivetamperedduringcreation");
        } else if (identifiedType == 2) {
            message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivetamperedduringloading");
        }
        for (String file : tamperedFileList) {
            message += "<br/>" + " - " + file;
        }
        sendEmail(subject, message);
    }

    public static void notifyNotFoundArchiveFiles(String file, int identifiedType) {
        List<String> fileList = new ArrayList<String>();
        fileList.add(file);
        notifyNotFoundArchiveFiles(fileList, identifiedType);
    }

    /**
     * Only type 2 changes the wording, to the loading text. Every other value, including 1, keeps
     * the monitoring text.
     */
    public static void notifyNotFoundArchiveFiles(List<String> fileList, int identifiedType) {
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.email.subject.archivenotfound") + ": " + ServerDetailsBean.getInstance().getServerName();
        String message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivenotfoundduringmonitor");
        if (identifiedType == 2) {
            message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivenotfoundduringloading");
        }
        for (String file : fileList) {
            message += "<br/>" + " - " + file;
        }
        sendEmail(subject, message);
    }
    
     /**
      * The wording does not depend on how the denial was found. An empty list still sends a mail
      * containing only the header text.
      */
     public static void notifyAccessDeniedArchiveFiles(List<String> accessDeniedList) {
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.email.subject.archiveaccessdenied") + ": " + ServerDetailsBean.getInstance().getServerName();
        String message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archiveaccessdenied");
        for (String file : accessDeniedList) {
            message += "<br/>" + " - " + file;
        }
        sendEmail(subject, message);
    }

     public static void notifyAccessDeniedArchiveFiles(String file) {
        List<String> fileList = new ArrayList<String>();
        fileList.add(file);
        notifyAccessDeniedArchiveFiles(fileList);
    }
    /**
     * The given name is appended as a single line after the connectivity-failure message.
     */
    public static void notifyInternetDisconnection(String file) {
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.email.subject.connectivity.failed") + ": " + ServerDetailsBean.getInstance().getServerName();
        String message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.connectivity.failed");
        message += "<br/>" + " - " + file;
        sendEmail(subject, message);
    }

    /**
     * The bucket name is appended as one line after the deleted-bucket message.
     */
    public static void notifyDeletedBucket(String bucketName) {
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.cloud.bucket.deleted") + ": " + ServerDetailsBean.getInstance().getServerName();
        String message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.cloud.bucket.deleted");
        message += "<br/>" + " - " + bucketName;
        sendEmail(subject, message);
    }
    
    /**
     * The body names the host with its format in parentheses, followed by the from and to times in
     * the order given, all on one line.
     */
    public static void notifyMissingArchiveFiles(String hostName, String formatName, String startTime, String endTime) {
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.email.subject.archivemissing") + ": " + ServerDetailsBean.getInstance().getServerName();
        String message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivemissing");
        message += "<br/>" + "  " + hostName + "(" + formatName + ")" + "  ";
        message += ProductBundle.getInstance().getString("ela.settings.archive.email.body.from") + " " + startTime + " " + ProductBundle.getInstance().getString("ela.settings.archive.email.body.to") + " " + endTime;
        sendEmail(subject, message);
    }

    /**
     * The destination follows the body text on the same line, and the file name and the custom
     * message each get their own line.
     */
    public static void notifyFailureZipUploads(String fileName, String destinationLocation, String customMessage) {
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.email.subject.archives.cantbeuploadedtodestination") + ": " + ServerDetailsBean.getInstance().getServerName();
        String message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archives.cantbeuploadedtodestination") + " " + destinationLocation;
        message += "<br/>" + "  " + fileName + " ";
        message += "<br/>" + "  " + customMessage;
        sendEmail(subject, message);
    }

    /**
     * Combines up to three sections into one mail and sends it only when at least one list is
     * non-empty. For example, empty tampered and not-found lists with one access-denied name
     * produce a mail with just the access-denied section.
     */
    public static void notifynotintactArchiveFiles(List<String> tamperedFileNameList, List<String> notFoundArchiveList, List<String> accessDeniedList, final int tamperIdentifiedType, final int notFoundIdentifiedType, final int accessDeniedType) {
        String message = "";
        boolean sendEmail = false;
        String subject = ProductBundle.getInstance().getString("ela.settings.archive.email.subject.archivefiles.not.intact") + ": " + ServerDetailsBean.getInstance().getServerName();
        // The first section assigns the message rather than appending to it. Type 2 selects the
        // loading wording and anything else the monitoring wording; unlike
        // notifyTamperedArchiveFiles, there is no creation wording here.
        if (!tamperedFileNameList.isEmpty()) {
            if (tamperIdentifiedType == 2) {
                message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivetamperedduringloading");
            } else {
                message = ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivetamperedduringmonitor");
            }
            for (String file : tamperedFileNameList) {
                message += "<br/>" + " - " + file;
            }
            message += "<br/>";
            sendEmail = true;
        }
        // Later sections append to the message. The tampered and not-found sections each end with
        // a line break, so the next header starts on a new line.
        if (!notFoundArchiveList.isEmpty()) {
            if (notFoundIdentifiedType == 2) {
                message += ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivenotfoundduringloading");
            } else {
                message += ProductBundle.getInstance().getString("ela.settings.archive.email.message.archivenotfoundduringmonitor");
            }
            for (String file : notFoundArchiveList) {
                message += "<br/>" + " - " + file;
            }
            message += "<br/>";
            sendEmail = true;
        }
        if (!accessDeniedList.isEmpty()) {
            // Type 7 selects the loading wording. Any other value, such as the 8 passed by the
            // integrity executor, selects the scheduled-check wording. This last section adds no
            // trailing break.
            if(accessDeniedType == 7){
                message += ProductBundle.getInstance().getString("ela.settings.archive.email.message.archiveaccessdenied.loading");
            }else{
                message += ProductBundle.getInstance().getString("ela.settings.archive.email.message.archiveaccessdenied.integrity.schedule");
            }
            for (String file : accessDeniedList) {
                message += "<br/>" + " - " + file;
            }
            sendEmail = true;
        }
        if (sendEmail) {
            sendEmail(subject, message);
        }
    }  

    /**
     * Recipients come from the notification settings under "ArchiveIntegrityDownNotification". A
     * null result or an exception leaves the builder empty, and the exception is only logged at
     * warning level.
     */
    public static String getToAddress() {
        StringBuilder toaddress = new StringBuilder();
        try {
            String tempMail = ProductNotificationManager.getMailIdsforNotification("ArchiveIntegrityDownNotification");
            if (tempMail != null) {
                toaddress.append(tempMail);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in getting toAddress : {0}  ", e.toString());
        }
        return toaddress.toString();
    }

    /**
     * A failed send, as reported by sendMail, is only logged. Callers get no return value or
     * exception for it, so every notify method carries on as if the mail had gone out.
     */
    private static void sendEmail(String subject, String message) {
        String to = getToAddress();
        if (to != null) {
            Mailer mailer = new Mailer(to, subject, message, true);
            if (mailer.sendMail()) {
                LOGGER.log(Level.INFO, "Notification Email sent to {0}", to);
            } else {
                LOGGER.log(Level.INFO, "Unable to send notification email to {0}", to);
            }
        }
    }
}
