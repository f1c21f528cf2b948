/*
 * Keeps a Hashtable of ProcessObject entries keyed by domain id and turns away a new action while
 * that domain already has actions in progress. set and process each fetch or create the entry,
 * read its current actions, throw a localized resource-bundle message on conflict, and otherwise
 * record the new action. finished hands the key back to the stored entry. getInstance gives
 * callers one shared object, so the map is shared among them.
 */
package com.calvodex.dsp.framework.component.domain;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerProcess {

    private static ServerProcess instance = null;
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Maps a Long domain or source id to its ProcessObject; every entry is written by set or
     * process.
     */
    private Hashtable hash = null;

    /**
     * Creates the shared instance on the first call and returns it on later calls; because the
     * constructor is public, other instances with their own maps can still be built.
     */
    public static ServerProcess getInstance() {
        if (instance == null) {
            synchronized (DomainProcess.class) {
                instance = new ServerProcess();
            }
        }
        return instance;
    }

    public ServerProcess() {
        this.hash = new Hashtable();
    }

    /**
     * Stricter than process: any current action at all blocks the call, whatever its name. The
     * entry is stored only after the check passes, so a refused call adds nothing to the map.
     */
    public void set(String key, Long domainId, String action) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList currentActions;

        ProcessObject process = null;
        if (hash.get(domainId) == null) {
            process = new ProcessObject(domainId);
        } else {
            process = (ProcessObject) hash.get(domainId);
        }
        currentActions = process.getCurrentActions();
        reportLogger.log(Level.INFO, " List of current actions in domain process for the domain " + domainId + " is : " + currentActions);
        if (currentActions.size() > 0) {
            throw new Exception(rb.getString("fap.DomainProcess.Updating_this_domain_is_inprogress"));
        }
        process.set(key, action);
        hash.put(domainId, process);
    }

    /**
     * Expects an earlier set or process for this domainId, because the entry is read without a
     * null check.
     */
    public void finished(String key, Long domainId) {
        ProcessObject process = (ProcessObject) hash.get(domainId);
        process.finished(key);
    }

    /**
     * The entry is stored before the checks, so even a refused call leaves it in the map. The
     * checks run in order (add, update, delete, home) and only choose the message; for example,
     * current actions ["delete"] throw the deleting message. The method returns true whenever it
     * does not throw.
     */
    public boolean process(String key, Long sourceID, Long loginId, String action, Hashtable props) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList currentActions;

        ProcessObject process = null;

        if (hash.get(sourceID) == null) {
            process = new ProcessObject(sourceID);
        } else {
            process = (ProcessObject) hash.get(sourceID);
        }
        long dummy = sourceID;
        hash.put(sourceID, process);

        currentActions = process.getCurrentActions();
        reportLogger.log(Level.INFO, " List of current actions in domain process for the domain " + dummy + " is : " + currentActions);
        if (currentActions.contains("add")) {
            throw new Exception(rb.getString("fap.DomainProcess.Updating_this_domain_is_inprogress"));
        }

        if (currentActions.contains("update")) {
            throw new Exception(rb.getString("fap.DomainProcess.Updating_this_domain_is_inprogress"));
        }

        if (currentActions.contains("delete")) {
            throw new Exception(rb.getString("fap.DomainProcess.Deleting_this_domain_inprogress_So"));
        }

        if (currentActions.contains("home")) {
            throw new Exception(rb.getString("fap.DomainProcess.Updation_of_Dashboard_is_inprogress"));
        }
        process.startProcess(key, loginId, action, props);

        return true;
    }
}
