package com.calvodex.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * What receives the objects of a directory synchronization ({@link ADSyncHandler}): it is
 * initialized for the domain, gets each object as Properties of its attributes in addRow, and is
 * told when the search is done.
 */
public abstract class ADSyncDefaultImpl {

    public abstract String getTableName();

    public abstract void setMultiDCTableName(String tableName);

    public abstract void setAttributeList(ArrayList attributes);

    public abstract void setSyncType(String syncType);

    public abstract String createMultiDCTable(String tableName);

    public abstract void setOtherProperties(Hashtable properties);

    public abstract boolean isSyncSuccess();

    /** One object: each attribute by name as an ArrayList of its values; objectGUID and objectSID as text. */
    public abstract void addRow(Properties properties);

    public abstract boolean isCompleted();

    public abstract void initialize(String domainName, ArrayList ldapURLs, boolean isUserInitiated);

    public abstract void initialize(String domainName, boolean isUserInitiated);

    public abstract String initialize(String ldapURL, boolean isUserInitiated, String isConfiguredDomain, ArrayList objectAttributes, String baseDN);

    public abstract void waitForCompletion();

    public abstract boolean waitForCompletion(String domainName);

    public abstract void postNativeUpdation(Hashtable details);

    public abstract void handleDeletedObjects(String domainName) throws Exception;

    public abstract void updateOtherObjects(Properties properties) throws Exception;

    /** Told of a failed search (ERROR_CODE, ERROR_MESSAGE, DOMAIN_CONTROLLER); true to go on. */
    public abstract boolean handleError(Properties error);
}
