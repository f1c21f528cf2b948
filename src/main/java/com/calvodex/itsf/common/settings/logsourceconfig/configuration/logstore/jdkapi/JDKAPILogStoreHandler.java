/*
 * Log store handler for the JDK API source, shared as one lazily created instance. Validation
 * fills in the default JDK collector ID when the store info carries none. Including configuration
 * hands the config DataObject to the schedule-actions implementation, which adds the JDK API store
 * rows, and then persists the same DataObject with an update. Any failure in that path is logged
 * and returned as false rather than thrown.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.jdkapi;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JDKAPILogStoreHandler extends BaseLogStoreImpl
{
	private static JDKAPILogStoreHandler instance = null;
	private static final Logger LOGGER = Logger.getLogger(JDKAPILogStoreHandler.class.getName());
	
    private JDKAPILogStoreHandler()
    {

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static JDKAPILogStoreHandler getInstance()
    {
        if(instance == null)
        {
            instance = new JDKAPILogStoreHandler();
        }
        return instance;
    }

	@Override
	public boolean validateCollectorID(LogStoreInfo info) throws BaseStatusCode
	{
		// Always returns true; a missing collector ID is filled in with the default rather than
		// rejected.
		if(info.getLogCollectorID() == null)
        {
            info.setLogCollectorID(LCCommonDataProvider.getDefaultJDKCollectorID());
        }
		return true;
	}

	@Override
	public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean update(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean includeConfigInfo(LogStoreInfo info)
	{
		// Stays true unless a step below throws.
		boolean status = true;
		try
		{
			DataObject dobj = info.getConfigDO();			
			this.includeNewJDKAPIStoreConfig(dobj, info);
			// Runs after the delegate has changed the DataObject, so the update writes the added
			// store rows.
			PersistenceHandler.getPersistence().update(dobj);
		}
		catch (Exception exp)
		{
			// Failures are reported through the return value, not as a BaseStatusCode, so callers
			// must check it.
			status = false;
			LOGGER.info("Unable to create Logstore for syslog devices");
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return status;
	}
	
    private void includeNewJDKAPIStoreConfig(DataObject configDO, LogStoreInfo info) throws DataAccessException, BaseStatusCode {
    	ImplProvider.getScheduleActionsImpl().includeNewJDKAPIStoreConfig(configDO, info);		
	}
}
