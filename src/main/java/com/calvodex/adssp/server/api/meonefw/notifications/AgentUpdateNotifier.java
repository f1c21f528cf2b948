/*
 * Tells administrators that some installed logon agents fall under the mandatory version for their
 * operating system. isNotificationAvailable builds a query over agent computers and counts the
 * matches. When any exist, it stores the notification details in a static map, which
 * getNotification reads back, returning only enabled entries. The version thresholds and the icon
 * type come from the agent package details, and domain user technicians are checked only against
 * computers in their own domain. The map is shared across instances, and each constructor call
 * resets its entry to an empty object.
 */
package com.calvodex.adssp.server.api.meonefw.notifications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentUpdateNotifier implements NotificationInterface,NotificationConstants
{
    private static String notificationName = "LOGON_AGENT_UPDATE_NOTIFIER";
    private static final String LOGON_AGENT_UPDATE_NOTIFIER = "0";
    /**
     * Single entry under key "0"; an empty object reads as disabled because optBoolean returns
     * false for a missing IS_ENABLED.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger(AgentUpdateNotifier.class.getName());
    public AgentUpdateNotifier(){
        try{
            notifications.put(LOGON_AGENT_UPDATE_NOTIFIER,new JSONObject());
        }catch(Exception ex){
            logger.log(Level.SEVERE,"::Exception in the AgentUpdateNotifier::"+ex.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        Boolean isDeprecatedVersionInstalled = false;
        try{
            if(ADSSPRoleHandler.isAdminUser(userId)){
                JSONObject packageDetails = LogonAgentUtils.getAgentPackageDetails();
                Criteria crit = LogonAgentInstallationHandler.getComputersCriteria("INSTALLED");
                // osTypes and mandatoryAgentVer are parallel arrays: index 0 is Windows, 1 is
                // Linux and 2 is Mac, each paired with its mandatory version converted to a
                // number.
                String[] osTypes = {"windows", "linux", "mac"};
                int[] mandatoryAgentVer = {LogonAgentUtils.getAgentVersionNumber(packageDetails.optString("MANDATORY_WINDOWS_AGENT_VERSION")),
                                                LogonAgentUtils.getAgentVersionNumber(packageDetails.optString("MANDATORY_LINUX_AGENT_VERSION")),
                        						LogonAgentUtils.getAgentVersionNumber(packageDetails.optString("MANDATORY_MAC_AGENT_VERSION"))};
                Criteria orCrit = null;
                // Builds one OS type and version test per OS and ORs them together. The first pass
                // starts the chain from null, so with three types orCrit becomes (windows test) OR
                // (linux test) OR (mac test).
                for(int i=0; i<osTypes.length; i++) {
                    Criteria andCrit = new Criteria(Column.getColumn("AgentComputerDetails","OS_TYPE_ID"), LogonAgentUtils.getOsType(osTypes[i]), 0);
                    andCrit = andCrit.and(new Criteria(Column.getColumn("AgentComputerDetails","AGENT_VERSION_NUMBER"), mandatoryAgentVer[i], 7));
                    orCrit = orCrit == null ? andCrit : orCrit.or(andCrit);
                }
                // Restricts the installed-computers criteria to computers that match one of the
                // per-OS version tests.
                crit = crit.and(orCrit);
                // Domain user technicians count only computers in their own domain; other admins
                // count computers from every domain.
                if(ADSSPRoleHandler.isDomainUserTechnician(userId)) {
                    crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"), DomainHandler.getDomainName(userId), 0));
                }
                SelectQuery computersQuery = new SelectQueryImpl(new Table("AgentComputerDetails"));
                computersQuery.setCriteria(crit);
                // A single matching computer is enough to raise the notification.
                isDeprecatedVersionInstalled = DBUtil.getCount(computersQuery) > 0 ? true : false;
                JSONObject notifDetails = new JSONObject();
                if(isDeprecatedVersionInstalled){
                    // The icon, and the icon id looked up from it, follow the notification type
                    // set in the package details rather than a fixed level.
                    notifDetails.put("ICON",packageDetails.optString("AGENT_UPDATE_NOTIFICATION_TYPE"));
                    notifDetails.put("MESSAGE","adssp.notification_center.update_agent.logon_agent_message");
                    notifDetails.put("ACTION_TEXT","adssp.common.button.update");
                    notifDetails.put("ACTION","updateLogonAgent");
                    notifDetails.put("NOTIFICATION_NAME",notificationName);
                    notifDetails.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(packageDetails.optString("AGENT_UPDATE_NOTIFICATION_TYPE"))));
                    notifDetails.put("NOTIFICATION_ID",Integer.parseInt(LOGON_AGENT_UPDATE_NOTIFIER));
                    notifDetails.put("IS_ENABLED",true);
                    notifDetails.put("IS_DISMISSABLE",false);
                    notifications.put(LOGON_AGENT_UPDATE_NOTIFIER, notifDetails);
                    isNotificationAvailable = true;
                }

            }
        }catch(Exception ex){
            // Errors are logged and swallowed, so a failure reports that no notification is
            // available.
            logger.log(Level.SEVERE,"::Exception in the isNotificationAvailable::"+ex.getMessage());
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray notifArray = new JSONArray();
        Iterator it = notifications.keys();
        while(it.hasNext()){
            JSONObject notifDetails = notifications.getJSONObject((String)it.next());
            if(notifDetails.optBoolean("IS_ENABLED")){
                notifArray.put(notifDetails);
            }
        }
        return notifArray;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        return false;
    }

    @Override
    public JSONObject notificationAction(JSONObject obj) throws Exception {
        return new JSONObject();
    }

}
