/*
 * Builds a critical "agents down" notification from the log collectors that are not running and
 * have host details matching the collection-status filter. The names of down agents are joined
 * into one string and compared with the previous check to tell whether anything changed. That
 * comparison drives both the notification-center check and push delivery. sendPushNotification
 * calls isNotificationAvailable(null) behind a rate limiter and then pushes or removes the
 * notification.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.util.concurrent.RateLimiter;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.pushnotification.PushNotificationUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.common.push.PushSocket;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AgentDownNotifier extends ELANotifier {

    private static final String AGENT_DOWN_STATUS = "0";
    private static Logger logger = Logger.getLogger(AgentDownNotifier.class.getName());
    private static String notificationName = "AGENT_DOWN_NOTIFIER";
    /**
     * Joined names from the previous check. Because it is static, every instance shares it, and
     * each call of isNotificationAvailable overwrites it.
     */
    private static String lastDownAgents = "";
    /**
     * Guava RateLimiter at 0.1 permits per second, so sendPushNotification proceeds past the
     * limiter at most about once every 10 seconds.
     */
    private static RateLimiter rateLimiter = RateLimiter.create(1 / 10.0); //limiting calls to 1 in 10 seconds.
    private static AgentDownNotifier instance = null;

    public AgentDownNotifier() {
        try {
            notifications.put(AGENT_DOWN_STATUS, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: AgentDownNotifier " + e.getMessage());    //NO I18N
        }
    }

    /**
     * Lazy singleton guarded by the class lock. The constructor stays public, so this only governs
     * callers that go through getInstance.
     */
    public synchronized static AgentDownNotifier getInstance() {

        if (instance == null) {
            instance = new AgentDownNotifier();
        }
        return instance;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        Boolean isNotificationAvailable = false;
        // In demo mode or on an admin server the existing entry is disabled and nothing is
        // queried.
        if ("true".equals(System.getProperty("demo")) || "true".equals(System.getProperty("isAdminServer"))) {
            notifications.getJSONObject(AGENT_DOWN_STATUS).put("IS_ENABLED", false);
            return isNotificationAvailable;
        }
        SelectQueryImpl select = new SelectQueryImpl(Table.getTable("ELALogCollectors"));    //No I18N
        select.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[]{"MACHINE_IDENTITY"}, new String[]{"NODE_INFO_ID"}, 2)); //NO I18N
        select.addJoin(new Join("ELALogCollectors", "HostDetails", new String[]{"COLLECTOR_ID"}, new String[]{"SLID"}, 1)); //NO I18N
        select.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));    //No I18N
        select.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));      //No I18N
        select.addSelectColumn(Column.getColumn("HostDetails", "*"));           //No I18N
        select.addSortColumn(new SortColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), true));
        // Collectors that are not in the running state
        Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "STATUS"), LCStatus.RUNNING.getStatus(), 1);
        select.setCriteria(criteria);
        DataObject dObj = PersistenceDBUtil.getPersistence().get(select);
        if (dObj != null && dObj.containsTable("ELALogCollectors")) {
            // Each node-info row is paired with its collector row through the join, so every agent
            // name comes with that collector's status.
            Iterator iter = dObj.getRows("ELANetworkNodeInfo");
            StringBuilder agentsDown = new StringBuilder();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Row collectorRow = dObj.getRow("ELALogCollectors", row);
                // A collector counts only if at least one HostDetails row for its COLLECTOR_ID
                // passes the LOG_COLLECTION_STATUS filter.
                Iterator it = dObj.getRows("HostDetails", new Criteria(Column.getColumn("HostDetails", "SLID"), (Long) collectorRow.get("COLLECTOR_ID"), 0).and(new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), 0, 1)));    //No I18N
                if (it.hasNext()) {
                    LCStatus status = LCStatus.getLogCollectorStatus((Integer) collectorRow.get("STATUS"));
                    if (LCStatus.isCollectorDownStatus(status)) {
                        // Names are joined with " , " in the order the rows come back, for example
                        // "A , B". A change in order alone therefore also counts as a change.
                        if (agentsDown.length() != 0) {
                            agentsDown.append(" , ");
                        }
                        agentsDown.append((String) row.get("NAME"));
                    }
                }
            }
            if (agentsDown.length() > 0) {
                // The entry is rebuilt when the set of down agents changed, or for any per-user
                // request (non-null userId), even when nothing changed.
                if (!lastDownAgents.equals(agentsDown.toString()) || userId != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("ICON", NotificationConstants.Icon.CRITICAL);    //NO I18N
                    obj.put("MESSAGE", ProductBundle.getInstance().getBundle().getString("ela.notification_center.agent_down") + " : " + agentsDown.toString());    //NO I18N
                    obj.put("ACTION_TEXT", "ela.notification_center.check_now");    //NO I18N
                    obj.put("ACTION", "agentDown"); //NO I18N
                    obj.put("NOTIFICATION_NAME", notificationName);    //NO I18N
                    obj.put("NOTIFICATION_ID", Integer.parseInt(AGENT_DOWN_STATUS));    //NO I18N
                    obj.put("IS_DISMISSABLE", true);   //No I18N
                    obj.put("IS_ENABLED", true);    //NO I18N
                    notifications.put(AGENT_DOWN_STATUS, obj);
                }
            } else {
                // No collector is down, so the stored entry is disabled rather than removed.
                notifications.getJSONObject(AGENT_DOWN_STATUS).put("IS_ENABLED", false);    //NO I18N
            }
            // For example, previous "A" and current "A" give false for a push check (userId null)
            // but true for userId 5. Previous "A" and current "A , B" give true for both.
            if (!lastDownAgents.equals(agentsDown.toString()) || userId != null) {
                isNotificationAvailable = true;
            }
            lastDownAgents = agentsDown.toString();
        } else if (!lastDownAgents.isEmpty()) {       //No I18N
            lastDownAgents = "";
            if (userId == null) {
                isNotificationAvailable = true;
            }
        }
        return isNotificationAvailable;
    }

    public boolean sendPushNotification() {

        try {
            // The conditions short-circuit in order. Without a session, no permit is taken and no
            // query runs. A permit is spent even if the check then finds no change.
            if (PushSocket.isSessionAvailable() && rateLimiter.tryAcquire() && isNotificationAvailable(null)) {
                // lastDownAgents has just been refreshed by the check. An empty value means every
                // agent recovered, so the notification is withdrawn by name.
                if (!lastDownAgents.isEmpty()) {     //No I18N
                    PushNotificationUtil.sendNotification(getNotification(1l));
                } else {
                    PushNotificationUtil.removeNotification(notificationName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
