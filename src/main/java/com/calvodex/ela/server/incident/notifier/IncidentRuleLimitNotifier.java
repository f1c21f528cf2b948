/*
 * Builds a warning notification that lists the incident rules whose per-day count of created
 * incidents has reached a configured limit, and hands it to the notification framework.
 * isNotificationAvailable queries those rules and joins their names into one message. It stores
 * the result under key "0" of a static JSONObject that every instance shares. getNotification only
 * reads that shared object, so it returns whatever the most recent isNotificationAvailable call
 * stored.
 */
package com.calvodex.ela.server.incident.notifier;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentRuleLimitNotifier implements NotificationInterface, NotificationConstants
{
    /**
     * Shared by all instances and users. Only key "0" is ever written, so each new entry replaces
     * the previous one.
     */
    private static JSONObject notifications = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(IncidentRuleLimitNotifier.class.getName());
    private static String notificationName = "INCIDENT_RULE_LIMIT_NOTIFIER";


    public Boolean isNotificationAvailable(Long userId) throws Exception
    {

        Boolean isNotificationAvailable = false;

        // In demo mode or on the admin server no rules are checked. A disabled entry is stored
        // instead, which getNotification filters out.
        if(!CommonUtil.isDemo() && !ServerDetailsBean.getInstance().isAdminServer())
        {
            Iterator it = getOverHeadRules();
            int count = 0;

            StringBuilder ruleNames = new StringBuilder();

            while (it.hasNext())
            {
                Row row = (Row) it.next();

                // The separator goes before every name except the first, so rules A and B produce
                // "A,B".
                if(ruleNames.length() > 0)
                {
                    ruleNames.append(",");
                }
                ruleNames.append(row.get("INCIDENT_RULE_NAME").toString());
                // One matching rule is enough to raise the notification.
                isNotificationAvailable = true;
            }

            if(isNotificationAvailable)
            {
                JSONObject notificationObj = new JSONObject();

                notificationObj.put("ICON", Icon.WARNING);
                // The message is the localized bundle text, a single space, then the comma-joined
                // rule names.
                notificationObj.put("MESSAGE", ProductBundle.getInstance().getBundle().getString("ads.incident.rule.limit_reached")+" "+ruleNames);
                notificationObj.put("ACTION_TEXT", "");
                notificationObj.put("ACTION", "");
                notificationObj.put("NOTIFICATION_NAME", notificationName);
                notificationObj.put("NOTIFICATION_ID", count);
                notificationObj.put("IS_DISMISSABLE", true);
                notificationObj.put("IS_ENABLED", true);

                notifications.put("0", notificationObj);
            }
        }else{
            notifications.put("0", new JSONObject().put("IS_ENABLED",false));
        }

        return isNotificationAvailable;
    }


    /**
     * Returns a new array holding only the entries whose IS_ENABLED is true. optBoolean yields
     * false for a missing key, so an entry without the flag is left out.
     */
    public JSONArray getNotification(Long userId) throws Exception
    {
        JSONArray arr = new JSONArray();

        Iterator it = notifications.keys();
        while(it.hasNext())
        {
            JSONObject obj = notifications.getJSONObject((String)it.next());
            if (obj.optBoolean("IS_ENABLED"))
            {
                arr.put(obj);
            }
        }
        return arr;
    }

    public Boolean setNotification(JSONObject jsonObject) throws Exception
    {
        return null;
    }

    public JSONObject notificationAction(JSONObject jsonObject) throws Exception
    {
        return null;
    }

    /**
     * Returns the ADSIncidentRules rows joined to IncidentCreatedFromRulePerDay on the rule id,
     * filtered by comparing CREATED_INCIDENT_COUNT with the per-rule limit.
     */
    private Iterator getOverHeadRules() throws DataAccessException {
        // The limit comes from the INCIDENT_CREATION_LIMIT_PER_RULE system property and defaults
        // to 50. A non-numeric value makes parseInt throw NumberFormatException.
        int count = Integer.parseInt(System.getProperty("INCIDENT_CREATION_LIMIT_PER_RULE", "50"));

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("ADSIncidentRules", "IncidentCreatedFromRulePerDay", new String[]{"INCIDENT_RULE_ID"}, new String[]{"ADSF_INCIDENT_RULE_ID"}, 2));
        selectQuery.setCriteria(new Criteria(Column.getColumn("IncidentCreatedFromRulePerDay", "CREATED_INCIDENT_COUNT"), count, 4));

        DataObject doo = PersistenceDBUtil.getPersistence().get(selectQuery);

        return doo.getRows("ADSIncidentRules");
    }
}
