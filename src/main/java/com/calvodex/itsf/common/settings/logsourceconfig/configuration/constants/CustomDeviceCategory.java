/*
 * Describes a user-defined device category that reuses syslog handling. It shows the
 * unknown-device logo, configures through the syslog device handler and defaults to the Unix
 * device group.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants;

import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LSConfigActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.SyslogDeviceConfigHandler;

public class CustomDeviceCategory extends DeviceCategory {
    public CustomDeviceCategory(String name) {
        super(name, "images/logo_unknown.gif");
    }

    @Override
    public LSConfigActions getDeviceConfigHandler() {
        return SyslogDeviceConfigHandler.getInstence();
    }

    @Override
    public long getDefaultGroupID() {
        return DeviceGroupUtil.getUnixGroupID();
    }

    @Override
    public LogFormats getDefaultLogFormat() {
        // Builds a new syslog-type LogFormats on each call, using the category's own name as the
        // format name.
        return new LogFormats(name, LogFormats.LogFormatType.SYSLOGS);
    }
}
