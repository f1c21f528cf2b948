/*
 * Reports servers added to or removed from modules during the last day as a notification.
 * refreshNotificationResult reads recent rows of the DspAddedOrRemovedServerDetails table, turns
 * each into a JSON entry with server name, localized module name, added flag and formatted time,
 * and stores the array through setResult. getNotificationForMailFormat later reads that stored
 * array back through getResult and renders it as an HTML table or tab-separated text, so it shows
 * whatever the last refresh saved. getNotificationDetailedResult tags the superclass result with a
 * flag naming this kind.
 */
package com.calvodex.dsp.framework.objects.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.DspModules;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentAddRemoveNotification extends Notification {
    public AgentAddRemoveNotification(Long notificationID) throws Exception {
        super(notificationID);
    }

    @Override
    public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        StringBuilder sb = new StringBuilder();
        if (this.getCount() > 0) {
            JSONArray mailResult = this.getResult();
            int length = mailResult.length();
            if (isHtml) {
                sb.append("<h4>" + this.getDescription() + ":</h4>");
                sb.append("<table "+tableStyle+"><thead><tr><th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.server_name") + "</th>"
                        + "<th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.module_name") + "</th>"
                        + "<th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.status") + "</th>"
                        + "<th " + th_td_style + ">" + rb.getString("fap.alert.notification.mail.time") + "</th>"
                        + "</thead><tbody>");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    sb.append("<tr><td " + th_td_style + ">" + resultObj.get("agentName") +
                            "</td><td " + th_td_style + ">" + resultObj.get("moduleName") +
                            "</td><td " + th_td_style + ">" + ((Boolean)resultObj.get("isAdded") ? "ADDED" : "REMOVED") +
                            "</td><td " + th_td_style + ">" + resultObj.get("TIME") + "</td></tr>");
                }
               sb.append("</tbody></table>");
            } else {
                sb.append(this.getDescription() + ":\n");
                sb.append(rb.getString("fap.alert.notification.mail.server_name") + "\t\t| "
                        + rb.getString("fap.alert.notification.mail.module_name") + "\t\t| "
                        + rb.getString("fap.alert.notification.mail.status") + "\t\t| "
                        + rb.getString("fap.alert.notification.mail.time") + "\t\t|\n");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    sb.append(resultObj.get("agentName") + "\t\t| " + resultObj.get("moduleName") + "\t\t| "
                            + ((Boolean)resultObj.get("isAdded") ? "ADDED" : "REMOVED") + "\t\t| "
                            + resultObj.get("TIME") + "\t\t|\n");
                }
            }
        } else {
        	if(isHtml){
        		sb.append("<h4>" + this.getDescription() + ":</h4>");
        		sb.append("<p>" + rb.getString("fap.alert.notification.mail.none") + "</p>");
        	}else{
        		sb.append(this.getDescription() + ":\n");
                sb.append(rb.getString("fap.alert.notification.mail.none") + "\n\n\n");
        	}
        }
        return sb.toString();
    }

    @Override
    public JSONObject getNotificationResult() throws Exception {
        return super.getNotificationResult();
    }

    @Override
    public Boolean refreshNotificationResult() throws Exception {
        /* Pick one day agent details from backend table and save it */
        //For last 24 Hrs
        Long last1Daysmillisecond = 24 * 60 * 60 *1000L;
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms; for example at a current time of
        // 100,000,000 ms the cutoff is 13,600,000 ms.
        Long time = System.currentTimeMillis() - last1Daysmillisecond;

        // Rows are selected by comparing ADDED_OR_REMOVED_TIME with the cutoff, using the
        // comparison given by Criteria operator code 4.
        Criteria criteria = new Criteria(Column.getColumn("DspAddedOrRemovedServerDetails", "ADDED_OR_REMOVED_TIME"), time, 4);
        ArrayList<HashMap<String, Object>> logList = CommonDBUtils.getTableValues("DspAddedOrRemovedServerDetails",criteria);

        JSONArray agentList = new JSONArray();

        for(HashMap<String, Object> log : logList) {
            JSONObject agentDetail = new JSONObject();
            agentDetail.put("agentName", log.get("SERVER_NAME"));
            // MODULE_ID must be a Long for the module name lookup, while the time is parsed from
            // its string form, so any numeric type stored there is accepted.
            agentDetail.put("moduleName", DspModules.getI18nModuleName((Long)log.get("MODULE_ID")));
            agentDetail.put("isAdded", log.get("IS_ADDED"));
            agentDetail.put("TIME", TimeUtil.formatDate(Long.parseLong(log.get("ADDED_OR_REMOVED_TIME").toString())));
            agentList.put(agentDetail);
        }
        // The whole array replaces the stored result; a query with no rows still stores an empty
        // array and returns true.
        this.setResult(agentList);
        return Boolean.TRUE;
    }

    @Override
    public JSONObject getNotificationDetailedResult() throws Exception {
        JSONObject resultObj = super.getNotificationDetailedResult();
        resultObj.put("isAddedOrRemovedServer", Boolean.TRUE);
        return resultObj;
    }


}
