package com.adventnet.me.opmanager.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A time as report queries compare it with timestamp columns: yyyy-MM-dd HH:mm:ss.
 */
public class OpManagerTimeStamp {

    private final long time;

    public OpManagerTimeStamp(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
