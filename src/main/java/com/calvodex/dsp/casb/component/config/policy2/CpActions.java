/*
 * Loads the whole CpActions table once, when the single shared instance is first requested, and
 * keeps it in memory so getActionUIName can map an ACTION_NAME to its ACTION_UI_NAME without
 * further queries. Every failure path, including a failed initial load, falls back to returning
 * the action string passed in.
 */
package com.calvodex.dsp.casb.component.config.policy2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CpActions {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Created lazily by getInstance and then reused, so the table is read only on the first call
     * and later table changes are not seen through this object.
     */
    private static CpActions instance;
    private DataObject cpActionsDObj;

    public static CpActions getInstance() {
        if (instance == null) {
            instance = new CpActions();
        }
        return instance;
    }

    private CpActions() {
        try {
            SelectQuery cpActionSq = new SelectQueryImpl(new Table("CpActions"));
            cpActionSq.addSelectColumn(Column.getColumn("CpActions", "*"));
            cpActionsDObj = DBUtils.getPersistence().get(cpActionSq);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CASB - CpActions - Exception", e);
        }
    }

    public String getActionUIName(String action) {
        try {
            // Null when the constructor's query threw; the input is then echoed back unchanged.
            if (instance.cpActionsDObj == null) {
                return action;
            }
            Criteria actionCrit = new Criteria(Column.getColumn("CpActions", "ACTION_NAME"), action, 0);
            Row actionUiRow = instance.cpActionsDObj.getRow("CpActions", actionCrit);
            if (actionUiRow == null) {
                return action;
            }
            return (String) actionUiRow.get("ACTION_UI_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CASB - CpActions - getActionUIName", e);
            return action;
        }
    }

}
