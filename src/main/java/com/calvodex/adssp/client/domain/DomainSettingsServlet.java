/*
 * Serves the administrative page for managing directory domains, as a single shared handler whose
 * methods each take one HTTP request and write a JSON reply. Each request method reads its
 * parameters and checks the caller's rights through ADSSPRoleHandler or PrivilegeAuthorizer. It
 * then hands the work to DomainHandler, SchedulerHandler or PolicyHandler and reports the outcome
 * under sSTATUS on success or eSTATUS on failure through CommonUtil.setResponseJSON.
 * getDomainSettings embeds the result of getADSyncSchedulerDetails, and saveADSyncScheduler
 * accepts a similar set of field names when that schedule is changed. The class holds no
 * per-request state, so one instance is used for all calls.
 */
package com.calvodex.adssp.client.domain;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainOperations;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields, so the one instance from getInstance can serve concurrent requests
 * without coordination.
 */
public class DomainSettingsServlet {

    private static Logger logger = Logger.getLogger(DomainSettingsServlet.class.getName());
    /**
     * Declared volatile so that a thread seeing a non-null value in getInstance also sees a fully
     * constructed object.
     */
    private static volatile DomainSettingsServlet instance = null;

    /**
     * Uses double-checked locking: the lock is taken only while the instance is still null, and
     * the second null check stops two threads that both passed the first check from each creating
     * an object.
     */
    public static DomainSettingsServlet getInstance() {

        if (instance == null) {
            synchronized (DomainSettingsServlet.class) {
                if (instance == null) {
                    instance = new DomainSettingsServlet();
                }
            }
        }
        return instance;
    }

    private DomainSettingsServlet() {

    }

    /**
     * Builds the initial page model: the configured domain list for the logged-in user, the
     * available schedule periods and the AD sync schedule, with an "init" operation marker.
     */
    public void getDomainSettings(HttpServletRequest request, HttpServletResponse response) {

        JSONObject domainDetails = new JSONObject();


        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = AuthUtil.getUserCredential().getLoginId();

            String message = null;

            // When startDomainDiscovery reports true, a localized "discovery in progress" note is
            // added under message; otherwise no message key appears in the reply.
            if(DomainHandler.startDomainDiscovery())
            {
                message = rb.getString("adssp.layout.domain_setting.status.discovery_progress"); //startup discovery in progress
            }

            // Sent as the default state of the authentication option for the add-domain form.
            domainDetails.put("IS_AUTHENTICATION_REQUIRED","false");

            ArrayList list = DomainHandler.getConfiguredList(loginId);

            domainDetails.put("DOMAIN_DETAILS", list);
            String operation = "init";
            domainDetails.put("operation", operation);

            if(message != null)
            {
                domainDetails.put("message",message);
            }

            // scheduler
            domainDetails.put("SCHEDULE_PERIODS_LIST",SchedulerUtil.getScheduleTimePeriods());
            // Contributes an empty object when no AD update schedule is found, because
            // getADSyncSchedulerDetails swallows its own errors.
            domainDetails.put("SCHEDULER_PROPS",getADSyncSchedulerDetails());



        } catch (Exception e) {
            // The failure is only logged, and the reply below still goes out with whatever keys
            // were added before the exception, possibly an empty object.
            logger.log(Level.SEVERE, "Exception in getDomainSettings" + e.getMessage(), e);
        }

