/*
 * Builds a disk-space alert. refreshNotificationResult measures current free space through
 * DiskSpace, compares it with the notification's configured value and stores at most one record as
 * the result. getNotificationForMailFormat renders whatever records the result holds as an HTML
 * table or a tab-separated text block. Both paths share the result array and the count,
 * description and style strings inherited from Notification. Rendering reads the CONFIGURED_SPACE,
 * FREE_SPACE and STATUS keys that the refresh writes, so the mail text reflects the disk only as
 * of the last refresh.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fileauditplus.modules.diskspace.DiskSpace;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDiskSpaceNotification extends Notification {

    public ServerDiskSpaceNotification(Long notificationID) throws Exception {
        super(notificationID);
    }

    @Override
    public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        StringBuilder sb = new StringBuilder();
        // With a zero count, rendering skips the table and writes the localized "none" message in
        // the chosen format.
        if (super.getCount() > 0) {

            JSONArray mailResult = super.getResult();
            int length = mailResult.length();
            if (isHtml) {
                sb.append("<h4>" + super.getDescription() + ":</h4>");
                sb.append("<table " + super.tableStyle + ">");
                sb.append("<thead>");
                sb.append("<tr>");
                sb.append("<th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.configured_space") + "(" + rb.getString("fap.alert.notification.mail.in_mb") + ")</th>");
                sb.append("<th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.free_space") + "(" + rb.getString("fap.alert.notification.mail.in_mb") + ")" + "</th>");
                sb.append("</thead>");
                sb.append("<tbody>");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    // A row flagged by STATUS gets a threshold-reached line and a highlighted
                    // free-space cell; any other row is written plain.
                    if (resultObj.getBoolean("STATUS")) {
                        sb.append("<p>" + rb.getString("fap.alert.notification.mail.disk_threshold_reached") + "</p>");
                        // Drops the last character of th_td_style and re-closes it after a red
                        // colour rule, so th_td_style must end with the closing quote of a style
                        // attribute; e.g. style="padding:2px;" becomes style="padding:2px;
                        // color:#FE4567;".
                        String style = th_td_style.substring(0, th_td_style.length() - 1) + " color:#FE4567;\"";
                        sb.append("<tr>");
                        sb.append("<td " + th_td_style + ">");
                        sb.append(resultObj.get("CONFIGURED_SPACE") + "</td>");
                        sb.append("<td  " + style + ">");
                        sb.append(resultObj.get("FREE_SPACE") + "</td>");
                        sb.append("<tr>");
                    } else {
                        sb.append("<tr>");
                        sb.append("<td " + th_td_style + ">");
                        sb.append(resultObj.get("CONFIGURED_SPACE") + "</td>");
                        sb.append("<td " + th_td_style + ">");
                        sb.append(resultObj.get("FREE_SPACE") + "</td>");
                        sb.append("<tr>");
                    }
                }
                sb.append("</tbody>");
                sb.append("</table>");
            } else {
                sb.append(super.getDescription() + ":\n");
                // Columns are separated by tabs and pipes, and each size header carries the
                // localized in-MB unit label.
                sb.append(rb.getString("fap.alert.notification.mail.configured_space") + "(" + rb.getString("fap.alert.notification.mail.in_mb") + ")\t\t| " + rb.getString("fap.alert.notification.mail.free_space") + "(" + rb.getString("fap.alert.notification.mail.in_mb") + ")\t\t|\n");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    if (resultObj.getBoolean("STATUS")) {
                        sb.append(resultObj.get("CONFIGURED_SPACE") + "\t\t| ");
                        sb.append(resultObj.get("FREE_SPACE") + "\t\t|\n");
                        // In text form the threshold line follows its row, while in HTML it comes
                        // before the row.
                        sb.append(rb.getString("fap.alert.notification.mail.disk_threshold_reached") + "\n");
                    } else {
                        sb.append(resultObj.get("CONFIGURED_SPACE") + "\t\t| ");
                        sb.append(resultObj.get("FREE_SPACE") + "\t\t|\n");
                    }
                }
            }
        } else if (isHtml) {
            sb.append("<h4>" + super.getDescription() + ":</h4>");
            sb.append("<p>" + rb.getString("fap.alert.notification.mail.none") + "</p>");
        } else {
            sb.append(super.getDescription() + ":\n");
            sb.append(rb.getString("fap.alert.notification.mail.none") + "\n\n\n");
        }
        return sb.toString();
    }

    @Override
    public JSONObject getNotificationResult() throws Exception {
        return super.getNotificationResult();
    }

    @Override
    public Boolean refreshNotificationResult() throws Exception {
        JSONArray result = new JSONArray();
        DiskSpace.getInstance().calculateDiskSpace();
        Long freeSpace = DiskSpace.getInstance().getDiskSpace(); // In MBs
        // The threshold is the notification's stored value and is compared directly with the free
        // space, which is read in megabytes.
        Long configuredSpace = super.getValue();
        JSONObject diskSpaceObj = new JSONObject();
        diskSpaceObj.put("CONFIGURED_SPACE", configuredSpace);
        diskSpaceObj.put("FREE_SPACE", freeSpace);
        diskSpaceObj.put("STATUS", Boolean.TRUE);	//threshold reached unless free space is above the configured space
        // STATUS becomes false only when both values are present and free space strictly exceeds
        // the threshold; e.g. configured 1024 with free 2048 gives false, while free 1024 keeps it
        // true.
        if (freeSpace != null && configuredSpace != null && (freeSpace > configuredSpace)) {
        	diskSpaceObj.put("STATUS", Boolean.FALSE);	//free space is still above the threshold
        }
        // Only a reached threshold produces a record: configured 1024 with free 800 adds the
        // record with STATUS true, while free 2048 leaves the array empty, so the result holds
        // zero or one entry.
        if(freeSpace<=configuredSpace) {
        	result.put(diskSpaceObj);
        }
        // The result is replaced on each refresh, so a record from an earlier breach is gone once
        // free space rises above the threshold.
        setResult(result);
        // Success is reported whether or not a record was added.
        return Boolean.TRUE;
    }

    @Override
    public JSONObject getNotificationDetailedResult() throws Exception {
        // The two flags mark the detailed result as disk-space data rather than server detail.
        JSONObject resultObj = super.getNotificationDetailedResult();
        resultObj.put("isServerDetail", Boolean.FALSE);
        resultObj.put("isDiskSpace", Boolean.TRUE);
        return resultObj;
    }
}
