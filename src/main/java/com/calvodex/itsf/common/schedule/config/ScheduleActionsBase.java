/*
 * Declares the operations behind schedule actions. Some take a monitor-format row with a new
 * interval, one takes a configuration data object with log-store info, and one takes an action
 * type string. Implementations may fail with persistence, status or general exceptions.
 */
package com.calvodex.itsf.common.schedule.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

// --//-- Base interface that makes functions available for schedule actions
public interface ScheduleActionsBase
{
	public void changeVCenterScheduleInterval(Row monitorFormatRow, Long intervalValue) throws DataAccessException;

    public void changeIBMScheduleInterval(Row monitorFormatRow, Long intervalValue) throws DataAccessException;

    public void includeNewJDKAPIStoreConfig(DataObject configDO, LogStoreInfo apiRdo) throws DataAccessException, BaseStatusCode;

    public void handleIBMScheduleDetails(String actionType) throws Exception;
}
