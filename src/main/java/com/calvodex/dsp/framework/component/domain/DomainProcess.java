/*
 * Guards per-source work by keeping one ProcessObject per source ID and refusing new work while
 * that source has unfinished actions. set and finished let a caller mark an action as started and
 * finished by hand. process records an action and starts it on a background thread that marks
 * itself finished. Refusals are thrown as Exceptions whose messages come from the resource bundle.
 */
package com.calvodex.dsp.framework.component.domain;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainProcess {

    private static DomainProcess instance = null;
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Maps a source ID (Long) to its ProcessObject; entries are never removed, so a source's
     * object and its action history stay once created.
     */
    private Hashtable hash=null;
    
    public static DomainProcess getInstance(){
        if (instance == null) {
            synchronized (DomainProcess.class) {
                instance = new DomainProcess();
            }
        }
        return instance;
    }

    public DomainProcess(){
        hash = new Hashtable();
    }

    public void set(String key,Long sourceID,String action) throws Exception{
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ProcessObject process = null;
        // An existing ProcessObject is reused; a new one is stored only after the busy check below
        // passes.
        if(hash.get(sourceID)==null){
            process = new ProcessObject(sourceID);
        }else
            process = (ProcessObject)hash.get(sourceID);
        ArrayList currentActions = process.getCurrentActions();
        reportLogger.log(Level.INFO," List of current actions in domain process for the domain "+ sourceID+" is : "+currentActions);
        // Any unfinished action, whatever its name, blocks set, whereas process blocks only on
        // four specific names.
        if( currentActions.size()>0)
        {
          throw new Exception(rb.getString("fap.DomainProcess.Updating_this_domain_is_inprogress"));
        }
        process.set(key, action);
        hash.put(sourceID,process);
   }

    public void finished(String key,Long sourceID){
        ProcessObject process = (ProcessObject)hash.get((sourceID));
        // Requires that set or process has already stored an object for this source and an entry
        // for this key.
        process.finished(key);
    }

    public boolean process(String key,Long sourceID,Long loginId,String action,Hashtable props) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ProcessObject process = null;
        long dummy=0;
        if(hash.get(sourceID)==null){
            process = new ProcessObject(sourceID);
        }else
            process = (ProcessObject)hash.get(sourceID);
        dummy=sourceID;
        hash.put(sourceID,process);

        ArrayList currentActions = process.getCurrentActions();
        reportLogger.log(Level.INFO, " List of current actions in domain process for the domain "+ dummy+ " is : " + currentActions);
        // Only unfinished "add", "update", "delete" or "home" entries block here; an unfinished
        // "scheduleUpdate" does not, so it can overlap a new action. "add" and "update" share the
        // same message.
        if(currentActions.contains("add"))
            throw new Exception(rb.getString("fap.DomainProcess.Updating_this_domain_is_inprogress"));
         if(currentActions.contains("update"))
            throw new Exception(rb.getString("fap.DomainProcess.Updating_this_domain_is_inprogress"));
        else if(currentActions.contains("delete"))
            throw new Exception(rb.getString("fap.DomainProcess.Deleting_this_domain_inprogress_So"));
        else if(currentActions.contains("home"))
             throw new Exception(rb.getString("fap.DomainProcess.Updation_of_Dashboard_is_inprogress"));

        process.startProcess(key,loginId,action,props);
           return true;
    }
}
