/*
 * Forwards a batch update of inherited hosts, given as a DataObject of updated devices and a WMI
 * port, to InheritedDeviceHandler and returns that handler's message string.
 */
package com.calvodex.ela.server.logsource.device.impl;

import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.InheritedHostAdapter;

import java.util.logging.Logger;

public class OPInheritedHostImpl implements InheritedHostAdapter {
    private static final Logger LOGGER = Logger.getLogger(OPInheritedHostImpl.class.getName());
    @Override
    public String inheritedHostBatchupdate(DataObject updated_Device_Do, Integer wmi_port ){
        String message = null;

        try {
            message = InheritedDeviceHandler.inheritedHostBatchupdate(updated_Device_Do,wmi_port);

        }catch (Exception exp){
            // A failure is only logged at info level with its message, so the caller receives null
            // and cannot tell a failure from a null result.
            LOGGER.info("Exception occurred in while updating device : " + exp.getMessage());
        }
        return message;


    }
}
