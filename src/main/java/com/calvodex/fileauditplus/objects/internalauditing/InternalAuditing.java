/*
 * Records technician audit entries in the DspInternalAuditing table and translates module, action
 * and severity ids into localized names. Class loading fills three id-to-resource-key maps and
 * reads the current table row count. The first getInstance call creates the single instance and
 * reads the configured row limit. Each audit write increments an in-memory count; once it reaches
 * the limit, the table is recounted and, if still full, moved and recreated before the write goes
 * on.
 */
package com.calvodex.fileauditplus.objects.internalauditing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.fap.auditing.server.util.MoveRecreateTableHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InternalAuditing {

    private static Logger logger = Logger.getLogger(InternalAuditing.class.getName());
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile InternalAuditing instance = null;
    public static final Long SEVERITY_ATTENTION = 1L;
    public static final Long SEVERITY_TROUBLE= 2L;
    public static final Long SEVERITY_CRITICAL = 3L;
    /**
     * These three maps hold resource bundle keys, not display text; the getName methods translate
     * them at lookup time.
     */
    private static HashMap<Long, String> technicianModule = new HashMap<Long, String>();
    private static HashMap<Long, String> technicianSeverity = new HashMap<Long, String>();
    private static HashMap<Long, String> technicianActions = new HashMap<Long, String>();
    /**
     * Shared in-memory row count for the audit table, seeded from the database at class load and
     * reset to 0 when the table is recreated.
     */
    private static Integer count = 0;

    private static final String TABLENAME = "DspInternalAuditing";
    /**
     * Default limit, replaced by the MAX_TABLE_ROW_COUNT value in DspSystemParams when that row
     * exists.
     */
    private Integer maxTableRowCount = 500000;
    private Integer checkRowCountAfter = 0;
    static{
        loadTechnicianModules();
        loadTechnicianSeverity();
        loadTechnicianActions();
        getInternalAuditTableRowCount();
    }

    public static InternalAuditing getInstance() {
        if( instance == null ) {
            synchronized (InternalAuditing.class) {
                if( instance == null ) {
                    instance = new InternalAuditing();
                    // Called inside the lock so the row limit is read once, before the instance is
                    // returned to any caller.
                    instance.getMaximunRowCount();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the default when no matching parameter row exists or when reading or parsing fails; a
     * non-numeric PARAM_VALUE throws NumberFormatException, which is logged.
     */
    private void getMaximunRowCount() {
        DataObject dObj = null;
        try {
            dObj = CommonUtil.getPersistence().get("DspSystemParams",new Criteria(Column.getColumn("DspSystemParams","PARAM_NAME"),"MAX_TABLE_ROW_COUNT",0));
            if(!dObj.isEmpty()) {
                maxTableRowCount = Integer.valueOf(dObj.getFirstRow("DspSystemParams").get("PARAM_VALUE").toString());
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"error while initialising max table row count from dspsystemparams", e);
        }
    }

    /**
     * Replaces the in-memory count with the row count the table handler reports for the audit
     * table.
     */
    private static void getInternalAuditTableRowCount() {
        count = MoveRecreateTableHandler.getInstance().getRowCount(TABLENAME);
    }

    private static void loadTechnicianModules(){
        try{
            // On a DataAccessException the trace is printed and the map stays empty, so
            // getModuleName returns "-" for every id.
            ArrayList<HashMap<String,Object>> modeuleDetails = (ArrayList<HashMap<String,Object>>)CommonDBUtils.getTableValues("DspTechnicianModules",(Criteria)null);
            Iterator iter = modeuleDetails.iterator();
            while(iter.hasNext()){
                HashMap<String, Object> data = (HashMap<String, Object>)iter.next();
                technicianModule.put( (Long)data.get("MODULE_ID"), (String)data.get("MODULE_NAME"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    private static void loadTechnicianSeverity(){
        // Severity 3 maps to the key "SEVERE", while its constant is named SEVERITY_CRITICAL.
        technicianSeverity.put(SEVERITY_ATTENTION,"ATTENTION");
        technicianSeverity.put(SEVERITY_TROUBLE,"TROUBLE");
        technicianSeverity.put(SEVERITY_CRITICAL,"SEVERE");
    }

    private static void loadTechnicianActions(){
        try{
            ArrayList<HashMap<String,Object>> modeuleDetails = (ArrayList<HashMap<String,Object>>)CommonDBUtils.getTableValues("DspTechnicianActions",(Criteria)null);
            Iterator iter = modeuleDetails.iterator();
            while(iter.hasNext()){
                HashMap<String, Object> data = (HashMap<String, Object>)iter.next();
                technicianActions.put( (Long)data.get("TECHNICIAN_ACTION_ID"), (String)data.get("TECHNICIAN_ACTION_NAME"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the entry with the current time in whole seconds; for example, 1700000000999 ms
     * becomes 1700000000.
     */
    public void updateInternalAuditing(Long moduleId, Long severityId, Long actionId, String message,String subTargetName,  String targetName, String serverName, String domainName, String source, HttpServletRequest request){

        //Time in seconds
        updateAuditingToDB(moduleId, severityId,actionId, message,System.currentTimeMillis()/1000, subTargetName,targetName, serverName, domainName, source, request);
    }

    private void updateAuditingToDB(final Long moduleId, final Long severityId, final Long actionId, final String message, final Long time,final String subTargetName,  final String targetName, final String serverName, final String domainName, final String source, final HttpServletRequest request )
    {
        // The table is recounted only when the in-memory count has reached the limit and
        // checkRowCountAfter is a multiple of 1000. With a limit of 500000 and count at 500000,
        // the table is recounted; if it still holds 500000 or more rows, it is moved and recreated
        // and count becomes 0, so this write makes it 1.
        if(count >= maxTableRowCount && (checkRowCountAfter % 1000 == 0)) {
            logger.log(Level.INFO, "going to check Technician Audit tab rows");
            getInternalAuditTableRowCount();

            // Rechecking against the real row count avoids recreating the table when rows were
            // removed since the in-memory count was seeded.
            if (count >= maxTableRowCount) {
                synchronized (this) {
                    MoveRecreateTableHandler.getInstance().moveRecreateTable(TABLENAME);
                    count = 0;
                }
            }
        }
        count++;
        InternalAuditingUtil.updateAuditInfoToDB(moduleId,severityId,actionId,message,time, subTargetName,targetName, serverName, domainName, source, request);

    }
    /**
     * Ids with no loaded key return "-"; known ids return the bundle text for the stored key.
     */
    public String getModuleName(Long moduleId){
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        String moduleName = "-";
        if(technicianModule!=null && technicianModule.containsKey(moduleId)){
            moduleName = RB.getString(technicianModule.get(moduleId));
        }
        return moduleName;
    }

    public String getTechnicianActionName(Long actionId){
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        String actionName = "-";
        if(technicianActions!=null && technicianActions.containsKey(actionId)){
            actionName = RB.getString(technicianActions.get(actionId));
        }
        return actionName;
    }

    public String getTechnicianSeverityName(Long severityId){
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        String severityName = "-";
        if(technicianSeverity!=null && technicianSeverity.containsKey(severityId)){
            severityName = RB.getString(technicianSeverity.get(severityId));
        }
        return severityName;
    }

}
