package com.calvodex.itsf.common.schedule.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

// -- //-- Class used to handle actions for schedule related functions namely for vCenter and IBM HMC
public class ScheduleActionsHandler
{
	private static final Logger LOGGER = Logger.getLogger(ScheduleActionsHandler.class.getName());

	// -- //-- Initialize Base class instance
    private static final ScheduleActionsBase SCHEDULE_ADAPTER;
    /**
     * The implementation is looked up once, when the class loads, under the key SCHEDULE_IMPL.
     */
    static
    {
    	ScheduleActionsBase scheduleAdapter = null;
    	try
    	{
    		scheduleAdapter = (ScheduleActionsBase) ObjectFactory.getInstance().getImpl("SCHEDULE_IMPL");
    	}
    	catch (Exception e)
    	{
    		// A failed lookup is only logged, so the class still loads and SCHEDULE_ADAPTER stays
    		// null.
    		LOGGER.log(Level.SEVERE,e.getMessage(),e);
    	}
    	finally
    	{
    		// Assigning in finally gives the final field exactly one value on every path: the
    		// instance on success, null on failure.
    		SCHEDULE_ADAPTER = scheduleAdapter;
    	}
    }

	// -- //-- Method to change the schedule interval for vCenter
    public static void changeVCenterScheduleInterval(Row monitorFormatRow, Long intervalValue) throws DataAccessException
	{
		// Every static method here only forwards to the shared adapter and adds no checks of its
		// own.
		SCHEDULE_ADAPTER.changeVCenterScheduleInterval(monitorFormatRow,intervalValue);
	}

	// -- //-- Method to change the schedule interval for ibm hmc
    public static void changeIBMScheduleInterval(Row monitorFormatRow, Long intervalValue) throws DataAccessException
	{
		SCHEDULE_ADAPTER.changeIBMScheduleInterval(monitorFormatRow,intervalValue);
	}

	// -- //-- Method to include new JDKAPI store configuration
    public static void includeNewJDKAPIStoreConfig(DataObject configDO, LogStoreInfo infoRDO) throws DataAccessException, BaseStatusCode
	{
		SCHEDULE_ADAPTER.includeNewJDKAPIStoreConfig(configDO,infoRDO);
	}

	// -- //-- Method to handle the schedule details for ibm hmc
	public static void handleIBMScheduleDetails(String actionType) throws Exception
    {
        SCHEDULE_ADAPTER.handleIBMScheduleDetails(actionType);
    }

}
