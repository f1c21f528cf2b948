/*
 * Builds the recently deleted users report. Both entry points turn a day count into an LDAP
 * generalized-time cut-off, then hand the containers to a background Action thread, which calls
 * ADHandler.getRecentlyDeletedUsers once per container and pushes each batch through updateQueue.
 * start serves an interactive request and returns while the thread runs. executeTask serves
 * scheduled runs: it parses task inputs, records a generation row with status 0, polls every 200
 * ms until isCompleted is true, then writes status 1. The thread writes the inherited domainName,
 * guidList and errorMessage fields and drives the shared queue.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeletedUsersListener extends AbstractListener {

    private static Logger deletedUserLogger = Logger.getLogger("DeletedUsersListener");

    public void getDescription() {
        desc = "User accounts created in last ";
    }

    /**
     * Adds userAccountControl to the caller's list in place; the contains check keeps repeated
     * calls from adding a duplicate.
     */
    protected void checkAttributeList(ArrayList attributeList) {

        if (!attributeList.contains("userAccountControl")) {
            attributeList.add("userAccountControl");
        }
    }

    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
    }

    /**
     * distinguishedName is not passed on, so only the domain, attributes, empty search filters and
     * the time bound reach ADHandler; time is fourteen date-time digits followed by ".0Z".
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener,
            String time) throws Exception {

        Properties searchFilters = new Properties();
        ADHandler.getRecentlyDeletedUsers(domainName, loginId, attributeList, listener, searchFilters, time);

    }

    public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject inputs) {
        try {
            // A 7-day window is kept when inputs is null or carries no day key.
            int noOfDays = 7;
            try {
                if (inputs != null) {
                    JSONArray dontInheritDomainlist = new JSONArray();
                    String domainName = inputs.optString("DOMAIN_NAME", "");
                    for (Iterator it = inputs.keys(); it.hasNext();) {
                        String key = ((String) it.next());
                        Object value = inputs.get(key);
                        // noOfDays matches in any letter case, DELETE_NO_OF_DAYS only exactly, and
                        // whichever is iterated last wins. A value that fails parseInt throws out
                        // of the loop, so later keys and the domain check below are skipped.
                        if (key.equalsIgnoreCase("noOfDays") || key.equals("DELETE_NO_OF_DAYS")) {
                            noOfDays = Integer.parseInt(value.toString());
                        } else if (key.equalsIgnoreCase("DOMAIN_VS_DONT_INHERIT_OUS")) {
                            dontInheritDomainlist.put(value);
                        }
                    }
                    // Only raises the inherited flag, and only when the collected list holds the
                    // task's DOMAIN_NAME; nothing here resets it to false.
                    if (!dontInheritDomainlist.isEmpty() && JSONUtil.hasObject(dontInheritDomainlist, domainName)) {
                        dontInheritChildOus = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.errorMessage = null;
            String time = null;
            deletedUserLogger.log(Level.INFO, "Execute Task Started ");
            isCompleted = false;
            // For 7 days: 7*24*60*60 gives 604800 seconds, times 1000L gives 604800000 ms, and the
            // cut-off is that far before now.
            long longValue = (noOfDays * 24 * 60 * 60 * 1000L);
            Date dateValue = new Date(System.currentTimeMillis() - longValue);
            // LDAP generalized time
            SimpleDateFormat SDFFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            time = SDFFormat.format(dateValue) + ".0Z";
            // The description and the report row use the domain of the first container, so an
            // empty containerList throws here and the outer catch ends the task before any row is
            // added.
            this.desc = MessageFormat.format(rb.getString("adssp.reports.adreport.deleted_users.report_desc"), noOfDays, dnDomainNameMap.get((String) containerList.get(0)));

            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID", loginId);
            reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String) containerList.get(0)));
            reportProps.put("DESCRIPTION", title + "_" + desc);
            reportProps.put("STATUS", new Long(0));
            // The new row id goes into the inherited generationId, which the final status update
            // needs.
            generationId = ReportHandler.addReportGenerationDetails(reportProps);
            ArrayList attributeList = super.getAttributeList();

            this.checkAttributeList(attributeList);

            // Scheduled runs use login id 1 rather than a session user. This method never sets
            // isCompleted itself, so the loop below depends on the thread's completion path to
            // end.
            Action action = new Action(1L, containerList, attributeList, time, this, dnDomainNameMap);
            action.start();

            while (isCompleted == false) {
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Status 1 is written once the wait ends, whether or not the thread left an
            // errorMessage.
            ReportHandler.updateReportGenerationDetails(generationId, 1, title + "_" + desc, loginId);
            deletedUserLogger.log(Level.INFO, "Deleted Users - Execute Task Completed");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj) {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try {

            this.checkAttributeList(attributeList);
            Map inputParams = new HashMap();

            // Interactive runs default to 30 days, unlike the 7-day default in executeTask.
            int day = requestObj.optInt("NO_OF_DAYS", 30);

            long millis = (day * 24 * 60 * 60 * 1000L);
            Date date = new Date(System.currentTimeMillis() - millis);
            // LDAP generalized time
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = formatter.format(date) + ".0Z";
            ArrayList containerList = getContainerList(request, requestObj);

            JSONObject dnDomainNameMap = (JSONObject) requestObj.get("dnDomainNameMap");
            // inputParams is put back into requestObj, so the caller can read the days and domains
            // used.
            inputParams.put("days", String.valueOf(day));
            String[] domainList = request.getParameterValues("DOMAINS");
            inputParams.put("domain", StringUtil.getStringFromArray(domainList));
            requestObj.put("inputParams", inputParams);
            this.desc = getDescription("adssp.reports.adreport.deleted_users.report_desc", String.valueOf(day), domainList, dnDomainNameMap);

            // Starts the thread and returns at once; this path adds no generation row and does not
            // wait for completion.
            Action action = new Action(loginId, containerList, attributeList, time, this, dnDomainNameMap);
            action.start();
            deletedUserLogger.log(Level.INFO, "Bean for topCount : " + inputParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class Action extends Thread {

        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private String time = null;
        private JSONObject dnDomainNameMap = null;
        private Long loginId = null;

        public Action(Long loginId, ArrayList list, ArrayList attributeList, String t, NativeListener li, JSONObject dnDomainNameMap) {
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.listener = li;
            this.time = t;
            this.dnDomainNameMap = dnDomainNameMap;
        }

        public void run() {
            int i = 0;
            // guidList is replaced with a fresh list at the start of every run.
            guidList = new ArrayList();

            // tableProps is fetched once in the loop initializer and reused for every container.
            for (Hashtable tableProps = getQueueProps(); i < this.containerList.size(); i++) {
                try {
                    String dn = null;
                    dn = (String) this.containerList.get(i);

                    // A container missing from dnDomainNameMap yields a null domainName, which is
                    // still passed to doAction.
                    domainName = dnDomainNameMap.optString(dn, null);
                    queue.setTableProps(tableProps);
                    deletedUserLogger.log(Level.INFO, "Getting Recently Modified/Created Item for the Report " + reportId + ", with the time : " + time + ", DN :" + dn + ", Domain : " + domainName);
                    doAction(domainName, this.loginId, dn, this.attributeList, this.listener, time);
                    updateQueue();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                    break;
                }
            }

            // Counters are cleared and completedAction is called after the last container or after
            // the first failure.
            updatedCount = 0;
            totalCount = 0;
            completedAction();
        }
    }
}
