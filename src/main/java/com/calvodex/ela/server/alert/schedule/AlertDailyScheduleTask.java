/*
 * Daily task-engine job that starts a new day's counting window for incidents and alerts.
 * executeTask first clears the stored per-rule incident counts and the in-memory limit flags on
 * every incident rule. It then clears the stored per-profile alert counts and resets
 * NotificationManager's in-memory custom and correlation profile counters. Each database reset is
 * wrapped on its own, so a failed update is only logged. The in-memory state is cleared even when
 * the update fails.
 */
package com.calvodex.ela.server.alert.schedule;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.incident.rule.IncidentRule;
import com.calvodex.ela.server.incident.rule.ELAIncidentRule;
import com.calvodex.ela.server.incident.rule.ELAIncidentRuleHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertDailyScheduleTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(AlertDailyScheduleTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Incident rule data is reset before alert profile data, and the two steps do not depend
        // on each other.
        updateIncidentCreatedPerRuleData();
        updateAlertCreatedPerProfileData();
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * updates the IncidentCreatedFromRulePerDay Table
     */
    private void updateIncidentCreatedPerRuleData(){

        UpdateQuery updateQuery = new UpdateQueryImpl("IncidentCreatedFromRulePerDay");
        // A null criteria leaves the update unrestricted, so every row in the table is set to
        // zero.
        updateQuery.setCriteria(null);
        updateQuery.setUpdateColumn("CREATED_INCIDENT_COUNT", new Integer(0));
        try{
            PersistenceDBUtil.getPersistence().update(updateQuery);
        }catch (DataAccessException e){
            LOGGER.log(Level.INFO, "Exception while resetting incident created from rule count : ", e);
        }
        ArrayList<IncidentRule> incidentRules = ELAIncidentRuleHandler.getIncidentRuleHandler().getRules();
        // Every handler rule is cast to ELAIncidentRule, so a rule of any other IncidentRule type
        // would throw ClassCastException here.
        for(IncidentRule incidentRule: incidentRules){
            ((ELAIncidentRule)incidentRule).setCreateIncidentLimitReached(false);
        }
    }

    /**
     * updates the AlertsCreatedFromProfilePerDay Table
     */
    private void updateAlertCreatedPerProfileData(){

        UpdateQuery updateQuery = new UpdateQueryImpl("AlertsCreatedFromProfilePerDay");
        updateQuery.setCriteria(null);
        long updateTime = System.currentTimeMillis();
        updateQuery.setUpdateColumn("CREATED_ALERT_COUNT", new Integer(0));
        // Each row is stamped with the same reset time, which is taken once before the update.
        updateQuery.setUpdateColumn("ENTRY_ADDED_TIME", updateTime);
        try{
            PersistenceDBUtil.getPersistence().update(updateQuery);
        }catch (DataAccessException e){
            LOGGER.log(Level.INFO, "Exception while resetting alert created per profile count : ", e);
        }
        // These in-memory counters are reset after the database update whether or not that update
        // succeeded.
        NotificationManager.getInstance().resetCustomProfileAlertCount();
        NotificationManager.getInstance().resetCorrelationNFProfileAlertCount();
    }
}