        CommonUtil.setResponseJSON(response, domainDetails.toString());
    }

    /**
     * Makes the named domain the default one; only callers who pass isADSSPUser may do so.
     */
    public void setDefaultDomain(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject json = new JSONObject();

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        // Preloaded with the failure text so that both a false return from setDefaultDomain and
        // any unexpected exception report the same localized message.
        String message = rb.getString("adssp.domain_settings.default_domain_change_failed");

        try {
            String domainName = request.getParameter("DOMAIN_NAME");

            // A permission failure is raised as ADSSPException carrying translated text, so the
            // first catch below sends it to the client unchanged.
            if (!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()))
            {
                throw new ADSSPException(rb.getString("adssp.login.common.error.permission_denied"));
            }

            if(!DomainHandler.setDefaultDomain(domainName))
            {
                throw new ADSSPException(message);
            }


            // The success text takes the domain name as its single format argument.
            message = MessageFormat.format(rb.getString("adssp.domain_settings.default_domain_changed"), domainName);
            json.put("sSTATUS", message);// success response
        } catch (ADSSPException e) {
            logger.log(Level.SEVERE, ":: Exception in the setDefaultDomain::" + e.getMessage());
            json.put("eSTATUS", e.getMessage());
        } catch (Exception e) {
            // Unexpected errors hide their own message and send the preset failure text instead.
            json.put("eSTATUS", message);
            logger.log(Level.SEVERE, "Exception in getDomainSettings" + e.getMessage(), e);
        }

        CommonUtil.setResponseJSON(response, json.toString());
    }

    /**
     * Removes a configured domain after an isADSSPUser check, reporting a localized success or
     * failure text.
     */
    public void deleteDomain(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject json = new JSONObject();

        String message="";

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        try {

            String domainName = request.getParameter("DOMAIN_NAME");

            if (!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()))
            {
                // Raised as a plain Exception, so it lands in the generic catch, whose eSTATUS is
                // the already translated permission text.
                throw new Exception(rb.getString("adssp.login.common.error.permission_denied"));
            }

            // A false result is reported as eSTATUS without setting the errHandler request
            // attribute; only the exception paths set it.
            if(DomainHandler.deleteDomain(domainName)) {
                json.put("sSTATUS", rb.getString("adssp.layout.domain_setting.status.deleted"));
            }
            else
            {
                json.put("eSTATUS", rb.getString("adssp.layout.domain_setting.status.problem_deleting"));
            }


        } catch (ADSSPException adsspException) {
            // getMessage(request) gives the message resolved for the request's locale, while the
            // log line uses the plain getMessage.
            message = adsspException.getMessage(request);
            logger.log(Level.SEVERE, ":: Exception in the deleteDomain::" + adsspException.getMessage());
            json.put("eSTATUS", message);
            // Flags the request as failed for whatever reads the errHandler attribute after this
            // method returns.
            request.setAttribute("errHandler", "1");
        } catch (Exception e) {
            message = e.getMessage();
            json.put("eSTATUS", message);
            request.setAttribute("errHandler", "1");
        }

        CommonUtil.setResponseJSON(response, json.toString());
    }

    /**
     * Starts a re-read of the selected data categories for one domain, given as a JSON array in
     * UPDATE_PARAMS.
     */
    public void refreshDomain(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        // Parsed before the try block, so a missing or malformed UPDATE_PARAMS escapes this method
        // as an exception and no JSON reply is written here.
        JSONArray selectedUpdates = new JSONArray(request.getParameter("UPDATE_PARAMS"));

        String message = rb.getString("adssp.layout.domain_setting.status.refresh_processed");

            String domainName = request.getParameter("DOMAIN_NAME");

        try {
            if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                // The exception carries the resource key itself, so eSTATUS holds the key rather
                // than translated text.
                throw new ADSSPException("adssp.login.common.error.permission_denied");
            }

            // Runs the update with login id 1 and the client's category list unchanged; success is
            // reported as soon as this call returns.
            DomainHandler.updateDomain(domainName, 1L, selectedUpdates);
            json.put("sSTATUS", message);

        } catch (ADSSPException adsspException) {
            logger.log(Level.SEVERE, ":: Exception in the refreshDomain::" + adsspException.getMessage());
            json.put("eSTATUS", adsspException.getMessage());
        } catch (Exception e) {
            json.put("eSTATUS", e.getMessage());
        }

        CommonUtil.setResponseJSON(response, json.toString());
    }

    /**
     * Changes only the DOMAIN_DISPLAY_NAME setting of a domain the caller is authorized for.
     */
    public void editDisplayName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        // Doubles as the reply for unexpected exceptions, which keep their own message out of the
        // response.
        String statusMessage = rb.getString("adssp.domain_settings.domain_display_name_change_failed");
        try {
            String domainName = request.getParameter("DOMAIN_NAME");
            String domainDisplayName = request.getParameter("DOMAIN_DISPLAY_NAME");

            if(!PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.common.error.permission_denied");
            }

            // The display name is stored exactly as received; the success message names the
            // domain, not the new display name.
            DomainHandler.updateDomainConfigParam(domainName, "DOMAIN_DISPLAY_NAME", domainDisplayName);

            statusMessage = MessageFormat.format(rb.getString("adssp.domain_settings.domain_display_name_changed"), domainName);
            json.put("sSTATUS", statusMessage);// success response

        }  catch (ADSSPException e) {
            logger.log(Level.SEVERE, ":: Exception in the editDisplayName::" + e.getMessage());
            json.put("eSTATUS", e.getMessage());
        } catch (Exception e) {
            json.put("eSTATUS", statusMessage);
            logger.log(Level.SEVERE, "Exception in editDisplayName" + e.getMessage(), e);
        }

        CommonUtil.setResponseJSON(response, json.toString());
        }

    /**
     * Lists the domain's controllers and marks the ones the client already has. For example,
     * controllers [DC1, DC2] with DCS ["dc1"] give DC1 with IS_ADDED true and DC2 with false.
     */
    public void discoverDCs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray finalDCList = new JSONArray();

        try {
            String domainName = request.getParameter("DOMAIN_NAME");

            // The caller passes if either check succeeds: an ADSSP user, or a user authorized for
            // this particular domain.
            if(!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId())  && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.common.error.permission_denied");
            }


            Boolean isdcListEmpty = false;
            String dcsString = request.getParameter("DCS");
            JSONArray dcs = new JSONArray();
            // An empty DCS string leaves the selection empty, so every returned controller is
            // marked as not added.
            if(!"".equals(dcsString)) {
                dcs = new JSONArray(dcsString);
            }

            ArrayList dcList = null;

            //get all dc list for the domain
            dcList = ADHandler.GetDCName(domainName);

            //check collected dcs
            if (dcList != null && !dcList.isEmpty()) {
                // Keeps the order of the controllers returned by GetDCName; only IS_ADDED depends
                // on the client's list.
                for (int i = 0; i < dcList.size(); i++) {

                    JSONObject temp = new JSONObject();
                    Boolean isAdded = false;

                    String dcName = (String) dcList.get(i);
                    temp.put("DC_NAME", dcName);

                    //iterate to check collected DCs contain the dc string
                    for(int j = 0; j < dcs.length(); j++) {
                        String dc = (String)dcs.get(j);
                        // Names are compared ignoring case, and a duplicate in DCS just sets the
                        // same flag again.
                        if(dc.equalsIgnoreCase(dcName)) {
                            isAdded = true;
                        }
                    }
                    temp.put("IS_ADDED", isAdded);
                    finalDCList.put(temp);

                }
            } else {
                // A null or empty controller list yields IS_DCLIST_EMPTY true together with an
                // empty ALL_DC_LIST.
                isdcListEmpty = true;
            }
            json.put("IS_DCLIST_EMPTY", isdcListEmpty);
            json.put("ALL_DC_LIST", finalDCList);

        } catch (ADSSPException e) {
            logger.log(Level.SEVERE, ":: Exception in the discoverDCs::" + e.getMessage());
            json.put("eSTATUS", e.getMessage());
        } catch (Exception e) {
            json.put("STATUS", e.getMessage());
            logger.log(Level.SEVERE, "Exception in discoverDCs" + e.getMessage(), e);
        }

        CommonUtil.setResponseJSON(response, json.toString());
    }

        /**
         * Adds a new domain when OPERATION is "add" and otherwise updates an existing one,
         * building a Properties record from the DOMAIN_PROPS JSON.
         */
        public void updateDomainDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();
        String message = "";
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String operation = request.getParameter("OPERATION");

            JSONObject domainProps = new JSONObject(request.getParameter("DOMAIN_PROPS"));

            // A fixed login id of 1 is used for every domain lookup and update below, independent
            // of the caller.
            Long loginId = 1l;

            String errHandler = "0";

            String userName = "";
            String userPwd = "";

            // Credentials are read only when the flag is the exact string "true"; otherwise empty
            // user name and password are stored in prop.
            if("true".equals(domainProps.optString("IS_AUTHENTICATION_REQUIRED", null))) {
                userName = domainProps.optString("USER_DISTINGUISHED_NAME", null);
                userPwd = domainProps.optString("PASSWORD", null);
                // The password arrives in client-encrypted form and is turned back into plain text
                // before it goes into prop.
                userPwd = ClientEncryptionHandler.getPlainText(userPwd);
            }

            String domainName = domainProps.optString("DOMAIN_NAME", null);

            Properties prop = new Properties();
            prop.put("DOMAIN_NAME", domainName);
            prop.put("USER_DISTINGUISHED_NAME", userName);
            prop.put("PASSWORD", userPwd);
            prop.put("IS_AUTHENTICATION_REQUIRED", domainProps.optString("IS_AUTHENTICATION_REQUIRED", null));


            //add isDefaultDomain
            Properties selectedDomain = DomainHandler.getSelectedDomain(loginId);
            // Checked after getSelectedDomain has already run, with the same either-or rule as
            // discoverDCs.
            if(!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId()) && !PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                throw new ADSSPException("adssp.login.common.error.permission_denied");
            }

            // The new record becomes the default only when the currently selected domain has no
            // default flag or has it set to "false". For example, a selected domain flagged "true"
            // makes this record "false".
            if (selectedDomain.getProperty("IS_DEFAULT_DOMAIN") != null && !selectedDomain.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("false")) {
                prop.put("IS_DEFAULT_DOMAIN", "false");
            } else {
                prop.put("IS_DEFAULT_DOMAIN", "true");
            }


            //Add DC list to prop instead of a single DC

            ArrayList dcList = new ArrayList();

            // DOMAIN_CONTROLLERS_NAME is required: getJSONArray throws when it is missing, and
            // that exception falls to the outer catch, which reports its raw message.
            JSONArray dcListJson = domainProps.getJSONArray("DOMAIN_CONTROLLERS_NAME");
            for (int k = 0; k < dcListJson.length(); k++) {
                String dcName = dcListJson.getString(k);
                dcList.add(dcName);
            }
            prop.put("DOMAIN_CONTROLLER_LIST", dcList);


            try {
                // Any OPERATION value other than "add", including a missing one, follows the
                // update path.
                if ("add".equals(operation)) {

                    // Taken before the add, so that the check after a successful add can tell
                    // whether adding this domain is what allowed directory search.
                    Boolean empSearchEnabledBfrDomAddition = PrivilegeAuthorizer.Handler.isAllowedAction(PrivilegeAuthorizer.PERMISSION.DIR_SEARCH);
                    if(DomainHandler.addDomainDetails(prop))
                    {
                        // Only when directory search turns from not allowed to allowed are the org
                        // chart and search permissions granted through the request.
                        if(!empSearchEnabledBfrDomAddition && PrivilegeAuthorizer.Handler.isAllowedAction(PrivilegeAuthorizer.PERMISSION.DIR_SEARCH))
                        {
                            PrivilegeAuthorizer.Handler.addOrRemovePermission(request,PrivilegeAuthorizer.PERMISSION.DIR_ORG_CHART,true);
                            PrivilegeAuthorizer.Handler.addOrRemovePermission(request,PrivilegeAuthorizer.PERMISSION.DIR_SEARCH,true);

                        }

                        message = rb.getString("adssp.layout.domain_setting.status.domain_added");  //Domain Added
                        json.put("sSTATUS", message);
                    }
                    else
                    {
                        message = rb.getString("adssp.layout.domain_setting.status.problem_adding");
                        json.put("eSTATUS", message);
                    }



                } else {
                    // On update, the stored default flag and display name replace the values built
                    // above, so an edit never changes them.
                    Properties p = DomainHandler.getConfiguredValues(domainName, loginId);
                    prop.put("IS_DEFAULT_DOMAIN", p.get("IS_DEFAULT_DOMAIN"));
                    prop.put("DOMAIN_DISPLAY_NAME", p.get("DOMAIN_DISPLAY_NAME"));

                    if(DomainHandler.updateDomainDetails(prop)) {

                        // Reads the user sync state for the domain's stored naming context, to
                        // decide how many data categories to refresh.
                        Hashtable adsyncResults = DomainOperations.getADSyncResults("user", (String) p.get("DEFAULT_NAMING_CONTEXT"));
                        String[] selectedUpdates = {"Exchange", "Policy"};
                        // By operator precedence, the full category list is chosen when MESSAGE in
                        // prop is "Success" and the sync cookie is null, or whenever the cookie is
                        // an empty string; otherwise only Exchange and Policy are refreshed.
                        if (((String) prop.get("MESSAGE")).equalsIgnoreCase("Success") && adsyncResults.get("COOKIE_VALUE") == null || "".equals(adsyncResults.get("COOKIE_VALUE"))) {
                            selectedUpdates = new String[]{"Exchange", "Policy", "Others", "Computers", "Group", "OU"};
                        }


                        JSONArray selUpdate = new JSONArray(selectedUpdates);

                        // Starts the refresh under the same fixed login id used for the lookups
                        // above.
                        DomainHandler.updateDomain(domainName, loginId, selUpdate);

                        message = rb.getString("adssp.layout.domain_setting.status.updated_success");
                        json.put("sSTATUS", message);
                    }
                    else
                    {
                        message = rb.getString("adssp.layout.domain_setting.status.problem_updating");
                        json.put("eSTATUS", message);
                    }
                }
            } catch (ADSSPException le) {
                // message is the localized text for the request, while message_key keeps the key
                // used to pick the special cases below.
                message = le.getMessage(request);
                String message_key = le.getMessage();
                int no = LicenseUtil.getPurchasedDomains();

                // Only the license-limit message is formatted, with the purchased domain count
                // filled in as its argument.
                if("adssp.login.common.error.license_limit_exceeded".equals(message_key)){
                    message = MessageFormat.format(message,no);
                }

                json.put("eSTATUS", message);
                logger.log(Level.SEVERE, "::Exception in the updateDomainDetails::" + message);
                // A domain that already exists gets no troubleshooting link; every other
                // ADSSPException gets one.
                if (!message_key.equals("adssp.domain.common.error.exception_domain_exist"))
                {
                    json.put("TROUBLESHOOT_ACTION", new JSONArray(new Object[]{"domainSettingTroubleshoot"}));
                    json.put("TROUBLESHOOT_TEXT", new JSONArray(new Object[]{rb.getString("adssp.common.text.troubleshoot")}));
                }
                json.put("AUTO_CLOSE",false);

                errHandler = "1";

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in updateDomainDetails" + e.getMessage(), e);
                // The exception message is looked up as a resource key. If that lookup throws, the
                // outer catch reports the raw message and errHandler is not set.
                message = rb.getString(e.getMessage());
                logger.log(Level.SEVERE, "::Exception in the updateDomainDetails::" + message);
                json.put("eSTATUS", message);

                json.put("TROUBLESHOOT_ACTION", new JSONArray(new Object[]{"domainSettingTroubleshoot"}));
                json.put("TROUBLESHOOT_TEXT", new JSONArray(new Object[]{rb.getString("adssp.common.text.troubleshoot")}));

                json.put("AUTO_CLOSE",false);

                errHandler = "1";
            }

            // Set only when the inner block finishes, either by success or by one of its two
            // catches, and not when the outer catch runs.
            request.setAttribute("errHandler", errHandler);
        } catch (Exception e) {
            // Reached for failures before the add or update, such as bad DOMAIN_PROPS JSON, a
            // missing controller array or a denied permission, whose key is then sent
            // untranslated.
            json.put("eSTATUS", e.getMessage());
            logger.log(Level.SEVERE, "Exception in updateDomainDetails" + e.getMessage(), e);
        }

        CommonUtil.setResponseJSON(response, json.toString());
    }

    /**
     * Picks the AD update schedule from the default scheduler entries and flattens its timing into
     * one JSON object. It returns an empty object when no entry matches or when any step throws.
     */
    public JSONObject getADSyncSchedulerDetails() throws Exception {
        JSONObject schProps = new JSONObject();
        try
        {
            ArrayList scheduleList = SchedulerHandler.getDefaultSchedulerProps();

            for(int i=0;i<scheduleList.size();i++)
            {
                Properties p = (Properties)scheduleList.get(i);

                String adminStatus = (String)p.get("ADMIN_STATUS");
                String schName = (String)p.get("SCHEDULE_NAME");

                // Entries are matched by resource-key name without regard to case, so other
                // scheduled jobs are skipped.
                if(schName.equalsIgnoreCase("adssp.xml.schedule.name.adupdate")) {
                  HashMap map = (HashMap)p.get("SCHEDULED_AT");

                    Long timeOfDay = (Long)map.get("TIME_OF_DAY");
                    Long timePeriod = (Long)map.get("TIME_PERIOD");
                    // A time of day takes precedence: a period is reported only when no time of
                    // day is set, and the type is then forced to "Hourly".
                    if (timeOfDay != null) {
                        String repeatFreq = (String) map.get("SCHEDULE_TYPE");
                        schProps.put("SCHEDULE_TYPE", repeatFreq);
                        schProps.put("TIME_OF_DAY", timeOfDay);
                    } else if (timePeriod != null) {
                        if("adssp.xml.schedule.name.adupdate".equalsIgnoreCase(schName)){
                            // TIME_PERIOD is split into whole hours and leftover minutes. For
                            // example, 150 gives TIME_PERIOD 2 and HOURLY_MINS_OF_HOUR 30.
                            timePeriod = ((Long)map.get("TIME_PERIOD")/60);
                            schProps.put("HOURLY_MINS_OF_HOUR", ((Long)map.get("TIME_PERIOD")%60));
                        }

                        schProps.put("SCHEDULE_TYPE", "Hourly");
                        schProps.put("TIME_PERIOD", timePeriod);
                    }

                    // The weekly and monthly fields are added only when present, so a daily
                    // schedule sends neither.
                    Integer dayOfWeek = (Integer) map.get("DAY_OF_WEEK");
                    Integer dateOfMonth = (Integer) map.get("DATE_OF_MONTH");
                    if (dayOfWeek != null) {
                        schProps.put("DAY_OF_WEEK", dayOfWeek);
                    }
                    if (dateOfMonth != null) {
                        schProps.put("DATE_OF_MONTH", dateOfMonth);
                    }

                    schProps.put("SCHEDULE_NAME", schName);

                    // Compared with equals, so only the exact string "ENABLED" reports true.
                    schProps.put("IS_ENABLED",adminStatus.equals("ENABLED"));

                    schProps.put("SCHEDULE_ID", p.get("SCHEDULE_ID"));
                    // Stops at the first match, so at most one schedule is described.
                    break;
                }
            }


        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getADSyncSchedulerDetails" + e.getMessage(), e);
        }

        return schProps;
    }

    /**
     * Enables or reschedules the AD sync job from the SCHEDULE_PROPS JSON, or disables it by
     * SCHEDULE_ID when IS_ENABLED is not "true".
     */
    public void saveADSyncScheduler(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject();

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        try {

            JSONObject map = new JSONObject();
            String scheduleId = request.getParameter("SCHEDULE_ID");
            JSONObject scheduleProps = new JSONObject(request.getParameter("SCHEDULE_PROPS"));

            String isEnabled = scheduleProps.optString("IS_ENABLED", null);

            // Any value other than the exact string "true", including a missing flag, takes the
            // disable path, which needs a numeric SCHEDULE_ID.
            if("true".equals(isEnabled)) {
                String schType = scheduleProps.optString("SCHEDULE_TYPE", null);
                String schName = scheduleProps.optString("SCHEDULE_NAME", null);

                map.put("SCHEDULE_NAME", schName);
                map.put("SCHEDULE_TYPE", schType);
                // Both DAY_OF_WEEK and DATE_OF_MONTH must be numeric strings even for daily or
                // hourly schedules, since Integer.valueOf throws on a missing value and the
                // request then fails with that message.
                map.put("DAY_OF_WEEK", Integer.valueOf(scheduleProps.optString("DAY_OF_WEEK", null)));
                map.put("DATE_OF_MONTH", Integer.valueOf(scheduleProps.optString("DATE_OF_MONTH", null)));

                // For hourly schedules the hour count from TIME_PERIOD is stored under
                // TIME_OF_DAY, and the minutes go in a separate key.
                if ("Hourly".equalsIgnoreCase(schType)) {
                    map.put("TIME_OF_DAY", Long.valueOf(scheduleProps.optString("TIME_PERIOD", null)));
                    map.put("HOURLY_MINS_OF_HOUR", Long.valueOf(scheduleProps.optString("HOURLY_MINS_OF_HOUR", null)));

                } else {
                    map.put("TIME_OF_DAY", Long.valueOf(scheduleProps.optString("TIME_OF_DAY", null)));
                }

                SchedulerHandler.updateScheduler(map);
            }
            else
            {
                // The id is used only here; the map sent to updateScheduler carries the name but
                // no id.
                SchedulerHandler.disableScheduler(Long.parseLong(scheduleId));
            }

            json.put("sSTATUS", rb.getString("adssp.common.text.success_update"));
        } catch (Exception e) {
            json.put("eSTATUS", e.getMessage());
            logger.log(Level.SEVERE, "Exception in saveADSyncScheduler" + e.getMessage(), e);
        }

        CommonUtil.setResponseJSON(response, json.toString());
    }

    /**
     * Turns the local user directory on or off. Only the default admin may do this, and enabling
     * also creates the local user policy.
     */
    public void updateLocalUserDirectory(HttpServletRequest request , HttpServletResponse response)
    {
        JSONObject responseObject = new JSONObject();
        boolean autoCloseStatus = true;
        try
        {
            // Callers other than the default admin get a permission-denied key and AUTO_CLOSE
            // true, with nothing changed.
            if(ADSSPRoleHandler.isDefaultAdmin()) {
                String isLocalUserDomainEnabled = request.getParameter("CSV_DIRECTORY_ENABLED");

                // A missing or non-"true" parameter counts as disabling, because
                // Boolean.parseBoolean returns false for it.
                if(!Boolean.parseBoolean(isLocalUserDomainEnabled))
                {
                    DomainHandler.removeLocalUserDomain();
                }
                else
                {
                    // Refuses to enable when a policy with the local user policy name already
                    // exists, which also stops the same policy being created twice.
                    if(PolicyHandler.isAlreadyExists(PolicyHandler.getLocalUserPolicyName(),0L))
                    {
                        throw new ADSSPException("adssp.configuration.selfservice.mfa.local_user_mfa.policy_name_already_in_use");
                    }
                    PolicyHandler.addLocalUserPolicy();
                    responseObject.put("REDIRECT_LOCAL_USER_POLICY",true);
                    responseObject.put("LOCAL_USER_POLICY_ID",PolicyHandler.getLocalUserPolicyID());
                }

                // Saved only after the remove or add step succeeds, storing the parameter string
                // exactly as received.
                ADSSPPersUtil.updateSyMParameter("IS_LOCAL_USER_FEATURE_ENABLED",isLocalUserDomainEnabled);

                // A successful enable keeps the dialog open (AUTO_CLOSE false) so the client can
                // follow the policy redirect; disabling and every failure path leave it true.
                autoCloseStatus = !Boolean.parseBoolean(isLocalUserDomainEnabled);
                responseObject.put("sSTATUS",Boolean.parseBoolean(isLocalUserDomainEnabled)? "adssp.configuration.selfservice.mfa.local_user_mfa.enable_local_mfa_status" : "adssp.configuration.selfservice.mfa.local_user_mfa.disable_local_mfa_status");
            }
            else
            {
                responseObject.put("eSTATUS","adssp.login.common.error.permission_denied");

            }
        }
        catch(ADSSPException e)
        {
            logger.log(Level.SEVERE,"Exception in localUserDirectory::"+e.getMessage());
            responseObject.put("eSTATUS",e.getMessage());

        }
        catch(Exception e)
        {
            // Status values in this method are resource keys, so the client is sent a generic key
            // instead of the exception text.
            responseObject.put("eSTATUS", "adssp.common.text.unexpected_error");
            logger.log(Level.SEVERE,"Exception in localUserDirectory ::"+e.getMessage(),e);
        }

        responseObject.put("AUTO_CLOSE",autoCloseStatus);

        CommonUtil.setResponseJSON(response,responseObject.toString());

    }

    }
