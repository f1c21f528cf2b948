/*
 * Keeps the CSV auto-enrollment schedules, storing the per-schedule CSV import settings in the
 * SSPAutoEnrollmentScheduler table next to the general scheduler record that SchedulerHandler
 * manages. Reads fetch each schedule row together with its owner's AaaLogin row to build a
 * technician label, then merge in the general scheduler properties. Saves first call
 * updateReportScheduler and then add the enrollment row, keyed by the schedule id that call
 * returns. Deletes first check that the schedule belongs to the given login; policy-based deletes
 * find their schedule ids through SSPSchedulerPolicyMapping.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.csv;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSVEnrollmentSchedulerHandler {
    public static final String SSP_ENROLLMENT_SCHEDULER = "SSPAutoEnrollmentScheduler";
    /**
     * Task class name given to getTaskID to look up the task id that saved schedules are bound to.
     */
    public static final String TASK_CLASS = "com.adventnet.sym.adsm.common.server.taskengine.AutoEnrollment";

    /**
     * Yields the first match, or null when nothing matches, since optJSONObject(0) returns null on
     * an empty array.
     */
    public static JSONObject getSchedulerProps(Long scheduleId, Long loginId) {
        return getSchedulersProps(scheduleId, loginId).optJSONObject(0);
    }

    /**
     * A null schedule id lists every schedule the login may see.
     */
    public static JSONArray getSchedulersProps(Long loginId) {
        return getSchedulersProps(null, loginId);
    }

    /**
     * A null login or the default admin sees all schedules, and any other login sees only its own.
     * Any exception is printed and swallowed, so callers get the entries built before the failure,
     * possibly none.
     */
    public static JSONArray getSchedulersProps(Long scheduleId, Long loginId) {
        JSONArray schedulersProps = new JSONArray();

        try {
            DataObject obj;
            Criteria crit = null;
            // Both tables are fetched in one call so that each schedule's owner can be found below
            // without a further query.
            ArrayList tableNames = new ArrayList();
            tableNames.add(SSP_ENROLLMENT_SCHEDULER);
            tableNames.add("AaaLogin");

            if ((loginId != null) && (!ADSSPRoleHandler.isDefaultAdmin(loginId))) {
                crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "LOGIN_ID"), loginId, 0);
            }

            if (scheduleId != null) {
                Criteria schCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);
                // Either filter may apply alone or both are ANDed; crit stays null only when
                // neither applies.
                crit = crit != null ? crit.and(schCrit) : schCrit;
            }

            if (!(obj = CommonUtil.getPersistence().get(tableNames, crit)).isEmpty()) {
                Iterator iterator = obj.getRows(SSP_ENROLLMENT_SCHEDULER);

                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    Long schId = (Long) r.get("SCHEDULE_ID");
                    // Finds the owner's login row among the AaaLogin rows fetched with the
                    // schedules.
                    Row row = obj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), r.get("LOGIN_ID"), 0));

                    JSONObject scheduleProps = new JSONObject();
                    scheduleProps.put("SCHEDULE_ID", schId);
                    scheduleProps.put("CREATED_TIME", r.get("CREATED_TIME"));
                    scheduleProps.put("MODIFIED_TIME", r.get("MODIFIED_TIME"));
                    scheduleProps.put("LOGIN_ID", r.get("LOGIN_ID"));
                    scheduleProps.put("FILE_PATH", r.get("FILE_PATH"));
                    scheduleProps.put("IMPORT_COLUMNS", r.get("IMPORT_COLUMNS"));
                    scheduleProps.put("OVERWRITE", r.get("OVERWRITE"));
                    scheduleProps.put("QUESTION_ID", r.get("QUESTION_ID"));
                    scheduleProps.put("FILE_ENCODING", r.get("FILE_ENCODING"));

                    // For self-service users the stored domain name is translated; an empty name
                    // becomes null, so the label reads "NAME (null)".
                    if (ADSSPRoleHandler.isADSSPUser((Long) r.get("LOGIN_ID"))) {
                        String domainName = (String) row.get("DOMAINNAME");
                        domainName = !StringUtil.isEmpty(domainName) ? CommonUtil.adSelfServiceUserDomainNameTranslation(domainName) : null;
                        scheduleProps.put("TECHNICIAN_NAME", row.get("NAME") + " (" + domainName + ")");
                    } else {
                        // Other logins show the domain's display name looked up from DomainUtil.
                        scheduleProps.put("TECHNICIAN_NAME", row.get("NAME") + " (" + DomainUtil.getDomainData((String) row.get("DOMAINNAME"), "DOMAIN_DISPLAY_NAME") + ")");
                    }

                    SchedulerHandler sHandler = SchedulerHandler.getInstance();
                    // The scheduler layer adds its own properties for this schedule, and the
                    // object it returns replaces the local one.
                    scheduleProps = sHandler.getSchedulerProps(schId, scheduleProps, true);

                    schedulersProps.put(scheduleProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return schedulersProps;
    }

    /**
     * Each mapping row adds one id, so a schedule mapped to several of the given policies appears
     * several times.
     */
    public static ArrayList<String> getScheduleIds(JSONArray policyArray) throws Exception {
        ArrayList<String> policyIdsList = new ArrayList();
        ArrayList<String> scheduleIdList = new ArrayList();

        // optString turns each element into a string, so numeric and string policy ids are both
        // accepted.
        for (int i = 0; i < policyArray.length(); i++)
            policyIdsList.add(policyArray.optString(i));
        Criteria c = new Criteria(Column.getColumn("SSPSchedulerPolicyMapping", "POLICY_ID"), policyIdsList.toArray(), 8, false);

        DataObject obj = CommonUtil.getPersistence().get("SSPSchedulerPolicyMapping", c);
        if (!obj.isEmpty()) {
            Iterator it = obj.getRows("SSPSchedulerPolicyMapping");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                scheduleIdList.add(r.get("SCHEDULE_ID").toString());
            }
        }
        return scheduleIdList;
    }

    /**
     * The schedule is deleted only when a row matches both the login and the schedule id;
     * otherwise a no-privilege error is thrown. Unlike the reads, there is no default-admin
     * exception here.
     */
    public static void deleteScheduler(Long scheduleId, Long loginId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "LOGIN_ID"), loginId, 0);
        crit = crit.and(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);

        DataObject obj = CommonUtil.getPersistence().get(SSP_ENROLLMENT_SCHEDULER, crit);
        if (!obj.isEmpty()) {
            SchedulerHandler sHandler = SchedulerHandler.getInstance();
            sHandler.deleteScheduler(scheduleId);
        } else {
            throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege");
        }
    }

    /**
     * Deletes the schedules of every policy that PolicyHandler links to the domain.
     */
    public static void deleteScheduler(String domainName) throws Exception {
        deleteScheduler(PolicyHandler.getDomainPolicyIDs(domainName));
    }

    /**
     * Deletes run under the current user's login. The first failure, such as a schedule owned by
     * another login, is caught and printed and ends the loop, so later schedules are left in
     * place.
     */
    public static void deleteScheduler(JSONArray policyArray) throws Exception {
        try {
            ArrayList<String> scheduleIdList = getScheduleIds(policyArray);
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            for (int i = 0; i < scheduleIdList.size(); i++)
                deleteScheduler(Long.valueOf(Long.parseLong(scheduleIdList.get(i))), loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a schedule when SCHEDULE_ID is missing or 0, owned by the current login and stamped
     * with the current time. A nonzero id must match an existing row, and one owned by the caller
     * unless the caller is the default admin; the stored owner and creation time are then kept. A
     * mismatch throws the no-privilege error.
     */
    public static void setSchedulerProps(JSONObject requestObject) throws Exception {
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        Long scheduleId = Long.valueOf(requestObject.optLong("SCHEDULE_ID"));

        Long createdTime = Long.valueOf(System.currentTimeMillis());

        SchedulerHandler sHandler = SchedulerHandler.getInstance();
        Long taskId = sHandler.getTaskID(TASK_CLASS);

        if (!scheduleId.equals(Long.valueOf(0L))) {
            Criteria scheduleCrit = new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "SCHEDULE_ID"), scheduleId, 0);
            if ((loginId != null) && (!ADSSPRoleHandler.isDefaultAdmin(loginId))) {
                scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn(SSP_ENROLLMENT_SCHEDULER, "LOGIN_ID"), loginId, 0));
            }
            DataObject scheduleObj = CommonUtil.getPersistenceLite().get(SSP_ENROLLMENT_SCHEDULER, scheduleCrit);
            if (!scheduleObj.isEmpty()) {
                Row r = scheduleObj.getRow(SSP_ENROLLMENT_SCHEDULER);

                // Keeping the stored owner means an edit by the default admin doesn't reassign the
                // schedule to the admin.
                loginId = (Long) r.get("LOGIN_ID");
                createdTime = (Long) r.get("CREATED_TIME");
            } else {
                throw new ADSSPException("adssp.scheduler.common.del_sch_no_privilege");
            }
        }

        String schType = requestObject.optString("SCHEDULE_TYPE");

        // optLong returns 0 for a missing key, so an omitted time means hour 0 and minute 0.
        Long timeOfDay = Long.valueOf(requestObject.optLong("TIME_OF_DAY"));
        Long minOfHour = Long.valueOf(requestObject.optLong("MINS_OF_HOUR"));

        List<Long> policyIds = new ArrayList();
        // At most one policy is mapped per save.
        if (requestObject.has("POLICY_ID")) {
            policyIds.add(Long.valueOf(requestObject.optLong("POLICY_ID")));
        }

        JSONObject scheduleProps = new JSONObject();
        scheduleProps.put("LOGIN_ID", loginId);
        scheduleProps.put("TASK_ID", taskId);
        scheduleProps.put("SCHEDULE_ID", scheduleId);
        scheduleProps.put("CREATED_TIME", createdTime);
        scheduleProps.put("SCHEDULE_NAME", requestObject.optString("SCHEDULE_NAME", null));
        scheduleProps.put("DESCRIPTION", requestObject.optString("DESCRIPTION"));
        scheduleProps.put("SCHEDULE_TYPE", schType);
        scheduleProps.put("DATE_OF_MONTH", requestObject.optInt("DATE_OF_MONTH", 1));
        scheduleProps.put("DAY_OF_WEEK", requestObject.optInt("DAY_OF_WEEK", 1));
        scheduleProps.put("TIME_OF_DAY", timeOfDay);
        scheduleProps.put("MINS_OF_HOUR", minOfHour);
        scheduleProps.put("ADMIN_STATUS", SchedulerUtil.ADMIN_STATUS_ENABLE);
        scheduleProps.put("FILE_PATH", requestObject.optString("FILE_PATH", null));
        scheduleProps.put("IMPORT_COLUMNS", requestObject.optString("IMPORT_COLUMNS", null));
        // The boolean flag is stored as 1 or 0, which is the form the read path returns under
        // OVERWRITE.
        scheduleProps.put("OVERWRITE", requestObject.optBoolean("IS_OVERWRITE") ? 1 : 0);
        scheduleProps.put("QUESTION_ID", requestObject.optString("QUESTION_ID", "1"));
        scheduleProps.put("MAPPING_POLICIES", policyIds);
        // A missing encoding falls back to "UTF-8".
        scheduleProps.put("FILE_ENCODING", requestObject.optString("FILE_ENCODING", StandardCharsets.UTF_8.toString()));

        JSONObject defTaskProps = new JSONObject();
        defTaskProps.put("TIME_OF_DAY", timeOfDay);
        defTaskProps.put("MINS_OF_HOUR", minOfHour);
        scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);

        sHandler = SchedulerHandler.getInstance();
        // The general scheduler record is saved first because its returned id is the key of the
        // enrollment row.
        Object schId = sHandler.updateReportScheduler(null, scheduleProps, false);

        // The enrollment row goes into a new DataObject, and the add call then persists it.
        DataObject obj = CommonUtil.getPersistence().constructDataObject();
        addReportsSchedulerTable(scheduleProps, obj, schId);
        CommonUtil.getPersistence().add(obj);
    }

    /**
     * MODIFIED_TIME is always set to now, while CREATED_TIME comes from props. If building the row
     * fails, the error is printed and obj is left without the row.
     */
    public static void addReportsSchedulerTable(JSONObject props, DataObject obj, Object scheduleId) {
        try {
            Row r = new Row(SSP_ENROLLMENT_SCHEDULER);
            r.set("SCHEDULE_ID", scheduleId);
            r.set("CREATED_TIME", props.get("CREATED_TIME"));
            r.set("MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
            r.set("LOGIN_ID", props.get("LOGIN_ID"));
            r.set("FILE_PATH", props.get("FILE_PATH"));
            r.set("IMPORT_COLUMNS", props.get("IMPORT_COLUMNS"));
            r.set("OVERWRITE", props.get("OVERWRITE"));
            r.set("QUESTION_ID", props.get("QUESTION_ID"));
            r.set("FILE_ENCODING", props.get("FILE_ENCODING"));
            obj.addRow(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
