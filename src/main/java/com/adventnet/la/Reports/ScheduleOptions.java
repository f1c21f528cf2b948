package com.adventnet.la.Reports;

import com.adventnet.la.util.CommonUtil;

/**
 * How scheduled exports are delivered (setting SCHEDULE_NOTIFICATION: MAIL, FILE or
 * MAILANDFILE, the default) and the folder files are delivered to (setting
 * SCHEDULE_EXPORT_COMMON_DIR, none by default).
 */
public class ScheduleOptions {

    public enum ScheduleNotif {
        MAIL, FILE, MAILANDFILE
    }

    private static final ScheduleOptions INSTANCE = new ScheduleOptions();

    public static ScheduleOptions getInstance() {
        return INSTANCE;
    }

    public ScheduleNotif getNotifOption() {
        Object value = CommonUtil.getSysConfiguration("SCHEDULE_NOTIFICATION");
        try {
            return value == null ? ScheduleNotif.MAILANDFILE : ScheduleNotif.valueOf(value.toString().trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return ScheduleNotif.MAILANDFILE;
        }
    }

    public String getCommonDir() {
        Object value = CommonUtil.getSysConfiguration("SCHEDULE_EXPORT_COMMON_DIR");
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }
}
