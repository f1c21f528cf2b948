/*
 * Sends alert mail for LAAlertAudit rows added since the last run. The in-memory id
 * currAlertStatusId is compared with the AlertStatusId value from SystemConfigurations. When they
 * differ, audit rows filtered on AUDIT_ID by both ids are loaded with their notification settings
 * and rendered through HTML templates. Each mail is sent, and afterwards the in-memory id moves up
 * to the stored one. A per-day counter caps successful sends at EC_dailyMailLimit, switches the
 * mailLimitStatus setting to "enable" when the cap is hit, and resets on a new day. A failed send
 * marks its audit row with STATUS -1. The id, day and counter live in fields, so they carry over
 * only when the same instance runs again.
 */
package com.adventnet.sa.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.HTMLFileReader;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * <p>
 * Send alert mail here.</p>
 */
public class MailAlert implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(MailAlert.class.getName());
    /**
     * currAlertStatusId is the last audit id already handled; updatedAlertStatusId is re-read at
     * the start of every run.
     */
    long currAlertStatusId, updatedAlertStatusId;
    /**
     * currentDay is a day of year (1..366); dailyCount counts mails sent successfully on that day.
     */
    int currentDay = 1, dailyCount = 0;
    /**
     * The values this class checks are "disable", "enable", "disableToday" and "disableComplete",
     * read from the mailLimitStatus system property.
     */
    String mLimStatus = "disable";
    Map mailServerSettings;

    public MailAlert(long currAlertStatusId) {
        LOGGER.log(Level.INFO, "MailAlert: new thread created...");
        this.currAlertStatusId = currAlertStatusId;
        currentDay = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR);
        mLimStatus = System.getProperty("mailLimitStatus", "disable");
        // Unless the limit is set to "disableComplete", each new instance resets the setting to
        // "disable".
        if(!mLimStatus.equals("disableComplete")){
            ProductConfigurationManager.setProductConfiguration("mailLimitStatus", "disable");
        }
    }

    @Override
    public void run() {
        try {
            /*
            check if the currAlertStatusId (in memory) is equal to the updatedAlertStatusId from SystemConfigurations table,
            if they are equal then there is no new mail for this instance to send...
             */
            updatedAlertStatusId = Long.parseLong(getStatusFromSysConf("AlertStatusId"));
            // getStatusFromSysConf yields "0" when the row is missing or the lookup fails. A
            // non-numeric value makes parseLong throw, which the outer catch prints, and no mail
            // is sent.
            if (currAlertStatusId == updatedAlertStatusId) {
                LOGGER.log(Level.INFO, "MailAlert: currAlertStatusId  : " + currAlertStatusId + " and updatedAlertStatusId : " + updatedAlertStatusId + " is equal.. No mail to send :");
                return;
            }
            
            // for daily limit
            
            int globalLimit = Integer.parseInt(System.getProperty("EC_dailyMailLimit", "500"));
            // Re-read on every run, so a change to the property takes effect on the next run.
            mLimStatus = System.getProperty("mailLimitStatus", "disable");
            
            int today = new GregorianCalendar().get(GregorianCalendar.DAY_OF_YEAR);
            // Only the day of year is compared, so 365 followed by 1 at a year change also counts
            // as a new day.
            if (currentDay != today) {
                currentDay = today;
                dailyCount = 0;
                // reset the mail limit status on a new day
                if (mLimStatus.equals("enable") || mLimStatus.equals("disableToday")) {
                    ProductConfigurationManager.setProductConfiguration("mailLimitStatus", "disable");
                }
            }
            
            // When the stored id is lower than the in-memory one, nothing is sent and the
            // in-memory id is not moved back.
            if (updatedAlertStatusId <= currAlertStatusId) {
                return;
            }
            //get LAAlertAudit joined with NotfnConfigType, NotfnConfiguration, NotificationType, HostNotification and HostGroupNotification
            Table table = new Table("LAAlertAudit");
            SelectQueryImpl sql = new SelectQueryImpl(table);
            Column col1 = new Column("LAAlertAudit", "*");
            Column col2 = new Column("NotfnConfigType", "*");
            Column col3 = new Column("NotfnConfiguration", "*");
            Column col4 = new Column("NotificationType", "*");
            Column col5 = new Column("HostNotification", "*");
            Column col6 = new Column("HostGroupNotification", "*");
            sql.addSelectColumn(col1);
            sql.addSelectColumn(col2);
            sql.addSelectColumn(col3);
            sql.addSelectColumn(col4);
            sql.addSelectColumn(col5);
            sql.addSelectColumn(col6);
            String[] notifid = {"NOTIFID"};
            // The audit row's NF_ID links to NotfnConfigType.NOTIFID; every other table joins on
            // NOTIFID.
            Join join1 = new Join("LAAlertAudit", "NotfnConfigType", new String[]{"NF_ID"}, notifid, 2);
            Join join2 = new Join("NotfnConfigType", "NotfnConfiguration", notifid, notifid, 2);
            Join join3 = new Join("NotfnConfigType", "NotificationType", notifid, notifid, 2);
            Join join4 = new Join("NotfnConfigType", "HostNotification", notifid, notifid, 1);
            Join join5 = new Join("NotfnConfigType", "HostGroupNotification", notifid, notifid, 1);
            sql.addJoin(join1);
            sql.addJoin(join2);
            sql.addJoin(join3);
            sql.addJoin(join4);
            sql.addJoin(join5);
            Column col = new Column("LAAlertAudit", "AUDIT_ID");
            Criteria cri = new Criteria(col, new Long(currAlertStatusId), 5);
            cri = cri.and(new Criteria(col, new Long(updatedAlertStatusId), 6));
            sql.setCriteria(cri);
            LOGGER.log(Level.FINE, "MailAlert: currAlertStatusId (in memory) : " + currAlertStatusId);
            LOGGER.log(Level.FINE, "MailAlert: updatedAlertStatusId (from SystemConfiguration table)" + updatedAlertStatusId);
            // Logged only. With ids 100 and 120 it reports 20, but the query decides how many rows
            // actually come back.
            Long l = updatedAlertStatusId-currAlertStatusId;
            LOGGER.log(Level.FINE, "MailAlert: Number of mail to be sent in this thread is :" + l);
            DataObject dob = DataAccess.get(sql);
            if (dob.size("LAAlertAudit") > 0) {
                LOGGER.log(Level.FINE, "MailAlert: LAAlertAudit has rows");
                // Makes the switch to "enable" happen at most once per run.
                int status = 0;
                Iterator laIter = dob.getRows("LAAlertAudit");
                while (laIter.hasNext()) {
                    Row laAA = (Row) laIter.next();
                    Long notifId = (Long) laAA.get("NF_ID");
                    
                    // A limit of 0 turns the cap off. With limit 500 and 500 mails already sent,
                    // 501 > 500 skips the row. Skipped alerts are neither sent nor marked, and the
                    // id still advances past them.
                    if ((dailyCount + 1) > globalLimit && globalLimit != 0){
                        // The setting is switched only from "disable", so a "disableToday" or
                        // "disableComplete" setting is left as it is.
                        if(mLimStatus.equals("disable") && status == 0){
                            status = 1;
                            ProductConfigurationManager.setProductConfiguration("mailLimitStatus", "enable");
                        }
                        LOGGER.fine("Daily limit for Mails reached. Skipping Mail notification");
                        continue;
                    }
                    
                    //get the list of email id.
                    Row nfCon = dob.getRow("NotfnConfiguration", new Criteria(new Column("NotfnConfiguration", "NOTIFID"), notifId, 0));
                    String to = (String) nfCon.get("MAILID");
                    String mail_sub = (String) nfCon.get("MAIL_SUBJECT");
                    String mail_desc = (String) nfCon.get("MAIL_DESCRIPTION");
                    HashMap msgProps = new HashMap();
                    String host = (String) laAA.get("SOURCE");
                    Long nofnTime = (Long) laAA.get("NOTIFIEDTIME");
                    String logMsg = (String) laAA.get("ERROR_DETAILS");
                    // ERROR_DETAILS is split at its first colon: "sshd: Failed login" gives "sshd"
                    // and " Failed login". Without a colon, msg[1] does not exist; the exception
                    // then ends the run before the id advances, so the same range is tried again
                    // next run.
                    String msg[] = logMsg.split(":", 2);
                    Long auditId = (Long) laAA.get("AUDIT_ID");
                    Row nfnType = dob.getRow("NotificationType", new Criteria(new Column("NotificationType", "NOTIFID"), notifId, 0));
                    Integer occurance = (Integer) nfnType.get("NOOFOCCURRENCE");
                    String criticality = (String) nfnType.get("CRITICALITY");
                    String notifName = (String) nfnType.get("NOTIFNAME");
                    Calendar cal = Calendar.getInstance();
                    // The time is formatted in the server's default time zone and locale.
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss, EEE, MMM dd yyyy");
                    cal.setTimeInMillis(nofnTime);
                    String nfnTime = sdf.format(cal.getTime());
                    LOGGER.log(Level.FINER, "NotifId: " + notifId + " Source:" + host);
                    ResourceBundle rb = ProductBundle.getInstance().getBundle();
                    // The stored criticality is a key suffix into the product bundle; a missing
                    // key throws MissingResourceException and ends the run.
                    criticality = rb.getString("AddAlert." + criticality);
                    msgProps.put("Host", escapeHtml(host));
                    //Escaping Regex Meta Characters
                    msgProps.put("Application", Matcher.quoteReplacement(escapeHtml(msg[0])));
                    msgProps.put("Time", nfnTime);
                    msgProps.put("Criticality", criticality);
                    msgProps.put("NoOfOccurances", occurance);
                    //Escaping Regex Meta Characters 
                    msgProps.put("Message", Matcher.quoteReplacement(escapeHtml(msg[1])));
                    msgProps.put("Notes", mail_desc);
                    msgProps.put("AlertName", notifName);
                    //mail.subject $source|$alertname|$hostname
                    if (mail_sub.indexOf("$source") != -1) {
                        mail_sub = mail_sub.replaceAll("\\$source", Matcher.quoteReplacement(msg[0]));
                    }
                    if (mail_sub.indexOf("$hostname") != -1) {
                        mail_sub = mail_sub.replaceAll("\\$hostname", host);
                    }
                    if (mail_sub.indexOf("$alertname") != -1) {
                        mail_sub = mail_sub.replaceAll("\\$alertname", Matcher.quoteReplacement(notifName));
                    }
                    // An empty configured subject falls back to "alert name | host | source".
                    String subject = "".equals(mail_sub) ? (notifName + " | " + host + " | " + Matcher.quoteReplacement(msg[0])) : mail_sub;
                    // A failed send marks the audit row; only successful sends count toward the
                    // daily limit.
                    boolean result = sendMail(to, msgProps, subject);
                    if (!result) {
                        updatelaAA(auditId);
                    }else{
                        dailyCount++;
                    }
                }
            }
            // Reached only when every row was handled without an exception; otherwise the old id
            // stays and the same range is queried again.
            currAlertStatusId=updatedAlertStatusId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getStatusFromSysConf(String confName) {
        String StatusCount = "0";
        try {
            Table table = new Table("SystemConfigurations");
            SelectQueryImpl sql = new SelectQueryImpl(table);
            Column col = new Column("SystemConfigurations", "CONF_NAME");
            Criteria cri = new Criteria(col, confName, 0);
            sql.addSelectColumn(new Column("SystemConfigurations", "*"));
            sql.setCriteria(cri);
            DataObject dob = DataAccess.get(sql);
            if (dob.size("SystemConfigurations") > 0) {
                // Reads CONF_VALUE with the same criteria used for the query.
                StatusCount = (String) dob.getValue("SystemConfigurations", "CONF_VALUE", cri);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting the alert ID" + StatusCount);
            e.printStackTrace();
        }
        return StatusCount;
    }

    private boolean sendMail(String to, Map msgProps, String subject) {
        boolean result = false;
        try {
            //build the notes and the alert mail content
            if ((msgProps.get("Notes") != null) && !"".equals(msgProps.get("Notes"))) {
                msgProps.put("Notes", HTMLFileReader.getMailContent(HTMLFileReader.eAALERTNOTESINDEX, msgProps));
            }
            String message = HTMLFileReader.getMailContent(HTMLFileReader.ALERT_MAIL_INDEX, msgProps);
            // The __message__ placeholder is filled after template rendering, using the already
            // escaped and quoted message text.
            message = message.replaceAll("__message__", (String) msgProps.get("Message"));
            Mailer mailer = new Mailer(to, subject, message, true);
            result = mailer.sendMail();

            if (result) {
                LOGGER.log(Level.INFO, "Alert mail sent to : " + to);
            } else {
                LOGGER.log(Level.INFO, "Unable to send alert email to : " + to);
            }
        } catch (Exception e) {
            // Any exception counts as a failed send, so the caller marks the row with -1.
            LOGGER.log(Level.INFO, "Exception while sending mail", e);
        }
        return result;
    }

    /**
     * Null passes through; the five HTML-special characters become entities, for example a<b
     * becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private void updatelaAA(Long auditId) {
        try {
            UpdateQuery query = new UpdateQueryImpl("LAAlertAudit");
            query.setCriteria(new Criteria(new Column("LAAlertAudit", "AUDIT_ID"), (Object) auditId, 0));
            // STATUS -1 is set only on the row with the given AUDIT_ID; if the update fails, the
            // error is logged and nothing else happens.
            query.setUpdateColumn("STATUS", new Integer(-1));
            PersistenceDBUtil.getPersistence().update(query);
            LOGGER.log(Level.FINER, "Updated LAAlertAudit with mailstatus -1 for auditId: " + auditId);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while updating mail status in LAAlertAudit");
            e.printStackTrace();
        }

    }
}
