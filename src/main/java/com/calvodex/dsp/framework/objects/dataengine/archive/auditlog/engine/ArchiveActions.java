/*
 * Gates archive requests on the DataEngine service being both installed and reporting state
 * "GREEN", then hands the work to the DspDEArchiver singleton and reports the outcome as a
 * JSONObject with ERROR, MESSAGE and sometimes isRunning. runDEArchiveNow either starts the
 * background archive run or polls its status. loadUnloadDEBlocks splits a comma-separated name
 * list, keeps only loads whose files exist under an archive location from ArchiveBase, and queues
 * the names. Most MESSAGE values are i18n keys; only a successful load or unload stores resolved
 * text with a count filled in.
 */
package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.engine;

import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.base.ArchiveBase;
import com.calvodex.dsp.framework.utils.WrapperUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.service.DataEngineService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ArchiveActions {
    
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    private static volatile ArchiveActions instance = null;

    /**
     * This method is to get ArchiveActions instance object
     * @return ArchiveActions  ArchiveActions object
     */
    public static ArchiveActions getInstance() {
        if (instance == null) {
            synchronized (ArchiveActions.class) {
                if (instance == null) {
                    instance = new ArchiveActions();
                }
            }
        }
        return instance;
    }

    /**
     * Constructs an instance of ArchiveActions
     */
    private ArchiveActions()
    {
        
    }
    
    /**
     * This method is to run DE archive now
     * @param action DE archive parameter
     * @return JSONObject result of DE archive
     */
    public JSONObject runDEArchiveNow(String action) {
        JSONObject returnObj = new JSONObject();
        boolean isInstalled = WrapperUtil.isInstalledAsService("CalvoDex DataSecurity Plus - DataEngine XNode");
        boolean isRunning = DataEngineService.getServiceState().equals("GREEN");
        if (isInstalled && isRunning) {
            returnObj.put("ERROR", false);
            // Actions are matched ignoring case; any other value returns ERROR false with no
            // MESSAGE.
            if (action.equalsIgnoreCase("run")) {
                returnObj.put("MESSAGE", "dsp.framework.archive.archive_started");
                // archiveStart only spawns a thread when no run is active, so a repeated "run"
                // still reports started but shares the existing run.
                DspDEArchiver.getInstance().archiveStart();
                returnObj.put("isRunning", true);
            }
            else if (action.equalsIgnoreCase("check")) {
                HashMap<String, Object> allStatus = DspDEArchiver.getInstance().getArchiveStatus();
                returnObj.put("isRunning", false);
                // A failed last run is reported before the run status is looked at, so a failure
                // hides whether a new run is active.
                if ((Boolean)allStatus.get("ERROR")){
                    returnObj.put("ERROR", true);
                    returnObj.put("MESSAGE", "dsp.framework.archive.archive_failed");
                }
                else {
                    // ARCHIVE_RUN_STATUS is 0 when idle and 1 while an archive thread runs.
                    int status = (Integer)allStatus.get("ARCHIVE_RUN_STATUS");
                    if (status == 0) {
                        returnObj.put("MESSAGE", "dsp.framework.archive.archive_finished");
                    } else {
                        returnObj.put("MESSAGE", "dsp.framework.archive.archive_running");
                        returnObj.put("isRunning", true);
                    }
                }
            }
        } 
        else {
            returnObj.put("ERROR", true);
            // Installed but not GREEN counts as not running; otherwise the service is reported as
            // not installed.
            if(isInstalled) {
               returnObj.put("MESSAGE", "dsp.framework.de.not_running"); 
            }
            else {
                returnObj.put("MESSAGE", "dsp.framework.de.not_installed"); 
            }
        }
        return returnObj;
    }

    /**
     * This method is to load and unload DE blocks
     * @param blockNames block name which have to be loaded or unloaded
     * @param doAction DE archive parameter
     * @return JSONObject result of DE archive
     */
    public JSONObject loadUnloadDEBlocks(String blockNames,String doAction) throws Exception {
        JSONObject returnObj =  new JSONObject();
        boolean isInstalled = WrapperUtil.isInstalledAsService("CalvoDex DataSecurity Plus - DataEngine XNode");
        boolean isRunning = DataEngineService.getServiceState().equals("GREEN");
        if (isInstalled && isRunning) {
            returnObj.put("ERROR", false);
            // Names are not trimmed, so "a.zip, b.zip" yields " b.zip" with a leading space.
            String[] blockNamesList = blockNames.split(",");
            ArrayList<String> finalList;
            // For loads, getLocationForBlock returns non-null only when the block, or one of its
            // suffixed variants, exists under some archive location; unloads pass every name
            // through.
            if(doAction.equalsIgnoreCase("load")) {
                finalList = new ArrayList<>();
                for (String blockName : blockNamesList) {
                    String location = ArchiveBase.getInstance().getLocationForBlock(blockName, false);
                    if (location != null) {
                        finalList.add(blockName);
                    }
                }
            } else {
                finalList = new ArrayList<>(Arrays.asList(blockNamesList));
            }
            JSONObject statusObj = null;
            // An empty list leaves statusObj null, which falls into the failure branch below.
            if (finalList.size() > 0) {
                statusObj = DspDEArchiver.getInstance().addToQueue(finalList, doAction);
            }
            // STATUS is true only when at least one name was in the required state, FROZEN for
            // load or DEFROST for unload.
            if (statusObj != null && statusObj.getBoolean("STATUS")) {
                AdapterI18NBase rb = I18NUtils.getInstance();
                if (doAction.equalsIgnoreCase("load")) {
                    // COUNT counts eligible names, including ones already queued: given three
                    // names of which two are FROZEN, "{0}" becomes "2".
                    String status = rb.getString("dsp.framework.archive_loading_started").replace("{0}", statusObj.getString("COUNT"));
                    returnObj.put("MESSAGE", status);
                }
                else if(doAction.equalsIgnoreCase("unload")){
                    String status = rb.getString("dsp.framework.archive_unloading_started").replace("{0}", statusObj.getString("COUNT"));
                    returnObj.put("MESSAGE", status);
                }
            }
            else {
                // A doAction other than load or unload gets STATUS false from addToQueue, so ERROR
                // is set with no MESSAGE.
                returnObj.put("ERROR", true);
                if (doAction.equalsIgnoreCase("load")) {
                    returnObj.put("MESSAGE", "dsp.framework.archive_loading_failed");
                }
                else if(doAction.equalsIgnoreCase("unload")){
                    returnObj.put("MESSAGE", "dsp.framework.archive_unloading_failed");
                }
            }
        }
        else {
            returnObj.put("ERROR", true);
            if(isInstalled) {
               returnObj.put("MESSAGE", "dsp.framework.de.not_running"); 
            }
            else {
                returnObj.put("MESSAGE", "dsp.framework.de.not_installed"); 
            }
        }
        return returnObj;
    }
    
    
      
}
