/*
 * Loads the DspActions table into two static collections: a list of per-action property maps and a
 * map from action id to name. Names and descriptions are localized through the framework resource
 * bundle. The load runs in initialize, which the constructor and therefore getInstance call. The
 * static getters read whatever initialize left, so it must run before getActionName or
 * getAllActions.
 */
package com.calvodex.fap.common.server;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActionManager {
    private static Logger logger = Logger.getLogger(ActionManager.class.getName());
    private static HashMap<String, String> actionIdAndNameList = null;
    private static ArrayList<HashMap<String, Object>> actionList = null;

    private volatile static ActionManager instance = null;

    public static ActionManager getInstance() {
        if (instance == null) {
            synchronized (ActionManager.class) {
                if (instance == null) {
                    instance = new ActionManager();
                }
            }
        }
        return instance;
    }

    public ActionManager() {
        initialize();
    }

    /**
     * Both collections are replaced with empty ones before the query, so a repeat call rebuilds
     * them. A failure midway is logged and keeps the rows already read.
     */
    public static void initialize() {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        actionIdAndNameList = new HashMap<String, String>();
        actionList = new ArrayList<HashMap<String, Object>>();

        Table baseTable = Table.getTable("DspActions");

        try {
            SelectQueryImpl sq = new SelectQueryImpl(baseTable);

            DataObject dataObj = CommonUtil.getPersistence().get("DspActions", (Criteria) null);

            Iterator detailsiterator = dataObj.getRows("DspActions");

            while (detailsiterator.hasNext()) {
                Row detailsrow = (Row) detailsiterator.next();

                String actionname = (String) detailsrow.get("ACTION_NAME");

                HashMap<String, Object> action_properties = new HashMap<String, Object>();
                action_properties.put("ACTION_NAME", RB.getString(actionname));
                action_properties.put("ACTION_ID", detailsrow.get("ACTION_ID"));
                action_properties.put("ACTION_DESCRIPTION", RB.getString(detailsrow.get("ACTION_DESCRIPTION").toString()));
                actionList.add(action_properties);

                // The key is ACTION_ID as a string, matching the toString lookup in getActionName.
                actionIdAndNameList.put(detailsrow.get("ACTION_ID").toString(), RB.getString(actionname));

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get Report list ", e);
        }
    }

    /**
     * Because the key is a string, a Long 5 and a String "5" find the same entry. An id with no
     * entry comes back as its own string form, and actionID must not be null.
     */
    public static String getActionName(Object actionID) {
        String actionName = (String) (actionIdAndNameList.get(actionID.toString()));
        if (actionName == null) {
            actionName = actionID.toString();
        }
        return actionName;
    }

    /**
     * With null, returns the shared actionList itself, which callers must not modify. Otherwise
     * returns a shallow copy without the first action whose ACTION_ID parses to the given value:
     * for ids 1, 2, 3 and exceptThisActionID 2, index 1 is removed, leaving 1 and 3. An unmatched
     * id gives the full copy.
     */
    public static ArrayList<HashMap<String, Object>> getAllActions(Long exceptThisActionID) {
        if (exceptThisActionID != null) {
            ArrayList<HashMap<String, Object>> tempActionList = new ArrayList<HashMap<String, Object>>(actionList);
            tempActionList = (ArrayList<HashMap<String, Object>>) actionList.clone();
            int index = 0;
            for (HashMap<String, Object> action : actionList) {
                Long action_id = Long.parseLong(action.get("ACTION_ID").toString());
                if (action_id.equals(exceptThisActionID)) {
                    tempActionList.remove(index);
                    break;
                }
                index++;
            }
            return tempActionList;
        }
        return actionList;
    }
}
