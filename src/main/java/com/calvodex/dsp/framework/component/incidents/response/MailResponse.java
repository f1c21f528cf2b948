/*
 * Turns an incident event into an alert email and queues it for sending. Each constructor loads
 * the email settings (recipients, subject and message templates, priority, and an optional limit
 * of a mail count per time span) either from the response record for the response id or by copying
 * another MailResponse. doAction first asks a per-response threshold object whether this event may
 * send. It then fills each {OBJECT_NAME} token in the subject and message with the matching event
 * column, formatted by parseValue, appends the detail block built by getAlertMessage, and hands
 * the mail to SendMailAPI's queue. The threshold objects live in a static map shared by all
 * instances, and a time-period table read once at class load supplies the time format value.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.incidents.DspIncidentUtilities;
import com.calvodex.dsp.framework.component.incidents.DspProfileTypesHandler;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.component.table.TableColumnDataTransformer;
import com.calvodex.dsp.framework.objects.util.CaselessJSONObject;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.ActionManager;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailResponse extends ResponseProcessTask {

    Long id = null;
    String toAddress = null;
    String subject = null;
    String message = null;
    Long priorityId = null;
    Long timeFormatId = null;
    /**
     * Looked up in timeFormatObject by timeFormatId; it stays null when the id is not in that
     * table or, in the JSON constructor, when no timeFormat entry is given.
     */
    Long timeFormatValue = null;
    /**
     * When null, doAction sends on every call without touching a threshold object; otherwise this
     * value, time and timeFormatValue are handed to AlertMailThresholdObject.setValues.
     */
    Long noOfMails = null;
    Long time = null;
    /**
     * One threshold object per response id, shared by every instance so counting carries over
     * between tasks for the same response; created lazily by getAlertMailThresholdObject.
     */
    private static HashMap<Long, AlertMailThresholdObject> mailThresholdObjectMap = new HashMap();
    /**
     * Maps OBJECT_ID to OBJECT_VALUE from DSPTimePeriodParameters; filled once by the static
     * initializer and only read afterwards.
     */
    private  static HashMap<Long, Long> timeFormatObject = new HashMap();

    /**
     * Dropping the entry makes the next doAction for this response start counting with a new
     * threshold object.
     */
    public static void removeFromMailThresholdObjectMap(Long responseId) {
        mailThresholdObjectMap.remove(responseId);
    }

    /**
     * Copies every row of DSPTimePeriodParameters into timeFormatObject; on a data access error
     * the exception is printed and the map keeps whatever was read, so later lookups can yield a
     * null timeFormatValue.
     */
    private static void initialize() {
        try {
            DataObject dObj = CommonUtil.getPersistence().get("DSPTimePeriodParameters", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator<Row> iter = dObj.getRows("DSPTimePeriodParameters");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    timeFormatObject.put((Long) row.get("OBJECT_ID"), (Long) row.get("OBJECT_VALUE"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    static {
        // Runs at class load, before any constructor, so the timeFormatValue lookups in the
        // constructors see the table.
        initialize();
    }

    /**
     * Reads the DspEmailResponse map from the response record for responseId; priority and
     * timeFormat must be present here because their OBJECT_ID is read without a null check.
     */
    public MailResponse(Long responseId, Row row, Long incidentProfileId) {
        super(responseId, row, incidentProfileId);
        DspIncidentUtilities.getInstance();
        HashMap responseMap = DspIncidentUtilities.getResponseForResponseId(responseId);
        HashMap emailMap = (HashMap) responseMap.get("DspEmailResponse");
        this.id = (Long) emailMap.get("id");
        this.toAddress = (String) emailMap.get("to");
        this.subject = (String) emailMap.get("subject");
        this.message = (String) emailMap.get("message");
        HashMap priority = (HashMap) emailMap.get("priority");
        this.priorityId = (Long) priority.get("OBJECT_ID");
        this.noOfMails = (Long) emailMap.get("noOfMails");
        this.time = (Long) emailMap.get("time");
        HashMap timeFormat = (HashMap) emailMap.get("timeFormat");
        this.timeFormatId = (Long) timeFormat.get("OBJECT_ID");
        this.timeFormatValue = timeFormatObject.get(this.timeFormatId);
    }

    /**
     * Takes the mail settings from an existing task while the base class gets the new event row;
     * id is not copied, so it stays null on the new task.
     */
    public MailResponse(MailResponse responseProcessTask, Row row) {
        super(responseProcessTask, row);
        this.toAddress = responseProcessTask.toAddress;
        this.subject = responseProcessTask.subject;
        this.message = responseProcessTask.message;
        this.priorityId = responseProcessTask.priorityId;
        this.timeFormatId = responseProcessTask.timeFormatId;
        this.timeFormatValue = responseProcessTask.timeFormatValue;
        this.noOfMails = responseProcessTask.noOfMails;
        this.time = responseProcessTask.time;
    }

    /**
     * Same lookup as the Row form but for a JSON event; here a missing timeFormat entry is allowed
     * and leaves timeFormatId and timeFormatValue null.
     */
    public MailResponse(Long responseId, JSONObject row, Long incidentProfileId) {
        super(responseId, row, incidentProfileId);
        DspIncidentUtilities.getInstance();
        HashMap responseMap = DspIncidentUtilities.getResponseForResponseId(responseId);
        HashMap emailMap = (HashMap) responseMap.get("DspEmailResponse");
        this.id = (Long) emailMap.get("id");
        this.toAddress = (String) emailMap.get("to");
        this.subject = (String) emailMap.get("subject");
        this.message = (String) emailMap.get("message");
        HashMap priority = (HashMap) emailMap.get("priority");
        this.priorityId = (Long) priority.get("OBJECT_ID");
        this.noOfMails = (Long) emailMap.get("noOfMails");
        this.time = (Long) emailMap.get("time");
        HashMap timeFormat = (HashMap) emailMap.get("timeFormat");
        if (timeFormat != null) {
            this.timeFormatId = (Long) timeFormat.get("OBJECT_ID");
            this.timeFormatValue = timeFormatObject.get(this.timeFormatId);
        }
    }

    /**
     * Same copy as the Row-based copy constructor, with the base class receiving a JSON event
     * instead.
     */
    public MailResponse(MailResponse responseProcessTask, JSONObject row) {
        super(responseProcessTask, row);
        this.toAddress = responseProcessTask.toAddress;
        this.subject = responseProcessTask.subject;
        this.message = responseProcessTask.message;
        this.priorityId = responseProcessTask.priorityId;
        this.timeFormatId = responseProcessTask.timeFormatId;
        this.timeFormatValue = responseProcessTask.timeFormatValue;
        this.noOfMails = responseProcessTask.noOfMails;
        this.time = responseProcessTask.time;
    }

    /**
     * Synchronized so two tasks for the same response cannot each create and store their own
     * counter; returns the stored object, creating one under responseId on first use.
     */
    private synchronized static AlertMailThresholdObject getAlertMailThresholdObject(final Long responseId) {
        if (mailThresholdObjectMap.get(responseId) == null) {
            mailThresholdObjectMap.put(responseId, new AlertMailThresholdObject());
        }
        return mailThresholdObjectMap.get(responseId);
    }

    
    /**
     * Returns false on every path; any exception is printed and swallowed, and if it happens
     * before the queue call nothing is sent for this event.
     */
    @Override
    public boolean doAction() {
        final AdapterI18NBase rb = I18NUtils.getInstance();
        List parsedParams = null;
        try {
            ArrayList<HashMap> mailInQ = new ArrayList();
            HashMap mailProperties = new HashMap();
            Boolean sendMail = false;

            // With a limit configured, setValues refreshes the shared object with this task's
            // settings and sendMail becomes whatever updateCtr returns.
            if (this.noOfMails != null) {
                final AlertMailThresholdObject tempObj = getAlertMailThresholdObject(this.responseId);
                tempObj.setValues(noOfMails, time, timeFormatValue);
                sendMail = tempObj.updateCtr();
            } else {
                sendMail = true;
            }
            if (sendMail) {
                final String tempAddress = this.toAddress;
                // Recipients are comma separated with no trimming, so "a,b" gives {"a","b"} and
                // "a, b" keeps the space before b.
                final String[] toAddress = tempAddress.split(",");

                LOGGER.log(Level.INFO, "Sending alert mail to in mail response" + tempAddress + " EventRow : " + eventRow.toString());
                if (toAddress.length > 0) {
                    String mailSubject = new String(this.subject);
                    String mailMessage = new String(this.message);
                    String alertMessage = new String(this.message);
                    // The localized incident profile name becomes the alert line passed to
                    // getAlertMessage, replacing the message copy made just above.
                    alertMessage = rb.getString(incidentProfileName);
                    // The profile type's script arguments define the tokens: in each entry
                    // OBJECT_NAME names the token and COLUMN_NAME names the event field that fills
                    // it.
                    final JSONArray argumentList = DspProfileTypesHandler.getInstance().getScriptArguments(this.getProfileTypeId());
                    List<Object> columnLists = ServerUtil.JsonObjectArrayToList(argumentList);
                    final boolean isContentTypePlain = SendMailAPI.getInstance().getIsContentTypePlain();
                    for (final Object columnConf : columnLists) {
                        final HashMap<String, Object> argumentMap = (HashMap) columnConf;
                        try {
                            // For example OBJECT_NAME "User" gives the token {User}, and
                            // String.replace swaps every occurrence of it in both message and
                            // subject.
                            final String strToCompare = "{" + (String) argumentMap.get("OBJECT_NAME") + "}";
                            Object strToReplace = "";
                            // A column absent from the event fills the token with an empty string
                            // rather than leaving the braces in the mail.
                            if (eventRow.has((String) argumentMap.get("COLUMN_NAME"))) {
                                strToReplace = (Object) eventRow.get((String) argumentMap.get("COLUMN_NAME"));
                            }
                            if (strToReplace == null) {
                                LOGGER.log(Level.INFO, "Cannot resolve value for  " + (String) argumentMap.get("COLUMN_NAME") + ".Hence replaced with empty string");
                                strToReplace = "";
                            }
                            // The value is formatted by column first, then passed through the
                            // localization lookup before it is substituted.
                            strToReplace = parseValue(strToReplace, (String) argumentMap.get("COLUMN_NAME"));
                            final String replacementText = rb.getString(strToReplace.toString());
                            // Only the HTML body escapes the replacement; a plain-text body and
                            // the subject get the unescaped text.
                            String replacedMessage = new String(mailMessage.replace(strToCompare, isContentTypePlain ? replacementText : escapeHtml(replacementText)));
                            mailMessage = new String(replacedMessage);
                            String replacedSubject = new String(mailSubject.replace(strToCompare, rb.getString(strToReplace.toString())));
                            mailSubject = new String(replacedSubject);
                        } catch (Exception e) {
                            LOGGER.severe("columnConf for " + rb.getString(argumentMap.get("OBJECT_NAME").toString()) + " not found");
                        }
                    }
                    // The subject goes through the localization lookup once more after all tokens
                    // are filled.
                    mailProperties.put("subject", rb.getString(mailSubject));
                    // The event detail block from getAlertMessage is appended after the filled
                    // template.
                    mailProperties.put("message", mailMessage + getAlertMessage(eventRow, alertMessage));
                    mailProperties.put("toAddress", toAddress);
                    // Priority id 2 sets the priority key to High; other ids leave the key out.
                    if (this.priorityId == 2L) {
                        mailProperties.put("priority", "High");
                    }
                    mailInQ.add(mailProperties);
                }
            }
            // At most one mail is built per call, and an empty list, as when the threshold
            // refuses, skips the queue.
            if (mailInQ.size() > 0) {
                SendMailAPI.getInstance().addSendMailInQue(mailInQ);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return Boolean.FALSE;
    }

    
    /**
     * Builds the block appended to every mail: an alert line and severity header, then one row per
     * script argument that has a value in the event. The format is styled HTML unless SendMailAPI
     * reports plain content, in which case it is tab-separated text. Returns an empty string if an
     * exception escapes the per-column handling.
     */
    public String getAlertMessage(final CaselessJSONObject eventDetails, final String alertMsg) {
        final AdapterI18NBase rb = I18NUtils.getInstance();
        String alertMessage = "";
        try {
            final boolean isContentTypePlain = SendMailAPI.getInstance().getIsContentTypePlain();
            // Severity comes from the base class map keyed by incident profile id; a missing entry
            // gives null and getSeverity turns that into an empty string.
            Long severity = severityMap.get(incidentProfileId);
            String severityStr = getSeverity(severity);

            final JSONArray argumentList = DspProfileTypesHandler.getInstance().getScriptArguments(this.getProfileTypeId());
            List<Object> columnLists = ServerUtil.JsonObjectArrayToList(argumentList);

            if (!isContentTypePlain) {
                String alertMessageTab = "<table width = \"70%\" align =\"center\" cellpadding=\"2\" cellspacing=\"3\" Style=\"border:1px dashed #FF0000;\"><tr><td><table width = \"100%\" align = \"center\" cellpadding=\"2\" cellspacing=\"3\" Style=\"border:1px solid #FF0000;\"><tr><td width=\"15%\" align=\"right\"><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >" + rb.getString("fap.alerts.alert_message") + ":</span></td><td><span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">" + alertMsg + "</span></td></tr><tr><td width=\"15%\" align=\"right\"><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\">" + rb.getString("fap.alerts.severity") + ":</span></td><td><span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">" + severityStr + "</span></td></tr>";
                alertMessageTab += "</table></td></tr></table>";
                StringBuffer messageBuffer = new StringBuffer();
                messageBuffer.append("<html><head><meta content=\"text/plain; charset=UTF-8\" http-equiv=\"Content-Type\"><style type=\"text/css\">.style1 {font-family: Arial, Helvetica, sans-serif;\tfont-size: 12px;} .rowtable2 {font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:normal;text-decoration:none;} .adminselected1 {background-color:#BABDFF;background-position:right top;color:#000000;font-size:10px;font-weight:bold;height:26px;}</style></head>&nbsp;&nbsp;<body>");
                messageBuffer.append(alertMessageTab);
                messageBuffer.append("<br><br><table width=\"70%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"1\" bgcolor=\"#E8E8E8\"> <tr colspan = 2 height = 24 bgcolor = \"#efefef\"><td ><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >");
                messageBuffer.append(rb.getString("fap.alerts.event_details"));
                messageBuffer.append("</span></td></tr>");
                messageBuffer.append(" ");
                // k counts rows actually written, not arguments, so skipped columns do not break
                // the alternating white and grey row colours.
                int k = 0;
                for (final Object columnConf : columnLists) {
                    final HashMap<String, Object> argumentMap = (HashMap) columnConf;
                    try {
                        final String displayName = (String) argumentMap.get("OBJECT_NAME");
                        Object value = (Object) eventDetails.get((String) argumentMap.get("COLUMN_NAME"));
                        // A null value leaves the row out; a lookup that throws is caught below
                        // and logged, and the loop goes on.
                        if (value == null) {
                            continue;
                        }
                        // Empty strings and the literal text "null" are shown as a dash.
                        if ((value instanceof String) && (value.toString().equals("null") || value.toString().equals(""))) {
                            value = "-";
                        }
                        value = parseValue(value, (String) argumentMap.get("COLUMN_NAME"));
                        if (k % 2 == 0) {
                            messageBuffer.append("<tr style =\"font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;background-color: #FFFFFF;border-bottom: 1px solid #E8E8E8;height: 25px;\"><td width=\"100\"><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >");
                            messageBuffer.append(rb.getString(displayName));
                            messageBuffer.append("</span></td><td width = \"150\"> <span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">&nbsp;&nbsp;");
                            // The value is HTML-escaped before it goes into the cell.
                            messageBuffer.append(escapeHtml(String.valueOf(value)));
                            messageBuffer.append("</td></tr>");
                        } else {
                            messageBuffer.append("<tr style =\"font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;background-color: #F9F9F9;border-bottom: 1px solid #E8E8E8;border-right:1px solid #E8E8E8;height: 25px;\"><td width=\"100\"><span style = \"color:#000000;font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10px;font-weight:bold;text-decoration:none;\" >");
                            messageBuffer.append(rb.getString(displayName));
                            messageBuffer.append("</span></td><td width = \"150\"> <span style = \"font-family: Verdana,Arial,Helvetica,sans-serif;font-size:11px;color:#000000;text-decoration:none;\">&nbsp;&nbsp;");
                            messageBuffer.append(escapeHtml(String.valueOf(value)));
                            messageBuffer.append("</td></tr>");
                        }
                        ++k;
                    } catch (Exception e2) {
                        LOGGER.severe("columnConf" + rb.getString((String) argumentMap.get("OBJECT_NAME")) + " not found");
                    }
                }
                // The related-events line is added only when the event has endpoint_id, tuid and
                // ThresholdCount; for example thresholdcount 4 prints "3 related events were
                // triggered", counting all but the current event.
                if (eventRow.has("endpoint_id") && eventRow.has("TUID".toLowerCase()) && eventRow.has("ThresholdCount")) {
                    messageBuffer.append("</table> <br> <b>" + ((Long) eventDetails.get("thresholdcount") - 1L) + " related events were triggered </b></body></html>");
                } else {
                    messageBuffer.append("</table></body></html>");
                }
                alertMessage = messageBuffer.toString();
            } else {
                // Plain-text form of the same header, with label and value separated by a tab, a
                // colon and a tab.
                String alertMessageTab = "\n" + rb.getString("fap.alerts.alert_message") + "\t:\t" + alertMsg + "\n" + rb.getString("fap.alerts.severity") + "\t:\t" + severityStr + "\n";

                StringBuffer messageBuffer = new StringBuffer();
                messageBuffer.append("\n");
                messageBuffer.append(alertMessageTab);
                messageBuffer.append("\n");
                messageBuffer.append(rb.getString("fap.alerts.event_details"));
                messageBuffer.append("\n");
                messageBuffer.append(" ");
                for (final Object columnConf : columnLists) {
                    final HashMap<String, Object> argumentMap = (HashMap) columnConf;
                    try {
                        final String displayName = (String) argumentMap.get("OBJECT_NAME");
                        Object value = (Object) eventDetails.get((String) argumentMap.get("COLUMN_NAME"));
                        if (value == null) {
                            continue;
                        }
                        if ((value instanceof String) && (value.toString().equals("null") || value.toString().equals(""))) {
                            value = "-";
                        }
                        value = parseValue(value, (String) argumentMap.get("COLUMN_NAME"));
                        messageBuffer.append("");
                        messageBuffer.append(rb.getString(displayName));
                        messageBuffer.append("\t:\t");
                        // Plain text appends the value unescaped, since no markup is involved.
                        messageBuffer.append(value);
                        messageBuffer.append("\n");
                    } catch (Exception e2) {
                        LOGGER.severe("columnConf" + rb.getString((String) argumentMap.get("OBJECT_NAME")) + " not found");
                    }
                }
                messageBuffer.append("\n");
                if (eventRow.has("endpoint_id") && eventRow.has("TUID".toLowerCase()) && eventRow.has("ThresholdCount")) {
                    messageBuffer.append(((Long) eventDetails.get("thresholdcount") - 1L) + " related events were triggered");
                }
                alertMessage = messageBuffer.toString();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return alertMessage;
    }

    
    /**
     * Maps 1, 2 and 3 to the attention, trouble and critical texts; null or any other id gives an
     * empty string.
     */
    public String getSeverity(final Long severityOb) {
        String severityStr = "";
        final AdapterI18NBase rb = I18NUtils.getInstance();
        try {
            if (severityOb != null) {
                final int severityId = Integer.parseInt(severityOb.toString());
                if (severityId == 1) {
                    severityStr = rb.getString("fap.common.attention");
                }
                if (severityId == 2) {
                    severityStr = rb.getString("fap.common.trouble");
                }
                if (severityId == 3) {
                    severityStr = rb.getString("fap.common.critical");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return severityStr;
    }

    
    /**
     * Formats a raw event value by its column name; the first matching rule applies and other
     * columns return the value unchanged. On a conversion error the exception is printed and the
     * value is returned as it stood when the error happened.
     */
    public Object parseValue(Object value, final String columnName) {
        final AdapterI18NBase rb = I18NUtils.getInstance();
        try {
            // Any column whose name contains TIME (case sensitive) is treated as epoch seconds; 0
            // is shown as a dash.
            if (columnName.contains("TIME")) {
                if (Long.valueOf(value.toString()) == null || Long.valueOf(value.toString()).equals(0L)) {
                    value = "-";
                } else {
                    value = TimeUtil.formatedDateFromTimeinSeconds(Long.valueOf(value.toString()));
                }
            } else if (columnName.equals("DOMAIN_ID")) {
                value = DomainDetailsAPI.getDomainName(value);
            } else if (columnName.equals("ACTION_ID")) {
                value = ActionManager.getActionName(value);
            } else if (columnName.equalsIgnoreCase("FREE_SPACE")) {
                // Bytes to whole gigabytes by integer division: 5368709120 gives 5, and anything
                // under 1073741824 gives 0.
                value = Long.parseLong(value.toString()) / 1073741824L;
            } else if (columnName.equalsIgnoreCase("violated_policy")) {
                // The value is itself used as the localization key.
                value = rb.getString(value.toString());
            } else if (columnName.equalsIgnoreCase("IS_USB_EVENT")) {
                if (value.toString().equalsIgnoreCase("true")) {
                    value = rb.getString("dsp.common.true");
                } else {
                    value = rb.getString("dsp.common.false");
                }
            }else if(columnName.equalsIgnoreCase("file_size")){
                // The size in bytes goes to TableColumnDataTransformer.getFileSizeConvertedValue
                // for its display form.
                value = TableColumnDataTransformer.getFileSizeConvertedValue(Long.valueOf(value.toString()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    
    protected String param = null;

    /**
     * Escapes the five HTML-special characters one character at a time. "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;". A null input returns null.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Whether this response may run rests entirely on SendMailAPI's queue reporting room for more
     * mail.
     */
    @Override
    public Boolean canProcessResponse() {
        return SendMailAPI.getInstance().canAddToMailQueue();
    }

}
