package com.calvodex.ela.server.application.mysqlserver.constants;

/**
 * Operating system of a host running a MySQL server; the value is stored in DEVICE_TYPE.
 */
public enum MySQLDeviceType {
    WINDOWS(1),
    LINUX(2);

    private final int value;

    MySQLDeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
