/*
 * Defines string constants whose values equal their own names, suitable as keys for server,
 * monitoring, share, credential, domain and source values. As compile-time constants, they are
 * inlined into any class that reads them, so changing a value requires recompiling those callers.
 */
package com.calvodex.dsp.fileaudit.component.server;

public class FileServerConstants {
    
    public static final String SERVER_ID = "SERVER_ID";
    public static final String MONITOR_TYPE = "MONITOR_TYPE";
    public static final String SERVER_GUID = "SERVER_GUID";
    public static final String SHARE_ACTION = "SHARE_ACTION";
    public static final String OBJECT_ARRAY = "OBJECT_ARRAY";
    public static final String USER_NAME = "USER_NAME";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String REMOVE_CAP_SERVER = "REMOVE_CAP_SERVER";
    public static final String ACTION = "ACTION";
    public static final String SOURCE_ID = "SOURCE_ID";
    
}
