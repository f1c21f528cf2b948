/*
 * Runs a Windows workgroup scan through a native call and takes in each workgroup it reports
 * through the static addWorkGroup method. startDiscovery sets a shared static flag, prepares a
 * changes handler with its temporary table for object type 9, runs the native scan and the base
 * class callback check, then applies the changes, drops the temp table and asks for a host
 * database sync. addWorkGroup validates one workgroup's properties, stores them through the
 * workgroup handler and starts device discovery for that workgroup. The flag is reset in a finally
 * block, so a run that throws does not block later runs.
 */
package com.calvodex.ela.server.common.discovery.windows.workgroup;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ela.server.common.handlers.workgroup.WorkGroupDiscoveryChangesHandler;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.itsf.common.discovery.BaseDiscoveryImpl;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.handlers.DiscoveryChangesUtil;
import com.calvodex.itsf.common.settings.domainconfig.workgroups.handlers.WorkgroupHandler;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class WorkGroupDiscovery extends BaseDiscoveryImpl
{
    private static final Logger LOGGER=Logger.getLogger(WorkGroupDiscovery.class.getName());
    public static DataObject adsync=new WritableDataObject();
    /**
     * Static, so it is shared by every instance and read by isDiscoveryStarted; it is true from
     * the start of a run's try block until its finally block.
     */
    private static final AtomicBoolean STATUS=new AtomicBoolean(Boolean.FALSE.booleanValue());
    
    public WorkGroupDiscovery(DiscoveryParameters param) throws IllegalArgumentException
    {
        super(param);
        // The constructor rejects parameters that justifyParameters refuses; that method returns
        // true here, so this branch is not taken.
        if(this.justifyParameters() == false)
        {
            throw new IllegalAccessError(param.toString());
        }
    }
    
    public void startDiscovery() throws Exception
    {
        // A call made while a run is active only logs and returns; it does not wait for that run
        // to finish.
        if(STATUS.get() == true)
        {
            LOGGER.info("Workgroup discovery is already in progress");
            return;
        }
        try
        {
            STATUS.set(Boolean.TRUE.booleanValue());
            // The same object type, 9, is passed to handleChanges below, so the temp table and the
            // change processing refer to the same object type.
            WorkGroupDiscoveryChangesHandler workgroupDiscoveryChangesHandler=new WorkGroupDiscoveryChangesHandler(DiscoveryChangesUtil.getTableForObjectType(9));
            // A null workgroup ID in the parameters is stored as 0.
            workgroupDiscoveryChangesHandler.setWorkgroupId((super.parameters.getWorkGroupID() == null) ? 0L : super.parameters.getWorkGroupID().longValue());
            // The temp table is created before the native scan and dropped only after
            // handleChanges, so it exists for the whole run.
            workgroupDiscoveryChangesHandler.createTempTable();
            long time=System.currentTimeMillis();
            LOGGER.info("Workgroup discovery module started at : "+time);
            ELANativeHandler.discoverWorkGroups();
            // This elapsed time covers only the native scan; the total logged later also covers
            // callback checking and change handling.
            LOGGER.info("Workgroup discovery Ends total time taken : "+(System.currentTimeMillis()-time));
            LOGGER.info("Initializing Workgroup discovery callBack at : "+System.currentTimeMillis());
            super.checkCallBack();
            workgroupDiscoveryChangesHandler.handleChanges(9);
            com.calvodex.ela.server.common.handlers.DiscoveryChangesUtil.dropTempTable(workgroupDiscoveryChangesHandler.getTempTableName());
            LOGGER.info("Total time taken for workgroup discovery module : "+(System.currentTimeMillis()-time));
            // The sync runs only after the changes have been applied and the temp table dropped.
            HostDBHandler.synchronizeNow("Syncing discovered workgroups with Log360");
        }
        finally
        {
            STATUS.set(Boolean.FALSE.booleanValue());
        }
    }
    
    /**
     * Reports the shared flag, so it answers for all instances, not just one.
     */
    public static boolean isDiscoveryStarted() {
        return STATUS.get();
    }
    
    public boolean justifyParameters() {
        return Boolean.TRUE.booleanValue();
    }
    
    public boolean isCompleted() {
        return Boolean.FALSE.booleanValue();
    }
    
    public static void addWorkGroup(Properties workgroupDetails) {
        // Null properties, or properties without WORKGROUP_NAME, are logged and ignored.
        if (workgroupDetails==null || (!workgroupDetails.containsKey("WORKGROUP_NAME")))
        {
            LOGGER.info("Invalid Workgroup returend from native : "+workgroupDetails);
            return;
        }
        LOGGER.info("Workgroup recived from native : "+workgroupDetails.get("WORKGROUP_NAME"));
        // When the workgroup handler returns false, no device discovery is started for this
        // workgroup.
        if (!WorkgroupHandler.checkAndADDWorkgroupDetails(workgroupDetails)) {
            return;
        }
        // Exceptions from device discovery are caught and logged here, so a failure for one
        // workgroup is not thrown back to the caller.
        try
        {
            LOGGER.info("Started device discovery for workgroup : "+workgroupDetails.get("WORKGROUP_NAME"));
            DiscoveryHandler.startWindowsObjectDiscovery(workgroupDetails.get("WORKGROUP_NAME").toString(),false,true,8,2);
            LOGGER.info("finished device discovery for workgroup : "+workgroupDetails.get("WORKGROUP_NAME"));
        }
        catch (Exception exp)
        {
            LOGGER.info("Problem in device discovery for workgroup : "+workgroupDetails.get("WORKGROUP_NAME")+" , details : "+exp.getMessage());
        }
    }
}
