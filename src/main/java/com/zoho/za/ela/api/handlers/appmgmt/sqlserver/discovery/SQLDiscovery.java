package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.discovery;

public class SQLDiscovery {
}
