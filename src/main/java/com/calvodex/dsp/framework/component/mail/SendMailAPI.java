/*
 * Queues mail requests and delivers them from one background thread, created once by getInstance
 * and reused. Callers add request maps with addSendMailInQue; run swaps the queue out every two
 * minutes and sends each map in turn. Sending builds a JavaMail Session from the stored server
 * settings, parses the sender and recipient addresses, and collects attachment descriptors from a
 * directory. Each request then goes as JSON to MailAction, which does the actual delivery. When a
 * send fails with an IOException, mailHostError is set and run probes the server with a plain
 * socket until it answers.
 */
package com.calvodex.dsp.framework.component.mail;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.MailServerUtil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMailAPI extends Thread
{
    /**
     * Holds the MIME-encoded name of the last attachment added by walk or the two-argument
     * setAttachment; it is overwritten on every file.
     */
    private String fileName = null;

    ////////Logs//////////
    private static Logger logger = Logger.getLogger("MailLogger");
    ///////////////////////

    private HashMap mailServerProperties = null;
    /**
     * Pending request maps. processMailRequests replaces the whole list rather than clearing it,
     * so the list a caller sees can change between calls.
     */
    private ArrayList<HashMap> sendMailQue = new ArrayList<HashMap>();
    /**
     * Volatile so the double-checked lazy start in getInstance never hands out a partly built
     * instance.
     */
    private static volatile SendMailAPI handle = null;
    private static boolean debugFlag = false;
    /**
     * Static and shared: handleSendFailedException sets it, and run reads it to choose between
     * sending and probing the server.
     */
    public static boolean mailHostError = false;
    private static Map<Integer, String> connectionSecurityMap = new HashMap<>();
    private Hashtable invalidHash = new Hashtable();
    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000). It is used both as the pause between
     * queue passes and as the window in isCycled.
     */
    private long recycleTime = (2 * 60 * 1000L);
    private boolean shutdownSignal = false;
    private boolean isShutdowned = false;
    /**
     * Monitor used only for the timed wait in run and the early wake-up in stopSending.
     */
    private Object recycleThread = new Object();
    private boolean isContentTypePlain = false;

    /**
     * Only canAddToMailQueue reads this limit; addSendMailInQue does not check it.
     */
    private int maxQueueSize = 100; //Maximum queue size

    /**
     * The first call fills connectionSecurityMap, builds the instance (which loads the server
     * settings) and starts its thread. Later calls return that same running instance.
     */
    public static SendMailAPI getInstance()
    {
        if (handle == null)
        {
            synchronized (SendMailAPI.class)
            {
                if (handle == null)
                {
                    connectionSecurityMap.put(1, ("SSL"));
                    connectionSecurityMap.put(2, ("TLS"));
                    connectionSecurityMap.put(-1, ("None"));
                    handle = new SendMailAPI();
                    handle.start();

                }
            }
        }
        return handle;
    }

    /**
     * Reads the settings again on each call and also updates the field that sendMail consults. A
     * null PLAIN_TEXT_MAIL entry throws NullPointerException here.
     */
    public boolean getIsContentTypePlain()
    {
        JSONObject propvalues = MailServerUtil.getMailServerSettings();
        isContentTypePlain = Boolean.valueOf(propvalues.get("PLAIN_TEXT_MAIL").toString());
        return isContentTypePlain;
    }

    /**
     * Private, so getInstance is the only way to create the object. The settings are loaded before
     * the thread starts.
     */
    private SendMailAPI()
    {
        setMailServerSettings();
    }

    /**
     * Any failure while loading is printed and swallowed. The object may then be left with null or
     * stale settings.
     */
    public void setMailServerSettings()
    {
        try
        {
            JSONObject prop = MailServerUtil.getMailServerSettings();
            setmailServerDetails(prop);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the needed keys into a fresh map and assigns it to the field. SMTP_PORT is parsed
     * from its text form into a Long, so a non-numeric port throws NumberFormatException.
     * FROM_ADDRESS is stored under both FROM_ADDRESS and FROM_MAIL_ID.
     */
    public HashMap getMailServerDetails(JSONObject prop) throws JSONException
    {
        mailServerProperties = new HashMap();
        mailServerProperties.put("MAIL_SERVER", (String) prop.get("MAIL_SERVER"));
        mailServerProperties.put("SMTP_PORT", new Long(prop.get("SMTP_PORT").toString()));
        mailServerProperties.put("FROM_ADDRESS", (String) prop.get("FROM_ADDRESS"));
        mailServerProperties.put("FROM_MAIL_ID", (String) prop.get("FROM_ADDRESS"));
        mailServerProperties.put("IS_AUTHENTICATION_REQUIRED", prop.get("IS_AUTHENTICATION_REQUIRED"));
        mailServerProperties.put("USER_NAME", (String) prop.get("USER_NAME"));
        mailServerProperties.put("PASSWORD", (String) prop.get("PASSWORD"));
        mailServerProperties.put("PLAIN_TEXT_MAIL", prop.get("PLAIN_TEXT_MAIL"));
        mailServerProperties.put("USE_SECURE_CONN", prop.get("USE_SECURE_CONN"));
        isContentTypePlain = Boolean.valueOf(mailServerProperties.get("PLAIN_TEXT_MAIL").toString());
        logger.info("  the conn type we are sending " + mailServerProperties.get("USE_SECURE_CONN"));
        return mailServerProperties;
    }

    /**
     * The cast requires PLAIN_TEXT_MAIL to be a real Boolean in the JSON. A string there throws
     * ClassCastException after mailServerProperties has already been replaced.
     */
    public void setmailServerDetails(JSONObject prop) throws Exception
    {
        mailServerProperties = getMailServerDetails(prop);
        isContentTypePlain = (Boolean) mailServerProperties.get("PLAIN_TEXT_MAIL");
    }

    /**
     * Reloads only after a first successful load, so a null map is never refreshed here.
     */
    public void updateMailServerSettings()
    {
        try
        {
            if (mailServerProperties != null)
            {
                setMailServerSettings();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends every map from the caller's list. The lock is on the caller's list, not on
     * sendMailQue.
     */
    public void addSendMailInQue(ArrayList<HashMap> inQ)
    {
        try
        {
            synchronized (inQ)
            {
                sendMailQue.addAll(inQ);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For example, with 100 entries pending, 100 < 100 is false, so callers should hold off.
     */
    public boolean canAddToMailQueue()
    {
        return sendMailQue.size() < maxQueueSize;
    }

    /**
     * Never returns: every Throwable is printed and the loop goes on. In normal mode it sends the
     * queue and then waits up to recycleTime, or less if stopSending notifies.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                if (!mailHostError)
                {
                    processMailRequests();
                    synchronized (recycleThread)
                    {
                        recycleThread.wait(recycleTime);
                    }
                }
                else
                {
                    // updateMailServerStatus returns true while the server is still unreachable,
                    // so the thread waits before probing again. Once the server answers it returns
                    // false, and the next pass sends at once.
                    if (updateMailServerStatus())
                    {
                        synchronized (recycleThread)
                        {
                            recycleThread.wait(recycleTime);
                        }
                    }
                }
            }
            catch (Throwable th)
            {
                th.printStackTrace();
            }
        }
    }

    /**
     * Opens and closes a plain TCP socket to MAIL_SERVER:SMTP_PORT as a reachability check. A
     * connect failure is printed and the flag stays true.
     */
    private boolean updateMailServerStatus()
    {
        try
        {
            String mailServer = ((String) mailServerProperties.get("MAIL_SERVER"));
            Integer port = Integer.valueOf(mailServerProperties.get("SMTP_PORT").toString());
            Socket soc = new Socket(mailServer, port);
            soc.close();
            mailHostError = false;
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        return mailHostError;
    }

    public boolean isValidHost()
    {
        return !mailHostError;
    }

    public void clearHostError()
    {
        mailHostError = false;
    }

    /**
     * Drops the recorded entry for this user so the address is no longer treated as invalid.
     */
    public void clearInvalidMailId(String userName)
    {
        if (invalidHash.get(userName) != null)
        {
            invalidHash.remove(userName);
        }
    }

    /**
     * lastCycleTime must be milliseconds as a decimal string. For example, with recycleTime
     * 120000, a stamp 100000 ms old gives true and one 130000 ms old gives false. A missing stamp
     * gives false.
     */
    private boolean isCycled(HashMap map)
    {
        String time = (String) map.get("lastCycleTime");
        if (time == null)
        {
            return false;
        }
        if (System.currentTimeMillis() - Long.valueOf(time) > recycleTime)
        {
            return false;
        }
        return true;
    }

    /**
     * Takes the current list and puts an empty one in its place, so maps added while sending go
     * into the next pass. Each map is sent with a 100 ms pause after it; a failure is logged and
     * passed to handleSendFailedException, and the loop continues with the next map.
     */
    public void processMailRequests()
    {
        ArrayList<HashMap> sendMailQueCopy = null;
        synchronized (sendMailQue)
        {
            sendMailQueCopy = sendMailQue;
            sendMailQue = new ArrayList<HashMap>();
        }

        if (sendMailQueCopy.size() > 0)
        {
            for (Object object : sendMailQueCopy)
            {
                HashMap map = (HashMap) object;
                try
                {
                    sendMail(map);
                    Thread.sleep(100);
                }
                catch (Exception mex)
                {
                    logger.log(Level.SEVERE, "Exception " + mex.getMessage() + " occured while mailing " + map);
                    mex.printStackTrace();
                    handleSendFailedException(mex, map);
                }

                // Checked after each map, so stopSending ends a pass early without dropping the
                // map in progress.
                if (shutdownSignal)
                {
                    break;
                }
            }
        }
    }

    /**
     * Builds a new Session for each mail from mailProperties. IS_AUTHENTICATION_REQUIRED must be
     * non-null, since it is read through toString.
     */
    public boolean sendMail(HashMap mailDetails, HashMap mailProperties) throws Exception
    {
        String mailServer = ((String) mailProperties.get("MAIL_SERVER"));

        // These are the JVM-wide system properties, and they are changed in place. That is why
        // each branch below removes the keys set by the other security modes on earlier calls.
        Properties properties = System.getProperties();
        properties.put("mail.smtp.host", mailServer);
        properties.put("mail.smtp.sendpartial", "true");
        if (Boolean.valueOf(mailProperties.get("IS_AUTHENTICATION_REQUIRED").toString()))
        {
            properties.put("mail.smtp.auth", "true");
        }
        else
        {
            properties.put("mail.smtp.auth", "false");
        }
        if (mailProperties.get("SMTP_PORT") != null)
        {
            properties.put("mail.smtp.port", mailProperties.get("SMTP_PORT").toString());
        }
        String usetls = (String) mailProperties.get("USE_SECURE_CONN");

        // "TLS" in any letter case turns on STARTTLS. Any other value except "none", such as
        // "SSL", wraps the socket in SSLSocketFactory on the SMTP port and turns off fallback to
        // plain text.
        if (usetls != null && !usetls.equalsIgnoreCase("none"))
        {
            if (usetls.equalsIgnoreCase("tls"))
            {
                properties.put("mail.smtp.starttls.enable", "true");
                properties.put("mail.smtp.starttls.required", "true");
                properties.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");
                properties.remove("mail.smtp.socketFactory.port");
                properties.remove("mail.smtp.socketFactory.class");
                properties.remove("mail.smtp.socketFactory.fallback");
            }
            else
            {
                properties.put("mail.smtp.socketFactory.port", mailProperties.get("SMTP_PORT").toString());
                properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                properties.put("mail.smtp.socketFactory.fallback", "false");

                properties.remove("mail.smtp.starttls.enable");
                properties.remove("mail.smtp.starttls.required");
                properties.remove("mail.smtp.ssl.protocols");
            }
        }
        else
        {
            properties.remove("mail.debug");
            properties.remove("mail.smtp.starttls.required");
            properties.remove("mail.smtp.starttls.enable");
            properties.remove("mail.smtp.socketFactory.port");
            properties.remove("mail.smtp.socketFactory.class");
            properties.remove("mail.smtp.socketFactory.fallback");
            properties.remove("mail.smtp.ssl.protocols");
        }

        Session session = Session.getInstance(properties);
        // When authentication is required, the first Session is replaced by one carrying the
        // credentials.
        if (Boolean.valueOf(mailProperties.get("IS_AUTHENTICATION_REQUIRED").toString()))
        {
            String userName = ((String) mailProperties.get("USER_NAME"));
            String password = ((String) mailProperties.get("PASSWORD"));
            Authenticator auth = new SMTPAuthenticator(userName, password);
            session = Session.getInstance(properties, auth);
        }
        session.setDebug(debugFlag);

        sendMail(mailDetails, session, mailProperties);
        return true;
    }

    /**
     * Uses the settings last loaded by setmailServerDetails.
     */
    public boolean sendMail(HashMap mailDetails) throws Exception
    {
        return sendMail(mailDetails, mailServerProperties);
    }

    /**
     * Returns silently when MailHandler reports no mail configuration. Otherwise it copies the
     * lowercase subject and message keys to uppercase ones and joins the toAddress and ccAddress
     * arrays into comma strings. The whole map goes as JSON to MailAction.sendBulkMailMsg, with
     * the server settings taken from MailHandler rather than from mailProp.
     */
    public void sendMail(HashMap mailDetails, Session session, HashMap mailProp) throws Exception
    {
        if (!MailHandler.isMailConfigured())
        {
            return;
        }

        mailDetails.put("SUBJECT", mailDetails.get("subject"));
        mailDetails.put("MESSAGE", mailDetails.get("message"));

        MimeMessage mess = new MimeMessage(session);
        // Parsing each address through InternetAddress throws AddressException on a malformed one,
        // so such a request fails before it is handed off.
        setEmailAddress(mailDetails, mess, mailProp);

        if (mailDetails.containsKey("toAddress") && mailDetails.get("toAddress") != null)
        {
            mailDetails.put("TO_ADDRESSES", String.join(",", (String[]) mailDetails.get("toAddress")));
        }
        if (mailDetails.containsKey("ccAddress") && mailDetails.get("ccAddress") != null)
        {
            mailDetails.put("CC_ADDRESS", String.join(",", (String[]) mailDetails.get("ccAddress")));
        }

        String message = ((String) mailDetails.get("message"));
        Boolean isGPOAlert = (Boolean) mailDetails.get("isGPOAlert");
        if (isGPOAlert == null)
        {
            isGPOAlert = Boolean.FALSE;
        }

        // Summary alerts are always sent as HTML
        if (mailDetails.get("isSummary") != null)
        {
            // This writes the shared field, so later mails also go out as HTML until the settings
            // are reloaded.
            isContentTypePlain = false;
        }
        JSONArray fileArray = new JSONArray();
        if (isContentTypePlain)
        {
            mailDetails.put("ENABLE_HTML_FORMAT", false);
            mailDetails.put("IGNORE_SERVER_FORMAT", true);
        }
        else
        {
            mailDetails.put("ENABLE_HTML_FORMAT", true);
            mailDetails.put("IGNORE_SERVER_FORMAT", true);
        }

        // Replaces the empty array created above with the descriptors gathered from the attachment
        // directory.
        fileArray = setAttachment(mailDetails);
        mailDetails.put("FILE_NAME", fileArray);

        JSONObject mailJsonProperties = new JSONObject(mailDetails);
        JSONObject mailServerProperties = MailHandler.getMailSettings();
        MailAction.sendBulkMailMsg(mailJsonProperties, mailServerProperties);
    }

    /**
     * Sets the subject in UTF-8, keeps only attachments whose names match nothing in
     * emptyFileList, and hands the map to MailAction.sendMail. It does not check
     * MailHandler.isMailConfigured.
     */
    public void sendMail(HashMap mailDetails, Session session, ArrayList emptyFileList, HashMap mailProp) throws Exception
    {
        MimeMessage mess = new MimeMessage(session);
        setEmailAddress(mailDetails, mess, mailProp);
        String message = ((String) mailDetails.get("message"));

        mess.setSubject((String) mailDetails.get("subject"), "UTF-8");

        JSONArray fileArray = new JSONArray();
        fileArray = setAttachment(mailDetails, emptyFileList);
        mailDetails.put("FILE_NAME", fileArray);

        JSONObject mailJsonProperties = new JSONObject(mailDetails);
        MailAction.sendMail(mailJsonProperties);
    }

    /**
     * An empty or missing FROM_ADDRESS leaves the sender unset. toAddress and ccAddress must be
     * String arrays, not lists.
     */
    public void setEmailAddress(HashMap mailDetails, MimeMessage mess, HashMap mailProp) throws Exception
    {
        String from = (String) mailProp.get("FROM_ADDRESS");
        if (from != null && !from.equals(""))
        {
            mess.setFrom(new InternetAddress(from));
        }

        if (mailDetails.get("toAddress") != null)
        {
            String to[] = (String[]) mailDetails.get("toAddress");
            InternetAddress[] toInternetAddress = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++)
            {
                // A null or empty to entry leaves a null slot in the array at that position.
                if (to[i] != null && to[i].length() > 0)
                {
                    toInternetAddress[i] = new InternetAddress(to[i].trim());
                }
            }
            mess.setRecipients(Message.RecipientType.TO, toInternetAddress);
        }
        mess.setSentDate(new Date());
        if (mailDetails.get("ccAddress") != null)
        {
            String cc[] = (String[]) mailDetails.get("ccAddress");
            InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
            for (int i = 0; i < cc.length; i++)
            {
                // Every cc entry must be non-null, because it is trimmed without a check.
                ccInternetAddress[i] = new InternetAddress(cc[i].trim());
            }
            mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);
        }
    }

    /**
     * attachment names a directory. Each regular file under it, at any depth, becomes a JSON
     * descriptor holding its name, type FILE and parent path.
     */
    public JSONArray setAttachment(HashMap mailDetails) throws Exception
    {
        JSONArray fileArray = new JSONArray();
        String attachment = (String) mailDetails.get("attachment");

        if (attachment != null)
        {
            walk(attachment, fileArray);
        }

        return fileArray;
    }

    /**
     * listFiles returns null when the path is not a readable directory, so nothing is added. The
     * running total is local to each call, so each subdirectory starts again from zero.
     */
    private void walk(String path, JSONArray fileArray) throws Exception
    {
        File root = new File(path);

        File[] list = root.listFiles();

        if (list == null)
        {
            return;
        }

        long totalFileSize = 0;

        for (File f : list)
        {
            if (f.isDirectory())
            {
                walk(f.getAbsolutePath(), fileArray);
            }
            else
            {

                // The limit is a whole number of megabytes, read again for each file. A
                // non-numeric value throws NumberFormatException.
                int max_attchment_size = Integer.parseInt(FAPPersUtil.getSyMParameter("MAIL_ATTACHMENT_LIMIT"));
                File file = f.getAbsoluteFile();
                JSONObject fileObject = new JSONObject();
                logger.log(Level.INFO, "filename is " + file);
                logger.log(Level.INFO, "filesize is " + file.length());
                // Integer division rounds down to whole megabytes. For example, with a limit of
                // 10, a 6 MB file passes (6 < 10) and adds 6 MB to the total. A following 4.5 MB
                // file alone gives 4 < 10, but the combined 10.5 MB gives 10 < 10, so it is
                // skipped.
                if ((file.length() / (1024 * 1024)) < max_attchment_size)
                {
                    if (((totalFileSize + file.length()) / (1024 * 1024)) < max_attchment_size)
                    {
                        totalFileSize += file.length();
                        fileName = MimeUtility.encodeText(file.getName(), "UTF-8", "B");
                        fileObject.put("SERVER_FILE_NAME", file.getName());
                        fileObject.put("ATTACHMENT_TYPE", "FILE");
                        fileObject.put("DIRECTORY_PATH", path);

                        fileArray.put(fileObject);
                    }
                    else
                    {
                        logger.log(Level.INFO, "Cannot send filename " + file + " as total attachment size is greater than " + max_attchment_size + "MB");
                    }
                }
                else
                {
                    logger.log(Level.INFO, "Cannot send filename " + file + " as filesize is greater than " + max_attchment_size + "MB");
                }
            }
        }
    }

    /**
     * Lists only the files directly inside the attachment directory. A file is skipped when its
     * name, with underscores turned into spaces, contains any emptyFileList entry from index 1
     * onward; index 0 is never compared.
     */
    public JSONArray setAttachment(HashMap mailDetails, ArrayList emptyFileList) throws Exception
    {
        String attachment = (String) mailDetails.get("attachment");
        JSONArray fileArray = new JSONArray();
        if (attachment != null)
        {
            File fFile = new File(attachment);
            if (fFile.exists())
            {
                logger.log(Level.INFO, "files are existing");
                File fList[] = fFile.listFiles();
                String temp = null;
                for (int i = 0; i < fList.length; i++)
                {
                    int mailsendflag = 0;
                    // For example, Disk_Report.pdf becomes "Disk Report.pdf" and matches an entry
                    // "Disk Report", so that file is left out.
                    temp = fList[i].getName().replaceAll("_", " ");
                    for (int j = 1; j < emptyFileList.size(); j++)
                    {
                        if (temp.indexOf((String) emptyFileList.get(j)) != -1)
                        {
                            mailsendflag = 1;

                        }
                    }
                    if (mailsendflag == 0)
                    {
                        logger.log(Level.INFO, "filename is " + fList[i]);
                        fileName = MimeUtility.encodeText(fList[i].getName(), "UTF-8", "B");
                        JSONObject fileObject = new JSONObject();
                        fileObject.put("SERVER_FILE_NAME", fList[i].getName());
                        fileObject.put("ATTACHMENT_TYPE", "FILE");
                        fileObject.put("DIRECTORY_PATH", attachment);
                        fileArray.put(fileObject);
                    }
                }

            }
        }
        return fileArray;
    }

    /**
     * Follows the chain of MessagingException.getNextException and logs each nested message. The
     * walk stops at the first exception that is not a MessagingException, or when the chain ends.
     */
    private void handleSendFailedException(Exception mex, HashMap map)
    {
        Exception ex = mex;
        boolean resend = false;
        do
        {
            if (ex instanceof MessagingException)
            {
                ex = ((MessagingException) ex).getNextException();
                if (ex != null)
                {
                    logger.log(Level.INFO, ex.getMessage());
                }
            }
            else if (ex instanceof IOException)
            {
                logger.log(Level.INFO, "Network Failure or Mail Server Down " + ex.getMessage());
                ex.printStackTrace();
                // Switches run into probe mode. The remaining maps of the current pass are still
                // attempted.
                mailHostError = true;
                ex = null; //end of chain
            }
            else
            {
                logger.log(Level.INFO, "The exception is :" + ex.getMessage());
                ex.printStackTrace();
                ex = null; //end of chain
            }
        }
        while (ex != null);
    }

    /**
     * Replaces the to and cc arrays in place through getRemovedAddress and returns the same map.
     */
    private HashMap removeInValidAddress(HashMap mailDetails, Address[] invalid)
    {
        if (mailDetails.get("toAddress") != null)
        {
            mailDetails.put("toAddress", getRemovedAddress((String[]) mailDetails.get("toAddress"), invalid));
        }
        if (mailDetails.get("ccAddress") != null)
        {
            mailDetails.put("ccAddress", getRemovedAddress((String[]) mailDetails.get("ccAddress"), invalid));
        }
        return mailDetails;
    }

    /**
     * The result has the same length as the input, and the kept addresses are packed at the front.
     * With one invalid entry, for example [a, b] against [b] gives [a, null]. The comparison
     * ignores letter case and uses Address.toString.
     */
    private String[] getRemovedAddress(String[] address, Address[] invalid)
    {
        String[] ret = new String[address.length];
        int count = 0;
        for (int i = 0; i < address.length; i++)
        {
            for (int j = 0; j < invalid.length; j++)
            {
                if (!address[i].equalsIgnoreCase(invalid[j].toString()))
                {
                    ret[count++] = address[i];
                }
            }
        }
        return ret;
    }

    /**
     * Raises shutdownSignal and wakes run from its wait. It then polls every 500 ms and returns
     * only once isShutdowned is true.
     */
    public void stopSending()
    {
        if (isShutdowned)
        {
            return;
        }
        shutdownSignal = true;
        synchronized (recycleThread)
        {
            recycleThread.notify();
        }
        while (true)
        {
            if (isShutdowned)
            {
                break;
            }
            try
            {
                Thread.sleep(500);
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Supplies the stored credentials to JavaMail when the server asks for authentication.
     */
    private static class SMTPAuthenticator extends javax.mail.Authenticator
    {

        private String userName = null;
        private String password = null;

        public SMTPAuthenticator(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }

        /**
         * Returns null when either the user name or the password is missing, which gives JavaMail
         * no credentials.
         */
        public PasswordAuthentication getPasswordAuthentication()
        {
            if (userName != null && password != null)
            {
                return new PasswordAuthentication(userName, password);
            }
            else
            {
                return null;
            }
        }
    }
}
