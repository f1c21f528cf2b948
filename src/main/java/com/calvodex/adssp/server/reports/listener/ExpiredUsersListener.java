/*
 * Builds the account-expired users report through ADHandler.getAccountExpiredUsers. start
 * (interactive) and executeTask (scheduled) each fill a Properties of search filters and launch an
 * Action thread; executeTask also records a generation row, polls every 200 ms until isCompleted
 * is true, and writes status 1. For each container entry, Action either searches that DN once or,
 * when the entry is a key in searchFilters such as memberOf, reads a JSON string with containerDN
 * and filterValues and runs one escaped, attribute-filtered search per value. Every search pushes
 * results through updateQueue with table properties shared across the whole run.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpiredUsersListener extends AbstractListener {

    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * Adds userAccountControl to the caller's list in place, without duplicating it.
     */
    protected void checkAttributeList(ArrayList attributeList) {

        if (!attributeList.contains("userAccountControl")) {
            attributeList.add("userAccountControl");
        }
    }

    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
    }

    /**
     * All per-search choices (attribute value filter, DONT_INHERIT_OUS) arrive in filterProps,
     * which Action builds fresh for each search.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, Properties filterProps) throws Exception {
        ADHandler.getAccountExpiredUsers(domainName, loginId, distinguishedName, attributeList, listener, filterProps);
    }

    public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj) {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try {
            this.checkAttributeList(attributeList);
            Map inputParams = new HashMap();

            ArrayList containerList = getContainerList(request, requestObj);
            JSONObject dnDomainNameMap = (JSONObject) requestObj.get("dnDomainNameMap");
            String[] domainList = request.getParameterValues("DOMAINS");
            inputParams.put("domain", StringUtil.getStringFromArray(domainList));
            requestObj.put("inputParams", inputParams);
            // The description key gets no day argument, only the chosen domains.
            this.desc = getDescription("adssp.reports.common.text.report_generated", null, domainList, dnDomainNameMap);
            Properties searchFilters = new Properties();
            // The flag is stored as a one-element JSONArray holding the listener's current
            // domainName, the same shape executeTask copies from task inputs, because run reads it
            // as a JSONArray.
            if (requestObj.has("DONT_INHERIT_OUS") && requestObj.getBoolean("DONT_INHERIT_OUS")) {
                searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS", new JSONArray().put(domainName));
            }
            // Starts the thread and returns at once, with no generation row and no waiting.
            Action action = new Action(loginId, containerList, attributeList, this, dnDomainNameMap, searchFilters);
            action.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public class Action extends Thread {

        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private JSONObject dnDomainNameMap = null;
        private Long loginId = null;
        /**
         * Defaults to an empty Properties, so the five-argument constructor still lets run look up
         * keys and simply find no filters.
         */
        private Properties searchFilters = new Properties();

        public Action(Long loginId, ArrayList list, ArrayList attributeList, NativeListener li,
                JSONObject dnDomainNameMap) {
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.listener = li;
            this.dnDomainNameMap = dnDomainNameMap;
        }

        public Action(Long loginId, ArrayList list, ArrayList attributeList, NativeListener li,
                JSONObject dnDomainNameMap, Properties searchFilters) {
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.listener = li;
            this.dnDomainNameMap = dnDomainNameMap;
            this.searchFilters = searchFilters;
        }

        public void run() {
            // Null when no don't-inherit list was supplied; the check below tolerates that.
            JSONArray dontInheritDomainlist = (JSONArray) searchFilters.get("DOMAIN_VS_DONT_INHERIT_OUS");
            guidList = new ArrayList();
            Hashtable tableProps = getQueueProps();

            for (int i = 0; i < this.containerList.size(); i++) {
                try {
                    String dn = null;
                    List<String> filterValues = new ArrayList<String>();
                    dn = (String) this.containerList.get(i);
                    // isGroup is decided from the raw entry before dn is swapped for containerDN,
                    // so memberOf searches never get DONT_INHERIT_OUS.
                    boolean isGroup = "memberOf".equalsIgnoreCase(dn);
                    String attribute = "";
                    // A matching key holds a JSON string (executeTask stores the memberOf object
                    // with toString). The entry name becomes the filter attribute, and containerDN
                    // replaces the DN.
                    if (this.searchFilters.containsKey(dn)) {
                        JSONObject filterProps = new JSONObject((String) this.searchFilters.get(dn));
                        attribute = dn;
                        dn = filterProps.optString("containerDN");
                        filterValues = JSONUtil.convertJSONArrayToList(filterProps.optJSONArray("filterValues"));
                    } else {
                        // One empty value makes the inner loop run once with no attribute filter.
                        filterValues.add("");
                    }

                    for (String value : filterValues) {
                        // On org.json's JSONObject, get throws when dn is not a key, and the catch
                        // below records that as the container's error.
                        domainName = (String) this.dnDomainNameMap.get(dn);
                        Properties props = new Properties();
                        // Each non-empty value is LDAP-escaped and set as attribute=value. For
                        // example, a filterValues list of two group names gives two searches on
                        // the same containerDN. resultHandling switches to addOrUpdate on the
                        // shared tableProps and stays set for later containers.
                        if (value != null && !value.equals("")) {
                            value = StringUtil.ldapEscape(value);
                            props.setProperty(attribute, value);
                            tableProps.put("resultHandling", "addOrUpdate");
                        }
                        if (!isGroup && (dontInheritDomainlist != null) && JSONUtil.hasObject(dontInheritDomainlist, domainName)) {
                            props.setProperty("DONT_INHERIT_OUS", "true");
                        }
                        queue.setTableProps(tableProps);
                        reportLogger.log(Level.INFO, "Getting the Account  Expired User Reports for the domain " + domainName);
                        doAction(domainName, this.loginId, dn, this.attributeList, this.listener, props);
                        updateQueue();
                    }
                } catch (NativeException ne) {
                    errorMessage = ne.getExceptionMsg();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorMessage = ex.getMessage();
                }
            }

            // Counters are cleared and completedAction is called after every container has been
            // tried.
            updatedCount = 0;
            totalCount = 0;
            completedAction();
        }
    }

    /**
     * Scheduled entry point: it turns task inputs into search filters, records a generation row,
     * and blocks until the Action thread finishes.
     */
    @Override
    public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject inputs) {
        try {
            Properties searchFilters = new Properties();
            try {
                if (inputs != null) {
                    for (Iterator it = inputs.keys(); it.hasNext();) {
                        String key = ((String) it.next());
                        Object value = inputs.get(key);
                        // The key matches in any letter case, and only its memberOf object is
                        // kept, as a JSON string. A missing memberOf throws out of the loop, so
                        // keys not yet iterated are dropped.
                        if (key.equalsIgnoreCase("searchFilters")) {
                            JSONObject searchValue = inputs.getJSONObject(key);
                            searchFilters.put("memberOf", searchValue.getJSONObject("memberOf").toString());
                        } else if (key.equalsIgnoreCase("DOMAIN_VS_DONT_INHERIT_OUS")) {
                            // The value is stored unchanged, and run later casts it to JSONArray.
                            searchFilters.put("DOMAIN_VS_DONT_INHERIT_OUS", value);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.errorMessage = null;
            reportLogger.log(Level.INFO, "Execute Task Started called for the Account Expired Report");
            isCompleted = false;
            // Like the report row below, this uses the first container's domain, so an empty
            // containerList throws and the task ends in the outer catch with no row added.
            this.desc = MessageFormat.format(rb.getString("adssp.reports.common.text.report_generated"), dnDomainNameMap.get((String) containerList.get(0)));
            Hashtable reportProps = new Hashtable();
            reportProps.put("REPORT_ID", reportId);
            reportProps.put("LOGIN_ID", loginId);
            reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String) containerList.get(0)));
            reportProps.put("DESCRIPTION", title + "_" + desc);
            reportProps.put("STATUS", new Long(0));
            generationId = ReportHandler.addReportGenerationDetails(reportProps);

            // Scheduled runs use login id 1 and the listener's own attribute list.
            Action action = new Action(1L, containerList, getAttributeList(), this, dnDomainNameMap,
                    searchFilters);
            action.start();
            // Polls every 200 ms; an interrupted sleep is printed and the loop keeps waiting.
            while (isCompleted == false) {
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Status 1 closes the generation row whatever errorMessage the thread left.
            ReportHandler.updateReportGenerationDetails(generationId, 1, title + "_" + desc, loginId);
            reportLogger.log(Level.INFO, "Execute Task Completed for the Account Expired Report with generationId = " + generationId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
