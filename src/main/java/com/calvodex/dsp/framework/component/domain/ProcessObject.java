/*
 * Tracks the actions started for one source and runs them on background threads. Each action is
 * stored under a key chosen by the caller, as a small table holding the action name and an
 * "isCompleted" flag kept as the string "true" or "false". getCurrentActions reports the names
 * whose flag is "false". startProcess writes the entry and launches an Action thread, which
 * dispatches on the name to the add, update, delete or report routine and then sets the flag, so
 * the entry reads as busy until that routine returns.
 */
package com.calvodex.dsp.framework.component.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.GroupHandler;
import com.calvodex.dsp.framework.component.adobjects.ObjectUpdateHandler;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainAction;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProcessObject{
    
    private static Logger logger = Logger.getLogger(ProcessObject.class.getName());
    private Long sourceID=null;
    /**
     * Maps each caller's key to a Hashtable with "action" and "isCompleted"; reusing a key
     * overwrites the older entry.
     */
    private Hashtable hash=null;

    public ProcessObject(Long sourceID){
        this.sourceID = sourceID;
        hash = new Hashtable();
    }

    public ArrayList getCurrentActions(){
        ArrayList list = new ArrayList();
        logger.log(Level.INFO," Properties in the Process Object for the domain "+sourceID+" is : "+hash);
        Enumeration e = hash.keys();
        while(e.hasMoreElements()){
            String key = (String)e.nextElement();
            Hashtable stat = (Hashtable)hash.get(key);
            String action = (String)stat.get("action");
            String isCompleted = (String)stat.get("isCompleted");
            // Compared as a string because set and startProcess store "false", while the Action
            // thread and finished store "true".
            if(isCompleted.equalsIgnoreCase("false"))
                list.add(action);
        }
        return list;
    }

    public void set(String key,String action){
        Hashtable status = new Hashtable();
        status.put("action",action);
        status.put("isCompleted","false");
        hash.put(key,status);
    }

    public void finished(String key){
        // Throws NullPointerException when no entry exists for the key, so set or startProcess
        // must have run first with the same key.
        Hashtable stat = (Hashtable)hash.get(key);
        stat.put("isCompleted","true");
    }

    public void startProcess(String key, Long loginId,String action,Hashtable props)
    {
        logger.log(Level.INFO,"Starting the Process in ProcessObject.startProcess the Action is  "+action);
        Hashtable status = new Hashtable();
        status.put("action",action);
        status.put("isCompleted","false");
        hash.put(key,status);
        // The Action constructor starts its own thread, so no reference needs to be kept;
        // startProcess returns at once while the work runs.
        new Action(key,action,loginId,props);
    }

    private class Action  extends Thread{
        private String action=null;
        private String key = null;
        private Long loginId = null;
        private Hashtable props=null;
        public Action(String k,String ac,Long l,Hashtable p){
            key=k;
            loginId = l;
            action = ac;
            props=p;
            // The thread is started from the constructor, so the fields above must be assigned
            // before this line, which is why it comes last.
            this.start();
        }
        public void run() {
            // Names are matched ignoring case; a name that matches none of them runs nothing but
            // is still marked complete below.
            if(action.equalsIgnoreCase("add"))
                addDomainDatas(sourceID,loginId,props);
            else if(action.equalsIgnoreCase("update"))
                updateDomainDatas(sourceID,loginId,props);
            else if(action.equalsIgnoreCase("scheduleUpdate"))
                scheduleUpdate(sourceID,loginId);
            else if(action.equalsIgnoreCase("delete"))
                DomainAction.deleteDomainDatas(sourceID);
            else if(action.equalsIgnoreCase("home"))
                ObjectUpdateHandler.runSelectedReport(sourceID,loginId,props);
            // Reached only when the dispatched call returns normally; an unchecked exception from
            // it leaves the entry at "false", so the source keeps reading as busy.
            Hashtable status = (Hashtable)hash.get(key);
            status.put("isCompleted","true");
        }
    }

    /**
     * Refreshes groups for the domain, waits, then runs reports: one per name in props'
     * "actionList" when that key is present, otherwise the daily report for the login.
     */
    public void addDomainDatas(Long sourceID,Long loginId,Hashtable props) {
        logger.log(Level.INFO,"  Came to add Domain Datas for the Domain  "+sourceID+"  For the Login Id  "+loginId);

        Properties domainProperties = DomainAction.getDomainGeneralDetails(sourceID);
                // SID_STRING is the prefix of three of the SIDs below, each formed as the prefix,
                // "-", and a number.
                String domainSID = domainProperties.getProperty("SID_STRING");

                String[] groupSIDs = new String[] {"S-1-5-32-544",domainSID + "-" +"512"};
                try {
                        groupSIDs = new String[] {"S-1-5-32-544",domainSID + "-" +"512",domainSID + "-" + "518",domainSID + "-" + "519"};
                    GroupHandler.updateGroups(sourceID,groupSIDs);
                    logger.log(Level.INFO, " The ProcessObject.addDomainDatas Thread Going to sleep ");
                    // Blocks this Action thread for 20 seconds between the group update and the
                    // reports, and the entry stays unfinished throughout.
                    Thread.sleep(20000);

                    if(props!=null && props.containsKey("actionList") ){
                        ArrayList updates=(ArrayList)props.get("actionList");
                        Column column=null;
                        Criteria criteria = null;
                        // Names map to report IDs, ignoring case: OU to 701, Group to 109, Users
                        // to 15, Computers to 210. An unknown name still calls runDailyReport,
                        // with an empty ID list, and each call passes 1L rather than loginId.
                        for(int i=0;i<updates.size();i++){
                            String update = (String)updates.get(i);
                            Integer reportId=null;
                            if (update.equalsIgnoreCase("OU")) {
                                reportId = 701;
                            } else if (update.equalsIgnoreCase("Group")) {
                                reportId = 109;
                            } else if (update.equalsIgnoreCase("Users")) {
                                reportId = 15;
                            } else if (update.equalsIgnoreCase("Computers")) {
                                reportId = 210;
                            }
                            ArrayList reportIds = new ArrayList();
                            if(reportId!=null){
                                Hashtable reportTable = new Hashtable();
                                reportTable.put("report_id", reportId);
                                reportIds.add(reportTable);
                            }
                            ObjectUpdateHandler.runDailyReport(sourceID, 1L,reportIds,props);
                        }
                    }else{
                        ObjectUpdateHandler.runDailyReport(sourceID,loginId );
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO,"ProcessObject: Error while fetching event data!");
                    ex.printStackTrace();
                }
    }

    public void scheduleUpdate(Long sourceID,Long loginId){
    }

    /**
     * Checks that the server is reachable, refreshes the chosen object types through reports, and
     * notifies ModuleInitializer of the report IDs run. It finally writes a success or failure
     * message onto the priority-1 DC configuration rows of this source.
     */
    public void updateDomainDatas(Long sourceID,Long loginId,Hashtable props){
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
     try{
        String message = rb.getString("fap.DomainAction.Success");
        String tableDCName = "DspDomainDCConfiguration";
        Boolean serverStatus = false;
           
        // Source ID 0 takes the workgroup path, where every props entry is copied into a
        // JSONObject for that check; any other ID is checked by its source ID.
        if(sourceID.equals(0l)){
            JSONObject temp = new JSONObject();
            Set<String> keys = props.keySet();
            for(String key:keys){
                temp.put(key, props.get(key));
            }
            serverStatus = ADHandler.checkWorkgroupServerStatus(temp, loginId);
        } else {
             serverStatus = ADHandler.checkServerStatus(sourceID, loginId);
        }

        if(serverStatus){
            ArrayList updates=(ArrayList)props.get("actionList");
            // Only recognised report IDs are collected here, so the notification lists just the
            // types refreshed; unrecognised names still trigger runDailyReport with an empty list.
            ArrayList reportIdsForNotify = new ArrayList();
            for(int i=0;i<updates.size();i++){
                String update = (String)updates.get(i);
                Integer reportId=null;
                if (update.equalsIgnoreCase("OU")) {
                    reportId = 701;
                } else if (update.equalsIgnoreCase("Group")) {
                    reportId = 109;
                } else if (update.equalsIgnoreCase("Users")) {
                    reportId = 15;
                } else if (update.equalsIgnoreCase("Computers")) {
                    reportId = 210;
                }
                ArrayList reportIds = new ArrayList();
                if(reportId!=null){
                    Hashtable reportTable = new Hashtable();
                    reportTable.put("report_id", reportId);
                    reportIds.add(reportTable);
                    reportIdsForNotify.add(reportTable);
                }
                ObjectUpdateHandler.runDailyReport(sourceID, 1L,reportIds,props);
            }
            // A notification failure is logged and does not stop the message update below.
            try {
                ModuleInitializer.getInstance().notifyADObjectsUpdate(sourceID, reportIdsForNotify);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"ModuleInitializer notifyADObjectsUpdate exception",e);
            }
        }else{
            // The message write below still runs, so the stored message records that the server
            // could not be reached.
            message = rb.getString("fap.DomainHandler.Unable_to_contact_AD_Server");
        }

        try{
                //To get DO from DB
                Join join=new Join("DspDomainConfiguration","DspDomainDCConfiguration",new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"},2);
                // Rows are selected by SOURCE_ID on the domain table; then only the DC rows with
                // PRIORITY_ID 1 get their MESSAGE set, and one update writes them all back.
                Criteria criteria=new Criteria(Column.getColumn("DspDomainConfiguration","SOURCE_ID"),sourceID, 0);
                Criteria priorityCriteria = new Criteria(Column.getColumn("DspDomainDCConfiguration","PRIORITY_ID"),1, 0);

                SelectQuery selectquery= new SelectQueryImpl(new Table("DspDomainConfiguration"));
                selectquery.addJoin(join);
                selectquery.addSelectColumn(Column.getColumn(null, "*"));
                selectquery.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(selectquery);

                // An empty result, such as a source with no domain row, skips the write.
                if(!dataObject.isEmpty()){
                     Iterator it=dataObject.getRows("DspDomainDCConfiguration",priorityCriteria);
                     while(it.hasNext()){
                         Row r = (Row)it.next();
                         r.set("MESSAGE", message);
                         dataObject.updateRow(r);
                     }
                     CommonUtil.getPersistence().update(dataObject);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
   }
}
