/*
 * Holds the constants shared by device management: two servlet paths, one persistence handle and
 * four nested groups of codes. The codes cover sync status, sync operation, category and
 * allocation status. The persistence handle comes from CommonUtil.getPersistence() once, when the
 * class is initialized. Every code is a plain int, String or long, so callers compare it by value.
 */
package com.calvodex.ela.server.distributed.device;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.util.CommonUtil;

public class DeviceManagementConstants {

    public static final String MS_SERVLET_URL = "/syncDeviceToMS";
    public static final String GET_COMPONENT_DETAILS_FROM_AS = "/getComponentDetailsFromAS";
    /**
     * This is set during class initialization, so it is only fetched on first use of the class,
     * and an exception from getPersistence would surface there.
     */
    public static final Persistence PERSISTENCE = CommonUtil.getPersistence();

    public static class MSSyncStatus {

        public static final int NOT_SYNCED = 0;
        public static final int SYNCED = 1;
        public static final int SYNC_FAILED = 2;
        public static final int SYNC_IN_PROGRESS = 3;
    }

    public static class SyncOperations {

        public static final int ADD = 1;
        public static final int UPDATE = 2;
        public static final int DELETE = 3;
        public static final int ADD_INHERITED = 4;
        public static final int CONVERT = 5;
        
    }

    public static class CategoryType {

        public static final String ALL = "ALL";
        public static final String DOMAIN = "DOMAIN";
        /**
         * The constant is named WKS, but its value is "WORKGROUP", so string comparisons must use
         * the value, not the constant name.
         */
        public static final String WKS = "WORKGROUP";
    }

    public static class StatusCodes {

        /**
         * At -1, ALL lies outside the allocation states 0 to 2.
         */
        public static final long ALL = -1L;
        public static final long ALLOCATED = 0L;
        public static final long ALLOCATING = 1L;
        public static final long DISABLED = 2L;
        public static final long UNDEFINED_ERROR = 65535L;
    }



}
