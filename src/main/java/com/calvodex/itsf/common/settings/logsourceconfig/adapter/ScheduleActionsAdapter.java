package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

/**
 * The interval-change methods take a Row and a boxed Long interval, so a null interval is possible
 * at the type level. Both may throw DataAccessException.
 */
public interface ScheduleActionsAdapter {
    /**
     * to update vcenter row with the given interval time
     *
     * @param vcenterRow
     * @param timeInterval
     * @throws DataAccessException
     */
    void changeVCenterScheduleInterval(Row vcenterRow, Long timeInterval) throws DataAccessException;

    /**
     * to update ibm row with the given interval time
     *
     * @param ibmRow
     * @param timeInterval
     * @throws DataAccessException
     */
    void changeIBMScheduleInterval(Row ibmRow, Long timeInterval) throws DataAccessException;

    /**
     * to update new jdkapistore config details to application to initiate jdkapistore packlet
     *
     * @param resourceDo
     * @param logSourceInfo
     * @throws DataAccessException
     */
    void includeNewJDKAPIStoreConfig(DataObject resourceDo, LogStoreInfo logSourceInfo)throws DataAccessException,BaseStatusCode;

    /**
     * Declares throws Exception, so callers must handle any checked exception.
     */
    void handleIBMScheduleDetails(String ibmEndPoint) throws Exception;
}
