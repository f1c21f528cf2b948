/*
 * Adds a table transform that reads a group id from the row's record map using the first
 * default-argument column and returns DeviceGroupUtil.getDeviceCount for it.
 */
package com.calvodex.itsf.common.settings.devicegroup.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;

import java.util.Map;
import java.util.logging.Logger;

public class TransformMethodHandler extends com.calvodex.itsf.common.settings.commontransformer.TransformMethodHandler
{

    private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());


    public Object getDeviceCountFromGroup(Object obj, Map<Column, Object> recordMap,
            Map<Object, Object> additionalArgsMap)
    {
        // Requires a Column[] with at least one entry under DEFAULT_ARGS, otherwise the cast or
        // index throws.
        Column[] defaultArgs = (Column[])additionalArgsMap.get(ConversionConstants.DEFAULT_ARGS);
        Object groupID = recordMap.get(defaultArgs[0]);
        return DeviceGroupUtil.getDeviceCount(groupID);
    }
}
